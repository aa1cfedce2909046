/*
 * Loads ConfigurationSet entities from the "system" Couchbase Lite database, either by document id
 * or through a view keyed by app id. Each document body or view value becomes an entity in three
 * steps: whole-number doubles are normalized to longs, the result is serialized to JSON, and the
 * JSON is read back with the application's shared ObjectMapper. loadConfigurationSet registers the
 * view itself before querying it. getConfigurationSetId runs that same lookup and keeps only the
 * id.
 */
package app.lanrinex;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.View;
import com.couchbase.lite.internal.RevisionInternal;
import com.talrovik.ag.storage.api.entity.AbstractAgDocument;
import com.talrovik.ag.storage.api.entity.ConfigurationSet;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.storage.StorageManager;

import app.store.ConfigurationSetSource;
import app.util2.SyncConstants;
import app.views.DatabaseManager;
import storage.DefaultAppConfigStore;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConfigurationSetRepository extends DefaultAppConfigStore implements ConfigurationSetSource {

    private DatabaseManager databaseManager;

    public ConfigurationSetRepository(DatabaseManager databaseManager, storage.AttachmentStore attachmentStore) {
        super(attachmentStore);
        this.databaseManager = databaseManager;
    }

    @Override
    public ConfigurationSet findConfigurationSet(String id) {
        if (id == null) {
            return null;
        }
        Database database = databaseManager.openDatabase("system");
        // The last argument requests the revision body; a null result means "system" holds no
        // document with this id.
        RevisionInternal document = database.getDocument(id, null, true);
        if (document == null) {
            return null;
        }
        Map properties = new LinkedHashMap();
        properties.putAll(document.getProperties());
        ConfigurationSet configurationSet = null;
        try {
            // Round-trips through JSON so Jackson binds the map to ConfigurationSet; normalizing
            // first turns e.g. 3.0 into 3 so integer fields bind from whole numbers. On an
            // IOException the error is printed and null is returned.
            String json = ObrolioLauncherApplication.objectMapper.writeValueAsString(CouchEntryRepository.normalizeMap(properties));
            configurationSet = ObrolioLauncherApplication.objectMapper.readValue(json, ConfigurationSet.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return configurationSet;
    }

    @Override
    public String getConfigurationSetId(String appId) {
        // Null when the view has no row for the app id, the query failed, or conversion failed.
        AbstractAgDocument document = loadConfigurationSet(appId);
        if (document == null) {
            return null;
        }
        return document.getId();
    }

    @Override
    public ConfigurationSet loadConfigurationSet(String appId) {
        ConfigurationSet configurationSet = null;

        try {
            // Registers the view under this name in "system" before getView and the query below
            // use it.
            StorageManager.getInstance().getViewManager().ensureView("system", SyncConstants.configurationSet + "/configurationSetByAppId");

            View view = databaseManager.openDatabase("system").getView(SyncConstants.configurationSet + "/configurationSetByAppId");
            Query query = view.createQuery();
            // Map-only query restricted to the single key built from appId by
            // ViewQueryExecutor.keyList.
            query.setMapOnly(true);
            query.setKeys(ViewQueryExecutor.keyList(appId));
            QueryEnumerator rows = query.run();

            // Every matching row overwrites configurationSet, so with several rows the last one
            // wins. A String value marks a row whose set must be loaded by the row's document id.
            for (Iterator<QueryRow> it = rows; it.hasNext(); ) {
                QueryRow row = it.next();
                if (row.getValue() instanceof String) {
                    configurationSet = findConfigurationSet(row.getDocumentId());
                    continue;
                }
                // Otherwise the emitted value is taken as the full property map and converted the
                // same way as in findConfigurationSet.
                Map properties = new LinkedHashMap();
                properties.putAll((Map) row.getValue());

                try {
                    String json = ObrolioLauncherApplication.objectMapper.writeValueAsString(CouchEntryRepository.normalizeMap(properties));
                    configurationSet = ObrolioLauncherApplication.objectMapper.readValue(json, ConfigurationSet.class);
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }

        } catch (CouchbaseLiteException e) {

            // A failure in ensureView or the query is printed and leaves configurationSet null.
            e.printStackTrace();
        }
        return configurationSet;
    }

}
