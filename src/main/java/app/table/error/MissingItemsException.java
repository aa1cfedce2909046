/*
 * Argument error naming a function and the items it lacks.
 */
package app.table.error;

import java.util.List;

public class MissingItemsException extends IllegalArgumentException {

    public MissingItemsException(String function, List items) {
        super(function + " is missing the following items: " + formatList(items));
    }

    /**
     * A null list gives "null" in the text; ("sum", [a, b]) gives "sum is missing the following
     * items: [a, b]".
     */
    private static final String formatList(List items) {
        return items == null ? null : items.toString();
    }
}
