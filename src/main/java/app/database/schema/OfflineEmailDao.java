/*
 * Queues emails in the offlineEmails table so they can be sent later. buildEmail makes an unsaved
 * object, and saveEmail inserts it and reads it back through getEmail so the caller gets the id
 * and requestId. getUnsentEmails returns rows whose statusMessage is null, and updateStatus fills
 * in statusMessage. Attachments are flattened into one text column as "name|||path" pairs joined
 * by ';' and split back on read. On an exception each method prints it and destroys the shared
 * database helper instance, then returns null, false, -1 or the set built so far.
 */
package app.database.schema;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import app.storage.AppDirectories;

public abstract class OfflineEmailDao {

    /**
     * Only attachments whose path contains the debug folder's path are deleted from disk; other
     * files are left. Emails read back from the table always carry a map. One built with a null
     * map makes the loop throw, so the row stays and false is returned.
     */
    public static boolean deleteEmail(OfflineEmail email) {
        try {
            LinkedHashMap attachments = email.getAttachments();
            for (Map.Entry entry : (Set<Map.Entry>) attachments.entrySet()) {
                String path = (String) entry.getValue();
                if (path.contains(AppDirectories.INSTANCE.getDebugFolder().getPath())) {
                    File file = new File(path);

                    if (file.exists()) {
                        file.delete();
                    }
                }
            }

            // The row is removed only after the file loop; the result of file.delete is not
            // checked.
            ObrolioDatabaseHelper.getInstance().getDatabase().execSQL("DELETE FROM offlineEmails WHERE id='" + email.getId() + "'");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
            return false;
        }
    }

