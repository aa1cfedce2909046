package com.obrolio.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivity;
import com.obrolio.layout.LayoutTestSupport;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import app.auth.ReplicationManager;

/**
 * A user at the program's start screen and in the apps it opens: logs in, installs and opens apps in the app manager
 * (typing and tapping), and looks at the sync endpoint with the session the program replicates with.
 */
public final class AppManagerTestSupport {

    /** The screen the program shows now. */
    public LayoutActivity screen;

    public <T> T find(Class<T> type) {
        return LayoutTestSupport.find(screen.getWindow().getDecorView(), type);
    }

    /** Starts the program and logs in on its start screen, until the login has moved on and the apps show. */
    public GnAppManager logIn(String user, String password) throws InterruptedException {
        screen = LayoutTestSupport.startProgram();
        type(user, password);
        GnAppManager manager = find(GnAppManager.class);
        assertTrue(LayoutTestSupport.waitFor(() -> movedOn() && manager.getAdapter().getCount() > 0, 30000));
        return manager;
    }

    /** Whether the screen's login has switched to its next screen (it clears the password as it does). */
    public boolean movedOn() {
        return find(GnLogin.class).etPassword.getEditText().length() == 0;
    }

    /** Types into the screen's login and taps "Log in". */
    public void type(String user, String password) {
        GnLogin login = find(GnLogin.class);
        login.etUserName.getEditText().setText(user);
        login.etPassword.getEditText().setText(password);
        login.bLogin.performClick();
    }

    /** The app's row in the app manager's list, as laid out on the screen. */
    private static View row(GnAppManager manager, String app) {
        ListView list = LayoutTestSupport.find(manager, ListView.class);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (app.equals(((TextView) list.getChildAt(i).findViewById(R.id.tvappManagerAppName)).getText().toString()))
                return list.getChildAt(i);
        }
        throw new AssertionError("no row " + app);
    }

    /** The row's status text (Install, Installing..., Uninstall). */
    public static String status(GnAppManager manager, String app) {
        return ((TextView) row(manager, app).findViewById(R.id.tvAppManagerInstalledApplicationText)).getText().toString();
    }

    /** Taps the row's "Install". */
    public static void tapInstall(GnAppManager manager, String app) {
        assertEquals("Install", status(manager, app));
        row(manager, app).findViewById(R.id.ivAppManagerInstalledApplicationBackground).performClick();
    }

    /** Taps the row's "Install" and waits until the row offers "Uninstall". */
    public static void install(GnAppManager manager, String app) throws InterruptedException {
        tapInstall(manager, app);
        assertTrue(LayoutTestSupport.waitFor(() -> "Uninstall".equals(status(manager, app)), 60000));
    }

    /** Taps the app's row: the launcher restarts (StartActivity) into the app, which shows its start screen. */
    public void open(GnAppManager manager, String app) throws InterruptedException {
        tapRow(manager, app);
        screen = (LayoutActivity) next(next(screen, StartActivity.class), LayoutActivity.class);
    }

    /** Taps the app's row and builds the screen the program starts from it. */
    public Activity tap(GnAppManager manager, String app, Class<? extends Activity> type) throws InterruptedException {
        tapRow(manager, app);
        assertTrue(LayoutTestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null, 10000));
        return next(screen, type);
    }

    /** Taps the app's row once the screen has settled (LayoutTestSupport.settle). */
    private static void tapRow(GnAppManager manager, String app) throws InterruptedException {
        LayoutTestSupport.settle();
        row(manager, app).performClick();
    }

    private static Activity next(Activity from, Class<? extends Activity> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        Activity activity = LayoutTestSupport.start(type, intent);
        LayoutTestSupport.idle(2000);
        LayoutTestSupport.assertNoErrorDialog();
        return activity;
    }

    /** Logs in on the app's own login and waits for the screen it goes to after its first replication. */
    public GnButton logInToApp(String user, String password) throws InterruptedException {
        type(user, password);
        assertTrue(LayoutTestSupport.waitFor(() -> find(GnButton.class) != null, 60000));
        LayoutTestSupport.assertNoErrorDialog();
        return find(GnButton.class);
    }

    /** A call to the sync endpoint with the session the program replicates with: status and body. */
    public static String sync(String method, String path, String body) {
        try {
            HttpsURLConnection c = (HttpsURLConnection) new URL(ReplicationManager.replicationDetails.getUrl() + path).openConnection();
            c.setRequestMethod(method);
            ReplicationManager.replicationDetails.getReplicationCookies().forEach((k, v) -> c.addRequestProperty("Cookie", k + "=" + v));
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
