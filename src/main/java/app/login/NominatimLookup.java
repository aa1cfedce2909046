/*
 * Queries a Nominatim-style geocoding service through the application's shared OkHttp client and
 * turns its JSON or XML replies into address text, coordinates and EnNominatimEntity objects. The
 * instance flow starts with refreshAddress, which fetches the configured URL, keeps the entity's
 * display address, and then requests the search query built from that entity. The reply to that
 * query is stored as address text and, in mode 1, also parsed as XML for coordinates, and then the
 * LocationTracker is notified on the main thread. lookupAddresses and the static
 * triggerAddressLookup instead hand replies to MultiTriggerCallback, or chain a second request
 * through SingleTriggerCallback. The static helpers build display strings, joining several results
 * with "|||", and build query strings of key=value pairs.
 */
package app.login;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import app.actions.ActionRunner;
import app.actions.ActionParser;
import app.actionmodel.ActionList;
import app.auth.LocationTracker;
import app.util2.CellResponseHandler;
import app.util2.StringHelper;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.EnNominatimEntity;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class NominatimLookup {

    /**
     * Written on OkHttp threads, first by refreshAddress and then by parseAddressList when the
     * search reply parses as a JSON array; read on the main thread when mode 0 notifies the
     * listener.
     */
    private String address= "";
    /**
     * Requested as-is by refreshAddress and lookupAddresses, and read by AddressTriggerRunnable
     * through getUrl for chained lookups.
     */
    private String url;
    private LocationTracker listener;
    /**
     * Mode 0 notifies the listener with the address, and any other value notifies coordinates
     * only; only mode 1 parses coordinates from the XML reply.
     */
    private int mode;
    private Context context;
    /**
     * Seeded from the constructor and replaced by parseCoordinatesXml in mode 1, so other modes
     * report the coordinates they were given.
     */
    private String latitude =null;
    private String longitude=null;

    public NominatimLookup(Context c,String url,int mode, LocationTracker listener,String lat,String longit){
        this.context = c;
        this.url= url;
        this.mode = mode;
        this.listener = listener;
        this.latitude =lat;
        this.longitude=longit;
    }

    private void loadSearchUrl(String searchUrl) {
        fetchAddresses(searchUrl);
    }

    /**
     * Second request of refreshAddress. The reply is read once into a string so the same text can
     * be parsed as JSON and, in mode 1, again as XML.
     */
    private void fetchAddresses(String searchUrl) {
        Request request = new Request.Builder()
                .url(searchUrl).build();
        ObrolioLauncherApplication.getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A failed or non-200 reply returns without posting anything, so the listener is
                // not notified.
                if (!response.isSuccessful() || response.code() != 200) { response.close(); return; }

                InputStream is = response.body().byteStream();
                String addresult = readStreamFully(is);
                applyJsonAddresses(addresult);
                // Parse the result.
                if(NominatimLookup.this.mode==1){
                    // If the reply is XML, the JSON pass before this throws a JSONException that
                    // parseAddressList catches, leaving address as refreshAddress set it.
                    parseXmlStream(new ByteArrayInputStream(addresult.getBytes()));
                }
                is.close();

                // This callback runs on an OkHttp worker thread, so listener calls are posted to
                // the context's main looper.
                Handler mainHandler = new Handler(getContext().getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Mode 0 reports address text with the coordinates, and every other mode
                        // reports only the coordinates.
                        if(NominatimLookup.this.mode==0)
                            getListener().notifyAddressResult(getLatitude(),getLongitude(),getAddress());
                        else
                            getListener().notifyLocation(getLatitude(),getLongitude());
                    }
                };
                mainHandler.post(myRunnable);
            }
        });
    }

    private void applyJsonAddresses(String result) {
        parseAddressList(result);
    }

    private void parseXmlStream(InputStream stream) {
        parseCoordinatesXml(stream);
    }


    /**
     * Builds display text from one result object in this order: street values, house number, post
     * code, place values, then the comma-separated parts of the display address not already used.
     * Example: street-type value "Main St", house number "5", post code "12345", no place key, and
     * display "5, Main St, Springfield, 12345" give "Main St, 5, 12345, Springfield".
     */
    private static String formatAddress(JSONObject addressObj) {
        String strDisplay = "";
        try {
            String[] divString = addressObj.getString(EnNominatimEntity.DISPLAY_ADDRESS).split(",");
            ArrayList<String> divList = new ArrayList<String>(Arrays.asList(divString));
            JSONObject elem = addressObj.getJSONObject(EnNominatimEntity.ADDRESS);
            boolean hasStreet = false;
            boolean hasPlace = false;
            boolean hasPostCode = false;
            boolean hasHouseNumber = false;
            String streetField = null;

            String strAddNum = null;
            String strStreet = null;
            // find street
            for (int x = 0; x < EnNominatimEntity.STREET_TYPES.length; x++) {
                if (elem.has(EnNominatimEntity.STREET_TYPES[x])) {
                    strDisplay += (hasStreet ? ", " : "") + elem.getString(EnNominatimEntity.STREET_TYPES[x]);
                    strStreet = EnNominatimEntity.STREET_TYPES[x];
                    streetField = elem.getString(strStreet);
                    hasStreet = true;
                }
            }


            // The house number comes after the street, and ", " is added only when a street was
            // written before it.
            if (elem.has(EnNominatimEntity.HOUSE_NUMBER)) {
                if (hasStreet) {
                    strDisplay += ", " + elem.getString(EnNominatimEntity.HOUSE_NUMBER);
                } else {
                    strDisplay += elem.getString(EnNominatimEntity.HOUSE_NUMBER);
                }
                strAddNum = elem.getString(EnNominatimEntity.HOUSE_NUMBER);
                hasHouseNumber = true;
            }
            String postCodeField = null;
            if (elem.has(EnNominatimEntity.POST_CODE)) {
                // The post code gets a leading ", " only when a street or house number precedes
                // it.
                if (!hasStreet && !hasHouseNumber) {
                    strDisplay += elem.getString(EnNominatimEntity.POST_CODE);
                } else {
                    strDisplay += ", " + elem.getString(EnNominatimEntity.POST_CODE);
                }
                postCodeField = elem.getString(EnNominatimEntity.POST_CODE);
                hasPostCode = true;
            }

            String placeField = null;
            String strPlace = null;
            // find Place
            for (int x = 0; x < EnNominatimEntity.PLACE_TYPES.length; x++) {
                if (elem.has(EnNominatimEntity.PLACE_TYPES[x])) {
                    if (!hasStreet && !hasHouseNumber && !hasPostCode) {
                        strDisplay += elem.getString(EnNominatimEntity.PLACE_TYPES[x]);
                    } else {
                        strDisplay += "," + elem.getString(EnNominatimEntity.PLACE_TYPES[x]);
                    }
                    placeField = elem.getString(EnNominatimEntity.PLACE_TYPES[x]);
                    strPlace = EnNominatimEntity.PLACE_TYPES[x];
                    hasPlace = true;
                }
            }

            Iterator iter = elem.keys();

            while (iter.hasNext()) {
                // There might be something left which is not extracted by any of the above called functions.
                String key = (String) iter.next();
                if (strStreet != null && key.equals(strStreet) && !hasStreet) {
                    strDisplay+= ", " + elem.getString(key);
                }
                else if (key.equals(EnNominatimEntity.HOUSE_NUMBER) && !hasHouseNumber) {
                    strDisplay += ", " + elem.getString(key);
                } else if (key.equals(EnNominatimEntity.POST_CODE) && !hasPostCode) {
                    strDisplay += ", " + elem.getString(key);
                } else if (key.equals(strPlace) && !hasPlace) {
                    strDisplay += ", " + elem.getString(key);
                }
            }

            // split always returns at least one element, so this block runs even for a display
            // address with no commas.
            if(divList.size()>0){
                // check the rest of the divList and add it.
                String t = "";
                for (String str : divList) {
                    // Parts are trimmed before comparing, so " Springfield" after a comma matches
                    // "Springfield".
                    str = str.trim();
                    if (str.equals(streetField) && !hasStreet) {
                        t += ", " + str;
                    } else if (str.equals(placeField) && !hasPlace) {
                        t += ", " + str;
                    } else if (str.equals(postCodeField) && !hasPostCode) {
                        t += ", " + str;
                    } else if (str.equals(strAddNum) && !hasHouseNumber) {
                        t += ", " + str;
                    } else if (!(str.equals(streetField)) && !(str.equals(placeField)) && !(str.equals(postCodeField)) && !(str.equals(strAddNum))) {
                        t += ", " + str;
                    }
                }
                strDisplay += t;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return strDisplay;
    }

    /**
     * Stores the search reply in address. With more than one array element, only elements with
     * both place and display-address keys are formatted and joined with "|||". With one element it
     * is formatted without that key check. An empty array or a reply that is not a JSON array
     * leaves address unchanged.
     */
    private void parseAddressList(String result) {
        String strDisplay = "";
        // Process JSON stream
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(result);
            if (jsonArray.length() > 1) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject addressObj = jsonArray.getJSONObject(i);
                    if (addressObj.has(EnNominatimEntity.PLACE)
                            && addressObj.has(EnNominatimEntity.DISPLAY_ADDRESS)) {
                        String thisAddress = NominatimLookup.formatAddress(addressObj);
                        if (thisAddress != null) {
                            strDisplay = strDisplay + thisAddress + "|||";
                        } else {
                            strDisplay = strDisplay + addressObj.getString(EnNominatimEntity.DISPLAY_ADDRESS) + "|||";
                        }
                    }
                }
                // Removes only the trailing separator: "A|||B|||" becomes "A|||B".
                address = StringHelper.replaceLast(strDisplay, "|||", "");
            } else {
                // At most one iteration, since this branch is reached only for arrays of length
                // zero or one.
                for (int i = 0; i < jsonArray.length(); i++) {
                    address = NominatimLookup.formatAddress(jsonArray.getJSONObject(i));
                }
                strDisplay = "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (strDisplay.equals(""))  {

        }
    }


    /**
     * Uses the same selection and joining as parseAddressList but returns the text instead of
     * storing it. An empty array or unparsable JSON yields "".
     */
    private static String parseAddressArray(String result) {
        String strDisplay = "";
        // Process JSON stream
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(result);
            if (jsonArray.length() > 1) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject addressObj = jsonArray.getJSONObject(i);
                    if (addressObj.has(EnNominatimEntity.PLACE)
                            && addressObj.has(EnNominatimEntity.DISPLAY_ADDRESS)) {
                        String thisAddress = formatAddress(addressObj);
                        if (thisAddress != null) {
                            strDisplay = strDisplay + thisAddress + "|||";
                        } else {
                            strDisplay = strDisplay + addressObj.getString(EnNominatimEntity.DISPLAY_ADDRESS) + "|||";
                        }
                    }
                }
                strDisplay = StringHelper.replaceLast(strDisplay, "|||", "");
            } else if (jsonArray.length() > 0) {
                JSONObject addressObj = jsonArray.getJSONObject(0);
                strDisplay = formatAddress(addressObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return strDisplay;
    }

     /**
      * First of two chained requests. It fetches searchUrl, parses the reply into an entity, and
      * passes the entity's search URL to triggerReverseGeocode, whose SingleTriggerCallback writes
      * the result into wChanges. Each failure path here runs the trigger action instead, so
      * follow-up actions on the widget still fire.
      */
     public static void triggerAddressLookup(Context context, String searchUrl, DtGps coordinates, GnWidgetDataChanges wChanges, ActionRunner actionResolver, View view, String widgetName, String fieldName) {
            Request request = new Request.Builder()
                    .url(searchUrl).build();
            ObrolioLauncherApplication.getHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                if (widgetName != null) {

                         ActionList ac = ActionParser.parseActions("[gn:act_trigger]|[" +
                                        widgetName + "," + fieldName + "]", null, null, null);
                            actionResolver.executeActions(ac, view);

                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (!response.isSuccessful() || response.code() != 200) {
                        if (widgetName != null) {

                                 ActionList ac = ActionParser.parseActions("[gn:act_trigger]|[" +
                                                widgetName + "," + fieldName + "]", null, null, null);
                                    actionResolver.executeActions(ac, view);

                            }
                            response.close();
                            return;
                        }

                        try {
                            InputStream is = response.body().byteStream();
                            String result = NominatimLookup.readResponseText(is);
                            EnNominatimEntity entity = NominatimLookup.toEntity(result);
                            // Any exception from reading, parsing or building the second request
                            // lands in the catch below and runs the trigger action.
                            triggerReverseGeocode(coordinates, context, entity.getSearchUrl(),wChanges, actionResolver,view,widgetName,fieldName);

                        } catch (Exception e) {
                            e.printStackTrace();
                            if (widgetName != null) {

                                    ActionList ac = ActionParser.parseActions("[gn:act_trigger]|[" +
                                                    widgetName + "," + fieldName + "]", null, null, null);
                                    actionResolver.executeActions(ac, view);

                            }
                        }
                    }
            });
    }

    /**
     * Enqueues the second request. SingleTriggerCallback formats the reply, updates the widget on
     * the main thread, and then runs the trigger action.
     */
    private static void triggerReverseGeocode(DtGps coordinates, final Context context, String searchUrl, final GnWidgetDataChanges wChanges, final ActionRunner actionResolver, final View view, final String widgetName, final String fieldName) {
        Request request = new Request.Builder()
                .url(searchUrl).build();
        ObrolioLauncherApplication.getHttpClient().newCall(request).enqueue(new SingleTriggerCallback(widgetName, fieldName, actionResolver, view, context, wChanges, coordinates));
    }

    /**
     * Reads one JSON object into an entity and builds its search query. Fields are read only when
     * the place key is present. Each address key listed in ALL_TYPES adds one pair followed by
     * "&": street types add "street=" plus house number and street, and other keys add key=value.
     */
    private static EnNominatimEntity parseNominatimEntity(String result) throws JSONException {
        JSONObject resultObj = new JSONObject(result);
        EnNominatimEntity nominatimEntity = new EnNominatimEntity();
        String searchUrl = "";
        // Without the place key, the entity is returned empty with an empty search URL.
        if (resultObj.has(EnNominatimEntity.PLACE)) {

            if (resultObj.has(EnNominatimEntity.DISPLAY_ADDRESS)) {
                nominatimEntity.setDisplayAddress(resultObj.getString(EnNominatimEntity.DISPLAY_ADDRESS));
            }

            if (resultObj.has(EnNominatimEntity.ADDRESS)) {
                JSONObject elem = resultObj.getJSONObject(EnNominatimEntity.ADDRESS);

                if (elem.has(EnNominatimEntity.COUNTRY)) {
                    nominatimEntity.setCountry(elem.get(EnNominatimEntity.COUNTRY).toString());
                }

                if (elem.has(EnNominatimEntity.COUNTY)) {
                    nominatimEntity.setCounty(elem.get(EnNominatimEntity.COUNTY).toString());
                }

                if (elem.has(EnNominatimEntity.POST_CODE)) {
                    nominatimEntity.setPostCode(elem.get(EnNominatimEntity.POST_CODE).toString());
                }

                Iterator iter = elem.keys();

                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    String value = elem.get(key).toString();
                    // Keys outside ALL_TYPES add nothing to the query and set no entity field.
                    if (!nominatimEntity.checkIfTagExists(EnNominatimEntity.ALL_TYPES, key)) {
                        continue;
                    }
                    // Every place-type key sets the city, so with several place types the last one
                    // seen wins.
                    if (nominatimEntity.checkIfTagExists(EnNominatimEntity.PLACE_TYPES, key)) {
                        elem.get(key).toString();
                        nominatimEntity.setCity(value);
                    }
                    if (nominatimEntity.checkIfTagExists(EnNominatimEntity.STREET_TYPES, key)) {

                        String houseNum = "";
                        if (elem.has(EnNominatimEntity.HOUSE_NUMBER)) {
                            // The cast requires house_number to be a JSON string; a numeric value
                            // throws ClassCastException out of this method to the caller's catch.
                            houseNum = (String) elem.get(EnNominatimEntity.HOUSE_NUMBER);
                            nominatimEntity.setHouseNumber(houseNum);
                        }
                        // Without a house number, a street "Main St" yields "street=+Main+St".
                        searchUrl += "street=" + encodeQueryValue(houseNum) + "+" + encodeQueryValue(value);
                        nominatimEntity.setStreet(value);
                    } else {
                        searchUrl += key + "=" + encodeQueryValue(value);
                    }

                    if (searchUrl != null) {
                        searchUrl += "&";
                    }
                }
            }
        }

        // Example: the pairs "street=5+Main+St&" and "<key>=Springfield&" end up as
        // "street=5+Main+St&<key>=Springfield".
        searchUrl = StringHelper.replaceLast(searchUrl, "&", "");
        // URLEncoder already turns spaces in values into "+", so this only changes spaces inside
        // raw keys.
        searchUrl = searchUrl.replace(" ", "+");
        nominatimEntity.setSearchUrl(searchUrl);
        return nominatimEntity;
    }

    /**
     * Encodes "Main St" as "Main+St" and "&" as "%26", so a value cannot break the pair structure.
     * UTF-8 support is required of every Java runtime, so the fallback is not reached in practice.
     */
    private static String encodeQueryValue(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * Parses the reply with a SAX reader whose CellResponseHandler collects the coordinates, then
     * copies them into latitude and longitude. Any parse error is printed and leaves the previous
     * coordinates in place.
     */
    private void parseCoordinatesXml(InputStream __stream) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(__stream));
            InputSource source = new InputSource(reader);
            // we need to define what object is going to be used to handle the
            // actual values
            CellResponseHandler crh = new CellResponseHandler(context);
            // to wire up the SAX parser we need one of these
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // external entities are never loaded
            xr.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            // message handler tells the XML reader what to do with the data
            xr.setContentHandler(crh);
            // kick off the parsing
            xr.parse(source);
            // Reached only after a complete parse; the handler's values replace the constructor's
            // coordinates.
            latitude = crh.getLatitude();
            longitude = crh.getLongitude();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies the stream in 4 KB chunks and closes it. On an IOException the bytes read so far are
     * returned, decoded with the platform default charset.
     */
    private static String readStreamFully(InputStream is) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n =0;
        try {
            while ((n = is.read(buffer)) != -1) {
                baos.write(buffer, 0, n);
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return baos.toString();
    }

    /**
     * Entry point of the instance flow: fetches url, keeps the display address, and starts
     * fetchAddresses with the entity's search URL. A network failure, a non-200 reply or a parse
     * error ends silently, so the listener is never notified.
     */
    public void refreshAddress() {
        Request request = new Request.Builder()
                .url(url).build();
        ObrolioLauncherApplication.getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful() || response.code() != 200) {
                    response.close();
                    return;
                }

                try {
                    InputStream is = response.body().byteStream();

                    String result = readStreamFully(is);

                    EnNominatimEntity entity = NominatimLookup.toEntity(result);
                    // Set before the second request so that address holds the display address if
                    // the later JSON pass fails.
                    address = entity.getDisplayAddress();
                    loadSearchUrl(entity.getSearchUrl());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches url once and lets MultiTriggerCallback fill every widget named in the
     * "fieldName,widgetName" entries of addressFields from that single reply.
     */
    public void lookupAddresses(ActionRunner actionResolver, View view, DtGps lastKnowCoords, String[] addressFields, String widgetName, String fieldName) {
        Request request = new Request.Builder()
                .url(url).build();
        ObrolioLauncherApplication.getHttpClient().newCall(request).enqueue(new MultiTriggerCallback(this, widgetName, fieldName, actionResolver, view, addressFields, lastKnowCoords));
    }


    private String getAddress(){
        return this.address;
    }

    /**
     * MultiTriggerCallback uses this context's main looper to post its widget updates.
     */
    Context getContext(){
        return this.context;
    }

    private String getLatitude(){
        return this.latitude;
    }
    private String getLongitude(){
        return this.longitude;
    }

    private LocationTracker getListener(){
        return this.listener;
    }

    String getUrl(){
        return this.url;
    }

    /**
     * These three wrappers give the callback classes in this package access to the private static
     * helpers.
     */
    static String extractAddressText(String result) {
        return parseAddressArray(result);
    }

    static EnNominatimEntity toEntity(String result) throws JSONException {
        return parseNominatimEntity(result);
    }

    static String readResponseText(InputStream inputStream) {
        return readStreamFully(inputStream);
    }

}
