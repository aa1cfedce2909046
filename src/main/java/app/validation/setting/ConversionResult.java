/*
 * Carries the outcome of converting a raw setting value: the converted value, any exception raised
 * and a fallback. For example, toBooleanResult(null, FALSE) gives getValue() FALSE but isValid()
 * false, because no raw value was present.
 */
package app.validation.setting;

import java.util.Optional;

public class ConversionResult {
    public ConversionResult(Object rawValue, Object newValue, Exception exception, Object returnOnError) {
        this.rawValue = rawValue;
        this.newValue = newValue;
        this.exception = exception;
        this.returnOnError = returnOnError;
    }

    private final Object rawValue;
    private final Object newValue;
    private final Exception exception;
    private final Object returnOnError;

    public Object getValue() {
        return Optional.ofNullable(newValue).orElse(returnOnError);
    }

    public boolean hasValue() {
        return rawValue != null;
    }

    public boolean isValid() {
        return exception == null && newValue != null && hasValue();
    }
}
