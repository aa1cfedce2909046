package com.obrolio.widgets.configuration;

import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

/**
 * A widget (or variable) that holds a value: read, set and add data as GnValue.
 */
public interface GnWidgetDataChanges {

    GnValue getData();

    /** Replaces the value. Returns false when the value was not taken. */
    boolean setData(GnValue value);

    /** Adds to the value (lists, text). Returns false when the value was not taken. */
    boolean addData(GnValue value);

    DataType getDataType();
}
