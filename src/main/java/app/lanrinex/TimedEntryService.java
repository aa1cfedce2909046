/*
 * Adds an argument check and timing around single-entry reads and delegates everything else to
 * EntryServiceImpl, which gets the same EntryStore. getEntry rejects a null or empty id, then asks
 * the store for the entry in the given database. It logs the elapsed milliseconds and the entry's
 * $tableId at trace level.
 */
package app.lanrinex;

import com.couchbase.lite.Database;
import com.talrovik.ag.storage.api.service.EntryServiceImpl;
import com.talrovik.ag.storage.api.service.FileService;

import app.service.EntryProvider;
import app.store.EntryStore;
import app.table.compute.ColumnValueResolver;
import app.table.compute.TableValueFiller;
import storage.QueryBuilder;
import storage.TableStore;

import java.util.Map;

public class TimedEntryService extends EntryServiceImpl implements EntryProvider {

    EntryStore entryStore;

    public TimedEntryService(EntryStore entryStore, FileService fileService, TableStore tableStore, QueryBuilder queryBuilder, ColumnValueResolver columnValueResolver, TableValueFiller tableValueFiller) {
        super(entryStore, fileService, tableStore, queryBuilder, columnValueResolver, tableValueFiller);
        this.entryStore = entryStore;
    }

    @Override
    public Map getEntry(Database database, String entryId) {
        if (entryId == null || entryId.isEmpty()) {
            throw new IllegalArgumentException("entryId is null or empty");
        }
        long start = System.currentTimeMillis();
        Map entry  = entryStore.getEntry(database, entryId);
        long end = System.currentTimeMillis();
        // When the store returns null, an empty string is logged as the table id and null is
        // returned.
        logger.trace("getEntryById time: {}ms ({})", end - start, entry != null? entry.get("$tableId") : "");
        return entry;
    }
}
