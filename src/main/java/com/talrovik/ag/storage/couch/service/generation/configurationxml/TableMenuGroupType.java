/*
 * Reads one named group of table menu entries and converts it into a TableMenuGroup, delegating
 * each entry to TableMenuType.toTableMenuItem with the shared ApplicationContent. toTableMenuGroup
 * does not copy groupName; TableMenusType sets it on the result afterwards.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.TableMenuGroup;
import com.talrovik.ag.storage.api.entity.TableMenuItem;
import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

/**
 * Unlike the strict = false mappings nearby, this root keeps Simple XML's default strict mode, so
 * an unexpected attribute or child element makes parsing fail.
 */
@Root(name = "tableMenuGroup")
public class TableMenuGroupType {

    @Attribute(name = "groupName", required = true)
    private String groupName;

    /**
     * The union reads exportMenu, importMenu and functionMenu elements into one list, choosing the
     * subclass by element name; toTableMenuGroup emits items in the list's order.
     */
    @ElementListUnion({
        @ElementList(entry = "exportMenu", required = false, type = ExportTableMenuType.class, empty = false, inline = true),
        @ElementList(entry = "importMenu", required = false, type = ImportTableMenuType.class, empty = false, inline = true),
        @ElementList(entry = "functionMenu", required = false, type = FunctionTableMenuType.class, empty = false, inline = true)})
    protected TableMenuTypeList tableMenus = new TableMenuTypeList();

    public TableMenuGroup toTableMenuGroup(ApplicationContent applicationContent) {
        final TableMenuGroup tableMenuGroup = new TableMenuGroup();

        for (TableMenuType tableMenu : tableMenus) {
            final TableMenuItem tableMenuGroupItem = tableMenu.toTableMenuItem(applicationContent);
            tableMenuGroup.getTableMenuItems().add(tableMenuGroupItem);
        }

        return tableMenuGroup;
    }

    public String getGroupName() {
        return groupName;
    }

    public List<TableMenuType> getTableMenus() {
        return tableMenus;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setTableMenus(TableMenuTypeList tableMenus) {
        this.tableMenus = tableMenus;
    }

    /*
     * Wrapper on list type ...
     */
    public static class TableMenuTypeList extends ArrayList<TableMenuType> {
    }
}
