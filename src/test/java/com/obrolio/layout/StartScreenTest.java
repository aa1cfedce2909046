package com.obrolio.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Process;
import android.view.ViewGroup;
import android.widget.Button;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivity;
import com.obrolio.widgets.GnAppManager;
import com.obrolio.widgets.GnLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

/** The default app's start.xml and activity.xml are built into the pager: the login widget and the app manager. */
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

    /** A platform widget that is a ViewGroup outside the engine's container names (a number picker) holds none of the next elements. */
    @Test
    public void elementAfterANumberPickerStaysItsSibling() {
        LayoutActivity activity = LayoutTestSupport.startProgram();
        ViewGroup root = (ViewGroup) new XmlLayoutInflater(activity).inflateFromString("form.xml",
                "<LinearLayout android:layout_width=\"match_parent\" android:layout_height=\"wrap_content\" android:orientation=\"vertical\">"
                + "<NumberPicker android:layout_width=\"wrap_content\" android:layout_height=\"wrap_content\"/>"
                + "<TextView android:layout_width=\"wrap_content\" android:layout_height=\"wrap_content\"/></LinearLayout>");
        assertNotNull(root);
        assertEquals(2, root.getChildCount());
    }

    /**
     * Started again while its screen is there (a kiosk relaunch, a reset link), the program goes on in the new screen: as
     * the host does, the old screen pauses, the new one starts and finishes it, and then the old one stops and ends.
     */
    @Test
    public void programLivesOnInTheNewScreenWhenTheOldOneEnds() {
        Application app = RuntimeEnvironment.getApplication();
        LayoutTestSupport.grantManifestPermissions(app);
        StartActivity start = LayoutTestSupport.start(StartActivity.class, new Intent(app, StartActivity.class));
        ActivityController<LayoutActivity> old = Robolectric.buildActivity(LayoutActivity.class, shadowOf(start).getNextStartedActivity()).setup();
        LayoutTestSupport.idle(2000);
        old.pause();
        start = LayoutTestSupport.start(StartActivity.class, new Intent(app, StartActivity.class));
        LayoutActivity activity = Robolectric.buildActivity(LayoutActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        assertTrue(old.get().isFinishing());
        old.stop().destroy();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        LayoutTestSupport.idle(2000);
        assertNotNull(LayoutTestSupport.find(activity.getWindow().getDecorView(), GnLogin.class));
    }
}
