package com.obrolio.widgets.configuration;

import com.obrolio.storage.GnValue;

/**
 * A widget with a list of items of which one is selected (drop-down, auto-complete).
 */
public interface GnSelectionWidget {

    /** Selects the item at that position. */
    boolean setSelectedItem(int position);

    /** Selects the item that holds that value. */
    boolean setSelectedItem(GnValue value);

    /** True while the next selection must not run the onSelectedItem event. */
    boolean isDisableItemSelectEventState();

    void setDisableItemSelectEventState(boolean state);
}
