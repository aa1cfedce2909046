/*
 * Stores per-widget view state in WidgetAttributes, one row per app id, user id, layout id, widget
 * id and attribute name, and applies it back to a view. saveWidgetAttributes always records
 * visibility and enabled. It adds dropdown lists for GnDropDown or GnAutoCompleteTextView and the
 * checked child index for GnRadioGroup. Each is written through an exists query followed by an
 * update or an insert. restoreWidgetAttributes reads all rows for one widget and sets each one on
 * the view by attribute name. Values are text: numbers and booleans as strings, lists as JSON from
 * the application's objectMapper.
 */
package app.database.schema;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DropdownData;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnRadioButton;
import com.obrolio.widgets.GnRadioGroup;

import app.log.AppLogger;

import java.util.ArrayList;
import java.util.List;

public abstract class WidgetAttributeStore {
    private static final String TAG = "WidgetAttributeStore";

    /**
     * No row is deleted here, so attributes saved earlier for the same keys stay until
     * clearWidgetAttributes runs.
     */
    public static void saveWidgetAttributes(
            final LayoutActivity layoutActivity, final View view,
            final String layoutId, final String widgetId) {
        // Querying attributeExists before updating or inserting keeps one row per attribute for
        // these keys, as long as the query succeeds.
        if (attributeExists(layoutActivity, layoutId, widgetId, "visibility")) {
            // Visibility is stored as the int from getVisibility, for example 8 for View.GONE, and
            // read back with getInt.
            updateWidgetAttribute(layoutActivity, layoutId, widgetId, "visibility", Integer.toString(view.getVisibility()));
        } else {
            insertWidgetAttribute(layoutActivity, layoutId, widgetId, "visibility", Integer.toString(view.getVisibility()));
        }
        if (attributeExists(layoutActivity, layoutId, widgetId, "enabled")) {
            // Boolean.toString gives "true" or "false", which Boolean.parseBoolean reads back on
            // restore.
            updateWidgetAttribute(layoutActivity, layoutId, widgetId, "enabled", Boolean.toString(view.isEnabled()));
        } else {
            insertWidgetAttribute(layoutActivity, layoutId, widgetId, "enabled", Boolean.toString(view.isEnabled()));
        }
        // At most one of the two list attributes is saved for a view, each under its own name.
        // That name tells restore which widget class to cast to.
        if (view instanceof GnDropDown) {
            // Serialization errors are caught here without touching the database helper, so the
            // radio group step still runs.
            try {
                final List<DropdownData> dropdownData = ((GnDropDown) view).getDropdownData();
                if (attributeExists(layoutActivity, layoutId, widgetId, "dropdownData")) {
                    updateWidgetAttribute(layoutActivity, layoutId, widgetId, "dropdownData", ObrolioLauncherApplication.objectMapper.writeValueAsString(dropdownData));
                } else {
                    insertWidgetAttribute(layoutActivity, layoutId, widgetId, "dropdownData", ObrolioLauncherApplication.objectMapper.writeValueAsString(dropdownData));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (view instanceof GnAutoCompleteTextView) {
            try {
                final List<DropdownData> dropdownData = ((GnAutoCompleteTextView) view).getDropdownData();
                if (attributeExists(layoutActivity, layoutId, widgetId, "autoCompleteTextViewDropdownData")) {
                    updateWidgetAttribute(layoutActivity, layoutId, widgetId, "autoCompleteTextViewDropdownData", ObrolioLauncherApplication.objectMapper.writeValueAsString(dropdownData));
                } else {
                    insertWidgetAttribute(layoutActivity, layoutId, widgetId, "autoCompleteTextViewDropdownData", ObrolioLauncherApplication.objectMapper.writeValueAsString(dropdownData));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (view instanceof GnRadioGroup) {
            try {
                final ViewGroup viewGroup = (ViewGroup) view;
                // The index counts every child of the group, not only radio buttons, so restore's
                // getChildAt reaches the same child. Example: a label at child 0 and buttons at 1
                // and 2, with the second button checked, stores 2.
                for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                    if (viewGroup.getChildAt(i) instanceof GnRadioButton) {
                        if (((GnRadioButton) viewGroup.getChildAt(i)).isChecked()) {
                            // Only the first checked button is saved. If none is checked, no row
                            // is written and any earlier selectedIndex row remains.
                            if (attributeExists(layoutActivity, layoutId, widgetId, "selectedIndex")) {
                                updateWidgetAttribute(layoutActivity, layoutId, widgetId, "selectedIndex", Integer.toString(i));
                                break;
                            }
                            insertWidgetAttribute(layoutActivity, layoutId, widgetId, "selectedIndex", Integer.toString(i));
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Deletes by appId and userId, so only this user's attributes for the current app are removed.
     * The result is false on every path.
     */
    public static boolean clearWidgetAttributes(final LayoutActivity layoutActivity) {
        try {
            ObrolioDatabaseHelper.getInstance().getDatabase().delete("WidgetAttributes", "appId=? AND userId=?", new String[]{String.valueOf(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()), String.valueOf(layoutActivity.getAgUser().getUserId())});
        } catch (Exception ex) {
            ex.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
        }
        return false;
    }

    /**
     * Any number of matching rows counts as present; a failure returns false, which sends the
     * caller to insert.
     */
    private static boolean attributeExists(final LayoutActivity layoutActivity, final String layoutId, final String widgetId, final String attribute) {
        try {
            final Cursor rawQuery = ObrolioDatabaseHelper.getInstance().getDatabase().rawQuery("SELECT * FROM WidgetAttributes WHERE appId=? AND userId=? AND layoutId=? AND widgetId=? AND attribute=?", new String[]{String.valueOf(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()), String.valueOf(layoutActivity.getAgUser().getUserId()), String.valueOf(layoutId), String.valueOf(widgetId), String.valueOf(attribute)});
            if (rawQuery != null) {
                if (rawQuery.getCount() > 0) {
                    rawQuery.close();
                    return true;
                }
                rawQuery.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
        }
        return false;
    }

    /**
     * When no rows match nothing happens, so a view with no saved attributes keeps its current
     * state.
     */
    public static void restoreWidgetAttributes(LayoutActivity layoutActivity, View view, String layoutId, String widgetId) {
        try {
            // There is no ORDER BY, so attributes are applied in whatever order SQLite returns
            // them.
            final Cursor rawQuery = ObrolioDatabaseHelper.getInstance().getDatabase().rawQuery("SELECT * FROM WidgetAttributes WHERE appId=? AND userId=? AND layoutId=? AND widgetId=?", new String[]{String.valueOf(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()), String.valueOf(layoutActivity.getAgUser().getUserId()), String.valueOf(layoutId), String.valueOf(widgetId)});
            if (rawQuery != null) {
                try {
                if (rawQuery.getCount() > 0) {
                    // getCount is positive here, so moveToFirst lands on a row and the do-while
                    // visits each row once.
                    rawQuery.moveToFirst();
                    do {
                        final String attribute = rawQuery.getString(rawQuery.getColumnIndex("attribute"));
                        if (attribute.equals("visibility")) {
                            // getInt converts stored text such as "8" to its number.
                            view.setVisibility(rawQuery.getInt(rawQuery.getColumnIndex("value")));
                        } else if (attribute.equals("enabled")) {
                            view.setEnabled(Boolean.parseBoolean(rawQuery.getString(rawQuery.getColumnIndex("value"))));
                        } else if (attribute.equals("dropdownData")) {
                            // The JSON is read as an ArrayList of DropdownData through a
                            // parametric type, so the element type is known to the mapper. The
                            // cast to GnDropDown throws if the view passed in is of another type,
                            // ending the loop at the outer catch.
                            final List<DropdownData> list = (List)ObrolioLauncherApplication.objectMapper.readValue(rawQuery.getString(rawQuery.getColumnIndex("value")), ObrolioLauncherApplication.objectMapper.getTypeFactory().constructParametricType((Class)ArrayList.class, (Class<?>)DropdownData.class));
                            ((GnDropDown)view).setDropdownData(list);
                        } else if (attribute.equals("autoCompleteTextViewDropdownData")) {
                            final List<DropdownData> list = (List)ObrolioLauncherApplication.objectMapper.readValue(rawQuery.getString(rawQuery.getColumnIndex("value")), ObrolioLauncherApplication.objectMapper.getTypeFactory().constructParametricType((Class)ArrayList.class, (Class<?>)DropdownData.class));
                            ((GnAutoCompleteTextView)view).setDropdownData(list);
                        } else if (attribute.equals("selectedIndex")) {
                            // An index past the group's child count, or a child there that is not
                            // a GnRadioButton, throws and ends the remaining rows.
                            final Integer selectedIndex = rawQuery.getInt(rawQuery.getColumnIndex("value"));
                            if (selectedIndex != null) {
                                final GnRadioGroup gnRadioGroup = (GnRadioGroup)view;
                                gnRadioGroup.isEventTrigger = true;
                                ((GnRadioButton) gnRadioGroup.getChildAt(selectedIndex)).setChecked(true);
                            }
                        }
                        AppLogger.log(AppLogger.LogGroup.SERVICE, WidgetAttributeStore.TAG, "Widget attribute restored: " + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() + ", " + layoutActivity.getAgUser().getUserId() + ", " + layoutId + ", " + widgetId + ", " + rawQuery.getString(rawQuery.getColumnIndex("attribute")) + ", " + rawQuery.getString(rawQuery.getColumnIndex("value")));
                    } while (rawQuery.moveToNext());
                }
                } finally {
                // The finally closes the cursor even when applying an attribute throws. The
                // exception still reaches the outer catch.
                rawQuery.close();
                }
            }
        } catch (Exception ex) {
            // A failure in any row, including a parse or cast error, also drops the shared
            // database helper.
            ex.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
        }
    }

    private static long insertWidgetAttribute(final LayoutActivity layoutActivity, final String layoutId, final String widgetId, final String attribute, final String value)
    {
        try
        {
            final ContentValues contentValues = new ContentValues();
            contentValues.put("appId", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
            contentValues.put("userId", layoutActivity.getAgUser().getUserId());
            contentValues.put("layoutId", layoutId);
            contentValues.put("widgetId", widgetId);
            contentValues.put("attribute", attribute);
            contentValues.put("value", value);
            AppLogger.log(AppLogger.LogGroup.SERVICE, WidgetAttributeStore.TAG, "Widget attribute saved: " + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() + ", " + layoutActivity.getAgUser().getUserId() + ", " + layoutId + ", " + widgetId + ", " + attribute + ", " + value);
            // The result is the row id, or -1 on error; saveWidgetAttributes ignores it.
            return ObrolioDatabaseHelper.getInstance().getDatabase().insert("WidgetAttributes", null, contentValues);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
            return -1L;
        }
    }

    private static long updateWidgetAttribute(final LayoutActivity layoutActivity, final String layoutId, final String widgetId, final String attribute, final String value)
    {
        try
        {
            final ContentValues contentValues = new ContentValues();
            contentValues.put("appId", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
            contentValues.put("userId", layoutActivity.getAgUser().getUserId());
            contentValues.put("layoutId", layoutId);
            contentValues.put("widgetId", widgetId);
            contentValues.put("attribute", attribute);
            contentValues.put("value", value);
            AppLogger.log(AppLogger.LogGroup.SERVICE, WidgetAttributeStore.TAG, "Widget attribute updated: " + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() + ", " + layoutActivity.getAgUser().getUserId() + ", " + layoutId + ", " + widgetId + ", " + attribute + ", " + value);
            // The key columns are rewritten with the values the where clause matches, so only
            // value changes. The result is the count of updated rows.
            return ObrolioDatabaseHelper.getInstance().getDatabase().update("WidgetAttributes", contentValues, "appId=? AND userId=? AND layoutId=? AND widgetId=? AND attribute=?", new String[]{String.valueOf(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()), String.valueOf(layoutActivity.getAgUser().getUserId()), String.valueOf(layoutId), String.valueOf(widgetId), String.valueOf(attribute)});
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
            return -1L;
        }
    }
}
