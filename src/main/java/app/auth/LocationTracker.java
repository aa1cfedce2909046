/*
 * Turns location fixes from a GpsProvider into result bundles for an AsyncResultListener. The
 * constructor registers this object on the provider as either its GPS listener or its location
 * listener; both hooks call readLocation, which formats the coordinates and then reverse-geocodes
 * them through a NominatimLookup, reports a missing network, or passes bare coordinates to
 * notifyLocation. In mock mode, coordinates and label come from the cardReaderService field of the
 * LayoutActivity given as context, filled by applyMockLocation. startTracking copies the stored
 * providers, session and interval settings into the provider before starting it, so values set
 * later only reach it on the next startTracking call.
 */
package app.auth;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;

import java.text.NumberFormat;
import java.util.AbstractMap;
import java.util.Locale;
import java.util.Random;

import app.log.AppLogger;
import app.login.NominatimLookup;
import app.service.BaseService;
import app.util2.PreferenceUtils;
import app.location.LocationCallback;
import app.location.GpsEventListener;
import listeners.AsyncResultListener;
import app.gps.GpsProvider;

public class LocationTracker extends BaseService implements LocationCallback, GpsEventListener
{
    private static final String LOG_TAG = "LocationTracker";
    /**
     * Only stored and returned through setLastEntry and getLastEntry here.
     */
    private AbstractMap.SimpleEntry lastEntry;

    /**
     * whether the address of a location is looked up
     */
    private boolean addressLookup;
    /**
     * Created in the constructor and used by startProvider, setGpsEnabled, isGpsAvailable and
     * stopTracking.
     */
    GpsProvider gpsProvider;

    private int satelliteCount = 0;
    private int fixQuality = 0;
    private int fixType = 0;
    private int lastFixStatus = 0;

    /**
     * Last coordinates formatted by readLocation; they hold "0.0" until the first fix is read.
     */
    private String latitudeText = "0.0";
    private String longitudeText = "0.0";
    /**
     * readLocation appends each fix's accuracy to this text with no separator, so it grows with
     * every fix.
     */
    private String accuracyLog = "";
    /**
     * Set by nmeaListener from fields 15 and 16 of a GPGSA sentence.
     */
    private String pdop = "";
    private String hdop = "";
    /**
     * Async reciever
     */
    public AsyncResultListener callback = null;
    /**
     * Used for the main looper and the connectivity service, and cast to LayoutActivity on every
     * mock path, so it must be that activity whenever useMockLocation is true.
     */
    private Context context;

    boolean useMockLocation = false;

    Handler handler = new Handler();
    boolean useGps = true;
    boolean gpsOnly = false;
    /**
     * The constructor always overwrites this default with its providers argument, even when that
     * argument is null.
     */
    String[] providers = new String[]{"gps"};
    private String sessionId;
    /**
     * minTime and minDistance are passed with sessionId to setRequestParameters in startProvider.
     */
    private Integer minTime;
    private Long minDistance;

    /**
     * @param context        context
     * @param addressLookup  is used for address lookup
     * @param callback       receiver
     */
    public LocationTracker(Context context, boolean addressLookup, AsyncResultListener callback, boolean useGps, boolean useMockLocation, String providers[], String sessionId, Integer minTime, Long minDistance, boolean gpsOnly)
    {
        super(context, "");
        this.context = context;
        this.addressLookup = addressLookup;
        this.callback = callback;
        this.useGps = useGps;
        this.useMockLocation = useMockLocation;
        this.providers = providers;
        this.sessionId = sessionId;
        this.minTime = minTime;
        this.minDistance = minDistance;
        this.gpsOnly = gpsOnly;
        // The provider is built on the application context, not on the given context.
        gpsProvider = new GpsProvider(ObrolioLauncherApplication.getInstance().getApplicationContext());

        // Exactly one listener hook is registered. Both callbacks end in readLocation, and
        // setGpsEnabled swaps them later.
        if (useGps)
            gpsProvider.setGpsListener(this);
        else
            gpsProvider.setLocationListener(this);
    }

