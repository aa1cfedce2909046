package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

import app.util2.PreferenceUtils;
import testsupport.StandIns;

/** GPS tracking, LocationTracker over the LocationManager through GpsProvider. */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {

    private final List<Bundle> fixes = new ArrayList<>();
    private ShadowLocationManager locationManager;

    @Before
    public void grantGps() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private LocationTracker tracker(boolean addressLookup) {
        return new LocationTracker(RuntimeEnvironment.getApplication(), addressLookup, fixes::add, true, false,
                new String[]{"gps"}, "s1", 0, 0L, false);
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void deliversEachFixAsFormattedCoordinates() {
        LocationTracker tracker = tracker(false);
        assertFalse(tracker.isGpsAvailable());
        tracker.startTracking();
        assertTrue(tracker.isGpsAvailable());

        locationManager.simulateLocation(fix(52.49738, 13.35033));
        locationManager.simulateLocation(fix(-33.9248685, 18.42405529));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, fixes.size());
        assertEquals("52.49738000", fixes.get(0).getString("ASYNC_LATITUDE"));
        assertEquals("13.35033000", fixes.get(0).getString("ASYNC_LONGITUDE"));
        assertEquals("-33.92486850", fixes.get(1).getString("ASYNC_LATITUDE"));

        tracker.stopTracking();
        assertFalse(tracker.isGpsAvailable());
        locationManager.simulateLocation(fix(1.0, 2.0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, fixes.size());
    }

    @Test
    public void addressLookupReverseGeocodesTheFix() throws Exception {
        // The Nominatim stand-in (stubs/server, started by the test command) answers the reverse
        // lookup with the nearest place of its list, then the search for that place's address.
        PreferenceUtils.putString("PREF_KEY_NOMINATIM", StandIns.url("nominatim/"));
        LocationTracker tracker = tracker(true);
        tracker.startTracking();

        locationManager.simulateLocation(fix(52.5160, 13.3780));
        for (int i = 0; i < 100 && fixes.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("52.51600000", fixes.get(0).getString("ASYNC_LATITUDE"));
        assertTrue(fixes.get(0).getString("ASYNC_ADDRESS").contains("|||"));
        assertTrue(fixes.get(0).getString("ASYNC_ADDRESS"), fixes.get(0).getString("ASYNC_ADDRESS").contains("Pariser Platz"));
    }

    @Test
    public void addressLookupWithoutNetworkReportsAnError() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        LocationTracker tracker = tracker(true);
        tracker.startTracking();

        locationManager.simulateLocation(fix(48.23555, 16.38655));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(fixes.get(0).getBoolean("ASYNC_ADDRESS_ERROR"));
        assertNull(fixes.get(0).getString("ASYNC_LATITUDE"));
    }
}
