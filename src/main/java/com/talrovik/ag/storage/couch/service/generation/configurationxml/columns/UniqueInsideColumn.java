package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A column (of the same or another table) inside which the values of a column must be unique:
 * a &lt;reference> entry of &lt;uniqueInsideList>, holding &lt;table> and &lt;column>.
 */
@Root(strict = false)
public class UniqueInsideColumn {

    /**
     * The table holding the column.
     */
    @Element(name = "table", required = false)
    protected String table;

    /**
     * The column.
     */
    @Element(name = "column", required = true)
    protected String column;

    public String getTable() {
        return table;
    }

    public String getColumn() {
        return column;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public void setColumn(String column) {
        this.column = column;
    }
}