    /**
     * Picks one of ten fixed test locations and sets it as the activity's mock location
     * when mock locations are enabled in the preferences.
     *
     * @param activity activity that receives the mock location
     */
    public static void applyMockLocation(LayoutActivity activity)
    {
        // The preference defaults to false, so without it set nothing is mocked and only a log
        // line is written.
        if (PreferenceUtils.getBoolean("PREF_KEY_GPS_MOCK", Boolean.FALSE))
        {
            // nextInt(10) gives 0 to 9, so index runs 1 to 10 and every value matches a case; for
            // example 0 becomes 1 and selects the first entry, and the default branch is never
            // reached.
            int index = new Random().nextInt(10) + 1;
            // A label may hold several candidate addresses joined by "|||"; it is passed on as one
            // string.
            GpsData mockLocation = new GpsData();
            switch (index)
            {
                case 1:
                    mockLocation.setLabel("Nollendorfstra\u00dfe, 23, 10777,Sch\u00f6neberg, Sonnenhof Energie, Tempelhof-Sch\u00f6neberg, Berlin, Deutschland|||Nollendorfstra\u00dfe, 23, 10777,Sch\u00f6neberg, Rent-A-Trainer-Berlin Gym, Tempelhof-Sch\u00f6neberg, Berlin, Deutschland|||Nollendorfstra\u00dfe, 23, 10777,Sch\u00f6neberg, Ventriga GmbH, Tempelhof-Sch\u00f6neberg, Berlin, Deutschland|||Nollendorfstra\u00dfe, 23, 10777,Sch\u00f6neberg, Tempelhof-Sch\u00f6neberg, Berlin, Deutschland");
                    mockLocation.setLatitude(52.49738);
                    mockLocation.setLongitude(13.35033);
                    break;
                case 2:
                    mockLocation.setLabel("Frankfurter Stra\u00dfe, 200, 51147,K\u00f6ln,Wahn, Eiscaf\u00e9 Forum, Porz, K\u00f6ln, Regierungsbezirk K\u00f6ln, Nordrhein-Westfalen, Deutschland|||Frankfurter Stra\u00dfe, 200, 51147,K\u00f6ln,Wahn, Day & Night Fashion, Porz, K\u00f6ln, Regierungsbezirk K\u00f6ln, Nordrhein-Westfalen, Deutschland|||Frankfurter Stra\u00dfe, 200, 51147,K\u00f6ln,Wahn, Groove Bar & Lounge, Porz, K\u00f6ln, Regierungsbezirk K\u00f6ln, Nordrhein-Westfalen, Deutschland|||Frankfurter Stra\u00dfe, 200, 51065,K\u00f6ln,Buchheim, T\u00dcV, M\u00fclheim, K\u00f6ln, Regierungsbezirk K\u00f6ln, Nordrhein-Westfalen, Deutschland");
                    mockLocation.setLatitude(50.85793);
                    mockLocation.setLongitude(7.08597);
                    break;
                case 3:
                    mockLocation.setLabel("Leystra\u00dfe, 87-93, 1200,KG Brigittenau, Brigittenau, Wien, \u00d6sterreich|||Leystra\u00dfe, 87-93, 1200,KG Brigittenau, Fuhrhof MA48, Brigittenau, Wien, \u00d6sterreich");
                    mockLocation.setLatitude(48.23555);
                    mockLocation.setLongitude(16.38655);
                    break;
                case 4:
                    mockLocation.setLabel("Schillerstra\u00dfe, 2, 15366,Neuenhagen, M\u00e4rkisch-Oderland, Brandenburg, Deutschland|||Schillerstra\u00dfe, 2, 15345,Rehfelde-Siedlung,Rehfelde, Rehfelde-Siedlung, M\u00e4rkische Schweiz, M\u00e4rkisch-Oderland, Brandenburg, Deutschland|||Schillerstra\u00dfe, 2, 15370,Fredersdorf-Nord,Fredersdorf-Vogelsdorf, Fredersdorf-Nord, M\u00e4rkisch-Oderland, Brandenburg, Deutschland|||Schillerstra\u00dfe, 2, 15344,Strausberg, M\u00e4rkisch-Oderland, Brandenburg, Deutschland");
                    mockLocation.setLatitude(52.51835);
                    mockLocation.setLongitude(13.70561);
                    break;
                case 5:
                    mockLocation.setLabel("Eichenb\u00fchler Stra\u00dfe, 79, 63927,Miltenberg,B\u00fcrgstadt, Franken-Garage, Miltenberg, Verwaltungsgemeinschaft Erftal, Landkreis Miltenberg, Unterfranken, Bayern, Deutschland|||Eichenb\u00fchler Stra\u00dfe, 79, 63927,Miltenberg,B\u00fcrgstadt, Miltenberg, Verwaltungsgemeinschaft Erftal, Landkreis Miltenberg, Unterfranken, Bayern, Deutschland");
                    mockLocation.setLatitude(49.70596);
                    mockLocation.setLongitude(9.27597);
                    break;
                case 6:
                    mockLocation.setLabel("Calle Jacaranda, 8, 38360,Urbanizacion Los Naranjos,El Sauzal, Urbanizacion Los Naranjos, Santa Cruz de Tenerife, Canarias, Espa\u00f1a");
                    mockLocation.setLatitude(28.46721);
                    mockLocation.setLongitude(-16.45042);
                    break;
                case 7:
                    mockLocation.setLabel("Meckenheimer Stra\u00dfe, 55, 53919,Pfingstm\u00fchle,Weilerswist, Pfingstm\u00fchle, Metternich, Kreis Euskirchen, Regierungsbezirk K\u00f6ln, Nordrhein-Westfalen, Deutschland");
                    mockLocation.setLatitude(50.73406);
                    mockLocation.setLongitude(6.89141);
                    break;
                case 8:
                    mockLocation.setLabel("\u6771\u4eac\u90fd\u5e81, \u3075\u308c\u3042\u3044\u901a\u308a, \u65b0\u5bbf\u533a, \u6771\u4eac\u90fd, 163-8001, \u65e5\u672c");
                    mockLocation.setLatitude(35.6894875);
                    mockLocation.setLongitude(139.6917063);
                    break;
                case 9:
                    mockLocation.setLabel("Grand Parade, City Centre, Cape Town, City of Cape Town, Western Cape, 8001, South Africa");
                    mockLocation.setLatitude(-33.9248685);
                    mockLocation.setLongitude(18.42405529);
                    break;
                case 10:
                    mockLocation.setLabel("Celery Drive, Oakes Field, New Providence, 242, The Bahamas");
                    mockLocation.setLatitude(25.0479835);
                    mockLocation.setLongitude(-77.355413);
                    break;
                default:
                    break;
            }
            // The mock is stored on the activity so that readLocation, notifyLocation and
            // getMockLocation can read it back through the context. When the preference is off,
            // any earlier mock stays in place.
            activity.cardReaderService = mockLocation;
        } else
        {
            AppLogger.log(AppLogger.LogGroup.SERVICE, LOG_TAG, "Please enable mock location checkbox in fieldkit launcher preferences.");
        }
    }


