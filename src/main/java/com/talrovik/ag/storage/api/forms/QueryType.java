/*
 * Maps lowercase query-type strings to constants; getEnumByValue scans the constants in
 * declaration order and needs an exact, case-sensitive match.
 */
package com.talrovik.ag.storage.api.forms;

public enum QueryType {
    REGULAR("regular"),
    REVERSE("reverse"),
    SORT("sort"),
    SORTREVERSE("sortreverse"),
    SORTTOP("sorttop"),
    SORTREVERSETOP("sortreversetop"),
    PAGING("paging"),
    COUNT("count");

    private final String value;

    QueryType(final String newValue) {
        this.value = newValue;
    }

    public static QueryType getEnumByValue(final String value) {
        for (final QueryType e : QueryType.values()) {
            if (e.getValue().equals(value)) {
                return e;
            }
        }

        // An unknown, differently cased or null value returns null rather than throwing, so
        // callers must check the result.
        return null;
    }

    public String getValue() {
        return this.value;
    }
}
