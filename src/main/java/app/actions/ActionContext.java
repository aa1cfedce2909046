package app.actions;

/**
 * Runtime data handed to the actions parsed for one loop item: the item's index, its key (the
 * column or header it belongs to) and the looped source (the widget or value iterated over).
 * ActionParser copies it onto every action it parses.
 */
public class ActionContext {

    private final int index;
    private final String key;
    private final Object source;

    public ActionContext(int index, String key, Object source) {
        this.index = index;
        this.key = key;
        this.source = source;
    }

    public int getIndex() {
        return index;
    }

    public String getKey() {
        return key;
    }

    public Object getSource() {
        return source;
    }
}
