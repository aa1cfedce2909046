package com.obrolio.widgets.configuration;

/**
 * A widget that can be put back to its state from the layout (gn:act_resetWidgets).
 */
public interface GnResetWidget {

    void resetWidget();
}
