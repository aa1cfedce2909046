package tree;

import com.ctc.wstx.shaded.msv_core.grammar.ElementExp;
import com.ctc.wstx.shaded.msv_core.grammar.Expression;
import com.ctc.wstx.shaded.msv_core.grammar.NameClass;

public class ValueHolder extends ElementExp {

    public final NameClass source;

    public ValueHolder(NameClass source, Expression parent) {
        // The source is fixed at construction and getNameClass is final, so subclasses cannot swap
        // it.
        super(parent, false);
        this.source = source;
    }

    @Override
    public final NameClass getNameClass() {
        return source;
    }
}
