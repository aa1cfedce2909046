package com.obrolio.entities.datatypes.interfaces;

/**
 * A value whose text form follows a settable format (gn:act_setFormat, a variable's format).
 */
public interface DtWithFormat {

    void setFormat(String format);
}
