package com.obrolio.layout;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivity;
import com.obrolio.widgets.GnLogin;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.database.schema.BackupManager;

/** Starts the program as the launcher does and looks up views in what it shows. */
public final class LayoutTestSupport {

    /** The screens started so far in this test's program: its task. */
    private static final List<ActivityController<? extends Activity>> task = new ArrayList<>();
    private static Application taskOf;

    private LayoutTestSupport() {
    }

    /**
     * Builds the screen an intent starts. As the host does, an intent with CLEAR_TASK first ends the screens of the
     * task (each paused and stopped, then each destroyed), so they no longer hear the program's broadcasts.
     */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        if (taskOf != RuntimeEnvironment.getApplication()) {
            task.clear();
            taskOf = RuntimeEnvironment.getApplication();
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> screen : task)
                screen.pause().stop();
            for (ActivityController<? extends Activity> screen : task)
                screen.destroy();
            task.clear();
        }
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        task.add(screen);
        return screen.get();
    }

    /** Launcher intent -> StartActivity -> LayoutActivity, with the posted start-up work run. */
    public static LayoutActivity startProgram() {
        Application app = RuntimeEnvironment.getApplication();
        grantManifestPermissions(app);
        // Android hands a receiver of CONNECTIVITY_ACTION the current network state as it registers (a sticky
        // broadcast that the system keeps); Robolectric keeps none, so the host's part is done here, once.
        app.sendStickyBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        StartActivity start = start(StartActivity.class, new Intent(app, StartActivity.class));
        Intent next = shadowOf(start).getNextStartedActivity();
        assertNotNull(next);
        LayoutActivity activity = start(LayoutActivity.class, next);
        idle(2000);
        assertNoErrorDialog();
        return activity;
    }

    /**
     * Fails while the program shows an untitled ERROR dialog (DialogManager titles it "ERROR"; so the layout engine
     * reports an attribute it can't apply, and its OK ends the program), with its message.
     */
    public static void assertNoErrorDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView title = d.findViewById(androidx.appcompat.R.id.alertTitle);
            if (d.isShowing() && title != null && "ERROR".contentEquals(title.getText()))
                throw new AssertionError("ERROR dialog: " + ((TextView) d.findViewById(android.R.id.message)).getText());
        }
    }

    /** As a user who allowed everything the launcher asks for. */
    public static void grantManifestPermissions(Application app) {
        try {
            String[] requested = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (requested != null)
                shadowOf(app).grantPermissions(requested);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Waits until the screen has settled, as a user waits before typing or tapping on. A login that hears that a
     * first run is complete switches to its next screen by way of threads of its own (GnLogin$...) and the main
     * looper, and several of these switches may overlap; a switch and the screen's 30 s timer start backups, on
     * threads of their own too. The wait lasts until none of these threads runs, before and after the looper has
     * run what they posted.
     */
    public static void settle() throws InterruptedException {
        assertTrue(waitFor(() -> {
            if (settling())
                return false;
            idle(200);
            return !settling();
        }, 30000));
    }

    private static boolean settling() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().startsWith(GnLogin.class.getName() + "$")
                        || frame.getClassName().startsWith(BackupManager.class.getName())
                        || frame.getClassName().startsWith(LayoutActivity.class.getName() + "$ScreenRefreshHandler"))
                    return true;
        return false;
    }

    /** Runs the main looper until the condition holds (background threads get real time). */
    public static boolean waitFor(java.util.function.BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            idle(200);
        }
        return condition.getAsBoolean();
    }

    public static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** A string of the current app as the program shows it; fails while the app lacks it (the program shows the key). */
    public static String text(String key) {
        String text = app.resources.cache.ResourceManager.getInstance().getStringForApp(key);
        assertFalse(key + " is missing", text.startsWith("@string/"));
        return text;
    }

    public static String dump(View v, String indent) {
        StringBuilder sb = new StringBuilder(indent + v.getClass().getName() + " id=" + v.getId()
                + (v instanceof TextView ? " text=" + ((TextView) v).getText() : "") + "\n");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(dump(((ViewGroup) v).getChildAt(i), indent + "  "));
        return sb.toString();
    }
}
