/*
 * Contract for writing named fields; each method returns a StructuredWriter so calls can be
 * chained.
 */
package codec;

import java.io.IOException;

public interface StructuredWriter {

    StructuredWriter writeLong(String name, long value) throws IOException;

    StructuredWriter writeKeyed(FieldKey keyedField, Object value) throws IOException;

    StructuredWriter writeObject(String fieldName, Object obj) throws IOException;
}
