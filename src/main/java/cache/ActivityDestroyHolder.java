package cache;

import java.util.HashMap;

/**
 * Data kept across the destruction of LayoutActivity; emptied when the app is left.
 */
public class ActivityDestroyHolder {

    public static HashMap<String, Object> data = new HashMap<>();

    private ActivityDestroyHolder() {
    }
}
