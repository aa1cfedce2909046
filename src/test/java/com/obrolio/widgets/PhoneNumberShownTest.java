package com.obrolio.widgets;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.layout.LayoutTestSupport;
import com.obrolio.layout.TestAppSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.util2.ViewUtils2;

/** A phone number the user enters on an app's screen (test app "demo", user hugo) is shown by a text view. */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumberShownTest {

    @Test
    public void phoneNumberEnteredIsShownByATextView() throws Exception {
        LayoutActivity activity = TestAppSupport.openAndLogIn("demo", "hugo@acme.example", "Hugo-2026!", "phone");
        ViewGroup screen = (ViewGroup) activity.getWindow().getDecorView();

        ViewUtils2.findViewByTag(screen, "@+id/phone").findViewById(R.id.etPhoneManage).performClick();
        Dialog numbers = ShadowDialog.getLatestDialog();
        ((EditText) numbers.findViewById(R.id.etPhoneNumberDialogNumber)).setText("+49 30 1234567");
        numbers.findViewById(R.id.btnPhoneNumberDialogAdd).performClick();
        numbers.findViewById(R.id.btnPhoneNumberDialogClose).performClick();
        ViewUtils2.findViewByTag(screen, "@+id/showPhone").performClick();
        LayoutTestSupport.idle(1000);

        // the number as stored (without spaces)
        assertEquals("+49301234567", ((TextView) ViewUtils2.findViewByTag(screen, "@+id/phoneShown")).getText().toString());
    }

    @Test
    public void theNumbersDialogListsItsNumbersAndKeepsOneEditedWithAnUnreadableNumber() throws Exception {
        LayoutActivity activity = TestAppSupport.openAndLogIn("demo", "hugo@acme.example", "Hugo-2026!", "phone");
        ViewUtils2.findViewByTag((ViewGroup) activity.getWindow().getDecorView(), "@+id/phone").findViewById(R.id.etPhoneManage).performClick();
        Dialog numbers = ShadowDialog.getLatestDialog();
        ((EditText) numbers.findViewById(R.id.etPhoneNumberDialogNumber)).setText("+49 30 1234567");
        numbers.findViewById(R.id.btnPhoneNumberDialogAdd).performClick();
        LayoutTestSupport.idle(1000);

        // the number's row is listed; picked and given a number that is none, it keeps its number
        ViewGroup row = (ViewGroup) ((ListView) numbers.findViewById(R.id.lstPhoneNumberDialogNumbers)).getChildAt(0);
        row.performClick();
        ((EditText) numbers.findViewById(R.id.etPhoneNumberDialogNumber)).setText("call me");
        numbers.findViewById(R.id.btnPhoneNumberDialogEdit).performClick();
        LayoutTestSupport.idle(1000);
        assertEquals("+49301234567", ((TextView) ViewUtils2.findViewByTag(row, "@+id/etPhoneRowNumber")).getText().toString());
    }
}
