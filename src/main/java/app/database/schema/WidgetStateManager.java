/*
 * Saves and restores the values of a LayoutActivity's widgets in the Widgets table. Each row is
 * keyed by appId, userId, layoutId and widgetId, and values are stored as JSON from
 * dtToJsonString. Saving walks the dialog layout on top of the screen stack and the last root
 * layout. Restoring walks one root layout chosen by index. Both walks recurse through plain
 * ViewGroups, pass every child that has an android:id tag to WidgetAttributeStore, and handle
 * stored data only for GnWidgetDataChanges. Any database exception destroys the shared helper, so
 * the next access reopens it.
 */
package app.database.schema;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.layout.ViewCache;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnListView;
import com.obrolio.widgets.GnRadioGroup;
import com.obrolio.widgets.GnTableView;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import app.log.AppLogger;
import app.util2.StringHelper;

public abstract class WidgetStateManager {

    private static final String logTag = WidgetStateManager.class.getName();

    public static void saveWidgets(LayoutActivity<?> activity) {
        // Save the layout on top of the screen stack
        if (activity.screenStack.size() > 0) {
            // The stack top is used as a key into rootIds. Only values above 0 are saved here, so
            // a top of 0 skips the dialog step.
            Integer dialogLayoutId = activity.screenStack.peek();
            if (dialogLayoutId > 0) {
                ViewGroup root = (ViewGroup) ViewCache.getView(activity.rootIds.get(dialogLayoutId));
                // The root's tag must carry an android:id. Unlike the child checks below, a null
                // here is not guarded. The prefix is stripped, so "@+id/loginForm" becomes
                // "loginForm".
                String layoutId = StringHelper.getMapValueTrimmed("android:id", root.getTag()).replace("@+id/", "");
                try {
                    saveChildWidgets(activity, root, layoutId);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
            }
        }

        // Save the last root layout
        if (activity.rootIds.size() > 0) {
            // The entry at size - 1 in rootIds is taken as the main layout.
            int mainLayoutId = activity.rootIds.get(activity.rootIds.size() - 1);
            if (mainLayoutId > 0) {
                ViewGroup root = (ViewGroup) ViewCache.getView(mainLayoutId);
                String layoutId = StringHelper.getMapValueTrimmed("android:id", root.getTag()).replace("@+id/", "");
                try {
                    saveChildWidgets(activity, root, layoutId);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only the three branches below are taken. Children of a view matched by the first two
     * branches are never visited, even when that view is itself a ViewGroup.
     */
    private static void saveChildWidgets(LayoutActivity<?> activity, ViewGroup root, String layoutId) throws JsonProcessingException {
        for (int c = 0; c < root.getChildCount(); c++) {
            View child = root.getChildAt(c);
            if (child instanceof GnWidgetDataChanges) {
                GnWidgetDataChanges widget = (GnWidgetDataChanges) child;
                String widgetIdTag = StringHelper.getMapValueTrimmed("android:id", child.getTag());
                if (widgetIdTag == null) {
                    continue;
                }
                String widgetId = widgetIdTag.replace("@+id/", "");
                WidgetAttributeStore.saveWidgetAttributes(activity, child, layoutId, widgetId);
                // Radio groups keep only their attributes here. A widget whose data is null writes
                // nothing, so a row saved earlier stays as it was.
                if (!(widget instanceof GnRadioGroup) && widget.getData() != null) {
                    // The row is upserted by a lookup followed by an update or an insert, as
                    // separate statements. If the lookup fails it reports no row, and an insert
                    // follows.
                    if (hasSavedWidget(activity, layoutId, widgetId)) {
                        updateWidget(activity, layoutId, widgetId, widget.getData());
                    } else {
                        insertWidget(activity, layoutId, widgetId, widget.getData());
                    }
                }
            } else if (child instanceof GnWidgetLifeCycle) {
                GnWidgetLifeCycle widget = (GnWidgetLifeCycle) child;
                String widgetIdTag = StringHelper.getMapValueTrimmed("android:id", child.getTag());
                if (widgetIdTag == null) {
                    continue;
                }
                String widgetId = widgetIdTag.replace("@+id/", "");
                WidgetAttributeStore.saveWidgetAttributes(activity, child, layoutId, widgetId);
            } else if (child instanceof ViewGroup) {
                String widgetIdTag = StringHelper.getMapValueTrimmed("android:id", child.getTag());
                if (widgetIdTag != null) {
                    String widgetId = widgetIdTag.replace("@+id/", "");
                    WidgetAttributeStore.saveWidgetAttributes(activity, child, layoutId, widgetId);
                }
                // Every nested layout row uses the outer layoutId, so widget ids must be unique
                // within one layout tree.
                saveChildWidgets(activity, (ViewGroup) child, layoutId);
            }
        }
    }

    /**
     * Deletes this user's rows for the current app only. It always returns false.
     */
    public static boolean clearWidgets(LayoutActivity<?> activity) {
        try {

            SQLiteDatabase db = ObrolioDatabaseHelper.getInstance().getDatabase();
            String args[] = {String.valueOf(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()), String.valueOf(activity.getAgUser().getUserId())};
            // This removes rows for every layout of this app and user, not just the current one.
            db.delete("Widgets", "appId=? AND userId=?", args);
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
        }
        return false;
    }

    /**
     * Returns true only when a row matches all four keys. Any exception is reported as false after
     * the helper is destroyed.
     */
    private static boolean hasSavedWidget(LayoutActivity<?> activity, String layoutId, String widgetId) {
        try {
            SQLiteDatabase db = ObrolioDatabaseHelper.getInstance().getDatabase();
            String query = "SELECT * " +
                    "FROM Widgets " +
                    "WHERE appId=? " +
                    "AND userId=? " +
                    "AND layoutId=? " +
                    "AND widgetId=?";
            String args[] = {String.valueOf(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()),
                    String.valueOf(activity.getAgUser().getUserId()), layoutId, widgetId};
            Cursor c = db.rawQuery(query, args);
            if (c != null) {
                if (c.getCount() > 0) {
                    c.close();
                    return true;
                }
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
        }
        return false;
    }

    public static void restoreLayoutWidgets(LayoutActivity<?> activity, int layoutIndex) {
        // layoutIndex is used as the key into rootIds with no range or positive check, unlike
        // saveWidgets.
        int mainLayoutId = activity.rootIds.get(layoutIndex);
        ViewGroup root = (ViewGroup) ViewCache.getView(mainLayoutId);
        String layoutId = StringHelper.getMapValueTrimmed("android:id", root.getTag()).replace("@+id/", "");
        try {
            restoreChildWidgets(activity, root, layoutId);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    /**
     * This uses the same traversal as saveChildWidgets, so it looks up exactly the (layoutId,
     * widgetId) pairs that saving writes.
     */
    private static void restoreChildWidgets(LayoutActivity<?> activity, ViewGroup root, String layoutId) throws JsonProcessingException {
        for (int c = 0; c < root.getChildCount(); c++) {
            View child = root.getChildAt(c);
            if (child instanceof GnWidgetDataChanges) {
                final GnWidgetDataChanges widget = (GnWidgetDataChanges) child;
                String widgetIdTag = StringHelper.getMapValueTrimmed("android:id", child.getTag());
                if (widgetIdTag == null) {
                    continue;
                }
                String widgetId = widgetIdTag.replace("@+id/", "");
                WidgetAttributeStore.restoreWidgetAttributes(activity, child, layoutId, widgetId);
                // cursor stays null if the query throws, and the widget is then left untouched.
                Cursor cursor = null;
                try {
                    SQLiteDatabase db = ObrolioDatabaseHelper.getInstance().getDatabase();
                    String query = "SELECT * " +
                            "FROM Widgets " +
                            "WHERE appId=? " +
                            "AND userId=? " +
                            "AND layoutId=? " +
                            "AND widgetId=?";
                    String args[] = {String.valueOf(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()),
                            String.valueOf(activity.getAgUser().getUserId()), layoutId, widgetId};
                    cursor = db.rawQuery(query, args);
                } catch (Exception e) {
                    e.printStackTrace();
                    ObrolioDatabaseHelper.destroyInstance();
                }
                String widgetData;
                GnValue value = null;
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        // Only the first matching row is read.
                        widgetData = cursor.getString(cursor.getColumnIndex("value"));
                        // The stored JSON is parsed with the widget's own data type, also when
                        // the widget holds no data yet (a new or emptied field). Without a data
                        // type, only list and table views parse it, as ROWS. Any other widget is
                        // given null.
                        if (widget.getDataType() != null) {
                            value = BackupManager.parseValue(widget.getDataType(),  widgetData);
                        } else {
                            if (widget instanceof GnListView || widget instanceof GnTableView) {
                                value = BackupManager.parseValue(DataType.ROWS,  widgetData);
                            }
                        }
                        // Drop-downs and auto-complete fields take the value as their selected
                        // item instead of through setData.
                        if (widget instanceof GnDropDown) {
                            ((GnDropDown) widget).setSelectedItem(value);
                        } else if (widget instanceof GnAutoCompleteTextView) {
                            ((GnAutoCompleteTextView) widget).setSelectedItem(value);
                        } else if (widget instanceof GnEditText && !((GnEditText) widget).isFocusable()) {
                            // Non-focusable edit texts get their value slightly later on the main thread
                            final GnValue dataValue = value;
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    widget.setData(dataValue);
                                }
                            }, 50);
                        } else {
                            widget.setData(value);
                        }
                        AppLogger.log(AppLogger.LogGroup.SERVICE, logTag, "Widget restored: " + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() + ", " + activity.getAgUser().getUserId() + ", " + layoutId + ", " + widgetId + ", " + widgetData);
                    }
                    // The cursor is closed whether or not a row matched. With no row, the widget
                    // keeps its current value.
                    cursor.close();
                }
            } else if (child instanceof GnWidgetLifeCycle) {
                final GnWidgetLifeCycle widget = (GnWidgetLifeCycle) child;
                String widgetIdTag = StringHelper.getMapValueTrimmed("android:id", child.getTag());
                if (widgetIdTag == null) {
                    continue;
                }
                String widgetId = widgetIdTag.replace("@+id/", "");
                WidgetAttributeStore.restoreWidgetAttributes(activity, child, layoutId, widgetId);
            } else if (child instanceof ViewGroup) {
                String widgetIdTag = StringHelper.getMapValueTrimmed("android:id", child.getTag());
                if (widgetIdTag != null) {
                    String widgetId = widgetIdTag.replace("@+id/", "");
                    WidgetAttributeStore.restoreWidgetAttributes(activity, child, layoutId, widgetId);
                }
                restoreChildWidgets(activity, (ViewGroup) child, layoutId);
            }
        }
    }

    /**
     * Returns the new row id. On an exception it returns -1, which SQLiteDatabase.insert also
     * returns on its own failure. saveChildWidgets ignores the result.
     */
    private static long insertWidget(LayoutActivity<?> activity, String layoutId, String widgetId, GnValue data) {
        try {
            ContentValues values = new ContentValues();
            values.put("appId", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
            values.put("userId", activity.getAgUser().getUserId());
            values.put("layoutId", layoutId);
            values.put("widgetId", widgetId);
            // A null data would store SQL NULL, but saveChildWidgets only calls this with non-null
            // data. dtToJsonString runs again for the log line.
            values.put("value", data == null ? null : data.dtToJsonString());
            AppLogger.log(AppLogger.LogGroup.SERVICE, logTag, "Widget saved: " + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() + ", " + activity.getAgUser().getUserId() + ", " + layoutId + ", " + widgetId + ", " + (data == null ? null : data.dtToJsonString()));
            return ObrolioDatabaseHelper.getInstance().getDatabase().insert("Widgets",
                    null,
                    values);
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
        }
        return -1;
    }

    /**
     * Returns the number of rows changed, or -1 after an exception. The key columns are rewritten
     * with the same values they are matched on, so only "value" actually changes.
     */
    private static long updateWidget(LayoutActivity<?> activity, String layoutId, String widgetId, GnValue data) {

        try {
            ContentValues values = new ContentValues();
            values.put("appId", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
            values.put("userId", activity.getAgUser().getUserId());
            values.put("layoutId", layoutId);
            values.put("widgetId", widgetId);
            values.put("value", data == null ? null : data.dtToJsonString());
            AppLogger.log(AppLogger.LogGroup.SERVICE, logTag, "Widget updated: " + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() + ", " + activity.getAgUser().getUserId() + ", " + layoutId + ", " + widgetId + ", " + (data == null ? null : data.dtToJsonString()));
            SQLiteDatabase db = ObrolioDatabaseHelper.getInstance().getDatabase();
            String args[] = {String.valueOf(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()),
                    String.valueOf(activity.getAgUser().getUserId()), layoutId, widgetId};
            return db.update("Widgets", values, "appId=? " +
                    "AND userId=? " +
                    "AND layoutId=? " +
                    "AND widgetId=?", args);
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
        }
        return -1;
    }
}
