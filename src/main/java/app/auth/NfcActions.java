/*
 * Handles NFC parameters from widget actions against one NfcVariableBinder, kept under
 * ServiceType.NFC in WidgetChangeRegistry's timer variables in a map whose only key is null. START
 * checks NFC availability, stops any earlier binder, then builds, starts and registers a new one.
 * That binder's result listener pushes each scan to the secondary handlers and may fire a pending
 * trigger action. Most other cases first require the entry to exist and then set one option on the
 * binder, so they only take effect after START. configureMessages separately fills an NfcService
 * with the app's localized texts.
 */
package app.auth;

import android.view.View;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.android.nfcservice.NfcService;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import java.io.File;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

import app.actions.WidgetActions;
import app.log.AppLogger;
import app.log.AppLogger.LogGroup;
import app.actionmodel.Action2;
import app.nfc.options.AlertType;
import app.nfc.options.NfcSourceType;
import app.nfc.scan.NfcScanResult;
import app.resources.cache.ResourceManager;
import app.security.CryptoHelper;
import app.service.ServiceResult;
import app.service.ServiceResultListener;
import app.service.ServiceResumeListener;
import app.storage.AppDirectories;
import app.util2.NumberUtils2;
import app.util2.PreferenceUtils;
import app.util2.StringHelper;

public class NfcActions {
    private static final String logTag = "NfcActions";

    // region Nested type: NfcParameter

    public enum NfcParameter {

        START("start"),
        STOP("stop"),
        NFCREADINGSINTERVAL("nfcReadingsInterval"),
        TRIGGER("triggerActionSet"),
        SOURCETYPE("sourceType"),
        ALERTTYPE("alertType"),
        REQUIRED("required"),
        SOUNDFILE("soundFile"),
        EMULATORSALLOWED("emulatorsAllowed"),
        NFCWRITE("writeTag"),
        PASSWORD("password"),
        ENCRYPTION("encryption"),
        ERRORS("errorCodes"),
        PROGRESS("progressDialog");

        private final String key;

        NfcParameter(String key) {
            this.key = key;
        }

