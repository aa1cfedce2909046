package app.actions;

import static app.actions.ActionScreen.button;
import static app.actions.ActionScreen.edit;
import static app.actions.ActionScreen.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.obrolio.R;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtAssignmentItem;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.GnEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.actionmodel.Action2;
import app.auth.ActionSetTask;

/** Further gn:act_* actions run from a button of a real screen. */
@RunWith(RobolectricTestRunner.class)
public class ActionJobsTest {

    @Test
    public void dateExpressionGivesTomorrowsStart() throws Exception {
        ActionScreen s = ActionScreen.open(screen("start", edit("t", "number", null),
                button("go", "[gn:act_setTimestampToVar]|[@+id/t,calculation;startToday+86400000]")));
        s.click("go");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.set(Calendar.HOUR_OF_DAY, 0);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(tomorrow.getTimeInMillis(), (long) Double.parseDouble(s.text("t")));
    }

    @Test
    public void whileRepeatsUntilTheKeysDifferThenRunsTheRest() throws Exception {
        ActionScreen s = ActionScreen.open(screen("start",
                edit("n", "number", "0"), edit("flag", "number", "0"), edit("zero", "number", "0"), edit("after", "number", null),
                button("go", "[gn:act_while]|[@+id/flag,@+id/zero;[gn:act_calculate]|[@+id/n,@+id/n+1] "
                        + "[gn:act_calculate]|[@+id/flag,floor(@+id/n/3)]] [gn:act_calculate]|[@+id/after,@+id/n*10]")));
        s.click("go");
        for (int i = 0; i < 50 && s.text("after") == null; i++) {
            Thread.sleep(100);
            s.idle();
        }
        assertEquals(3.0, Double.parseDouble(s.text("n")), 0);
        assertEquals(30.0, Double.parseDouble(s.text("after")), 0);
    }

    @Test
    public void forEachRunsTheActionsOncePerItem() throws Exception {
        ActionScreen s = ActionScreen.open(screen("start", edit("count", "number", "3"), edit("sum", "number", "0"),
                button("go", "[gn:act_forEach]|[@+id/count;[gn:act_calculate]|[@+id/sum,@+id/sum+2]]")));
        s.click("go");
        assertEquals(6.0, Double.parseDouble(s.text("sum")), 0);
    }

    @Test
    public void asyncActionSetRunsInTheBackground() throws Exception {
        ActionScreen s = ActionScreen.open(screen("start", edit("a", "number", "4"), edit("b", "number", null),
                button("go", "[gn:act_setAsync]|[[gn:act_calculate]|[@+id/b,@+id/a+1]]")));
        s.click("go");
        for (int i = 0; i < 50 && s.text("b") == null; i++) {
            Thread.sleep(100);
            s.idle();
        }
        assertEquals(5.0, Double.parseDouble(s.text("b")), 0);
    }

    /** Going back by action runs the screen's gn:act_setGoLayoutBack chain, the device's back key its gn:act_setHardwareBack one. */
    @Test
    public void navigatesToAnotherScreenAndBack() throws Exception {
        ActionScreen s = ActionScreen.open(
                screen("start", button("next", "[gn:act_toLayoutClick]|[@+id/second]")),
                "second", screen("second", edit("backs", "number", "0"), button("back", "[gn:act_goLayoutBack]|[1]")
                        .replace("/>", " gn:act_setGoLayoutBack=\"[gn:act_calculate]|[@+id/backs,@+id/backs+1]\""
                                + " gn:act_setHardwareBack=\"[gn:act_calculate]|[@+id/backs,@+id/backs+10]\"/>")));
        // Each visit builds the screen anew: the counter is read from the screen that was left.
        s.click("next");
        assertEquals("second", s.activity.viewPager.getCurrentScreenValue().toString());
        GnEditText backs = (GnEditText) s.view("backs");
        s.click("back");
        assertEquals("start", s.activity.viewPager.getCurrentScreenValue().toString());
        assertEquals(1.0, Double.parseDouble(backs.getData().toString()), 0);
        s.click("next");
        backs = (GnEditText) s.view("backs");
        s.activity.onBackPressed();
        s.idle();
        assertEquals("start", s.activity.viewPager.getCurrentScreenValue().toString());
        assertEquals(10.0, Double.parseDouble(backs.getData().toString()), 0);
    }

