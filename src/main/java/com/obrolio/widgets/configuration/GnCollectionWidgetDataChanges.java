package com.obrolio.widgets.configuration;

import com.obrolio.storage.GnValue;

/**
 * A widget over a collection of rows that takes a changed value for its rows.
 */
public interface GnCollectionWidgetDataChanges {

    void updateData(GnValue newData);
}
