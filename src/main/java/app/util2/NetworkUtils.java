package app.util2;

import android.net.ConnectivityManager;

import com.obrolio.ObrolioLauncherApplication;

import app.log.AppLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public abstract class NetworkUtils {
    private static final String TAG = "NetworkUtils";

    /**
     * True only when an active network exists and reports itself connected. The info is fetched
     * twice, so a network lost in between makes the second call return null. That exception is
     * caught, printed and gives false.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) ObrolioLauncherApplication.getInstance().getApplicationContext().getSystemService("connectivity");
        if (connectivityManager.getActiveNetworkInfo() != null) {
            try {
                return connectivityManager.getActiveNetworkInfo().isConnected();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Resolves host and opens a TCP connection to port, giving up after 20000 ms (20 s). Name
     * resolution is outside that timeout. The call blocks. The socket is closed on both success
     * and failure, and failures are logged and give false.
     */
    public static boolean canReachHost(String host, int port) {
        Socket socket = null;
        try {
            InetSocketAddress inetSocketAddress = new InetSocketAddress(InetAddress.getByName(host), port);
            socket = new Socket();
            socket.connect(inetSocketAddress, 20000);
            return true;
        } catch (Exception e) {
            AppLogger.log(AppLogger.LogGroup.CONNECTION, TAG, "1. NetworkUtils ERROR: " + host + " | " + e.getMessage() + "\n" + (e.getCause() != null ? e.getCause().toString() : ""));
            e.printStackTrace();
            return false;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e2) {
                    AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "2. NetworkUtils ERROR: " + host.toString() + " | " + e2.getMessage() + "\n" + (e2.getCause() != null ? e2.getCause().toString() : ""));
                }
            }
        }
    }
}
