package com.talrovik.ag.storage.api.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import app.mode.QueryResult;
import app.mode.RunContext;
import app.mode.RunMode;
import app.request.RequestContext;
import app.table.compute.ComputedColumnFiller;
import app.table.error.NamedException;
import app.table.error.TableException;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import filter.expression.ExpressionResolver;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import storage.BaseEntryRepository;
import storage.FileStore;
import storage.QueryBuilder;

/** Job D7: entries added, read and updated with validation, defaults and unique checks. */
public class EntryServiceJobTest {

    private static final String CONFIGURATION = "<configuration generate=\"true\"><tables>"
            + "<table id=\"tasks\" name=\"tasksLabel\">"
            + "<columnText id=\"title\" required=\"true\"><len>20</len></columnText>"
            + "<columnNumber id=\"qty\"><minValue>1</minValue><defaultValue>1</defaultValue></columnNumber>"
            + "<columnStatus id=\"done\"/>"
            + "</table></tables></configuration>";

    /** Entries by id, kept in memory below the program's BaseEntryRepository (Couchbase keeps them in the app). */
    static class MemoryEntries extends BaseEntryRepository {
        final Map<String, Map<String, Object>> entries = new LinkedHashMap<>();

        MemoryEntries() {
            super(RunMode.LAUNCHER);
        }

        @Override
        protected List persistEntries(List list, boolean updateOnly) {
            for (Object o : list) {
                Map<String, Object> entry = (Map<String, Object>) o;
                entry.putIfAbsent("_id", "e" + (entries.size() + 1));
                entries.put((String) entry.get("_id"), new HashMap<>(entry));
            }
            return list;
        }

        @Override
        public List getEntriesByIds(Collection entryIds) {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Object id : entryIds) {
                result.add(getEntryById((String) id));
            }
            return result;
        }

        @Override
        public Map getEntryById(String id) {
            Map<String, Object> entry = entries.get(id);
            return entry == null ? null : new HashMap<>(entry);
        }

        @Override
        public Set getReferredToIds(String id) {
            return new HashSet<>();
        }
    }

    /** Unique check of one column value against the stored entries of the table. */
    static class MemoryUniqueCheck implements QueryBuilder {
        final MemoryEntries entries;
        Column column;
        Object value;

        MemoryUniqueCheck(MemoryEntries entries) {
            this.entries = entries;
        }

        @Override
        public QueryResult buildColumnCriteria(Column column, Object columnValue) {
            this.column = column;
            this.value = columnValue;
            return new QueryResult();
        }

        @Override
        public boolean validateColumnValue(Table table, String id, Column c, QueryResult validated, RunContext params) {
            return entries.entries.values().stream().noneMatch(e -> table.getId().equals(e.get("$tableId"))
                    && !Objects.equals(id, e.get("_id")) && Objects.equals(value, e.get(column.getField())));
        }

        @Override
        public boolean validateField(Table table, String fieldName, String dataTypeId, QueryResult validated, RunContext params) {
            return true;
        }

        @Override
        public QueryResult buildCriteria(List sortKeys, Map params) {
            return new QueryResult();
        }
    }

    MemoryEntries entries;
    EntryServiceImpl service;
    FileServiceImpl files;
    LookupServicesJobTest.MemoryTableStore tables;
    Table tasks;
    private AgUser actor;

    @Before
    public void setUp() throws Exception {
        ApplicationContent content = new ApplicationContent();
        content.setConfigurationXml(CONFIGURATION, false);
        tasks = new Table();
        tasks.setId("t-tasks");
        tasks.setName("tasks");
        tasks.setCompany("acme");
        tasks.setAppId("tasksApp");
        tasks.setColumns(content.getConfiguration().toTableTemplates(content).get(0).getColumns());
        tasks.getColumnByFieldName("title").setUnique(true);

        entries = new MemoryEntries();
        // entries without files never reach the file store
        FileStore noFiles = (FileStore) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {FileStore.class},
                (proxy, method, args) -> {
                    throw new AssertionError("file store used: " + method.getName());
                });
        tables = new LookupServicesJobTest.MemoryTableStore();
        tables.tables.put(tasks.getId(), tasks);
        files = new FileServiceImpl(noFiles, tables, entries, null);
        service = new EntryServiceImpl(entries, files, tables,
                new MemoryUniqueCheck(entries), new ExpressionResolver(), new ComputedColumnFiller());
        actor = new AgUser();
        actor.setCompany("acme");
    }

    private static Map<String, Object> task(String title, Object qty) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("title", title);
        if (qty != null) {
            entry.put("qty", qty);
        }
        return entry;
    }

    @Test
    public void addsReadsAndUpdatesEntries() throws Exception {
        service.addEntry("t-tasks", task("Call Anna", null), actor, new RequestContext("u1", "first"));
        service.addEntry(tasks, task("Write offer", 4.0), actor, new RequestContext("u1", null));

        Map<String, Object> first = service.getEntryById("e1");
        assertEquals("t-tasks", first.get("$tableId"));
        assertEquals("acme", first.get("$company"));
        assertEquals("tasksApp", first.get("$appId"));
        assertEquals(1.0, first.get("qty")); // the column's default
        assertEquals(Boolean.FALSE, first.get("done")); // the status default
        assertEquals(2, service.getEntriesByIds(java.util.Arrays.asList("e1", "e2"), tasks).size());

        Map<String, Object> change = new HashMap<>();
        change.put("_id", "e2");
        change.put("$tableId", "t-tasks");
        change.put("qty", 6.0);
        service.updateEntryValues(change, new RequestContext("u1", null));
        assertEquals(6.0, service.getEntryById("e2").get("qty"));
        assertEquals("Write offer", service.getEntryById("e2").get("title"));
    }

    @Test
    public void rejectsDuplicatesAndInvalidValues() throws Exception {
        service.addEntry(tasks, task("Call Anna", 2.0), actor, new RequestContext("u1", null));
        try {
            service.addEntry(tasks, task("Call Anna", 3.0), actor, new RequestContext("u1", null));
            fail("title is unique");
        } catch (NamedException e) {
            assertEquals("title", e.getMessage());
        }
        try {
            service.addEntry(tasks, task("Plan", 0.0), actor, new RequestContext("u1", null));
            fail("qty is at least 1");
        } catch (TableException e) {
            assertEquals("minValue", e.getDetails().get("setting"));
        }
        assertEquals(1, entries.entries.size());
        assertNotNull(entries.entries.get("e1"));
    }
}
