package com.obrolio.widgets.configuration;

import android.view.View;

import app.actions.ActionRunner;

import com.obrolio.layout.XmlLayoutInflater;

import java.util.Map;

/**
 * Life cycle of a widget built from layout XML by XmlLayoutInflater: gn: attributes are handed to
 * invokeObrolioMethod one by one, then the tag (attribute map) is set, then all methods are done;
 * setupWidget runs once the screen is built, backLoad when the screen is shown again and
 * removeWidget when it is dropped.
 */
public interface GnWidgetLifeCycle {

    /** Called once the widget is built and its screen is set up. */
    void setupWidget();

    /** Called when the widget's screen is discarded. */
    void removeWidget();

    /** Called when the widget's screen is shown again (back navigation or a cached screen). */
    void backLoad();

    /** Hands the widget the action runner that carries out its gn:act_ and gn:event_ bindings. */
    void setGlobalEventHandlerReference(ActionRunner actionRunner);

    /** Called after the widget's tag (the map of its XML attributes) is set. */
    void onSetTagComplete(Object tag);

    /** Called after every attribute of the element has been applied. */
    void onAllMethodsInvoked(View view);

    /**
     * Applies one widget-specific attribute. Returns true when the widget handled it.
     *
     * @param namespace the app (resource namespace) the layout belongs to
     * @param view      the view being built
     * @param name      the attribute name, e.g. "gn:backgroundChecked"
     * @param value     the raw attribute value
     * @param inflater  the inflater that builds the layout
     */
    boolean invokeObrolioMethod(String namespace, View view, String name, String value, XmlLayoutInflater inflater);

    /** Layout settings of the widget, or null. */
    Map layoutConfiguration();

    /** Storage settings of the widget, or null. */
    Map storageConfiguration();
}
