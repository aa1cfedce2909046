package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/** A proxied app, known by its legacy id, with its proxied tables. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProxyApp {

    private String proxyAppLegacyId;
    private List<ProxyAppTable> proxyAppTables;

    public String getProxyAppLegacyId() { return proxyAppLegacyId; }
    public void setProxyAppLegacyId(String proxyAppLegacyId) { this.proxyAppLegacyId = proxyAppLegacyId; }
    public List<ProxyAppTable> getProxyAppTables() { return proxyAppTables; }
    public void setProxyAppTables(List<ProxyAppTable> proxyAppTables) { this.proxyAppTables = proxyAppTables; }
}
