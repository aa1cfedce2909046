package com.obrolio.activities;

import static org.junit.Assert.assertTrue;

import com.obrolio.layout.LayoutTestSupport;
import com.obrolio.widgets.AppManagerTestSupport;
import com.obrolio.widgets.GnAppManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import app.util2.PreferenceUtils;
import testsupport.StandIns;

/**
 * On the program's path (backend and SSO stand-ins): once anna has logged in, opened "Demo deliveries" and logged in
 * there, the program's own timer has reported the device (a model name with a space) and its network history to the
 * backend.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceReportTest {

    @Test
    public void theNetworkHistoryOfAnOpenAppReachesTheBackend() throws Exception {
        int before = StandIns.records("user-history").size();
        // A model no other test's device has, with the space that a phone's model name has too.
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-X200 report");
        AppManagerTestSupport anna = new AppManagerTestSupport();
        GnAppManager manager = anna.logIn("anna@acme.example", "Anna-2026!");
        AppManagerTestSupport.install(manager, "Demo deliveries");
        anna.open(manager, "Demo deliveries");
        // opening the app ended the launcher's screens: the app's screen reports with the login data of its own login
        anna.logInToApp("anna@acme.example", "Anna-2026!");
        JSONObject[] report = new JSONObject[1];
        assertTrue(LayoutTestSupport.waitFor(() -> (report[0] = report(before)) != null, 30000));
        assertTrue(report[0].getJSONObject("history").getJSONArray("events").length() > 0);
        assertTrue(LayoutTestSupport.waitFor(() -> PreferenceUtils.getLong("lastSystemDevicesTableUpdate", 0L) > 0, 10000));
    }

    /** A report the backend received since the test began from this device, or null. */
    private static JSONObject report(int before) {
        try {
            List<JSONObject> records = StandIns.records("user-history");
            for (JSONObject r : records.subList(before, records.size()))
                if ("SAMSUNG SM-X200 REPORT".equals(r.getJSONObject("query").optString("deviceModel"))) return r;
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
