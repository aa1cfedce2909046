package app.renderer;

/** Renders a text value, trimmed. */
public class TextRenderer implements FieldRenderer {

    @Override
    public String render(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }
}
