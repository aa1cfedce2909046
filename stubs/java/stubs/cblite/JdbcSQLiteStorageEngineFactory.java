package stubs.cblite;

import com.couchbase.lite.storage.SQLiteStorageEngine;
import com.couchbase.lite.storage.SQLiteStorageEngineFactory;

/**
 * Stand-in for Couchbase Lite's AndroidSQLiteStorageEngineFactory: hands out engines over
 * sqlite-jdbc (see JdbcSQLiteStorageEngine).
 */
public class JdbcSQLiteStorageEngineFactory implements SQLiteStorageEngineFactory {
    @Override
    public SQLiteStorageEngine createStorageEngine() {
        return new JdbcSQLiteStorageEngine();
    }
}
