package app.grammar.datatype;

import t1.a_2;
import t1.b_2;
import t1.c_2;
import t1.d_2;

import x1.m1_2;
import x1.o1_2;

/**
 * One shared instance is kept in INSTANCE; the protected constructor still allows subclasses.
 */
public class BuiltinDatatypeLibrary implements d_2 {

    public static final BuiltinDatatypeLibrary INSTANCE = new BuiltinDatatypeLibrary();

    protected BuiltinDatatypeLibrary(){}

    @Override
    public b_2 a(String name) throws c_2 {
        return new DatatypeBuilder(b(name));
    }

    @Override
    public a_2 b(String name) throws c_2 {
        // Only "string" and "token" are accepted, matched case-sensitively; any other name throws,
        // and a null name throws NullPointerException.
        if(name.equals("string"))
            return m1_2.g;
        else
        if(name.equals("token"))
            return o1_2.h;
        else
            throw new c_2("undefined built-in type:" + name );
    }
}
