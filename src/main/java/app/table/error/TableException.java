/*
 * Checked exception that pairs an ErrorType with a Formattable description and a map from String
 * keys to extra values. Every constructor ends in the (cause, type, exceptionDetails, Map) one.
 * Pair varargs become a map through constructDetails, a single key and value through
 * singletonDetails, and the forms without details get a new empty HashMap. constructDetails and
 * constructSettingDetails are public, so callers can build maps with the same keys, and toString
 * appends both the map and the formatted description.
 */
package app.table.error;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import message.Formattable;

public class TableException extends Exception {

    public static final String ERROR_FAILED_SETTING = "failedSetting";

    public static final String ERROR_FAILED_VALUE = "failedValue";

    /**
     * Key names that constructSettingDetails writes into the details map.
     */
    public static final String ERROR_DETAILS_KEY_SETTING = "setting";

    public static final String ERROR_DETAILS_KEY_COLUMN = "column";

    private final ErrorType type;

    private final Formattable exceptionDetails;

    /**
     * Stored exactly as given by the Map constructors, so getDetails returns the caller's own map
     * object, and changes made through either reference are visible in both.
     */
    private final Map<String, Object> details;

    /**
     * Delegates with a null cause, so getCause returns null and the inherited message is null.
     */
    public TableException(ErrorType type, Formattable exceptionDetails, Map details) {
        this(null, type, exceptionDetails, details);
    }

    /**
     * Wraps one entry in a fresh, mutable HashMap by way of constructDetails.
     */
    private static Map singletonDetails(String key, Object value) {
        return constructDetails(Pair.of(key, value));
    }

    /**
     * Each key is stored through toString, so Pair.of(1, "x") gives the key "1" and a null key
     * throws NullPointerException. With a repeated key the later pair wins, and no pairs give an
     * empty map.
     */
    public static Map<String, Object> constructDetails(Pair... pairs) {
        Map<String, Object> details = new HashMap<>();
        for (Pair pair : pairs) {
            details.put(pair.getKey().toString(), pair.getValue());
        }
        return details;
    }

    /**
     * For example, ("price", "max") gives {"column"="price", "setting"="max"}.
     */
    public static Map<String, Object> constructSettingDetails(String column, String setting) {
        return constructDetails(Pair.of(ERROR_DETAILS_KEY_COLUMN, column), Pair.of(ERROR_DETAILS_KEY_SETTING, setting));
    }

    public Map<String, Object> getDetails() {
        return details;
    }

    public Formattable getExceptionDetails() {
        return exceptionDetails;
    }

    public ErrorType getType() {
        return type;
    }

    @Override
    public String toString() {
        // With a cause, super.toString includes the cause's own toString, because Throwable(cause)
        // takes its message from it; without a cause only the class name appears before ",
        // details: ".
        return super.toString() + ", details: " + details + ", exceptionDetails: " + exceptionDetails.format();
    }

    /**
     * Every other constructor reaches this one, which is the only place the three fields are
     * assigned.
     */
    public TableException(Throwable cause, ErrorType type, Formattable exceptionDetails, Map details) {
        super(cause);
        this.type = type;
        this.exceptionDetails = exceptionDetails;
        this.details = details;
    }

    /**
     * Passes the pairs array on unchanged; the null cause picks the Pair overload because the last
     * argument is a Pair array.
     */
    public TableException(ErrorType type, Formattable exceptionDetails, Pair... pairs) {
        this(null, type, exceptionDetails, pairs);
    }

    public TableException(Throwable cause, ErrorType type, Formattable exceptionDetails, Pair... pairs) {
        this(cause, type, exceptionDetails, constructDetails(pairs));
    }

    /**
     * Builds a one-entry map, so getDetails returns {key=value}.
     */
    public TableException(Throwable cause, ErrorType type, Formattable exceptionDetails, String key, Object value) {
        this(cause, type, exceptionDetails, singletonDetails(key, value));
    }

    /**
     * Resolves to the three-argument overload with a null cause.
     */
    public TableException(ErrorType type, Formattable exceptionDetails) {
        this(null, type, exceptionDetails);
    }

    public TableException(Throwable cause, ErrorType type, Formattable exceptionDetails) {
        // Uses a fresh empty HashMap, so getDetails returns a map rather than null on these paths.
        this(cause, type, exceptionDetails, new HashMap());
    }

    public static enum ErrorType {
        ENTRY_COLUMN_VALUE_MISSED,
        TABLE_COMPANY_MISSED,
        TABLE_NAME_MISSED,
        TABLE_NAME_INVALID,
        TABLE_COLUMNS_MISSED,
        COLUMN_NOT_FOUND,
        ENTRY_COLUMN_VALUE_INVALID,
        ENTRY_NOT_EDITABLE,
        EXPRESSION_VALIDATION_FAILED,
        EXPRESSION_VALIDATION_INVALID_ARGUMENT,
        TABLE_COLUMN_SETTING_VALUE_INVALID,
        TABLE_COLUMN_NAMES_NOT_UNIQUE,
        TABLE_COLUMN_FIELD_NAMES_NOT_UNIQUE,
        TABLE_COLUMN_FIELD_NAMES_RESERVED,
        TABLE_COLUMN_FIELD_INVALID,
        TABLE_COLUMN_NAME_MISSED,
        TABLE_COLUMN_NAME_INVALID,
        TABLE_COLUMN_FIELD_MISSED,
        TABLE_COLUMN_DATA_TYPE_MISSED,
        TABLE_COLUMN_DATA_TYPE_INVALID,
        TABLE_COLUMN_SETTINGS_MISSED,
        TABLE_COLUMN_SETTING_VALUE_CANNOT_BE_SET,
        TABLE_COLUMN_SETTING_VALUE_MISSED,
        TABLE_COLUMN_SETTING_UNKNOWN,
        TARGET_TABLE_NOT_EXISTS,
        TARGET_COLUMN_NOT_EXISTS,
        TARGET_ENTRY_NOT_EXISTS,
        TABLE_NAME_NOT_UNIQUE,
        TABLE_FIELD_UNMODIFIED,
        ENTRIES_BECOME_INVALID,
        TABLE_HAS_NON_UNIQUE_VALUES,
        DECREASE_SETTINGS_IN_NON_EMPTY_TABLE,
        COLUMN_SETTING_UNMODIFIED,
        INCOMPATIBLE_APPLICATION_VERSION,
        MISSING_TABLES,
        INVALID_PLUGIN_SETTINGS,
        INVALID_PROXY_SETTINGS,

        POINTER_TO_POINTER_INVALID_COL_DEF,
        POINTER_TO_ASSIGNMENT_INVALID_COL_DEF,
        ASSIGNMENT_TO_POINTER_INVALID_COL_DEF,
        ASSIGNMENT_TO_ASSIGNMENT_INVALID_COL_DEF,
        POINTER_TO_LOOKUP_INVALID_COL_DEF,

        INVALID_JSON_SCHEMA
    }
}
