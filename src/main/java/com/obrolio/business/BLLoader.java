/*
 * Passes both action callbacks on to every listener held in a name-keyed map, so one object stands
 * in for many BLListener implementations. Each callback first runs the inherited no-op, then
 * visits the map entries in HashMap iteration order, which is unspecified.
 */
package com.obrolio.business;

import android.content.Context;
import android.view.View;

import app.actions.WidgetActions;

import app.actionmodel.Action2;
import java.util.HashMap;
import java.util.Map;

public class BLLoader extends BLAdapter {
    private static String BUSINESS_LOGIC_JAR = null;
    private static String TAG = "com.obrolio.business.BLLoader";
    /**
     * Keyed by string, so a second listener put under an existing key replaces the first; the map
     * starts empty, so the callbacks do nothing until entries are added.
     */
    Map<String, BLListener> blClasses = new HashMap();
    private int orientation;

    public void loadBusinessLogic() {
    }

    public BLLoader(int orientation) {
        this.orientation = orientation;
    }

    @Override // com.obrolio.business.BLAdapter, com.obrolio.business.BLListener
    public <T> void onPostActionExecute(Context context, WidgetActions action, View view, Action2 data, T resultData) {
        super.onPostActionExecute(context, action, view, data, resultData);
        for (Map.Entry<String, BLListener> entry : this.blClasses.entrySet()) {
            entry.getValue().onPostActionExecute(context, action, view, data, resultData);
        }
    }

    @Override // com.obrolio.business.BLAdapter, com.obrolio.business.BLListener
    public void onPreActionExecute(Context context, WidgetActions action, View view, Action2 data) {
        super.onPreActionExecute(context, action, view, data);
        for (Map.Entry<String, BLListener> entry : this.blClasses.entrySet()) {
            entry.getValue().onPreActionExecute(context, action, view, data);
        }
    }
}
