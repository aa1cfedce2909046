package stubs.cblite;

import com.couchbase.lite.internal.database.ContentValues;
import com.couchbase.lite.storage.Cursor;
import com.couchbase.lite.storage.SQLException;
import com.couchbase.lite.storage.SQLiteStorageEngine;
import com.couchbase.lite.support.security.SymmetricKey;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Stand-in for Couchbase Lite 1.4.1's Android storage engine (AndroidSQLiteStorageEngine), whose
 * native SQLite library can't load in this host (Robolectric on the JVM, any CPU). It keeps a
 * Couchbase Lite database in an SQLite file through sqlite-jdbc and registers, in Java, the
 * collations the core's schema uses: JSON, JSON_RAW, JSON_ASCII and REVID (see JsonCollations).
 * Transactions nest as on Android: the outermost end commits only when every level was marked
 * successful. A transaction belongs to the thread that began it.
 */
public class JdbcSQLiteStorageEngine implements SQLiteStorageEngine {

    private Connection connection;
    /** Reads of other threads while one thread holds a transaction (as WAL readers on Android). */
    private Connection readConnection;
    private String path;
    private final ReentrantLock lock = new ReentrantLock();
    private final java.util.ArrayDeque<Boolean> levels = new java.util.ArrayDeque<>();
    private boolean allSuccessful = true;

