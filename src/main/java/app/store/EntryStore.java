package app.store;

import com.couchbase.lite.Database;

import java.util.Map;

import storage.EntryRepository;

/**
 * Entries kept in Couchbase Lite documents.
 */
public interface EntryStore extends EntryRepository {

    /** The properties of the entry in that database, or null. */
    Map getEntry(Database database, String entryId);
}
