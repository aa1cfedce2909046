package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivity;
import app.storage.AppDirectories;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.layout.LayoutTestSupport;
import com.obrolio.layout.TestAppSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A runtime permission is asked for only while it is missing and a refusal is answered with a warning;
 * module apps (installed packages "com.obrolio.<appId>") are launched, recognised and uninstalled; an app gets
 * a launcher shortcut that opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionsAndModuleAppsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void missingPermissionIsRequestedAndARefusalWarns() {
        LayoutActivity activity = LayoutTestSupport.startProgram();
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);

        // As the photo button asks for the camera (request code 102).
        assertFalse(PermissionUtils.requestPermissions(102, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(102, request.requestCode);
        assertEquals(1, request.requestedPermissions.length);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        // The user refuses: the screen hands the result on and a warning is shown.
        activity.onRequestPermissionsResult(102, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        LayoutTestSupport.idle(500);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertNotNull(warning);
        assertTrue(warning.isShowing());
        assertFalse(PermissionUtils.handlePermissionResult(102, new String[0], new int[0]));

        // Once allowed, nothing is asked any more.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(PermissionUtils.requestPermissions(102, new String[]{Manifest.permission.CAMERA}));
    }

    @Test
    public void moduleAppIsLaunchedRecognisedAndUninstalled() {
        LayoutActivity activity = LayoutTestSupport.startProgram();
        String pkg = ShortcutHelper.toAppPackage("fieldapp");
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        PreferenceUtils.putString("$module:fieldapp", "fieldapp");

        ShortcutHelper.launchApp(activity, pkg);
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals(pkg, launched.getComponent().getPackageName());
        assertTrue(ShortcutHelper.isModuleApp("fieldapp.zip"));

        ShortcutHelper.uninstallApp(activity, pkg);
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + pkg, uninstall.getDataString());

        // Once the package is gone the app is no module any more and its module mark is dropped.
        shadowOf(app.getPackageManager()).deletePackage(pkg);
        assertFalse(ShortcutHelper.isModuleApp("fieldapp"));
        assertNull(PreferenceUtils.getString("$module:fieldapp", null));
    }

    @Test
    public void appGetsALauncherShortcutThatOpensIt() throws Exception {
        LayoutTestSupport.startProgram();
        TestAppSupport.deploy("tasks");
        LayoutActivity activity = TestAppSupport.open("tasks");
        // The app's icon, as a released app brings it.
        File appFolder = AppDirectories.INSTANCE.getAppFolder(new ObrolioApp("tasks"));
        new File(appFolder, "drawable").mkdirs();
        Bitmap icon = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(appFolder, "drawable/appIcon.png"))) {
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ShortcutHelper.requestShortcut("tasks");
        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
        assertEquals(1, shortcuts.getPinnedShortcuts().size());
        ShortcutInfo pinned = shortcuts.getPinnedShortcuts().get(0);
        assertEquals("tasks", pinned.getId());
        assertEquals("Tasks", pinned.getShortLabel().toString());
        Intent launch = pinned.getIntent();
        assertEquals(StartActivity.LAUNCH_ACTION, launch.getAction());
        assertEquals("tasks", launch.getStringExtra(Intent.EXTRA_TEXT));
    }
}
