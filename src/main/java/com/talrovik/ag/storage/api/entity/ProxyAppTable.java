package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/** A table of a proxied app: the table of this app it proxies to, with its column mapping. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProxyAppTable {

    private String proxyToTable;
    private List<ProxyAppColumn> proxyAppColumns;

    public String getProxyToTable() { return proxyToTable; }
    public void setProxyToTable(String proxyToTable) { this.proxyToTable = proxyToTable; }
    public List<ProxyAppColumn> getProxyAppColumns() { return proxyAppColumns; }
    public void setProxyAppColumns(List<ProxyAppColumn> proxyAppColumns) { this.proxyAppColumns = proxyAppColumns; }
}
