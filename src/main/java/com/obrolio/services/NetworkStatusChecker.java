/*
 * Builds and stores network status reports for the launcher, both on a five-minute timer and
 * shortly after connectivity or airplane-mode events. Events from a broadcast receiver and from a
 * ConnectivityManager callback all go through the shared static ConnectivityHandler. The handler
 * debounces them and runs reportStatus on a background thread. reportStatus reads radio, roaming,
 * airplane and SIM state from system services, probes a public host and the current user's
 * replication server, and writes a CONNECTED or DISCONNECTED row through NetworkStatusDao. The
 * static last* fields carry the previous report's values, so the next report can show transitions
 * and relabel user-driven changes.
 */
package com.obrolio.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.storage.StorageManager;

import app.resources.cache.ResourceManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import app.database.schema.NetworkStatus;
import app.database.schema.NetworkStatusDao;

import app.util2.ShortcutHelper;

import launcher.LauncherUrls;

/**
 * Registered at runtime by startMonitoring for airplane-mode broadcasts. The same instance also
 * owns the network callback, while the handler and the remembered states are static and shared by
 * every instance.
 */
public class NetworkStatusChecker extends BroadcastReceiver {

    /**
     * Created during class initialization with the no-argument Handler constructor, so it posts to
     * the looper of whichever thread first loads this class.
     */
    static ConnectivityHandler handler = new ConnectivityHandler();
    /**
     * Each last* value is null until the first report is built; while a value is null, no
     * transition arrow is shown and hasStateChanged ignores that setting.
     */
    static Boolean lastMobileDataEnabled = null;
    static Boolean lastMobileConnected = null;
    static Boolean lastWifiEnabled = null;
    static Boolean lastWifiConnected = null;
    static Boolean lastAirplaneMode = null;
    static Boolean lastRoaming = null;
    static Boolean lastDataRoaming = null;

    /**
     * Kept so registerNetworkCallback can unregister the previous callback before adding a new
     * one, and so stopMonitoring can remove it.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Package-level entry point used by the handler's worker thread; it only delegates to the
     * private reportStatus.
     */
    static void reportStatusNow(NetworkStatus.EventType trigger) {
        reportStatus(trigger);
    }

