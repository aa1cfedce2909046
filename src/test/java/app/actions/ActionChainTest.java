package app.actions;

import static app.actions.ActionScreen.button;
import static app.actions.ActionScreen.edit;
import static app.actions.ActionScreen.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Action chains bound to a button of a real screen, and the checks the parser and runner make. */
@RunWith(RobolectricTestRunner.class)
public class ActionChainTest {

    @Test
    public void clickRunsTheChainInOrder() throws Exception {
        ActionScreen s = ActionScreen.open(screen("start",
                edit("a", "number", "2"), edit("b", "number", null), edit("c", "number", null),
                button("go", "[gn:act_calculate]|[@+id/b,@+id/a*3] [gn:act_calculate]|[@+id/c,@+id/b+1]")));
        s.click("go");
        assertEquals(6.0, Double.parseDouble(s.text("b")), 0);
        assertEquals(7.0, Double.parseDouble(s.text("c")), 0);
    }

    @Test
    public void updateUiBreakResumesTheChainAfterItsSeconds() throws Exception {
        ActionScreen s = ActionScreen.open(screen("start", edit("b", "number", null),
                button("go", "[gn:act_updateUIbreak]|[2] [gn:act_calculate]|[@+id/b,5]")));
        s.click("go");
        assertNull(s.text("b"));
        s.idle();
        s.idle();
        assertEquals(5.0, Double.parseDouble(s.text("b")), 0);
    }

    @Test
    public void unbalancedBracketsRunNothingAndWarn() throws Exception {
        ActionScreen s = ActionScreen.open(screen("start", edit("b", "number", "1"),
                button("go", "[gn:act_calculate]|[@+id/b,5")));
        s.click("go");
        assertEquals(1.0, Double.parseDouble(s.text("b")), 0);
        assertTrue(shownMessage().contains("[gn:act_calculate]|[@+id/b,5"));
    }

    @Test
    public void unknownActionIsReportedAndTheChainGoesOn() throws Exception {
        ActionScreen s = ActionScreen.open(screen("start", edit("b", "number", null),
                button("go", "[gn:act_noSuchAction]|[x] [gn:act_calculate]|[@+id/b,8]")));
        s.click("go");
        assertTrue(shownMessage().contains("gn:act_noSuchAction"));
        assertEquals(8.0, Double.parseDouble(s.text("b")), 0);
    }

    @Test
    public void checkingARadioButtonRunsTheGroupsAndTheButtonsActions() throws Exception {
        ActionScreen s = ActionScreen.open(screen("start", edit("g", "number", "0"), edit("b", "number", "0"),
                "<com.obrolio.widgets.GnRadioGroup android:id=\"@+id/grp\" gn:act_setRadioCheck=\"[gn:act_calculate]|[@+id/g,@+id/g+1]\""
                        + " android:layout_width=\"match_parent\" android:layout_height=\"wrap_content\">"
                        + "<com.obrolio.widgets.GnRadioButton android:id=\"@+id/yes\" android:text=\"yes\""
                        + " gn:act_setRadioCheck=\"[gn:act_calculate]|[@+id/b,@+id/b+10]\""
                        + " android:layout_width=\"wrap_content\" android:layout_height=\"wrap_content\"/>"
                        + "</com.obrolio.widgets.GnRadioGroup>"));
        s.click("yes");
        // the group's chain once, the button's chain once
        assertEquals(1.0, Double.parseDouble(s.text("g")), 0);
        assertEquals(10.0, Double.parseDouble(s.text("b")), 0);
    }

    @Test
    public void radioButtonsInARowInsideTheGroupStayExclusive() throws Exception {
        ActionScreen s = ActionScreen.open(screen("start", edit("b", "number", "0"),
                "<com.obrolio.widgets.GnRadioGroup android:id=\"@+id/grp\""
                        + " android:layout_width=\"match_parent\" android:layout_height=\"wrap_content\">"
                        + "<LinearLayout android:layout_width=\"match_parent\" android:layout_height=\"wrap_content\">"
                        + "<com.obrolio.widgets.GnRadioButton android:id=\"@+id/yes\" android:text=\"yes\""
                        + " gn:act_setRadioCheck=\"[gn:act_calculate]|[@+id/b,@+id/b+10]\""
                        + " android:layout_width=\"wrap_content\" android:layout_height=\"wrap_content\"/>"
                        + "<com.obrolio.widgets.GnRadioButton android:id=\"@+id/no\" android:text=\"no\""
                        + " android:layout_width=\"wrap_content\" android:layout_height=\"wrap_content\"/>"
                        + "</LinearLayout></com.obrolio.widgets.GnRadioGroup>"));
        s.click("yes");
        s.click("no");
        assertFalse(((RadioButton) s.view("yes")).isChecked());
        assertTrue(((RadioButton) s.view("no")).isChecked());
    }

    private static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        TextView message = dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }

    @Test
    public void ifRunsTheBranchTheComparisonPicks() throws Exception {
        String ifChain = "[gn:act_if]|[[gn:act_widgetContent]|[>,@+id/a,@+id/limit] -- "
                + "[gn:act_calculate]|[@+id/r,1] :: [gn:act_calculate]|[@+id/r,2]]";
        ActionScreen s = ActionScreen.open(screen("start",
                edit("a", "number", "5"), edit("limit", "number", "3"), edit("r", "number", null),
                button("go", ifChain)));
        s.click("go");
        assertEquals(1.0, Double.parseDouble(s.text("r")), 0);

        ((com.obrolio.widgets.GnEditText) s.view("a")).getEditText().setText("1");
        s.click("go");
        assertEquals(2.0, Double.parseDouble(s.text("r")), 0);
    }
}
