/*
 * Starts QR scanning for widget actions and delivers each scanned code to the tertiary handlers in
 * WidgetChangeRegistry. START tears down any existing QrService and creates a new one. It applies
 * the start options, such as the torch flag and a trigger action, and then either starts the
 * service or, when an emulator widget is given, reads the code from the emulator's text field
 * after a delay. Codes from the real service arrive through the callback built by createCallback.
 * The service stays in the shared timer variables map until stopQrService removes it.
 */
package app.auth;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.GnQrEmulator;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

import app.actions.WidgetActions;
import listeners.AsyncResultListener;
import app.log.AppLogger;
import app.log.AppLogger.LogGroup;
import app.actionmodel.Action2;
import app.service.BaseService;

/**
 * Handles QR parameters against one QrService stored under ServiceType.QR in a null-keyed map.
 * Tertiary handlers receive the scanned codes.
 */
public class QrActions {

    private static final String logTag = "QrActions";

    // region Nested type: QrParameter
    public enum QrParameter {
        START("start"),
        STOP("stop"),
        AUTOTORCH("autoEnableTorch"),
        TRIGGER("triggerActionSet");

        private final String key;

        QrParameter(String key) {
            this.key = key;
        }

        public static QrParameter fromKey(String key) {
            for (QrParameter param : values()) {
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
     * Pairs a view id with an Action2. The service callback fires it only while that view is
     * current.
     */
    private AbstractMap.SimpleEntry triggerAction = null;

    /**
     * parameters holds every key that came with the start, including start itself. Each key is
     * applied to the new service before it runs.
     */
    static public void execute(final View view, final WidgetActions actions, final Map<String, String> parameters, QrParameter parameterCase, GnQrEmulator emulator) {
        final QrService service;

        switch (parameterCase) {
            case START:
                // only one QR service may run at a time, so stop any previous one first
                stopQrService();
                // stopQrService has just removed the QR entry and cleared the tertiary handlers,
                // so this builds a fresh service with a new callback.
                service = getOrCreateQrService(view, actions);
                if (!service.isStarted()) {
                    ((LayoutActivity) StorageManager.getInstance().getCurrentActivity()).setQrService(getOrCreateQrService(view, actions));
                    //parse the parameters that were used with the start.
                    for (Map.Entry<String, String> entry : parameters.entrySet()) {

                        // Any unknown key aborts the whole start: the new service is stopped and
                        // removed, and nothing is started.
                        QrParameter parameter = QrParameter.fromKey(entry.getKey());
                        if (parameter == null) {
                            AppLogger.log(LogGroup.ACTION, logTag, "Parameter not found");
                            stopQrService();
                            return;
                        }
                        //parse the parameters & set them before starting the actual service
                        switch (parameter) {
                            case AUTOTORCH:
                                // Only the exact text "true" turns the torch on.
                                if (entry.getValue().equals("true")) {
                                    service.setTorchEnabled(true);
                                }
                                break;
                            case START:
                                break;
                            case STOP:
                                break;
                            case TRIGGER:
                                //get the argument object made of screen call action
                                String screen = entry.getValue().split(",")[0];
                                String action = entry.getValue().split(",")[1];

                                // For "home,refresh" the action value is "home,refresh". A value
                                // without a comma throws ArrayIndexOutOfBoundsException.
                                Action2 obrolioAction = new Action2();
                                obrolioAction.setName("gn:act_trigger");
                                obrolioAction.setValue(screen + "," + action);

                                // The action is stored as the service's result entry, keyed by the
                                // current view id, and the emulator path below reads it back.
                                service.setResult(new AbstractMap.SimpleEntry(Integer.valueOf(((LayoutActivity) StorageManager.getInstance().getCurrentActivity()).getCurrentViewId()), obrolioAction));

                                break;
                        }
                    }
                    // with an emulator the code is taken from its text field instead of starting the service
                    if (emulator != null) {
                        // wait 100 ms before reading the emulator's code
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                // Every tertiary handler gets the trimmed emulator text, and the
                                // field is emptied afterwards.
                                for (Map.Entry<GnWidgetDataChanges, QrActions> entry : WidgetChangeRegistry.getInstance().getTertiaryHandlers().entrySet()) {
                                    DtText value = new DtText();
                                    value = new DtText(emulator.getEditText().getText().toString().trim());
                                    entry.getKey().setData(value);
                                }
                                emulator.getEditText().setText("");

                                // If the QR entry was removed in the meantime, getQrService
                                // creates a new service with no result entry and nothing fires.
                                // Otherwise the stored action runs when its view id equals the
                                // current one.
                                if (QrActions.getQrService(view, actions).getResult() != null && (int) QrActions.getQrService(view, actions).getResult().getKey() == ((LayoutActivity) StorageManager.getInstance().getCurrentActivity()).getCurrentViewId()) {
                                    actions.triggerAction((Action2) getQrService(view, actions).getResult().getValue(), view);
                                }
                            }
                        }, 100);

                    } else {
                        // Without an emulator, codes arrive later through the callback from
                        // createCallback.
                        service.start();
                    }
                } else {
                    AppLogger.log(LogGroup.SERVICE, logTag, "QR service already working, ignoring START parameter.");
                }
                break;
            case STOP:
                break;
            default:
        }
    }

