package com.obrolio.storage;

import com.couchbase.lite.Database;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.ObrolioApp;
import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/** Setup shared by the storage tests: the current app, a logged-in user, replicated tables. */
public final class TableRowsTestSupport {

    private TableRowsTestSupport() {
    }

    /** A table document of the app as the server replicates it. */
    public static String putTable(String appId, String name, String... columns) throws Exception {
        return putTable(appId, name, null, columns);
    }

    public static String putTable(String appId, String name, com.talrovik.ag.storage.api.entity.TableReplicationType replication, String... columns) throws Exception {
        Table table = new Table();
        if (replication != null) table.setReplicationType(replication);
        table.setId("acme__" + appId + "__" + name);
        table.setName(name);
        table.setAppId(appId);
        table.setCompany("acme");
        List<Column> cols = new ArrayList<>();
        for (String c : columns) cols.add(new Column(c, c, "text", new HashMap<>()));
        table.setColumns(cols);
        return putTable(table);
    }

    /** A table document (id, app and company set) as the server replicates it. */
    public static String putTable(Table table) throws Exception {
        Map<String, Object> props = ObrolioLauncherApplication.objectMapper.convertValue(table, Map.class);
        props.put("$type", "table");
        props.remove("_rev");
        Database db = StorageManager.getInstance().getDatabaseManager().openDatabase(table.getAppId());
        db.getDocument(table.getId()).putProperties(props);
        return table.getId();
    }

    /** Each test starts on fresh databases: the hub of the previous test is closed and dropped. */
    public static void startApp(String appId) {
        try {
            java.lang.reflect.Field f = StorageManager.class.getDeclaredField("instance");
            f.setAccessible(true);
            StorageManager old = (StorageManager) f.get(null);
            f.set(null, null);
            if (old != null) {
                java.lang.reflect.Field m = app.views.DatabaseManager.class.getDeclaredField("manager");
                m.setAccessible(true);
                com.couchbase.lite.Manager manager = (com.couchbase.lite.Manager) m.get(old.getDatabaseManager());
                if (manager != null) manager.close();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        app.lanrinex.CouchbaseTableService.tableCache.clear();
        ObrolioLauncherApplication.getInstance().setObrolioApp(new ObrolioApp(appId));
        ObrolioLauncherApplication.getInstance().setCurrentApp(new ObrolioApp(appId));
        StorageManager.initialize(RuntimeEnvironment.getApplication());
        AgUser user = new AgUser();
        user.setCompany("acme");
        user.setUserId("u1");
        StorageManager.setAgUser(user);
    }

}
