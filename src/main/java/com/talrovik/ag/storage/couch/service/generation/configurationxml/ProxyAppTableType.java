/*
 * Maps one proxied table: toProxyAppTable copies the target table name and converts every
 * proxyAppColumn entry through ProxyAppColumnType, keeping their order, into a ProxyAppTable.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import java.util.List;
import java.util.stream.Collectors;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import com.talrovik.ag.storage.api.entity.ProxyAppTable;

@Root(strict = false)
public class ProxyAppTableType {

    /**
     * Has no initializer; it is filled by the parser, or by setProxyAppColumns when built in code,
     * and must be non-null before toProxyAppTable runs, because the stream call dereferences it.
     */
    @ElementList(required = true, entry = "proxyAppColumn", inline = true, empty = false)
    protected List<ProxyAppColumnType> proxyAppColumns;

    @Attribute(name = "proxyToTable", required = true)
    protected String proxyToTable;

    public ProxyAppTable toProxyAppTable() {
        ProxyAppTable proxyAppTable = new ProxyAppTable();

        proxyAppTable.setProxyToTable(this.getProxyToTable());
        // Collectors.toList builds a new list, so the entity does not receive this field's own
        // list object.
        proxyAppTable.setProxyAppColumns(proxyAppColumns.stream().map(p -> p.toProxyAppColumn()).collect(Collectors.toList()));

        return proxyAppTable;
    }

    public List<ProxyAppColumnType> getProxyAppColumns() {
        return proxyAppColumns;
    }

    public String getProxyToTable() {
        return proxyToTable;
    }

    public void setProxyAppColumns(List<ProxyAppColumnType> proxyAppColumns) {
        this.proxyAppColumns = proxyAppColumns;
    }

    public void setProxyToTable(String proxyToTable) {
        this.proxyToTable = proxyToTable;
    }

}
