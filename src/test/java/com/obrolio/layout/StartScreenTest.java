package com.obrolio.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ViewGroup;
import android.widget.Button;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.widgets.GnAppManager;
import com.obrolio.widgets.GnLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
