/*
 * Geocodes free-text place queries by calling a search endpoint whose base address comes from
 * preferences and parsing the JSON reply into an array; a non-200 status or an unparsable body
 * gives null.
 */
package app.login

import app.log.AppLogger
import app.util2.PreferenceUtils
import com.obrolio.ObrolioLauncherApplication
import com.obrolio.entities.NominatimGeocodeResult
import okhttp3.Request
import java.net.URLEncoder

object NominatimGeocoder {
    private val tag = NominatimGeocoder::class.java.simpleName

    suspend fun geocode(query: String): Array<NominatimGeocodeResult>? {
        val url = PreferenceUtils.getString(
            "PREF_KEY_NOMINATIM",
            "https://127.0.0.1/nominatim/"
        ) + "search.php?format=json&q="

        // URLEncoder does form encoding, so a space in the query is sent as '+' rather than %20.
        val call = ObrolioLauncherApplication.httpClient.newCall(
            Request.Builder()
                .url(url + URLEncoder.encode(query, "UTF-8"))
                .addHeader("content-type", "application/json")
                .build()
        )

        // A network IOException is rethrown here uncaught, and cancelling the coroutine cancels
        // the request.
        val response = call.await()
        if (response.code != 200) {
            AppLogger.info(
                tag,
                "Bad response geocoding not executed, server responded: " + response.code
            )
            response.close()
            return null
        }
        var result: Array<NominatimGeocodeResult>? = null
        // A parse failure is only printed, which leaves result null.
        try {
            result = ObrolioLauncherApplication.objectMapper.readValue(
                response.body?.string(),
                Array<NominatimGeocodeResult>::class.java
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        response.body?.close()

        return result
    }
}
