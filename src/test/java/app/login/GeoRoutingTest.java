package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obrolio.entities.NominatimGeocodeResult;
import com.obrolio.entities.OSRMResult;
import com.obrolio.entities.datatypes.DtGps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import app.actions.WidgetActions;
import app.util2.PreferenceUtils;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import testsupport.StandIns;

/**
 * Geocoding with NominatimGeocoder and routing with RouteFetcher, against the Nominatim and
 * OSRM stand-ins (stubs/server, places in stubs/server/data/places.json) that the test command
 * starts.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoRoutingTest {

    @Before
    public void pointAtTheStandIns() {
        PreferenceUtils.putString("PREF_KEY_NOMINATIM", StandIns.url("nominatim/"));
        PreferenceUtils.putString("PREF_KEY_OSRM", StandIns.url("osrm/"));
    }

    /** Great-circle distance in metres (mean earth radius), as the OSRM stand-in computes it. */
    private static double greatCircle(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(a));
    }

    private static NominatimGeocodeResult[] geocode(String query) throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> NominatimGeocoder.INSTANCE.geocode(query, continuation));
    }

    private static OSRMResult route(List<WidgetActions.GpsEntry> points) throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> RouteFetcher.INSTANCE.fetchRoute(points, continuation));
    }

    private static WidgetActions.GpsEntry point(WidgetActions actions, double latitude, double longitude) {
        DtGps gps = new DtGps();
        gps.setLatitude(latitude);
        gps.setLongitude(longitude);
        WidgetActions.GpsEntry entry = actions.new GpsEntry();
        entry.setGps(gps);
        return entry;
    }

    @Test
    public void geocodesAnAddressToItsHits() throws Exception {
        NominatimGeocodeResult[] hits = geocode("Alexanderplatz Berlin");

        assertEquals("52.5219184", hits[0].getLat());
        assertEquals("13.4132147", hits[0].getLon());
        assertEquals(0, geocode("nowhere").length);
    }

    @Test
    public void routesBetweenTheUsablePoints() throws Exception {
        WidgetActions actions = new WidgetActions(null);
        OSRMResult result = route(Arrays.asList(point(actions, 52.5, 13.4), point(actions, 0.0, 0.0), point(actions, 52.6, 13.5)));

        // the (0,0) point is left out: the route runs from the first to the last point only
        assertEquals(greatCircle(52.5, 13.4, 52.6, 13.5), result.getRoutes().get(0).getDistance(), 1.0);
    }

    @Test
    public void aFailingRouteServerGivesNoRoute() throws Exception {
        // a route needs two points: the route server refuses one (400)
        WidgetActions actions = new WidgetActions(null);

        assertNull(route(Arrays.asList(point(actions, 1.0, 2.0))));
    }

    @Test
    public void noUsablePointGivesNoRoute() throws Exception {
        WidgetActions actions = new WidgetActions(null);

        assertNull(route(Arrays.asList(point(actions, 0.0, 0.0), actions.new GpsEntry())));
    }
}
