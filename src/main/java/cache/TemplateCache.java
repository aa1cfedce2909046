package cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Templates (layout XML text by name) read while an app's screens are built; LayoutActivity
 * starts it empty for each app it opens.
 */
public class TemplateCache {

    private static Map<String, String> templates = new HashMap<>();

    private TemplateCache() {
    }

    /** Starts an empty cache. */
    public static synchronized void init() {
        templates = new HashMap<>();
    }
}
