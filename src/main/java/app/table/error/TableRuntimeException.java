/*
 * Unchecked counterpart of TableException, holding the same ErrorType, a Formattable description
 * and a details map. The key and value constructors wrap a single pair in a new HashMap and
 * delegate to the four-argument constructor, which alone sets the fields. toString appends the map
 * and the formatted description to the standard Throwable text.
 */
package app.table.error;

import java.util.HashMap;
import java.util.Map;

import message.Formattable;

public class TableRuntimeException extends RuntimeException {

    private final TableException.ErrorType type;

    private final Formattable exceptionDetails;

    /**
     * Kept as given; the Map constructor stores the caller's reference itself.
     */
    private final Map details;

    public TableRuntimeException(Throwable cause, TableException.ErrorType type, Formattable exceptionDetails, Map details) {
        super(cause);
        this.type = type;
        this.exceptionDetails = exceptionDetails;
        this.details = details;
    }

    /**
     * Builds its own mutable HashMap with one entry, so a null key or a null value is stored as it
     * is.
     */
    private static Map singletonDetails(String key, Object value) {
        Map details = new HashMap<>();
        details.put(key, value);
        return details;
    }

    public Map getDetails() {
        return details;
    }

    public Formattable getExceptionDetails() {
        return exceptionDetails;
    }

    public TableException.ErrorType getType() {
        return type;
    }

    @Override
    public String toString() {
        // Same layout as TableException.toString: the class name (plus the cause's text when there
        // is a cause), then the details map and the formatted description.
        return super.toString() + ", details: " + details + ", exceptionDetails: " + exceptionDetails.format();
    }

    public TableRuntimeException(TableException.ErrorType type, Formattable exceptionDetails, String key, Object value) {
        // Delegates with a null cause to the five-argument constructor.
        this(null, type, exceptionDetails, key, value);
    }

    public TableRuntimeException(Throwable cause, TableException.ErrorType type, Formattable exceptionDetails, String key, Object value) {
        this(cause, type, exceptionDetails, singletonDetails(key, value));
    }
}
