package com.obrolio.activities;

import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import com.obrolio.R;
import com.obrolio.layout.LayoutTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** G12: the kiosk home lists the deployed apps. */
@RunWith(RobolectricTestRunner.class)
public class KioskHomeTest {

    @Test
    public void kioskHomeListsTheDeployedApps() {
        LayoutTestSupport.startProgram();
        KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
        LinearLayout apps = kiosk.findViewById(R.id.llApps);
        assertTrue(apps.getChildCount() > 0);
    }
}
