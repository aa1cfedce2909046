package com.obrolio.activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * A HOME activity that does nothing. The settings enable it for a moment and disable it again, so
 * Android forgets the default launcher and asks for one the next time HOME is pressed (kiosk mode).
 */
public class FakeHome extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
