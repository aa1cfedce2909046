package com.obrolio.widgets.configuration;

/**
 * A widget that can be enabled and disabled as a whole.
 */
public interface GnWidgetUIChanges {

    void enableWidget();

    void disableWidget();
}
