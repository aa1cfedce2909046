package app.views;

import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtWeekDay;
import com.obrolio.storage.GnValue;

import app.lanrinex.CouchEntryRepository;

import java.util.List;
import java.util.Map;

/**
 * Turns stored entry values into view keys and tells the kinds of list values apart (e-mail,
 * phone, id, user, IBAN and week-day lists), so the views can emit one row per list item.
 */
public class ObjectUtils2 {

    /**
     * The view-key form of a stored value: text upper-cased (keys are matched without case), whole
     * numbers as long, a pointer as its id, a lookup as its value, lists with their numbers normalized.
     */
    public Object normalize(String key, Object value) {
        if (value == null) return null;
        if (value instanceof String) return ((String) value).toUpperCase();
        if (value instanceof Double) {
            double d = (Double) value;
            long l = (long) d;
            return d == l ? (Object) l : value;
        }
        if (value instanceof Map) {
            Map map = (Map) value;
            if (map.containsKey("id") && map.containsKey("value")) return normalize(key, map.get("id"));
            if (map.containsKey("value")) return normalize(key, map.get("value"));
            if (map.containsKey("text")) return normalize(key, map.get("text"));
            return CouchEntryRepository.normalizeMap(map);
        }
        if (value instanceof List) return CouchEntryRepository.normalizeList((List) value);
        return value;
    }

    private static boolean isMapListWith(Object value, String... keys) {
        if (!(value instanceof List) || ((List) value).isEmpty()) return false;
        for (Object item : (List) value) {
            if (!(item instanceof Map)) return false;
            for (String k : keys) {
                if (!((Map) item).containsKey(k)) return false;
            }
        }
        return true;
    }

    /** A list of e-mail entries ({email: ...}). */
    public static boolean isEmailList(Object value) {
        return isMapListWith(value, "email");
    }

    /** A list of phone entries ({phoneNumber: ...}). */
    public static boolean isPhoneList(Object value) {
        return isMapListWith(value, "phoneNumber");
    }

    /** A list of id entries ({id: ...}) that are not users. */
    public static boolean isIdList(Object value) {
        return isMapListWith(value, "id") && !isUserList(value);
    }

    /** A list of users ({id: ..., name: ...}). */
    public static boolean isUserList(Object value) {
        return isMapListWith(value, "id", "name");
    }

    /** A list of bank details ({iban: ...}). */
    public static boolean isIbanList(Object value) {
        return isMapListWith(value, "iban");
    }

    /** A list of week-day names. */
    public static boolean isWeekDayList(Object value) {
        if (!(value instanceof List) || ((List) value).isEmpty()) return false;
        for (Object item : (List) value) {
            if (!(item instanceof String) || DtWeekDay.WeekDays.getWeekDayByDayName((String) item) == null) return false;
        }
        return true;
    }

    /** A value (of a pointer or lookup) that is an e-mail. */
    public static boolean isEmailValue(Object value) {
        return value instanceof GnValue && ((GnValue) value).getDataType() == DataType.EMAIL;
    }
}
