package com.talrovik.ag.storage.api.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.request.RequestContext;
import app.table.error.TableException;

import com.obrolio.storage.StorageManager;
import com.obrolio.storage.TableRowsTestSupport;
import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Entries added, read and updated (defaults, validation, back-references) in an app's database. */
@RunWith(RobolectricTestRunner.class)
public class EntryServiceJobTest {

    static final String APP = "shop";
    static final String TASKS = "acme__shop__tasks";
    static final String PEOPLE = "acme__shop__people";
    private static final String CONFIGURATION = "<configuration generate=\"true\"><tables>"
            + "<table id=\"tasks\" name=\"tasksLabel\">"
            + "<columnText id=\"title\" required=\"true\"><len>20</len></columnText>"
            + "<columnNumber id=\"qty\"><minValue>1</minValue><defaultValue>1</defaultValue></columnNumber>"
            + "<columnStatus id=\"done\"/>"
            + "</table></tables></configuration>";

    private EntryService entries;
    private AgUser user;

    /** Tasks and people of the app, assigned to each other both ways; a logged-in user u1 of acme. */
    static AgUser startAppWithTables() throws Exception {
        TableRowsTestSupport.startApp(APP);
        ApplicationContent content = new ApplicationContent();
        content.setConfigurationXml(CONFIGURATION, false);
        List<Column> taskColumns = content.getConfiguration().toTableTemplates(content).get(0).getColumns();
        taskColumns.add(assignment("people", PEOPLE, "name", "tasks"));
        TableRowsTestSupport.putTable(table(TASKS, "tasks", taskColumns));
        TableRowsTestSupport.putTable(table(PEOPLE, "people", new ArrayList<>(Arrays.asList(
                new Column("name", "name", "text", new HashMap<>()), assignment("tasks", TASKS, "title", "people")))));
        AgUser user = new AgUser();
        user.setCompany("acme");
        user.setUserId("u1");
        return user;
    }

    private static Column assignment(String field, String tableId, String nameColumn, String related) {
        Map<String, Object> settings = new HashMap<>();
        settings.put("type", "other");
        settings.put("tableId", tableId);
        settings.put("nameColumnField", nameColumn);
        settings.put("relatedColumnName", related);
        return new Column(field, field, "assignment", settings);
    }

    private static Table table(String id, String name, List<Column> columns) {
        Table table = new Table();
        table.setId(id);
        table.setName(name);
        table.setAppId(APP);
        table.setCompany("acme");
        table.setColumns(columns);
        return table;
    }

    @Before
    public void setUp() throws Exception {
        user = startAppWithTables();
        entries = StorageManager.getInstance().getReportManager(APP).getEntryService();
    }

    @Test
    public void addsReadsAndUpdatesEntriesWithBackReferences() throws Exception {
        String anna = StorageManager.getInstance().getReportManager(APP)
                .addEntry(PEOPLE, new HashMap<>(Collections.singletonMap("name", "Anna")), user);
        Map<String, Object> task = new HashMap<>();
        task.put("title", "Call Anna");
        task.put("people", new ArrayList<>(Collections.singletonList(new HashMap<>(Collections.singletonMap("id", anna)))));
        entries.addEntry(TASKS, task, user, new RequestContext("u1", null));

        String taskId = (String) task.get("_id");
        Map<String, Object> stored = entries.getEntryById(taskId);
        assertEquals(TASKS, stored.get("$tableId"));
        assertEquals("shop", stored.get("$appId"));
        assertEquals(1L, stored.get("qty")); // the column's default
        assertEquals(Boolean.FALSE, stored.get("done")); // the status default
        assertEquals("Anna", ((Map) ((List) stored.get("people")).get(0)).get("name"));
        // the person assigned links back to the task
        Map backReference = (Map) ((List) entries.getEntryById(anna).get("tasks")).get(0);
        assertEquals(taskId, backReference.get("id"));
        assertEquals("Call Anna", backReference.get("name"));

        Map<String, Object> change = new HashMap<>();
        change.put("_id", taskId);
        change.put("$tableId", TASKS);
        change.put("qty", 6.0);
        entries.updateEntryValues(change, new RequestContext("u1", null));
        assertEquals(6L, entries.getEntryById(taskId).get("qty"));
        assertEquals("Call Anna", entries.getEntryById(taskId).get("title"));
    }

    @Test
    public void rejectsInvalidValues() throws Exception {
        Map<String, Object> task = new HashMap<>();
        task.put("title", "Plan");
        task.put("qty", 0.0);
        try {
            entries.addEntry(TASKS, task, user, new RequestContext("u1", null));
            fail("qty is at least 1");
        } catch (TableException e) {
            assertEquals("minValue", e.getDetails().get("setting"));
        }
        assertEquals(0, StorageManager.getInstance().getQueryHelper(APP)
                .queryViewByKeys("CouchDbTable/documentsByTableId", Collections.singletonList(TASKS)).getRows().size());
    }
}