    @Override
    public boolean open(String path, SymmetricKey encryptionKey) throws SQLException {
        if (connection != null) return true;
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + path);
            JsonCollations.register(connection);
            try (Statement st = connection.createStatement()) {
                st.execute("PRAGMA journal_mode=WAL");
            }
            this.path = path;
            return true;
        } catch (java.sql.SQLException e) {
            throw new SQLException(SQLException.SQLITE_ERROR, e);
        }
    }

    @Override
    public int getVersion() {
        Cursor c = rawQuery("PRAGMA user_version", null);
        try {
            return c.moveToNext() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    @Override
    public void setVersion(int version) {
        execSQL("PRAGMA user_version = " + version);
    }

    @Override
    public boolean isOpen() {
        return connection != null;
    }

    @Override
    public void beginTransaction() {
        lock.lock();
        if (levels.isEmpty()) {
            allSuccessful = true;
            execSQL("BEGIN");
        }
        levels.push(Boolean.FALSE);
    }

    @Override
    public void setTransactionSuccessful() {
        if (!levels.isEmpty()) {
            levels.pop();
            levels.push(Boolean.TRUE);
        }
    }

    @Override
    public void endTransaction() {
        try {
            if (levels.isEmpty()) return;
            if (!levels.pop()) allSuccessful = false;
            if (levels.isEmpty()) {
                execSQL(allSuccessful ? "COMMIT" : "ROLLBACK");
            }
        } finally {
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }
    }

    @Override
    public void execSQL(String sql) throws SQLException {
        execSQL(sql, null);
    }

    @Override
    public void execSQL(String sql, Object[] args) throws SQLException {
        lock.lock();
        try {
            if (args == null || args.length == 0) {
                try (Statement st = connection.createStatement()) {
                    // several statements separated by ';' (the schema scripts) run one by one
                    for (String part : splitStatements(sql)) {
                        st.execute(part);
                    }
                }
            } else {
                try (PreparedStatement st = connection.prepareStatement(sql)) {
                    bind(st, args);
                    st.execute();
                }
            }
        } catch (java.sql.SQLException e) {
            throw toSQLException(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Cursor rawQuery(String sql, String[] args) {
        // Another thread's open transaction does not block a read: it reads what is committed.
        // tryLock also counts one more hold for a thread that already holds the lock
        if (!lock.tryLock()) {
            synchronized (this) {
                try {
                    if (readConnection == null) {
                        readConnection = DriverManager.getConnection("jdbc:sqlite:" + path);
                        JsonCollations.register(readConnection);
                    }
                    return query(readConnection, sql, args);
                } catch (java.sql.SQLException e) {
                    throw toSQLException(e);
                }
            }
        }
        try {
            return query(connection, sql, args);
        } catch (java.sql.SQLException e) {
            throw toSQLException(e);
        } finally {
            lock.unlock();
        }
    }

    private static Cursor query(Connection connection, String sql, String[] args) throws java.sql.SQLException {
        try (PreparedStatement st = connection.prepareStatement(sql)) {
            bind(st, args);
            List<Object[]> rows = new ArrayList<>();
            if (st.execute()) {
                try (ResultSet rs = st.getResultSet()) {
                    ResultSetMetaData md = rs.getMetaData();
                    int n = md.getColumnCount();
                    while (rs.next()) {
                        Object[] row = new Object[n];
                        for (int i = 0; i < n; i++) row[i] = rs.getObject(i + 1);
                        rows.add(row);
                    }
                }
            }
            return new RowsCursor(rows);
        }
    }

    @Override
    public long insert(String table, String nullColumnHack, ContentValues values) {
        try {
            return insertWithOnConflict(table, nullColumnHack, values, CONFLICT_NONE);
        } catch (SQLException e) {
            return -1;
        }
    }

    @Override
    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) throws SQLException {
        long id = insertWithOnConflict(table, nullColumnHack, values, CONFLICT_NONE);
        if (id == -1) throw new SQLException(SQLException.SQLITE_CONSTRAINT, "insert into " + table + " failed");
        return id;
    }

    @Override
    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        StringBuilder sql = new StringBuilder("INSERT");
        if (conflictAlgorithm == CONFLICT_IGNORE) sql.append(" OR IGNORE");
        else if (conflictAlgorithm == CONFLICT_REPLACE) sql.append(" OR REPLACE");
        sql.append(" INTO ").append(table);
        List<Object> args = new ArrayList<>();
        if (values == null || values.size() == 0) {
            sql.append(" (").append(nullColumnHack).append(") VALUES (NULL)");
        } else {
            StringBuilder cols = new StringBuilder();
            StringBuilder marks = new StringBuilder();
            for (Map.Entry<String, Object> e : values.valueSet()) {
                if (cols.length() > 0) {
                    cols.append(',');
                    marks.append(',');
                }
                cols.append(e.getKey());
                marks.append('?');
                args.add(e.getValue());
            }
            sql.append(" (").append(cols).append(") VALUES (").append(marks).append(')');
        }
        lock.lock();
        try (PreparedStatement st = connection.prepareStatement(sql.toString())) {
            bind(st, args.toArray());
            int changed = st.executeUpdate();
            if (changed <= 0) return -1;
            try (Statement q = connection.createStatement(); ResultSet rs = q.executeQuery("SELECT last_insert_rowid()")) {
                return rs.next() ? rs.getLong(1) : -1;
            }
        } catch (java.sql.SQLException e) {
            throw toSQLException(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
        List<Object> args = new ArrayList<>();
        boolean first = true;
        for (Map.Entry<String, Object> e : values.valueSet()) {
            if (!first) sql.append(',');
            first = false;
            sql.append(e.getKey()).append("=?");
            args.add(e.getValue());
        }
        if (whereClause != null && !whereClause.isEmpty()) sql.append(" WHERE ").append(whereClause);
        if (whereArgs != null) for (String a : whereArgs) args.add(a);
        return executeUpdate(sql.toString(), args.toArray());
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        String sql = "DELETE FROM " + table + (whereClause != null && !whereClause.isEmpty() ? " WHERE " + whereClause : "");
        return executeUpdate(sql, whereArgs);
    }

    private int executeUpdate(String sql, Object[] args) {
        lock.lock();
        try (PreparedStatement st = connection.prepareStatement(sql)) {
            bind(st, args);
            return st.executeUpdate();
        } catch (java.sql.SQLException e) {
            throw toSQLException(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void close() {
        lock.lock();
        try {
            if (connection != null) connection.close();
            synchronized (this) {
                if (readConnection != null) readConnection.close();
                readConnection = null;
            }
        } catch (java.sql.SQLException e) {
            // closing anyway
        } finally {
            connection = null;
            lock.unlock();
        }
    }

    @Override
    public boolean supportEncryption() {
        return false;
    }

    @Override
    public byte[] derivePBKDF2SHA256Key(String password, byte[] salt, int rounds) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, rounds, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception e) {
            return null;
        }
    }

    // -------------------------------------------------------------------------------------------

    private static void bind(PreparedStatement st, Object[] args) throws java.sql.SQLException {
        if (args == null) return;
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            int idx = i + 1;
            if (a == null) st.setNull(idx, java.sql.Types.NULL);
            else if (a instanceof byte[]) st.setBytes(idx, (byte[]) a);
            else if (a instanceof Boolean) st.setLong(idx, ((Boolean) a) ? 1 : 0);
            else if (a instanceof Long || a instanceof Integer || a instanceof Short || a instanceof Byte) st.setLong(idx, ((Number) a).longValue());
            else if (a instanceof Float || a instanceof Double) st.setDouble(idx, ((Number) a).doubleValue());
            else st.setString(idx, a.toString());
        }
    }

    private static List<String> splitStatements(String sql) {
        List<String> parts = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inQuote = false;
        char quote = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (inQuote) {
                if (c == quote) inQuote = false;
            } else if (c == '\'' || c == '"') {
                inQuote = true;
                quote = c;
            } else if (c == ';') {
                if (cur.toString().trim().length() > 0) parts.add(cur.toString());
                cur.setLength(0);
                continue;
            }
            cur.append(c);
        }
        if (cur.toString().trim().length() > 0) parts.add(cur.toString());
        return parts;
    }

    private static boolean isConstraint(java.sql.SQLException e) {
        return e.getMessage() != null && e.getMessage().contains("CONSTRAINT");
    }

    private static SQLException toSQLException(java.sql.SQLException e) {
        return new SQLException(isConstraint(e) ? SQLException.SQLITE_CONSTRAINT : SQLException.SQLITE_ERROR, e);
    }

    /** A cursor over rows read in full, with Android's cursor rules (before first, after last). */
    static class RowsCursor implements Cursor {
        private final List<Object[]> rows;
        private int pos = -1;

        RowsCursor(List<Object[]> rows) {
            this.rows = rows;
        }

        @Override
        public boolean moveToNext() {
            if (pos < rows.size()) pos++;
            return pos < rows.size();
        }

        @Override
        public boolean isAfterLast() {
            return rows.isEmpty() || pos >= rows.size();
        }

        private Object get(int col) {
            return rows.get(pos)[col];
        }

        @Override
        public String getString(int col) {
            Object v = get(col);
            if (v == null) return null;
            if (v instanceof byte[]) return new String((byte[]) v, StandardCharsets.UTF_8);
            return v.toString();
        }

        @Override
        public int getInt(int col) {
            return (int) getLong(col);
        }

        @Override
        public long getLong(int col) {
            Object v = get(col);
            if (v == null) return 0;
            if (v instanceof Number) return ((Number) v).longValue();
            try {
                return Long.parseLong(getString(col).trim());
            } catch (NumberFormatException e) {
                try {
                    return (long) Double.parseDouble(getString(col).trim());
                } catch (NumberFormatException e2) {
                    return 0;
                }
            }
        }

        @Override
        public byte[] getBlob(int col) {
            Object v = get(col);
            if (v == null) return null;
            if (v instanceof byte[]) return (byte[]) v;
            return v.toString().getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public void close() {
        }

        @Override
        public boolean isNull(int col) {
            return get(col) == null;
        }
    }
}
