/*
 * Requests Android runtime permissions listed in a settings XML and answers the user's decisions
 * with warning dialogs. checkAndRequestPermissions reads permissions.xml and maps each listed
 * alias to platform permission names. It passes them, with that alias's request code, to
 * requestPermissions, which drops granted ones and asks through the activity held by
 * StorageManager. The system answers later, and the caller passes that answer to
 * handlePermissionResult, which has showPermissionRationale pick a text for the first denied
 * permission. Static flags shared by all calls stop some of those texts from appearing more than
 * once per process.
 */
package app.util2;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.obrolio.R;
import com.obrolio.entities.xml.GnPermission;
import com.obrolio.entities.xml.GnPermissions;
import com.obrolio.storage.StorageManager;

import androidx.core.app.ActivityCompat;
import app.resources.cache.ResourceManager;
import app.storage.AppDirectories;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;
import org.simpleframework.xml.core.Persister;

public abstract class PermissionUtils {
    /**
     * Maps an alias used in permissions.xml to one or more platform permission names, and get
     * returns every name stored under the alias. Only aliases present here add anything to a
     * request. The map is filled once, in the static block below.
     */
    private static final MultiValuedMap permissionAliases = new ArrayListValuedHashMap();
    /**
     * Request code per alias, unmodifiable once the static block has run. An alias whose names are
     * in permissionAliases but that has no code here never triggers a request on its own; its
     * names only ride along with a later alias that has one.
     */
    private static final Map permissionRequestCodes;
    /**
     * Each flag records that a guarded "enable it manually" notice has been shown. This class only
     * ever sets them to true, so a guarded notice appears at most once until the process restarts.
     */
    private static boolean writeStorageNoticeShown = false;
    private static boolean readPhoneStateNoticeShown = false;
    private static boolean getAccountsNoticeShown = false;
    private static boolean locationNoticeShown = false;
    private static boolean callPhoneNoticeShown = false;
    private static boolean cameraQrNoticeShown = false;
    private static boolean postNotificationsNoticeShown = false;

    static {
        // These codes come back through handlePermissionResult and decide which text
        // showPermissionRationale picks. For example, 1023 selects the wording with the "Required"
        // suffix in the CAMERA branches.
        HashMap requestCodes = new HashMap();
        requestCodes.put("Phone", 103);
        requestCodes.put("Camera", 1023);
        permissionRequestCodes = Collections.unmodifiableMap(requestCodes);
        permissionAliases.put("Phone", "android.permission.CALL_PHONE");
        permissionAliases.put("Camera", "android.permission.CAMERA");
    }

