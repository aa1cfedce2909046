/*
 * Saves and restores per-user state for the current app by calling StackStore, WidgetStateManager
 * and VariableStore, gated by a restoreEnabled value read from common.xml in the settings folder.
 * A backup runs on a new thread. Static backingUp and restoring flags stop a second backup from
 * starting while one runs, and stop one from starting during a restore. Restore runs on the
 * caller's thread and rebuilds only the stack. hasBackup looks for Stack rows for the app and
 * user, and parseValue turns a stored JSON string back into a typed value chosen by its data type.
 */
package app.database.schema;

import android.database.Cursor;
import android.view.View;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtAudio;
import com.obrolio.entities.datatypes.DtCounter;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtDocuments;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtFrequency;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtIBeacon;
import com.obrolio.entities.datatypes.DtLookup;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
import com.obrolio.entities.datatypes.DtPictures;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtSignatures;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.entities.datatypes.DtVideo;
import com.obrolio.entities.datatypes.DtWeekDay;
import com.obrolio.storage.GnValue;

import app.log.AppLogger;
import app.storage.AppDirectories;
import app.util2.XmlResourceParser;

public abstract class BackupManager {

    /**
     * True while a backup thread runs; it is tested and set under the class lock, and the thread
     * clears it when it finishes.
     */
    public static boolean backingUp = false;
    /**
     * True for the length of restore(); while it is set, backupInBackground returns without
     * starting a thread.
     */
    public static boolean restoring = false;
    /**
     * Cached restoreEnabled value, valid only for the app id held in restoreEnabledApp.
     */
    public static Boolean restoreEnabledCache = null;
    /**
     * App id whose setting is cached, as String.valueOf gives it, so a null id is kept as the text
     * "null".
     */
    private static String restoreEnabledApp = null;

    public static Boolean backupEnabled = null;


