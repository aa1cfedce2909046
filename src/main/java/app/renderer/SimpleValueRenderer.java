package app.renderer;

/** Renders a value by its own text (integers, dates, times). */
public class SimpleValueRenderer implements FieldRenderer {

    @Override
    public String render(Object value) {
        return value == null ? "" : String.valueOf(value);
    }
}
