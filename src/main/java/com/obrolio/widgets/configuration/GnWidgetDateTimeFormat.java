package com.obrolio.widgets.configuration;

/**
 * A widget that shows a date or time in a settable format (gn:act_setDateTimeFormat).
 */
public interface GnWidgetDateTimeFormat {

    void setDateTimeFormat(String format);
}
