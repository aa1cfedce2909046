/*
 * Settings screen loaded from R.xml.systemlog_pref that shows one check box per AppLogger.LogGroup
 * and an editable maximum log file size. onCreate finds each preference by key once super.onCreate
 * has inflated the XML, sets titles from ResourceManager strings or group names, and attaches
 * listeners. It then copies the logger's current state into the widgets through updateValues.
 * Toggling a box enables or disables that group in AppLogger and re-reads every box, and while ALL
 * is checked the fourteen group boxes are disabled. A new size entered in the field is parsed as a
 * long and saved through SystemLog.saveMaxSize.
 */
package app.ui.settings;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceFragmentCompat;

import com.obrolio.R;
import com.obrolio.storage.StorageManager;

import app.log.AppLogger;
import app.log.SystemLog;
import app.resources.cache.ResourceManager;
import app.util2.PreferenceUtils;

public class SystemLogSettingsFragment extends PreferenceFragmentCompat {

    /**
     * Tag passed to AppLogger.log when the fragment is created.
     */
    private final static String TAG = "SystemLogSettingsFragment";

    /**
     * Filled in by onCreate and null before it runs, so updateValues and both listeners must only
     * be called after onCreate has assigned every field.
     */
    PreferenceScreen screen;
    PreferenceCategory systemLogCategory;
    PreferenceCategory systemLogTagsCategory;

    /**
     * The ALL box; when it is checked, the group boxes below it are disabled.
     */
    CheckBoxPreference allCheckBox;
    CheckBoxPreference exceptionCheckBox;
    CheckBoxPreference actionCheckBox;
    CheckBoxPreference parsingCheckBox;
    CheckBoxPreference speedCheckBox;
    CheckBoxPreference replicationCheckBox;
    CheckBoxPreference databaseCheckBox;
    CheckBoxPreference otherCheckBox;
    CheckBoxPreference memoryCheckBox;
    CheckBoxPreference activityCheckBox;
    CheckBoxPreference trafficCheckBox;
    CheckBoxPreference gnValueCheckBox;
    CheckBoxPreference connectionCheckBox;
    CheckBoxPreference serviceCheckBox;
    CheckBoxPreference infoCheckBox;

    /**
     * The size field; LogFileSizeClickListener checks the clicked preference against this exact
     * object.
     */
    EditTextPreference logFileSizePref;

    /**
     * Shared by every check box. The string from preference.getTitle() picks the group through
     * LogGroup.parse and is compared with "ALL", so each box must give a string parse accepts.
     */
    class LogLevelChangeListener implements Preference.OnPreferenceChangeListener {

