package com.obrolio.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.obrolio.layout.LayoutTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** G14: after a crash, the crash screen shows its dialog with the automatic-report box. */
@RunWith(RobolectricTestRunner.class)
public class CrashScreenTest {

    @Test
    public void crashScreenShowsTheReportDialog() {
        LayoutTestSupport.startProgram();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExceptionActivity.class)
                .putExtra("beforeCrashObrolioAppId", "$defaultApp")
                .putExtra("bugReportLogCat", "java.lang.IllegalStateException: test")
                .putExtra("bugReportStackTrace", "java.lang.IllegalStateException: test");
        Robolectric.buildActivity(ExceptionActivity.class, intent).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(com.obrolio.R.id.dialogCheckbox));
    }
}