    /**
     * LocationCallback hook; it is the active path when the tracker was built or switched with
     * useGps false.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        readLocation(location);
    }

    /**
     * Formats the location and either looks up its address or reports the coordinates.
     *
     * @param location location that we lookup
     */
    private void readLocation(Location location)
    {
        // A null location comes from startTracking in mock mode when no mock has been set; it is
        // only logged.
        if (location == null)
        {
            AppLogger.log(AppLogger.LogGroup.SERVICE, LOG_TAG, "readLocation(): location is NULL!");
            return;
        }

        // Locale.US fixes the decimal point as "." on every device, which the URL query needs; min
        // and max digits of 8 force fixed width, e.g. 52.49738 becomes "52.49738000". Coordinates
        // never reach 1000, so no grouping separators appear.
        NumberFormat formatter = NumberFormat.getInstance(Locale.US);
        formatter.setMaximumFractionDigits(8);
        formatter.setMinimumFractionDigits(8);

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        latitudeText = formatter.format(latitude);
        longitudeText = formatter.format(longitude);
        accuracyLog = accuracyLog + location.getAccuracy();
        AppLogger.log(AppLogger.LogGroup.SERVICE, LOG_TAG, "GPS provider: LAT=" + latitudeText + ", LON=" + longitudeText);
        if (addressLookup)
        {
            // The mock path ignores the fix just formatted and, after 100 ms on the main looper,
            // reports the activity's mock coordinates and label as they are when the runnable
            // runs.
            if (useMockLocation)
            {
                new Handler(context.getMainLooper()).postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {

                        notifyAddressResult(String.valueOf(((LayoutActivity) context).cardReaderService.getLatitude()), String.valueOf(((LayoutActivity) context).cardReaderService.getLongitude()), ((LayoutActivity) context).cardReaderService.getLabel());
                    }
                }, 100);
            }else {
                // Without a network the lookup is not attempted at all.
                if (isNetworkConnected())
                {
                    String nominatimUrl = buildNominatimUrl(latitudeText, longitudeText);
                    // The lookup gets this tracker and the same formatted coordinates that went
                    // into the URL.
                    NominatimLookup nominatimLookup = new NominatimLookup(context, nominatimUrl, 0, this, latitudeText, longitudeText);
                    nominatimLookup.refreshAddress();
                } else // no network connection so can't lookup address
                {
                    // This bundle carries only the ASYNC_ADDRESS_ERROR flag, with no coordinates.
                    Bundle errorBundle = new Bundle();
                    errorBundle.putBoolean("ASYNC_ADDRESS_ERROR", true);
                    callback.processFinish(errorBundle);
                }
            }
        } else // no address lookup used - simply notify location result
        {
            // Without address lookup the formatted coordinates go out without an address.
            notifyLocation(latitudeText, longitudeText);
        }
    }

    /**
     * Builds a Location with provider name "mock" from the activity's cardReaderService, or
     * returns null when none is set.
     */
    private Location getMockLocation()
    {
        Location newLoc = null;
        newLoc = new Location("mock");
        if (((LayoutActivity) context).cardReaderService == null)
        {
            return null;
        }
        newLoc.setLatitude(((LayoutActivity) context).cardReaderService.getLatitude());
        newLoc.setLongitude(((LayoutActivity) context).cardReaderService.getLongitude());
        return newLoc;
    }

    /**
     * Check if network connection is available
     */
    private boolean isNetworkConnected()
    {
        // A network that is still connecting counts as available.
        ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null)
        {
            // There are no active networks.
            return false;
        } else
        if (ni.isConnectedOrConnecting())
            return true;
        else
            return false;
    }

    /**
     * This is URL for our nominatim server
     */
    private String buildNominatimUrl(String latitudeText, String longitudeText)
    {
        // The base URL comes from a preference and must end with "/", since "reverse" is appended
        // directly; with lat "52.49738000" and lon "13.35033000" the query becomes
        // reverse?format=json&lat=52.49738000&lon=13.35033000&zoom=18&addressdetails=1.
        String nominatimUrl = PreferenceUtils.getString("PREF_KEY_NOMINATIM", "https://127.0.0.1/nominatim/") + "reverse?format=json" + "&lat=" + latitudeText + "&lon=" + longitudeText + "&zoom=18" + "&addressdetails=1";

        return nominatimUrl;
    }

    /**
     * BaseService lifecycle hooks do nothing here; tracking is driven by startTracking and
     * stopTracking.
     */
    @Override
    public void onStart()
    {

    }

    @Override
    public void onStop()
    {

    }

    /**
     * Reads PDOP and HDOP from GPGSA sentences.
     */
    GpsStatus.NmeaListener nmeaListener = new GpsStatus.NmeaListener()
    {
        @Override
        public void onNmeaReceived(long timestamp, String nmeaSentence)
        {
            // contains matches GPGSA anywhere in the sentence.
            if (nmeaSentence.contains("GPGSA"))
            {

                // In a GPGSA sentence, field 0 is the sentence ID, 1 and 2 are the modes, 3 to 14
                // are twelve satellite IDs, 15 is PDOP and 16 is HDOP.
                String arr[] = nmeaSentence.split(",");
                if (arr.length > 0)
                {
                    pdop = arr[15];
                    hdop = arr[16];


                }

            }
        }
    };

    public AbstractMap.SimpleEntry getLastEntry()
    {
        return lastEntry;
    }

    /**
     * Reports the provider's isEnabled answer.
     */
    public boolean isGpsAvailable()
    {

        if (gpsProvider.isEnabled())
        { return true; }
        else
        { return false; }


    }

    public boolean isAddressLookup()
    {
        return addressLookup;
    }

    /**
     * Sends coordinates and address together in one bundle under the ASYNC_ADDRESS, ASYNC_LATITUDE
     * and ASYNC_LONGITUDE keys. The mock path in readLocation uses it too.
     */
    public void notifyAddressResult(String latitude, String longitude, String address)
    {
        // Coordinates are passed through as given, so a mock value arrives as Double.toString
        // text, not the eight-digit format.
        Bundle bundle = new Bundle();
        bundle.putString("ASYNC_ADDRESS", address);
        bundle.putString("ASYNC_LATITUDE", latitude);
        bundle.putString("ASYNC_LONGITUDE", longitude);
        callback.processFinish(bundle);
    }

    public void setLastEntry(AbstractMap.SimpleEntry pair)
    {
        this.lastEntry = pair;
    }

    public void setGpsOnly(boolean gpsOnly)
    {
        this.gpsOnly = gpsOnly;
    }

    public void setMinTime(Integer minTime)
    {
        this.minTime = minTime;
    }

    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }

    public void setMinDistance(Long minDistance)
    {
        this.minDistance = minDistance;
    }

    /**
     * Swaps the registered listener on the provider right away, so only one path feeds
     * readLocation. useGps only records the choice.
     */
    public void setGpsEnabled(boolean value)
    {
        // Passing null clears the other hook, so a fix is never delivered twice.
        if (value)
        { gpsProvider.setGpsListener(this);


            gpsProvider.setLocationListener(null); }
        else
        { gpsProvider.setGpsListener(null);

            gpsProvider.setLocationListener(this); }

        useGps = value;

    }

    /**
     * Outside mock mode the bundle holds only ASYNC_LATITUDE and ASYNC_LONGITUDE, with no
     * ASYNC_ADDRESS key.
     */
    public void notifyLocation(String latitudeText, String longitudeText)
    {
        Bundle bundle = new Bundle();
        if (useMockLocation)
        {
            // In mock mode the arguments are ignored; after 50 ms the bundle is filled from the
            // current mock, and if none is set an empty bundle is still delivered.
            new Handler(context.getMainLooper()).postDelayed(new Runnable()
            {
                @Override
                public void run()
                {

                    if (getMockLocation() != null)
                    {
                        // Each getMockLocation call builds a new Location from the same activity
                        // field.
                        bundle.putString("ASYNC_LATITUDE", String.valueOf(getMockLocation().getLatitude()));
                        bundle.putString("ASYNC_LONGITUDE", String.valueOf(getMockLocation().getLongitude()));
                        bundle.putString("ASYNC_ADDRESS", String.valueOf(((LayoutActivity) context).cardReaderService.getLabel()));
                    }
                    callback.processFinish(bundle);
                }
            }, 50);
        } else {
            bundle.putString("ASYNC_LATITUDE", latitudeText);
            bundle.putString("ASYNC_LONGITUDE", longitudeText);
            callback.processFinish(bundle);
        }
    }

    public void setUseMockLocation(boolean useMockLocation)
    {
        this.useMockLocation = useMockLocation;
    }

    public void setProviders(String[] providers)
    {
        this.providers = providers;
    }


    public void setAddressLookup(boolean addressLookup)
    {
        this.addressLookup = addressLookup;
    }

    /**
     * Mock mode reads once, synchronously, and never starts the provider. If no mock is set,
     * readLocation receives null and only logs.
     */
    public void startTracking()
    {
        if (useMockLocation)
        {
            readLocation(getMockLocation());
        } else {
            startProvider();
        }
    }

    private void startProvider()
    {
        // Settings are pushed before start so the provider starts with the current values.
        gpsProvider.setProviders(providers);
        gpsProvider.setRequestParameters(sessionId, minTime, minDistance);
        gpsProvider.setGpsOnly(gpsOnly);
        gpsProvider.start();
    }

    public void stopTracking()
    {
        AppLogger.log(AppLogger.LogGroup.SERVICE, LOG_TAG, "STOPPING GPS TRACKING");
        // The provider is stopped and then released; the field itself keeps its reference.
        if (gpsProvider != null)
        { gpsProvider.stop();

            gpsProvider.release(); }

    }

    /**
     * GpsEventListener hook; it is the active path when useGps is true.
     */
    @Override
    public void onLocationReceived(Location location)
    {

            readLocation(location);

    }
}
