/*
 * Filters log lines by group and sends them to LogCat. A static set of enabled LogGroups, saved as
 * comma-separated constant names under "loggingGroups" in the default SharedPreferences, decides
 * what passes. logInternal is the common sink for log, info, exception and the action, event and
 * field formatters; logError writes directly at error level after the same group check. When no
 * groups are stored, loading enables ALL, which lets every group through. Instances only map
 * Android priorities to groups and load the stored groups for their context.
 */
package app.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obrolio.activities.LayoutActivity;

import app.actionmodel.Action2;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Iterator;

public class AppLogger
{
    /**
     * Context of an instance logger (the location services keep one); its groups are loaded by
     * initialize.
     */
    private Context context;

    public AppLogger(Context context)
    {
        this.context = context;
    }

    /**
     * Loads the persisted groups for this logger's context.
     */
    public void initialize()
    {
        if (context != null)
            loadPersistedGroups(context);
    }

    /**
     * Same as initialize.
     */
    public void init()
    {
        initialize();
    }

    /**
     * Logs at an android.util.Log priority: ERROR and above under EXCEPTION, the rest under SERVICE.
     */
    public void log(int priority, String tag, String msg)
    {
        // For example, Log.ERROR (6) and Log.ASSERT (7) go to EXCEPTION, and Log.WARN or Log.INFO
        // go to SERVICE.
        logInternal(priority >= Log.ERROR ? LogGroup.EXCEPTION : LogGroup.SERVICE, tag, msg, null);
    }

    /**
     * Each code is written before the message as "code:"; enabling ALL passes every group in
     * isEnabled.
     */
    public static enum LogGroup
    {
        ALL(""),
        EXCEPTION("EXCEPTION"),

        ACTION("ACTION"),
        PARSING("PARSING"),
        SPEED("SPEED"),
        REPLICATION("REPLICATION"),
        DATABASE("DATABASE"),
        OTHER("OTHER"),
        MEMORY("MEMORY"),
        ACTIVITY("ACTIVITY"),
        TRAFFIC("TRAFFIC"),
        GNVALUE("GNVALUE"),
        CONNECTION("CONNECTION"),
        SERVICE("SERVICE"),
        INFO("INFO"),
        
        HARDWARE_INFO("HARDWARE_INFO_B4Bx3cB0"),
        APKINFO("APKINFO_s4x183gL"),
        SESSION_TREE("SESSION_TREE_cIBbh2Ot"),
        MEMORY_INFO("MEMORY_INFO_armswt4a"),
        APPLICATION_LIFECYCLE("APPLICATION_LIFECYCLE_8csycty2"),
        STYLE_TREE("STYLE_TREE_21fgdf23");

        private final String code;

