package util;

import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Turns a dimension text ("16dp", "14sp") into pixels, as XmlLayoutInflater.parseDimension does
 * for layout attributes.
 */
public class DimensionUtils {

    private DimensionUtils() {
    }

    /**
     * "dp" is scaled by the display density, "sp" is taken as raw pixels (text sizes are applied
     * in sp by the widget); a plain number is taken as pixels. The result is truncated toward zero.
     */
    public static int parseDimension(String attValue, DisplayMetrics metrics) {
        if (attValue.contains("dp")) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(attValue.replace("dp", "")), metrics);
        } else if (attValue.contains("sp")) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, Float.parseFloat(attValue.replace("sp", "")), metrics);
        }
        return (int) Float.parseFloat(attValue);
    }
}
