/*
 * Tests whether the backend is reachable and reports the outcome to a HostCheckCallback as an HTTP
 * status code. checkHost first probes TCP reachability of the login host and, if configured, the
 * replication host. It then sends a GET to the ping endpoint and returns its response code.
 * onPostExecute routes that code to one of two listener methods on the UI thread and then clears
 * the listener and context references.
 */
package app.login;

import android.content.Context;
import android.os.AsyncTask;

import app.auth.ReplicationManager;
import app.callback.HostCheckCallback;
import app.log.AppLogger;
import app.log.AppLogger.LogGroup;
import app.util2.NetworkUtils;
import app.util2.StringHelper;
import launcher.LauncherUrls;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HostCheckTask extends AsyncTask {

    private static final String TAG = "HostCheckTask";

    /**
     * When true, the result goes to isFollowUpCheck; otherwise it goes to onHostChecked.
     */
    private boolean followUp;

    private Context context;
    private HostCheckCallback listener;

    public HostCheckTask(Context context, HostCheckCallback listener, boolean followUp) {
        this.listener = listener;
        this.context = context;
        this.followUp = followUp;
    }

    /**
     * Returns 404 when a host is unreachable, 400 for a malformed ping URL or a non-timeout I/O
     * error, and 504 for a socket timeout. Otherwise it returns whatever code the server sends.
     * The params array is not read.
     */
    protected Integer checkHost(String... params) {
        String myLoginNormalUrl = LauncherUrls.getMyConfig("").getUrl();
        String myPingUrl = LauncherUrls.getMyConfig("api/ping").getUrl();

        // The login host's port (443 unless the backend setting names one) is checked before any
        // request, so an unreachable host fails fast.
        if (!NetworkUtils.canReachHost(StringHelper.getUrlHost(myLoginNormalUrl), portOf(myLoginNormalUrl, 443))) {
            AppLogger.log(LogGroup.CONNECTION, TAG, "1. AsyncHostCheck: HTTP_NOT_FOUND: " + myLoginNormalUrl);
            return HttpsURLConnection.HTTP_NOT_FOUND;
        } else {
            try {
                // The replication host is checked on its port (6984 unless the URL names one) only when
                // details and a URL exist. A malformed URL is printed and the ping still runs.
                if (ReplicationManager.replicationDetails != null && ReplicationManager.replicationDetails.getUrl() != null
                        && !NetworkUtils.canReachHost(new URL(ReplicationManager.replicationDetails.getUrl()).getHost(), portOf(ReplicationManager.replicationDetails.getUrl(), 6984))) {
                    AppLogger.log(LogGroup.CONNECTION, TAG, "2. AsyncHostCheck: HTTP_NOT_FOUND: " + myLoginNormalUrl);
                    return HttpsURLConnection.HTTP_NOT_FOUND;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        HttpsURLConnection connection = null;
        try {
            URL url = new URL(myPingUrl);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Both limits are 20 seconds, so a silent server can hold the check for about 20
            // seconds to connect plus 20 seconds per read before it yields 504.
            connection.setReadTimeout(20000);
            connection.setConnectTimeout(20000);

            return connection.getResponseCode();

        } catch (MalformedURLException e) {
            e.printStackTrace();
            return HttpsURLConnection.HTTP_BAD_REQUEST;
        } catch (IOException e) {
            e.printStackTrace();

            // SocketTimeoutException is a subclass of IOException, so it is told apart here rather
            // than in its own catch. Connect and read timeouts become 504; every other I/O failure
            // becomes 400.
            if (e instanceof SocketTimeoutException) {
                return HttpsURLConnection.HTTP_GATEWAY_TIMEOUT;
            } else {
                return HttpsURLConnection.HTTP_BAD_REQUEST;
            }
        } finally {
            // connection stays null when URL parsing or openConnection fails before assignment,
            // hence the check.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static int portOf(String url, int defaultPort) {
        try {
            int port = new URL(url).getPort();
            return port == -1 ? defaultPort : port;
        } catch (MalformedURLException e) {
            return defaultPort;
        }
    }

    protected void deliverResult(Integer result) {
        if (followUp) {
            listener.isFollowUpCheck(result);
        } else {
            listener.onHostChecked(result);
        }

        // Clearing both references after delivery lets the listener and context be released even
        // while the task object lives on.
        listener = null;
        context = null;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return checkHost(java.util.Arrays.copyOf(objects, objects.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((Integer) result);
    }
}
