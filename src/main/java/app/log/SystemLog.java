/*
 * Captures the device logcat stream into a size-capped system.log in the debug folder, rotates it
 * into timestamped zip archives, and keeps a bounded set of zipped heap dumps. start launches a
 * background thread that runs logcat and joins each long-format header with its message lines. The
 * thread drops entries older than the application's creation time or containing an excluded
 * substring, and appends the rest. stop ends the thread by destroying the logcat process. maxSize
 * is held in memory and saved under "logFileSize", and it sets the single threshold used for both
 * rotation and the free-space checks. dumpLogcat applies the same filtering to a one-shot dump and
 * returns it as a string.
 */
package app.log;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Debug;
import android.preference.PreferenceManager;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.ObrolioApp;

import app.storage.AppDirectories;
import app.storage.FileHelper;
import app.storage.StorageFolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.util2.MemoryLogger;
import app.util2.DeviceInfo;
import app.util2.ZipWriter;

import org.apache.commons.io.IOUtils;

public abstract class SystemLog {

    private static final String tag = "SystemLog";

    private static Thread logThread;
    /**
     * Volatile because the log thread writes it while stop reads it on the caller's thread,
     * destroying it to end the blocking reads.
     */
    private static volatile Process logProcess;
    /**
     * Size setting, default 200; getSizeThreshold turns it into bytes.
     */
    private static long maxSize = 200;
    /**
     * Substrings that make a logcat entry be dropped; isAllowedMessage matches them anywhere in
     * the merged entry text.
     */
    private static ArrayList<String> excludedMessages = new ArrayList<String>();
    static {
        excludedMessages.add("Bitmap.writeToParcel");
        excludedMessages.add("isSBSettingEnabled");
        excludedMessages.add("chatty");
        excludedMessages.add("RxComputationTh");
    }
    static ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    /**
     * Set once the first low-memory report is logged; checkLowMemory then returns at once, so at
     * most one report and heap dump happen while this class is loaded.
     */
    static boolean lowMemoryReported = false;

    /**
     * Writer over the open system.log; the log thread replaces it whenever it reopens the file and
     * closes it when the thread ends.
     */
    public static OutputStreamWriter writer;

    static String getTag() { return tag; }
    static boolean hasSpaceFor(long freeSpace, long fileSize) {
        return hasEnoughSpace(freeSpace, fileSize);
    }

    static StorageFolder getLogFile() {
        return prepareLogFile();
    }

    static boolean isLoggable(String message) {
        return isAllowedMessage(message);
    }

    /**
     * True only when free space exceeds the threshold and the file is still below it. With maxSize
     * 200 the threshold is 102,400,000 bytes, so a 50 MB file on a disk with 80 MB free fails the
     * first test, and a 110 MB file fails the second.
     */
    private static boolean hasEnoughSpace(long freeSpace, long fileSize) {

        if (freeSpace <= getSizeThreshold()) {
            return false;
        }
        if (fileSize < getSizeThreshold())
            return true;
        else
            return false;
    }

    public static void checkLowMemory() {
        try {
            if (lowMemoryReported)
                return;

            // Checks made within ten seconds of createdTimeMillis do nothing.
            long timeCheck = System.currentTimeMillis() - ObrolioLauncherApplication.createdTimeMillis;
            if (timeCheck < (10 * 1000))
                return;

            long maxMemory = Runtime.getRuntime().maxMemory();
            long totalMemory = Runtime.getRuntime().totalMemory();
            // Share of the maximum heap the runtime has not yet claimed. With maxMemory 256 MB and
            // totalMemory 220 MB this is (1 - 220/256) * 100 ≈ 14.06, which is below 20 and gets
            // reported. totalMemory counts all heap the runtime holds, including its free part,
            // not only live objects.
            float memoryPercent = (1 - (float) totalMemory / (float) maxMemory) * 100;

            if (memoryPercent < 20) {
                AppLogger.log(AppLogger.LogGroup.EXCEPTION, tag, "Low memory reported: " + memoryPercent + "%");
                lowMemoryReported = true;

                // The flag is already set, so if the dump throws, the catch below prints it and no
                // later call retries.
                createHeapDump();

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rotates system.log: it frees room among existing archives if needed, zips the log under a
     * timestamped name in the same folder, and deletes the plain file. The log thread's next
     * existence check then reopens a fresh one.
     */
    public static void archiveLog() {

        StorageFolder logFile = AppDirectories.INSTANCE.getDebugFolder().childFile("system.log");
        File folder = logFile.getParentFile();


        File[] archives =  folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                String name = file.getName();
                return name.endsWith(".zip");
            }
        });

        long archivesSize = 0;
        for (File archive : archives) {
            archivesSize +=archive.length();
        }

        // Space is judged from the total size of all zip archives against the threshold. When the
        // check fails and archives exist, only the single oldest by modification time is deleted
        // per call.
        if (!hasEnoughSpace(logFile.getFreeSpace(), archivesSize) && archives.length > 0) {
            Arrays.sort(archives, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    File f1 = (File) o1;
                    File f2 = (File) o2;
                    return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
                }
            });

