/*
 * Maps one proxied application: toProxyApp copies its legacy id and converts each nested
 * proxyAppTable, which itself converts its columns, producing a ProxyApp tree that mirrors the XML
 * nesting.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import java.util.List;
import java.util.stream.Collectors;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import com.talrovik.ag.storage.api.entity.ProxyApp;

@Root(strict = false)
public class ProxyAppType {

    @Attribute(name = "proxyAppLegacyId", required = true)
    protected String proxyAppLegacyId;
    /**
     * Like the column list in ProxyAppTableType, this list has no initializer, so it must be set
     * by parsing or by setProxyAppTables before toProxyApp streams over it.
     */
    @ElementList(required = true, entry = "proxyAppTable", inline = true, empty = false)
    protected List<ProxyAppTableType> proxyAppTables;

    public ProxyApp toProxyApp() {
        ProxyApp proxyApp = new ProxyApp();

        proxyApp.setProxyAppLegacyId(this.getProxyAppLegacyId());

        proxyApp.setProxyAppTables(proxyAppTables.stream().map(p -> p.toProxyAppTable()).collect(Collectors.toList()));

        return proxyApp;

    }

    public String getProxyAppLegacyId() {
        return proxyAppLegacyId;
    }

    public List<ProxyAppTableType> getProxyAppTables() {
        return proxyAppTables;
    }

    public void setProxyAppLegacyId(String proxyAppLegacyId) {
        this.proxyAppLegacyId = proxyAppLegacyId;
    }

    public void setProxyAppTables(List<ProxyAppTableType> proxyAppTables) {
        this.proxyAppTables = proxyAppTables;
    }

}
