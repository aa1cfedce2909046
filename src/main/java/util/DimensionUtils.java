package util;

import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Turns a dimension text in dp ("16dp") into pixels, as XmlLayoutInflater.parseDimension does
 * for layout attributes.
 */
public class DimensionUtils {

    private DimensionUtils() {
    }

    /**
     * Scaled by the display density; the result is truncated toward zero.
     */
    public static int parseDimension(String attValue, DisplayMetrics metrics) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(attValue.replace("dp", "")), metrics);
    }
}
