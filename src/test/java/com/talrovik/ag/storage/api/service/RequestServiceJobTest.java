package com.talrovik.ag.storage.api.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.lanrinex.CommandRequestService;
import app.table.error.EntryDeleteException;
import app.table.error.MissingItemsException;
import app.table.error.TableException;

import com.couchbase.lite.Database;
import com.obrolio.storage.StorageManager;
import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.requests.CreateEntryRequest;
import com.talrovik.ag.storage.api.entity.requests.DeleteEntryRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Write requests queued as request documents in the app's database while offline. */
@RunWith(RobolectricTestRunner.class)
public class RequestServiceJobTest {

    private AgUser user;
    private CommandRequestService service;
    private Database db;

    @Before
    public void setUp() throws Exception {
        user = EntryServiceJobTest.startAppWithTables();
        service = StorageManager.getInstance().getReportManager(EntryServiceJobTest.APP);
        db = StorageManager.getInstance().getDatabaseManager().openDatabase(EntryServiceJobTest.APP);
    }

    @Test
    public void queuesCreateAndDeleteRequests() throws Exception {
        String docId = service.addEntry(EntryServiceJobTest.TASKS, new HashMap<>(Collections.singletonMap("title", "Call Anna")), user);

        CreateEntryRequest create = (CreateEntryRequest) service.getRequestDao().getRequestById(docId.substring(1));
        assertEquals(docId, create.getDocId());
        assertTrue(create.isReady());
        assertEquals("Call Anna", create.getContent().get("title"));
        assertEquals("text", create.getColumnTypes().get("title"));
        assertEquals("acme", create.getCompany());
        assertEquals("Call Anna", db.getExistingDocument(docId).getProperty("title"));

        service.deleteEntryById(docId, user);
        assertNull(db.getExistingDocument(docId));
        List<?> requests = service.getRequestDao().getPreviousRequests(docId);
        DeleteEntryRequest delete = (DeleteEntryRequest) requests.stream().filter(r -> r instanceof DeleteEntryRequest).findFirst().get();
        assertTrue(delete.isReady());
    }

    @Test
    public void rejectsInvalidRequests() throws Exception {
        int documents = db.getDocumentCount();
        try {
            service.addEntry(EntryServiceJobTest.TASKS, new HashMap<>(Collections.singletonMap("title", "")), user);
            fail("title is required");
        } catch (TableException e) {
            assertEquals(TableException.ErrorType.ENTRY_COLUMN_VALUE_MISSED, e.getType());
        }
        try {
            service.deleteEntryById("e9", user);
            fail("there is no entry e9");
        } catch (EntryDeleteException expected) {
        }
        try {
            service.addEntry(EntryServiceJobTest.TASKS, new HashMap<>(Collections.singletonMap("title", "x")), new AgUser());
            fail("a user needs company and id");
        } catch (MissingItemsException expected) {
        }
        assertEquals(documents, db.getDocumentCount());
    }
}
