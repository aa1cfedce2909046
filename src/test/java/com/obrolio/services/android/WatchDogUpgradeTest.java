package com.obrolio.services.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obrolio.entities.ObrolioApp;
import com.obrolio.utils.update.DownloadOtaManager;

import app.storage.AppDirectories;
import testsupport.StandIns;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher's update check asks the OTA server for the deployed apps: the OTA stand-in
 * (stubs/server, apps in data/apps/) that the test command starts; it records each check.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchDogUpgradeTest {

    /** How often the OTA stand-in recorded a check of this app at this version. */
    private static long checks(String appId, String version) throws Exception {
        return StandIns.records("ota").stream().map(r -> r.optJSONObject("check"))
                .filter(c -> c != null && appId.equals(c.optString("appId")) && version.equals(c.optString("version"))).count();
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
        long demoChecks = checks("demo", "2");
        long unknownChecks = checks("unknownapp", "1");

        WatchDogUpgrade.checkForNewVersion();

        assertEquals(demoChecks + 1, checks("demo", "2"));
        assertEquals(unknownChecks + 1, checks("unknownapp", "1"));
        // The answer for the known app (version 3 in stubs/server/data/apps/demo) is kept; the
        // unknown one (404) leaves nothing.
        assertNotNull(DownloadOtaManager.INSTANCE.getConfigurationInfo("demo"));
        assertEquals("3", DownloadOtaManager.INSTANCE.getConfigurationInfo("demo").getProperties().getVersion());
        assertNull(DownloadOtaManager.INSTANCE.getConfigurationInfo("unknownapp"));
    }
}
