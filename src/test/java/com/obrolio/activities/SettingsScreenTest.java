package com.obrolio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.Looper;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.obrolio.R;
import com.obrolio.layout.LayoutTestSupport;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnPreferencesButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * G10: the start screen's settings button opens the settings screen, whose preferences carry titles from the app's
 * strings; G9: the start screen's login fields say what goes in them.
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
}
