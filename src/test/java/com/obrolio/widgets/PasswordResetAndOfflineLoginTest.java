package com.obrolio.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.layout.LayoutTestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

import app.util2.PreferenceUtils;
import launcher.LauncherUrls;
import testsupport.StandIns;

/**
 * From the start screen: "Forgot password?" has the SSO stand-in mail a reset link, the link opens the
 * launcher's change-password screen, the new password logs in and the old one no longer; a user who logged in once
 * logs in with the stored password while the backend can't be reached, and a wrong password is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetAndOfflineLoginTest {

    private static GnLogin login(Activity activity) {
        return LayoutTestSupport.find(activity.getWindow().getDecorView(), GnLogin.class);
    }

    private static void tapLogin(GnLogin login, String user, String password) {
        login.etUserName.getEditText().setText(user);
        login.etPassword.getEditText().setText(password);
        login.bLogin.performClick();
    }

    /** The SSO stand-in's logins of a user with a code. */
    private static long logins(String user, String code) throws Exception {
        return StandIns.records("sso-login").stream()
                .filter(r -> user.equals(r.optString("username")) && code.equals(r.optString("code"))).count();
    }

    /** The reset mails the SSO stand-in sent to dora. */
    private static List<JSONObject> resetMails() throws Exception {
        return StandIns.records("password-reset").stream().filter(r -> "dora@beta.example".equals(r.optString("to")))
                .collect(Collectors.toList());
    }

    /** The messages of the dialogs shown so far. */
    private static String dialogText() {
        return ShadowDialog.getShownDialogs().stream().map(d -> (TextView) d.findViewById(android.R.id.message))
                .filter(m -> m != null).map(m -> m.getText().toString()).collect(Collectors.joining("\n"));
    }

    /** The change-password screen a reset link opens: the mail app hands the link to whatever activity takes it. */
    private static GnResetPassword openResetLink(String link) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo taker = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
        assertNotNull(taker);
        view.setClassName(taker.activityInfo.packageName, taker.activityInfo.name);
        Activity entry = Robolectric.buildActivity(Class.forName(taker.activityInfo.name).asSubclass(Activity.class), view).setup().get();
        LayoutActivity linked = Robolectric.buildActivity(LayoutActivity.class, shadowOf(entry).getNextStartedActivity()).setup().get();
        LayoutTestSupport.idle(2000);
        GnResetPassword reset = LayoutTestSupport.find(linked.getWindow().getDecorView(), GnResetPassword.class);
        assertNotNull(reset);
        return reset;
    }

    @Test
    public void aResetLinkFromTheLoginScreenSetsANewPassword() throws Exception {
        // dora's password expired (stubs/server/data/users.json); an earlier run may have set another one
        String newPassword = "Dora" + Long.toString(System.nanoTime(), 36) + "X7";
        LayoutActivity start = LayoutTestSupport.startProgram();
        login(start).etUserName.getEditText().setText("dora@beta.example");
        int mailed = resetMails().size();
        start.findViewById(R.id.tvForgotPassword).performClick();
        assertTrue(LayoutTestSupport.waitFor(() -> dialogText().contains("reset your password"), 20000));
        List<JSONObject> mails = resetMails();
        assertEquals(mailed + 1, mails.size());
        JSONObject mail = mails.get(mails.size() - 1);

        GnResetPassword reset = openResetLink(mail.getString("link"));
        LayoutActivity linked = (LayoutActivity) reset.getContext();
        ((EditText) reset.findViewById(R.id.etPassword)).setText(newPassword);
        ((EditText) reset.findViewById(R.id.etPasswordConfirm)).setText(newPassword);
        reset.findViewById(R.id.btnSavePw).performClick();
        assertTrue(LayoutTestSupport.waitFor(() -> reset.getVisibility() == View.GONE, 20000));

        GnLogin login = login(linked);
        long refused = logins("dora@beta.example", "3");
        tapLogin(login, "dora@beta.example", "Dora-2026!");
        assertTrue(LayoutTestSupport.waitFor(() -> {
            try {
                return logins("dora@beta.example", "3") > refused;
            } catch (Exception e) {
                return false;
            }
        }, 20000));
        tapLogin(login, "dora@beta.example", newPassword);
        assertTrue(LayoutTestSupport.waitFor(() -> linked.getAgUser() != null && linked.getAgUser().getUserId() != null, 20000));
        assertEquals("1004", linked.getAgUser().getUserId());
        // the test ends once the login has moved on to its next screen, so its switch can't land in the next test
        assertTrue(LayoutTestSupport.waitFor(() -> login.etPassword.getEditText().length() == 0, 20000));
        LayoutTestSupport.settle();
    }

    @Test
    public void leavingTheNewPasswordForItsConfirmationMovesTheFocusThere() throws Exception {
        LayoutTestSupport.startProgram();
        GnResetPassword reset = openResetLink("https://sso.company.example/resetPassword?ticket=none");
        EditText password = reset.findViewById(R.id.etPassword);
        EditText confirm = reset.findViewById(R.id.etPasswordConfirm);
        // laid out as a device shows it (in Robolectric's small window the start screen above leaves it no height)
        reset.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        reset.layout(0, 0, 480, 800);
        assertTrue(password.requestFocus());
        password.setText("Abcdefg1 ");
        confirm.requestFocus();
        assertTrue(confirm.hasFocus());
        assertFalse(password.hasFocus());
    }

    @Test
    public void aSavedUserLogsInWhileTheBackendCannotBeReached() throws Exception {
        LayoutActivity online = LayoutTestSupport.startProgram();
        GnLogin first = login(online);
        tapLogin(first, "anna@acme.example", "Anna-2026!");
        // the login has cleared its password and moved on to the next screen
        assertTrue(LayoutTestSupport.waitFor(() -> online.getAgUser() != null && online.getAgUser().getUserId() != null
                && first.etPassword.getEditText().length() == 0, 20000));

        // the backend setting points at a port where nothing listens
        PreferenceUtils.putString(LauncherUrls.PREF_KEY_BACKEND_URL, "https://127.0.0.1:1/");
        LayoutActivity offline = LayoutTestSupport.startProgram();
        GnLogin login = login(offline);
        tapLogin(login, "anna@acme.example", "wrong-Password1");
        assertTrue(LayoutTestSupport.waitFor(() -> dialogText().contains("log in online at least once"), 20000));
        assertTrue(offline.getAgUser() == null || offline.getAgUser().getUserId() == null);

        tapLogin(login, "anna@acme.example", "Anna-2026!");
        assertTrue(LayoutTestSupport.waitFor(() -> offline.getAgUser() != null && offline.getAgUser().getUserId() != null, 20000));
        assertTrue(offline.getSpecialViews().isOfflineLogin());
    }
}
