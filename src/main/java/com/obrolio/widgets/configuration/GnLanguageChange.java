package com.obrolio.widgets.configuration;

/**
 * A widget whose texts come from the app's strings and are reloaded when the language changes.
 */
public interface GnLanguageChange {

    void onLanguageChange();
}
