package com.obrolio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.obrolio.R;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.layout.LayoutTestSupport;
import com.obrolio.layout.TestAppSupport;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnPreferencesButton;

import app.database.schema.UserRepository;
import app.security.CryptoHelper;
import app.util2.PreferenceUtils;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start screen's settings button opens the settings screen, whose preferences carry titles from the app's
 * strings; the start screen's login fields say what goes in them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    @Test
    public void settingsOpenFromTheStartScreenWithTheirTitles() {
        LayoutActivity start = LayoutTestSupport.startProgram();
        assertEquals("User name (e-mail address)", ((GnEditText) start.findViewById(R.id.etUserName)).getEditText().getHint().toString());
        LayoutTestSupport.find(start.getWindow().getDecorView(), GnPreferencesButton.class).performClick();
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        assertNotNull(fragment);
        Preference kiosk = fragment.findPreference("PREF_KEY_KIOSK_MODE");
        assertEquals(LayoutTestSupport.text("@string/$inSettingsKioskModeTitle"), kiosk.getTitle().toString());
        assertNotNull(fragment.findPreference("PREF_KEY_LOCALE"));
    }

    @Test
    public void eachBootAppNameStandsForItsOwnApp() throws Exception {
        LayoutActivity start = LayoutTestSupport.startProgram();
        // the backend named "demo" in the user's language, "tasks" only in others
        TestAppSupport.deploy("demo");
        TestAppSupport.deploy("tasks");
        UserRepository.insertApplicationName("demo", ObrolioLauncherApplication.getLocaleTag(), "Demo");
        LayoutTestSupport.find(start.getWindow().getDecorView(), GnPreferencesButton.class).performClick();
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListPreference bootApp = ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings))
                .findPreference("PREF_KEY_BOOT_APP");
        assertEquals(bootApp.getEntries().length, bootApp.getEntryValues().length);
        assertEquals("demo", bootApp.getEntryValues()[Arrays.asList(bootApp.getEntries()).indexOf("Demo")]);
    }

    @Test
    public void savedLoginPasswordIsStoredEncryptedAsTheNfcTagBesideIt() {
        LayoutActivity start = LayoutTestSupport.startProgram();
        LayoutTestSupport.find(start.getWindow().getDecorView(), GnPreferencesButton.class).performClick();
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings))
                .findPreference("PREF_KEY_LOGIN_CREDENTIALS").performClick();
        settings.getFirstEditText().setText("ben@acme.example");
        settings.getSecondEditText().setText("Ben-2026!");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ben@acme.example", PreferenceUtils.getString("PREF_KEY_LOGIN_CREDENTIALS_USERNAME", ""));
        String stored = PreferenceUtils.getString("PREF_KEY_LOGIN_CREDENTIALS_PASSWORD", "");
        assertNotEquals("Ben-2026!", stored);
        assertEquals("Ben-2026!", CryptoHelper.INSTANCE.decrypt(stored));
    }
}
