package app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import app.storage.AppDirectories;
import app.storage.FileHelper;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.layout.LayoutTestSupport;
import com.obrolio.widgets.GnLogSender;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Log groups switched on and off, persisted, and written to the system log file. */
@RunWith(RobolectricTestRunner.class)
public class LoggingJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void logGroupsSwitchAndPersist() {
        AppLogger.clearPersistedGroups(app);
        // Nothing stored yet: loading turns on ALL and stores it.
        AppLogger.loadPersistedGroups(app);
        assertTrue(AppLogger.isEnabled(AppLogger.LogGroup.ACTION));

        AppLogger.disableGroups(app, AppLogger.LogGroup.ALL);
        AppLogger.enableGroups(app, AppLogger.LogGroup.SERVICE, AppLogger.LogGroup.DATABASE);
        assertTrue(AppLogger.isEnabled(AppLogger.LogGroup.SERVICE));
        assertFalse(AppLogger.isEnabled(AppLogger.LogGroup.ACTION));

        String stored = PreferenceManager.getDefaultSharedPreferences(app).getString("loggingGroups", null);
        assertEquals(new HashSet<>(Arrays.asList("SERVICE", "DATABASE")), new HashSet<>(Arrays.asList(stored.split(","))));
        // Unknown names in the stored list are skipped.
        assertEquals(null, AppLogger.LogGroup.parse("NO_SUCH_GROUP"));
    }

    @Test
    public void systemLogFileRecordsEnabledGroupsOnly() throws Exception {
        // The logcat stand-in (stubs/bin/logcat) reads what ShadowLog writes to this file.
        String source = System.getenv("OBROLIO_LOGCAT_SOURCE");
        File logcatSource = new File(source != null ? source : System.getProperty("java.io.tmpdir") + "/obrolio-robolectric.log");
        ShadowLog.stream = new PrintStream(new FileOutputStream(logcatSource, true), true);

        AppLogger.disableGroups(app, AppLogger.LogGroup.ALL);
        AppLogger.enableGroups(app, AppLogger.LogGroup.SERVICE, AppLogger.LogGroup.OTHER);
        SystemLog.start();
        Thread.sleep(1500);  // logcat follows new lines only

        String id = Long.toString(System.nanoTime());
        AppLogger.log(AppLogger.LogGroup.SERVICE, "LoggingJobsTest", "service line " + id);
        AppLogger.log(AppLogger.LogGroup.ACTION, "LoggingJobsTest", "action line " + id);

        File logFile = AppDirectories.INSTANCE.getDebugFolder().childFile("system.log");
        String text = "";
        for (int i = 0; i < 50 && !text.contains("service line " + id); i++) {
            Thread.sleep(200);
            text = logFile.exists() ? new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8) : "";
        }
        assertTrue("system.log: " + text, text.contains("SERVICE:service line " + id));
        assertFalse(text.contains("action line " + id));

        // Archiving zips the file away and the next capture starts a new one.
        SystemLog.archiveLog();
        assertFalse(logFile.exists());
        File[] archives = SystemLog.listLogArchives();
        assertNotNull(archives);
        assertTrue(archives.length >= 1);
        SystemLog.stop();
    }

    /** The log sender zips the debug folder off the screen's thread, then offers the zip to a mail app. */
    @Test
    public void logSenderMailsTheZippedDebugFolder() throws Exception {
        LayoutActivity activity = LayoutTestSupport.startProgram();
        Files.write(AppDirectories.INSTANCE.getDebugFolder().childFile("note.log").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        new GnLogSender(activity).performClick();
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertTrue(LayoutTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals(1, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void zippedDebugFolderKeepsSameNamedFilesApart() throws Exception {
        File debug = AppDirectories.INSTANCE.getDebugFolder();
        File reports = new File(debug, "crashReports");
        reports.mkdirs();
        Files.write(new File(debug, "report.log").toPath(), "top".getBytes());
        Files.write(new File(reports, "report.log").toPath(), "crash".getBytes());

        try (ZipFile zip = new ZipFile(FileHelper.INSTANCE.zipFile(debug))) {
            assertTrue(zip.stream().map(ZipEntry::getName).collect(Collectors.toSet())
                    .containsAll(Arrays.asList("debug/report.log", "debug/crashReports/report.log")));
        }
    }

    @Test
    public void heapDumpWithoutADumpFileFails() throws Exception {
        // This host writes no .hprof, so there is nothing to zip and the caller is told.
        try {
            SystemLog.createHeapDump();
            fail("an archive of a missing dump");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void trafficSizesAndLogFileSpaceRules() {
        assertEquals("512 B", TrafficLogger.formatBytes(512));
        assertEquals(String.format("%.2f %cB", 1.5, 'K'), TrafficLogger.formatBytes(1536));
        assertEquals(String.format("%.2f %cB", -1.5, 'K'), TrafficLogger.formatBytes(-1536));
        assertEquals(String.format("%.2f %cB", 2.0, 'M'), TrafficLogger.formatBytes(2L * 1024 * 1024));
        // With the default size of 200 the limit is 102,400,000 bytes, for the file and for free space.
        assertEquals(200, SystemLog.getMaxSize());
        assertTrue(SystemLog.hasSpaceFor(200_000_000L, 1_000L));
        assertFalse(SystemLog.hasSpaceFor(200_000_000L, 150_000_000L));
        assertFalse(SystemLog.hasSpaceFor(50_000_000L, 1_000L));
    }
}
