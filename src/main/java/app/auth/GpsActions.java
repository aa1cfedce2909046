/*
 * Turns GPS parameters from widget actions into calls on one LocationTracker, which is created on
 * first use and kept in WidgetChangeRegistry's timer variables. execute dispatches on the
 * parameter. Most cases fetch or create the tracker and set one option, START begins tracking, and
 * STOP ends tracking, clears the primary handlers and drops the registry entry. The tracker's
 * callback, built by createCallback, pushes each location or address result to every primary
 * handler and may fire a trigger action. The same timer variables map also holds the NFC and QR
 * services of the sibling classes.
 */
package app.auth;

import android.os.Bundle;
import android.view.View;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import app.actions.WidgetActions;
import listeners.AsyncResultListener;
import app.log.AppLogger;
import app.log.AppLogger.LogGroup;
import app.actionmodel.Action2;
import app.util2.PreferenceUtils;

/**
 * Routes GPS parameters to one shared LocationTracker. The service is kept in the registry's timer
 * variables under ServiceType.GPS, in a map whose only key is null. Instances carry per-widget
 * settings that the location callback reads.
 */
public class GpsActions {

    private static final String logTag = "GpsActions";

    // region Nested type: GpsParameter
    public enum GpsParameter {
        START("start"),
        STOP("stop"),
        MOCKLOCATION("mockLocation"),
        GPSPRECISION("gpsPrecision"),
        TRIGGER("triggerActionSet"),
        SHOWADDRESS("showAddress"),
        PROVIDERS("providers"),
        FAILOVER("failover"),
        DISABLEMINDISTANCECHECK("disableMinDistanceCheck");

        private final String key;

        GpsParameter(String key) {
            this.key = key;
        }

