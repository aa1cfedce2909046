package app.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.layout.LayoutTestSupport;
import com.obrolio.layout.TestAppSupport;
import com.obrolio.widgets.GnEditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;

import app.util2.PreferenceUtils;
import app.util2.ViewUtils2;
import launcher.LauncherUrls;
import testsupport.StandIns;

/**
 * The note on an app's screen (test app "demo", user emma) is mailed through the backend to a recipient typed
 * into a plain text field, the address as typed.
 */
@RunWith(RobolectricTestRunner.class)
public class MailFromScreenTest {

    /** The mail with that subject the backend stand-in received, or null. */
    private static JSONObject received(String subject) {
        try {
            for (JSONObject r : StandIns.records("mail"))
                if (r.optJSONObject("mail") != null && subject.equals(r.getJSONObject("mail").optString("subject")))
                    return r.getJSONObject("mail");
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void noteIsMailedToTheRecipientAsTyped() throws Exception {
        LayoutActivity activity = TestAppSupport.openAndLogIn("demo", "emma@acme.example", "Emma-2026!", "mailTo");
        ViewGroup screen = (ViewGroup) activity.getWindow().getDecorView();

        String subject = "Visit " + System.nanoTime();
        ((GnEditText) ViewUtils2.findViewByTag(screen, "@+id/customer")).getEditText().setText(subject);
        ((GnEditText) ViewUtils2.findViewByTag(screen, "@+id/note")).getEditText().setText("Gate code 4711");
        ((GnEditText) ViewUtils2.findViewByTag(screen, "@+id/mailTo")).getEditText().setText("chef@example.org");
        ViewUtils2.findViewByTag(screen, "@+id/send").performClick();

        assertTrue(LayoutTestSupport.waitFor(() -> received(subject) != null, 10000));
        assertEquals("chef@example.org", received(subject).getJSONArray("to").getString(0));
        assertEquals("Gate code 4711", received(subject).getString("body"));
    }

    /** While the backend is slow to answer, the "sending" dialog stands and the screen goes on; the result follows. */
    @Test
    public void screenStaysFreeWhileTheMailIsSent() throws Exception {
        LayoutActivity activity = TestAppSupport.openAndLogIn("demo", "emma@acme.example", "Emma-2026!", "mailTo");
        ViewGroup screen = (ViewGroup) activity.getWindow().getDecorView();
        View send = ViewUtils2.findViewByTag(screen, "@+id/send");
        @SuppressWarnings("unchecked") Map<String, String> tag = (Map<String, String>) send.getTag();
        tag.put("gn:event_afterAlertingDialogClosed", "[gn:act_hideWidgets]|[@+id/note]");
        ((GnEditText) ViewUtils2.findViewByTag(screen, "@+id/mailTo")).getEditText().setText("chef@example.org");

        // A backend that takes the connection and does not answer until it is closed.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            PreferenceUtils.putString(LauncherUrls.PREF_KEY_BACKEND_URL, "https://127.0.0.1:" + silent.getLocalPort() + "/");
            send.performClick();
            LayoutTestSupport.idle(1000);
            assertTrue(dialogMessage().endsWith("..."));
        }
        assertTrue(LayoutTestSupport.waitFor(() -> !dialogMessage().endsWith("..."), 20000));
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
