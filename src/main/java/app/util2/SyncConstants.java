/*
 * Holds shared sync names and, in a static initializer run once on class load, a map from
 * message-box string keys to numeric error codes.
 */
package app.util2;

import java.util.HashMap;
import java.util.Map;

public class SyncConstants {

    /**
     * Raw map with autoboxed Integer values; a key not put here gives null from get. Fields are
     * public and non-final, so any class can replace them.
     */
    public static Map messageCodes;
    public static String tableIdColumn;
    public static String couchDbTable;
    public static String couchDbColumn;
    public static String configurationSet;

    // -- Static initializers ----------------------------------------------------
    static {

        // -- Message box string keys mapped to error codes
        messageCodes = new HashMap();
        // Codes run from 1001 to 1016 with no entry for 1002 or 1014.
        messageCodes.put("@string/$msgBoxInvalidUserName", 1001);
        messageCodes.put("@string/$msgBoxDisabledUserException", 1003);
        messageCodes.put("@string/$msgBoxLoginIoException", 1004);
        messageCodes.put("@string/$msgBoxSerialImeiMissing", 1005);
        messageCodes.put("@string/$msgBoxErrorReplicationPushDisabled", 1006);
        messageCodes.put("@string/$msgBoxLoginPasswordExpired", 1007);
        messageCodes.put("@string/$msgBoxAtLeastOneLogin", 1008);
        messageCodes.put("@string/$msgBoxObrolioServersUnavailable", 1009);
        messageCodes.put("@string/$msgBoxMissingRole", 1010);
        messageCodes.put("@string/$msgBoxLoginNoResponseServer", 1011);
        messageCodes.put("@string/$msgBoxLoginBadUser", 1012);
        messageCodes.put("@string/$msgBoxLoginBadUserSso", 1013);
        messageCodes.put("@string/$msgBoxNotActivatedUserException", 1015);
        messageCodes.put("@string/$msgBoxAppNotEnabledForUser", 1016);

        // Same "$tableId" text that RowUtils.findRowById matches rows by.
        tableIdColumn = "$tableId";
        couchDbTable = "CouchDbTable";
        couchDbColumn = "CouchDbColumn";
        configurationSet = "ConfigurationSet";
    }
}
