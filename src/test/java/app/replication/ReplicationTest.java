package app.replication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Manager;
import com.couchbase.lite.support.HttpClientFactory;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.storage.ConfigurationSetDeployer;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.TableRowsTestSupport;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.OkHttpClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import app.storage.AppDirectories;
import app.views.DatabaseManager;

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

    /**
     * The replicators' HTTP client trusts the stand-ins' test certificate whatever TLS provider an
     * earlier test in this JVM left in place.
     */
    private static OkHttpClient http;

    /** An HTTP client that trusts the stand-ins' test certificate, on the TLS platform OkHttp uses. */
    private static OkHttpClient trustingClient() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(STUBS, "tls/truststore.p12"))) {
            store.load(in, "changeit".toCharArray());
        }
        // OkHttp keeps the TLS platform it found first in this JVM (Conscrypt after other tests)
        java.security.Provider conscrypt = okhttp3.internal.platform.Platform.Companion.get() instanceof okhttp3.internal.platform.ConscryptPlatform
                ? org.conscrypt.Conscrypt.newProvider() : null;
        TrustManagerFactory tmf = conscrypt == null
                ? TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()) : TrustManagerFactory.getInstance("PKIX", conscrypt);
        tmf.init(store);
        X509TrustManager trust = (X509TrustManager) tmf.getTrustManagers()[0];
        SSLContext tls = conscrypt == null ? SSLContext.getInstance("TLS") : SSLContext.getInstance("TLS", conscrypt);
        tls.init(null, new TrustManager[]{trust}, null);
        return new OkHttpClient.Builder().sslSocketFactory(tls.getSocketFactory(), trust)
                .readTimeout(java.time.Duration.ofSeconds(60)).build();
    }

    private static void trustStandIn() throws Exception {
        java.lang.reflect.Field f = DatabaseManager.class.getDeclaredField("manager");
        f.setAccessible(true);
        Manager manager = (Manager) f.get(StorageManager.getInstance().getDatabaseManager());
        HttpClientFactory cookies = manager.getDefaultHttpClientFactory();
        OkHttpClient client = http.newBuilder().cookieJar(cookies.getCookieStore()).build();
        manager.setDefaultHttpClientFactory(new HttpClientFactory() {
            public OkHttpClient getOkHttpClient() { return client; }
            public void addCookies(List<Cookie> list) { cookies.addCookies(list); }
            public void deleteCookie(String name) { cookies.deleteCookie(name); }
            public void deleteCookie(URL url) { cookies.deleteCookie(url); }
            public void resetCookieStore() { cookies.resetCookieStore(); }
            public CookieJar getCookieStore() { return cookies.getCookieStore(); }
            public void evictAllConnectionsInPool() { cookies.evictAllConnectionsInPool(); }
        });
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        if (startedHere) new ProcessBuilder("bash", new File(STUBS, "stop.sh").getPath()).start().waitFor();
    }

    private static okhttp3.Response get(String url, String cookie) throws Exception {
        okhttp3.Request.Builder request = new okhttp3.Request.Builder().url(url);
        if (cookie != null) request.header("Cookie", cookie);
        return http.newCall(request.build()).execute();
    }

    /** What the program reads from api/ag/anonymous: the sync URL and its session cookie. */
    private static void fetchReplicationDetails() throws Exception {
        http = trustingClient();
        AgUserAndroid anonymous;
        try (okhttp3.Response r = get("https://127.0.0.1/api/ag/anonymous", null)) {
            anonymous = ObrolioLauncherApplication.objectMapper.readValue(r.body().string(), AgUserAndroid.class);
        }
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
        trustStandIn();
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
            try (okhttp3.Response r = get(url + "/" + ready.getId(), cookie)) {
                status = r.code();
            }
        }
        assertEquals(200, status);
        try (okhttp3.Response r = get(url + "/" + pending.getId(), cookie)) {
            assertEquals(404, r.code());
        }
        sm.getReplication().stop();
    }
}
