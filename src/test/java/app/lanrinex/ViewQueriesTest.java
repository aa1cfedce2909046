package app.lanrinex;

import static org.junit.Assert.assertEquals;

import com.obrolio.entities.QuerySchema;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.TableRowsTestSupport;
import com.talrovik.ag.storage.api.forms.QueryType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A view of queries.xml is created and queried by key into rows. */
@RunWith(RobolectricTestRunner.class)
public class ViewQueriesTest {

    @Test
    public void keyedQueriesOfAViewReturnTheMatchingRows() throws Exception {
        TableRowsTestSupport.startApp("shop");
        String tableId = TableRowsTestSupport.putTable("shop", "Orders", "title", "city");
        StorageManager sm = StorageManager.getInstance();
        for (String[] r : new String[][]{{"a", "Berlin"}, {"b", "Paris"}, {"c", "Berlin"}}) {
            DtRow row = new DtRow();
            row.put("title", new DtText(r[0]));
            row.put("city", new DtText(r[1]));
            sm.insertRow("Orders", row);
        }

        QuerySchema schema = new QuerySchema();
        schema.setAppId("shop");
        schema.setTableName("Orders");
        schema.setViewName("byCity");
        schema.setKeys(Arrays.asList("city"));
        sm.getDatabaseManager().ensureViews(schema, "shop");

        // the first key is the table, the rest are matched without case
        List<Object> keys = new ArrayList<>(Arrays.asList(sm.getTableKey("Orders"), "berlin"));
        DtRows rows = sm.queryRows("byCity", "Orders", keys, null, QueryType.REGULAR, 0, 0, null, null);
        assertEquals(2, rows.getRows().size());

        keys = new ArrayList<>(Arrays.asList(sm.getTableKey("Orders"), "Rome"));
        rows = sm.queryRows("byCity", "Orders", keys, null, QueryType.REGULAR, 0, 0, null, null);
        assertEquals(0, rows.getRows().size());
        assertEquals(tableId, sm.getTableKey("Orders"));
    }

    @Test
    public void aViewOverTwoListColumnsFindsEveryCombination() throws Exception {
        TableRowsTestSupport.startApp("shop");
        String tableId = TableRowsTestSupport.putTable("shop", "Shirts", "colors", "sizes");
        StorageManager sm = StorageManager.getInstance();
        Map<String, Object> shirt = new HashMap<>();
        shirt.put("$type", "entry");
        shirt.put("$tableId", tableId);
        shirt.put("$appId", "shop");
        shirt.put("colors", Arrays.asList("RED", "BLUE"));
        shirt.put("sizes", Arrays.asList("S", "M", "L"));
        sm.getDatabaseManager().openDatabase("shop").getDocument("shirt_1").putProperties(shirt);

        QuerySchema schema = new QuerySchema();
        schema.setAppId("shop");
        schema.setTableName("Shirts");
        schema.setViewName("byColorAndSize");
        schema.setKeys(Arrays.asList("colors", "sizes"));
        sm.getDatabaseManager().ensureViews(schema, "shop");

        // blue in size S: a pair whose positions in the two lists differ
        List<Object> keys = new ArrayList<>(Arrays.asList(tableId, "blue", "s"));
        assertEquals(1, sm.queryRows("byColorAndSize", "Shirts", keys, null, QueryType.REGULAR, 0, 0, null, null).getRows().size());
    }
}
