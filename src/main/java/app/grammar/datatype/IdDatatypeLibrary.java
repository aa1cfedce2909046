package app.grammar.datatype;

import t1.a_2;
import t1.b_2;
import t1.c_2;
import t1.d_2;

import x1.f0_2;
import x1.g0_2;
import x1.m_2;

public class IdDatatypeLibrary implements d_2 {

    @Override
    public b_2 a(String name) throws c_2 {
        return new DatatypeBuilder(b(name));
    }

    @Override
    public a_2 b(String name) throws c_2 {
        // Exact, case-sensitive match on ID, IDREF and IDREFS; every other name throws.
        if(name.equals("ID"))
            return g0_2.j;
        else if(name.equals("IDREF"))
            return f0_2.j;
        else if(name.equals("IDREFS"))
            return m_2.f(name);
        else
            throw new c_2("undefined built-in type:" + name );
    }
}
