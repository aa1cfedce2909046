package com.obrolio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.obrolio.R;
import com.obrolio.layout.LayoutTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** G13: the migrate screen explains the move of an app to its APK and offers the button. */
@RunWith(RobolectricTestRunner.class)
public class MigrateToApkTest {

    @Test
    public void migrateScreenShowsTextAndButton() {
        LayoutTestSupport.startProgram();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MigrateToApkActivity.class)
                .putExtra("appId", "demo").putExtra("isAppStoreGoogle", true);
        MigrateToApkActivity screen = Robolectric.buildActivity(MigrateToApkActivity.class, intent).setup().get();
        TextView text = screen.findViewById(R.id.migrateToApkText);
        View button = screen.findViewById(R.id.migrateToApkButton);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(text.getText().length() > 0);
        assertEquals(LayoutTestSupport.text("@string/$migrateToApkButtonProceed"), ((TextView) button).getText().toString());
    }
}
