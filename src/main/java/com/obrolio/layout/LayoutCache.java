package com.obrolio.layout;

import java.util.HashMap;
import java.util.Map;

/**
 * Layouts built for the current app, by layout name; cleared when LayoutActivity opens an app.
 */
public class LayoutCache {

    private static final Map<String, Object> layouts = new HashMap<>();

    private LayoutCache() {
    }

    public static synchronized void clear() {
        layouts.clear();
    }
}
