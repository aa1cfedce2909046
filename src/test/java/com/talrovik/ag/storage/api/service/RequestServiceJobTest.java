package com.talrovik.ag.storage.api.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.table.error.EntryDeleteException;
import app.table.error.MissingItemsException;
import app.table.error.TableException;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.requests.CreateEntryRequest;
import com.talrovik.ag.storage.api.entity.requests.DeleteEntryRequest;
import com.talrovik.ag.storage.api.entity.requests.ModificationRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import storage.ModificationRequestStore;

/** Job D8: write requests queued as modification request documents while offline. */
public class RequestServiceJobTest {

    /** Request documents by id, in the order saved. */
    static class MemoryRequests implements ModificationRequestStore {
        final Map<String, ModificationRequest> requests = new LinkedHashMap<>();
        final List<String> log = new ArrayList<>();

        @Override
        public ModificationRequest getRequestById(String requestId) {
            return requests.get(requestId);
        }

        @Override
        public List getPreviousRequests(String originalDocId) {
            return new ArrayList<>();
        }

        @Override
        public void save(ModificationRequest request) {
            request.setId("r" + (requests.size() + 1));
            requests.put(request.getId(), request);
            log.add("save " + request.getSubType() + " ready=" + request.isReady());
        }

        @Override
        public void update(ModificationRequest request) {
            requests.put(request.getId(), request);
            log.add("update " + request.getSubType() + " ready=" + request.isReady());
        }
    }

    private final EntryServiceJobTest entries = new EntryServiceJobTest();
    private MemoryRequests requests;
    private RequestServiceImpl service;
    private AgUser user;

    @Before
    public void setUp() throws Exception {
        entries.setUp();
        requests = new MemoryRequests();
        service = new RequestServiceImpl(requests, entries.tables, null, entries.service, entries.files, "device-7") {
            @Override
            public boolean isTimeCheating() {
                return false;
            }
        };
        user = new AgUser();
        user.setCompany("acme");
        user.setUserId("u1");
    }

    @Test
    public void queuesCreateAndDeleteRequests() throws Exception {
        Map<String, Object> values = new HashMap<>();
        values.put("title", "Call Anna");
        String docId = service.addEntry("t-tasks", values, user);

        CreateEntryRequest create = (CreateEntryRequest) requests.getRequestById("r1");
        assertEquals("er1", docId);
        assertEquals("Call Anna", create.getContent().get("title"));
        assertEquals("t-tasks", create.getContent().get("$tableId"));
        assertEquals("text", create.getColumnTypes().get("title"));
        assertEquals("device-7", create.getDevice());
        assertEquals("acme", create.getCompany());
        // saved first, then marked ready once its files are linked
        assertEquals("[save createEntry ready=false, update createEntry ready=true]", requests.log.toString());

        entries.service.addEntry(entries.tasks, new HashMap<>(Collections.singletonMap("title", "Old task")),
                user, new app.request.RequestContext("u1", null));
        service.deleteEntryById("e1", user);
        DeleteEntryRequest delete = (DeleteEntryRequest) requests.getRequestById("r2");
        assertEquals("e1", delete.getDocId());
        assertTrue(delete.isReady());
    }

    @Test
    public void rejectsInvalidRequests() throws Exception {
        try {
            service.addEntry("t-tasks", new HashMap<>(Collections.singletonMap("title", "")), user);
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
            service.addEntry("t-tasks", new HashMap<>(Collections.singletonMap("title", "x")), new AgUser());
            fail("a user needs company and id");
        } catch (MissingItemsException expected) {
        }
        assertTrue(requests.requests.isEmpty());
    }
}
