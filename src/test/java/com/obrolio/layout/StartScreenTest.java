package com.obrolio.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Button;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.widgets.GnAppManager;
import com.obrolio.widgets.GnLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** G1: the default app's start.xml and activity.xml are built into the pager: the login widget and the app manager. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    @Test
    public void startScreenIsBuiltFromTheDefaultAppLayouts() {
        LayoutActivity activity = LayoutTestSupport.startProgram();
        FragmentViewPager pager = LayoutTestSupport.find(activity.getWindow().getDecorView(), FragmentViewPager.class);
        assertNotNull(pager);
        assertEquals(0, pager.getCurrentItem());
        GnLogin login = LayoutTestSupport.find(pager, GnLogin.class);
        assertNotNull(login);
        assertNotNull(LayoutTestSupport.find(pager, GnAppManager.class));
        assertEquals("Log in", ((Button) login.findViewById(com.obrolio.R.id.bLogin)).getText().toString());
    }
}
