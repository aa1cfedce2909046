package app.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.couchbase.lite.Database;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.storage.StorageManager;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util2.DateUtils2;
import app.util2.StartupHelper;

/**
 * Tour planning on the test app "tours" (src/test/resources/apps/tours: its views in database/queries.xml,
 * the roster, driver and result variables, a button running gn:act_meditaFindEarliestTour), over the tour
 * schedule and tour protocol rows as the server replicates them.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionToursTest {

    private static final String APP = "tours";
    private static final long H = 3600000L;

    @Test
    public void todaysToursGetTheirEarliestPickupAndWhetherTheyAreDone() throws Exception {
        ActionScreen.logIn();
        String schedules = table("tourSchedules", "tourSchedule_tourName:pointer", "tourSchedule_weekDays:weekday",
                "tourSchedule_pickupTime:time");
        String protocol = table("tourProtocol", "tourProtocol_loggedOn:dateTime", "tourProtocol_scheduledTourRowId:text");
        table("paidExtraDrivingTasks", "paidExtraDrivingTask_tour:pointer", "paidExtraDrivingTask_taskCompletedOn:dateTime");
        String today = DateUtils2.getWeekDay(System.currentTimeMillis()).getValue();
        String otherDay = today.equals("monday") ? "tuesday" : "monday";
        // tour A: 09:30 and 07:15 today (both logged today), 06:00 on another day; tour B: 08:00 today, not logged
        row("a1", schedules, "tourSchedule_tourName", pointer("tourA", "Tour A"), "tourSchedule_weekDays", list(today),
                "tourSchedule_pickupTime", 9 * H + H / 2);
        row("a2", schedules, "tourSchedule_tourName", pointer("tourA", "Tour A"), "tourSchedule_weekDays", list(today),
                "tourSchedule_pickupTime", 7 * H + H / 4);
        row("a3", schedules, "tourSchedule_tourName", pointer("tourA", "Tour A"), "tourSchedule_weekDays", list(otherDay),
                "tourSchedule_pickupTime", 6 * H);
        row("b1", schedules, "tourSchedule_tourName", pointer("tourB", "Tour B"), "tourSchedule_weekDays", list(today),
                "tourSchedule_pickupTime", 8 * H);
        row("p1", protocol, "tourProtocol_loggedOn", System.currentTimeMillis(), "tourProtocol_scheduledTourRowId", "a1");
        row("p2", protocol, "tourProtocol_loggedOn", System.currentTimeMillis(), "tourProtocol_scheduledTourRowId", "a2");

        ActionScreen s = ActionScreen.openApp(APP);
        // the app's views are set up once a user of the company is logged in
        AgUserAndroid user = new AgUserAndroid();
        user.setCompany("acme");
        s.activity.agUser = user;
        StartupHelper.syncCompanyEntries(s.activity, StorageManager.getInstance());

        DtRows roster = new DtRows();
        for (String tour : new String[]{"tourB", "tourA"}) {
            DtRow r = new DtRow();
            r.put("roster_tourName", pointer(tour));
            roster.addRow(r);
        }
        StorageManager.getInstance().getVariables().get("roster").setData(roster);
        StorageManager.getInstance().getVariables().get("driver").setData(pointer("driver1"));
        s.click("today");

        List<DtRow> tours = ((DtRows) StorageManager.getInstance().getVariables().get("tours").getData()).getRows();
        assertEquals(2, tours.size());
        // earliest pickup first: tour A at 07:15, done; tour B at 08:00, still open
        assertEquals("tourA", ((DtPointer) tours.get(0).get("tourPointer")).getId().getText());
        assertEquals(7 * H + H / 4, (long) ((DtTime) tours.get(0).get("earliestPickupTime")).getTime());
        assertTrue(((DtStatus) tours.get(0).get("isCompleted")).getStatus());
        assertEquals("tourB", ((DtPointer) tours.get(1).get("tourPointer")).getId().getText());
        assertEquals(8 * H, (long) ((DtTime) tours.get(1).get("earliestPickupTime")).getTime());
        assertFalse(((DtStatus) tours.get(1).get("isCompleted")).getStatus());
    }

    @Test
    public void visitsLoggedOrCompletedTodayAreHidden() throws Exception {
        ActionScreen.logIn();
        String protocol = table("tourProtocol", "tourProtocol_loggedOn:dateTime", "tourProtocol_scheduledTourRowId:text");
        String paid = table("paidExtraDrivingTasks", "paidExtraDrivingTask_tour:pointer", "paidExtraDrivingTask_taskCompletedOn:dateTime");
        row("v1", protocol, "tourProtocol_loggedOn", System.currentTimeMillis(), "tourProtocol_scheduledTourRowId", "c1");
        row("t1", paid, "paidExtraDrivingTask_taskCompletedOn", System.currentTimeMillis());
        ActionScreen s = ActionScreen.openApp(APP);
        AgUserAndroid user = new AgUserAndroid();
        user.setCompany("acme");
        s.activity.agUser = user;
        StartupHelper.syncCompanyEntries(s.activity, StorageManager.getInstance());

        DtRows visits = new DtRows();
        for (String id : new String[]{"c1", "c2", "t1"}) {
            DtRow r = new DtRow();
            r.put("_id", new DtText(id));
            visits.addRow(r);
        }
        StorageManager.getInstance().getVariables().get("visits").setData(visits);
        s.click("hide");
        // c1 is logged today, t1 was completed today: only c2 is left
        List<DtRow> left = ((DtRows) StorageManager.getInstance().getVariables().get("visits").getData()).getRows();
        assertEquals(1, left.size());
        assertEquals("c2", left.get(0).get("_id").toString());
    }

    /** A table of the app as the server replicates it (kept if there); columns as "field:type", pointers show text. */
    private static String table(String name, String... columns) throws Exception {
        Table table = new Table();
        table.setId("acme__" + APP + "__" + name);
        table.setName(name);
        table.setAppId(APP);
        table.setCompany("acme");
        List<Column> cols = new ArrayList<>();
        for (String c : columns) {
            String[] ft = c.split(":");
            Map<String, Object> settings = new HashMap<>();
            if (ft[1].equals("pointer")) settings.put("dataType", "text");
            cols.add(new Column(ft[0], ft[0], ft[1], settings));
        }
        table.setColumns(cols);
        Map<String, Object> props = ObrolioLauncherApplication.objectMapper.convertValue(table, Map.class);
        props.put("$type", "table");
        props.remove("_rev");
        if (db().getExistingDocument(table.getId()) == null) db().getDocument(table.getId()).putProperties(props);
        return table.getId();
    }

    /** A row of a table as the server replicates it. */
    private static void row(String id, String tableId, Object... fields) throws Exception {
        Map<String, Object> props = new HashMap<>();
        props.put("$tableId", tableId);
        props.put("$company", "acme");
        props.put("$appId", APP);
        for (int i = 0; i + 1 < fields.length; i += 2) props.put((String) fields[i], fields[i + 1]);
        db().getDocument(id).putProperties(props);
    }

    private static Database db() {
        return StorageManager.getInstance().getDatabaseManager().openDatabase(APP);
    }

    private static Map<String, Object> pointer(String id, String value) {
        Map<String, Object> p = new HashMap<>();
        p.put("id", id);
        p.put("value", value);
        return p;
    }

    private static DtPointer pointer(String id) {
        DtPointer p = new DtPointer();
        p.setId(new DtText(id));
        return p;
    }

    private static List<String> list(String item) {
        return new ArrayList<>(Collections.singletonList(item));
    }
}
