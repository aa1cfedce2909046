package util;

import java.io.InputStream;

/**
 * Scales an image down to fit a box, keeping its aspect ratio (app.util2.BitmapUtils.createImageTransformer makes
 * the Android one).
 */
public interface ImageResizer {

    /**
     * @param inputStream the image
     * @param format      format to write the result in
     * @param maxWidth    largest width of the result
     * @param maxHeight   largest height of the result
     * @return the scaled image
     */
    InputStream resize(InputStream inputStream, ImageFormat format, int maxWidth, int maxHeight);
}
