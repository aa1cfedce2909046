package app.grammar.datatype;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import t1.a_2;
import t1.b_2;
import t1.c_2;
import t1.f_2;

/**
 * Holds one fixed datatype; c hands it back unchanged and d refuses every parameter.
 */
class DatatypeBuilder implements b_2 {

    private final a_2 datatype;

    DatatypeBuilder(a_2 d )
    {
        this.datatype = d;
    }

    /** localize a message. */
    protected String formatMessage( String propertyName, Object[] args ) {
        return MessageFormat.format(
            ResourceBundle.getBundle("com.ctc.wstx.shaded.msv_core.grammar.relaxng.Messages").getString(propertyName),
            args);
    }

    @Override
    public a_2 c() {
        return datatype;
    }

    @Override
    public void d(String name, String value, f_2 context) throws c_2 {
        // no parameter is supported
        throw new c_2(formatMessage("DataTypeBuilderImpl.ParameterUnsupported",null));
    }
}
