package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * End-point for pointer column type
 */
@Root(strict = false)
public class PointerDependsOnColumn {

    /**
     * The Column in current table.
     */
    @Element(name = "current", required = false)
    protected String columnInCurrentTable;
    /**
     * The Column in pointed table.
     */
    @Element(name = "pointed", required = false)
    protected String columnInPointedTable;

    /**
     * Gets column in current table.
     *
     * @return the column in current table
     */
    public String getColumnInCurrentTable() {
        return columnInCurrentTable;
    }

    /**
     * Gets column in pointed table.
     *
     * @return the column in pointed table
     */
    public String getColumnInPointedTable() {
        return columnInPointedTable;
    }

    /**
     * Sets column in current table.
     *
     * @param columnInCurrentTable the column in current table
     */
    public void setColumnInCurrentTable(String columnInCurrentTable) {
        this.columnInCurrentTable = columnInCurrentTable;
    }

    /**
     * Sets column in pointed table.
     *
     * @param columnInPointedTable the column in pointed table
     */
    public void setColumnInPointedTable(String columnInPointedTable) {
        this.columnInPointedTable = columnInPointedTable;
    }
}
