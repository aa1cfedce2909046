/*
 * Records which document revisions have been run as commands in the executedCommands table, so
 * isExecuted can tell whether a documentId and revisionId pair was seen before. deleteOldCommands
 * prunes entries older than a week. On an exception, each method destroys the shared database
 * helper instance and returns -1, or false for isExecuted.
 */
package app.database.schema;

import android.content.ContentValues;
import android.database.Cursor;

import com.obrolio.entities.Command;

import java.util.Calendar;
import java.util.Date;

public abstract class ExecutedCommandDao {
    public static long deleteOldCommands() {
        try {
            // Removes commands executed more than seven days ago (6 = Calendar.DAY_OF_YEAR)
            Calendar c = Calendar.getInstance();
            c.add(6, -7);
            // The cutoff is the millisecond count that insertCommand stores in executionDate. For
            // example, a run now removes rows stamped more than seven days before now.
            return ObrolioDatabaseHelper.getInstance().getDatabase().delete("executedCommands", "executionDate<?", new String[]{Long.toString(c.getTime().getTime())});
        } catch (Exception e) {
            ObrolioDatabaseHelper.destroyInstance();
            return -1;
        }
    }

    public static long insertCommand(Command command) {
        try {
            ContentValues cv = new ContentValues();
            // Milliseconds since the epoch, the unit deleteOldCommands compares against.
            cv.put("executionDate", Long.valueOf(new Date().getTime()));
            cv.put("documentId", command.getDocumentId());
            cv.put("revisionId", command.getRevisionId());
            return ObrolioDatabaseHelper.getInstance().getDatabase().insert("executedCommands", null, cv);
        } catch (Exception e) {
            ObrolioDatabaseHelper.destroyInstance();
            return -1;
        }
    }

    public static boolean isExecuted(Command command) {
        try {
            Cursor cursor = ObrolioDatabaseHelper.getInstance().getDatabase().rawQuery("SELECT * FROM executedCommands WHERE documentId=? AND revisionId=?", new String[]{String.valueOf(command.getDocumentId()), String.valueOf(command.getRevisionId())});
            if (cursor != null) {
                // Any matching row counts, so inserting the same pair twice still gives true.
                boolean result = cursor.getCount() > 0;
                cursor.close();
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
        }

        return false;
    }
}
