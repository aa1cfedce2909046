package com.obrolio.widgets.configuration;

import com.obrolio.entities.DropdownData;

import java.util.List;

/**
 * Adapter of a drop-down widget that gives back the items it shows.
 */
public interface IDropDownAdapter {

    List<DropdownData> getData();
}
