/*
 * A SAX handler that pulls a location answer out of an XML response. A "cell" element supplies
 * latitude and longitude from its lat and lon attributes. An "error" element sets both
 * coordinates, and the result, to the literal "error". When a "result" element closes, its text
 * becomes the result.
 */
package app.util2;

import android.content.Context;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class CellResponseHandler extends DefaultHandler {

    // ===========================================================
    // Fields
    // ===========================================================

    private String latitude = "";
    private String longitude = "";
    private String result = "";
    /**
     * Holds only the chunk from the most recent characters callback; each call replaces it rather
     * than appending.
     */
    private String text;

    private Context context;

    // ===========================================================
    // Constructors
    // ===========================================================

    public CellResponseHandler(Context context) {

        this.context = context;
    }

    // ===========================================================
    // Getter & Setter
    // ===========================================================

    public String getLatitude() {
        return latitude;
    }

    // ===========================================================
    // Methods from SuperClass/Interfaces
    // ===========================================================

    @Override
    public void characters(char[] ch, int start, int length) {
        text = new String(ch, start, length);
    }

    public String getLongitude() {
        return longitude;
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        // The result name is matched case-insensitively here but case-sensitively in startElement.
        // The result takes the last text chunk seen before the closing tag.
        if (localName.equalsIgnoreCase("result")) {
            result = text;
        }

        // An error element overwrites any result already captured, and a later result element
        // would overwrite the "error" marker in turn.
        if (localName.equals("error")) {
            result = "error";
        }

    }

    @Override
    public void startDocument() {
    }

    @Override
    public void startElement(String uri, String localName, String name,
                             Attributes attributes) {
        // The "result" and "rsp" branches do nothing. "cell" and "rsp" are compared
        // case-insensitively. For a cell without lat or lon, the SAX Attributes lookup yields null
        // for that coordinate.
        if (localName.equals("result")) {

        } else if (localName.equals("error")) {
            latitude = "error";
            longitude = "error";
        } else if (localName.toLowerCase().equals("cell")) {
            latitude = attributes.getValue("lat");
            longitude = attributes.getValue("lon");
        } else if (localName.toLowerCase().equals("rsp")) {
        }

    }
}
