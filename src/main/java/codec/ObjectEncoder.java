/*
 * Contract for turning an object into text, streamed or returned whole.
 */
package codec;

import java.io.IOException;
import java.io.Writer;

public interface ObjectEncoder {

    void writeTo(Object obj, Writer writer) throws IOException;

    String encode(Object obj);
}
