package app.renderer;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

/** Renders a selection: the chosen options separated by ", " (map entries as key=value). */
public class OptionRenderer implements FieldRenderer {

    @Override
    public String render(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(this::render).collect(Collectors.joining(", "));
        }
        if (value instanceof Object[]) {
            return render(java.util.Arrays.asList((Object[]) value));
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).entrySet().stream()
                    .map(e -> e.getKey() + "=" + render(e.getValue())).collect(Collectors.joining(", "));
        }
        return String.valueOf(value);
    }
}
