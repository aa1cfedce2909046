package thread;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values kept per thread (e.g. "AppUpdateThreadLocal" while an application update runs on this thread).
 */
public final class ThreadLocalRegistry {

    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    private ThreadLocalRegistry() {
    }

    /**
     * @param name name of the value
     * @return the value this thread set under the name, or null
     */
    public static Object get(final String name) {
        return VALUES.get().get(name);
    }

    /**
     * Sets (or with null removes) the value of this thread under the name.
     */
    public static void set(final String name, final Object value) {
        if (value == null) {
            VALUES.get().remove(name);
        } else {
            VALUES.get().put(name, value);
        }
    }
}
