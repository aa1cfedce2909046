/*
 * Reads an exportMenu element that may carry a list of table names, and turns it into an
 * ExportTableMenuItem holding those names as an array.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.ExportTableMenuItem;
import com.talrovik.ag.storage.api.entity.TableMenuItem;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "exportMenu")
public class ExportTableMenuType extends TableDataMenuType {

    public static final String SUB_TYPE = "exportMenu";

    /**
     * Each name is a table child element inside a tables wrapper element; when the wrapper is
     * absent the field keeps its empty list.
     */
    @ElementList(entry = "table", name = "tables", required = false)
    protected List<String> tables = new ArrayList<String>();

    @Override
    protected TableMenuItem createTableMenuItem() {
        ExportTableMenuItem result = new ExportTableMenuItem();
        // The parent's setTypeOnItem runs on the new item before the table names are added.
        super.setTypeOnItem(result);
        // List order is kept in the array, and an empty list gives an empty array.
        result.setTables(tables.toArray(new String[tables.size()]));
        return result;
    }

    @Override
    public String getSubType() {
        return SUB_TYPE;
    }

    public List<String> getTables() {
        return tables;
    }

    public void setTables(List<String> tables) {
        this.tables = tables;
    }
}
