package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

/** Maps a column of a proxied app's table onto a column of this app. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProxyAppColumn {

    private String appTable;
    private String appColumn;
    private String proxyToColumn;

    public String getAppTable() { return appTable; }
    public void setAppTable(String appTable) { this.appTable = appTable; }
    public String getAppColumn() { return appColumn; }
    public void setAppColumn(String appColumn) { this.appColumn = appColumn; }
    public String getProxyToColumn() { return proxyToColumn; }
    public void setProxyToColumn(String proxyToColumn) { this.proxyToColumn = proxyToColumn; }
}
