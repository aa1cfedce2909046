package com.obrolio.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.obrolio.activities.CaptureSignature;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.datatypes.DtSignatures;
import com.obrolio.layout.LayoutTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** A signature drawn on the signature screen or on the embedded pad is saved as a PNG and becomes the widget's value. */
@RunWith(RobolectricTestRunner.class)
public class SignatureTest {

    @Test
    public void drawnSignatureIsSavedAsPng() {
        LayoutActivity activity = LayoutTestSupport.startProgram();

        // The signature screen: an empty pad gives no signature, a drawn one gives its file.
        CaptureSignature screen = Robolectric.buildActivity(CaptureSignature.class).setup().get();
        screen.getPad().layout(0, 0, 400, 200);
        draw(screen.getPad());
        clickButton(screen.getWindow().getDecorView(), 2);
        ShadowActivity shadow = shadowOf(screen);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        String path = shadow.getResultIntent().getStringExtra(CaptureSignature.KEY_SIGNATURE_PATH);
        assertTrue(new File(path).length() > 0);

        // The embedded pad, driven by the layout's "save" event.
        View screenRoot = InputWidgetsTest.build(activity, "sign.xml",
                "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\" android:id=\"@+id/signScreen\""
                        + " android:layout_width=\"match_parent\" android:layout_height=\"match_parent\">"
                        + "<com.obrolio.widgets.GnCaptureSignatureEmbedded"
                        + " android:id=\"@+id/pad\" android:layout_width=\"match_parent\" android:layout_height=\"200dp\"/>"
                        + "</LinearLayout>");
        GnCaptureSignatureEmbedded pad = LayoutTestSupport.find(screenRoot, GnCaptureSignatureEmbedded.class);
        pad.getPad().layout(0, 0, 400, 200);
        pad.executeInternalEvent(GnCaptureSignatureEmbedded.GnCaptureSignatureEmbeddedInternalEvents.SAVE);
        assertEquals(0, ((DtSignatures) pad.getData()).getMediaAddress().size());
        draw(pad.getPad());
        pad.executeInternalEvent(GnCaptureSignatureEmbedded.GnCaptureSignatureEmbeddedInternalEvents.getEnumByValue("save"));
        DtSignatures value = (DtSignatures) pad.getData();
        assertEquals(1, value.getMediaAddress().size());
        assertTrue(new File(value.getMediaAddress().get(0).getMediaAddress()).exists());
    }

    static void draw(View pad) {
        long t = SystemClock.uptimeMillis();
        pad.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, 80, 0));
        pad.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 60, 0));
    }

    /** Clicks the index-th Button (0 clear, 1 cancel, 2 save). */
    static void clickButton(View root, int index) {
        java.util.List<View> buttons = new java.util.ArrayList<>();
        collect(root, buttons);
        buttons.get(index).performClick();
    }

    static void collect(View v, java.util.List<View> out) {
        if (v instanceof android.widget.Button) out.add(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                collect(((android.view.ViewGroup) v).getChildAt(i), out);
    }
}
