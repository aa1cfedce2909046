package app.database.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.layout.LayoutTestSupport;
import com.obrolio.layout.TestAppSupport;
import com.obrolio.widgets.GnEditText;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.storage.AppDirectories;
import app.util2.ViewUtils2;

/**
 * What a user typed on an app's screen (test app "demo", restoreEnabled) is backed up by the program while it
 * runs; after a new start and login the user accepts the restoration and finds the screen and the values again.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenStateTest {

    private static GnEditText field(LayoutActivity activity, String id) {
        return (GnEditText) ViewUtils2.findViewByTag((ViewGroup) activity.getWindow().getDecorView(), "@+id/" + id);
    }

    private static LayoutActivity openAndLogIn() throws Exception {
        LayoutActivity activity = TestAppSupport.open("demo");
        LayoutTestSupport.settle();
        TestAppSupport.logIn(activity, "emma@acme.example", "Emma-2026!");
        return activity;
    }

    /** The program's first start: demo installed, emma logged in, its screen shown. */
    private static LayoutActivity firstStart() throws Exception {
        LayoutTestSupport.startProgram();
        TestAppSupport.install("demo");
        LayoutActivity first = openAndLogIn();
        assertTrue(LayoutTestSupport.waitFor(() -> field(first, "note") != null && field(first, "note").isShown(), 60000));
        return first;
    }

    private static int savedWidgets() {
        return rows("SELECT value FROM Widgets WHERE appId=? AND widgetId=?", "demo", "boxes");
    }

    private static int savedScreens(String appId) {
        return rows("SELECT layoutId FROM Stack WHERE appId=?", appId);
    }

    private static int rows(String query, String... args) {
        android.database.Cursor c = ObrolioDatabaseHelper.getInstance().getDatabase().rawQuery(query, args);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void aBackupKeepsTheSavedScreenOfTheUsersOtherApp() throws Exception {
        LayoutActivity first = firstStart();
        // the screen the user left open in another app ("tasks") with its last backup
        android.content.ContentValues tasks = new android.content.ContentValues();
        tasks.put("appId", "tasks");
        tasks.put("userId", first.getAgUser().getUserId());
        tasks.put("stackIndex", 1);
        tasks.put("layoutId", "start");
        ObrolioDatabaseHelper.getInstance().getDatabase().insert("Stack", null, tasks);
        // this app's earlier backup goes, so the wait below sees a new one
        ObrolioDatabaseHelper.getInstance().getDatabase().delete("Stack", "appId=?", new String[]{"demo"});
        // the program backs this app's screen up every 30 s
        LayoutTestSupport.idle(31000);
        assertTrue(LayoutTestSupport.waitFor(() -> savedScreens("demo") > 0, 10000));
        assertEquals(1, savedScreens("tasks"));
    }

    @Test
    public void typedValuesAndTheScreenAreRestoredAfterANewStart() throws Exception {
        LayoutActivity first = firstStart();
        LayoutTestSupport.settle();
        // a new text field, a prefilled one emptied, a new number field
        field(first, "note").getEditText().setText("Gate code 4711");
        field(first, "customer").getEditText().setText("");
        field(first, "boxes").getEditText().setText("12");
        // the program backs the screen up every 30 s
        LayoutTestSupport.idle(31000);
        assertTrue(LayoutTestSupport.waitFor(() -> savedWidgets() == 1, 10000));

        first.finish();
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(first);
        host.callActivityOnStop(first);
        host.callActivityOnDestroy(first);
        LayoutActivity again = openAndLogIn();
        assertTrue(LayoutTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 30000));
        Dialog question = ShadowDialog.getLatestDialog();
        assertEquals(LayoutTestSupport.text("@string/$msgBoxRestorationDialogTitle"), ((android.widget.TextView) question.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ((AlertDialog) question).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(LayoutTestSupport.waitFor(() -> field(again, "note") != null && field(again, "note").isShown(), 10000));
        assertEquals("Gate code 4711", field(again, "note").getEditText().getText().toString());
        assertEquals("", field(again, "customer").getEditText().getText().toString());
        assertEquals("12", field(again, "boxes").getEditText().getText().toString());
    }

    @Test
    public void aStackOfTenScreensIsRestoredInItsOrder() throws Exception {
        LayoutActivity first = firstStart();
        ObrolioDatabaseHelper.getInstance().getDatabase().delete("Stack", "appId=?", new String[]{"demo"});
        // the user had gone ten screens deep: s1, s2, ... s10
        for (int i = 1; i <= 10; i++) {
            java.nio.file.Files.write(AppDirectories.INSTANCE.getLayoutFolder(new ObrolioApp("demo")).childFile("s" + i + ".xml").toPath(),
                    ("<LinearLayout android:id=\"@+id/s" + i + "\" android:layout_width=\"match_parent\" android:layout_height=\"match_parent\"/>").getBytes());
            android.content.ContentValues screen = new android.content.ContentValues();
            screen.put("appId", "demo");
            screen.put("userId", first.getAgUser().getUserId());
            screen.put("stackIndex", i);
            screen.put("layoutId", "s" + i);
            ObrolioDatabaseHelper.getInstance().getDatabase().insert("Stack", null, screen);
        }
        BackupManager.restore(first, first.rootView);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), first.screenStack);
    }
}
