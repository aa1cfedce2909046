package com.obrolio.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtText;
import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.Table;

import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Writes to several databases are committed as one transaction. */
@RunWith(RobolectricTestRunner.class)
public class TransactionQueueTest {

    private final AgUser user = new AgUser();
    private String ordersId;
    private String notesId;

    @Before
    public void setUp() throws Exception {
        TableRowsTestSupport.startApp("shop");
        user.setCompany("acme");
        user.setUserId("u1");
        ordersId = TableRowsTestSupport.putTable("shop", "Orders", "title");
        notesId = TableRowsTestSupport.putTable("crm", "Notes", "title");
    }

    private static DtRow row(String title) {
        DtRow row = new DtRow();
        row.put("title", new DtText(title));
        return row;
    }

    /** Entries of a table in an app database. */
    private int count(String appId, String tableId) throws Exception {
        int n = 0;
        QueryEnumerator all = StorageManager.getInstance().getDatabaseManager().openDatabase(appId).createAllDocumentsQuery().run();
        while (all.hasNext()) {
            QueryRow row = all.next();
            if (tableId.equals(row.getDocument().getProperty("$tableId"))) n++;
        }
        return n;
    }

    @Test
    public void commitsAcrossDatabasesOrNotAtAll() throws Exception {
        StorageManager sm = StorageManager.getInstance();
        Table orders = sm.getTableRepository("shop").getTableById(ordersId);
        Table notes = sm.getTableRepository("crm").getTableById(notesId);

        TransactionQueue queue = new TransactionQueue();
        queue.addTransaction(queue.new PendingTransaction("shop", "Orders", orders, row("o1"), null, user));
        queue.addTransaction(queue.new PendingTransaction("crm", "Notes", notes, row("n1"), null, user));
        assertTrue(queue.commitTransactions());
        assertEquals(1, count("shop", ordersId));
        assertEquals(1, count("crm", notesId));

        // a failing write in one database rolls back the other one too
        TransactionQueue failing = new TransactionQueue();
        failing.addTransaction(failing.new PendingTransaction("shop", "Orders", orders, row("o2"), null, user));
        failing.addTransaction(failing.new PendingTransaction("crm", "Missing", null, row("n2"), null, user));
        assertFalse(failing.commitTransactions());
        assertEquals(1, count("shop", ordersId));
        assertEquals(1, count("crm", notesId));
    }

    @Test
    public void anEmptyQueueCommitsNothing() {
        assertFalse(new TransactionQueue().commitTransactions());
    }
}
