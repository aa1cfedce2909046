package com.obrolio.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Table rows written, read, updated and deleted in a real Couchbase Lite database. */
@RunWith(RobolectricTestRunner.class)
public class TableRowsTest {

    static final String APP = "shop";

    @Before
    public void setUp() {
        TableRowsTestSupport.startApp(APP);
    }

    private static DtRow row(String id, String title) {
        DtRow row = new DtRow();
        if (id != null) row.put("_id", new DtText(id));
        row.put("title", new DtText(title));
        return row;
    }

    @Test
    public void writeReadUpdateDeleteRows() throws Exception {
        String tableId = TableRowsTestSupport.putTable(APP, "Orders", "title");
        StorageManager sm = StorageManager.getInstance();
        sm.loadTables();
        assertNotNull(sm.getTable("Orders"));

        assertTrue(sm.insertRow("Orders", row(null, "first")));
        assertTrue(sm.insertRow("Orders", row(null, "second")));

        DtRows rows = sm.getQueryHelper(APP).queryViewByKeys("CouchDbTable/documentsByTableId", Collections.singletonList(tableId));
        assertEquals(2, rows.getRows().size());

        String id = null;
        for (DtRow r : rows.getRows()) {
            if ("first".equals(r.get("title").toString())) id = r.get("_id").toString();
        }
        assertNotNull(id);

        assertTrue(sm.updateRow("Orders", row(id, "changed")));
        DtRows loaded = sm.loadRows(Collections.singletonList(id), "Orders", null, "Orders", com.talrovik.ag.storage.api.forms.QueryType.REGULAR, null);
        assertEquals("changed", loaded.getRows().get(0).get("title").toString());

        assertTrue(sm.deleteRow(APP, id, false));
        rows = sm.getQueryHelper(APP).queryViewByKeys("CouchDbTable/documentsByTableId", Collections.singletonList(tableId));
        assertEquals(1, rows.getRows().size());
    }

    @Test
    public void pointerValuesAreStoredAndReadBack() throws Exception {
        StorageManager sm = StorageManager.getInstance();
        String customersId = TableRowsTestSupport.putTable(APP, "Customers", "title");
        assertTrue(sm.insertRow("Customers", row(null, "ACME Ltd")));
        String customerId = sm.getQueryHelper(APP).queryViewByKeys("CouchDbTable/documentsByTableId", Collections.singletonList(customersId))
                .getRows().get(0).get("_id").toString();

        // a visit points at the customer row, showing its title
        String visitsId = TableRowsTestSupport.putTable(APP, "Visits", "title");
        Table visits = sm.getTableRepository(APP).getTableById(visitsId);
        Map<String, Object> reference = new HashMap<>();
        reference.put("category", customersId);
        reference.put("item", "title");
        Map<String, Object> settings = new HashMap<>();
        settings.put("reference", reference);
        visits.getColumns().add(new Column("customer", "customer", "pointer", settings));
        DtPointer customer = new DtPointer();
        customer.setId(new DtText(customerId));
        customer.setValue(new DtText("ACME Ltd"));
        DtRow row = row(null, "visit");
        row.put("customer", customer);
        assertTrue(sm.writeRow(APP, "Visits", visits, row, false));

        DtRows rows = sm.getQueryHelper(APP).queryViewByKeys("CouchDbTable/documentsByTableId", Collections.singletonList(visitsId));
        DtPointer stored = rows.getRows().get(0).get("customer").getValue(DtPointer.class);
        assertEquals(customerId, stored.getId().getText());
        assertEquals("ACME Ltd", stored.getValue().toString());
    }

    @Test
    public void writingToAnUnknownTableFails() {
        assertNull(StorageManager.getInstance().getTable("NoSuchTable"));
        assertFalse(StorageManager.getInstance().insertRow("NoSuchTable", row(null, "x")));
    }
}
