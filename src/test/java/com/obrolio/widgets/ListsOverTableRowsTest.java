package com.obrolio.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.layout.LayoutTestSupport;
import com.obrolio.layout.TestAppSupport;
import com.obrolio.storage.RowDisplayOptions;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.TableRowsTestSupport;
import com.talrovik.ag.storage.api.entity.AgUser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rows of a table (test app "tasks") selected through the app's storage are shown by the lists of its
 * start screen: the list keeps the rows its filter lets through (city = Berlin) sorted by title, the table view the
 * same rows sorted by title in reverse (one row view each), the expandable list groups the titles by city.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsOverTableRowsTest {

    private static DtRow task(String title, String city) {
        DtRow row = new DtRow();
        row.put("title", new DtText(title));
        row.put("city", new DtText(city));
        return row;
    }

    private static List<String> titles(DtRows rows) {
        List<String> out = new ArrayList<>();
        for (DtRow r : rows.getRows()) out.add(r.get("title").toString());
        return out;
    }

    @Test
    public void listsShowFilteredAndSortedTableRows() throws Exception {
        LayoutTestSupport.startProgram();
        TestAppSupport.deploy("tasks");
        LayoutActivity activity = TestAppSupport.open("tasks");

        // the table as the server replicates it, and three rows written through the program's storage
        AgUser user = new AgUser();
        user.setCompany("acme");
        user.setUserId("u1");
        StorageManager.setAgUser(user);
        String tableId = TableRowsTestSupport.putTable("tasks", "tasks", "title", "city");
        StorageManager sm = StorageManager.getInstance();
        sm.loadTables();
        assertTrue(sm.insertRow("tasks", task("Paint fence", "Berlin")));
        assertTrue(sm.insertRow("tasks", task("Call Bob", "Hamburg")));
        assertTrue(sm.insertRow("tasks", task("Buy milk", "Berlin")));

        View screen = activity.getWindow().getDecorView();
        GnListView<?> list = LayoutTestSupport.find(screen, GnListView.class);
        GnTableView table = LayoutTestSupport.find(screen, GnTableView.class);
        GnExpandableListView byCity = LayoutTestSupport.find(screen, GnExpandableListView.class);
        assertNotNull(list);
        assertNotNull(table);
        assertNotNull(byCity);

        // list: filter [Berlin]|[=]|[city], sorted by title
        assertTrue(list.setData(select(sm, tableId)));
        assertTrue(LayoutTestSupport.waitFor(() -> list.getListAdapter().getCount() == 2, 5000));
        assertEquals(java.util.Arrays.asList("Buy milk", "Paint fence"), titles((DtRows) list.getData()));
        // a row's text cell shows its value (first cell: title)
        View row = list.getListAdapter().getView(0, null, list);
        assertEquals("Buy milk", LayoutTestSupport.find(LayoutTestSupport.find(row,
                com.obrolio.widgets.internal.GnLwCellString.class), android.widget.TextView.class).getText().toString());

        // table view: one row view per row its filter lets through, by title in reverse
        assertTrue(table.setData(select(sm, tableId)));
        LayoutTestSupport.idle(500);
        assertEquals(2, table.getChildCount());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++)
            shown.add(LayoutTestSupport.find(table.getChildAt(i), GnTextView.class).getText().toString());
        assertEquals(java.util.Arrays.asList("Paint fence", "Buy milk"), shown);

        // expandable list: one group per city, its tasks as children
        assertTrue(byCity.setData(select(sm, tableId)));
        assertEquals(2, byCity.getExpandableListAdapter().getGroupCount());
        int berlin = byCity.getExpandableListAdapter().getGroup(0).equals("Berlin") ? 0 : 1;
        assertEquals(2, byCity.getExpandableListAdapter().getChildrenCount(berlin));
        assertEquals(1, byCity.getExpandableListAdapter().getChildrenCount(1 - berlin));
    }

    /** A column is text unless the layout gives its type: a list without gn:data_columns_type shows its rows. */
    @Test
    public void listWithoutColumnTypesShowsItsRows() throws Exception {
        GnListView<?> list = taskListWith("gn:data_columns_type=\"text,text\"", "");
        assertTrue(list.setData(rows(task("Paint fence", "Berlin"), task("Call Bob", "Hamburg"), task("Buy milk", "Berlin"))));
        assertTrue(LayoutTestSupport.waitFor(() -> list.getListAdapter().getCount() == 2, 5000));
        View row = list.getListAdapter().getView(0, null, list);
        assertEquals("Buy milk", LayoutTestSupport.find(LayoutTestSupport.find(row,
                com.obrolio.widgets.internal.GnLwCellString.class), android.widget.TextView.class).getText().toString());
    }

    /** A list filtered with "not equals" keeps the rows whose city differs. */
    @Test
    public void listFilteredByNotEqualsKeepsTheOtherRows() throws Exception {
        GnListView<?> list = taskListWith("[Berlin]|[=]|[city]", "[berlin]|[!]|[city]");
        assertTrue(list.setData(rows(task("Paint fence", "Berlin"), task("Call Bob", "Hamburg"), task("Buy milk", "Berlin"))));
        assertTrue(LayoutTestSupport.waitFor(() -> list.getListAdapter().getCount() == 1, 5000));
        assertEquals(Arrays.asList("Call Bob"), titles((DtRows) list.getData()));
    }

    /** A row of its own layout whose pointer column has no value yet (a task without a city) shows its other columns. */
    @Test
    public void rowWithoutPointerValueIsShown() throws Exception {
        GnListView<?> list = taskListWith("gn:data_columns_type=\"text,text\"\n        gn:data_columns_sort=\"title\"\n"
                + "        gn:data_filters=\"[Berlin]|[=]|[city]\"", "gn:data_columns_type=\"text,pointer\" gn:data_source_table=\"cities\""
                + " gn:complex_cell_layout=\"true\" gn:custom_row_xml=\"row_task.xml\"");
        DtRow noCity = new DtRow();
        noCity.put("title", new DtText("Buy milk"));
        assertTrue(list.setData(rows(noCity)));
        View row = list.getListAdapter().getView(0, null, list);
        assertEquals("Buy milk", LayoutTestSupport.find(row, GnTextView.class).getText().toString());
    }

    /** The test app "tasks" with the text of its list changed (from -> to), deployed and opened: its list. */
    private static GnListView<?> taskListWith(String from, String to) throws Exception {
        LayoutTestSupport.startProgram();
        Path app = Paths.get(ListsOverTableRowsTest.class.getResource("/apps/tasks").toURI());
        Path copy = Files.createTempDirectory("tasks");
        try (Stream<Path> files = Files.walk(app)) {
            for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path target = copy.resolve(app.relativize(f).toString());
                Files.createDirectories(target.getParent());
                String text = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
                assertTrue(!f.endsWith("start.xml") || text.contains(from));
                Files.write(target, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
            }
        }
        TestAppSupport.deploy("tasks", copy);
        return LayoutTestSupport.find(TestAppSupport.open("tasks").getWindow().getDecorView(), GnListView.class);
    }

    private static DtRows rows(DtRow... rows) {
        DtRows out = new DtRows();
        out.getRows().addAll(Arrays.asList(rows));
        return out;
    }

    /** The table's rows, read back from the app's database. */
    private static DtRows select(StorageManager sm, String tableId) {
        DtRows rows = sm.getQueryHelper("tasks").queryViewByKeys("CouchDbTable/documentsByTableId", Collections.singletonList(tableId));
        assertEquals(3, rows.getRows().size());
        return rows;
    }

    @Test
    public void rowsPrintedWithAColumnListShowAnEmptyColumn() {
        HashMap<String, String> options = new HashMap<>();
        options.put("showRows", "true");
        options.put("showRowColumns", "title,city");
        DtRow noCity = task("tea", null);
        noCity.put("city", null);
        String printed = new DtRows(Arrays.asList(task("milk", "Berlin"), noCity)).toString(new RowDisplayOptions(options));
        assertTrue(printed, printed.contains("milk") && printed.contains("tea"));
    }

    @Test
    public void rowsPrintedWithoutAColumnListKeepTheirNestedTables() {
        DtRow order = task("milk", "Berlin");
        DtRows items = new DtRows(Arrays.asList(task("bottle", "Berlin")));
        order.put("items", items);
        HashMap<String, String> options = new HashMap<>();
        options.put("showRows", "true");
        new DtRows(Arrays.asList(order)).toString(new RowDisplayOptions(options));
        assertSame(items, order.get("items"));
    }
}
