/*
 * A name and an email address kept in a string map under the keys name and email, rendered by
 * toString through a format whose first argument is the name and second the address.
 */
package com.obrolio.entities;

import com.obrolio.entities.datatypes.interfaces.DtWithFormat;

import java.util.HashMap;

public class EmailAddress extends HashMap<String, String> implements DtWithFormat {
    private static final String DEFAULT_FORMAT = "%1$s : %2$s";
    public static final String EMAIL = "email";
    public static final String NAME = "name";
    /**
     * Fixes the version of the serialized form, since HashMap is Serializable.
     */
    private static final long serialVersionUID = 2809228059545369355L;
    private String format = DEFAULT_FORMAT;

    @Override
    public void setFormat(String format) {
        // The word "default" restores the built-in pattern; a null argument throws
        // NullPointerException.
        if (format.equals("default")) {
            this.format = DEFAULT_FORMAT;
        } else {
            this.format = format;
        }
    }

    public String getEmail() {
        if (containsKey("email")) {
            return get("email");
        }
        return null;
    }

    public String getName() {
        if (containsKey(NAME)) {
            return get(NAME);
        }
        return null;
    }

    public void setEmail(String email) {
        put("email", email);
    }

    public void setName(String name) {
        put(NAME, name);
    }

    @Override // java.util.AbstractMap, java.util.Map
    public String toString() {
        try {
            // With name "Ann", email "a@b" and the default format the result is "Ann : a@b"; an
            // absent key prints as null.
            return String.format(this.format, getName(), getEmail());
        } catch (Exception e) {
            e.printStackTrace();
            return super.toString();
        }
    }
}
