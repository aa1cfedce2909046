package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/** The menu groups of a table. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TableMenus {

    private List<TableMenuGroup> tableMenuGroups = new ArrayList<>();

    public List<TableMenuGroup> getTableMenuGroups() { return tableMenuGroups; }
    public void setTableMenuGroups(List<TableMenuGroup> tableMenuGroups) { this.tableMenuGroups = tableMenuGroups; }
}