    /**
     * Returns true when no request was sent and false when at least one entry triggered a system
     * dialog. A missing or unreadable permissions.xml makes it return true without asking
     * anything.
     */
    public static boolean checkAndRequestPermissions() {
        boolean nothingRequested = true;
        ArrayList permissions = new ArrayList();
        GnPermissions gnPermissions = loadPermissionsXml();
        if (gnPermissions != null) {
            Iterator<GnPermission> it = gnPermissions.getGnPermissionList().iterator();
            while (it.hasNext()) {
                GnPermission gnPermission = it.next();
                // A value in the XML that is not a key of permissionAliases adds no names and is
                // otherwise ignored.
                if (permissionAliases.containsKey(gnPermission.getValue())) {
                    permissions.addAll(permissionAliases.get(gnPermission.getValue()));
                }
                // permissions is not cleared between entries, so each request also carries the
                // permissions gathered for earlier entries. requestPermissions drops the ones
                // already granted.
                if (!permissions.isEmpty() && permissionRequestCodes.containsKey(gnPermission.getValue()) && !requestPermissions(((Integer) permissionRequestCodes.get(gnPermission.getValue())).intValue(), (String[]) permissions.toArray(new String[0]))) {
                    try {
                        // Waits 500 ms after each request that was actually sent before moving on
                        // to the next entry. The calling thread is blocked during that time.
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    nothingRequested = false;
                }
            }
        }
        return nothingRequested;
    }

    /**
     * Returns true when every permission is already granted, or on API 22 and lower, where
     * permissions are granted at install time. Otherwise it asks only for the missing ones under
     * requestCode and returns false. The answer arrives later through handlePermissionResult.
     */
    public static boolean requestPermissions(int requestCode, String[] permissions) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return true;
        }
        // Only the still-missing permissions are sent. For {CALL_PHONE, CAMERA} with CALL_PHONE
        // already granted, only CAMERA is requested.
        ArrayList deniedPermissions = filterDeniedPermissions(permissions);
        if (deniedPermissions.size() <= 0) {
            return true;
        }
        // The cast requires StorageManager to hold an Activity at this moment. The request is
        // asynchronous, so the false returned below means "pending", not "denied".
        ActivityCompat.requestPermissions((Activity) StorageManager.getInstance().getActivity(), (String[]) deniedPermissions.toArray(new String[0]), requestCode);
        return false;
    }

    private static GnPermissions loadPermissionsXml() {
        // Reads permissions.xml from the settings folder with Simple XML's Persister. An absent
        // file and any read or parse error both give null, which checkAndRequestPermissions treats
        // as nothing to request.
        File file = AppDirectories.INSTANCE.getSettingsFolder().getFile("permissions.xml");
        try {
            if (file.exists()) {
                return new Persister().read(GnPermissions.class, file);
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Keeps input order and duplicates. Each check uses StorageManager's current activity as the
     * context, and an empty array gives an empty list.
     */
    public static ArrayList filterDeniedPermissions(String[] permissions) {
        ArrayList deniedPermissions = new ArrayList();
        for (String permission : permissions) {
            if (isPermissionDenied(StorageManager.getInstance().getActivity(), permission)) {
                deniedPermissions.add(permission);
            }
        }
        return deniedPermissions;
    }

    /**
     * True for any result other than PERMISSION_GRANTED.
     */
    public static boolean isPermissionDenied(Context context, String permission) {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Picks the warning text for the permission and its request code. When the system will no longer
     * prompt, the text asks the user to enable the permission in settings. Otherwise an
     * explanation is shown on every denial.
     */
    private static void showPermissionRationale(int requestCode, String permission) {
        // No rationale is to be shown any more: the user has to enable the permission manually
        if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) StorageManager.getInstance().getActivity(), permission)) {
            // This is the manual-enable branch. Most texts here are guarded by a notice flag.
            // RECORD_AUDIO, CAMERA for codes 102, 105 and 1022, and unlisted permissions show
            // their text on every call.
            switch (permission) {
                case "android.permission.POST_NOTIFICATIONS":
                    if (!postNotificationsNoticeShown) {
                        String postNotificationsText = ResourceManager.getInstance().getStringForApp("@string/$msgBoxPermissionManuallyEnablePostNotifications");
                        // A result that still starts with "@string/" is treated as unresolved by
                        // the app's resources, and the bundled Android string resource is used
                        // instead. The same fallback is repeated in the cases below.
                        if (postNotificationsText.startsWith("@string/")) {
                            postNotificationsText = StorageManager.getInstance().getActivity().getString(R.string.msgBoxPermissionManuallyEnableGetAccounts);
                        }
                        DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, postNotificationsText);
                        postNotificationsNoticeShown = true;
                        return;
                    }
                    return;
                case "android.permission.GET_ACCOUNTS":
                    if (!getAccountsNoticeShown) {
                        String getAccountsText = ResourceManager.getInstance().getStringForApp("@string/$msgBoxPermissionManuallyEnableGetAccounts");
                        if (getAccountsText.startsWith("@string/")) {
                            getAccountsText = StorageManager.getInstance().getActivity().getString(R.string.msgBoxPermissionManuallyEnableGetAccounts);
                        }
                        DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, getAccountsText);
                        getAccountsNoticeShown = true;
                        return;
                    }
                    return;
                case "android.permission.READ_PHONE_STATE":
                    if (!readPhoneStateNoticeShown) {
                        String readPhoneStateText = ResourceManager.getInstance().getStringForApp("@string/$msgBoxPermissionManuallyEnableReadPhoneState");
                        if (readPhoneStateText.startsWith("@string/")) {
                            readPhoneStateText = StorageManager.getInstance().getActivity().getString(R.string.msgBoxPermissionManuallyEnableReadPhoneState);
                        }
                        DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, readPhoneStateText);
                        readPhoneStateNoticeShown = true;
                        return;
                    }
                    return;
                case "android.permission.RECORD_AUDIO":
                    // Only request codes 104 and 105 have a microphone text, so any other code
                    // leaves a RECORD_AUDIO denial without a dialog.
                    if (requestCode != 104) {
                        if (requestCode == 105) {
                            DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxPermissionManuallyEnableMicrophoneVideo"));
                            return;
                        }
                        return;
                    } else {
                        DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxPermissionManuallyEnableMicrophoneAudio"));
                        return;
                    }
                case "android.permission.CALL_PHONE":
                    if (!callPhoneNoticeShown) {
                        DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxPermissionManuallyEnablePhone"));
                        callPhoneNoticeShown = true;
                        return;
                    }
                    return;
                case "android.permission.BLUETOOTH_CONNECT":
                case "android.permission.BLUETOOTH_SCAN":
                    // On API 30 (R) and below, a denied Bluetooth runtime permission brings no
                    // dialog at all.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                        return;
                    }
                    if (!locationNoticeShown) {
                        String bluetoothText = ResourceManager.getInstance().getStringForApp("@string/$msgBoxPermissionManuallyEnableBluetooth");
                        if (bluetoothText.startsWith("@string/")) {
                            bluetoothText = StorageManager.getInstance().getActivity().getString(R.string.msgBoxPermissionManuallyEnableBluetooth);
                        }
                        DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, bluetoothText);
                        locationNoticeShown = true;
                        return;
                    }
                    return;
                case "android.permission.ACCESS_FINE_LOCATION":
                case "android.permission.ACCESS_COARSE_LOCATION":
                    if (locationNoticeShown) {
                        return;
                    }
                    String locationText = ResourceManager.getInstance().getStringForApp("@string/$msgBoxPermissionManuallyEnableLocation");
                    if (locationText.startsWith("@string/")) {
                        locationText = StorageManager.getInstance().getActivity().getString(R.string.msgBoxPermissionManuallyEnableLocation);
                    }
                    DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, locationText);
                    locationNoticeShown = true;
                    return;
                case "android.permission.WRITE_EXTERNAL_STORAGE":
                    if (writeStorageNoticeShown) {
                        return;
                    }
                    String writeStorageText = ResourceManager.getInstance().getStringForApp("@string/$msgBoxPermissionManuallyEnableWriteExternalStorage");
                    if (writeStorageText.startsWith("@string/")) {
                        writeStorageText = StorageManager.getInstance().getActivity().getString(R.string.msgBoxPermissionManuallyEnableWriteExternalStorage);
                    }
                    DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, writeStorageText);
                    writeStorageNoticeShown = true;
                    return;
                case "android.permission.CAMERA":
                    // The request code picks the camera text. Codes 102, 105 and 1022 select the
                    // CameraPhoto, CameraVideo and CameraQrBarcode texts, each shown every time.
                    // Code 1023, which checkAndRequestPermissions uses for the Camera alias, shows
                    // the QR-required text only once. Any other code shows nothing.
                    if (requestCode == 102) {
                        DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxPermissionManuallyEnableCameraPhoto"));
                        return;
                    }
                    if (requestCode == 105) {
                        DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxPermissionManuallyEnableCameraVideo"));
                        return;
                    }
                    if (requestCode == 1022) {
                        DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxPermissionManuallyEnableCameraQrBarcode"));
                        return;
                    }
                    if (requestCode != 1023 || cameraQrNoticeShown) {
                        return;
                    }
                    DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxPermissionManuallyEnableCameraQrBarcodeRequired"));
                    cameraQrNoticeShown = true;
                    return;
                default:
                    // Unlisted permissions get a plain text containing the raw permission name. No
                    // flag guards it, so it repeats on each denial.
                    DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, "Manually enable: " + permission);
                    return;
            }
        }
        // This is the rationale branch, where the system would still prompt. None of these texts
        // uses a notice flag, so each denial shows its text again. POST_NOTIFICATIONS and unlisted
        // permissions fall to the default case and show nothing.
        switch (permission) {
            case "android.permission.BLUETOOTH_CONNECT":
            case "android.permission.BLUETOOTH_SCAN":
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                    return;
                }
                String bluetoothText = ResourceManager.getInstance().getStringForApp("@string/$msgBoxPermissionBluetooth");
                if (bluetoothText.startsWith("@string/")) {
                    bluetoothText = StorageManager.getInstance().getActivity().getString(R.string.msgBoxPermissionBluetooth);
                }
                DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, bluetoothText);
                return;
            case "android.permission.GET_ACCOUNTS":
                String getAccountsText = ResourceManager.getInstance().getStringForApp("@string/$msgBoxPermissionGetAccounts");
                if (getAccountsText.startsWith("@string/")) {
                    getAccountsText = StorageManager.getInstance().getActivity().getString(R.string.msgBoxPermissionGetAccounts);
                }
                DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, getAccountsText);
                return;
            case "android.permission.READ_PHONE_STATE":
                String readPhoneStateText = ResourceManager.getInstance().getStringForApp("@string/$msgBoxPermissionReadPhoneState");
                if (readPhoneStateText.startsWith("@string/")) {
                    readPhoneStateText = StorageManager.getInstance().getActivity().getString(R.string.msgBoxPermissionReadPhoneState);
                }
                DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, readPhoneStateText);
                return;
            case "android.permission.RECORD_AUDIO":
                if (requestCode != 104) {
                    if (requestCode == 105) {
                        DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxPermissionMicrophoneVideo"));
                        return;
                    }
                    return;
                } else {
                    DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxPermissionMicrophoneAudio"));
                    return;
                }
            case "android.permission.CALL_PHONE":
                DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxPermissionPhone"));
                return;
            case "android.permission.CAMERA":
                // Same code mapping as in the manual branch, except that the 1023 text is not
                // limited to one showing here.
                if (requestCode == 102) {
                    DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxPermissionCameraPhoto"));
                    return;
                }
                if (requestCode == 105) {
                    DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxPermissionCameraVideo"));
                    return;
                } else if (requestCode == 1022) {
                    DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxPermissionCameraQrBarcode"));
                    return;
                } else if (requestCode != 1023) {
                    return;
                }
                DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxPermissionCameraQrBarcodeRequired"));
                return;
            case "android.permission.ACCESS_FINE_LOCATION":
            case "android.permission.ACCESS_COARSE_LOCATION":
                String locationText = ResourceManager.getInstance().getStringForApp("@string/$msgBoxPermissionLocation");
                if (locationText.startsWith("@string/")) {
                    locationText = StorageManager.getInstance().getActivity().getString(R.string.msgBoxPermissionLocation);
                }
                DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, locationText);
                return;
            case "android.permission.WRITE_EXTERNAL_STORAGE":
                String writeStorageText = ResourceManager.getInstance().getStringForApp("@string/$msgBoxPermissionWriteExternalStorage");
                if (writeStorageText.startsWith("@string/")) {
                    writeStorageText = StorageManager.getInstance().getActivity().getString(R.string.msgBoxPermissionWriteExternalStorage);
                }
                DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, writeStorageText);
                return;
            default:
                return;
        }
    }

    /**
     * Returns true only when no entry of grantResults is PERMISSION_DENIED. An empty permissions
     * array gives false and shows no dialog.
     */
    public static boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissions.length == 0) {
            return false;
        }
        // Stops at the first denial. With grantResults {GRANTED, DENIED, DENIED}, only
        // permissions[1] gets a text. The loop indexes permissions by grantResults, so both arrays
        // must match in length and order.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                showPermissionRationale(requestCode, permissions[i]);
                return false;
            }
        }
        return true;
    }
}
