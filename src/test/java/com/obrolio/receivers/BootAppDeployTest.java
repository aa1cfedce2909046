package com.obrolio.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.UnsavedRevision;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.TableRowsTestSupport;

import app.storage.AppDirectories;
import app.util2.PreferenceUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** At boot, a boot app that is not deployed yet is unpacked from its configuration set in the "system" database. */
@RunWith(RobolectricTestRunner.class)
public class BootAppDeployTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A configuration set document as the server replicates it into "system": the app's zip attached. */
    static String putConfigurationSet(String appId, String startXml) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("settings/common.xml"));
            zip.write("<resources><string name=\"app_version\">1.0</string></resources>".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("layout/start.xml"));
            zip.write(startXml.getBytes(StandardCharsets.UTF_8));
        }
        Database system = StorageManager.getInstance().getDatabaseManager().openDatabase("system");
        Document doc = system.createDocument();
        Map<String, Object> props = new HashMap<>();
        props.put("$type", "configurationSet");
        props.put("appId", appId);
        doc.putProperties(props);
        UnsavedRevision rev = doc.getCurrentRevision().createRevision();
        rev.setAttachment(appId + ".zip", "application/zip", new ByteArrayInputStream(bytes.toByteArray()));
        rev.save();
        return doc.getId();
    }

    @Test
    public void bootDeploysTheMissingBootAppFromTheSystemDatabase() throws Exception {
        TableRowsTestSupport.startApp("$defaultApp");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The update the alarm starts waits for Wi-Fi, so nobody is logged in meanwhile.
        PreferenceUtils.putBoolean("PREF_KEY_WIFI_ONLY", true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        putConfigurationSet("fieldwork", "<boot/>");
        PreferenceUtils.putString("PREF_KEY_BOOT_APP", "fieldwork");
        File start = new File(AppDirectories.INSTANCE.getAppFolder(new ObrolioApp("fieldwork")), "layout/start.xml");
        assertFalse(start.exists());

        new CommandReciever().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals("<boot/>", new String(Files.readAllBytes(start.toPath()), StandardCharsets.UTF_8));
    }
}