    /**
     * Returns at once unless restore is enabled, the app id is neither null nor "$defaultApp", a
     * user id is known, no backup or restore is running and no login view is shown. It then saves
     * the stack, widgets and variables in that order on a new thread.
     */
    public static void backupInBackground(final LayoutActivity activity) {
        if (!isRestoreEnabled()) return;

        if (ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() == null || ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals("$defaultApp"))
            return;

        if (activity.getAgUser() == null || activity.getAgUser().getUserId() == null) return;

        // The flag test and the set happen under one lock, so two callers cannot both pass the
        // test and start two threads.
        synchronized (BackupManager.class) {
            if (backingUp || restoring) {
                return;
            }

            // If a login view is shown, the method returns inside the lock before the flag is set,
            // so backingUp stays false.
            if (activity.hasLoginView()) return;

            BackupManager.backingUp = true;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                BackupManager.backingUp = true;
                AppLogger.log(AppLogger.LogGroup.SERVICE, getTag(), "Backup started!");
                try {

                    // The order is stack, widgets, then variables. An exception in one step skips
                    // the later steps; it is logged and printed, not rethrown.
                    StackStore.saveStack(activity);

                    WidgetStateManager.saveWidgets(activity);

                    VariableStore.saveVariables(activity);

                    AppLogger.log(AppLogger.LogGroup.SERVICE, getTag(), "Backup finished!");

                } catch (Exception e) {
                    AppLogger.log(AppLogger.LogGroup.SERVICE, getTag(), "Backup error!");
                    e.printStackTrace();
                }

                // Runs after the catch, so the flag is cleared whether the saves finished or threw
                // an Exception.
                BackupManager.backingUp = false;
            }
        }).start();
    }

    /**
     * Clears variables, stack, widgets and widget attributes, in that order. It checks neither
     * flag, and a failure in one step skips the rest and is only printed.
     */
    public static void deleteBackup(LayoutActivity activity) {
        try {
            VariableStore.clearVariables(activity);

            StackStore.clearStack(activity);

            WidgetStateManager.clearWidgets(activity);

            WidgetAttributeStore.clearWidgetAttributes(activity);

            AppLogger.log(AppLogger.LogGroup.SERVICE, getTag(), "Backup deleted!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String getTag() {
        return "BackupManager";
    }

    /**
     * Any stored text other than "true", compared ignoring case by Boolean.parseBoolean, counts as
     * false. For example, "TRUE" gives true and "yes" gives false.
     */
    public static boolean isRestoreEnabled() {

        // The value is read once per app (the setting of the app in use) and cached. A missing
        // file or key means false. Setting restoreEnabledCache to null forces a re-read.
        String appId = ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId();
        // The cache is reused only when it is filled and belongs to the current app. For example,
        // switching from app "a" to "b" reads the file once, and later calls for "b" use the
        // cache.
        if (restoreEnabledCache == null || !String.valueOf(appId).equals(restoreEnabledApp)) {
            restoreEnabledApp = String.valueOf(appId);
            if (AppDirectories.INSTANCE.getSettingsFolder().getFile("common.xml").exists()) {
                String output = XmlResourceParser.readStringResourceFromFile(AppDirectories.INSTANCE.getSettingsFolder().getFile("common.xml"), "restoreEnabled");
                BackupManager.restoreEnabledCache = (output != null) && Boolean.parseBoolean(output);
            } else {
                BackupManager.restoreEnabledCache = false;
            }
        }

        return restoreEnabledCache;
    }

    /**
     * True only when restore is enabled and at least one Stack row exists for the app and user. A
     * query failure destroys the shared database helper instance and returns false.
     */
    public static boolean hasBackup(LayoutActivity activity) {
        try {

            if(!isRestoreEnabled())
                return false;

            // Arguments are bound, not concatenated. A null user makes getAgUser().getUserId()
            // throw, and the catch below handles it.
            Cursor cursor = ObrolioDatabaseHelper.getInstance().getDatabase().rawQuery("SELECT * FROM Stack WHERE appId=? AND userId=? ORDER BY stackIndex", new String[]{String.valueOf(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()), String.valueOf(activity.getAgUser().getUserId())});
            if (cursor != null) {

                boolean result = false;

                if (cursor.getCount() > 0) {
                    result = true;
                }

                cursor.close();
                return result;
            }


        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
        }

        return false;
    }

    /**
     * Creates a fresh Dt instance for the data type and fills it from the JSON. It returns null
     * for null JSON, for a type with no case here, or when parsing throws; the exception is
     * printed.
     */
    public static GnValue parseValue(DataType dataType, String json) {

        if(json==null)
            return null;

        try{

            switch (dataType) {
                case ASSIGNMENT:
                    return new DtAssignment().dtFromJsonString(json);
                case COUNTER:
                    return new DtCounter().dtFromJsonString(json);
                case DATE:
                    return new DtDate().dtFromJsonString(json);
                case DATETIME:
                    return new DtDateTime().dtFromJsonString(json);
                case EMAIL:
                    return new DtEmail().dtFromJsonString(json);
                case ENUM:
                    return new DtEnum().dtFromJsonString(json);
                case FREQUENCY:
                    return new DtFrequency().dtFromJsonString(json);
                case GPS:
                    return new DtGps().dtFromJsonString(json);
                case IBEACON:
                    return new DtIBeacon().dtFromJsonString(json);
                case VIDEO:
                    return new DtVideo().dtFromJsonString(json);
                case AUDIO:
                    return new DtAudio().dtFromJsonString(json);
                case PICTURES:
                    return new DtPictures().dtFromJsonString(json);
                case DOCUMENTS:
                    return new DtDocuments().dtFromJsonString(json);
                case SIGNATURES:
                    return new DtSignatures().dtFromJsonString(json);
                case NUMBER:
                    return new DtNumber().dtFromJsonString(json);
                case PHONENUMBERS:
                    return new DtPhoneNumbers().dtFromJsonString(json);
                case POINTER:
                    return new DtPointer().dtFromJsonString(json);
                case LOOKUP:
                    return new DtLookup().dtFromJsonString(json);
                case ROWS:
                    return new DtRows().dtFromJsonString(json);
                case ROWSCOLUMN:
                    return new DtRowsColumn().dtFromJsonString(json);
                case STATUS:
                    return new DtStatus().dtFromJsonString(json);
                case TEXT:
                    return new DtText().dtFromJsonString(json);
                case TIME:
                    return new DtTime().dtFromJsonString(json);
                case WEEKDAY:
                    return new DtWeekDay().dtFromJsonString(json);


            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    public static void restore(LayoutActivity activity, View views) {
       // The flag covers the whole call and is cleared after the catch, so no background backup
       // starts during a restore. Only the stack is restored here.
       restoring=true;

        try {
            AppLogger.log(AppLogger.LogGroup.SERVICE, getTag(), "Restore started!");

            StackStore.restoreStack(activity,views);

            AppLogger.log(AppLogger.LogGroup.SERVICE, getTag(), "Restore finished!");

        } catch (Exception e) {
            AppLogger.log(AppLogger.LogGroup.SERVICE, getTag(), "Restore error!");
            e.printStackTrace();
        }

        restoring=false;
    }
}
