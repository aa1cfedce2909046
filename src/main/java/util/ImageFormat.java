package util;

/**
 * Image formats the image resizer writes.
 */
public enum ImageFormat {
    JPEG, PNG;

    /**
     * @param mimeType a MIME type such as "image/png" (parameters after ';' are ignored)
     * @return PNG for image/png, JPEG for image/jpeg and image/jpg, null for any other type
     */
    public static ImageFormat fromMimeType(final String mimeType) {
        if (mimeType == null) {
            return null;
        }
        String type = mimeType.split(";", 2)[0].trim().toLowerCase(java.util.Locale.ROOT);
        switch (type) {
            case "image/png":
                return PNG;
            case "image/jpeg":
            case "image/jpg":
            case "image/pjpeg":
                return JPEG;
            default:
                return null;
        }
    }
}
