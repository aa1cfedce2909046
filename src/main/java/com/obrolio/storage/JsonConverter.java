/*
 * Converts loosely typed values into objects of a requested class through the application's shared
 * objectMapper, either one value at a time or each element of a list.
 */
package com.obrolio.storage;

import com.obrolio.ObrolioLauncherApplication;

import java.util.ArrayList;
import java.util.List;

public abstract class JsonConverter {
    /**
     * Returns null, not an empty list, when source is not a List or is an empty List.
     */
    public static List convertList(Object source, Class valueType) {
        List result = null;
        if (source instanceof List) {
            for (Object item : (List)source) {
                if (result == null) {
                    result = new ArrayList();
                }
                result.add(JsonConverter.convertValue(item, valueType));
            }
        }
        return result;
    }

    public static Object convertValue(Object item, Class valueType) {
        try {
            return ObrolioLauncherApplication.objectMapper.convertValue(item, valueType);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException();
        }
    }
}
