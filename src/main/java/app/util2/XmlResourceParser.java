/*
 * Turns stored XML and string resources into the app's objects. parseGnValue rebuilds typed values
 * from strings. Per-call SAX handlers pull string arrays and single strings, and Simple XML's
 * Persister loads styles. XmlPullParser loops build query schemas, variables, layout reference
 * texts and preferences, each after passing its XML through XmlLayoutInflater.stripComments.
 * parseVariables sends both default values and element text through parseGnValue, so both follow
 * its rules for each DataType. Failures are mostly printed and answered with partial results, null
 * or a DialogManager warning rather than thrown, so callers must check for null and empty results.
 */
package app.util2;

import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Xml;

import app.actions.WidgetActions;
import app.storage.FileHelper;
import app.log.AppLogger;
import app.log.AppLogger.LogGroup;
import app.resources.cache.ResourceManager;
import app.resources.cache.ResourcePaths;

import com.talrovik.ag.storage.api.forms.ViewType;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.entities.GnPreference;
import com.obrolio.entities.GnStyle;
import com.obrolio.entities.GnStyleResources;
import com.obrolio.entities.QuerySchema;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtBankDetails;
import com.obrolio.entities.datatypes.DtCounter;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtFrequency;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtIBeacon;
import com.obrolio.entities.datatypes.DtLookup;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtWeekDay;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.simpleframework.xml.core.Persister;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Declared abstract and as a DefaultHandler, yet every member is static. Each SAX read below
 * builds its own anonymous DefaultHandler, so no parser state is shared between calls.
 */
public abstract class XmlResourceParser extends DefaultHandler {
    
    /**
     * Used as the tag for the AppLogger entries written here, so those entries appear under the
     * StorageManager class name.
     */
    private static String storageClassName = StorageManager.class.getName();

