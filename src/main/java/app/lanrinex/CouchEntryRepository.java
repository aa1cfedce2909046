/*
 * Reads and writes entries, which are plain property maps stored as Couchbase Lite documents. A
 * lookup by one id uses the default database only. A lookup by several ids searches, for each id,
 * the databases of the app ids collected from the running app and then "system". Every returned
 * map goes through normalizeMap or normalizeList, so whole-number doubles come back as longs.
 * Inserts and updates always target the default database, and referral ids come from a view query
 * through the storage manager's query helper.
 */
package app.lanrinex;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.internal.RevisionInternal;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.StorageManager;

import app.log.AppLogger;
import app.mode.RunMode;
import app.replication.ReplicationManager;
import app.store.EntryStore;
import app.util2.SyncConstants;
import app.views.DatabaseManager;
import storage.BaseEntryRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CouchEntryRepository extends BaseEntryRepository implements EntryStore {

    private static final String TAG = "CouchEntryRepository";
    private DatabaseManager databaseManager;
    private String defaultDatabaseName;

    public CouchEntryRepository(String defaultDatabaseName, DatabaseManager databaseManager) {
        super(RunMode.LAUNCHER);

        this.databaseManager = databaseManager;
        this.defaultDatabaseName = defaultDatabaseName;
    }

    /**
     * Converts all double numbers with a whole value (double%1=0) to long,
     * also inside nested maps and lists.
     *
     * @param array list to normalize in place
     */
    public static List normalizeList(final List array) {
        // Replaces elements by remove-then-add at the same index, so size and order stay unchanged
        // and the index stays valid; e.g. [2.0, 2.5, {"n": 4.0}] becomes [2L, 2.5, {"n": 4L}].
        for (int i = 0; i < array.size(); i++) {
            Object element = array.get(i);
            if (element instanceof Double) {
                double d = (Double) element;
                long floorD = (long) d;
                // The long is widened back to double for the comparison, so only values without a
                // fraction convert: 2.5 truncates to 2 and fails, and NaN and infinities fail too.
                if (d == floorD) {
                    array.remove(i);
                    array.add(i, floorD);
                }
            } else if (element instanceof Map) {
                array.remove(i);
                array.add(i, normalizeMap((Map) element));
            } else if (element instanceof List) {
                array.remove(i);
                array.add(i, normalizeList((List) element));
            }
        }
        return array;
    }

    /**
     * Converts all double numbers with a whole value (double%1=0) to long,
     * also inside nested maps and lists.
     *
     * @param map map to normalize; a normalized copy is returned
     */
    public static Map normalizeMap(final Map map) {
        // Works on a HashMap copy, so the caller's top-level map is not modified and any key order
        // is lost. Nested lists are still normalized in place, so they change inside the original
        // as well.
        Map newMap = new HashMap();
        newMap.putAll(map);

        for (Object o : newMap.keySet().toArray()) {
            // Keys are cast to String, so a map with any non-String key throws ClassCastException.
            String key = (String) o;
            Object value = map.get(key);
            if (value instanceof Double) {
                double doubleValue = (double) value;
                long floor = (long) doubleValue;
                if (doubleValue == floor) {
                    newMap.put(key, floor);
                }
            } else if (value instanceof List) {
                newMap.put(key, normalizeList((List) value));
            } else if (value instanceof Map) {
                newMap.put(key, normalizeMap((Map) value));
            }
        }
        return newMap;
    }


    /**
     * Returns the first revision found across the collected app databases, else the one in
     * "system", else null. The hit check runs at the top of each iteration, so one more database
     * is opened after a hit before the loop stops.
     */
    private RevisionInternal findRevision(String entryId) {
        //try getting document by iterating throughout map of all related applications
        RevisionInternal revisionInternal = null;
        HashSet<String> ids = ReplicationManager.collectAppIds(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
        for (String appId : ids) {
            Database database = databaseManager.openDatabase(appId);
            if (revisionInternal != null) {
                break;
            }


            //load from local db
            revisionInternal = database.getDocument(entryId, null, true);
        }

        if (revisionInternal == null) {
            Database database = databaseManager.openDatabase("system");
            //load from local db
            if (revisionInternal == null) {
                revisionInternal = database.getDocument(entryId, null, true);
            }
        }
        return revisionInternal;
    }

    public Map getEntry(Database database, String entryId) {
        // Returns the normalized properties, or logs and returns null when this database has no
        // document with the id.
        RevisionInternal document = database.getDocument(entryId, null, true);
        if (document != null) {
            return normalizeMap(document.getProperties());
        } else {
            AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "getEntryById(): Unable to find entry for " + entryId);
            return null;
        }
    }

    public List getEntriesByIds(Collection entryIds) {
        List tableValues = new ArrayList<>();
        // Empty input returns the shared immutable Collections.EMPTY_LIST, so callers must not add
        // to it; non-empty input yields a fresh ArrayList.
        if (entryIds.isEmpty()) {
            return Collections.EMPTY_LIST;
        }

        Iterator iterator = entryIds.iterator();

        RevisionInternal revisionInternal;
        while (iterator.hasNext()) {

            String entryId = (String) iterator.next();
            if (entryId == null) {
                // user fields can contain null references to remote entries,
                // but could be actual bug in case other entries ids are null
                continue;
            }

            //try getting document by iterating throughout map of all related applications
            revisionInternal = findRevision(entryId);
            // Missing ids are skipped, so the result can be shorter than the input and positions
            // do not line up with the input ids.
            if (revisionInternal == null) {
                AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "getEntriesByIds(): Unable to find entry for " + entryId);
                continue;
            }
            tableValues.add(new HashMap(revisionInternal.getProperties()));
        }
        // Each map in the list is replaced by its normalized copy.
        return normalizeList(tableValues);
    }

    @Override
    public Map getEntryById(String entryId) {
        // Unlike getEntriesByIds, this looks only in the default database.
        Database database = databaseManager.openDatabase(defaultDatabaseName);
        return getEntry(database, entryId);
    }

    @Override
    public Set getReferredToIds(String tableId) {
        Set resultIds = new HashSet();
        // Queries the documentReferrals view with tableId as the only key and collects each row's
        // _id text. Duplicate ids collapse in the set, and no rows gives an empty set.
        String viewName = SyncConstants.couchDbTable + "/documentReferrals";
        ArrayList key = new ArrayList();
        key.add(tableId);
        for (DtRow dtRow : StorageManager.getInstance().getQueryHelper(defaultDatabaseName).queryViewByKeys(viewName, key).getRows()) {
            resultIds.add(dtRow.get("_id").getValue(DtText.class).getText());
        }
        return resultIds;
    }

    /**
     * Insert creates one new document per entry in the default database and puts its id into the
     * entry's _id. Update loads the document by the entry's _id.
     */
    @Override
    protected List persistEntries(List data, boolean insert) {
        // Ids are added only in the catch branch, i.e. for entries whose save threw after a
        // document id was known; successful saves add nothing.
        List<String> result = new ArrayList<String>();
        for (Map entry : (List<Map>) data) {
            Document document = null;
            try {
                if (insert) {
                    // The generated document id is written into the caller's entry map before
                    // saving, so the caller sees the new id afterwards.
                    document = databaseManager.openDatabase(defaultDatabaseName).createDocument();
                    AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "Creating entry: " + document.getId());
                    entry.put("_id", document.getId());
                    document.putProperties(entry);
                } else {
                    if (entry.get("_id") == null) {
                        // This unchecked exception is not caught by the CouchbaseLiteException
                        // handler, so it stops the whole batch after earlier entries were already
                        // saved.
                        throw new RuntimeException("Document that is being updated needs to have id");
                    }
                    // Dropping _rev lets update() base the change on the document's current
                    // revision rather than on a revision id carried in the entry.
                    if (entry.get("_rev") != null) {
                        entry.remove("_rev");
                    }
                    AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "Updating entry: " + entry.get("_id"));
                    document = databaseManager.openDatabase(defaultDatabaseName).getDocument(entry.get("_id").toString());
                    document.update(new Document.DocumentUpdater() {
                        @Override
                        public boolean update(UnsavedRevision newRevision) {
                            // setUserProperties replaces all non-underscore properties, so fields
                            // absent from the entry are removed from the document.
                            newRevision.setUserProperties(entry);
                            return true;
                        }
                    });
                }
            } catch (CouchbaseLiteException e) {
                if (document != null && document.getId() != null) {
                    result.add(document.getId());
                }
                e.printStackTrace();
                AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "Save/update entry failed: " + entry);
            }
        }
        return result;
    }
}
