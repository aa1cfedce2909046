package com.talrovik.ag.storage.api.entity;

import java.io.IOException;
import java.io.InputStream;

public class NamedInputStream extends NamedFilterInputStream {

    private final String id;
    private final String contentType;

    /**
     * This class keeps its own closed flag, apart from the parent's. Both get set once
     * super.close() succeeds.
     */
    private boolean wasClosed;

    public NamedInputStream(final String name, final InputStream in, final String contentType) {
        // The name also serves as the id, and the length is -1.
        this(name, name, in, contentType);
    }

    @Override
    public void close() throws IOException {
        super.close();
        this.wasClosed = true;
    }

    public NamedInputStream(final String name, final InputStream in, final String contentType, final long contentLength) {
        this(name, name, in, contentType, contentLength);
    }


    public NamedInputStream(final String name, final String id, final InputStream in, final String contentType) {
        // The value -1 marks the content length as unknown.
        this(name, id, in, contentType, -1);
    }

    /**
     * @param name the name of the file
     * @param id the id of the file
     * @param in the input stream
     * @param contentType the content type/mime
     * @param contentLength the length in bytes
     */

    public NamedInputStream(final String name, final String id, final InputStream in, final String contentType, final long contentLength) {
		super(name, in, contentLength);
		this.id = id;
        this.contentType = contentType;
	}

    public String getContentType() { return contentType; }

    public String getId() { return id; }

    @Override
    public boolean wasClosed() {
        return wasClosed;
    }
}
