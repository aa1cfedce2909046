package com.obrolio.services.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obrolio.entities.ObrolioApp;
import com.obrolio.utils.update.DownloadOtaManager;
import com.sun.net.httpserver.HttpServer;

import app.storage.AppDirectories;
import app.util2.PreferenceUtils;
import launcher.LauncherUrls;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** I4: the launcher's update check asks the OTA server for the deployed apps. */
@RunWith(RobolectricTestRunner.class)
public class WatchDogUpgradeTest {

    private HttpServer server;
    private final List<String> asked = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startOtaServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ota/check", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            asked.add(query);
            boolean known = query.startsWith("appId=demo&");
            byte[] body = (known ? "{\"appId\":\"demo\",\"installedVersion\":\"2\",\"latestVersion\":\"3\",\"updateAvailable\":true}"
                    : "{\"error\":\"unknown app\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(known ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        PreferenceUtils.putString(LauncherUrls.PREF_KEY_BACKEND_URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopOtaServer() {
        server.stop(0);
    }

    private void deploy(String appId, String version) throws Exception {
        File settings = AppDirectories.INSTANCE.getSettingsFolder(new ObrolioApp(appId));
        settings.mkdirs();
        Files.write(new File(settings, "common.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n"
                + "    <string name=\"app_version\">" + version + "</string>\n</resources>\n").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void updateCheckAsksTheOtaServerForEachDeployedApp() throws Exception {
        deploy("demo", "2");
        deploy("unknownapp", "1");
        assertTrue("assets/useOta.txt turns the OTA check on", DownloadOtaManager.INSTANCE.isOtaEnabled());

        WatchDogUpgrade.checkForNewVersion();

        assertTrue(asked.contains("appId=demo&version=2"));
        assertTrue(asked.contains("appId=unknownapp&version=1"));
        // The answer for the known app is kept; the unknown one (404) leaves nothing.
        assertNotNull(DownloadOtaManager.INSTANCE.getConfigurationInfo("demo"));
        assertEquals("3", DownloadOtaManager.INSTANCE.getConfigurationInfo("demo").getProperties().getVersion());
        assertNull(DownloadOtaManager.INSTANCE.getConfigurationInfo("unknownapp"));
    }
}
