package app.login

import app.actions.WidgetActions
import app.util2.PreferenceUtils
import com.obrolio.entities.datatypes.DtGps
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.LoopbackHttps

/** H7 geocoding with NominatimGeocoder and H8 routing with RouteFetcher, against loopback stand-ins. */
@RunWith(RobolectricTestRunner::class)
class GeoRoutingTest {

    private lateinit var server: LoopbackHttps

    @Before
    fun start() {
        server = LoopbackHttps.startPlain { _, target, _ ->
            when {
                target.contains("search.php") && target.contains("Unter+den+Linden") || target.contains("Unter%20den%20Linden") ->
                    LoopbackHttps.Answer(200, """[{"lat":"52.5170365","lon":"13.3888599"},{"lat":"52.51","lon":"13.38"}]""")
                target.contains("search.php") -> LoopbackHttps.Answer(200, "[]")
                target.contains("/route/v1/driving/") ->
                    LoopbackHttps.Answer(200, """{"code":"Ok","routes":[{"distance":1234.5,"duration":321.0,"geometry":"abc"}]}""")
                else -> LoopbackHttps.Answer(500, "")
            }
        }
        PreferenceUtils.putString("PREF_KEY_NOMINATIM", server.baseUrl())
        PreferenceUtils.putString("PREF_KEY_OSRM", server.baseUrl() + "osrm/")
    }

    @After
    fun stop() = server.stop()

    @Test
    fun geocodesAnAddressToItsFirstHit() = runBlocking {
        val hits = NominatimGeocoder.geocode("Unter den Linden")!!
        assertEquals("52.5170365", hits[0].lat)
        assertEquals("13.3888599", hits[0].lon)
        assertEquals(0, NominatimGeocoder.geocode("nowhere")!!.size)
    }

    @Test
    fun routesBetweenTheUsablePoints() = runBlocking {
        val actions = WidgetActions(null)
        fun entry(lat: Double, lon: Double) = actions.GpsEntry().apply {
            gps = DtGps().apply { latitude = lat; longitude = lon }
        }
        val route = RouteFetcher.fetchRoute(listOf(entry(52.5, 13.4), entry(0.0, 0.0), entry(52.6, 13.5)))!!

        assertEquals(1234L, route.routes[0].distance)
        assertTrue(server.requests[0].contains("/osrm/route/v1/driving/13.4,52.5;13.5,52.6?alternatives=false"))
    }

    @Test
    fun aFailingRouteServerGivesNoRoute() = runBlocking {
        PreferenceUtils.putString("PREF_KEY_OSRM", server.baseUrl() + "broken/")
        val actions = WidgetActions(null)
        val point = actions.GpsEntry().apply { gps = DtGps().apply { latitude = 1.0; longitude = 2.0 } }
        // the stand-in answers 500 outside the route path
        assertNull(RouteFetcher.fetchRoute(listOf(point)))
    }
}
