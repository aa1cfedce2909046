/*
 * Maps the names "ID", "IDREF" and "IDREFS" to XML Schema datatypes and throws DatatypeException
 * for any other name. The first two come from shared singleton instances, while IDREFS is looked
 * up by name from DatatypeFactory. createDatatypeBuilder wraps the resolved type in the package's
 * builder, which accepts no parameters.
 */
package app.grammar.datatype;

import com.ctc.wstx.shaded.msv.relaxng_datatype.Datatype;
import com.ctc.wstx.shaded.msv.relaxng_datatype.DatatypeException;
import com.ctc.wstx.shaded.msv.relaxng_datatype.DatatypeLibrary;

import com.ctc.wstx.shaded.msv_core.datatype.xsd.IDREFType;
import com.ctc.wstx.shaded.msv_core.datatype.xsd.IDType;
import com.ctc.wstx.shaded.msv_core.datatype.xsd.DatatypeFactory;

public class IdDatatypeLibrary implements DatatypeLibrary {

    @Override
    public com.ctc.wstx.shaded.msv.relaxng_datatype.DatatypeBuilder createDatatypeBuilder(String name) throws DatatypeException {
        return new DatatypeBuilder(createDatatype(name));
    }

    @Override
    public Datatype createDatatype(String name) throws DatatypeException {
        // Exact, case-sensitive comparison; a null name throws NullPointerException before any
        // branch is tried.
        if(name.equals("ID"))
            return IDType.theInstance;
        else if(name.equals("IDREF"))
            return IDREFType.theInstance;
        else if(name.equals("IDREFS"))
            return DatatypeFactory.getTypeByName(name);
        else
            throw new DatatypeException("undefined built-in type:" + name );
    }
}
