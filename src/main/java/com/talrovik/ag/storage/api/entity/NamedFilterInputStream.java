/*
 * Wraps an input stream with a name and a declared content length, and records whether close has
 * finished.
 */
package com.talrovik.ag.storage.api.entity;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class NamedFilterInputStream extends FilterInputStream implements Closeable {

    private final String name;
    /**
     * Stored as given and never checked against the bytes actually read.
     */
    private final long contentLength;

    public NamedFilterInputStream(final String name, final InputStream in, final long contentLength) {
        super(in);
        this.name = name;
        this.contentLength = contentLength;
    }


    private boolean wasClosed;

    @Override
    public void close() throws IOException {
        // The flag is set only after the wrapped stream closes without throwing, so a failed close
        // leaves wasClosed false.
        super.close();
        this.wasClosed = true;
    }

    @Override
    public String toString()
    {
        return "NamedInputStream{"
                + ", name='" + name + '\'' +
                '}';
    }

    public long getContentLength() { return contentLength; }

    public String getName() { return name; }

    public boolean wasClosed() {
        return wasClosed;
    }
}
