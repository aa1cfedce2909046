/*
 * Converts a parsed map popup description into a MapPopup entity: toMapPopup turns each column
 * entry into a MapPopupColumn through the shared ApplicationContent and appends the results in
 * list order.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.MapPopup;
import com.talrovik.ag.storage.api.entity.MapPopupColumn;
import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class MapPopupType {

    /**
     * Starts as an empty list, so when the optional mapPopupColumns wrapper is absent the
     * resulting popup simply gets no columns.
     */
    @ElementList(name = "mapPopupColumns", entry = "popupColumn", required = false, type = MapPopupColumnType.class, empty = false, inline = false)
    private ArrayList<MapPopupColumnType> columns = new ArrayList<>();

    public MapPopup toMapPopup(ApplicationContent applicationContent) {
        MapPopup mapPopup = new MapPopup();
        for (MapPopupColumnType column : columns) {
            MapPopupColumn newPopupColumn = column.toMapPopupColumn(applicationContent);
            mapPopup.getColumns().add(newPopupColumn);
        }
        return mapPopup;
    }
}
