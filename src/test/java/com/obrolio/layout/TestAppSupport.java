package com.obrolio.layout;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivity;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.storage.ConfigurationSetDeployer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.storage.AppDirectories;

/** Test apps (src/test/resources/apps/<name>/) deployed and opened the way the launcher does it. */
public final class TestAppSupport {

    private TestAppSupport() {
    }

    /** Zips the test app's folder into "<name>.zip" and deploys it as the program deploys a configuration set. */
    public static void deploy(String name) throws Exception {
        deploy(name, folderOf(name));
    }

    /** Zips the given folder into "<name>.zip" and deploys it as app <name>. */
    public static void deploy(String name, Path folder) throws Exception {
        File zip = new File(Files.createTempDirectory("apps").toFile(), name + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
             Stream<Path> walk = Files.walk(folder)) {
            List<Path> files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
            for (Path f : files) {
                out.putNextEntry(new ZipEntry(folder.relativize(f).toString().replace('\\', '/')));
                out.write(Files.readAllBytes(f));
                out.closeEntry();
            }
        }
        ConfigurationSetDeployer.deployArchive(zip, name, false, true);
        assertTrue(AppDirectories.INSTANCE.getAppFolder(new ObrolioApp(name)).exists());
    }

    /** The launch intent of an app (as a shortcut or the kiosk home sends it) -> StartActivity -> LayoutActivity. */
    public static LayoutActivity open(String appId) {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(StartActivity.LAUNCH_ACTION).setClass(app, StartActivity.class)
                .putExtra(Intent.EXTRA_TEXT, appId);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertNotNull(next);
        LayoutActivity activity = Robolectric.buildActivity(LayoutActivity.class, next).setup().get();
        LayoutTestSupport.idle(2000);
        LayoutTestSupport.assertNoErrorDialog();
        return activity;
    }

    /**
     * The app as its user has it from the server: its configuration set (the zipped folder) replicated into the
     * "system" database, and deployed from there by the program.
     */
    public static void install(String name) throws Exception {
        Path folder = folderOf(name);
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip); Stream<Path> walk = Files.walk(folder)) {
            for (Path f : walk.filter(Files::isRegularFile).collect(Collectors.toList())) {
                out.putNextEntry(new ZipEntry(folder.relativize(f).toString().replace('\\', '/')));
                out.write(Files.readAllBytes(f));
            }
        }
        // a document id of its own: the server's set of an app of the same name stays as it is
        com.couchbase.lite.Document set = com.obrolio.storage.StorageManager.getInstance().getDatabaseManager()
                .openDatabase("system").createDocument();
        java.util.Map<String, Object> props = new java.util.HashMap<>();
        props.put("$type", "configurationSet");
        props.put("appId", name);
        set.putProperties(props);
        com.couchbase.lite.UnsavedRevision zipped = set.createRevision();
        zipped.setAttachment(name + ".zip", "application/zip", new java.io.ByteArrayInputStream(zip.toByteArray()));
        zipped.save();
        ConfigurationSetDeployer.deployById(set.getId(), false, true);
    }

    /** From the program's start: the test app installed and opened, the user logged in, until the widget shows. */
    public static LayoutActivity openAndLogIn(String appId, String user, String password, String shownId) throws Exception {
        LayoutTestSupport.startProgram();
        install(appId);
        LayoutActivity activity = open(appId);
        logIn(activity, user, password);
        android.view.ViewGroup screen = (android.view.ViewGroup) activity.getWindow().getDecorView();
        assertTrue(LayoutTestSupport.waitFor(() -> app.util2.ViewUtils2.findViewByTag(screen, "@+id/" + shownId) != null
                && app.util2.ViewUtils2.findViewByTag(screen, "@+id/" + shownId).isShown(), 60000));
        LayoutTestSupport.assertNoErrorDialog();
        return activity;
    }

    /** Types the user's name and password into the app's login widget and taps "Log in". */
    public static void logIn(LayoutActivity activity, String user, String password) {
        ((com.obrolio.widgets.GnEditText) activity.findViewById(com.obrolio.R.id.etUserName)).getEditText().setText(user);
        ((com.obrolio.widgets.GnEditText) activity.findViewById(com.obrolio.R.id.etPassword)).getEditText().setText(password);
        activity.findViewById(com.obrolio.R.id.bLogin).performClick();
    }

    private static Path folderOf(String name) throws URISyntaxException {
        return Paths.get(TestAppSupport.class.getResource("/apps/" + name + "/layout/start.xml").toURI())
                .getParent().getParent();
    }
}