        /**
         * Receives the proposed checked state before the check box stores it; the box keeps the
         * new state only if this returns true.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object objValue) {
            // Check boxes pass a Boolean, and the cast plus unboxing rely on that.
            boolean value = (Boolean)objValue;
            // The group is recovered from the box's title, which onCreate set from
            // LogGroup.getGroupName, so the title and the group are tied together.
            if(value)
                AppLogger.enableGroups(StorageManager.getInstance().getContext(), AppLogger.LogGroup.parse(preference.getTitle().toString()));
            else
                AppLogger.disableGroups(StorageManager.getInstance().getContext(), AppLogger.LogGroup.parse(preference.getTitle().toString()));

            // Re-reads every box from AppLogger.isEnabled, so all boxes show the logger's state
            // after the change and not just the clicked box's new value.
            refreshValues(SystemLogSettingsFragment.this);
            // Case-sensitive. The group boxes receive the negation of ALL through setEnabled, matching the
            // block at the end of onCreate; keep both lists in step.
            if(preference.getTitle().toString().equals("ALL"))
            {
                exceptionCheckBox.setEnabled(!value);
                actionCheckBox.setEnabled(!value);
                parsingCheckBox.setEnabled(!value);
                speedCheckBox.setEnabled(!value);
                replicationCheckBox.setEnabled(!value);
                databaseCheckBox.setEnabled(!value);
                otherCheckBox.setEnabled(!value);
                memoryCheckBox.setEnabled(!value);
                activityCheckBox.setEnabled(!value);
                trafficCheckBox.setEnabled(!value);
                gnValueCheckBox.setEnabled(!value);
                connectionCheckBox.setEnabled(!value);
                serviceCheckBox.setEnabled(!value);
                infoCheckBox.setEnabled(!value);
            }
            // Accepting the change lets the framework store the new checked state of the clicked
            // box.
            return true;
        }
    }

    /**
     * Attached to the size field in onCreate. On each click it loads the stored text into the
     * field and installs the change listener that parses and saves the size, so that listener is
     * in place before the dialog submits a value.
     */
    class LogFileSizeClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Any other preference skips the block and only gets the false result.
            if(logFileSizePref != null && preference == logFileSizePref)
            {
                // The stored PREF_KEY_LOG_FILE_SIZE string is passed to setText, or "" when none is
                // stored.
                logFileSizePref.setText(PreferenceUtils.getString("PREF_KEY_LOG_FILE_SIZE", ""));
                // Each click installs a new anonymous listener, which replaces the previous one.
                logFileSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        try {
                            // Entering "2048" saves 2048L and accepts the edit; "abc" or an empty
                            // entry makes parseLong throw NumberFormatException, the catch returns
                            // false, and the field keeps its previous text.
                            SystemLog.saveMaxSize(StorageManager.getInstance().getContext(), Long.parseLong((String)o));
                            return true;
                        } catch (Exception e) {
                            // The catch also covers exceptions thrown by saveMaxSize, so any
                            // failure rejects the edit instead of propagating.
                            e.printStackTrace();
                            return false;
                        }
                    }
                });
            }
            // Returns false for every click, reporting it as not consumed.
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Keeps the view the superclass builds and only paints its root background with a fixed
        // color parsed from a hex string.
        View result = super.onCreateView(inflater, container, savedInstanceState);

        result.setBackgroundColor(Color.parseColor("#2E2E2E"));
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // PreferenceFragmentCompat.onCreate calls onCreatePreferences, which inflates
        // systemlog_pref, so every findPreference below depends on this call coming first.
        super.onCreate(savedInstanceState);

        // Logged under the ACTIVITY group, so the entry depends on that group being enabled in
        // AppLogger.
        AppLogger.log(AppLogger.LogGroup.ACTIVITY, TAG, "onCreate()");

        // Each key must exist in systemlog_pref with the type named in the cast, because the
        // result is cast and used directly.
        @SuppressWarnings("deprecation")
        PreferenceScreen screenPref = (PreferenceScreen)findPreference("PREF_KEY_SCREEN");
        screen = screenPref;

        @SuppressWarnings("deprecation")
        PreferenceCategory loggingCatPref = (PreferenceCategory)findPreference("PREF_KEY_CATEGORY_SYSTEM_LOG");
        systemLogCategory = loggingCatPref;
        // Category titles come from ResourceManager app strings instead of the XML.
        systemLogCategory.setTitle(ResourceManager.getInstance().getStringForApp(
                "@string/$inSettingsCategorySystemLogTitle"));

        @SuppressWarnings("deprecation")
        PreferenceCategory loggingTagsCatPref = (PreferenceCategory)findPreference("PREF_KEY_CATEGORY_SYSTEM_LOG_TAGS");
        systemLogTagsCategory = loggingTagsCatPref;
        systemLogTagsCategory.setTitle(ResourceManager.getInstance().getStringForApp(
                "@string/$inSettingsCategorySystemLogTagsTitle"));

        @SuppressWarnings("deprecation")
        EditTextPreference logFileSizeEditTextPreference = (EditTextPreference) findPreference("PREF_KEY_LOG_FILE_SIZE");
        logFileSizePref = logFileSizeEditTextPreference;
        // All of the size field's texts, including the dialog's and its two button labels, come
        // from ResourceManager.
        logFileSizePref.setTitle(
                ResourceManager.getInstance().getStringForApp("@string/$inSettingsLogfileSizeTitle"));
        logFileSizePref.setSummary(
                ResourceManager.getInstance().getStringForApp("@string/$inSettingsLogfileSizeSubtitle"));
        logFileSizePref.setDialogTitle(
                ResourceManager.getInstance().getStringForApp("@string/$inSettingsLogfileSizeDialogTitle"));
        logFileSizePref.setDialogMessage(
                ResourceManager.getInstance().getStringForApp("@string/$inSettingsLogfileSizeDialogMessage"));
        logFileSizePref.setPositiveButtonText(
                ResourceManager.getInstance().getStringForApp("@string/$inSettingsLogfileSizeButtonSet"));
        logFileSizePref.setNegativeButtonText(
                ResourceManager.getInstance().getStringForApp("@string/$inSettingsLogfileSizeButtonCancel"));
        // Only the click listener is set here; the change listener that saves the size is added by
        // that click listener.
        logFileSizePref.setOnPreferenceClickListener(new LogFileSizeClickListener());

        @SuppressWarnings("deprecation")
        CheckBoxPreference allLogsPref = (CheckBoxPreference)findPreference("PREF_KEY_ALL");
        allCheckBox = allLogsPref;
        // The title is the group's name and doubles as the key that LogLevelChangeListener parses
        // back into a group; ALL's group name must be exactly "ALL" for that listener's enable and
        // disable branch to run.
        allCheckBox.setTitle(AppLogger.LogGroup.ALL.getGroupName());
        // Each box gets its own listener instance; LogLevelChangeListener has no fields, so all
        // instances behave alike.
        allCheckBox.setOnPreferenceChangeListener(new LogLevelChangeListener());

        @SuppressWarnings("deprecation")
        CheckBoxPreference exceptionPref = (CheckBoxPreference)findPreference("PREF_KEY_EXCEPTION");
        exceptionCheckBox = exceptionPref;
        // The remaining boxes repeat the same three steps: find the box by key, title it with its
        // group name, and attach a listener.
        exceptionCheckBox.setTitle(AppLogger.LogGroup.EXCEPTION.getGroupName());
        exceptionCheckBox.setOnPreferenceChangeListener(new LogLevelChangeListener());

        @SuppressWarnings("deprecation")
        CheckBoxPreference actionPref = (CheckBoxPreference)findPreference("PREF_KEY_ACTION");
        actionCheckBox = actionPref;
        actionCheckBox.setTitle(AppLogger.LogGroup.ACTION.getGroupName());
        actionCheckBox.setOnPreferenceChangeListener(new LogLevelChangeListener());

        @SuppressWarnings("deprecation")
        CheckBoxPreference parsingPref = (CheckBoxPreference)findPreference("PREF_KEY_PARSING");
        parsingCheckBox = parsingPref;
        parsingCheckBox.setTitle(AppLogger.LogGroup.PARSING.getGroupName());
        parsingCheckBox.setOnPreferenceChangeListener(new LogLevelChangeListener());

        @SuppressWarnings("deprecation")
        CheckBoxPreference speedPref = (CheckBoxPreference)findPreference("PREF_KEY_SPEED");
        speedCheckBox = speedPref;
        speedCheckBox.setTitle(AppLogger.LogGroup.SPEED.getGroupName());
        speedCheckBox.setOnPreferenceChangeListener(new LogLevelChangeListener());

        @SuppressWarnings("deprecation")
        CheckBoxPreference replicationPref = (CheckBoxPreference)findPreference("PREF_KEY_REPLICATION");
        replicationCheckBox = replicationPref;
        replicationCheckBox.setTitle(AppLogger.LogGroup.REPLICATION.getGroupName());
        replicationCheckBox.setOnPreferenceChangeListener(new LogLevelChangeListener());

        @SuppressWarnings("deprecation")
        CheckBoxPreference databasePref = (CheckBoxPreference)findPreference("PREF_KEY_DATABASE");
        databaseCheckBox = databasePref;
        databaseCheckBox.setTitle(AppLogger.LogGroup.DATABASE.getGroupName());
        databaseCheckBox.setOnPreferenceChangeListener(new LogLevelChangeListener());

        @SuppressWarnings("deprecation")
        CheckBoxPreference otherPref = (CheckBoxPreference)findPreference("PREF_KEY_OTHER");
        otherCheckBox = otherPref;
        otherCheckBox.setTitle(AppLogger.LogGroup.OTHER.getGroupName());
        otherCheckBox.setOnPreferenceChangeListener(new LogLevelChangeListener());

        @SuppressWarnings("deprecation")
        CheckBoxPreference memoryPref = (CheckBoxPreference)findPreference("PREF_KEY_MEMORY");
        memoryCheckBox = memoryPref;
        memoryCheckBox.setTitle(AppLogger.LogGroup.MEMORY.getGroupName());
        memoryCheckBox.setOnPreferenceChangeListener(new LogLevelChangeListener());

        @SuppressWarnings("deprecation")
        CheckBoxPreference activityPref = (CheckBoxPreference)findPreference("PREF_KEY_ACTIVITY");
        activityCheckBox = activityPref;
        activityCheckBox.setTitle(AppLogger.LogGroup.ACTIVITY.getGroupName());
        activityCheckBox.setOnPreferenceChangeListener(new LogLevelChangeListener());

        @SuppressWarnings("deprecation")
        CheckBoxPreference trafficPref = (CheckBoxPreference)findPreference("PREF_KEY_TRAFFIC");
        trafficCheckBox = trafficPref;
        trafficCheckBox.setTitle(AppLogger.LogGroup.TRAFFIC.getGroupName());
        trafficCheckBox.setOnPreferenceChangeListener(new LogLevelChangeListener());

        @SuppressWarnings("deprecation")
        CheckBoxPreference gnValuePref = (CheckBoxPreference)findPreference("PREF_KEY_GNVALUE");
        gnValueCheckBox = gnValuePref;
        gnValueCheckBox.setTitle(AppLogger.LogGroup.GNVALUE.getGroupName());
        gnValueCheckBox.setOnPreferenceChangeListener(new LogLevelChangeListener());

        @SuppressWarnings("deprecation")
        CheckBoxPreference connectionPref = (CheckBoxPreference)findPreference("PREF_KEY_CONNECTION");
        connectionCheckBox = connectionPref;
        connectionCheckBox.setTitle(AppLogger.LogGroup.CONNECTION.getGroupName());
        connectionCheckBox.setOnPreferenceChangeListener(new LogLevelChangeListener());

        @SuppressWarnings("deprecation")
        CheckBoxPreference servicePref = (CheckBoxPreference)findPreference("PREF_KEY_SERVICE");
        serviceCheckBox = servicePref;
        serviceCheckBox.setTitle(AppLogger.LogGroup.SERVICE.getGroupName());
        serviceCheckBox.setOnPreferenceChangeListener(new LogLevelChangeListener());

        @SuppressWarnings("deprecation")
        CheckBoxPreference infoPref = (CheckBoxPreference)findPreference("PREF_KEY_INFO");
        infoCheckBox = infoPref;
        infoCheckBox.setTitle(AppLogger.LogGroup.INFO.getGroupName());
        infoCheckBox.setOnPreferenceChangeListener(new LogLevelChangeListener());

        // Runs only after every field has been assigned, because it dereferences all of them;
        // setChecked does not call change listeners, so loading the state here writes nothing back
        // to AppLogger.
        updateValues();

        // At start this only disables; when ALL is unchecked, the group boxes keep the enabled
        // state given to them by the XML.
        if(allCheckBox.isChecked())
        {
            exceptionCheckBox.setEnabled(false);
            actionCheckBox.setEnabled(false);
            parsingCheckBox.setEnabled(false);
            speedCheckBox.setEnabled(false);
            replicationCheckBox.setEnabled(false);
            databaseCheckBox.setEnabled(false);
            otherCheckBox.setEnabled(false);
            memoryCheckBox.setEnabled(false);
            activityCheckBox.setEnabled(false);
            trafficCheckBox.setEnabled(false);
            gnValueCheckBox.setEnabled(false);
            connectionCheckBox.setEnabled(false);
            serviceCheckBox.setEnabled(false);
            infoCheckBox.setEnabled(false);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Called from super.onCreate; a non-null rootKey makes the preference with that key the
        // root of the screen.
        setPreferencesFromResource(R.xml.systemlog_pref, rootKey);
    }

    private void updateValues()
    {
        // Each box is set from AppLogger.isEnabled for its own group, so the widgets show the
        // logger's state, not only the values stored with the preferences.
        allCheckBox.setChecked(AppLogger.isEnabled(AppLogger.LogGroup.ALL));
        exceptionCheckBox.setChecked(AppLogger.isEnabled(AppLogger.LogGroup.EXCEPTION));
        actionCheckBox.setChecked(AppLogger.isEnabled(AppLogger.LogGroup.ACTION));
        parsingCheckBox.setChecked(AppLogger.isEnabled(AppLogger.LogGroup.PARSING));
        speedCheckBox.setChecked(AppLogger.isEnabled(AppLogger.LogGroup.SPEED));
        replicationCheckBox.setChecked(AppLogger.isEnabled(AppLogger.LogGroup.REPLICATION));
        databaseCheckBox.setChecked(AppLogger.isEnabled(AppLogger.LogGroup.DATABASE));
        otherCheckBox.setChecked(AppLogger.isEnabled(AppLogger.LogGroup.OTHER));
        memoryCheckBox.setChecked(AppLogger.isEnabled(AppLogger.LogGroup.MEMORY));
        activityCheckBox.setChecked(AppLogger.isEnabled(AppLogger.LogGroup.ACTIVITY));
        trafficCheckBox.setChecked(AppLogger.isEnabled(AppLogger.LogGroup.TRAFFIC));
        gnValueCheckBox.setChecked(AppLogger.isEnabled(AppLogger.LogGroup.GNVALUE));
        connectionCheckBox.setChecked(AppLogger.isEnabled(AppLogger.LogGroup.CONNECTION));
        serviceCheckBox.setChecked(AppLogger.isEnabled(AppLogger.LogGroup.SERVICE));
        infoCheckBox.setChecked(AppLogger.isEnabled(AppLogger.LogGroup.INFO));

        // Shows SystemLog's current maximum as decimal text, for example 1048576 becomes
        // "1048576"; a later click on the field replaces it with the stored PREF_KEY_LOG_FILE_SIZE
        // string.
        logFileSizePref.setText(Long.toString(SystemLog.getMaxSize()));
    }

    /**
     * Static entry point that LogLevelChangeListener uses to reach the private updateValues of the
     * given fragment.
     */
    static void refreshValues(SystemLogSettingsFragment fragment)
    {
        fragment.updateValues();
    }
}
