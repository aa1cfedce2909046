package stubs.cblite;

import com.couchbase.lite.android.AndroidContext;
import com.couchbase.lite.storage.SQLiteStorageEngineFactory;

/**
 * Stand-in for Couchbase Lite's AndroidContext as the program passes it to Manager: the same
 * context, but its databases are kept by the sqlite-jdbc engine, because the native SQLite library
 * of couchbase-lite-android can't load in this host.
 */
public class HostAndroidContext extends AndroidContext {

    private final SQLiteStorageEngineFactory factory = new JdbcSQLiteStorageEngineFactory();

    public HostAndroidContext(android.content.Context context) {
        super(context);
    }

    @Override
    public SQLiteStorageEngineFactory getSQLiteStorageEngineFactory() {
        return factory;
    }
}