    @Test
    public void hidesAndShowsWidgets() throws Exception {
        ActionScreen s = ActionScreen.open(screen("start", edit("x", "text", "x"),
                button("hide", "[gn:act_hideWidgets]|[@+id/x]"), button("show", "[gn:act_showWidgets]|[@+id/x]")));
        s.click("hide");
        assertNotEquals(View.VISIBLE, s.view("x").getVisibility());
        s.click("show");
        assertEquals(View.VISIBLE, s.view("x").getVisibility());
    }

    /** A picture picked into a media widget is copied into an image view and shown there. */
    @Test
    public void imageViewShowsThePictureOfAMediaWidget() throws Exception {
        ActionScreen s = ActionScreen.open(screen("start",
                "<com.obrolio.widgets.GnMediaAction android:id=\"@+id/photo\" gn:s_actionType=\"gallery\""
                        + " android:layout_width=\"match_parent\" android:layout_height=\"wrap_content\"/>",
                "<com.obrolio.widgets.GnImageView android:id=\"@+id/picture\""
                        + " android:layout_width=\"match_parent\" android:layout_height=\"wrap_content\"/>",
                button("show", "[gn:act_setSrcImage]|[@+id/photo;@+id/picture]")));
        File file = File.createTempFile("IMG_", ".png");
        Bitmap blue = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(file)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        s.view("photo").findViewById(R.id.enMediaActionButton).performClick();
        Intent gallery = shadowOf(s.activity).getNextStartedActivityForResult().intent;
        shadowOf(s.activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        s.click("show");
        assertEquals(Color.BLUE, ((BitmapDrawable) ((ImageView) s.view("picture")).getDrawable()).getBitmap().getPixel(5, 5));
    }

    @Test
    public void variableTakesAWidgetValueAndFeedsACalculation() throws Exception {
        ActionScreen s = ActionScreen.openWithVariables(
                "<variables><variable id=\"total\" type=\"number\" defaultValue=\"0\"/></variables>",
                screen("start", edit("a", "number", "21"), edit("b", "number", null),
                        button("go", "[gn:act_setVariable]|[@variable/total,@+id/a] [gn:act_calculate]|[@+id/b,@variable/total*2]")));
        s.click("go");
        assertEquals(42.0, Double.parseDouble(s.text("b")), 0);
        assertTrue(s.text("a").startsWith("21"));
    }

    @Test
    public void endlessActionSetEndsWhenCancelled() throws Exception {
        ActionScreen s = ActionScreen.open(screen("start", edit("n", "number", "0")));
        ExecutorService worker = Executors.newSingleThreadExecutor();
        ActionSetTask task = new ActionSetTask(ActionRunner.getInstance(), 10, "infinite", s.view("n"));
        task.executeOnExecutor(worker, new Action2[]{new Action2("gn:act_setAsync", "[gn:act_calculate]|[@+id/n,@+id/n+1]")});
        Thread.sleep(100);
        task.cancel(true);
        worker.shutdown();
        assertTrue(worker.awaitTermination(5, TimeUnit.SECONDS));
    }

    @Test
    public void copiesAColumnOfAnAssignment() throws Exception {
        ActionScreen s = ActionScreen.openWithVariables(
                "<variables><variable id=\"team\" type=\"assignment\"/></variables>",
                screen("start", edit("who", "text", null), button("go", "[gn:act_copyDataNew]|[@variable/team()(name),@+id/who]")));
        DtAssignmentItem ann = new DtAssignmentItem();
        ann.put(DtAssignmentItem.ID, new DtText("u7"));
        ann.put(DtAssignmentItem.NAME, new DtText("Ann"));
        DtAssignment team = new DtAssignment();
        team.getAssignmentList().add(ann);
        StorageManager.getInstance().getVariables().get("team").setData(team);
        s.click("go");
        assertEquals("Ann", s.text("who"));
    }
}
