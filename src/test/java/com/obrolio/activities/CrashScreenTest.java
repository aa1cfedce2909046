package com.obrolio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.obrolio.layout.LayoutTestSupport;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * An uncaught exception goes to the handler the program installs (CrashReporter), which opens the crash
 * screen; the screen shows its dialog with the automatic-report box. The handler ends the process right after
 * opening the screen (System.exit): the test JVM refuses that exit, as the JVM lets a security manager do.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashScreenTest {

    @Test
    public void uncaughtExceptionOpensTheCrashScreen() throws Exception {
        LayoutTestSupport.startProgram();
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("test crash");
        });
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("the test JVM stays");
            }
        });
        try {
            worker.start();
            worker.join();
        } finally {
            System.setSecurityManager(null);
        }
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ExceptionActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra("bugReportLogCat").contains("test crash"));

        Robolectric.buildActivity(ExceptionActivity.class, intent).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(com.obrolio.R.id.dialogCheckbox));
    }
}
