package com.obrolio.storage;

import android.os.Handler;
import android.os.Looper;

import com.obrolio.widgets.configuration.GnWidgetDataChanges;

/**
 * Writes a value into a widget on the main thread, for results that arrive on another thread
 * (such as a finished PDF conversion). A null widget is ignored.
 */
public final class WidgetDataWriter {

    private WidgetDataWriter() {
    }

    public static void setData(final GnWidgetDataChanges widget, final GnValue value) {
        if (widget == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            widget.setData(value);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> widget.setData(value));
        }
    }
}
