package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/** The proxy settings of a configuration set: apps whose tables stand in for (proxy to) tables of this app. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Proxies {

    private List<ProxyApp> proxyApps = new ArrayList<>();

    public List<ProxyApp> getProxyApps() { return proxyApps; }
    public void setProxyApps(List<ProxyApp> proxyApps) { this.proxyApps = proxyApps; }
}
