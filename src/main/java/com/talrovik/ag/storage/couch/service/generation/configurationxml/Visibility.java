/*
 * Lists three visibility settings, each bound to a lowercase configuration string. value returns
 * that string, and fromValue maps a string back to its constant through EnumValues.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import enums.EnumValues;
import enums.NamedValue;

@SuppressWarnings("javadoc")
public enum Visibility implements NamedValue
{

    VISIBLE("visible"),
    
    INVISIBLE("invisible"),
    
    HIDDEN("hidden");
    
    private final String value;

    Visibility(final String value)
    {
        this.value = value;
    }

    public static Visibility fromValue(final String value)
    {
        return EnumValues.fromValue(Visibility.class, value, true);
    }

    @Override
    public String value()
    {
        return value;
    }
}
