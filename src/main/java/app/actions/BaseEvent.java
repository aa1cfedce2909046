/*
 * Abstract event base; every instance reports the BaseEvent class as its source.
 */
package app.actions;

import java.util.EventObject;

public abstract class BaseEvent extends EventObject {
    public static int DEFAULT_PRIORITY = 2;

    protected BaseEvent() {
        super(BaseEvent.class);
    }
}