    /**
     * Assembles a multi-line localized report from format strings, one line per setting, and as a
     * side effect stores the current values into the last* fields. The error, if any, is
     * upper-cased into the server connection line; a null error yields the active label.
     */
    private static String buildReport(String error) {

        String report = "";

        report += String.format(

                ResourceManager.getInstance().getStringForApp("@string/$networkStatusReportServerConnection"),
                ((error != null) ? error.toUpperCase() : ResourceManager.getInstance().getStringForApp("@string/$networkStatusActive")) + "\n");

        // MOBILE MODULE //

        String status = isMobileDataEnabled()? ResourceManager.getInstance().getStringForApp("@string/$networkStatusActive") : ResourceManager.getInstance().getStringForApp("@string/$networkStatusInActive");

        // lastMobileDataEnabled is a Boolean and isMobileDataEnabled returns a primitive, so this
        // != unboxes it and compares values. Example: if data was on at the previous report and is
        // off now, the line reads the active label, then " -> ", then the inactive label.
        if (lastMobileDataEnabled != null && lastMobileDataEnabled != isMobileDataEnabled()) {

            status = (lastMobileDataEnabled ? ResourceManager.getInstance().getStringForApp("@string/$networkStatusActive") : ResourceManager.getInstance().getStringForApp("@string/$networkStatusInActive")) + " -> " + status;

        }

        report += String.format(ResourceManager.getInstance().getStringForApp("@string/$networkStatusReportMobileModule"), status + "\n");

        status = isMobileConnected() ? ResourceManager.getInstance().getStringForApp("@string/$networkStatusActive") : ResourceManager.getInstance().getStringForApp("@string/$networkStatusInActive");

        if (lastMobileConnected != null && lastMobileConnected != isMobileConnected()) {

            status = (lastMobileConnected ? ResourceManager.getInstance().getStringForApp("@string/$networkStatusActive") : ResourceManager.getInstance().getStringForApp("@string/$networkStatusInActive")) + " -> " + status;

        }

        report += String.format(ResourceManager.getInstance().getStringForApp("@string/$networkStatusReportMobileConnection"), status + "\n");

        // WIFI MODULE //

        status = isWifiEnabled() ? ResourceManager.getInstance().getStringForApp("@string/$networkStatusActive") : ResourceManager.getInstance().getStringForApp("@string/$networkStatusInActive");

        if (lastWifiEnabled != null && lastWifiEnabled != isWifiEnabled()) {

            status = (lastWifiEnabled ? ResourceManager.getInstance().getStringForApp("@string/$networkStatusActive") : ResourceManager.getInstance().getStringForApp("@string/$networkStatusInActive")) + " -> " + status;

        }

        report += String.format(ResourceManager.getInstance().getStringForApp("@string/$networkStatusReportWiFiModule"), status + "\n");

        status = isWifiConnected() ? ResourceManager.getInstance().getStringForApp("@string/$networkStatusActive") : ResourceManager.getInstance().getStringForApp("@string/$networkStatusInActive");

        if (lastWifiConnected != null && lastWifiConnected != isWifiConnected()) {

            status = (lastWifiConnected ? ResourceManager.getInstance().getStringForApp("@string/$networkStatusActive") : ResourceManager.getInstance().getStringForApp("@string/$networkStatusInActive")) + " -> " + status;

        }

        report += String.format(ResourceManager.getInstance().getStringForApp("@string/$networkStatusReportWiFiConnection"), status + "\n");

        // ROAMING NETWORK //

        status = isRoaming() ? ResourceManager.getInstance().getStringForApp("@string/$networkStatusActive") : ResourceManager.getInstance().getStringForApp("@string/$networkStatusInActive");

        if (lastRoaming != null && lastRoaming != isRoaming()) {

            status = (lastRoaming ? ResourceManager.getInstance().getStringForApp("@string/$networkStatusActive") : ResourceManager.getInstance().getStringForApp("@string/$networkStatusInActive")) + " -> " + status;

        }

        report += String.format(ResourceManager.getInstance().getStringForApp("@string/$networkStatusReportRoamingNetwork"), status + "\n");

        // ROAMING NETWORK CONNECTION //

        status = isDataRoaming() ? ResourceManager.getInstance().getStringForApp("@string/$networkStatusActive") : ResourceManager.getInstance().getStringForApp("@string/$networkStatusInActive");

        if (lastDataRoaming != null && lastDataRoaming != isDataRoaming()) {

            status = (lastDataRoaming ? ResourceManager.getInstance().getStringForApp("@string/$networkStatusActive") : ResourceManager.getInstance().getStringForApp("@string/$networkStatusInActive")) + " -> " + status;

        }

        report += String.format(ResourceManager.getInstance().getStringForApp("@string/$networkStatusReportRoamingNetworkConnection"), status + "\n");

        // AIRPLANE MODE //

        status = isAirplaneModeOn() ? ResourceManager.getInstance().getStringForApp("@string/$networkStatusActive") : ResourceManager.getInstance().getStringForApp("@string/$networkStatusInActive");

        if (lastAirplaneMode != null && lastAirplaneMode != isAirplaneModeOn()) {

            status = (lastAirplaneMode ? ResourceManager.getInstance().getStringForApp("@string/$networkStatusActive") : ResourceManager.getInstance().getStringForApp("@string/$networkStatusInActive")) + " -> " + status;

        }

        report += String.format(ResourceManager.getInstance().getStringForApp("@string/$networkStatusReportAirplaneMode"), status + "\n");

        // SIM CARD //

        status = ResourceManager.getInstance().getStringForApp("@string/$networkStatusActive");

        // status starts as the active label, so any SIM state not listed below is reported as
        // active.
        switch (getSimState()) {

            case TelephonyManager.SIM_STATE_READY: {
                status = ResourceManager.getInstance().getStringForApp("@string/$networkStatusActive");
                break;

            }
            case TelephonyManager.SIM_STATE_ABSENT: {
                status = ResourceManager.getInstance().getStringForApp("@string/$networkStatusErrorSimMissing");
                break;
            }
            case TelephonyManager.SIM_STATE_PIN_REQUIRED: {
                status = ResourceManager.getInstance().getStringForApp("@string/$networkStatusErrorSimPinRequired");
                break;

            }
            case TelephonyManager.SIM_STATE_PUK_REQUIRED: {
                status = ResourceManager.getInstance().getStringForApp("@string/$networkStatusErrorSimPukRequired");
                break;

            }
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED: {
                status = ResourceManager.getInstance().getStringForApp("@string/$networkStatusErrorSimNetworkLocked");
                break;

            }
            case TelephonyManager.SIM_STATE_UNKNOWN: {
                status = ResourceManager.getInstance().getStringForApp("@string/$networkStatusErrorSimUnknownError");
                break;

            }

            case TelephonyManager.SIM_STATE_NOT_READY: {
                status = ResourceManager.getInstance().getStringForApp("@string/$networkStatusErrorSimNotReady");
                break;

            }
            case TelephonyManager.SIM_STATE_PERM_DISABLED: {
                status = ResourceManager.getInstance().getStringForApp("@string/$networkStatusErrorSimPermanentlyDisabled");
                break;

            }
            case TelephonyManager.SIM_STATE_CARD_IO_ERROR: {
                status = ResourceManager.getInstance().getStringForApp("@string/$networkStatusErrorSimIoError");
                break;

            }
            case TelephonyManager.SIM_STATE_CARD_RESTRICTED: {
                status = ResourceManager.getInstance().getStringForApp("@string/$networkStatusErrorSimRestricted");
                break;

            }
        }

        // Unlike the other lines, the SIM line gets no trailing newline because it comes last.
        report += String.format(ResourceManager.getInstance().getStringForApp("@string/$networkStatusReportSimState"), status);

        // SAVE STATUS //

        lastMobileDataEnabled = isMobileDataEnabled();
        // These assignments must follow all the comparisons above. reportStatus also relies on
        // hasStateChanged reading these fields before buildReport overwrites them.
        lastMobileConnected = isMobileConnected();
        lastWifiEnabled = isWifiEnabled();
        lastWifiConnected = isWifiConnected();
        lastAirplaneMode = isAirplaneModeOn();
        lastRoaming = isRoaming();
        lastDataRoaming = isDataRoaming();

        return report;
    }

