package app.replication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.storage.ConfigurationSetDeployer;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.TableRowsTestSupport;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import app.storage.AppDirectories;

/**
 * C8: the local databases replicate with the Sync Gateway stand-in (stubs/server): the
 * configuration set of an app is pulled (and deployed), a ready request is pushed.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ReplicationTest {

    private static final File STUBS = new File("stubs/server");
    private static boolean startedHere;

    @BeforeClass
    public static void startStandIns() throws Exception {
        Process p = new ProcessBuilder("bash", new File(STUBS, "start.sh").getPath()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        startedHere = out.contains("stubs started");
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        if (startedHere) new ProcessBuilder("bash", new File(STUBS, "stop.sh").getPath()).start().waitFor();
    }

    /** The JVM trusts the stand-ins' test certificate (javax.net.ssl.trustStore, see pom.xml). */
    private static HttpsURLConnection open(String url) throws Exception {
        return (HttpsURLConnection) new URL(url).openConnection();
    }

    /** What the program reads from api/ag/anonymous: the sync URL and its session cookie. */
    private static void fetchReplicationDetails() throws Exception {
        HttpsURLConnection c = open("https://127.0.0.1/api/ag/anonymous");
        AgUserAndroid anonymous = ObrolioLauncherApplication.objectMapper.readValue(c.getInputStream(), AgUserAndroid.class);
        app.auth.ReplicationManager.replicationDetails = anonymous.getReplicationDetails();
        assertNotNull(anonymous.getReplicationDetails().getUrl());
    }

    /** Waits a little while the main looper runs what the replicators posted to it. */
    private static void pause() throws InterruptedException {
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Thread.sleep(200);
    }

    private static Document await(Database db, String id) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            Document d = db.getExistingDocument(id);
            if (d != null) return d;
            pause();
        }
        return null;
    }

    @Test
    public void pullsAConfigurationSetAndPushesARequest() throws Exception {
        TableRowsTestSupport.startApp("$defaultApp");
        fetchReplicationDetails();
        StorageManager sm = StorageManager.getInstance();
        Database system = sm.getDatabaseManager().openDatabase("system");

        sm.getReplicationManager().startConfigurationPull("demo");
        Document set = await(system, "configurationSet_demo");
        assertNotNull("configuration set pulled", set);
        assertNotNull(set.getCurrentRevision().getAttachment("demo.zip"));

        // the pulled set deploys into the apps folder
        ConfigurationSetDeployer.deployById(sm.getAppStorage("system").getConfigurationSet("demo"), false, true);
        assertTrue(new File(AppDirectories.INSTANCE.getAppFolder(new ObrolioApp("demo")), "settings/common.xml").exists());

        // a ready request is pushed; one that is not ready stays local
        Map<String, Object> request = new HashMap<>();
        request.put("$type", "request");
        request.put("ready", true);
        request.put("company", "acme");
        Document ready = system.createDocument();
        ready.putProperties(request);
        request.put("ready", false);
        Document pending = system.createDocument();
        pending.putProperties(request);
        sm.getReplicationManager().pushAll();

        String url = app.auth.ReplicationManager.replicationDetails.getUrl();
        String cookie = app.auth.ReplicationManager.replicationDetails.getReplicationCookies().entrySet().iterator().next().toString();
        int status = 0;
        for (int i = 0; i < 150 && status != 200; i++) {
            pause();
            HttpsURLConnection c = open(url + "/" + ready.getId());
            c.setRequestProperty("Cookie", cookie);
            status = c.getResponseCode();
        }
        assertEquals(200, status);
        HttpsURLConnection c = open(url + "/" + pending.getId());
        c.setRequestProperty("Cookie", cookie);
        assertEquals(HttpURLConnection.HTTP_NOT_FOUND, c.getResponseCode());
        sm.getReplication().stop();
    }
}
