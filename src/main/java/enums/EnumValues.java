package enums;

/**
 * Looks enum constants up by their text form: value() for a {@link NamedValue}, the constant's
 * name otherwise. The strict forms throw IllegalArgumentException for a text no constant has; the
 * others return null, or the given default. A null text gives null (or the default).
 */
public final class EnumValues {

    private EnumValues() {
    }

    private static String textOf(Enum<?> constant) {
        return constant instanceof NamedValue ? ((NamedValue) constant).value() : constant.name();
    }

    private static <E extends Enum<E>> E match(Class<E> type, String value, boolean ignoreCase) {
        if (value == null) {
            return null;
        }
        for (E constant : type.getEnumConstants()) {
            String text = textOf(constant);
            if (ignoreCase ? value.equalsIgnoreCase(text) : value.equals(text)) {
                return constant;
            }
        }
        return null;
    }

    private static <E extends Enum<E>> E strict(Class<E> type, String value, boolean ignoreCase, boolean strict) {
        E found = match(type, value, ignoreCase);
        if (found == null && value != null && strict) {
            throw new IllegalArgumentException("No " + type.getSimpleName() + " with value '" + value + "'");
        }
        return found;
    }

    public static <E extends Enum<E>> E lookup(Class<E> type, String value, boolean strict) {
        return strict(type, value, false, strict);
    }

    public static <E extends Enum<E>> E fromValue(Class<E> type, String value, boolean strict) {
        return strict(type, value, false, strict);
    }

    public static <E extends Enum<E>> E findByValue(Class<E> type, String value, boolean strict) {
        return strict(type, value, false, strict);
    }

    public static <E extends Enum<E>> E findByValue(Class<E> type, String value) {
        return match(type, value, false);
    }

    public static <E extends Enum<E>> E findByValueIgnoreCase(Class<E> type, String value, boolean strict) {
        return strict(type, value, true, strict);
    }

    public static <E extends Enum<E>> E find(Class<E> type, String value, boolean strict) {
        return strict(type, value, false, strict);
    }

    public static <E extends Enum<E>> E lookupOrDefault(Class<E> type, String value, E defaultValue) {
        E found = match(type, value, false);
        return found != null ? found : defaultValue;
    }

    public static <E extends Enum<E>> E fromValue(Class<E> type, String value, E defaultValue) {
        return lookupOrDefault(type, value, defaultValue);
    }

    public static <E extends Enum<E>> E find(Class<E> type, String value, E defaultValue) {
        return lookupOrDefault(type, value, defaultValue);
    }
}
