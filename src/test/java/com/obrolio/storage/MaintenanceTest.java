package com.obrolio.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.storage.AppDirectories;
import app.util2.DatabaseMaintenance;

/** Database maintenance: purge by purge filters and of deleted documents, compaction. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {

    private String ordersId;
    private String codesId;

    @Before
    public void setUp() throws Exception {
        TableRowsTestSupport.startApp("shop");
        ordersId = TableRowsTestSupport.putTable("shop", "Orders", "title");
        codesId = TableRowsTestSupport.putTable("shop", "Codes", "title");
        File folder = AppDirectories.INSTANCE.getDatabaseFolder(new ObrolioApp("shop"));
        folder.mkdirs();
        Files.write(new File(folder, "configuration.xml").toPath(), ("<configuration><purgeFilters>"
                + "<purgeFilter id=\"done\"><appId id=\"shop\"/><tables><tableId>Orders</tableId></tables>"
                + "<condition>@columnId/title == done</condition></purgeFilter>"
                // a filter whose table the app doesn't have
                + "<purgeFilter id=\"returns\"><appId id=\"shop\"/><tables><tableId>Returns</tableId></tables></purgeFilter>"
                + "</purgeFilters></configuration>").getBytes(StandardCharsets.UTF_8));
    }

    private int rows(String tableId) {
        return StorageManager.getInstance().getQueryHelper("shop")
                .queryViewByKeys("CouchDbTable/documentsByTableId", Collections.singletonList(tableId)).getRows().size();
    }

    @Test
    public void compactionPurgesFilteredAndDeletedDocuments() throws Exception {
        StorageManager sm = StorageManager.getInstance();
        for (String[] r : new String[][]{{"Orders", "done"}, {"Orders", "open"}, {"Codes", "done"}}) {
            DtRow row = new DtRow();
            row.put("title", new DtText(r[1]));
            assertTrue(sm.insertRow(r[0], row));
        }
        Database db = sm.getDatabaseManager().openDatabase("shop");
        Document gone = db.createDocument();
        Map<String, Object> props = new HashMap<>();
        props.put("note", "deleted later");
        gone.putProperties(props);
        gone.delete();

        DatabaseMaintenance.compactDatabase(db, "u1");

        // only the entry of the filter's table that matches its condition goes
        assertEquals(1, rows(ordersId));
        assertEquals(1, rows(codesId));
        assertEquals(3, sm.getQueryHelper("shop").queryEnumerator("CouchDbTable/modificationRequestsByOriginalDocId", null).getCount());
        assertNotNull(db.getExistingDocument(ordersId));
        assertNull(db.getExistingDocument(gone.getId()));
    }

    @Test
    public void aFilterOfThreeOrClausesPurgesByItsLastClause() throws Exception {
        Files.write(new File(AppDirectories.INSTANCE.getDatabaseFolder(new ObrolioApp("shop")), "configuration.xml").toPath(),
                ("<configuration><purgeFilters><purgeFilter id=\"old\"><appId id=\"shop\"/><tables><tableId>Orders</tableId></tables>"
                        + "<condition>@columnId/title == lost OR @columnId/title == void OR @columnId/title == done</condition>"
                        + "</purgeFilter></purgeFilters></configuration>").getBytes(StandardCharsets.UTF_8));
        StorageManager sm = StorageManager.getInstance();
        for (String title : new String[]{"done", "open"}) {
            DtRow row = new DtRow();
            row.put("title", new DtText(title));
            assertTrue(sm.insertRow("Orders", row));
        }

        DatabaseMaintenance.compactDatabase(sm.getDatabaseManager().openDatabase("shop"), "u1");

        assertEquals(1, rows(ordersId));
    }
}
