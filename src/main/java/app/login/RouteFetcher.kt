/*
 * Requests a driving route through the GPS entries, in list order, from an OSRM server whose base
 * address comes from preferences, and parses the JSON reply into an OSRMResult. Entries without
 * coordinates are skipped. A non-200 status, a network error or unparsable JSON all yield null,
 * and each is logged or printed rather than thrown.
 */
package app.login

import app.actions.WidgetActions
import app.log.AppLogger
import app.util2.PreferenceUtils
import com.obrolio.ObrolioLauncherApplication
import com.obrolio.entities.OSRMResult
import okhttp3.Request

object RouteFetcher {
    private val tag = RouteFetcher::class.java.simpleName

    private var publicBaseUrl = "https://router.project-osrm.org/route/v1/driving/"
    private var testBaseUrl = "https://test-osrm.routing-host.example/route/v1/driving/"
    // The OSRM server is a setting (PREF_KEY_OSRM); by default the stand-in on this machine.
    private val baseUrl get() = PreferenceUtils.getString("PREF_KEY_OSRM", "https://127.0.0.1/osrm/") + "route/v1/driving/"

    /**
     * The request asks for a single route without alternatives, no step lists, and the full route
     * geometry rather than a simplified one.
     */
    private val queryOptions = "?alternatives=false&steps=false&overview=full"

    suspend fun fetchRoute(commandData: List<WidgetActions.GpsEntry>): OSRMResult? {
        var routeData: OSRMResult? = null

        // Coordinates are sent as "longitude,latitude" pairs separated by ';'
        val queryParameters = StringBuilder()
        // A point with exactly 0.0 latitude or longitude counts as unset and is dropped, so a
        // point lying on the equator or on the prime meridian is dropped as well.
        for (entry in commandData.filter { it.gps != null && it.gps?.latitude != 0.0 && it.gps?.longitude != 0.0 }) {
            val gps = entry.gps!!
            queryParameters.append(gps.longitude).append(",").append(gps.latitude)
                .append(";")
        }
        // Drops the trailing ';': two points give "13.4,52.5;13.5,52.6". With no usable point
        // there is no route, as with a failed fetch.
        if (queryParameters.isEmpty()) return null
        val uri = baseUrl + queryParameters.substring(0, queryParameters.length - 1) + queryOptions
        // Identity encoding asks for an uncompressed body. Setting Accept-Encoding by hand also
        // stops OkHttp from adding gzip and unzipping the body transparently.
        val request =
            Request.Builder().url(uri)
                .addHeader("Accept-Encoding", "identity")
                .build()
        try {
            val response = ObrolioLauncherApplication.httpClient.newCall(request).await()
            if (response.code != 200) {
                AppLogger.info(
                    tag,
                    "Bad response routeData not retrieved, server responded: " + response.code
                )
                response.close()
                return null
            }
            routeData =
                ObrolioLauncherApplication.objectMapper.readValue(
                    response.body?.string(),
                    OSRMResult::class.java
                )
            response.body?.close()
            return routeData
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return routeData
    }
}