    @SuppressLint({"Range"})
    public static OfflineEmail getEmail(long emailId) {
        OfflineEmail result = null;

        try {

            SQLiteDatabase db = ObrolioDatabaseHelper.getInstance().getDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM offlineEmails WHERE id=" + emailId, null);
            try {
            if (cursor.getCount() > 0) {

                cursor.moveToFirst();

                result = new OfflineEmail();
                result.setId(cursor.getInt(cursor.getColumnIndex("id")));
                result.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
                result.setBody(cursor.getString(cursor.getColumnIndex("body")));
                result.setRecipient(cursor.getString(cursor.getColumnIndex("recipient")));
                result.setCc(cursor.getString(cursor.getColumnIndex("cc")));
                result.setBcc(cursor.getString(cursor.getColumnIndex("bcc")));
                result.setRequestId(cursor.getString(cursor.getColumnIndex("requestId")));
                result.setStatusMessage(cursor.getString(cursor.getColumnIndex("statusMessage")));
                result.setUsername(cursor.getString(cursor.getColumnIndex("username")));
                result.setEmailType(cursor.getString(cursor.getColumnIndex("emailType")));

                LinkedHashMap attachments = new LinkedHashMap();
                String attachmentsString = cursor.getString(cursor.getColumnIndex("attachments"));

                // Stored as "name|||path" pairs separated by ';'
                if (attachmentsString != null) {
                    // Example: "report|||/d/a.txt;log|||/d/b.txt" gives report mapped to /d/a.txt
                    // and log mapped to /d/b.txt. A repeated name keeps the later path.
                    String[] at = attachmentsString.split(";");
                    for (String a : at) {
                        String[] ats = a.split("\\|\\|\\|");
                        attachments.put(ats[0], ats[1]);
                    }
                }

                result.setAttachments(attachments);
            }
            } finally {
                // The finally block closes the cursor even when reading or parsing throws.
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
        }

        return result;
    }

    @SuppressLint({"Range"})
    public static HashSet getUnsentEmails() {

        HashSet result = new HashSet();

        try {
            SQLiteDatabase db = ObrolioDatabaseHelper.getInstance().getDatabase();
            // Rows given a non-null message through updateStatus no longer appear here.
            Cursor cursor = db.rawQuery("SELECT * FROM offlineEmails WHERE statusMessage IS NULL", null);
            try {
            if (cursor.getCount() > 0) {

                cursor.moveToFirst();

                do {

                    OfflineEmail offlineEmail = new OfflineEmail();
                    offlineEmail.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    offlineEmail.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
                    offlineEmail.setBody(cursor.getString(cursor.getColumnIndex("body")));
                    offlineEmail.setRecipient(cursor.getString(cursor.getColumnIndex("recipient")));
                    offlineEmail.setCc(cursor.getString(cursor.getColumnIndex("cc")));
                    offlineEmail.setBcc(cursor.getString(cursor.getColumnIndex("bcc")));
                    offlineEmail.setRequestId(cursor.getString(cursor.getColumnIndex("requestId")));
                    offlineEmail.setStatusMessage(cursor.getString(cursor.getColumnIndex("statusMessage")));
                    offlineEmail.setUsername(cursor.getString(cursor.getColumnIndex("username")));
                    offlineEmail.setEmailType(cursor.getString(cursor.getColumnIndex("emailType")));

                    LinkedHashMap attachments = new LinkedHashMap();
                    String attachmentsString = cursor.getString(cursor.getColumnIndex("attachments"));

                    if (attachmentsString != null) {
                        String[] at = attachmentsString.split(";");
                        for (String a : at) {
                            String[] ats = a.split("\\|\\|\\|");
                            attachments.put(ats[0], ats[1]);
                        }
                    }

                    offlineEmail.setAttachments(attachments);

                    result.add(offlineEmail);

                } while (cursor.moveToNext());
            }

            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
        }

        return result;

    }

    /**
     * Returns the new row id, or -1 on failure. A null username makes toLowerCase throw, which
     * gives -1.
     */
    public static long insertEmail(String subject, String body, String recipient, String cc, String bcc, LinkedHashMap attachments, String username, String emailType) {
        try {

            ContentValues cv = new ContentValues();
            cv.put("subject", subject);
            cv.put("body", body);
            cv.put("recipient", recipient);
            cv.put("cc", cc);
            cv.put("bcc", bcc);
            // Lowercased with Locale.ROOT, so the stored case does not depend on the device
            // language.
            cv.put("username", username.toLowerCase(Locale.ROOT));
            cv.put("emailType", emailType);
            cv.put("requestId", UUID.randomUUID().toString());

            // Each entry adds "key|||value;" and the trailing ';' is cut off. For example, {a=/x,
            // b=/y} becomes "a|||/x;b|||/y". A null or empty map leaves the column NULL, which
            // readers turn into an empty map.
            String attachmentString = "";
            if (attachments != null) {
                Iterator<String> keys = attachments.keySet().iterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = (String) attachments.get(key);
                    attachmentString += key + "|||" + value + ";";
                }
            }

            if (!attachmentString.equals("")) {
                attachmentString = attachmentString.substring(0, attachmentString.length() - 1);
                cv.put("attachments", attachmentString);
            }

            // insertOrThrow throws on failure instead of returning -1, so the catch below is where
            // failures are handled.
            return ObrolioDatabaseHelper.getInstance().getDatabase().insertOrThrow("offlineEmails", null, cv);

        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
            return -1;
        }

    }

    /**
     * An unsaved email with the given fields; saveEmail stores it.
     */
    public static OfflineEmail buildEmail(String subject, String body, String recipient, String cc, String bcc, LinkedHashMap attachments, String username, String emailType) {
        OfflineEmail email = new OfflineEmail();
        email.setSubject(subject);
        email.setBody(body);
        email.setRecipient(recipient);
        email.setCc(cc);
        email.setBcc(bcc);
        email.setAttachments(attachments);
        email.setUsername(username);
        email.setEmailType(emailType);
        return email;
    }

    /**
     * Queues the email as unsent and returns it as stored (with its id and requestId), or null
     * when it could not be stored.
     */
    public static OfflineEmail saveEmail(OfflineEmail email) {
        long id = insertEmail(email.getSubject(), email.getBody(), email.getRecipient(), email.getCc(), email.getBcc(),
                email.getAttachments(), email.getUsername(), email.getEmailType());
        // Reading back supplies the requestId created during the insert, which the passed object
        // does not hold.
        return id == -1 ? null : getEmail(id);
    }

    /**
     * The string passed in is bound to the ID column in the where clause. Returns the number of
     * rows changed, or -1 on error.
     */
    public static long updateStatus(String requestId, String statusMessage) {
        try {
            ContentValues values = new ContentValues();
            values.put("statusMessage", statusMessage);
            return ObrolioDatabaseHelper.getInstance().getDatabase().update("offlineEmails", values, "ID=?", new String[]{requestId});
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
            return -1;
        }
    }
}