    /**
     * Reads the whole file into memory and wraps it as an InputSource.
     *
     * @return the InputSource, or null if the file can't be read
     */
    private static InputSource toInputSource(File file) {
        try {
            // FileUtils reads the complete file into a byte array, so the source is fully in
            // memory. Any failure, such as a missing file, prints the trace and yields null, which
            // readStringResource turns into an empty string.
            return new InputSource(new ByteArrayInputStream(FileUtils.readFileToByteArray(file)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Method reads string value of a resource and converts it to target GnValue by given DataType.
     *
     * @param type  Type of GnValue to reconstruct
     * @param value Value to be parsed
     * @return GnValue reconstructed from string representation
     */
    public static GnValue parseGnValue(DataType type, String value) {
        // Stays null for a null value, for any DataType without a case below, and whenever a
        // branch rejects or fails to parse the string. Callers must handle null rather than expect
        // an empty GnValue.
        GnValue res = null;

        if (value != null) {
            // type must not be null, because switching on a null enum reference throws
            // NullPointerException before any case runs.
            switch (type) {
                case NUMBER:
                    // Text that NumberUtils2.isDecimal rejects gives null rather than an
                    // exception. Accepted text becomes a Double, so "12" is stored as 12.0.
                    if (NumberUtils2.isDecimal(value)) {
                        res = new DtNumber(Double.valueOf(value));
                    }
                    break;

                case COUNTER:
                    // Same check as NUMBER, but the text is read with Long.valueOf into a counter.
                    if (NumberUtils2.isDecimal(value)) {
                        res = new DtCounter(Long.valueOf(value));
                    }
                    break;

                case DATE:
                case DATETIME:
                    // The string must parse with Long.valueOf. Text such as "abc", or an empty
                    // string, throws NumberFormatException, which is caught and turns the result
                    // back to null.
                    try {
                        res = new DtDateTime();
                        ((DtDateTime) res).setDateTime(Long.valueOf(value));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        res = null;
                    }
                    break;

                case GPS:
                    // Requires exactly one comma with a decimal on both sides. "48.1,11.5" gives
                    // latitude 48.1 and longitude 11.5, while "48.1" or "1,2,3" gives null.
                    if (value.contains(",") && value.split(",").length == 2
                            && NumberUtils2.isDecimal(value.split(",")[0])
                            && NumberUtils2.isDecimal(value.split(",")[1])) {

                        res = new DtGps();
                        ((DtGps) res).setLatitude(Double.valueOf(value.split(",")[0]));
                        ((DtGps) res).setLongitude(Double.valueOf(value.split(",")[1]));
                    }
                    break;

                case POINTER:
                    try {
                        // An empty string yields an empty DtPointer instead of null. Any other
                        // text must be JSON for DtPointer, read with the shared objectMapper; a
                        // parse failure gives null.
                        res = new DtPointer();
                        if (!value.equals("")) {
                            res = ObrolioLauncherApplication.objectMapper.readValue(value, DtPointer.class);
                        }
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                        res = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                        res = null;
                    }
                    break;

                case TEXT:
                    // TEXT and ENUM wrap the string unchanged, so an empty string gives an empty
                    // value, not null.
                    res = new DtText(value);
                    break;

                case ENUM:
                    res = new DtEnum(value);
                    break;

                case WEEKDAY:
                    res = new DtWeekDay();
                    // An empty string means no weekdays and gives null, not an empty set.
                    if (value.equals("")) {
                        res = null;
                        break;
                    }
                    // The value is a comma-separated list checked item by item. Once one item
                    // fails isInEnum, valid stays false, and the whole value is logged and
                    // rejected instead of keeping the valid items.
                    List<String> values = new ArrayList<>(Arrays.asList(value.split(",")));
                    boolean valid = true;

                    for (String val : values) {
                        valid = valid && DtWeekDay.WeekDays.isInEnum(val);
                    }

                    if (valid) {
                        ((DtWeekDay) res).setWeekdays(DtWeekDay.WeekDays.getSelectedWeekdaysSetFromStringList(values));
                    } else {
                        AppLogger.log(LogGroup.ACTION, storageClassName, "Invalid weekday value provided in weekdays set: " + value);
                        res = null;
                    }
                    break;

                case FREQUENCY:
                    // An empty string leaves the result null. Other text is looked up by name in
                    // DtFrequency.Frequencies.
                    if (value.equals("")) {
                        break;
                    }

                    res = new DtFrequency(DtFrequency.Frequencies.getFrequencyByName(value));
                    break;

                case LOOKUP:
                    try {
                        // Works like POINTER: empty text gives an empty DtLookup, other text is
                        // parsed as JSON, and a parse failure gives null.
                        res = new DtLookup();
                        if (!value.equals("")) {
                            res = ObrolioLauncherApplication.objectMapper.readValue(value, DtLookup.class);
                        }
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                        res = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                        res = null;
                    }
                    break;

                case ASSIGNMENT:
                    try {
                        // From here the JSON-backed types have no empty-string shortcut. The whole
                        // value is parsed by the shared objectMapper, and a failure only prints
                        // the trace, leaving the result null.
                        res = ObrolioLauncherApplication.objectMapper.readValue(value, DtAssignment.class);
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }
                    break;

                case EMAIL:
                    try {
                        res = ObrolioLauncherApplication.objectMapper.readValue(value, DtEmail.class);
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }
                    break;

                case ROWS:
                    try {
                        res = ObrolioLauncherApplication.objectMapper.readValue(value, DtRows.class);
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }
                    break;

                case ROWSCOLUMN:
                    try {
                        res = ObrolioLauncherApplication.objectMapper.readValue(value, DtRowsColumn.class);
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }
                    break;

                case BANKDETAILS:
                    try {
                        res = ObrolioLauncherApplication.objectMapper.readValue(value, DtBankDetails.class);
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }
                    break;

                case STATUS:
                    // BooleanUtils.toBoolean never throws. Words such as "true", "yes" and "on"
                    // give true; unrecognised text, including an empty string, gives false.
                    res = new DtStatus(BooleanUtils.toBoolean(value));
                    break;

                case PHONENUMBERS:
                    try {
                        res = ObrolioLauncherApplication.objectMapper.readValue(value, DtPhoneNumbers.class);
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }
                    break;

                case IBEACON:
                    try {
                        res = ObrolioLauncherApplication.objectMapper.readValue(value, DtIBeacon.class);
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }
                    break;

                default:
                    // Any DataType without a case above yields null.
                    break;
            }
        }

        return res;
    }

    /**
     * Reads the named string-array like readStringArray, but items that contain a string
     * reference are resolved through the ResourceManager.
     *
     * @return the items, or null if the xml can't be parsed
     */
    public static String[] readTranslatedStringArray(InputSource file, final String stringArrayName) {
        // Items are appended in document order from every string-array whose name matches,
        // ignoring case, so two arrays with the same name are merged into one result.
        final ArrayList<String> stringArray = new ArrayList<>();

        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser saxParser = factory.newSAXParser();
            DefaultHandler handler = new DefaultHandler() {

                // inArray marks that parsing is inside a requested string-array, and inItem that
                // it is inside one of its item elements. text buffers characters until an item is
                // flushed.
                boolean inArray;
                boolean inItem = false;

                String text = "";

                public void endElement(String uri, String localName,
                                       String qName) throws SAXException {
                    super.endElement(uri, localName, qName);

                    // Leaving the array ends collection. Items of other string-arrays still toggle
                    // inItem but are never stored, because inArray is false.
                    if (localName.equals("string-array")) {
                        inArray = false;
                    } else if (localName.equals("item")) {
                        inItem = false;
                        if (inArray) {
                            // item finished, store its text
                            if (text.trim().length() > 0 && !text.contains(ResourcePaths.STRING_PREFIX)) {
                                stringArray.add(text.trim());
                            } else if (text.contains(ResourcePaths.STRING_PREFIX)) {
                                stringArray.add(ResourceManager.getInstance().getStringForApp(text.trim()));
                            }
                            // Resetting here keeps one item's characters from leaking into the
                            // next item.
                            text = "";
                        }
                    }
                }

                public void startElement(String uri, String localName,
                                         String qName, Attributes attributes) throws SAXException {
                    super.startElement(uri, localName, qName, attributes);

                    if (localName.equals("string-array")) {
                        // The name attribute is compared ignoring case, so a request for "Colors"
                        // also matches name="colors".
                        if (attributes.getValue("name").equalsIgnoreCase(stringArrayName)) {
                            inArray = true;
                        }
                    } else if (localName.equals("item")) {
                        inItem = true;
                    }
                }

                public void characters(char ch[], int start, int length) throws SAXException {
                    super.characters(ch, start, length);

                    if (inArray) {
                        // The parser may deliver an item's text in several chunks, so text
                        // accumulates while inItem is set. Outside an item, characters are still
                        // taken while text is empty, so whitespace after an item lands at the
                        // front of the next item and is trimmed away. A further chunk outside an
                        // item instead flushes the buffer and is itself discarded.
                        if (inItem || text.equals("")) {
                            text += String.copyValueOf(ch, start, length);
                        } else {
                            // item finished, store its text
                            if (text.trim().length() > 0 && !text.contains(ResourcePaths.STRING_PREFIX)) {
                                stringArray.add(text.trim());
                            } else if (text.contains(ResourcePaths.STRING_PREFIX)) {
                                stringArray.add(ResourceManager.getInstance().getStringForApp(text.trim()));
                            }
                            text = "";
                        }
                    }
                }
            };

            // A null source skips parsing, and the method returns an empty array.
            if (file != null) {
                saxParser.parse(file, handler);
            }

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }

        return stringArray.toArray(new String[0]);
    }

    /**
     * Uses the same handler logic as readTranslatedStringArray, except that item text is kept
     * trimmed as written, with no string-reference resolution. A null source gives an empty array,
     * and IllegalArgumentException gives null.
     */
    public static String[] readStringArray(InputSource file, final String stringArrayName) {
        final ArrayList<String> stringArray = new ArrayList<>();

        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser saxParser = factory.newSAXParser();
            DefaultHandler handler = new DefaultHandler() {

                boolean inArray;
                boolean inItem = false;

                String text = "";

                public void endElement(String uri, String localName,
                                       String qName) throws SAXException {
                    super.endElement(uri, localName, qName);

                    if (localName.equals("string-array")) {
                        inArray = false;
                    } else if (localName.equals("item")) {
                        inItem = false;
                        if (inArray) {
                            // item finished, store its text
                            if (text.trim().length() > 0) {
                                stringArray.add(text.trim());
                            }
                            text = "";
                        }
                    }
                }

                public void startElement(String uri, String localName,
                                         String qName, Attributes attributes) throws SAXException {
                    super.startElement(uri, localName, qName, attributes);

                    if (localName.equals("string-array")) {
                        if (attributes.getValue("name").equalsIgnoreCase(stringArrayName)) {
                            inArray = true;
                        }
                    } else if (localName.equals("item")) {
                        inItem = true;
                    }
                }

                public void characters(char ch[], int start, int length) throws SAXException {
                    super.characters(ch, start, length);

                    if (inArray) {
                        if (inItem || text.equals("")) {
                            text += String.copyValueOf(ch, start, length);
                        } else {
                            // item finished, store its text
                            if (text.trim().length() > 0) {
                                stringArray.add(text.trim());
                            }
                            text = "";
                        }
                    }
                }
            };

            if (file != null) {
                saxParser.parse(file, handler);
            }

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }

        return stringArray.toArray(new String[0]);
    }

    /**
     * Loads the style resources from the given xml file and returns the named style,
     * tagged with the application id.
     *
     * @param appId          application id
     * @param styleFile      Style xml file resources
     * @param stylesetToLoad Name of the style to be loaded
     * @return GnStyle object for the style, or null if the file is missing, can't be parsed or has no such style
     */
    public static GnStyle loadStyle(String appId, File styleFile, String stylesetToLoad) {
        if (styleFile == null) {
            return null;
        }

        // Simple XML's Persister maps the whole file onto GnStyleResources, so every style in the
        // file is parsed even though only one is returned.
        Persister serializer = new Persister();
        GnStyleResources obrolioStyleResources = null;

        try {
            // A missing file is logged and a read error is printed. Either way the resources stay
            // null, and the method returns null.
            if (styleFile.exists()) {
                obrolioStyleResources = serializer.read(GnStyleResources.class, styleFile);
            } else {
                AppLogger.log(LogGroup.PARSING, storageClassName, "Style file not found: " + styleFile.getPath());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Style resources parsed successfully
        if (obrolioStyleResources != null) {

            // getGnStyleByName may return null when no style has that name. The app id is set only
            // on a style that was found.
            GnStyle loadedGnStyle = obrolioStyleResources.getGnStyleByName(stylesetToLoad);

            if (loadedGnStyle != null) {
                loadedGnStyle.setAppId(appId);
            }

            return loadedGnStyle;
        }

        return null;
    }

    /**
     * The file is read fully into memory first. If that fails, the source is null and the result
     * is an empty string.
     */
    public static String readStringResourceFromFile(File fileToBeParsed, final String stringResourceName) {
        return readStringResource(toInputSource(fileToBeParsed), stringResourceName);
    }

    /**
     * The caller's stream is wrapped as is. readStringResource closes it after parsing, so it
     * cannot be reused afterwards.
     */
    public static String readStringResourceFromStream(InputStream inStream, final String stringResourceName) {
        return readStringResource(new InputSource(inStream), stringResourceName);
    }

    /**
     * Returns the raw text of the string element whose name matches, ignoring case, or an empty
     * string when none matches or parsing fails. The text is not trimmed, and string references
     * are not resolved.
     */
    public static String readStringResource(InputSource fileToBeParsed, final String stringResourceName) {
        // One builder is shared by all matches, so two string elements with the same name give
        // their texts joined together.
        final StringBuilder stringArray = new StringBuilder();

        try {

            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser saxParser = factory.newSAXParser();
            DefaultHandler handler = new DefaultHandler() {

                boolean inTag;

                public void endElement(String uri, String localName, String qName) throws SAXException {
                    super.endElement(uri, localName, qName);
                    // Any closing tag ends capture, even that of a nested element. For <string
                    // name="a">Hi <b>you</b> there</string> the result is "Hi you", because the
                    // text after </b> arrives with inTag already false.
                    inTag = false;
                }

                public void startElement(String uri, String localName, String qName,
                                         Attributes attributes) throws SAXException {

                    super.startElement(uri, localName, qName, attributes);

                    // The name attribute is checked for null before comparing, so string elements
                    // without a name are skipped.
                    if (localName.equals("string") && attributes.getValue("name") != null
                            && attributes.getValue("name").equalsIgnoreCase(stringResourceName)) {
                        inTag = true;
                    }
                }

                public void characters(char ch[], int start, int length) throws SAXException {
                    super.characters(ch, start, length);

                    if (inTag) {
                        stringArray.append(ch, start, length);
                    }
                }
            };

            if (fileToBeParsed != null) {
                saxParser.parse(fileToBeParsed, handler);
            }

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The byte stream is closed whether or not parsing succeeded. A null source makes
        // getByteStream throw NullPointerException, which the empty catch swallows along with any
        // close error.
        try {
            fileToBeParsed.getByteStream().close();
        } catch (Exception e) {
        }

        return stringArray.toString();
    }


    /**
     * Parses the query definitions.
     *
     * @param xmlData xml structure
     * @return Map<String, QuerySchema>, or null if a query id occurs twice
     */
    public static Map<String, QuerySchema> parseQuerySchemas(String xmlData) {
        // A null input returns this empty map. Parse errors print the trace and return the entries
        // collected so far.
        Map<String, QuerySchema> out = new HashMap<>();

        if (xmlData != null) {
            try {
                xmlData = XmlLayoutInflater.stripComments(xmlData);

                org.xmlpull.v1.XmlPullParserFactory factory = org.xmlpull.v1.XmlPullParserFactory.newInstance();
                org.xmlpull.v1.XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(xmlData));

                int eventType = xpp.getEventType();

                while (eventType != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case org.xmlpull.v1.XmlPullParser.START_TAG:
                            // Each start tag, at any depth, gets a fresh QuerySchema filled from
                            // its attributes. The container tags xml and queries are read the same
                            // way but are dropped below.
                            QuerySchema d = new QuerySchema();
                            AttributeSet attrs = Xml.asAttributeSet(xpp);
                            for (int j = 0; j < attrs.getAttributeCount(); j++) {

                                if (attrs.getAttributeName(j).equals("id")) {
                                    d.setViewName(attrs.getAttributeValue(j).trim());
                                } else if (attrs.getAttributeName(j).equals("type")) {
                                    // The type text is trimmed and mapped by
                                    // ViewType.getEnumByValue.
                                    d.setViewType(ViewType.getEnumByValue(attrs.getAttributeValue(j).trim()));
                                } else if (attrs.getAttributeName(j).equals("columns")) {
                                    // columns and keys are split on commas or semicolons, with
                                    // tabs removed and ends trimmed: "name, age;\tcity" gives
                                    // name, age and city. Trailing separators add nothing, but an
                                    // empty part between two separators, as in "a,,b", is added as
                                    // an empty string.
                                    for (String col : attrs.getAttributeValue(j).split(",|;")) {
                                        d.addColumn(col.replace("\t", "").trim());
                                    }
                                } else if (attrs.getAttributeName(j).equals("keys")) {
                                    for (String key : attrs.getAttributeValue(j).split(",|;")) {
                                        d.addKey(key.replace("\t", "").trim());
                                    }
                                } else if (attrs.getAttributeName(j).equals("appId")) {
                                    d.setAppId(attrs.getAttributeValue(j).trim());
                                } else if (attrs.getAttributeName(j).equals("table")) {
                                    d.setTableName(attrs.getAttributeValue(j).trim());
                                } else if (attrs.getAttributeName(j).equals("emitType")) {
                                    d.setEmitType(attrs.getAttributeValue(j).trim());
                                }
                            }

                            if (!xpp.getName().equals("xml") && !xpp.getName().equals("queries")) {

                                // Entries are keyed by their id. A second tag with an id already
                                // seen shows a warning dialog and discards the whole result by
                                // returning null.
                                if (!out.containsKey(d.getViewName())) {
                                    out.put(d.getViewName(), d);
                                } else {
                                    DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null,
                                            ResourceManager.getInstance().getStringForApp("@string/$msgBoxXmlUtilsErrorDuplicateDbReq")
                                            + d.getViewName());
                                    return null;
                                }

                            }
                            break;
                    }
                    eventType = xpp.next();
                }

            } catch (org.xmlpull.v1.XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return out;
    }

    /**
     * get variables parser
     *
     * @param xmlFile xmlData
     * @return Map<id, Variable>
     */
    public static Map<String, Variable> parseVariables(String xmlFile) {
        // Parse errors print the trace and return the variables stored so far.
        Map<String, Variable> variables = new HashMap<>();

        try {
            xmlFile = XmlLayoutInflater.stripComments(xmlFile);

            org.xmlpull.v1.XmlPullParserFactory factory = org.xmlpull.v1.XmlPullParserFactory.newInstance();
            org.xmlpull.v1.XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xmlFile));

            int eventType = xpp.getEventType();

            // variable, varName and varDefaultValue carry state from a START_TAG through any TEXT
            // to the next END_TAG. An element is stored only if both variable and varName are
            // still set when an end tag arrives.
            Variable variable = null;
            String varName = null;
            String varDefaultValue = null;

            while (eventType != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
                switch (eventType) {

                    // Any end tag stores the pending variable and clears both fields, so later
                    // text cannot change a stored variable. Container elements are never stored,
                    // because a nested start tag replaces their Variable before their own end tag.
                    case org.xmlpull.v1.XmlPullParser.END_TAG:
                        if (variable != null && varName != null) {
                            variables.put(varName, variable);
                        }
                        varName = null;
                        variable = null;
                        break;

                    // Text content is parsed with the variable's data type and set as its data.
                    // Text that arrives before the type is known, or after an end tag, is ignored.
                    case org.xmlpull.v1.XmlPullParser.TEXT:
                        if (variable != null && variable.getDataType() != null) {
                            variable.setData(parseGnValue(variable.getDataType(), xpp.getText()));
                        }
                        break;

                    case org.xmlpull.v1.XmlPullParser.START_TAG:
                        variable = new Variable();
                        // The raw default is reset for each element, so a default from one element
                        // never carries into the next.
                        varDefaultValue = null;
                        AttributeSet attrs = Xml.asAttributeSet(xpp);

                        for (int j = 0; j < attrs.getAttributeCount(); j++) {
                            if (attrs.getAttributeName(j).equals("id")) {
                                varName = attrs.getAttributeValue(j);
                                variable.setId(varName);
                            }

                            // Checked at every attribute once an id is known. A repeated id shows
                            // a warning and leaves the loop with variable set to null, so the end
                            // tag stores nothing and the first definition stays in the map.
                            if (variables.containsKey(varName)) {
                                DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null,
                                        ResourceManager.getInstance().getStringForApp("@string/$msgBoxXmlUtilsErrorDuplicateVariable") + varName);
                                variable = null;
                                break;
                            }
                            // An unknown type value shows a warning and leaves the loop, skipping
                            // this element's remaining attributes. The variable is still stored at
                            // its end tag, but without a data type, so its text content is
                            // ignored.
                            if (attrs.getAttributeName(j).equals("type")) {
                                if (DataType.getDataTypeByValue(attrs.getAttributeValue(j)) == null) {
                                    DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null,
                                            ResourceManager.getInstance().getStringForApp("@string/$msgBoxXmlUtilsNonExistingDatatype") + varName);
                                    break;
                                }
                                variable.setDataType(DataType.getDataTypeByValue(attrs.getAttributeValue(j)));
                                // Attributes are read in document order, so defaultValue may come
                                // before type. In that case the raw string waits in
                                // varDefaultValue and is parsed here; with type first, it is
                                // parsed when defaultValue is read. The null check keeps the first
                                // parsed default.
                                if (variable.getDefaultValue() == null && varDefaultValue != null) {
                                    variable.setDefaultValue(XmlResourceParser.parseGnValue(variable.getDataType(), varDefaultValue));
                                }
                            }
                            if (attrs.getAttributeName(j).equals("columnType")) {
                                variable.setColumnType(DataType.getDataTypeByValue(attrs.getAttributeValue(j)));
                            }
                            if (attrs.getAttributeName(j).equals("defaultValue")) {
                                varDefaultValue = attrs.getAttributeValue(j);

                                if (variable.getDefaultValue() == null && variable.getDataType() != null) {
                                    variable.setDefaultValue(XmlResourceParser.parseGnValue(variable.getDataType(), attrs.getAttributeValue(j)));
                                }
                            }

                            if (attrs.getAttributeName(j).equals("getPointerValue")) {
                                // Boolean.valueOf gives true only for "true" in any case; anything
                                // else gives false.
                                variable.setGetPointerValue(Boolean.valueOf(attrs.getAttributeValue(j)));
                            }

                            if (attrs.getAttributeName(j).equals("keepOnAppUpdate")) {
                                // Only the exact lower-case "true" marks the variable persistent.
                                // For any other value, setPersistent is not called.
                                if (attrs.getAttributeValue(j).equals("true")) {
                                    variable.setPersistent(true);
                                }
                            }
                        }
                        break;
                }

                eventType = xpp.next();
            }

        } catch (org.xmlpull.v1.XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return variables;
    }

    /**
     * Returns the resource-reference values found in layout attributes, resolving variable
     * references to their text where possible. A null input returns null, not an empty set.
     */
    public static HashSet<String> extractLayoutTexts(String xmlData) {
        final org.xmlpull.v1.XmlPullParser xpp;
        HashSet<String> out = new HashSet<>();

        try {
            org.xmlpull.v1.XmlPullParserFactory factory = org.xmlpull.v1.XmlPullParserFactory.newInstance();
            xpp = factory.newPullParser();

            if (xmlData != null) {
                xmlData = XmlLayoutInflater.stripComments(xmlData);
                xpp.setInput(new StringReader(xmlData));
                int eventType = xpp.getEventType();

                while (eventType != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
                    // Found a start tag
                    if (eventType == org.xmlpull.v1.XmlPullParser.START_TAG) {
                        AttributeSet attrs = Xml.asAttributeSet(xpp);
                        String viewId = null;
                        // Declared per tag, not per attribute, so once one attribute yields a text
                        // it stays set for the following attributes of that tag. The set absorbs
                        // the repeated adds.
                        DtText DtText = null;

                        for (int j = 0; j < attrs.getAttributeCount(); j++) {
                            // when the element contains an ID
                            if (attrs.getAttributeName(j).contains("android:id") && attrs.getAttributeValue(j).contains("@+id/")) {
                                viewId = attrs.getAttributeValue(j);
                            }

                            // find resource names
                            if (attrs.getAttributeName(j).contains("gn:to") ||
                                    attrs.getAttributeName(j).contains("gn:query")) {
                                // do nothing
                            } else if (attrs.getAttributeValue(j).matches(".*@.+?/.*")) {
                                // Layout attributes, gn:act_ and gn:data_ attributes,
                                // gn:imeActionNext and values containing "]|[" are excluded even
                                // when they hold a reference.
                                if (!attrs.getAttributeName(j).contains("android:layout_")
                                        && !attrs.getAttributeName(j).contains("gn:act_")
                                        && !attrs.getAttributeValue(j).contains("]|[")) {

                                    if (!attrs.getAttributeName(j).contains("gn:data_")
                                            && !attrs.getAttributeName(j).contains("gn:imeActionNext")) {


                                        DtText = new DtText(attrs.getAttributeValue(j));

                                        // A value containing ResourcePaths.VARIABLE_PREFIX is
                                        // resolved through WidgetActions, with null for its first
                                        // two arguments. Only a DtText result replaces the raw
                                        // value; otherwise the unresolved reference is collected.
                                        if (DtText.getText().contains(ResourcePaths.VARIABLE_PREFIX)) {
                                            if (WidgetActions.resolveObrolioValue(null, null, DtText.getText()) instanceof DtText) {
                                                DtText = WidgetActions.resolveObrolioValue(null, null, DtText.getText()).getValue(DtText.class);
                                            }
                                        }
                                    }

                                }

                            }

                            if (DtText != null) {
                                if (viewId == null) {
                                    viewId = "-1/" + DtText;
                                }

                                out.add(DtText.getText());
                            }
                        }

                    }

                    eventType = xpp.next();
                }
            } else {
                // no layout data given
                out = null;
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            // Android dialogs must be shown on the main thread. On that thread the warning is
            // shown directly; from any other thread it is posted to the main looper taken from the
            // StorageManager context.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null,
                        ResourceManager.getInstance().getStringForApp("@string/$msgBoxXmlUtilsErrorParsingException") + e.getMessage());
            } else {
                //use main looper to be sure this is done in main thread
                final XmlPullParserException ex = e;
                new Handler(StorageManager.getInstance().getContext().getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null,
                                ResourceManager.getInstance().getStringForApp("@string/$msgBoxXmlUtilsErrorParsingException") + ex.getMessage());
                    }
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // After a parse error, the texts gathered before it are still returned.
        return out;
    }

    /**
     * Reads Preference elements of the given file into GnPreference objects keyed by gn:key. A
     * missing file is logged and gives an empty map, an unreadable one gives null, and parse
     * errors return what was read so far.
     */
    public static Map<String, GnPreference> loadPreferences(File prefData) {
        Map<String, GnPreference> out = new HashMap<>();

        if (prefData.exists()) {

            String prefDataString = FileHelper.INSTANCE.readFile(prefData);
            if (prefDataString != null) {

                try {
                    prefDataString = XmlLayoutInflater.stripComments(prefDataString);

                    org.xmlpull.v1.XmlPullParserFactory factory = org.xmlpull.v1.XmlPullParserFactory.newInstance();
                    org.xmlpull.v1.XmlPullParser parser = factory.newPullParser();
                    parser.setInput(new StringReader(prefDataString));

                    // callbacks iteration
                    int eventType = parser.getEventType();
                    while (eventType != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case org.xmlpull.v1.XmlPullParser.START_TAG:
                                // Only tags named exactly Preference are read; other tags,
                                // including containers, are passed over.
                                if (parser.getName().equals("Preference")) {
                                    GnPreference gnp = new GnPreference(StorageManager.getInstance().getContext());
                                    // The type is the tag name, so every entry read here has the
                                    // type Preference.
                                    gnp.setType(parser.getName());

                                    AttributeSet attrs = Xml.asAttributeSet(parser);
                                    for (int j = 0; j < attrs.getAttributeCount(); j++) {
                                        if (attrs.getAttributeName(j).equals("gn:key")) {
                                            // Attribute names are compared with their gn: prefix
                                            // as written.
                                            gnp.setKey(attrs.getAttributeValue(j));
                                        } else if (attrs.getAttributeName(j).equals("gn:isVisible")) {
                                            // Boolean.valueOf gives true only for "true" in any
                                            // case. setIsVisible is not called when the attribute
                                            // is absent.
                                            gnp.setIsVisible(Boolean.valueOf(attrs.getAttributeValue(j)));
                                        }
                                    }

                                    // Keys are not checked for duplicates, so a later Preference
                                    // with the same gn:key replaces the earlier one.
                                    out.put(gnp.getKey(), gnp);
                                }

                                break;
                        }
                        eventType = parser.next();
                    }

                } catch (org.xmlpull.v1.XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return null;
            }

        } else {
            AppLogger.log(
                    LogGroup.GNVALUE,
                    storageClassName, "File " + prefData.getName() + " not present!");
        }

        return out;
    }
}