    /**
     * Runs the checks in a fixed order: first hasStateChanged, while the last* fields still hold
     * the previous report, then the connection probes, then buildReport, which overwrites those
     * fields. Any exception, such as a missing system service, is printed and no row is written.
     */
    private static void reportStatus(NetworkStatus.EventType trigger) {


        try {

            // If airplane mode, mobile data or Wi-Fi was toggled since the last report, the
            // caller's trigger (TIME or CONNECTIVITY_CHANGE) is replaced by USER.
            if (hasStateChanged()) {

                trigger = NetworkStatus.EventType.USER;
            }

            boolean connectionLost = isConnectionLost();

            String error = getConnectionError();

            String report = buildReport(error);

            // A row counts as disconnected when either the local radio state says the link is down
            // or a probe produced an error message. Both must pass for CONNECTED.
            if (connectionLost || error != null) {

                NetworkStatusDao.insertStatus(trigger, report, NetworkStatus.ConnectionStatus.DISCONNECTED);

            } else {

                NetworkStatusDao.insertStatus(trigger, report, NetworkStatus.ConnectionStatus.CONNECTED);

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Returns one of the TelephonyManager.SIM_STATE_* constants; both the report and
     * isConnectionLost use it.
     */
    private static int getSimState() {

        TelephonyManager telephonyManager = (TelephonyManager) ObrolioLauncherApplication.activeInstance.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager.getSimState();
    }

    /**
     * Returns a localized error message for the first failing probe, or null when every probe that
     * applies passes. The public-host ping always runs. The server checks run only when the
     * current activity is a LayoutActivity whose user has replication details.
     */
    private static String getConnectionError() {

        String host;

        //Release environment connection check
        host = LauncherUrls.myUrls.get("release").getBaseUrl().split("//")[1].replace("/", "");

        // A failed ping to the fixed public host returns at once, so the replication server is not
        // probed at all.
        if (!pingHost("www.google.com")) {

            return ResourceManager.getInstance().getStringForApp("@string/$networkStatusErrorGoogleInactive");

        }

        //Projects connection check
        if (StorageManager.getInstance().getCurrentActivity() != null && StorageManager.getInstance().getCurrentActivity() instanceof LayoutActivity) {

            LayoutActivity currentLayoutActivity = (LayoutActivity) StorageManager.getInstance().getCurrentActivity();

            AgUserAndroid mAgUserAndroid = currentLayoutActivity.getAgUser();

            if (mAgUserAndroid != null && mAgUserAndroid.getReplicationDetails() != null) {

                String[] replicationHost = mAgUserAndroid.getReplicationDetails().getUrl().split("/");

                if (replicationHost != null) {

                    host = replicationHost[2].split(":")[0];

                    // An explicit port after ":" wins. Otherwise "https:" maps to 443 and any
                    // other scheme to 80. Example: a scheme of "https:" with index 2 holding only
                    // a host name gives port 443.
                    int port = replicationHost[2].contains(":") ? Integer.parseInt(replicationHost[2].split(":")[1]) : ("https:".equalsIgnoreCase(replicationHost[0]) ? 443 : 80);

                    // The server is reported down only when both the ping and a TCP connect on
                    // port 80 fail. If either succeeds, the code moves on to the port check.
                    if (!pingHost(host) && !canConnectToPort(host, 80)) {

                        return String.format(ResourceManager.getInstance().getStringForApp("@string/$networkStatusErrorServerInactive"), host);

                    } else if (!canConnectToPort(host, port) && !canConnectToPort(host, 80)) {

                        // Reached when the host answered but neither the replication port nor port
                        // 80 accepted a connection; the message names both host and port.
                        return String.format(ResourceManager.getInstance().getStringForApp("@string/$networkStatusErrorConnectionInactive"), host + ":" + port);

                    }

                }

            }

        }

        return null;
    }

    /**
     * Any nonzero value of the airplane-mode setting counts as on; a missing setting defaults to
     * 0, meaning off.
     */
    private static boolean isAirplaneModeOn() {

        return Settings.System.getInt(ObrolioLauncherApplication.activeInstance.getApplicationContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

    }

    /**
     * True only when the active network is roaming and the data-roaming setting equals 1. Any
     * exception while reading the setting leaves the result false.
     */
    public static boolean isDataRoaming() {

        boolean isRoaming = false;

        try {

            if (isRoaming()) {

                isRoaming = Settings.Global.getInt(ObrolioLauncherApplication.activeInstance.getApplicationContext().getContentResolver(), Settings.Global.DATA_ROAMING, 0) == 1;

            }

        } catch (Exception e) {

        }

        return isRoaming;

    }

    /**
     * Decides from local state alone, without network probes, whether the device has no usable
     * link. It counts as lost when Wi-Fi and mobile data are both off, or when Wi-Fi is enabled
     * but unconnected and mobile data is off. When Wi-Fi provides no connection and mobile data is
     * on but not connected, it counts as lost only if the SIM is not ready, or if the device is
     * roaming with data roaming disabled.
     */
    private static boolean isConnectionLost() {

        if (!isMobileDataEnabled() && !isWifiEnabled()) {

            return true;

        } else if (!isMobileDataEnabled() && isWifiEnabled() && !isWifiConnected()) {

            return true;

        } else if (!isWifiEnabled() || isWifiEnabled() && !isWifiConnected()) {

            // The condition above reads as "Wi-Fi off, or Wi-Fi on and unconnected", because &&
            // binds tighter than ||. Example: Wi-Fi off, mobile data on but not connected, SIM
            // ready, not roaming. Neither inner test matches, so the method returns false.
            if (isMobileDataEnabled() && !isMobileConnected()) {

                if (getSimState() != TelephonyManager.SIM_STATE_READY) {

                    return true;

                } else {

                    if (isRoaming() && !isDataRoaming()) {

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Checks only the active network, so this returns false when Wi-Fi is the active network. It
     * also returns false whenever the mobile data setting is off.
     */
    private static boolean isMobileConnected() {

        boolean isMobileConnected = false;

        if (isMobileDataEnabled()) {

            ConnectivityManager cm = (ConnectivityManager)

                    ObrolioLauncherApplication.activeInstance.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo network = cm.getActiveNetworkInfo();

            if (network != null && network.getType() == ConnectivityManager.TYPE_MOBILE && network.isConnected()) {

                isMobileConnected = true;

            }

        }

        return isMobileConnected;
    }

    /**
     * Reads the global "mobile_data" setting. Only the value 1 counts as enabled, and a missing
     * setting defaults to 0.
     */
    private static boolean isMobileDataEnabled() {

        return Settings.Global.getInt(ObrolioLauncherApplication.activeInstance.getApplicationContext().getContentResolver(), "mobile_data", 0) == 1;

    }

    /**
     * Runs the system ping binary with a single packet and treats exit code 0 as reachable.
     * waitFor blocks the calling thread until ping exits, so the callers here run it on a worker
     * thread. Any exception, including an interrupt, is printed and yields false, and the process
     * is destroyed in every case.
     */
    private static boolean pingHost(String host) {

        boolean success = false;
        Runtime runtime = Runtime.getRuntime();
        Process ping = null;

        try

        {

            ping = runtime.exec("/system/bin/ping -c 1 " + host);

            int exitValue = ping.waitFor();

            if (exitValue == 0) {

                success = true;

            }

        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            if (ping != null) {

                ping.destroy();

            }

        }

        return success;

    }

    /**
     * Reports the roaming flag of the active network only; with no active network, the device is
     * treated as not roaming.
     */
    private static boolean isRoaming() {

        ConnectivityManager cm = (ConnectivityManager)

                ObrolioLauncherApplication.activeInstance.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = cm.getActiveNetworkInfo();

        if (info != null) {

            return info.isRoaming();

        }

        return false;
    }

    /**
     * Attempts a plain TCP connect with a two-second timeout and closes the socket on success. Any
     * IOException, including a timeout or an unresolvable host, yields false.
     */
    private static boolean canConnectToPort(String host, int port) {

        boolean success = false;

        try {

            InetSocketAddress socketAddress = new InetSocketAddress(host, port);

            Socket sock = new Socket();

            int timeoutMs = 2000;

            sock.connect(socketAddress, timeoutMs);

            sock.close();

            success = true;

        } catch (IOException e) {

        }

        return success;

    }

    /**
     * Compares only airplane mode, mobile data and Wi-Fi enablement against the previous report;
     * changes in connection, roaming or SIM state do not count. Returns false before the first
     * report, because the fields are still null.
     */
    private static boolean hasStateChanged() {

        if (lastAirplaneMode != null && lastAirplaneMode != isAirplaneModeOn()) {

            return true;

        }

        if (lastMobileDataEnabled != null && lastMobileDataEnabled != isMobileDataEnabled()) {

            return true;

        }

        if (lastWifiEnabled != null && lastWifiEnabled != isWifiEnabled()) {

            return true;

        }

        return false;

    }

    private static boolean isWifiConnected() {

        ConnectivityManager cm = (ConnectivityManager)

                ObrolioLauncherApplication.activeInstance.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Looks up the Wi-Fi network info by type, not through the active network as
        // isMobileConnected does.
        NetworkInfo activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return activeNetwork.isConnected();

    }

    /**
     * Reflects the Wi-Fi radio toggle, not whether an access point is joined; isWifiConnected
     * covers that.
     */
    private static boolean isWifiEnabled() {

        WifiManager wifiManager = (WifiManager) ObrolioLauncherApplication.activeInstance.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        return wifiManager.isWifiEnabled();

    }

    /**
     * Debounces status checks: every scheduleCheck replaces the pending message, and a running
     * check blocks any overlapping one.
     */
    static class ConnectivityHandler extends Handler {

        /**
         * Set on the handler thread when a check starts, and cleared on the worker thread when it
         * ends.
         */
        boolean running = false;
        NetworkStatus.EventType trigger;

        public void scheduleCheck(long delay, NetworkStatus.EventType trigger) {

            // Removing message 0 first lets a burst of events collapse into one check. Example:
            // three callbacks within 3000 ms leave a single check 3000 ms after the last one,
            // carrying the last trigger.
            removeMessages(0);
            this.trigger = trigger;
            sendMessageDelayed(obtainMessage(0), delay);

        }

        @Override
        public void handleMessage(Message message) {

            // A message that arrives while a check is still running is dropped, not queued; the
            // running check's own reschedule keeps the timer going.
            if (!running) {

                running = true;

                // The probes block on ping and socket connects, so the work runs on a new thread
                // instead of the handler's looper thread.
                new Thread(new Runnable() {

                    @Override

                    public void run() {

                        new Thread(new Runnable() {

                            @Override

                            public void run() {

                                reportStatusNow(ConnectivityHandler.this.trigger);

                                // running is cleared before rescheduling, so the next message is
                                // accepted.
                                running = false;

                                // 5 * 60 * 1000 = 300000 ms, so each finished check queues a TIME
                                // check five minutes later. stopMonitoring removes a pending one,
                                // but a check already in progress still queues its follow-up.
                                scheduleCheck(5 * 60 * 1000, NetworkStatus.EventType.TIME);

                            }

                        }).start();

                    }

                }).start();

            }

        }

    }

    /**
     * Requests networks with cellular or Wi-Fi transport. All five callbacks behave alike: any
     * availability, loss, link or capability change schedules a check 3000 ms later.
     */
    private void registerNetworkCallback() {

        ConnectivityManager cm = (ConnectivityManager)

                ObrolioLauncherApplication.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkRequest.Builder builder = new NetworkRequest.Builder();

        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);

        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

        NetworkRequest networkRequest = builder.build();

        // Unregistering the earlier callback first keeps repeated calls from leaving several
        // callbacks registered.
        if (networkCallback != null) {

            cm.unregisterNetworkCallback(networkCallback);

        }

        networkCallback = new ConnectivityManager.NetworkCallback() {

            @Override
            public void onAvailable(Network network) {

                handler.scheduleCheck(3000, NetworkStatus.EventType.CONNECTIVITY_CHANGE);

            }

            @Override
            public void onLosing(Network network, int maxMsToLive) {

                handler.scheduleCheck(3000, NetworkStatus.EventType.CONNECTIVITY_CHANGE);

            }

            @Override
            public void onLost(Network network) {

                handler.scheduleCheck(3000, NetworkStatus.EventType.CONNECTIVITY_CHANGE);

            }

            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {

                handler.scheduleCheck(3000, NetworkStatus.EventType.CONNECTIVITY_CHANGE);

            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {

                handler.scheduleCheck(3000, NetworkStatus.EventType.CONNECTIVITY_CHANGE);

            }

        };

        // The callback stays registered until a later registerNetworkCallback or stopMonitoring
        // unregisters it.
        cm.requestNetwork(networkRequest, networkCallback);

    }

    /**
     * Fires for the airplane-mode action registered in startMonitoring and, like the network
     * callback, defers the check by 3000 ms.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        handler.scheduleCheck(3000, NetworkStatus.EventType.CONNECTIVITY_CHANGE);

    }

    /**
     * Registers this receiver and the network callback, then schedules an immediate TIME check,
     * which also starts the five-minute cycle.
     */
    public void startMonitoring() {

        IntentFilter filter = new IntentFilter();

        filter.addAction("android.intent.action.AIRPLANE_MODE");

        // From SDK 33, the registerReceiver overload that takes an export flag is used; on older
        // SDKs, the two-argument form is used.
        if (ShortcutHelper.isSdkAtLeast(33)) {

            ObrolioLauncherApplication.activeInstance.getApplicationContext().registerReceiver(this, filter, Context.RECEIVER_EXPORTED);

        } else {

            ObrolioLauncherApplication.activeInstance.getApplicationContext().registerReceiver(this, filter);

        }

        registerNetworkCallback();

        handler.scheduleCheck(0, NetworkStatus.EventType.TIME);

    }

    /**
     * Cancels the pending check and removes both registrations. Exceptions, such as unregistering
     * a receiver that was never registered, are printed rather than thrown.
     */
    public void stopMonitoring() {

        try {

            handler.removeMessages(0);

            if (networkCallback != null) {

                ((ConnectivityManager) ObrolioLauncherApplication.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);

                networkCallback = null;

            }

            // Runs after the callback is removed, so if this throws, the callback is still gone.
            ObrolioLauncherApplication.activeInstance.getApplicationContext().unregisterReceiver(this);

        } catch (Exception e) {

            e.printStackTrace();

        }

    }
}
