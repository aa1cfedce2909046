/*
 * Abstract supplier of an InputStream, implemented over a byte array or a file.
 */
package app.stream;

import java.io.InputStream;

public abstract class DataSource {

    public abstract InputStream getInputStream();

}
