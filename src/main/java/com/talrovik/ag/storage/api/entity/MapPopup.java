package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/** Columns shown in the popup of a table's map view. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MapPopup {

    private List<MapPopupColumn> columns = new ArrayList<>();

    public List<MapPopupColumn> getColumns() { return columns; }
    public void setColumns(List<MapPopupColumn> columns) { this.columns = columns; }
}
