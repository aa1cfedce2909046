package app.renderer;

/** Renders a flag as "true" or "false"; null and anything but true (or "true") is false. */
public class BooleanRenderer implements FieldRenderer {

    @Override
    public String render(Object value) {
        return String.valueOf(Boolean.TRUE.equals(value) || "true".equalsIgnoreCase(String.valueOf(value)));
    }
}