            archives[0].delete();
        }

        // Gives names such as systemLog_ followed by day, month and year, then hour, minute and
        // second, with underscores between them.
        String currentTime = new SimpleDateFormat("dd_MM_yyyy__HH_mm_ss").format(System.currentTimeMillis());

        FileHelper.INSTANCE.zipFileNamed(logFile, "systemLog_" + currentTime);
        logFile.delete();

    }

    /**
     * Removes the "$debug/" child of the default app's folder if present; startLogcatThread calls
     * this before each new thread.
     */
    private static void clearDebugFiles() {
        File defDebugFolder = AppDirectories.INSTANCE.getAppFolder(new ObrolioApp("$defaultApp")).childFolder("$debug/");
        if (defDebugFolder.exists()) {
            defDebugFolder.delete();
        }
    }

    /**
     * Prunes first, then writes a raw .hprof named with the current milliseconds. It zips that
     * file into a single entry under its own file name, deletes the raw file and returns the zip.
     * A leftover .hprof from an interrupted run is removed on the next prune.
     */
    public static StorageFolder createHeapDump() throws IOException {

        AppLogger.log(AppLogger.LogGroup.EXCEPTION, tag, "Generating heapdump...");

        pruneHeapDumps();

        String filename = "heapdump_" + System.currentTimeMillis();
        StorageFolder dumpFile = AppDirectories.INSTANCE.getHeapDumpsFolder().childFile(filename + ".hprof");
        StorageFolder zippedDump = AppDirectories.INSTANCE.getHeapDumpsFolder().childFile(filename + ".zip");

        Debug.dumpHprofData(dumpFile.getAbsolutePath());

        Map<String, String> entries = new HashMap<String, String>();
        entries.put(dumpFile.getName(), dumpFile.getAbsolutePath());

        ZipWriter.zipEntries(entries, zippedDump.getAbsolutePath());
        dumpFile.delete();

        AppLogger.log(AppLogger.LogGroup.EXCEPTION, tag, "Heapdump generated");

        return zippedDump;

    }

    /**
     * Same zip filter as archiveLog, over the folder holding system.log; returns whatever
     * listFiles gives.
     */
    public static File[] listLogArchives() {

        File flatLogFile = AppDirectories.INSTANCE.getDebugFolder().childFile("system.log");
        File folder = flatLogFile.getParentFile();


        File[] archives =  folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                String name = file.getName();
                return name.endsWith(".zip");
            }
        });

        return archives;
    }

    /**
     * If the file exists but hasEnoughSpace fails, either because free space is at or below the
     * threshold or because the file has reached it, archiveLog zips and deletes it. createNewFile
     * then makes an empty one. An IOException there is only printed, and the path is still
     * returned.
     */
    private static StorageFolder prepareLogFile() {
        StorageFolder logFile = AppDirectories.INSTANCE.getDebugFolder().createChildFile("system.log");

        if (logFile.exists()) {

            if (!hasEnoughSpace(logFile.getFreeSpace(), logFile.length())) {
                archiveLog();
            }

        }

        try {
            logFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return logFile;
    }

    private static long getSizeThreshold() {
        // Half of maxSize times 1,024,000 bytes; the default 200 gives 102,400,000 bytes.
        return (maxSize * 1024000) / 2;
    }

    public static long getMaxSize() {
        return maxSize;
    }


    public static String dumpLogcat() {
        Process process = null;
        BufferedReader bufferedReader = null;
        try {

            // -d prints the current buffer and exits, so the read loop ends. -v long puts each
            // entry's bracketed header on its own line, with the message on the lines after it.
            process = Runtime.getRuntime().exec("logcat -d -v long");

            bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            StringBuilder log = new StringBuilder();

            String tempBuff;
            String logBuff = "";

            while ((tempBuff = bufferedReader.readLine()) != null) {

                if (tempBuff.equals("")) continue;

                if (tempBuff.startsWith("[")) {
                    // The long-format header carries month and day but no year; inserting the
                    // current year after "[ " lets the date parse below succeed.
                    tempBuff = tempBuff.replaceFirst("\\[ ", "[ " + Calendar.getInstance().get(Calendar.YEAR) + "-");
                }

                // header line of a long-format entry, the message follows on the next lines
                if (tempBuff.startsWith("[") && tempBuff.endsWith("]")) {
                    // A header starts a new buffer, and any earlier header still waiting for a
                    // message line is discarded.
                    logBuff = tempBuff.replace("\n", " ");
                    continue;
                }

                logBuff += (" " + tempBuff.replace("\n", "") + "\n");

                // For a header such as "[ year-MM-DD HH:mm:ss.SSS ...", part 0 is "[" and parts 1
                // and 2 are the date and time read by the parse below.
                String[] bufferParts = logBuff.split(" ");

                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd H:mm:ss.SSS");
                    Date logDate = format.parse(bufferParts[1] + " " + bufferParts[2]);
                    long parsedTime = logDate.getTime();

                    // Entries older than createdTimeMillis are skipped. logBuff is not cleared on
                    // this path, so further lines of the same entry land on it and are skipped
                    // too, until the next header replaces it. If parsing fails, for example on a
                    // line with no header before it, the entry is kept.
                    if (parsedTime < ObrolioLauncherApplication.createdTimeMillis)
                        continue;

                } catch (Exception ex) {

                }

                if (isAllowedMessage(logBuff))
                    log.append(logBuff);

                // Cleared after each message line, so only the first line after a header carries
                // it; later lines of a multi-line message are emitted alone with a leading space.
                logBuff = "";
            }

            return log.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(bufferedReader);
            if (process != null) {
                process.destroy();
            }
        }

        // Reached only after an IOException, so callers get null rather than partial output.
        return null;
    }

    private static boolean isAllowedMessage(String message) {

        for (String restrictedMessage : excludedMessages) {
            if (message.contains(restrictedMessage)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Deletes every raw .hprof file. Then, while more than four files of any kind remain, it
     * deletes the oldest by modification time and lists the folder again. createHeapDump runs this
     * before adding its new zip, so up to five can exist afterwards.
     */
    private static void pruneHeapDumps() {
        StorageFolder heapDumpsFolder = AppDirectories.INSTANCE.getHeapDumpsFolder();

        File dumpsDir = heapDumpsFolder;

        File[] rawDumps = dumpsDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getAbsolutePath().endsWith(".hprof");
            }
        });

        for (File rawDump : rawDumps) {
            rawDump.delete();
        }

        File[] existingDumps = dumpsDir.listFiles();

        //max 4 dumps
        while (existingDumps.length > 4) {
            Arrays.sort(existingDumps, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    File f1 = (File)o1;
                    File f2 = (File)o2;
                    return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
                }
            });

            existingDumps[0].delete();

            existingDumps = dumpsDir.listFiles();
        }
    }
    public static void loadMaxSize(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to the same default of 200 as the field.
        maxSize = prefs.getLong("logFileSize", 200);

    }

    public static void saveMaxSize(Context context, long ms) {
        maxSize = ms;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("logFileSize", ms);
        // commit writes synchronously. The in-memory value already changed above and takes effect
        // at the thread's next threshold check.
        edit.commit();
    }

    public static void start() {
        // A live thread is left running as is, while MemoryLogger is started on every call.
        if (logThread == null || !logThread.isAlive()) {
            startLogcatThread();
            AppLogger.log(AppLogger.LogGroup.OTHER, tag, "System log STARTED!");
        }

        MemoryLogger.INSTANCE.start();
    }

    private static void startLogcatThread() {

        clearDebugFiles();

        logThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Process process = null;
                BufferedReader bufferedReader = null;
                try {

                    // getLogFile may archive an oversized existing log before this thread starts
                    // appending.
                    File log = getLogFile();
                    AppLogger.log(AppLogger.LogGroup.HARDWARE_INFO, getTag(), DeviceInfo.buildDeviceInfo(ObrolioLauncherApplication.getInstance().getApplicationContext()));
                    AppLogger.log(AppLogger.LogGroup.APKINFO, getTag(), DeviceInfo.buildAppInfo(ObrolioLauncherApplication.getInstance().getApplicationContext()));

                    ArrayList<String> commandArray = new ArrayList<String>();

                    commandArray.add("logcat");
                    commandArray.add("-v");
                    commandArray.add("long");

                    // Unlike dumpLogcat, there is no -d here: logcat keeps streaming, so readLine
                    // blocks until new output arrives or the process is destroyed.
                    process = Runtime.getRuntime().exec(commandArray.toArray(new String[0]));
                    logProcess = process;

                    bufferedReader = new BufferedReader(
                            new InputStreamReader(process.getInputStream()));

                    // Opens in append mode, so a restart continues an existing system.log.
                    FileOutputStream outputStream = new FileOutputStream(log, true);
                    writer = new OutputStreamWriter(outputStream);

                    String tempBuff;
                    String logBuff = "";
                    while ((tempBuff = bufferedReader.readLine()) != null) {

                        // The low-memory check runs once for every logcat line read.
                        checkLowMemory();

                        // Before each line, reopens the output if system.log was deleted, for
                        // example by archiveLog. It also reopens when the file reaches the size
                        // threshold, in which case getLogFile archives it first.
                        if (!log.exists()) {
                            writer.close();
                            log = getLogFile();
                            outputStream = new FileOutputStream(log, true);
                            writer = new OutputStreamWriter(outputStream);
                            AppLogger.log(AppLogger.LogGroup.INFO, getTag(), AppInfo.buildApplicationInfo());
                        }
                        else if (log.length() >= getSizeThreshold()) {
                            writer.close();
                            log = getLogFile();
                            outputStream = new FileOutputStream(log, true);
                            writer = new OutputStreamWriter(outputStream);
                            AppLogger.log(AppLogger.LogGroup.INFO, getTag(), AppInfo.buildApplicationInfo());
                        }

                        if (tempBuff.equals("")) continue;

                        if (tempBuff.startsWith("[")) {
                            tempBuff = tempBuff.replaceFirst("\\[ ", "[ " + Calendar.getInstance().get(Calendar.YEAR) + "-");
                        }

                        // header line of a long-format entry, the message follows on the next lines
                        if (tempBuff.startsWith("[") && tempBuff.endsWith("]")) {
                            logBuff = tempBuff.replace("\n", " ");
                            continue;
                        }

                        logBuff += (" " + tempBuff.replace("\n", "") + "\n");

                        String[] bufferParts = logBuff.split(" ");

                        try {
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd H:mm:ss.SSS");
                            Date logDate = format.parse(bufferParts[1] + " " + bufferParts[2]);
                            long parsedTime = logDate.getTime();
                            // Same date filter as dumpLogcat: a skipped entry keeps its buffer
                            // until the next header.
                            if (parsedTime < ObrolioLauncherApplication.createdTimeMillis)
                                continue;
                        } catch (Exception ex) {

                        }

                        if (isLoggable(logBuff)){
                            writer.write(logBuff);
                        }

                        // Flushed after every message line, even one that was filtered out, so the
                        // file stays current if the process dies.
                        writer.flush();

                        logBuff = "";
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(bufferedReader);
                    IOUtils.closeQuietly(writer);
                    if (process != null) {
                        process.destroy();
                    }
                }

                // Runs after cleanup, whether the loop ended at end of stream or by an exception.
                try {
                    AppLogger.log(AppLogger.LogGroup.OTHER, getTag(), "System log STOPPED!");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        logThread.start();

    }

    /**
     * Interrupting the thread does not unblock readLine on the process stream. Destroying
     * logProcess closes that stream, so the loop ends and the finally block cleans up.
     */
    public static void stop() {
        AppLogger.log(AppLogger.LogGroup.OTHER, tag, "System log INTERRUPTED!");
        if (logThread != null) {
            logThread.interrupt();
        }
        Process process = logProcess;
        if (process != null) {
            process.destroy();
        }
    }



}
