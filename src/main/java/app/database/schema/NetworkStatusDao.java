/*
 * Reads, writes and deletes rows of the networkStatus table, converting between NetworkStatus
 * objects and columns. Enum values are stored as their labels and mapped back with fromLabel.
 * insertStatus stamps the current time, and getAllStatuses returns every row as an unordered
 * HashSet. On any exception a method prints the trace and destroys the shared database helper
 * instance, then returns false, the set built so far, or -1.
 */
package app.database.schema;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;
import java.util.HashSet;

import app.log.AppLogger;

public abstract class NetworkStatusDao {
    public static boolean deleteStatus(int statusId) {
        try {

            // The int id is concatenated as a quoted literal, and SQLite's integer affinity on id
            // makes '5' match row 5. True is returned even when no row matched.
            ObrolioDatabaseHelper.getInstance().getDatabase().execSQL("DELETE FROM networkStatus WHERE id='" + statusId + "'");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
            return false;
        }
    }

    @SuppressLint("Range")
    public static HashSet getAllStatuses() {

        // NetworkStatus does not override equals, so each row is a separate element; row order is
        // not kept.
        HashSet result = new HashSet();

        try {
            SQLiteDatabase db = ObrolioDatabaseHelper.getInstance().getDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM networkStatus", null);
            // An empty table skips the loop. moveToFirst before the do-while makes sure the first
            // row is read.
            if (cursor.getCount() > 0) {

                cursor.moveToFirst();

                do {

                    NetworkStatus networkStatus = new NetworkStatus();

                    networkStatus.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    networkStatus.setEventTime(cursor.getLong(cursor.getColumnIndex("eventTime")));
                    // A stored label that matches no constant is set as a null event type.
                    networkStatus.setEventType(NetworkStatus.EventType.fromLabel(cursor.getString(cursor.getColumnIndex("eventType"))));
                    networkStatus.setConnectionDetails(cursor.getString(cursor.getColumnIndex("connectionDetails")));
                    networkStatus.setConnectionStatus(NetworkStatus.ConnectionStatus.fromLabel(cursor.getString(cursor.getColumnIndex("connectionStatus"))));

                    result.add(networkStatus);

                } while (cursor.moveToNext());
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
        }

        return result;

    }

    /**
     * A null eventType or connectionStatus makes getLabel throw. The report is still logged, then
     * the helper is destroyed and -1 is returned.
     */
    public static long insertStatus(NetworkStatus.EventType eventType, String connectionDetails, NetworkStatus.ConnectionStatus connectionStatus) {
        try {
            AppLogger.log(AppLogger.LogGroup.DATABASE, NetworkStatusDao.class.getName(), "New network report: \neventType: " + eventType + "\nconnectionStatus: " + connectionStatus + "\n" + connectionDetails);
            ContentValues cv = new ContentValues();
            cv.put("eventTime", Long.valueOf(new Date().getTime()));
            cv.put("eventType", eventType.getLabel());
            cv.put("connectionDetails", connectionDetails);
            cv.put("connectionStatus", connectionStatus.getLabel());

            return ObrolioDatabaseHelper.getInstance().getDatabase().insert("networkStatus", null, cv);
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
            return -1;
        }
    }

}
