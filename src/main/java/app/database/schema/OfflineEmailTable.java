/*
 * Creates the offlineEmails table with its full column set and migrates older schemas step by step
 * according to the old version number.
 */
package app.database.schema;

import android.database.sqlite.SQLiteDatabase;

public abstract class OfflineEmailTable {
    public static void createTable(SQLiteDatabase db) {
        String query = "create table offlineEmails(id INTEGER PRIMARY KEY AUTOINCREMENT,subject TEXT,body TEXT,recipient TEXT,cc TEXT,bcc TEXT,attachments TEXT,senderName TEXT,requestId TEXT,statusMessage TEXT,username TEXT,emailType TEXT);";
        db.execSQL(query);
    }

    /**
     * For example, old version 5 adds senderName, then requestId, statusMessage and username, then
     * emailType. Versions 1 to 3 create the full table first, so each later ALTER fails on an
     * existing column and is caught and printed. Old versions outside 1 to 10 change nothing.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases fall through so every later migration is applied as well
        switch (oldVersion) {
            case 1:
            case 2:
            case 3:
                try {
                    db.execSQL("create table offlineEmails(id INTEGER PRIMARY KEY AUTOINCREMENT,subject TEXT,body TEXT,recipient TEXT,cc TEXT,bcc TEXT,attachments TEXT,senderName TEXT,requestId TEXT,statusMessage TEXT,username TEXT,emailType TEXT);");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            case 4:
                try {
                    db.execSQL("ALTER TABLE offlineEmails ADD COLUMN attachments TEXT;");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            case 5:
                try {
                    db.execSQL("ALTER TABLE offlineEmails ADD COLUMN senderName TEXT;");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            case 6:
            case 7:
            case 8:
                // The three ALTERs share one try, so if the first fails, the other two are
                // skipped.
                try {
                    db.execSQL("ALTER TABLE offlineEmails ADD COLUMN requestId TEXT;");
                    db.execSQL("ALTER TABLE offlineEmails ADD COLUMN statusMessage TEXT;");
                    db.execSQL("ALTER TABLE offlineEmails ADD COLUMN username TEXT;");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            case 9:
            case 10:
                try {
                    db.execSQL("ALTER TABLE offlineEmails ADD COLUMN emailType TEXT;");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
