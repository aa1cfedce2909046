package com.obrolio.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.layout.LayoutTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A phone action widget calls or texts the number from its layout; a malformed number starts nothing. */
@RunWith(RobolectricTestRunner.class)
public class PhoneActionWidgetTest {

    @Test
    public void phoneActionStartsTheCallAndSkipsMalformedNumbers() {
        LayoutActivity activity = LayoutTestSupport.startProgram();
        android.view.ViewGroup group = phoneScreen(activity,
                "<com.obrolio.widgets.GnPhoneAction android:id=\"@+id/text\" gn:s_sms=\"+49 (0)30 call me\""
                        + " android:layout_width=\"48dp\" android:layout_height=\"48dp\"/>");
        shadowOf(activity).clearNextStartedActivities();

        group.getChildAt(0).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+49 30 1234-567", call.getDataString());

        group.getChildAt(1).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aCallThatNoAppTakesLeavesTheScreenRunning() {
        LayoutActivity activity = LayoutTestSupport.startProgram();
        android.view.ViewGroup root = phoneScreen(activity, "");
        // no phone app is installed
        shadowOf(activity.getApplication()).checkActivities(true);

        root.getChildAt(0).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** A screen whose first widget calls +49 30 1234-567, followed by the given widgets. */
    private static android.view.ViewGroup phoneScreen(LayoutActivity activity, String widgets) {
        return (android.view.ViewGroup) InputWidgetsTest.build(activity, "phone.xml",
                "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\""
                        + " xmlns:gn=\"http://schemas.android.com/apk/res-auto\" android:id=\"@+id/phoneScreen\""
                        + " android:layout_width=\"match_parent\" android:layout_height=\"match_parent\">"
                        + "<com.obrolio.widgets.GnPhoneAction android:id=\"@+id/call\" gn:s_phone=\"+49 30 1234-567\""
                        + " android:layout_width=\"48dp\" android:layout_height=\"48dp\"/>"
                        + widgets + "</LinearLayout>");
    }
}
