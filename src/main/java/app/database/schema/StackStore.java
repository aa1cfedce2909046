/*
 * Saves and replays the chain of layouts a LayoutActivity has open, one Stack row per layout for
 * the current app id and user id. saveStack clears the user's rows, then writes each stacked
 * screen and finally the current root, with stackIndex counting up from 1. restoreStack reads the
 * rows back in numeric order and switches to each layout in turn. For each one it restores
 * variables and that layout's widgets, then rebuilds the activity's screenStack. Database failures
 * are printed and followed by destroyInstance on the shared helper.
 */
package app.database.schema;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;

import app.actionmodel.Action2;
import app.actions.ActionRunner;
import app.log.AppLogger;

import java.util.Stack;

public abstract class StackStore {
    private static final String TAG = "StackStore";

    /**
     * Clearing first keeps stale rows out, since inserts never check for existing ones. Example:
     * screenStack [0, 2, 3] with five rootIds writes rows 1 and 2 for the names of rootIds[2] and
     * rootIds[3], then row 3 for rootIds[4].
     */
    public static void saveStack(LayoutActivity<?> layoutActivity) {
        clearStack(layoutActivity);
        int stackIndex = 1;
        for (final int rootIndex : layoutActivity.screenStack) {
            // Entries of 0 are skipped, matching the 0 that restoreStack places at the bottom of
            // the stack.
            if (rootIndex > 0) {
                final int screenId = layoutActivity.rootIds.get(rootIndex);
                String layoutId = null;
                // The layout name comes from a reverse search of screenNameToId. With no match,
                // layoutId stays null, which the not null layoutId column rejects.
                for (final String screenName : layoutActivity.screenNameToId.keySet()) {
                    if (layoutActivity.screenNameToId.get(screenName) == screenId) {
                        layoutId = screenName;
                        break;
                    }
                }
                insertStackEntry(layoutActivity, stackIndex, layoutId);
                ++stackIndex;
            }
        }
        // the current (last) root layout is stored after the stacked ones
        if (layoutActivity.rootIds.size() > 0) {
            final int screenId = layoutActivity.rootIds.get(layoutActivity.rootIds.size() - 1);
            if (screenId > 0) {
                String layoutId = null;
                for (final String screenName : layoutActivity.screenNameToId.keySet()) {
                    if (layoutActivity.screenNameToId.get(screenName) == screenId) {
                        layoutId = screenName;
                        break;
                    }
                }
                insertStackEntry(layoutActivity, stackIndex, layoutId);
            }
        }
    }

    /**
     * Deletes by appId and userId, so only this user's rows for the current app are removed. The
     * result is false on every path.
     */
    public static boolean clearStack(final LayoutActivity<?> layoutActivity) {
        try {
            ObrolioDatabaseHelper.getInstance().getDatabase().delete("Stack", "appId=? AND userId=?", new String[]{String.valueOf(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()), String.valueOf(layoutActivity.getAgUser().getUserId())});
        } catch (Exception ex) {
            ex.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
        }
        return false;
    }

    public static boolean restoreStack(final LayoutActivity<?> layoutActivity, final View view) {
        try {
            final Stack screenStack = new Stack();
            screenStack.push(0);
            // stackIndex is stored as text, so the CAST gives numeric order; without it "10" would
            // sort before "2".
            final Cursor rawQuery = ObrolioDatabaseHelper.getInstance().getDatabase().rawQuery("SELECT * FROM Stack WHERE appId=? AND userId=? ORDER BY CAST(stackIndex AS INTEGER)", new String[]{String.valueOf(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()), String.valueOf(layoutActivity.getAgUser().getUserId())});
            if (rawQuery != null) {
                if (rawQuery.getCount() > 0) {
                    while (rawQuery.moveToNext()) {
                        final String stackIndex = rawQuery.getString(rawQuery.getColumnIndex("stackIndex"));
                        if (Integer.parseInt(stackIndex) <= 0) {
                            continue;
                        }
                        final String layoutId = rawQuery.getString(rawQuery.getColumnIndex("layoutId"));
                        // Each layout is opened through the same action used for a layout click,
                        // then its variables and widgets are restored onto it. restoreVariables
                        // reloads all of the user's variables again on every row.
                        ActionRunner.getInstance().getHelper().toLayoutSwitch(new Action2("gn:act_toLayoutClick", "@+id/" + layoutId), view);
                        screenStack.push(Integer.parseInt(stackIndex));
                        VariableStore.restoreVariables(layoutActivity);
                        WidgetStateManager.restoreLayoutWidgets(layoutActivity, Integer.parseInt(stackIndex));
                        AppLogger.log(AppLogger.LogGroup.SERVICE, StackStore.TAG, "Stack restored: " + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() + ", " + layoutActivity.getAgUser().getUserId() + ", " + stackIndex + ", " + layoutId);
                    }
                    rawQuery.close();
                    // The last row pushed is the one saveStack wrote for the current root, so it
                    // is popped: rows 1, 2, 3 give [0, 1, 2, 3], then [0, 1, 2].
                    if (screenStack.size() > 0) {
                        screenStack.pop();
                    }
                    layoutActivity.screenStack = screenStack;
                    return true;
                }
                // With no rows, screenStack is left unchanged and the result is false, the same as
                // after a failure.
                rawQuery.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
        }
        return false;
    }

    private static long insertStackEntry(final LayoutActivity<?> layoutActivity, final int stackIndex, final String layoutId)
    {
        try
        {
            final ContentValues contentValues = new ContentValues();
            contentValues.put("appId", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
            contentValues.put("userId", layoutActivity.getAgUser().getUserId());
            // The int goes into a text column, so it comes back as a string that restoreStack
            // parses.
            contentValues.put("stackIndex", stackIndex);
            contentValues.put("layoutId", layoutId);
            AppLogger.log(AppLogger.LogGroup.SERVICE, StackStore.TAG, "Stack saved: " + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() + ", " + layoutActivity.getAgUser().getUserId() + ", " + stackIndex + ", " + layoutId);
            return ObrolioDatabaseHelper.getInstance().getDatabase().insert("Stack", null, contentValues);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
            return -1L;
        }
    }
}
