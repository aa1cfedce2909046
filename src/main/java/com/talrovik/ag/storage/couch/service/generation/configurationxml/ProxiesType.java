/*
 * Top of the proxy configuration mapping: toProxies converts each proxyApp entry through
 * ProxyAppType.toProxyApp, which in turn descends into tables and columns, and stores the results
 * in a new list in the same order.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import com.talrovik.ag.storage.api.entity.Proxies;

@Root(strict = false)
public class ProxiesType {

    /**
     * Inline, so proxyApp elements sit directly under this element with no wrapper; if none appear
     * the list stays empty and toProxies yields an empty list.
     */
    @ElementList(required = false, entry = "proxyApp", inline = true, empty = false)
    protected List<ProxyAppType> proxyApps = new ArrayList<>();

    public Proxies toProxies() {
        Proxies proxies = new Proxies();

        proxies.setProxyApps(proxyApps.stream().map(p -> p.toProxyApp()).collect(Collectors.toList()));

        return proxies;
    }

    public List<ProxyAppType> getProxyApps() {
        return proxyApps;
    }

    public void setProxyApps(List<ProxyAppType> proxyApps) {
        this.proxyApps = proxyApps;
    }
}
