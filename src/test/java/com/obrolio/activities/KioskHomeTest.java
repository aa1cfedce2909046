package com.obrolio.activities;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrolio.R;
import com.obrolio.layout.LayoutTestSupport;
import com.obrolio.layout.TestAppSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** G12: the kiosk home lists the deployed apps (not "$defaultApp"), each with its icon and name. */
@RunWith(RobolectricTestRunner.class)
public class KioskHomeTest {

    @Test
    public void kioskHomeListsTheDeployedApps() throws Exception {
        LayoutTestSupport.startProgram();
        TestAppSupport.deploy("tasks");
        KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
        LinearLayout apps = kiosk.findViewById(R.id.llApps);
        assertEquals(1, apps.getChildCount());
        assertEquals("Tasks", ((TextView) apps.getChildAt(0).findViewById(R.id.txtAppName)).getText().toString());
    }
}
