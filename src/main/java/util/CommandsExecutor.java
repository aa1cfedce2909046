package util;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.UnsavedRevision;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.entities.Command;
import com.obrolio.entities.ExecutedCommandReport;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.GnLogin;

import app.auth.DeviceSerial;
import app.database.schema.ExecutedCommandDao;
import app.lanrinex.ViewQueryExecutor;
import app.log.AppLogger;
import app.log.SystemLog;
import app.storage.AppDirectories;
import app.storage.FileHelper;
import app.util2.DeviceInfo;
import app.util2.FileUtils2;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the device commands that the server replicates into the "system" database (pulled by
 * replicatorPullCommands and replicatorPullExecuteCommands*). A command runs once per revision, on
 * the event it names ("LOGIN", "APPSTART"), while it is active and valid, and only on the device
 * and for the user it names, if it names one. Each run leaves an ExecutedCommandReport document in
 * the system database, which replicatorPushPreparedCommands pushes back to the server.
 */
public class CommandsExecutor {

    private static final String TAG = CommandsExecutor.class.getName();

    public void runCommands(String eventType) {
        try {
            ExecutedCommandDao.deleteOldCommands();
            Database system = StorageManager.getInstance().getDatabases().openDatabase("system");
            for (Command command : loadCommands(system)) {
                if (!isDue(command, eventType)) {
                    continue;
                }
                AppLogger.log(AppLogger.LogGroup.INFO, TAG, "runCommands(" + eventType + "): " + command.getSuperCommandName());
                saveReport(system, command, execute(command));
                ExecutedCommandDao.insertCommand(command);
            }
        } catch (Exception e) {
            AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "runCommands(" + eventType + "): " + e);
        }
    }

    /** The documents of the system database that carry a command and its event type. */
    private List<Command> loadCommands(Database system) throws Exception {
        List<Command> commands = new ArrayList<>();
        Query query = system.createAllDocumentsQuery();
        QueryEnumerator rows = query.run();
        while (rows.hasNext()) {
            QueryRow row = rows.next();
            Map<String, Object> properties = row.getDocument().getProperties();
            if (properties == null || !properties.containsKey("eventType") || !properties.containsKey("command")
                    || properties.get("$appId") == null || properties.get("$tableId") == null) {
                continue;
            }
            DtRow values = ViewQueryExecutor.toRow(properties, null);
            if (values != null) {
                Command command = new Command();
                command.putAll(values);
                commands.add(command);
            }
        }
        return commands;
    }

    private boolean isDue(Command command, String eventType) {
        long now = System.currentTimeMillis();
        if (!command.isActive() || now < command.getValidFrom() || now > command.getValidUntil()) {
            return false;
        }
        if (command.getEventType() == null || !command.getEventType().equalsIgnoreCase(eventType)) {
            return false;
        }
        if (!isEmpty(command.getDeviceSerialNumber()) && !command.getDeviceSerialNumber().equals(DeviceSerial.getSerial())) {
            return false;
        }
        AgUserAndroid user = GnLogin.loggedInUser;
        if (!isEmpty(command.getUserName()) && (user == null || !command.getUserName().equalsIgnoreCase(user.getUserName()))) {
            return false;
        }
        if ("WIFI".equalsIgnoreCase(command.getNetworkType()) && !DeviceInfo.isWifiConnected()) {
            return false;
        }
        return !ExecutedCommandDao.isExecuted(command);
    }

    /**
     * The diagnostics the settings screen offers as promo codes, run for the server: the app
     * database, the directory tree, a heap dump and the log files. Returns the files to attach;
     * the result text goes into the report.
     */
    private ExecutedCommandReport execute(Command command) {
        ExecutedCommandReport report = new ExecutedCommandReport();
        List<File> files = new ArrayList<>();
        String name = command.getSuperCommandName();
        try {
            if ("getDatabase".equals(name)) {
                files.add(FileUtils2.exportDatabase(null, true));
            } else if ("getDirectoryTree".equals(name)) {
                File tree = AppDirectories.INSTANCE.getCommandFolder().resolve("directoryTree.txt");
                files.add(FileHelper.INSTANCE.writeString(tree, FileHelper.INSTANCE.listTree(AppDirectories.INSTANCE.getBaseFolder(), 0)));
            } else if ("heapdump".equals(name)) {
                files.add(SystemLog.createHeapDump());
            } else if ("logs".equals(name)) {
                File[] archives = SystemLog.listLogArchives();
                if (archives != null) {
                    for (File archive : archives) files.add(archive);
                }
                files.add(AppDirectories.INSTANCE.getDebugFolder().childFile("system.log"));
            } else {
                report.setResult("UNKNOWN COMMAND: " + name);
            }
            if (report.get("result") == null) {
                report.setResult("OK");
            }
        } catch (Exception e) {
            report.setResult("ERROR: " + e);
        }
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (File file : files) {
            if (file != null && file.exists()) {
                Map<String, Object> attachment = new HashMap<>();
                attachment.put("name", file.getName());
                attachment.put("path", file.getAbsolutePath());
                attachment.put("size", file.length());
                attachments.add(attachment);
            }
        }
        report.setAttachment(attachments);
        report.setCommandId(command.getSuperCommandId(), name);
        report.setCompanyName(command.getCompanyName());
        report.setDeviceSerialNumber(DeviceSerial.getSerial());
        report.setUserName(GnLogin.loggedInUser != null ? GnLogin.loggedInUser.getUserName() : command.getUserName());
        report.setTimestamp(System.currentTimeMillis());
        return report;
    }

    /** The report as a new document of the system database, its files as attachments. */
    private void saveReport(Database system, Command command, ExecutedCommandReport report) throws Exception {
        Document document = system.createDocument();
        UnsavedRevision revision = document.createRevision();
        Map<String, Object> properties = new HashMap<>(report);
        properties.put("executedCommand", command.getDocumentId());
        revision.setUserProperties(properties);
        for (Object o : (List) report.get("attachment")) {
            Map attachment = (Map) o;
            revision.setAttachment((String) attachment.get("name"), "application/octet-stream",
                    new FileInputStream((String) attachment.get("path")));
        }
        revision.save();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