    /**
     * Gives every tertiary handler the string stored under "QR" in the result bundle. It then
     * fires that handler's own trigger when the handler's view id matches the current view.
     */
    private static AsyncResultListener createCallback(final View view, final WidgetActions actions) {
        return new AsyncResultListener() {
            @Override
            public void processFinish(Bundle bundle) {
                for (Map.Entry<GnWidgetDataChanges, QrActions> entry : WidgetChangeRegistry.getInstance().getTertiaryHandlers().entrySet()) {
                    QrActions qrAction = entry.getValue();
                    DtText value = new DtText();
                    value = new DtText(bundle.getString("QR"));
                    entry.getKey().setData(value);

                    if(qrAction.getTriggerAction() != null && (int) qrAction.getTriggerAction().getKey() == ((LayoutActivity) StorageManager.getInstance().getCurrentActivity()).getCurrentViewId()) {
                        actions.triggerAction((Action2) qrAction.getTriggerAction().getValue(), view);
                    }
                }
            }
        };
    }

    /**
     * Never returns null, because a missing service is created with this view and these actions
     * for its callback.
     */
    static QrService getQrService(View view, WidgetActions actions)
    {
        return getOrCreateQrService(view, actions);
    }

    /**
     * Throws NullPointerException when the timer variables or the QR entry are missing.
     */
    private static QrService getExistingQrService() {
        Map map = (Map) WidgetChangeRegistry.getInstance().getTimerVariables().get(WidgetActions.ServiceType.QR);
        return (QrService) map.get(null);
    }

    /**
     * Lazily creates the timer variables map and a QrService under ServiceType.QR, then reads the
     * service back through getExistingQrService.
     */
    private static QrService getOrCreateQrService(View view, WidgetActions actions) {

        if (WidgetChangeRegistry.getInstance().getTimerVariables() == null) {
            AppLogger.log(LogGroup.SERVICE, logTag, "Currently no services are running, instancing services.");
            WidgetChangeRegistry.getInstance().setTimerVariables(new HashMap<>());
        }

        if (WidgetChangeRegistry.getInstance().getTimerVariables().get(WidgetActions.ServiceType.QR) == null) {

            QrService serviceBinder = new QrService(StorageManager.getInstance().getCurrentActivity(), "qrcode", 1, createCallback(view, actions));

            HashMap map = new HashMap<>();
            map.put(null, serviceBinder);
            WidgetChangeRegistry.getInstance().getTimerVariables().put(WidgetActions.ServiceType.QR, map);

        }

        return getExistingQrService();
    }

    /**
     * Does nothing when no QR entry exists. Otherwise it stops and resets the service, clears the
     * tertiary handlers and removes the entry.
     */
    private static void stopQrService() {
        if (WidgetChangeRegistry.getInstance().getTimerVariables() != null && WidgetChangeRegistry.getInstance().getTimerVariables().get(WidgetActions.ServiceType.QR) != null) {
            final BaseService service = (QrService) ((Map) WidgetChangeRegistry.getInstance().getTimerVariables().get(WidgetActions.ServiceType.QR)).get(null);
            service.stop();
            service.reset();
            WidgetChangeRegistry.getInstance().getTertiaryHandlers().clear();
            WidgetChangeRegistry.getInstance().getTimerVariables().remove(WidgetActions.ServiceType.QR);
            AppLogger.log(LogGroup.SERVICE, logTag, "QR service stopped and all listeners cleared.");
        }
    }

    public AbstractMap.SimpleEntry getTriggerAction() {
        return triggerAction;
    }

    public void setTriggerAction(AbstractMap.SimpleEntry action) {
        this.triggerAction = action;
    }
}
