/*
 * Gathers app storage files and Android content URIs into local files, paths and archives.
 * exportDatabase builds a map from zip entry name to source path, covering the main SQLite
 * database, the per-database folders' sqlite, WAL and SHM files, an attachment listing and a
 * preference dump. It passes that map to ZipWriter.zipEntries and deletes its temporary text files
 * afterwards. getPathFromUri turns document, content and file URIs into paths, looking them up
 * through queryDataColumn. For downloads it cannot resolve, it copies the data into the cache's
 * documents folder by way of getDisplayName, createUniqueFile and copyUriToFile. getDataPath falls
 * back to re-inserting an image into the media store through resolveImageUri and insertBitmap when
 * no data path is filled.
 */
package app.util2;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.Toast;
import java.nio.charset.StandardCharsets;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import app.log.ToastManager;
import app.storage.AppDirectories;
import app.storage.FileHelper;
import com.obrolio.storage.StorageManager;
import org.apache.commons.lang3.StringUtils;
import org.xml.sax.InputSource;

public abstract class FileUtils2 {

    /**
     * Exports to the debug folder under the default name, with toast feedback; returns null when
     * the export fails.
     */
    public static File getDatabaseFile() {
        return exportDatabase(null, false);
    }

    /**
     * A non-null name replaces the default archive name and places the archive in the debug
     * folder, even for command exports; isCommand picks the command folder and suppresses toasts.
     * Returns the zip file, or null after any exception.
     */
    public static File exportDatabase(String name, boolean isCommand) {
        try {
            File path;
            if (isCommand) {
                path = AppDirectories.INSTANCE.getCommandFolder().getFile("appDatabase.zip");
            } else {
                path = AppDirectories.INSTANCE.getDebugFolder().getFile("appDatabase.zip");
            }
            // Keys become entry names inside the archive and values are source paths; a repeated
            // key overwrites the earlier path.
            Map<String, String> arguments = new HashMap<>();

            // Save the main database.
            File savingDatabase = AppDirectories.INSTANCE.getDatabasesFolder().getChild("obrolio.sqlite");
            if (savingDatabase.exists()) {
                arguments.put(savingDatabase.getName(), savingDatabase.toString());
            }

            // Save the app and system databases with their WAL and SHM files.
            File path2 = AppDirectories.INSTANCE.getCouchDbFolder();
            var listAttachments = "";
            // Only child folders whose names start with "app_" or "system" are exported; all other
            // folders are ignored.
            for (File d : path2.listFiles()) {
                if (d.getName().startsWith("app_") || d.getName().startsWith("system")) {
                    savingDatabase = AppDirectories.INSTANCE.getCouchDbFolder().getChild(d.getName() + "/db.sqlite3");
                    if (savingDatabase.exists()) {
                        // Entry names use the folder name up to its first dot, e.g. folder
                        // "app_notes.db" yields "app_notes.sqlite3", and likewise "-wal" and
                        // "-shm" variants, so two folders with the same prefix map to the same
                        // keys and the later one wins.
                        arguments.put(StringUtils.substringBefore(d.getName(), ".") + ".sqlite3", savingDatabase.toString());
                        // Attachments are listed only when the folder's db.sqlite3 exists; each
                        // block is the prefix on one line followed by FileHelper's tree listing at
                        // depth 1.
                        savingDatabase = AppDirectories.INSTANCE.getCouchDbFolder().getChild(d.getName() + "/attachments");
                        if (savingDatabase.exists()) {
                            listAttachments += StringUtils.substringBefore(d.getName(), ".");
                            listAttachments += "\n";
                            listAttachments += FileHelper.INSTANCE.listTree(savingDatabase, 1);
                        }
                    }
                    // The WAL and SHM checks run independently of db.sqlite3, so those files are
                    // added even when the main file is absent.
                    savingDatabase = AppDirectories.INSTANCE.getCouchDbFolder().getChild(d.getName() + "/db.sqlite3-wal");
                    if (savingDatabase.exists()) {
                        arguments.put(StringUtils.substringBefore(d.getName(), ".") + ".sqlite3-wal", savingDatabase.toString());
                    }
                    savingDatabase = AppDirectories.INSTANCE.getCouchDbFolder().getChild(d.getName() + "/db.sqlite3-shm");
                    if (savingDatabase.exists()) {
                        arguments.put(StringUtils.substringBefore(d.getName(), ".") + ".sqlite3-shm", savingDatabase.toString());
                    }
                }
            }

            File savingAttachments = null;
            // The listing file is written and zipped only if at least one attachment folder was
            // found.
            if (listAttachments.length() > 0) {
                savingAttachments = FileHelper.INSTANCE.writeString(AppDirectories.INSTANCE.getDebugFolder().getFile("attachmentsList.txt"), listAttachments);
                arguments.put(savingAttachments.getName(), savingAttachments.toString());
            }

            // Save preferences.
            savingDatabase = FileHelper.INSTANCE.writeString(AppDirectories.INSTANCE.getDebugFolder().getFile("app_preferences.txt"), PreferenceUtils.dumpPreferences(StorageManager.getInstance().getActiveActivity(), false));
            arguments.put(savingDatabase.getName(), savingDatabase.toString());


            if (name != null) {
                path = AppDirectories.INSTANCE.getDebugFolder().getFile(name);
            }

            // zipEntries throws when the archive cannot be fully written.
            ZipWriter.zipEntries(arguments, path.getAbsolutePath());
            // Temporary text files are removed only after zipEntries has read them from disk; if
            // zipping throws, control goes to the catch and these deletions are skipped.
            if (savingAttachments != null) {
                savingAttachments.delete();
            }
            // savingDatabase was last reassigned to the preference dump, so this removes that
            // temporary text file, not a database.
            savingDatabase.delete();

            if (!isCommand) {
                try {
                    // The toast needs a live Activity, so a null, non-Activity or destroyed
                    // context is skipped; a toast error is printed and does not turn a finished
                    // export into a null result.
                    if (StorageManager.getInstance().getActiveActivity() != null && StorageManager.getInstance().getActiveActivity() instanceof Activity && !((Activity) StorageManager.getInstance().getActiveActivity()).isDestroyed()) {
                        ToastManager.show(StorageManager.getInstance().getActiveActivity(), "()", "Database successfully extracted.", Toast.LENGTH_LONG);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return path;
        } catch (Exception ex) {
            // Command exports only print the stack trace; other exports show the exception message
            // in a toast when a live Activity exists.
            if (!isCommand) {
                try {
                    if (StorageManager.getInstance().getActiveActivity() != null && StorageManager.getInstance().getActiveActivity() instanceof Activity && !((Activity) StorageManager.getInstance().getActiveActivity()).isDestroyed()) {
                        ToastManager.show(StorageManager.getInstance().getActiveActivity(), "()", "EXCEPTION: " + ex.getMessage(), Toast.LENGTH_LONG);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                ex.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Creates and returns a new empty file in directory, inserting "(n)" before the extension
     * until the name is free: with "report.pdf" and "report(1).pdf" present, it creates
     * "report(2).pdf". Returns null for a null name, a name resolving outside directory, or a
     * failed creation.
     */
    private static File createUniqueFile(String name, File directory) {
        if(name == null) {
            return null;
        }
        var file = new File(directory, name);
        if (file.exists()) {
            final String fileName;
            final String extension;
            var dotPosition = name.lastIndexOf('.');
            // Requiring the dot past position 0 keeps a leading-dot name such as ".config" whole,
            // so its numbered form is ".config(1)".
            if (dotPosition > 0) {
                fileName = name.substring(0, dotPosition);
                extension = name.substring(dotPosition);
            } else {
                fileName = name;
                extension = "";
            }
            var index = 0;
            while (file.exists()) {
                index++;
                name = fileName + "(" + index + ")" + extension;
                file = new File(directory, name);
            }
        }
        // Checked after numbering, so a name such as "../x" that escapes the directory is rejected
        // before anything is created.
        if (!isInsideDirectory(file, directory)) {
            return null;
        }
        try {
            // createNewFile returns false if a file with this name appeared after the exists loop,
            // and that case yields null too.
            var created = file.createNewFile();
            if (!created) {
                return null;
            }
        } catch (IOException ex) {
            return null;
        }
        return file;
    }

    /**
     * A trailing separator is appended so "/a/docs2/f" does not count as inside "/a/docs"; the
     * directory itself also fails the test, and an IOException counts as outside.
     */
    private static boolean isInsideDirectory(File file, File directory) {
        try {
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Returns the DATA column of the first row, or null when the query gives no cursor or no rows;
     * getColumnIndexOrThrow throws IllegalArgumentException if the provider lacks that column, and
     * callers either catch it or let it propagate.
     */
    private static String queryDataColumn(Context context, Uri contentUri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        var column = MediaStore.Images.Media.DATA;
        var projection = new String[]{ column };
        try {
            cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            var columnIndex = cursor.getColumnIndexOrThrow(column);
            return cursor.getString(columnIndex);
        }
        finally {
            // The finally block closes the cursor on every exit, including the early null return.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the "documents" folder under the app cache, where downloads that cannot be resolved
     * are copied, creating it when absent.
     */
    private static File getDocumentsDir(Context context) {
            final File documentDir = new File(context.getCacheDir(), "documents");
            if(!documentDir.exists()) {
            documentDir.mkdirs();
        }
        return documentDir;
    }

    /**
     * Returns the asset decoded as UTF-8, or null if opening or reading throws; the buffer is
     * sized from available() and filled by a single read.
     */
    public static String readAsset(Context appContext, String filename) {
        String json = null;
        try {
            InputStream is = appContext.getAssets().open(filename);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return json;
    }

    /**
     * Without a MIME type from the resolver, the name is the last component of the resolved path,
     * or of the URI string when no path resolves. Otherwise it is DISPLAY_NAME from the first row,
     * or null when that column or row is absent.
     */
    private static String getDisplayName(Context context, Uri uri) {
        String fileName = null;
        if (context.getContentResolver().getType(uri) == null) {
            String path = getPathFromUri(context, uri);
            if (path == null) {
                fileName = getNameFromPath(uri.toString());
            } else {
                File file = new File(path);
                fileName = file.getName();
            }
        } else {

            Cursor returnCursor =
                    context.getContentResolver().query(uri, null, null, null, null);

            if(returnCursor != null) {
                try {
                    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex >= 0 && returnCursor.moveToFirst()) {
                        fileName = returnCursor.getString(nameIndex);
                    }
                } finally {
                    returnCursor.close();
                }
            }
        }
        return fileName;
    }

    /**
     * For a URI with an authority, decodes its image and inserts a copy into the media store,
     * returning the new row's URI. Returns null when there is no authority or the stream cannot be
     * opened; the stream is closed either way.
     */
    private static Uri resolveImageUri(Context context, Uri uri) {
        if (uri.getAuthority() != null) {
            Uri image = null;
            InputStream imageStream = null;
            Bitmap bmp = null;
            try {
                imageStream = context.getContentResolver().openInputStream(uri);
                bmp = BitmapFactory.decodeStream(imageStream);
                image = insertBitmap(context, bmp);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (imageStream != null) {
                        imageStream.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            return image;
        } else {
            return null;
        }
    }

    /**
     * Returns the text after the last '/', or the whole string when there is none, since
     * lastIndexOf gives -1: "a/b/c.jpg" and "c.jpg" both give "c.jpg".
     */
    private static String getNameFromPath(String path) {
        String filename = null;

        if (path == null) {
            return null;
        }
        int pos = path.lastIndexOf('/');
        filename = path.substring(pos + 1);
        return filename;
    }

    /**
     * Document URIs are dispatched by provider authority, and other URIs by scheme: content, file,
     * or anything else. A document URI from an unrecognised provider reaches the final return with
     * filePath still null.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        String filePath = null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // ExternalStorageProvider
            if (isExternalStorageDocument(uri)) {
                var docId = DocumentsContract.getDocumentId(uri);
                // A docId of "primary:DCIM/x.jpg" yields external storage + "/DCIM/x.jpg". Other
                // volumes are resolved under /storage by their volume id.
                var split = docId.split(":");
                var type = split[0];

                if ("primary".equalsIgnoreCase(type)) {
                    filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
                } else {
                    filePath = "/storage/" + type + "/" + split[1];
                }
                return filePath;
            }
            // DownloadsProvider
            else if (isDownloadsDocument(uri)) {
                var documentId = DocumentsContract.getDocumentId(uri);
                // A "raw:" id carries the path itself: "raw:/storage/emulated/0/Download/a.pdf"
                // returns "/storage/emulated/0/Download/a.pdf".
                if (documentId != null && documentId.startsWith("raw:")) {
                    return documentId.substring(4);
                }
                String[] contentUriPrefixesToTry = new String[]{
                        "content://downloads/public_downloads",
                        "content://downloads/my_downloads",
                        "content://downloads/all_downloads"
                };
                // Each prefix gets the id appended as a row number. A non-numeric id makes
                // Long.valueOf throw NumberFormatException, which is caught like a failed query so
                // the next prefix is tried.
                for (var contentUriPrefix : contentUriPrefixesToTry) {
                    try {
                        var contentUri = ContentUris.withAppendedId(Uri.parse(contentUriPrefix), Long.valueOf(documentId));
                        var path = queryDataColumn(context, contentUri, null, null);
                        if (path != null) {
                            return path;
                        }
                    } catch (Exception ex) {
                        // try the next prefix
                    }
                }
                // path could not be retrieved using ContentResolver, therefore copy file to accessible cache using streams
                String fileName = getDisplayName(context, uri);
                // The copy goes to a uniquely named file in the cache; if no display name is found
                // or the file cannot be created, null is returned without copying.
                var cacheDir = getDocumentsDir(context);
                var file = createUniqueFile(fileName, cacheDir);
                if (file != null) {
                    filePath = file.getAbsolutePath();
                    copyUriToFile(context, uri, filePath);
                }
                return filePath;
            }
            // MediaProvider
            else if (isMediaDocument(uri)) {
                var docId = DocumentsContract.getDocumentId(uri);
                var split = docId.split(":");
                // An id such as "image:42" picks the table from "image", "video" or "audio" and
                // the row with _id 42; any other type returns null.
                var type = split[0];

                Uri contentUri = null;
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                var selection = "_id=?";
                var selectionArgs = new String[]{
                        split[1]
                };
                if (contentUri == null) {
                    return null;
                }
                return queryDataColumn(context, contentUri, selection, selectionArgs);
            }
        }
        // MediaStore (and general)
        else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Exceptions from queryDataColumn are not caught here and reach the caller.
            return queryDataColumn(context, uri, null, null);
        }
        // File
        else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // A file URI maps directly to its path component.
            return uri.getPath();
        } else {
            // URIs with any other scheme are returned as their full string unchanged.
            return uri.toString();
        }
        return filePath;
    }

    /**
     * Queries the DATA column; if it is null, re-inserts the image through resolveImageUri and
     * queries the new URI. Any exception is printed and yields whatever value was set before it,
     * usually null.
     */
    public static String getDataPath(Context context, Uri uri) {
        String value = null;
        try {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            int column_index = 0;
            try {
                cursor.moveToFirst();
                column_index = cursor.getColumnIndex(projection[0]);
                value = cursor.getString(column_index);
            } finally {
                cursor.close();
            }
            if (value == null) {
                // The second query targets the new media store row created from the decoded image,
                // not the original URI.
                uri = resolveImageUri(context, uri);
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                try {
                    column_index = 0;
                    cursor.moveToFirst();
                    column_index = cursor.getColumnIndex(projection[0]);
                    value = cursor.getString(column_index);
                } finally {
                    cursor.close();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return value;
    }

    /**
     * Reads the whole file as UTF-8 and wraps its bytes in an InputSource; returns null if the
     * file is missing, unreadable or empty.
     */
    public static InputSource toInputSource(String filePath) {
        try {
            File fl = new File(filePath);
            // The "\\A" delimiter matches only at the start of input, so next() returns the entire
            // file as one token; an empty file has no token, next() throws, and the method returns
            // null.
            Scanner sc = new Scanner(fl, StandardCharsets.UTF_8.name()).useDelimiter("\\A");
            byte[] bytes;
            try {
                bytes =  sc.next().getBytes();
            } finally {
                sc.close();
            }

            InputSource source = new InputSource(new ByteArrayInputStream(bytes));

            return source;

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * These three authority checks pick the external storage, downloads or media branch in
     * getPathFromUri.
     */
    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Replaces any existing file at path with a JPEG at quality 90, then recycles the bitmap, so
     * the caller must not use it afterwards; errors are only printed.
     */
    public static void saveBitmap(String path, Bitmap bitmap) {
        try {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }

            FileOutputStream out = new FileOutputStream(file);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            bitmap.recycle();
            out.flush();
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Overwrites pathName with the URI's bytes in 1 KB chunks; errors are printed, and each stream
     * that was opened is closed.
     */
    private static void copyUriToFile(Context context, Uri uri, String pathName) {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            os = new BufferedOutputStream(new FileOutputStream(pathName, false));
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) is.close();
                if (os != null) os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts the bitmap into the media store images with the title "Title" and parses the
     * returned string into the new row's URI.
     */
    private static Uri insertBitmap(Context context, Bitmap bitmap) {
        var bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        var bitmapPath = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "Title", null);
        var uri = Uri.parse(bitmapPath);
        return uri;
    }

}
