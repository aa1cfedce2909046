package com.obrolio.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.obrolio.layout.LayoutTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * G9, C1 from the program's start, as a user types and taps (backend, SSO and sync stand-ins): ben logs in, the app
 * manager lists his two apps, "Install" deploys each of them, and tapping one opens it on its start screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginAndAppManagerTest {

    @Test
    public void benInstallsBothOfHisAppsAndOpensOne() throws Exception {
        AppManagerTestSupport ben = new AppManagerTestSupport();
        ben.screen = LayoutTestSupport.startProgram();
        ben.type("ben@acme.example", "Ben-2026!");
        GnAppManager manager = ben.find(GnAppManager.class);
        // ben has not accepted the terms of use yet (data/users.json): he accepts them in the dialog the login shows.
        if (LayoutTestSupport.waitFor(() -> terms() != null, 20000)) {
            terms().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        assertTrue(LayoutTestSupport.waitFor(() -> manager.getAdapter().getCount() == 2, 30000));
        // the typed login data stays on the activity for its re-logins and device updates
        assertEquals("ben@acme.example", ben.screen.getLoginData().getUsername());

        AppManagerTestSupport.install(manager, "Demo deliveries");
        AppManagerTestSupport.install(manager, "Inventory");
        ben.open(manager, "Inventory");
        assertEquals("Stock", ben.find(GnTextView.class).getText().toString());
    }

    /** The dialog showing the terms of use (data/users.json), if one shows. */
    private static AlertDialog terms() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && LayoutTestSupport.dump(dialog.getWindow().getDecorView(), "").contains("Terms of use"))
                return (AlertDialog) dialog;
        }
        return null;
    }
}
