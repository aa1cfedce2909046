package app.actions;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.layout.TestAppSupport;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.talrovik.ag.storage.api.entity.AgUser;

import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A small app deployed from its zip by ConfigurationSetDeployer and opened through StartActivity's launch
 * intent, as the launcher opens an app: LayoutActivity inflates layout/activity.xml (the screen pager) and
 * layout/start.xml, binds the gn:act_* attributes to the widgets' events, and the tests then work the screen
 * like a user.
 */
final class ActionScreen {

    static final String APP = "actionsDemo";

    final LayoutActivity activity;

    private ActionScreen(LayoutActivity activity) {
        this.activity = activity;
    }

    /** Deploys the app with the given start screen and further files (screen name or path, xml, ...) and opens it. */
    static ActionScreen open(String startScreen, String... otherScreens) throws Exception {
        return openWithVariables(null, startScreen, otherScreens);
    }

    static ActionScreen openWithVariables(String variablesXml, String startScreen, String... otherScreens) throws Exception {
        Path dir = Files.createTempDirectory(APP);
        write(dir, "settings/common.xml", "<resources><string name=\"autoCapitalize\">false</string></resources>");
        write(dir, "values/strings.xml", "<resources><string name=\"app_name\">Actions demo</string></resources>");
        write(dir, "database/configuration.xml", "<configuration></configuration>");
        if (variablesXml != null) {
            write(dir, "database/variables.xml", variablesXml);
        }
        write(dir, "layout/activity.xml", "<LinearLayout android:id=\"@+id/main\" android:orientation=\"vertical\""
                + " android:layout_width=\"match_parent\" android:layout_height=\"match_parent\">"
                + "<com.obrolio.layout.FragmentViewPager android:id=\"@+id/pager\" android:layout_width=\"match_parent\""
                + " android:layout_height=\"match_parent\"/></LinearLayout>");
        write(dir, "layout/start.xml", startScreen);
        for (int i = 0; i + 1 < otherScreens.length; i += 2) {
            // A name with a folder ("control/q1.xml") is written as it is, a plain name is a screen.
            String name = otherScreens[i].contains("/") ? otherScreens[i] : "layout/" + otherScreens[i] + ".xml";
            write(dir, name, otherScreens[i + 1]);
        }
        TestAppSupport.deploy(APP, dir);
        return launch(APP);
    }

    /** Deploys the test app src/test/resources/apps/<name>/ from its zip and opens it as app <name>. */
    static ActionScreen openApp(String name) throws Exception {
        TestAppSupport.deploy(name);
        return launch(name);
    }

    /** The app's launch intent -> StartActivity -> LayoutActivity. */
    private static ActionScreen launch(String name) {
        LayoutActivity activity = TestAppSupport.open(name);
        // Robolectric leaves the window's visibility GONE; a device shows it once the screen is up.
        activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        return new ActionScreen(activity);
    }

    /** A user of the company "acme" that the tests' tables belong to, as the login leaves it. */
    static void logIn() {
        AgUser user = new AgUser();
        user.setCompany("acme");
        user.setUserId("u1");
        StorageManager.setAgUser(user);
    }

    /** A screen: a vertical LinearLayout with the given id holding the widgets. */
    static String screen(String id, String... widgets) {
        StringBuilder xml = new StringBuilder("<LinearLayout android:id=\"@+id/" + id + "\" android:orientation=\"vertical\""
                + " android:layout_width=\"match_parent\" android:layout_height=\"match_parent\">");
        for (String widget : widgets) {
            xml.append(widget);
        }
        return xml.append("</LinearLayout>").toString();
    }

    /** A GnEditText of the given data type and start text (null: empty). */
    static String edit(String id, String dataType, String text) {
        return "<com.obrolio.widgets.GnEditText android:id=\"@+id/" + id + "\" gn:s_sourceType=\"input\" gn:dataType=\""
                + dataType + "\"" + (text != null ? " gn:s_text=\"" + text + "\"" : "")
                + " android:layout_width=\"match_parent\" android:layout_height=\"wrap_content\"/>";
    }

    /** A GnButton whose click runs the given action chain. */
    static String button(String id, String actions) {
        return "<com.obrolio.widgets.GnButton android:id=\"@+id/" + id + "\" android:text=\"" + id + "\" gn:act_setClick=\""
                + actions.replace("\"", "&quot;") + "\" android:layout_width=\"match_parent\" android:layout_height=\"wrap_content\"/>";
    }

    View view(String id) {
        return find(activity.getWindow().getDecorView(), "@+id/" + id);
    }

    String text(String id) {
        View view = view(id);
        if (view instanceof GnWidgetDataChanges && ((GnWidgetDataChanges) view).getData() != null) {
            return ((GnWidgetDataChanges) view).getData().toString();
        }
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    void click(String id) {
        view(id).performClick();
        idle();
    }

    void idle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static View find(View view, String id) {
        if (view.getTag() instanceof Map && id.equals(((Map<?, ?>) view.getTag()).get("android:id"))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void write(Path dir, String name, String text) throws Exception {
        Path file = dir.resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }
}
