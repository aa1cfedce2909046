package com.obrolio.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.obrolio.R;
import com.obrolio.layout.LayoutTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** G10: the settings screen shows its preferences with titles from the app's strings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    @Test
    public void settingsScreenListsThePreferences() {
        LayoutTestSupport.startProgram();
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        assertNotNull(fragment);
        Preference kiosk = fragment.findPreference("PREF_KEY_KIOSK_MODE");
        assertNotNull(kiosk);
        assertTrue(kiosk.getTitle() != null && kiosk.getTitle().length() > 0);
        assertNotNull(fragment.findPreference("PREF_KEY_LOCALE"));
    }
}
