/*
 * Collects crash diagnostics and sends them to developers by one of two routes.
 * sendBugReportByEmail gives an email app an HTML report with zipped logcat and preference dumps
 * at once. queueBugReportEmail writes the same report and zips into the offline email table to be
 * sent later. As an uncaught-exception handler, it trims the reports folder, saves a logcat dump,
 * then starts ExceptionActivity with the stack trace and ends the process. Both email routes share
 * buildReportHtml, and every file lives in the crash reports folder from AppDirectories.
 */
package app.util2;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.activities.ExceptionActivity;
import com.obrolio.storage.StorageManager;

import app.auth.DeviceSerial;
import app.database.schema.OfflineEmail;
import app.database.schema.OfflineEmailDao;
import app.log.AppLogger;
import app.log.SystemLog;
import app.resources.cache.ResourceManager;
import app.storage.AppDirectories;
import app.storage.FileHelper;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TimeZone;
import java.util.concurrent.TimeoutException;

/**
 * uncaughtException runs only once an instance is installed as a thread's handler; the static
 * email helpers need no instance.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

    private static final String logTag = "CrashReporter";
    // recipients list
    public final static String[] recipients = new String[]{"bugreports@company.example"};

    /**
     * Catches and prints any exception, so a failure at any step leaves no email started and gives
     * the caller no signal.
     */
    public static void sendBugReportByEmail(String subject, String stackTrace) {
        try {
            // create intent
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

            // set mime type
            emailIntent.setType("text/html");

            // set email subject and body
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // The body is the Html.fromHtml rendering of buildReportHtml, so the receiving app
            // gets styled text rather than raw tags.
            emailIntent.putExtra(Intent.EXTRA_TEXT, buildHtmlBody(stackTrace));
            // NEW_TASK lets startActivity work when the StorageManager context is not an Activity
            // context.
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // set recipient
            emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);

            // One timestamp prefixes all four names, so a report's log and params share it, e.g.
            // 1700000000000_obrolio_log.log.zip.
            long ms = System.currentTimeMillis();

            String outLogFilenameName = ms + "_obrolio_log.log";
            String outLogFilenameNameOut = ms + "_obrolio_log.log.zip";
            String outParamsFilenameName = ms + "_obrolio_params.txt";
            String outParamsFilenameNameOut = ms + "_obrolio_params.txt.zip";

            // Each dump is written as plain text and then zipped beside it; the plain copies are
            // not deleted, so they count toward the nine-file trim in trimAndSaveReport.
            FileHelper.INSTANCE.writeString(AppDirectories.INSTANCE.getCrashReportsFolder().resolve(outLogFilenameName), SystemLog.dumpLogcat());
            ZipWriter.zipFile(
                    AppDirectories.INSTANCE.getCrashReportsFolder().resolveFile(outLogFilenameName),
                    AppDirectories.INSTANCE.getCrashReportsFolder().resolve(outLogFilenameNameOut));

            FileHelper.INSTANCE.writeString(AppDirectories.INSTANCE.getCrashReportsFolder().resolve(outParamsFilenameName), PreferenceUtils.dumpPreferences(StorageManager.getInstance().getContext(), false));
            ZipWriter.zipFile(
                    AppDirectories.INSTANCE.getCrashReportsFolder().resolveFile(outParamsFilenameName),
                    AppDirectories.INSTANCE.getCrashReportsFolder().resolve(outParamsFilenameNameOut));


            //attach logs
            ArrayList<String> fileNames = new ArrayList<String>();

            // Only the zip paths are attached; the plain .log and .txt files are never sent.
            fileNames.add(AppDirectories.INSTANCE.getCrashReportsFolder().resolveFile(outLogFilenameNameOut).getPath());
            fileNames.add(AppDirectories.INSTANCE.getCrashReportsFolder().resolveFile(outParamsFilenameNameOut).getPath());

            ArrayList<Uri> uris = new ArrayList<>();
            for (String file : fileNames) {
                File fileIn = new File(file);

                // A zip that does not exist is left out, so the email can go with fewer than two
                // attachments.
                if (fileIn.exists()) {
                    // Each file is turned into a Uri through FileHelper with the application
                    // context before it is attached.
                    Uri u = FileHelper.INSTANCE.getUriForFile(ObrolioLauncherApplication.activeInstance.getApplicationContext(), fileIn);
                    uris.add(u);
                }
            }

            // add uris as extra stream
            if (uris.size() > 0) {
                // ACTION_SEND_MULTIPLE reads attachments as a list of Uris under EXTRA_STREAM; the
                // extra is left off entirely when no zip exists.
                emailIntent.putExtra(Intent.EXTRA_STREAM, uris);
            }

            StorageManager.getInstance().getContext().startActivity(emailIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Builds one HTML string of lines separated by br tags: fixed header fields, a bold localized
     * heading, the UTC creation time, app, user and serial details, device build fields, then the
     * stack trace. The trace is appended as given, so its line breaks show only if the caller has
     * already turned them into br tags.
     */
    private static String buildReportHtml(String stackTrace) {
        // The app value is read from preference key "aa"; both it and the user fall back to an
        // empty string.
        String appName = PreferenceUtils.getString("aa", "");
        String lastLoggedUser = PreferenceUtils.getString("lastLoggedUser", "");
        String serialNumber = DeviceSerial.getSerial();
        // A null locale lets formatDate choose one from the app's locale tag, so month
        // abbreviations follow the app language; if formatting fails the result is null and prints
        // as "null".
        String timeStamp = DateUtils2.formatDate(new Date().getTime(), "dd MMM yyyy HH:mm:ss", null, TimeZone.getTimeZone("UTC"));

        String body = "";
        body += "category: none<br>";
        body += "related developer: Jane Doe<br>";
        body += "Assignee: jane.doe@devteam.example<br>";
        body += "Estimated time: 4<br>";
        body += "Status: IW:estimation required<br>";
        body += "<br>";
        body += "<br>";
        // The heading is looked up by its string key through ResourceManager, not written as a
        // literal.
        body += "<b>" + ResourceManager.getInstance().getStringForApp("@string/$emailBugReportErrorSubject") + "</b><br>";
        body += "Report created: " + timeStamp + "<br>";
        body += "<br>";
        body += "<b>Application: " + StorageManager.getInstance().getContext().getString(R.string.appName) + "</b><br>";
        body += "<b>Application version: " + "125080492" + "</b><br>";
        body += "<b>Server: release</b><br>";
        body += "<b>Obrolio app: " + appName + "</b><br>";
        body += "<b>User: " + lastLoggedUser + "</b><br>";
        body += "<b>Serial: " + serialNumber + "</b><br>";
        body += "<br>";
        body += "<b>Device information</b><br>";
        body += "Device: " + Build.DEVICE + "<br>";
        body += "Manufacturer: " + Build.MANUFACTURER + "<br>";
        body += "Model: " + Build.MODEL + "<br>";
        body += "Product name: " + Build.PRODUCT + "<br>";
        body += "Android version: " + Build.VERSION.RELEASE + "<br>";
        body += "<br>";

        body += "<b> Stack trace: </b><br>";
        body += stackTrace;

        return body;
    }

    /**
     * Used only by the send route; the queued route stores the raw HTML string instead.
     */
    private static Spanned buildHtmlBody(String stackTrace) {
        String body = buildReportHtml(stackTrace);

        return Html.fromHtml(body);
    }

    // comparator for sorting by last modified
    private static int compareByModified(File file1, File file2) {
        // Stays 0 when the comparison throws, so those two files count as equal.
        int result = 0;

        try {
            // Ascending order: the file with the smaller lastModified sorts first, which lets
            // trimAndSaveReport take files[0] as the oldest.
            result = Long.valueOf(file1.lastModified()).compareTo(file2.lastModified());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    // trims old crash reports and saves the current logcat dump
    private void trimAndSaveReport() {
        try {
            // only keep 9 reports
            File reportsFolder = AppDirectories.INSTANCE.getCrashReportsFolder();

            if (reportsFolder.exists()) {
                File[] files = reportsFolder.listFiles();
                // Deletes the oldest file on each pass and lists the folder again, so 12 files
                // take three passes to reach nine. Trimming runs before the new dump is written,
                // so the folder can hold ten files afterwards.
                while (files.length > 9) {
                    Arrays.sort(files, (o1, o2) -> {
                        return compareByModified(o1, o2);
                    });
                    File oldestFIle = files[0];
                    // A file that cannot be written ends the trim instead of being skipped; it
                    // would stay oldest and the loop would never make progress.
                    if (!oldestFIle.canWrite()) {
                        break;
                    }
                    oldestFIle.delete();
                    files = reportsFolder.listFiles();
                }
            }

            // write logcat dump to the report file

            File pathToFile = AppDirectories.INSTANCE.getCrashReportsFolder().resolve("bugReport" + (new Date().getTime()));
            // The dump goes to a file named "bugReport" plus the current epoch millis, with no
            // extension; nothing is written when dumpLogcat returns null.
            String cmd = SystemLog.dumpLogcat();

            if (cmd != null) {
                FileHelper.INSTANCE.writeString(pathToFile, cmd);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // stores an email into DB with relative logs and params
    public static void queueBugReportEmail(String subject, String stackTrace) {
        // Keys are zip file names and values are full paths; insertion order keeps the log before
        // the params.
        LinkedHashMap<String, String> fileNames = new LinkedHashMap<String, String>();
        // Uses the same naming scheme as sendBugReportByEmail, with one timestamp shared by all
        // four files.
        long ms = System.currentTimeMillis();

        String outLogFilenameName = ms + "_obrolio_log.log";
        String outLogFilenameNameOut = ms + "_obrolio_log.log.zip";
        String outParamsFilenameName = ms + "_obrolio_params.txt";
        String outParamsFilenameNameOut = ms + "_obrolio_params.txt.zip";

        // Unlike the send route, these steps are not wrapped in try/catch, so a failure while
        // writing or zipping reaches the caller.
        FileHelper.INSTANCE.writeString(AppDirectories.INSTANCE.getCrashReportsFolder().resolve(outLogFilenameName), SystemLog.dumpLogcat());
        ZipWriter.zipFile(
                AppDirectories.INSTANCE.getCrashReportsFolder().resolveFile(outLogFilenameName),
                AppDirectories.INSTANCE.getCrashReportsFolder().resolve(outLogFilenameNameOut));

        FileHelper.INSTANCE.writeString(AppDirectories.INSTANCE.getCrashReportsFolder().resolve(outParamsFilenameName), PreferenceUtils.dumpPreferences(StorageManager.getInstance().getContext(), false));
        ZipWriter.zipFile(
                AppDirectories.INSTANCE.getCrashReportsFolder().resolveFile(outParamsFilenameName),
                AppDirectories.INSTANCE.getCrashReportsFolder().resolve(outParamsFilenameNameOut));

        // Both zips are recorded whether or not they exist on disk.
        fileNames.put(outLogFilenameNameOut, AppDirectories.INSTANCE.getCrashReportsFolder().resolveFile(outLogFilenameNameOut).getPath());
        fileNames.put(outParamsFilenameNameOut, AppDirectories.INSTANCE.getCrashReportsFolder().resolveFile(outParamsFilenameNameOut).getPath());

        StringBuilder toSt = new StringBuilder();
        // Each recipient is followed by a comma and the trailing comma is cut off below; with one
        // recipient the result is just that entry.
        for (String recipient: recipients) {
            toSt.append(recipient).append(",");
        }

        // The user is null here when no user is stored, unlike the empty-string default in
        // buildReportHtml.
        String user = PreferenceUtils.getString("lastLoggedUser", null);

        // The body is stored as raw HTML from buildReportHtml, not as a Spanned.
        long result = OfflineEmailDao.insertEmail(subject, buildReportHtml(stackTrace), toSt.toString().substring(0, toSt.toString().length() - 1), "", "", fileNames, user, OfflineEmail.BUG_REPORT_EMAIL_TYPE);

        // A result of -1 is logged as not saved; in both cases the report is only logged, under
        // different log groups.
        if (result != -1) {
            AppLogger.log(AppLogger.LogGroup.CONNECTION, logTag, "bugReport saved to email database");
        } else {
            AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "bugReport not saved to email database!");
        }

    }

    /*
     * Default error handler, catches UncaughtExceptions
     *
     * @param Thread t
     * @param Throwable e
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // A TimeoutException on the FinalizerWatchdogDaemon thread is ignored entirely: no report,
        // no activity, and the process keeps running.
        if (t != null && t.getName() != null && t.getName().equals("FinalizerWatchdogDaemon") && e instanceof TimeoutException) {
            // do nothing
        } else {
            try {
                // Only the exact OutOfMemoryError class triggers a heap dump, not its subclasses;
                // a failing dump is printed and the report still goes ahead.
                if (e.getClass().equals(OutOfMemoryError.class)) {
                    SystemLog.createHeapDump();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }


            // Runs before the activity is started and System.exit is called, so the dump is on
            // disk before the process ends.
            trimAndSaveReport();

            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);
            String stacktrace = result.toString();
            // The trace is kept in two forms: the raw text, and an HTML form in which each CRLF or
            // LF becomes "<br />", so "a\nb" becomes "a<br />b".
            String body = result.toString().replaceAll("(\r\n|\n)", "<br />");
            printWriter.close();

            Intent intent = new Intent(StorageManager.getInstance().getContext(), ExceptionActivity.class);
            // The HTML form goes under bugReportStackTrace and the raw trace under
            // bugReportLogCat.
            intent.putExtra("bugReportStackTrace", body);
            intent.putExtra("bugReportLogCat", stacktrace);
            // The id of the app that was open when the crash happened is sent as
            // beforeCrashObrolioAppId.
            intent.putExtra("beforeCrashObrolioAppId", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // CLEAR_TOP closes any activities above an existing ExceptionActivity in its task
            // instead of stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "!EXCEPTION ACTIVITY STARTED!");

            StorageManager.getInstance().getContext().startActivity(intent);
            // Ends the process right after starting the activity; no other handler is called.
            System.exit(0);
        }
    }

}
