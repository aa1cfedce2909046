/*
 * One selectable entry of a dropdown: a DtText key paired with a GnValue, plus the source table
 * name, a checked flag and an optional string resource reference. All fields are plain mutable
 * state set through a constructor or the setters.
 */
package com.obrolio.entities;

import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;

public class DropdownData {
    /**
     * The four-letter text "null", not a null reference.
     */
    public static final String INVALID_KEY = "null";
    private boolean checked;
    private String stringResourceId;
    private String table;
    private DtText key;
    private GnValue value;

    public void setStringResourceId(String stringResourceId) {
        // Only references starting with "@string/" are stored; null or any other text is ignored
        // and leaves the previous value in place.
        if (stringResourceId != null && stringResourceId.startsWith("@string/")) {
            this.stringResourceId = stringResourceId;
        }
    }

    public DropdownData() {
    }

    @Override
    public String toString() {
        // Built by string concatenation, so an unset key, value or table prints as null.
        return "Dropdown data row - val : " + this.value + " , key : " + this.key + " , table : " + this.table;
    }

    public DropdownData(DtText key, GnValue value) {
        this.key = key;
        this.value = value;
    }

    public DtText getKey() {
        return this.key;
    }

    public String getStringResourceId() {
        return this.stringResourceId;
    }

    public String getTable() {
        return this.table;
    }

    public GnValue getValue() {
        return this.value;
    }

    public boolean isChecked() {
        return this.checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setKey(DtText key) {
        this.key = key;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public void setValue(GnValue value) {
        this.value = value;
    }
}
