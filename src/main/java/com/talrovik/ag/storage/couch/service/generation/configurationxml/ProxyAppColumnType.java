/*
 * Holds one column mapping read from three mandatory XML attributes and copies it onto a
 * ProxyAppColumn entity; ProxyAppTableType calls the converter once per proxyAppColumn entry.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

import com.talrovik.ag.storage.api.entity.ProxyAppColumn;

@Root(strict = false)
public class ProxyAppColumnType {

    /**
     * All three attributes are marked required, so the Simple XML parser rejects an element
     * missing any of them; values stored later through the setters are not checked, so they may
     * still be null.
     */
    @Attribute(name = "appColumn", required = true)
    private String appColumn;

    @Attribute(name = "appTable", required = true)
    private String appTable;

    @Attribute(name = "proxyToColumn", required = true)
    protected String proxyToColumn;

    /**
     * Copies the three attribute values one to one onto a new ProxyAppColumn; nothing is looked up
     * or checked here.
     */
    public ProxyAppColumn toProxyAppColumn() {
        ProxyAppColumn proxyAppColumn = new ProxyAppColumn();

        proxyAppColumn.setAppColumn(this.getAppColumn());
        proxyAppColumn.setAppTable(this.getAppTable());
        proxyAppColumn.setProxyToColumn(this.getProxyToColumn());

        return proxyAppColumn;

    }

    public String getAppColumn() {
        return appColumn;
    }

    public String getAppTable() {
        return appTable;
    }

    public String getProxyToColumn() {
        return proxyToColumn;
    }

    public void setAppColumn(String appColumn) {
        this.appColumn = appColumn;
    }

    public void setAppTable(String appTable) {
        this.appTable = appTable;
    }

    public void setProxyToColumn(String proxyToColumn) {
        this.proxyToColumn = proxyToColumn;
    }
}
