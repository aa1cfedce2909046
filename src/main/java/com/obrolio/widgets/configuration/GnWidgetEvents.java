package com.obrolio.widgets.configuration;

/**
 * A widget whose event bindings (e.g. "gn:act_setItemSelect") can be switched off and on.
 */
public interface GnWidgetEvents {

    void setEventEnabled(String event);

    void setEventDisabled(String event);
}
