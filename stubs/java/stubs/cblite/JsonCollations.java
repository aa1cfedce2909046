package stubs.cblite;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.sqlite.Collation;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.Collator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native collations of Couchbase Lite 1.4.1 (SQLiteJsonCollator,
 * SQLiteRevCollator), written in Java for sqlite-jdbc.
 * JSON, JSON_RAW and JSON_ASCII compare JSON values as CouchDB collates them: null, false, true,
 * numbers (by value), strings, arrays (element by element), objects (key, then value, pair by
 * pair). Strings: JSON by the Unicode collator (as compareStringsUnicode does), JSON_ASCII by code
 * point, JSON_RAW by UTF-8 bytes. REVID compares revision ids by generation, then by suffix.
 */
public final class JsonCollations {

    static final int UNICODE = 0, RAW = 1, ASCII = 2;

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonCollations() {
    }

    public static void register(Connection connection) throws SQLException {
        Collation.create(connection, "JSON", new JsonCollation(UNICODE));
        Collation.create(connection, "JSON_RAW", new JsonCollation(RAW));
        Collation.create(connection, "JSON_ASCII", new JsonCollation(ASCII));
        Collation.create(connection, "REVID", new Collation() {
            @Override
            protected int xCompare(String a, String b) {
                return compareRevIds(a, b);
            }
        });
    }

    static final class JsonCollation extends Collation {
        private final int mode;

        JsonCollation(int mode) {
            this.mode = mode;
        }

        @Override
        protected int xCompare(String a, String b) {
            return compareJson(a, b, mode);
        }
    }

    public static int compareJson(String a, String b, int mode) {
        Object va, vb;
        try {
            va = MAPPER.readValue(a, Object.class);
            vb = MAPPER.readValue(b, Object.class);
        } catch (Exception e) {
            return Integer.signum(a.compareTo(b));
        }
        return compareValues(va, vb, mode);
    }

    private static int typeRank(Object v) {
        if (v == null) return 1;
        if (v instanceof Boolean) return ((Boolean) v) ? 3 : 2;
        if (v instanceof Number) return 4;
        if (v instanceof String) return 5;
        if (v instanceof List) return 6;
        return 7;
    }

    @SuppressWarnings("unchecked")
    static int compareValues(Object a, Object b, int mode) {
        int ra = typeRank(a), rb = typeRank(b);
        if (ra != rb) return ra < rb ? -1 : 1;
        switch (ra) {
            case 4:
                return Integer.signum(new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())));
            case 5:
                return compareStrings((String) a, (String) b, mode);
            case 6: {
                List la = (List) a, lb = (List) b;
                for (int i = 0; i < Math.min(la.size(), lb.size()); i++) {
                    int c = compareValues(la.get(i), lb.get(i), mode);
                    if (c != 0) return c;
                }
                return Integer.compare(la.size(), lb.size());
            }
            case 7: {
                Iterator<Map.Entry<String, Object>> ia = ((Map<String, Object>) a).entrySet().iterator();
                Iterator<Map.Entry<String, Object>> ib = ((Map<String, Object>) b).entrySet().iterator();
                while (ia.hasNext() && ib.hasNext()) {
                    Map.Entry<String, Object> ea = ia.next(), eb = ib.next();
                    int c = compareStrings(ea.getKey(), eb.getKey(), mode);
                    if (c != 0) return c;
                    c = compareValues(ea.getValue(), eb.getValue(), mode);
                    if (c != 0) return c;
                }
                return ia.hasNext() ? 1 : (ib.hasNext() ? -1 : 0);
            }
            default:
                return 0;
        }
    }

    static int compareStrings(String a, String b, int mode) {
        if (mode == UNICODE) {
            int c = Collator.getInstance().compare(a, b);
            return c != 0 ? Integer.signum(c) : Integer.signum(a.compareTo(b));
        }
        if (mode == RAW) {
            byte[] x = a.getBytes(StandardCharsets.UTF_8), y = b.getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < Math.min(x.length, y.length); i++) {
                int c = Integer.compare(x[i] & 0xff, y[i] & 0xff);
                if (c != 0) return c;
            }
            return Integer.compare(x.length, y.length);
        }
        return Integer.signum(a.compareTo(b));
    }

    /** "12-abc": generation 12, suffix "abc". Ids without a generation compare as text. */
    public static int compareRevIds(String a, String b) {
        int da = a.indexOf('-'), db = b.indexOf('-');
        if (da > 0 && db > 0) {
            try {
                long ga = Long.parseLong(a.substring(0, da)), gb = Long.parseLong(b.substring(0, db));
                if (ga != gb) return ga < gb ? -1 : 1;
                return Integer.signum(a.substring(da + 1).compareTo(b.substring(db + 1)));
            } catch (NumberFormatException e) {
                // fall through
            }
        }
        return Integer.signum(a.compareTo(b));
    }
}
