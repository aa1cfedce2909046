package app.lanrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.provider.Settings;

import com.couchbase.lite.Document;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.TableRowsTestSupport;
import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.requests.CommandExecutionRequest;
import com.talrovik.ag.storage.api.entity.requests.CreateEntryRequest;
import com.talrovik.ag.storage.api.entity.requests.ModificationRequest;
import com.talrovik.ag.storage.api.entity.requests.UpdateEntryRequest;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.stream.ByteArraySource;

/** Modification and command requests are stored and applied. */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest {

    @Before
    public void setUp() {
        TableRowsTestSupport.startApp("shop");
    }

    @Test
    public void entryRequestsAreKeptPerEntry() throws Exception {
        // the device sets its clock automatically, as phones do out of the box
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 1);
        String tableId = TableRowsTestSupport.putTable("shop", "Orders", "title");
        StorageManager sm = StorageManager.getInstance();
        DtRow row = new DtRow();
        row.put("title", new DtText("draft"));
        assertTrue(sm.insertRow("Orders", row));
        DtRows rows = sm.getQueryHelper("shop").queryViewByKeys("CouchDbTable/documentsByTableId", Collections.singletonList(tableId));
        String entryId = rows.getRows().get(0).get("_id").toString();

        DtRow change = new DtRow();
        change.put("_id", new DtText(entryId));
        change.put("title", new DtText("final"));
        assertTrue(sm.updateRow("Orders", change));

        List previous = sm.getReportManager("shop").getRequestDao().getPreviousRequests(entryId);
        assertEquals(2, previous.size());
        boolean created = false, updated = false;
        for (Object r : previous) {
            created |= r instanceof CreateEntryRequest;
            updated |= r instanceof UpdateEntryRequest;
            // so neither request is marked as made with a cheated clock
            assertFalse(((ModificationRequest) r).isTimeCheating());
        }
        assertTrue(created && updated);
        Document entry = sm.getDatabaseManager().openDatabase("shop").getExistingDocument(entryId);
        assertEquals("final", entry.getProperty("title"));
    }

    /** Error path: an update of an entry that is not there is not taken as done. */
    @Test
    public void updateOfAMissingEntryIsReportedToTheCaller() throws Exception {
        String tableId = TableRowsTestSupport.putTable("shop", "Orders", "title");
        StorageManager sm = StorageManager.getInstance();
        UpdateEntryRequest request = new UpdateEntryRequest("no-such-entry", new HashMap<>(Collections.singletonMap("title", "final")),
                sm.getTableService("shop").getTableById(tableId), new AgUser("u1", "acme", "Ann"), "device-1", false);
        try {
            sm.getReportManager("shop").getRequestDao().save(request);
            fail("the entry to update does not exist");
        } catch (RuntimeException expected) {
            // the caller is told, as StorageManager.updateRow tells its own caller with false
        }
    }

    @Test
    public void commandRequestCarriesItsFileAndIsReady() throws Exception {
        TableRowsTestSupport.putTable("shop", "Orders", "title");
        byte[] log = "line 1\nline 2".getBytes(StandardCharsets.UTF_8);
        CommandExecutionRequest request = StorageManager.getInstance().getReportManager("shop")
                .addCommandExecution("LOGS", "send", "{}", new ByteArraySource(log), "device.log", null, null);
        assertNotNull(request.getId());

        Document doc = StorageManager.getInstance().getDatabaseManager().openDatabase("shop").getExistingDocument(request.getId());
        assertEquals("request", doc.getProperty("$type"));
        assertEquals(Boolean.TRUE, doc.getProperty("ready"));
        byte[] stored = doc.getCurrentRevision().getAttachment("device.log").getContent().readAllBytes();
        assertEquals("line 1\nline 2", new String(stored, StandardCharsets.UTF_8));
        // the database's views still index with the request in it: the app's tables are found
        assertEquals(1, StorageManager.getInstance().getTableService("shop").getTablesByCompanyAndAppId("acme", "shop").size());
    }
}
