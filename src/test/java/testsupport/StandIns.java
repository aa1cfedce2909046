package testsupport;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import launcher.LauncherUrls;

/**
 * The server stand-ins (stubs/server) that the test command starts before the tests: where they
 * answer (the launcher's own default, https://127.0.0.1/, or system property obrolio.backend.url)
 * and what their recording services received (GET /_stubs/records/&lt;kind&gt;).
 */
public final class StandIns {

    private StandIns() {
    }

    /** The stand-ins' URL for a path, e.g. "nominatim/" or "api/ag/user". */
    public static String url(String path) {
        return System.getProperty(LauncherUrls.PROPERTY_BACKEND_URL, LauncherUrls.DEFAULT_BACKEND_URL) + path;
    }

    /** Every record of a kind (mail, smtp, imei, ota, eula, sso-login, ...), oldest first. */
    public static List<JSONObject> records(String kind) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url("_stubs/records/" + kind)).openConnection();
        try (InputStream in = connection.getInputStream()) {
            JSONArray array = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            List<JSONObject> records = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                records.add(array.getJSONObject(i));
            }
            return records;
        } finally {
            connection.disconnect();
        }
    }
}
