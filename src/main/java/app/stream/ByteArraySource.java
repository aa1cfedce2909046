/*
 * Serves an in-memory byte array as a DataSource. Each getInputStream call returns a new stream
 * over the first length bytes, so the data can be read repeatedly.
 */
package app.stream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;

public class ByteArraySource extends DataSource implements Serializable {

    private static final long serialVersionUID = 1L;
    private byte[] bytes;
    private int length;

    public ByteArraySource(byte[] data) {
        this(data, data.length);
    }

    /**
     * The array is stored as given. ByteArrayInputStream limits a length larger than the array to
     * its size, while getContentLength still reports the given value.
     */
    public ByteArraySource(byte[] data, int length) {
        bytes = data;
        this.length = length;
    }

    public long getContentLength() {
        return this.length;
    }

    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(bytes, 0, length);
    }

}
