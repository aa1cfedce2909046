package com.obrolio.layout;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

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

import java.time.Duration;

/** G1: the default app's start.xml and activity.xml are built into the pager with the login widget and app manager. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    @Test
    public void startScreenIsBuiltFromTheDefaultAppLayouts() {
        Application app = RuntimeEnvironment.getApplication();
        StartActivity start = Robolectric.buildActivity(StartActivity.class, new Intent(app, StartActivity.class)).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertNotNull(next);
        ActivityController<LayoutActivity> controller = Robolectric.buildActivity(LayoutActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        LayoutActivity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        System.out.println(dump(root, ""));
        assertNotNull(find(root, GnLogin.class));
        assertNotNull(find(root, GnAppManager.class));
    }

    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    static String dump(View v, String indent) {
        StringBuilder sb = new StringBuilder(indent + v.getClass().getName() + " id=" + v.getId()
                + (v instanceof android.widget.TextView ? " text=" + ((android.widget.TextView) v).getText() : "") + "\n");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(dump(((ViewGroup) v).getChildAt(i), indent + "  "));
        return sb.toString();
    }
}
