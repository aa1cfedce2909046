package app.actionmodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;

/** The actions parsed from one action string, run in order. */
public class ActionList extends ArrayList<Action2> {

    private static final AtomicLong lastKey = new AtomicLong();

    /** Identifies the list among pending lists; a copy keeps the key of its original. */
    private final long key;

    public ActionList() {
        key = lastKey.incrementAndGet();
    }

    public ActionList(Collection<? extends Action2> actions) {
        super(actions);
        key = actions instanceof ActionList ? ((ActionList) actions).key : lastKey.incrementAndGet();
    }

    public long getKey() {
        return key;
    }
}
