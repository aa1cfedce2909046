package services;

import android.content.Intent;

import com.obrolio.widgets.configuration.GnWidgetDataChanges;

/**
 * An NFC service registered by a widget on the LayoutActivity (app.auth.NfcVariableBinder).
 */
public interface NfcEntry {
    GnWidgetDataChanges getChanges();

    int getSelectedIndex();

    boolean isWriteMode();

    boolean isEncrypted();

    void setFieldValue(String fieldValue);

    void onNewIntent(Intent intent);
}
