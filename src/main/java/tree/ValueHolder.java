package tree;

import core.AbstractHolder;
import core.ActionHelper;
import core.ValueSource;

public class ValueHolder extends AbstractHolder {

    public final ValueSource source;

    public ValueHolder(ValueSource source, ActionHelper parent) {
        // The source is fixed at construction and getSource is final, so subclasses cannot swap
        // it.
        super(parent, false);
        this.source = source;
    }

    @Override
    public final ValueSource getSource() {
        return source;
    }
}