        public static GpsParameter fromKey(String key) {
            for (GpsParameter param : values()) {
                if (param.getKey().equals(key)) {
                    return param;
                }
            }
            return null;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Pairs an Integer view id with the Action2 to run. The callback runs it only while that view
     * id is the current one.
     */
    private AbstractMap.SimpleEntry triggerAction = null;
    /**
     * When true, the callback gives this handler the address text instead of coordinates.
     */
    private boolean showAddress;

    /**
     * Applies a single parameter, whose raw value is in parameter; the parameters map is not read
     * here. Every case except STOP creates the tracker if needed, so option parameters can arrive
     * before START.
     */
    static public void execute(View view, WidgetActions actions, HashMap<String, String> parameters, GpsParameter parameterCase, String parameter) {
        LocationTracker service;

        switch (parameterCase) {
            case START:
                service = getOrCreateGpsService(view, actions);
                // Tracking is started only when the tracker does not already report GPS as
                // available, so a repeated START is logged and ignored.
                if (!service.isGpsAvailable()) {
                    service.startTracking();
                } else {
                    AppLogger.log(LogGroup.SERVICE, logTag, "GPS service already working, ignoring START parameter.");
                }
                break;
            case STOP:
                // This guard protects getGpsService, which would throw without the registry entry.
                if (!isGpsRunning()) {
                    return;
                }
                getGpsService().stopTracking();
                // Handlers are cleared only if the tracker no longer counts as running after
                // stopTracking.
                if (!isGpsRunning()) {
                    WidgetChangeRegistry.getInstance().getPrimaryHandlers().clear();
                    AppLogger.log(LogGroup.SERVICE, logTag, "GPS service stopped and all listeners cleared.");
                }
                // With the entry removed, the next parameter builds a fresh tracker with a new
                // callback.
                WidgetChangeRegistry.getInstance().getTimerVariables().remove(WidgetActions.ServiceType.GPS);
                break;
            case MOCKLOCATION:
                service = getOrCreateGpsService(view, actions);
                service.setUseMockLocation(true);
                break;
            case GPSPRECISION:
                service = getOrCreateGpsService(view, actions);
                service.setGpsEnabled(true);
                break;
            case TRIGGER:
                // The value is "screen,action". For "home,refresh" the action value becomes
                // "home,refresh" and any text after a second comma is dropped. A value without a
                // comma throws ArrayIndexOutOfBoundsException.
                String screen = parameter.split(",")[0];
                String action = parameter.split(",")[1];

                Action2 obrolioAction = new Action2();
                obrolioAction.setName("gn:act_trigger");
                obrolioAction.setValue(screen + "," + action);

                service = getOrCreateGpsService(view, actions);
                // The entry pairs the current view id with the new action.
                service.setLastEntry(new AbstractMap.SimpleEntry(Integer.valueOf(((LayoutActivity) StorageManager.getInstance().getCurrentActivity()).getCurrentViewId()), obrolioAction));
                break;
            case SHOWADDRESS:
                // Only the exact value "false" turns address lookup off; null or any other value
                // turns it on.
                if (parameter != null && parameter.equals("false")) {
                    service = getOrCreateGpsService(view, actions);
                    service.setAddressLookup(false);
                } else {
                    service = getOrCreateGpsService(view, actions);
                    service.setAddressLookup(true);
                }
                break;

            case PROVIDERS:
                // Each comma field becomes one provider name, so "gps,network" gives two
                // providers.
                String[] args = parameter.split(",");
                //gps providers
                service = getOrCreateGpsService(view, actions);
                service.setProviders(args);
                break;

            case FAILOVER:
                // Expects "sessionId,minTime,minDistance". For example, "s1,5000,10" sets session
                // s1, min time 5000 and min distance 10. Missing fields or non-numeric numbers
                // throw.
                String[] fields = parameter.split(",");
                //gps failover
                service = getOrCreateGpsService(view, actions);
                service.setSessionId(fields[0]);
                service.setMinTime(Integer.parseInt(fields[1]));
                service.setMinDistance(Long.parseLong(fields[2]));
                break;

            case DISABLEMINDISTANCECHECK:
                service = getOrCreateGpsService(view, actions);
                service.setGpsOnly(true);
                break;
        }

    }

    /**
     * Builds the tracker's result listener. view and actions are captured so that a trigger runs
     * against the widget tree that created the tracker.
     */
    private static AsyncResultListener createCallback(final View view, final WidgetActions actions) {

        return new AsyncResultListener() {
            @Override
            public void processFinish(Bundle bundle) {
                DtGps gpsObject;
                GnValue value;

                // Iterates over a copy, so handlers added or removed during setData or a triggered
                // action do not disturb the loop.
                LinkedHashMap<GnWidgetDataChanges, GpsActions> copyOfPrimary = new LinkedHashMap<>(WidgetChangeRegistry.getInstance().getPrimaryHandlers());
                for (Map.Entry<GnWidgetDataChanges, GpsActions> entry : copyOfPrimary.entrySet()) {
                    GpsActions gpsAction = entry.getValue();
                    if (gpsAction.getShowAddress()) {
                        value = new DtText(bundle.getString("ASYNC_ADDRESS"));
                    } else {
                        gpsObject = new DtGps();
                        value = gpsObject;

                        // Both coordinates must be non-empty, and a missing key counts as empty
                        // through the default. A non-numeric value makes Double.valueOf throw
                        // NumberFormatException.
                        if (bundle.getString("ASYNC_LATITUDE", "").equals("") || bundle.getString("ASYNC_LONGITUDE", "").equals("")) {
                            // Do not change widget value result.
                            value = null;
                        } else {
                            gpsObject.setLatitude(Double.valueOf(bundle.getString("ASYNC_LATITUDE")));
                            gpsObject.setLongitude(Double.valueOf(bundle.getString("ASYNC_LONGITUDE")));
                        }
                    }

                    entry.getKey().setData(value);
                    // The trigger check runs per handler, so every handler whose stored view id
                    // equals the current view id fires its own action.
                    if(gpsAction.getTriggerAction() != null && (int) gpsAction.getTriggerAction().getKey() == ((LayoutActivity) StorageManager.getInstance().getCurrentActivity()).getCurrentViewId()) {
                        actions.triggerAction((Action2) gpsAction.getTriggerAction().getValue(), view);
                    }

                }
            }
        };
    }

    /**
     * Requires that the GPS entry exists; otherwise map is null and this throws
     * NullPointerException.
     */
    private static LocationTracker getGpsService()
    {
        Map map = (Map) WidgetChangeRegistry.getInstance().getTimerVariables().get(WidgetActions.ServiceType.GPS);
        return (LocationTracker) map.get(null);
    }

    /**
     * Creates the timer variables map and the GPS entry on demand, then reads the tracker back
     * through getGpsService. The mock flag comes from the PREF_KEY_GPS_MOCK preference, default
     * false, and the provider list starts as just "gps".
     */
    private static LocationTracker getOrCreateGpsService(View view, WidgetActions actions)  {

        if (WidgetChangeRegistry.getInstance().getTimerVariables() == null) {
            AppLogger.log(LogGroup.SERVICE, logTag, "Currently no services are running, instancing services.");
            WidgetChangeRegistry.getInstance().setTimerVariables(new HashMap<>());
        }

        if (WidgetChangeRegistry.getInstance().getTimerVariables().get(WidgetActions.ServiceType.GPS) == null) {

            LocationTracker gpsVariableBinder = new LocationTracker(StorageManager.getInstance().getCurrentActivity(),
                    false,
                    createCallback(view, actions),
                    true,
                    PreferenceUtils.getBoolean("PREF_KEY_GPS_MOCK", Boolean.FALSE),
                    new String[]{"gps"}, null, null, null, false);

            HashMap map = new HashMap<>();
            map.put(null, gpsVariableBinder);
            WidgetChangeRegistry.getInstance().getTimerVariables().put(WidgetActions.ServiceType.GPS, map);

        }

        return getGpsService();
    }

    /**
     * Running means the entry exists and the tracker either reports GPS available or has its
     * useMockLocation flag set. Anything else is logged as not running.
     */
    private static boolean isGpsRunning() {
        if (WidgetChangeRegistry.getInstance().getTimerVariables() != null && WidgetChangeRegistry.getInstance().getTimerVariables().get(WidgetActions.ServiceType.GPS) != null ) {
            if (((LocationTracker) ((Map) WidgetChangeRegistry.getInstance().getTimerVariables().get(WidgetActions.ServiceType.GPS)).get(null)).isGpsAvailable() || ((LocationTracker) ((Map) WidgetChangeRegistry.getInstance().getTimerVariables().get(WidgetActions.ServiceType.GPS)).get(null)).useMockLocation) {
                return true;
            }
        }
        AppLogger.log(LogGroup.SERVICE, logTag, "Service GPS not running");
        return false;
    }

    public AbstractMap.SimpleEntry getTriggerAction() {
        return triggerAction;
    }

    public boolean getShowAddress() {
        return showAddress;
    }

    public void setTriggerAction(AbstractMap.SimpleEntry triggerAction) {
        this.triggerAction = triggerAction;
    }

    public void setShowAddress(boolean value) {
        this.showAddress = value;
    }

    // endregion
}
