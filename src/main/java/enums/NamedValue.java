package enums;

/**
 * A constant with a text form of its own (the value written to and read from configuration and
 * JSON), which may differ from its Java name.
 */
public interface NamedValue {

    String value();
}
