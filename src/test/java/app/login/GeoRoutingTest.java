package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obrolio.entities.NominatimGeocodeResult;
import com.obrolio.entities.OSRMResult;
import com.obrolio.entities.datatypes.DtGps;

import org.junit.After;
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
import testsupport.LoopbackHttps;

/** H7 geocoding with NominatimGeocoder and H8 routing with RouteFetcher, against loopback stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class GeoRoutingTest {

    private LoopbackHttps server;

    @Before
    public void start() throws Exception {
        server = LoopbackHttps.startPlain((method, target, body) -> {
            if (target.contains("search.php") && target.contains("Unter")) {
                return new LoopbackHttps.Answer(200, "[{\"lat\":\"52.5170365\",\"lon\":\"13.3888599\",\"display_name\":\"Unter den Linden\"},"
                        + "{\"lat\":\"52.51\",\"lon\":\"13.38\"}]");
            }
            if (target.contains("search.php")) {
                return new LoopbackHttps.Answer(200, "[]");
            }
            if (target.contains("/osrm/route/v1/driving/")) {
                return new LoopbackHttps.Answer(200, "{\"code\":\"Ok\",\"routes\":[{\"distance\":1234.5,\"duration\":321.0}]}");
            }
            return new LoopbackHttps.Answer(500, "");
        });
        PreferenceUtils.putString("PREF_KEY_NOMINATIM", server.baseUrl());
        PreferenceUtils.putString("PREF_KEY_OSRM", server.baseUrl() + "osrm/");
    }

    @After
    public void stop() {
        server.stop();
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
        NominatimGeocodeResult[] hits = geocode("Unter den Linden");

        assertEquals("52.5170365", hits[0].getLat());
        assertEquals("13.3888599", hits[0].getLon());
        assertEquals(0, geocode("nowhere").length);
    }

    @Test
    public void routesBetweenTheUsablePoints() throws Exception {
        WidgetActions actions = new WidgetActions(null);
        OSRMResult result = route(Arrays.asList(point(actions, 52.5, 13.4), point(actions, 0.0, 0.0), point(actions, 52.6, 13.5)));

        assertEquals(1234L, result.getRoutes().get(0).getDistance());
        assertTrue(server.requests.get(0).contains("/osrm/route/v1/driving/13.4,52.5;13.5,52.6?alternatives=false"));
    }

    @Test
    public void aFailingRouteServerGivesNoRoute() throws Exception {
        PreferenceUtils.putString("PREF_KEY_OSRM", server.baseUrl() + "broken/");
        WidgetActions actions = new WidgetActions(null);

        assertNull(route(Arrays.asList(point(actions, 1.0, 2.0))));
    }
}
