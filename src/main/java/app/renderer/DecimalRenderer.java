package app.renderer;

import java.math.BigDecimal;

/** Renders a number in plain decimal notation (no exponent, no trailing zeros). */
public class DecimalRenderer implements FieldRenderer {

    @Override
    public String render(Object value) {
        if (value == null) {
            return "";
        }
        try {
            return new BigDecimal(String.valueOf(value)).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            return String.valueOf(value);
        }
    }
}
