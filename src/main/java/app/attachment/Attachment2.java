package app.attachment;

import app.stream.DataSource;

import java.io.InputStream;

/**
 * A file to store as a document attachment: its name, its content type and where its bytes come
 * from.
 */
public class Attachment2 {

    private final DataSource source;
    private final String name;
    private final String contentType;

    public Attachment2(DataSource source, String name, String contentType) {
        this.source = source;
        this.name = name;
        this.contentType = contentType;
    }

    public String getName() {
        return name;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * A new stream over the content on every call; the caller closes it.
     */
    public InputStream getInputStream() {
        return source.getInputStream();
    }

    public InputStream getContent() {
        return getInputStream();
    }
}
