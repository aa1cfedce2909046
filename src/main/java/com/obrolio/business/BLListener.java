/*
 * Declares two callbacks around a widget action: a pre hook, and a post hook that also carries a
 * result of any type.
 */
package com.obrolio.business;

import android.content.Context;
import android.view.View;

import app.actions.WidgetActions;

import app.actionmodel.Action2;
public interface BLListener {
    <T> void onPostActionExecute(Context context, WidgetActions widgetActions, View view, Action2 action2, T t);

    void onPreActionExecute(Context context, WidgetActions widgetActions, View view, Action2 action2);
}
