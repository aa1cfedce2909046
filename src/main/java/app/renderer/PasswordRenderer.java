package app.renderer;

/** Renders a password masked, one '*' per character. */
public class PasswordRenderer implements FieldRenderer {

    @Override
    public String render(Object value) {
        return value == null ? "" : String.valueOf(value).replaceAll(".", "*");
    }
}
