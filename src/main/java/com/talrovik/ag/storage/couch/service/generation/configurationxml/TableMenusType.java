/*
 * Top-level table menus mapping: toTableMenus converts each group through
 * TableMenuGroupType.toTableMenuGroup, names it, and appends the groups to the TableMenus result
 * in list order.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.TableMenuGroup;
import com.talrovik.ag.storage.api.entity.TableMenus;
import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "tableMenus")
public class TableMenusType {

    /**
     * Optional wrapper tableMenuGroups; when it is absent the list stays empty and the result
     * holds no groups.
     */
    @ElementList(name = "tableMenuGroups", entry = "tableMenuGroup", required = false, type = TableMenuGroupType.class, empty = false, inline = false)
    private List<TableMenuGroupType> tableMenuItemGroups = new ArrayList<>();

    public TableMenus toTableMenus(ApplicationContent applicationContent) {
        final TableMenus tableMenus = new TableMenus();
        
        for(TableMenuGroupType tableMenuGroupType : getTableMenuItemGroups()) {
            final TableMenuGroup tableMenuGroup = tableMenuGroupType.toTableMenuGroup(applicationContent);
            // Must follow toTableMenuGroup, which builds a fresh group without a name; without
            // this line each group would stay unnamed.
            tableMenuGroup.setGroupName(tableMenuGroupType.getGroupName());
            tableMenus.getTableMenuGroups().add(tableMenuGroup);
        }
        
        return tableMenus;
    }

    public List<TableMenuGroupType> getTableMenuItemGroups() {
        return tableMenuItemGroups;
    }

    public void setTableMenuItemGroups(List<TableMenuGroupType> tableMenuItemGroups) {
        this.tableMenuItemGroups = tableMenuItemGroups;
    }
}
