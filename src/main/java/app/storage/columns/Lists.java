/*
 * Copies the varargs, in order, into a new growable ArrayList, so unlike Arrays.asList the result
 * can be resized.
 */
package app.storage.columns;

import java.util.ArrayList;
import java.util.List;

public abstract class Lists {
    public static List listOf(Object... objects) {
        List list = new ArrayList<Object>();
        for (Object o : objects) {
            list.add(o);
        }

        return list;
    }
}