        public static NfcParameter fromKey(String key) {
            for (NfcParameter param : values()) {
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
     * Read per handler by the result listener. TAGID, the default, yields the tag id; any other
     * type yields the tag content.
     */
    private NfcSourceType sourceType = NfcSourceType.TAGID;

    private AbstractMap.SimpleEntry triggerAction = null;

    /**
     * Each text comes from an app string resource, with Java escape sequences turned into real
     * characters by unescapeJava. A null service is ignored.
     */
    static public void configureMessages(final NfcService service) {
        if (service != null) {
            service.setCancelText(StringEscapeUtils.unescapeJava(ResourceManager.getInstance().getStringForApp("@string/$nfcServiceCancel")));
            service.setAdapterRequiredText(StringEscapeUtils.unescapeJava(ResourceManager.getInstance().getStringForApp("@string/$nfcServiceMsgNfcAdapterRequired")));
            service.setAlertFileText(StringEscapeUtils.unescapeJava(ResourceManager.getInstance().getStringForApp("@string/$nfcServiceMsgNfcAlertFileRequired")));
            service.setAssetTypesText(StringEscapeUtils.unescapeJava(ResourceManager.getInstance().getStringForApp("@string/$nfcServiceMsgNfcSupportedAssetFileTypes")));
            service.setSameTagText(StringEscapeUtils.unescapeJava(ResourceManager.getInstance().getStringForApp("@string/$nfcServiceMsgNoReadIntervalPart1SameTag")));
            service.setPart1Text(StringEscapeUtils.unescapeJava(ResourceManager.getInstance().getStringForApp("@string/$nfcServiceMsgNoReadIntervalPart1")));
            service.setPart2Text(StringEscapeUtils.unescapeJava(ResourceManager.getInstance().getStringForApp("@string/$nfcServiceMsgNoReadIntervalPart2")));
            service.setPart3Text(StringEscapeUtils.unescapeJava(ResourceManager.getInstance().getStringForApp("@string/$nfcServiceMsgNoReadIntervalPart3")));
            service.setSecurityErrorText(StringEscapeUtils.unescapeJava(ResourceManager.getInstance().getStringForApp("@string/$nfcServiceMsgSecurityException")));
            service.setVibrateErrorText(StringEscapeUtils.unescapeJava(ResourceManager.getInstance().getStringForApp("@string/$nfcServiceMsgSecurityExceptionVibrate")));
            service.setExtraText(StringEscapeUtils.unescapeJava(ResourceManager.getInstance().getStringForApp("@string/$nfcServiceMsgServiceNotStarted")));
            service.setOkText(StringEscapeUtils.unescapeJava(ResourceManager.getInstance().getStringForApp("@string/$nfcServiceOk")));
            service.setQuestionText(StringEscapeUtils.unescapeJava(ResourceManager.getInstance().getStringForApp("@string/$nfcServiceQuestion1")));
        }
    }

    /**
     * parameter is the raw value for this case, and parameters is only consulted for the
     * emulatorsAllowed key. All cases except START, REQUIRED and EMULATORSALLOWED return early
     * when no NFC entry exists.
     */
    static public void execute(WidgetActions actions, View view, HashMap<String, String> parameters, NfcParameter parameterCase, String parameter) {

        // Final copies are needed because the anonymous listeners below capture them.
        final WidgetActions local = actions;
        final View localView = view;

        switch (parameterCase) {
            case EMULATORSALLOWED:
                //do nothing
                break;
            case START:
                // If the emulatorsAllowed key is present, checkNfcEnabled is skipped entirely.
                // Otherwise the check's result decides whether any binder is created. Its second
                // argument is the inverse of the PREF_KEY_INPUTS_AUTOMATION preference.
                if (parameters.containsKey(NfcParameter.EMULATORSALLOWED.getKey())
                        || NfcService.checkNfcEnabled(StorageManager.getInstance().getCurrentActivity(), !PreferenceUtils.getBoolean(
                        "PREF_KEY_INPUTS_AUTOMATION", Boolean.FALSE))) {
                    if (WidgetChangeRegistry.getInstance().getTimerVariables() == null) {
                        AppLogger.log(LogGroup.SERVICE, logTag, "Currently no services are running, instancing services.");
                        WidgetChangeRegistry.getInstance().setTimerVariables(new HashMap<>());
                    }
                    // A binder from an earlier START is stopped before it is replaced.
                    if (WidgetChangeRegistry.getInstance().getTimerVariables().get(WidgetActions.ServiceType.NFC) != null) {
                        getNfcService().stop();
                        getNfcService().reset();
                    }
                    // start NFC variable binder...
                    final NfcVariableBinder binder = new NfcVariableBinder(StorageManager.getInstance().getCurrentActivity());
                    // The binder is started before its listeners are attached and before it is put
                    // in the registry.
                    binder.start();
                    binder.addOnResumeListener(new ServiceResumeListener() {
                        @Override
                        public void onServiceOnResume() {
                            // start the service on resume only if was stopped on pause...
                            if (!binder.isStarted()) {
                                binder.start();
                            }
                        }
                    });

                    binder.addResultListener(new ServiceResultListener() {
                        @Override
                        public void onServiceResult(ServiceResult result) {
                            //send the result to all widgets that are waiting for
                            LinkedHashMap<GnWidgetDataChanges, NfcActions> copyOfSecondary = new LinkedHashMap<>(WidgetChangeRegistry.getInstance().getSecondaryHandlers());
                            // The payload is cast to NfcScanResult, and that one scan feeds every
                            // handler.
                            NfcScanResult scanResult = (NfcScanResult) result.getPayload();
                            DtText value = new DtText();

                            for (Map.Entry<GnWidgetDataChanges, NfcActions> entry : copyOfSecondary.entrySet()) {
                                String content;
                                // Each handler chooses between tag id and content by its own
                                // getSourceType().
                                if (entry.getValue().getSourceType() == NfcSourceType.TAGID) {
                                    value = new DtText(scanResult.getTagId());
                                } else {
                                    content = scanResult.getContent();
                                    // The stop-after-read flag, set by the ENCRYPTION case, routes
                                    // content through CryptoHelper decryption; tag ids are never
                                    // decrypted.
                                    if(binder.isStopAfterRead()) {
                                       content = CryptoHelper.INSTANCE.decrypt(scanResult.getContent());
                                    }
                                    value = new DtText(content);
                                }
                                entry.getKey().setData(value);
                            }


                            // The pending entry set by TRIGGER is read from whatever binder is
                            // registered now. Its action fires once per scan, only when its view
                            // id equals the current view id, and only after the activity's
                            // back-pressed flag is cleared.
                            if (getActiveNfcService().getPendingEntry() != null && (int) getActiveNfcService().getPendingEntry().getKey() == ((LayoutActivity) StorageManager.getInstance().getCurrentActivity()).getCurrentViewId()) {
                                ((LayoutActivity) StorageManager.getInstance().getCurrentActivity()).clearBackPressedFlag();
                                local.triggerAction((Action2) getActiveNfcService().getPendingEntry().getValue(), localView);
                            }
                        }
                    });
                    // Each START builds a new binder and overwrites the NFC entry. A binder from
                    // an earlier START was stopped above.
                    HashMap map = new HashMap<>();
                    map.put(null, binder);
                    WidgetChangeRegistry.getInstance().getTimerVariables().put(WidgetActions.ServiceType.NFC, map);
                }
                break;
            case STOP:
                // isNfcRunning only checks that the entry exists, and STOP does not remove it.
                // After STOP, later parameters still reach the stopped binder until a new START
                // replaces it.
                if (!isNfcRunning()) {
                    return;
                }
                // the NFC listening must be stopped even if the activity is not resumed yet
                getNfcService().stop();
                getNfcService().reset();

                // Only when the current screen is a LayoutActivity with an active NFC service is
                // onResumeReceived called on the binder. Any exception there is logged and not
                // rethrown.
                if (StorageManager.getInstance().getCurrentActivity() != null && StorageManager.getInstance().getCurrentActivity() instanceof LayoutActivity && ((LayoutActivity) StorageManager.getInstance().getCurrentActivity()).hasActiveNfcService()) {

                    try {
                        getNfcService().onResumeReceived();
                    } catch (Exception e) {
                        AppLogger.log(LogGroup.EXCEPTION, logTag, "Activity did not resume yet but stopping NFC service came trough. Not true error");
                    }

                }

                // Secondary handlers are dropped only if the binder reports not started after the
                // calls above.
                if (!getNfcService().isStarted()) {
                    WidgetChangeRegistry.getInstance().getSecondaryHandlers().clear();
                    AppLogger.log(LogGroup.SERVICE, logTag, "Nfc service stopped and all listeners cleared.");
                }
                break;

            case NFCREADINGSINTERVAL:
                if (!isNfcRunning()) {
                    return;
                }

                String stringValue;
                stringValue = parameter;
                // Non-decimal values are logged and ignored. For example, "1500" sets a read
                // interval of 1500 ms.
                if (!NumberUtils2.isDecimal(stringValue)) {
                    AppLogger.log(LogGroup.SERVICE, logTag, "Invalid parameter value " + stringValue);
                    return;
                }

                getNfcService().setReadIntervalMs(Integer.valueOf(stringValue));
                break;
            case ALERTTYPE:
                if (!isNfcRunning()) {
                    return;
                }
                if (parameter != null) {
                    // Only "none", "vibrate" and "sound" change the feedback type; null or any
                    // other value leaves it unchanged.
                    switch (parameter) {
                        case "none":
                            getNfcService().setFeedbackType(AlertType.NONE);
                            break;
                        case "vibrate":
                            getNfcService().setFeedbackType(AlertType.VIBRATE);
                            break;
                        case "sound":
                            getNfcService().setFeedbackType(AlertType.SOUND);
                            break;
                    }
                }
                break;
            case TRIGGER:
                if (!isNfcRunning()) {
                    return;
                }
                // The value is "screen,action". For "home,refresh" the action value is
                // "home,refresh". A value without a comma throws ArrayIndexOutOfBoundsException.
                String screen = parameter.split(",")[0];
                String action = parameter.split(",")[1];

                Action2 obrolioAction = new Action2();
                obrolioAction.setName("gn:act_trigger");
                obrolioAction.setValue(screen + "," + action);
                // The entry is stored on the binder, not on this instance, and the result listener
                // reads it back through getActiveNfcService.
                getNfcService().setPendingEntry(new AbstractMap.SimpleEntry(Integer.valueOf(((LayoutActivity) StorageManager.getInstance().getCurrentActivity()).getCurrentViewId()), obrolioAction));
                break;
            case SOURCETYPE:
                if (!isNfcRunning()) {
                    return;
                }
                // This sets the binder's id type, while the result listener above picks tag id or
                // content from each handler's own getSourceType(). Values other than "embedded"
                // and "tagId" are logged and ignored.
                if (parameter != null && parameter.equals("embedded")) {
                    getNfcService().setIdType(NfcSourceType.EMBEDDED);
                } else if (parameter != null && parameter.equals("tagId")) {
                    getNfcService().setIdType(NfcSourceType.TAGID);
                } else {
                    AppLogger.log(LogGroup.SERVICE, logTag, "Invalid parameter value " + parameter);
                }
                break;
            case REQUIRED:

                // skip the NFC check when emulators are allowed
                if (!parameters.containsKey(NfcParameter.EMULATORSALLOWED.getKey())) {
                    // The check's result is not used, and this case works without a registered
                    // binder.
                    NfcService.checkNfcEnabled(StorageManager.getInstance().getCurrentActivity(),
                            !PreferenceUtils.getBoolean("PREF_KEY_INPUTS_AUTOMATION", Boolean.FALSE));
                }

                break;

            case SOUNDFILE:
                if (!isNfcRunning()) {
                    return;
                }
                // The value is a file name resolved inside the assets folder, and the binder
                // receives its absolute path.
                File key = AppDirectories.INSTANCE.getAssetsFolder().getFile(parameter);
                getNfcService().setSoundFile(key.getAbsolutePath());
                break;

            case NFCWRITE:
                if (!isNfcRunning()) {
                    return;
                }
                // Expects "widgetId,behaviour". For example, "tagField,skipRead" sets the widget
                // found under tagField as the write target and turns on setSkipNdef. Without a
                // skipRead field, only the target is set.
                String[] args = parameter.split(",");
                String widgetId = StringHelper.elementAt(args, 0);
                String behaviour = StringHelper.elementAt(args, 1);
                getNfcService().setChanges(WidgetActions.findWidget(null, view, widgetId));
                if (behaviour != null && behaviour.equals("skipRead")) {
                    getNfcService().setSkipNdef(true);
                }
                break;

            case PASSWORD:
                if (!isNfcRunning()) {
                    return;
                }
                // The parameter value is not read; this case only switches write mode on.
                getNfcService().setWriteMode(true);
                break;

            case ENCRYPTION:
                if (!isNfcRunning()) {
                    return;
                }
                // Turning stop-after-read on also enables decryption of content in the result
                // listener above.
                getNfcService().setStopAfterRead(true);
                break;

            case ERRORS:
                if (!isNfcRunning()) {
                    return;
                }
                // Only the first comma field is kept as the last content, and the binder is
                // registered as its own result listener.
                String text = StringHelper.elementAt(parameter.split(","), 0);
                getNfcService().setResultListener(getNfcService());
                getNfcService().setLastContent(text);
                break;

            case PROGRESS:
                if (!isNfcRunning()) {
                    return;
                }
                // The first field is looked up as an app string resource.
                String resourceName = StringHelper.elementAt(parameter.split(","), 0);
                getNfcService().setProgressText(ResourceManager.getInstance().getStringForApp(resourceName));
                break;

            default:
                break;
        }
    }


    /**
     * Throws NullPointerException if the timer variables or the NFC entry are missing. Callers
     * therefore check isNfcRunning or create the entry first.
     */
    private static NfcVariableBinder getNfcService() {
        Map map = (Map) WidgetChangeRegistry.getInstance().getTimerVariables().get(WidgetActions.ServiceType.NFC);
        return (NfcVariableBinder) map.get(null);
    }

    /**
     * Gives package-visible access to the same binder.
     */
    static NfcVariableBinder getActiveNfcService() {
        return getNfcService();
    }

    /**
     * The entry's existence is the only test, so a binder that was stopped still counts as
     * running.
     */
    private static boolean isNfcRunning() {
        if (WidgetChangeRegistry.getInstance().getTimerVariables() == null || WidgetChangeRegistry.getInstance().getTimerVariables().get(WidgetActions.ServiceType.NFC) == null) {
            AppLogger.log(LogGroup.SERVICE, logTag, "Service NFC not running");
            return false;
        }
        return true;
    }

    public NfcSourceType getSourceType() {
        return sourceType;
    }

    public void setTriggerAction(AbstractMap.SimpleEntry triggerAction) {
        this.triggerAction = triggerAction;
    }

    public void setSourceType(NfcSourceType type) {
        this.sourceType = type;
    }

    // endregion
}