        /**
         * Matches the upper-cased text against constant names, not codes: "speed" gives SPEED.
         * Unknown or null input prints a stack trace and returns null.
         */
        public static LogGroup parse(String group)
        {
            try
            {
                return valueOf(group.toUpperCase());
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Returns the constant name, which is what savePersistedGroups stores and parse reads
         * back.
         */
        public String getGroupName()
        {
            return name();
        }

        public String getCode()
        {
            return code;
        }

        private LogGroup(String code)
        {
            this.code = code;
        }

    }

    /**
     * The code is the first "||" field of action, event and empty-event lines.
     */
    public static enum EventPhase
    {
        START("S"),
        END("E"),
        SESSION("X"),
        IP("IP"),
        OP("OP"),
        ATTRIBUTE("ATTRIBUTE");

        private final String code;

        public String getCode()
        {
            return code;
        }

        private EventPhase(String code)
        {
            this.code = code;
        }
    }

    /**
     * Put between the group code and every message on all paths.
     */
    public static String logPrefix = "";
    /**
     * Every access goes through synchronized static methods on the class lock; savePersistedGroups
     * is only called from synchronized methods.
     */
    private static HashSet enabledGroups = new HashSet();

    /**
     * Until the next loadPersistedGroups call, which enables ALL because the key is then missing,
     * no group passes isEnabled.
     */
    public static synchronized void clearPersistedGroups(Context context)
    {
        enabledGroups.clear();
        
        SharedPreferences sharedPref = 
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("loggingGroups");
        editor.commit();
    }

    /**
     * Removing a single group has no visible effect while ALL stays enabled, because isEnabled
     * checks ALL first.
     */
    public static synchronized void disableGroups(Context context, LogGroup... logGroups) {
        if (logGroups != null) {
          for (LogGroup logGroup : logGroups) {
                enabledGroups.remove(logGroup);
          }
        }
        savePersistedGroups(context);
    }

    public static synchronized void enableGroups(Context context, LogGroup... logGroups) {
        if (logGroups != null) {
          for (LogGroup logGroup : logGroups) {
                enabledGroups.add(logGroup);
          }
        }
        savePersistedGroups(context);
    }

    public static synchronized boolean isEnabled(LogGroup logGroup) {
        if (enabledGroups.contains(LogGroup.ALL))
           return true;

        if (enabledGroups.contains(logGroup))
           return true;

        return false;
    }

    /**
     * Adds to the groups already in memory without clearing them. A stored empty string splits to
     * [""], which is skipped, so no group is enabled; this differs from a missing key, which
     * enables ALL.
     */
    public static synchronized void loadPersistedGroups(Context context)
    {
        SharedPreferences sharedPref = 
                PreferenceManager.getDefaultSharedPreferences(context);
        String storedGroups = sharedPref.getString("loggingGroups", null);
        if(storedGroups != null)
        {
            String groupNames[] = storedGroups.split(",");
            for (int i = 0; i < groupNames.length; i++)
            {
                String groupName = groupNames[i];
                try
                {
                    if(!groupName.equals(""))
                    {
                        LogGroup grp = LogGroup.parse(groupName);
                        if(grp != null)
                            enabledGroups.add(grp);
                    }
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
            }
        } else
        {
            // This also writes "ALL" back, so later loads parse it from storage.
            enableGroups(context, new LogGroup[] {
                LogGroup.ALL
            });
        }
    }

    private static void savePersistedGroups(Context context)
    {
        String groups = "";
        LogGroup group;
        // Builds "A,B," and then drops the trailing comma; the order follows HashSet iteration and
        // is not fixed.
        for(Iterator iterator = enabledGroups.iterator(); iterator.hasNext(); groups = (new StringBuilder(String.valueOf(groups))).append(group.getGroupName()).append(",").toString())
            group = (LogGroup)iterator.next();

        if(groups.length() > 0)
            groups = groups.substring(0, groups.length() - 1);
        
        SharedPreferences sharedPref = 
            PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("loggingGroups", groups);
        editor.commit();
    }

    public static void log(LogGroup logGroup, String tag, String msg)
    {
        logInternal(logGroup, tag, msg, null);
    }
    
    private static synchronized void logInternal(LogGroup logGroup, String tag, String msg, Throwable throwable) {
        // Runs on every call, even when the group is disabled.
        SystemLog.start();
        if (isEnabled(logGroup))
        {
           // Writes two error lines, and the stack trace is flattened to one line by turning
           // newlines into spaces.
           if (throwable != null) {
              Log.e(tag, logGroup.getCode() + ":" + logPrefix + msg);
              Log.e(tag, logGroup.getCode() + ":" + logPrefix + Log.getStackTraceString(throwable).replace("\n", " "));
           } else {
              final String toLog = logGroup.getCode() + ":" + logPrefix;
              //Lines longer than 4000 characters are not sent to LogCat.
              if ((toLog + msg).length() > 4000) {
                  Log.i(tag, toLog + " Line omitted from LogCat. Message length: " + msg.length() + ". Starts with (first 200 chars): " + (toLog + msg).substring(0, 200) + " ... ");
                  try {
                      // The full line goes to SystemLog.writer with a millisecond timestamp. The
                      // flush is tried separately, so a failed write still attempts it.
                      if (SystemLog.writer != null) {
                          String time = "[ " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(System.currentTimeMillis()) + " " + tag + " ] ";
                          SystemLog.writer.write(time + "Line in log that skipped LogCat. Message length: " + msg.length() + " ::: "+ (toLog + msg) + "\n");
                      }
                  } catch (Exception e) {
                      e.printStackTrace();
                  }
                  try {
                      if (SystemLog.writer != null) {
                         SystemLog.writer.flush();
                      }
                  } catch (Exception e) {
                      e.printStackTrace();
                  }
              } else if (logGroup == LogGroup.EXCEPTION) {
                  Log.e(tag, toLog + msg);
              } else {
                  Log.i(tag, toLog + msg);
              }
           }
        }
    }

    /**
     * Writes the line at error level when the group is enabled.
     */
    public static void logError(LogGroup logGroup, String tag, String msg)
    {
        // Skips logInternal, so there is no length check, no SystemLog.start call and no class
        // lock.
        if (isEnabled(logGroup))
            Log.e(tag, logGroup.getCode() + ":" + logPrefix + msg);
    }

    public static void info(String tag, String msg) {
        logInternal(LogGroup.OTHER, tag, msg, null);
    }
    
    public static void exception(String tag, Throwable exception) {
        // A null message is replaced by "EXCEPTION"; the stack trace still comes from the
        // throwable.
        logInternal(LogGroup.EXCEPTION, tag, exception.getMessage() != null ? exception.getMessage() : "EXCEPTION", exception);
    }

    /**
     * Needs LayoutActivity.currentInstance to be non-null. parentId is taken from the first parent
     * action, or else 0. The output is blanked for END. The user name appears only for
     * "gn:act_toLayoutClick". A failing screen lookup leaves the views field empty. Example:
     * "S||12||0||ev1||home||||gn:act_open||out".
     */
    public static void logAction(String tag, EventPhase logEventPhase, LogGroup logGroup, String eventId, Action2 action)
    {
        Long parentId = 0L;
        if (action.getParentActions() != null && !action.getParentActions().isEmpty())
            parentId = action.getParentActions().get(0).getId();
        
        String outputValue = action.getOutputValue();
        if (logEventPhase == EventPhase.END)
            outputValue = "";

        String userName = "null";
        if(LayoutActivity.currentInstance.agUser != null)
        {
            userName = LayoutActivity.currentInstance.agUser.getUserName();
        }

        String views = "";
        if (LayoutActivity.currentInstance.viewPager != null) {
            try {
                views = LayoutActivity.currentInstance.viewPager.getCurrentScreenId();
            }
            catch (Exception e)
            {
            }
        }

        String logInfo = logEventPhase.getCode() + "||" +
                         action.getId() + "||" +
                         parentId + "||" +
                         eventId + "||" +
                         views + "||" +
                         (action.getName().equals("gn:act_toLayoutClick") ? userName  : "") + "||" +
                         action.getName() + "||" +
                         outputValue;
        // Lines of 4000 or more characters keep their first 400 characters plus " ...omitted.", so
        // they fit under logInternal's 4000-character limit.
        if (logInfo.length() >= 4000) { //shorten long lines so that they show in Log
           logInfo = logInfo.substring(0, 400) + " ...omitted.";
        }

        log(logGroup, tag, logInfo);
    }

    public static void logEvent(String tag, EventPhase logEventPhase, LogGroup logGroup, Action2 action, String eventId , String outputValue) {
        // Newlines are removed from the output value, and a null value is appended as "null".
        String logInfo = logEventPhase.getCode() + "||" +
                         action.getId() + "||" +
                         eventId + "||" +
                         (outputValue != null ? outputValue.replace("\n", "") : outputValue);
        if (logInfo.length() >= 4000) { //shorten long lines so that they show in Log
           logInfo = logInfo.substring(0, 400) + " ...omitted.";
        }

        log(logGroup, tag, logInfo);
    }

    public static void logEmptyEvent(String tag, EventPhase logEventPhase, LogGroup logGroup) {
        String logInfo;
        // The Action2 is created only for its id; the name and value set on it do not appear in
        // the line, which has the form "phase||id||0".
        Action2 action = new Action2();
        action.setName("__");
        action.setValue("__");

        logInfo = logEventPhase.getCode() + "||" + action.getId() + "||" + 0;

        if (logInfo.length() >= 4000) { //shorten long lines so that they show in Log
           logInfo = logInfo.substring(0, 400) + " ...omitted.";
        }

        log(logGroup, tag, logInfo);
    }

    public static void logFields(String tag, LogGroup logGroup, EventPhase logEventPhase, String event, String sessionId, String queueCount, String info, String operationCount, String threadId, String threadName)
    {
        StringBuilder logInfo = new StringBuilder();
        // Appends the enum name, for example "START", not its code "S". A null event falls back to
        // the current activity's title.
        logInfo.append(logEventPhase).append("||");
        if (event == null) {
           logInfo.append(LayoutActivity.currentInstance.currentTitle);
        } else {
            logInfo.append(event);
        }
        logInfo.append("||")
               .append(sessionId) .append("||")
               .append(queueCount).append("||")
               .append(info)      .append("||")
               .append(operationCount).append("||")
               .append(threadId)  .append("||")
               .append(threadName);

        log(logGroup, tag, logInfo.toString());
    }
}
