/*
 * Checked exception that holds a field, a value, a message and a set of items.
 */
package app.table.error;

import java.util.HashSet;
import java.util.Set;

public class NamedSetException extends Exception {

    /**
     * Starts as an empty HashSet; the four-argument constructor replaces it with the caller's set
     * reference, which may be null.
     */
    private Set items = new HashSet();

    private String value;

    private final String field;

    public NamedSetException(String field, String value, String message) {
        super(message);
        this.value = value;
        this.field = field;
    }

    public NamedSetException(String field, String value, Set items, String message) {
        this(field, value, message);
        this.items = items;
    }
}
