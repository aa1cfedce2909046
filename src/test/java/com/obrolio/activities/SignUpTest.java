package com.obrolio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.obrolio.R;
import com.obrolio.layout.LayoutTestSupport;
import com.obrolio.widgets.GnCheckBox;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util2.StringHelper;

/**
 * "Create an account" on the login screen opens the sign-up screens ("$defaultApp"'s control/widget_en_signup*.xml):
 * e-mail sign-up refuses a repeated password that differs, then signs the new user up at the SSO stand-in and shows
 * the success screen with the new user name; Google sign-up hands over to Google's sign-in screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /** The view a control layout declares with android:id="@+id/<id>". */
    static View byLayoutId(View v, String id) {
        if (v.getTag() != null && StringHelper.hasMapKey("android:id", v.getTag())
                && ("@+id/" + id).equals(StringHelper.getMapValueTrimmed("android:id", v.getTag())))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = byLayoutId(((ViewGroup) v).getChildAt(i), id);
                if (found != null) return found;
            }
        return null;
    }

    /** The login screen's "Create an account" -> the sign-up activity. */
    static SignUpActivity openSignUp() {
        LayoutActivity start = LayoutTestSupport.startProgram();
        start.findViewById(R.id.tvCreateUser).performClick();
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SignUpActivity.class, intent).setup().get();
    }

    @Test
    public void emailSignUpAtTheSsoShowsTheNewUser() throws Exception {
        SignUpActivity signUp = openSignUp();
        View screen = signUp.getWindow().getDecorView();

        assertNotNull(byLayoutId(screen, "btnSignUpGoogle"));
        byLayoutId(screen, "btnSignUpEmail").performClick();
        View email = signUp.getWindow().getDecorView();
        GnEditText user = (GnEditText) byLayoutId(email, "etSignUpEmailUserName");
        GnEditText password = (GnEditText) byLayoutId(email, "etSignUpEmailPassword");
        GnEditText repeat = (GnEditText) byLayoutId(email, "etSignUpEmailPasswordRepeat");
        assertEquals(LayoutTestSupport.text("@string/$signUpEmailUserName"), user.getEditText().getHint().toString());
        View confirm = byLayoutId(email, "btnSignUpEmailConfirm");
        assertNotNull(confirm);

        String name = "new.user" + System.nanoTime() + "@acme.example";
        user.getEditText().setText(name);
        password.getEditText().setText("Secret123!");
        repeat.getEditText().setText("Secret124!");
        ((GnCheckBox) byLayoutId(email, "cbSignUpEmailEula")).setChecked(true);
        confirm.performClick();
        assertNotNull(repeat.getEditText().getError());
        assertTrue(confirm.isEnabled());

        repeat.getEditText().setText("Secret123!");
        confirm.performClick();
        assertNull(repeat.getEditText().getError());
        assertTrue(LayoutTestSupport.waitFor(
                () -> byLayoutId(signUp.getWindow().getDecorView(), "tvSignUpSuccessUsername") != null, 10000));
        GnTextView shown = (GnTextView) byLayoutId(signUp.getWindow().getDecorView(), "tvSignUpSuccessUsername");
        assertEquals(name, shown.getText().toString());
    }

    /** Google: Google's sign-in screen is asked for and the buttons wait; a cancelled sign-in frees them again. */
    @Test
    public void googleSignUpAsksGoogleAndACancelFreesTheButtons() {
        SignUpActivity signUp = openSignUp();
        View google = byLayoutId(signUp.getWindow().getDecorView(), "btnSignUpGoogle");
        google.performClick();
        assertNotNull(shadowOf(signUp).getNextStartedActivityForResult());
        LayoutTestSupport.idle(100);
        assertFalse(google.isEnabled());
        signUp.onActivityResult(7872, android.app.Activity.RESULT_CANCELED, null);
        LayoutTestSupport.idle(100);
        assertTrue(google.isEnabled());
    }
}
