package util;

import java.net.URLConnection;
import java.util.Locale;

/**
 * The type of a file, from its name.
 */
public final class FileTypes {

    private static final String DEFAULT_TYPE = "application/octet-stream";

    private FileTypes() {
    }

    /**
     * The extension after the last '.', without it; "" when there is none.
     */
    public static String getExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        return dot > slash ? fileName.substring(dot + 1) : "";
    }

    /**
     * The MIME type for the file name's extension; application/octet-stream when it is not known.
     */
    public static String getMimeType(String fileName) {
        if (fileName == null) {
            return DEFAULT_TYPE;
        }
        String type = URLConnection.guessContentTypeFromName(fileName.toLowerCase(Locale.ROOT));
        return type != null ? type : DEFAULT_TYPE;
    }

    public static String typeOf(String fileName) {
        return getMimeType(fileName);
    }
}
