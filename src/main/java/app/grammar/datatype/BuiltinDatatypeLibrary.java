/*
 * Maps the datatype names "string" and "token" to the shared StringType and TokenType instances
 * and throws DatatypeException for any other name. createDatatypeBuilder resolves the name first,
 * so an unknown name fails before any builder exists, and a known one is wrapped in this package's
 * parameterless DatatypeBuilder.
 */
package app.grammar.datatype;

import com.ctc.wstx.shaded.msv.relaxng_datatype.Datatype;
import com.ctc.wstx.shaded.msv.relaxng_datatype.DatatypeException;
import com.ctc.wstx.shaded.msv.relaxng_datatype.DatatypeLibrary;

import com.ctc.wstx.shaded.msv_core.datatype.xsd.StringType;
import com.ctc.wstx.shaded.msv_core.datatype.xsd.TokenType;

public class BuiltinDatatypeLibrary implements DatatypeLibrary {

    /**
     * Shared instance; the constructor is protected, so further instances come only from
     * subclasses or this package.
     */
    public static final BuiltinDatatypeLibrary INSTANCE = new BuiltinDatatypeLibrary();

    protected BuiltinDatatypeLibrary(){}

    @Override
    public com.ctc.wstx.shaded.msv.relaxng_datatype.DatatypeBuilder createDatatypeBuilder(String name) throws DatatypeException {
        return new DatatypeBuilder(createDatatype(name));
    }

    @Override
    public Datatype createDatatype(String name) throws DatatypeException {
        // Matching is exact and case-sensitive, so "String" is rejected; a null name throws
        // NullPointerException from equals.
        if(name.equals("string"))
            return StringType.theInstance;
        else
        if(name.equals("token"))
            return TokenType.theInstance;
        else
            throw new DatatypeException("undefined built-in type:" + name );
    }
}
