package com.obrolio.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.UnsavedRevision;
import com.obrolio.entities.DataType;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.datatypes.DtText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import androidx.fragment.app.FragmentActivity;

import app.storage.AppDirectories;
import persistence.VariableDao;

/** A configuration set (zip) is deployed into the apps folder, with its version check. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationSetDeployTest {

    static byte[] zip(String version, String startXml) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("settings/common.xml"));
            zip.write(("<resources><string name=\"app_version\">" + version + "</string></resources>").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("layout/start.xml"));
            zip.write(startXml.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** A zip named as the deployer expects: "<app name>.zip". */
    static File zipFile(String name, byte[] content) throws Exception {
        File f = new File(Files.createTempDirectory("zips").toFile(), name + ".zip");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content);
        }
        return f;
    }

    /** The configuration set document of an app in the system database, with its zip attached. */
    static String putConfigurationSet(String appId, byte[] zip) throws Exception {
        Database system = StorageManager.getInstance().getDatabaseManager().openDatabase("system");
        Document doc = system.createDocument();
        Map<String, Object> props = new HashMap<>();
        props.put("$type", "configurationSet");
        props.put("appId", appId);
        doc.putProperties(props);
        UnsavedRevision rev = doc.getCurrentRevision().createRevision();
        rev.setAttachment(appId + ".zip", "application/zip", new ByteArrayInputStream(zip));
        rev.save();
        return doc.getId();
    }

    private File startXml(String app) {
        return new File(AppDirectories.INSTANCE.getAppFolder(new ObrolioApp(app)), "layout/start.xml");
    }

    @Before
    public void setUp() {
        TableRowsTestSupport.startApp("$defaultApp");
        // the screen the deployer's warning dialog opens on
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setTheme(com.obrolio.R.style.Theme_MaterialComponents_Light_NoActionBar);
        StorageManager.setActivity(activity);
        com.obrolio.ObrolioLauncherApplication.setAppContext(activity);
    }

    @Test
    public void deploysFromTheSystemDatabaseAndOnlyNewerVersions() throws Exception {
        String id = putConfigurationSet("crm", zip("1.0", "<v1/>"));
        assertEquals(id, StorageManager.getInstance().getAppStorage("system").getConfigurationSet("crm"));

        ConfigurationSetDeployer.deployById(id, false, false);
        assertEquals("<v1/>", new String(Files.readAllBytes(startXml("crm").toPath()), StandardCharsets.UTF_8));

        // the same version is not deployed again, a newer one is
        assertFalse(ConfigurationSetDeployer.isUpdateAvailable(zipFile("crm", zip("1.0", "<x/>")), "crm"));
        File newer = zipFile("crm", zip("1.5", "<v2/>"));
        assertTrue(ConfigurationSetDeployer.isUpdateAvailable(newer, "crm"));
        ConfigurationSetDeployer.deployArchive(newer, "crm", false, false);
        assertEquals("<v2/>", new String(Files.readAllBytes(startXml("crm").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void anUpdateOfAnAppWithStoredVariablesIsDeployedFromTheDefaultApp() throws Exception {
        ConfigurationSetDeployer.deployArchive(zipFile("fieldnotes", zip("1.0", "<v1/>")), "fieldnotes", false, true);
        VariableDao.INSTANCE.insertVariable("counter", "fieldnotes", DataType.TEXT, new DtText("0"), new DtText("5"));

        ConfigurationSetDeployer.deployArchive(zipFile("fieldnotes", zip("2.0", "<v2/>")), "fieldnotes", false, true);
        assertEquals("<v2/>", new String(Files.readAllBytes(startXml("fieldnotes").toPath()), StandardCharsets.UTF_8));
        assertEquals("5", VariableDao.INSTANCE.getVariable("counter", "fieldnotes").getData().toString());
    }

    @Test
    public void archiveEntriesOutsideTheTargetFolderAreRefused() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("../escaped.txt"));
            zip.write(1);
        }
        File target = Files.createTempDirectory("apps").resolve("evil").toFile();
        target.mkdirs();
        ConfigurationSetDeployer.deployArchiveFiles(zipFile("evil", bytes.toByteArray()), target);
        assertFalse(new File(target.getParentFile(), "escaped.txt").exists());
    }

    @Test
    public void anUnknownAppHasNoConfigurationSet() {
        assertNull(StorageManager.getInstance().getAppStorage("system").getConfigurationSet("nothing"));
    }
}
