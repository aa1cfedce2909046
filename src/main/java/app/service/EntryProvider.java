package app.service;

import com.couchbase.lite.Database;

import java.util.Map;

/**
 * Reads an entry from a given database.
 */
public interface EntryProvider {

    Map getEntry(Database database, String entryId);
}
