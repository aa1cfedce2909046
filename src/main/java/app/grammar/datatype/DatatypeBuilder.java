/*
 * Wraps a datatype that has already been resolved so it can be handed out through the RELAX NG
 * DatatypeBuilder interface. The libraries in this package resolve the name, pass the result to
 * the constructor, and createDatatype later returns that same object. Any parameter supplied in
 * between ends the build with a localized DatatypeException.
 */
package app.grammar.datatype;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import com.ctc.wstx.shaded.msv.relaxng_datatype.Datatype;
import com.ctc.wstx.shaded.msv.relaxng_datatype.DatatypeException;
import com.ctc.wstx.shaded.msv.relaxng_datatype.ValidationContext;

/**
 * Holds one fixed datatype; createDatatype hands it back unchanged and addParameter refuses every parameter.
 */
class DatatypeBuilder implements com.ctc.wstx.shaded.msv.relaxng_datatype.DatatypeBuilder {

    private final Datatype datatype;

    DatatypeBuilder(Datatype datatype )
    {
        this.datatype = datatype;
    }

    /** localize a message. */
    protected String formatMessage( String propertyName, Object[] args ) {
        // Looks up propertyName in the relaxng Messages bundle and formats it with args; a missing
        // key makes getString throw MissingResourceException, and null args formats the pattern
        // without arguments.
        return MessageFormat.format(
            ResourceBundle.getBundle("com.ctc.wstx.shaded.msv_core.grammar.relaxng.Messages").getString(propertyName),
            args);
    }

    @Override
    public Datatype createDatatype() {
        return datatype;
    }

    /**
     * Every call throws, so no parameter can ever reach the wrapped datatype.
     */
    @Override
    public void addParameter(String name, String value, ValidationContext context) throws DatatypeException {
        // no parameter is supported
        throw new DatatypeException(formatMessage("DataTypeBuilderImpl.ParameterUnsupported",null));
    }
}
