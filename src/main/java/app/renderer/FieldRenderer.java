package app.renderer;

/**
 * Renders the value of a form field (app.form.FormField) as text; each FormField.FieldType holds one.
 */
public interface FieldRenderer {

    /**
     * @param value the field's value, may be null
     * @return its text, "" for null
     */
    String render(Object value);
}
