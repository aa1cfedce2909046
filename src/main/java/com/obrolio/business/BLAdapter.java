/*
 * Empty implementations of both BLListener callbacks, so a subclass can override only the hook it
 * needs and inherit a no-op for the other.
 */
package com.obrolio.business;

import android.content.Context;
import android.view.View;

import app.actions.WidgetActions;

import app.actionmodel.Action2;
public class BLAdapter implements BLListener {
    @Override // com.obrolio.business.BLListener
    public void onPreActionExecute(Context context, WidgetActions action, View view, Action2 data) {
    }

    @Override // com.obrolio.business.BLListener
    public <T> void onPostActionExecute(Context context, WidgetActions action, View view, Action2 data, T resultData) {
    }
}
