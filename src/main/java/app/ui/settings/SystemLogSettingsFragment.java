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
import androidx.preference.g_2;

import com.obrolio.R;
import com.obrolio.storage.StorageManager;

import app.log.AppLogger;
import app.log.SystemLog;
import app.resources.cache.ResourceManager;
import app.util2.PreferenceUtils;

/**
 * One check box per AppLogger group plus an ALL box and a log file size field. Each box change
 * goes straight to AppLogger, after which every box and the size field are refilled from AppLogger
 * and SystemLog.
 */
public class SystemLogSettingsFragment extends g_2 {

    private final static String TAG = "e4.b0";

    PreferenceScreen screen;
    PreferenceCategory systemLogCategory;
    PreferenceCategory systemLogTagsCategory;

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

    EditTextPreference logFileSizePref;

    /**
     * Shared by every check box. The string from preference.B() picks the group through
     * LogGroup.parse and is compared with "ALL", so each box must give a string parse accepts.
     */
    class LogLevelChangeListener implements Preference.OnPreferenceChangeListener {

        @Override
        public boolean onPreferenceChange(Preference preference, Object objValue) {
            // Only check boxes get this listener, and they send Boolean values; any other type
            // would throw ClassCastException.
            boolean value = (Boolean)objValue;
            if(value)
                AppLogger.enableGroups(StorageManager.getInstance().getContext(), AppLogger.LogGroup.parse(preference.B().toString()));
            else
                AppLogger.disableGroups(StorageManager.getInstance().getContext(), AppLogger.LogGroup.parse(preference.B().toString()));

            // Refills all boxes from AppLogger before the ALL branch. Once true is returned, the
            // framework applies the new checked state to the clicked box itself.
            refreshValues(SystemLogSettingsFragment.this);
            // Case-sensitive. The group boxes receive the negation of ALL through l0, matching the
            // block at the end of onCreate; keep both lists in step.
            if(preference.B().toString().equals("ALL"))
            {
                exceptionCheckBox.l0(!value);
                actionCheckBox.l0(!value);
                parsingCheckBox.l0(!value);
                speedCheckBox.l0(!value);
                replicationCheckBox.l0(!value);
                databaseCheckBox.l0(!value);
                otherCheckBox.l0(!value);
                memoryCheckBox.l0(!value);
                activityCheckBox.l0(!value);
                trafficCheckBox.l0(!value);
                gnValueCheckBox.l0(!value);
                connectionCheckBox.l0(!value);
                serviceCheckBox.l0(!value);
                infoCheckBox.l0(!value);
            }
            return true;
        }
    }

    /**
     * Returning false leaves the default click handling in place, so the size dialog still opens
     * after this runs. The change listener is attached again on every click.
     */
    class LogFileSizeClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Only the size field is handled; any other preference just falls through to false.
            if(logFileSizePref != null && preference == logFileSizePref)
            {
                // The stored PREF_KEY_LOG_FILE_SIZE string is passed to Q0, or "" when none is
                // stored.
                logFileSizePref.Q0(PreferenceUtils.getString("PREF_KEY_LOG_FILE_SIZE", ""));
                logFileSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        try {
                            // Input must parse as a long, e.g. "500". Anything else, including "",
                            // throws, is printed, and returning false rejects the edit, so nothing
                            // is saved.
                            SystemLog.saveMaxSize(StorageManager.getInstance().getContext(), Long.parseLong((String)o));
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                    }
                });
            }
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View result = super.onCreateView(inflater, container, savedInstanceState);

        // Fixed background color on the view the superclass built.
        result.setBackgroundColor(Color.parseColor("#2E2E2E"));
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLogger.log(AppLogger.LogGroup.ACTIVITY, TAG, "onCreate()");

        // Every key looked up below must exist in R.xml.systemlog_pref with the matching type. A
        // missing key gives null and the next call on it throws; a wrong type fails the cast.
        @SuppressWarnings("deprecation")
        PreferenceScreen screenPref = (PreferenceScreen)findPreference("PREF_KEY_SCREEN");
        screen = screenPref;

        @SuppressWarnings("deprecation")
        PreferenceCategory loggingCatPref = (PreferenceCategory)findPreference("PREF_KEY_CATEGORY_SYSTEM_LOG");
        systemLogCategory = loggingCatPref;
        systemLogCategory.y0(ResourceManager.getInstance().getStringForApp(
                "@string/$inSettingsCategorySystemLogTitle"));

        @SuppressWarnings("deprecation")
        PreferenceCategory loggingTagsCatPref = (PreferenceCategory)findPreference("PREF_KEY_CATEGORY_SYSTEM_LOG_TAGS");
        systemLogTagsCategory = loggingTagsCatPref;
        systemLogTagsCategory.y0(ResourceManager.getInstance().getStringForApp(
                "@string/$inSettingsCategorySystemLogTagsTitle"));

        @SuppressWarnings("deprecation")
        EditTextPreference logFileSizeEditTextPreference = (EditTextPreference) findPreference("PREF_KEY_LOG_FILE_SIZE");
        logFileSizePref = logFileSizeEditTextPreference;
        logFileSizePref.y0(
                ResourceManager.getInstance().getStringForApp("@string/$inSettingsLogfileSizeTitle"));
        logFileSizePref.v0(
                ResourceManager.getInstance().getStringForApp("@string/$inSettingsLogfileSizeSubtitle"));
        logFileSizePref.L0(
                ResourceManager.getInstance().getStringForApp("@string/$inSettingsLogfileSizeDialogTitle"));
        logFileSizePref.K0(
                ResourceManager.getInstance().getStringForApp("@string/$inSettingsLogfileSizeDialogMessage"));
        logFileSizePref.N0(
                ResourceManager.getInstance().getStringForApp("@string/$inSettingsLogfileSizeButtonSet"));
        logFileSizePref.M0(
                ResourceManager.getInstance().getStringForApp("@string/$inSettingsLogfileSizeButtonCancel"));
        logFileSizePref.setOnPreferenceClickListener(new LogFileSizeClickListener());

        // Each group box gets its group name and its own LogLevelChangeListener. Adding a group
        // means adding a field, a block here, a line in updateValues and a line in both negation
        // lists.
        @SuppressWarnings("deprecation")
        CheckBoxPreference allLogsPref = (CheckBoxPreference)findPreference("PREF_KEY_ALL");
        allCheckBox = allLogsPref;
        allCheckBox.y0(AppLogger.LogGroup.ALL.getGroupName());
        allCheckBox.setOnPreferenceChangeListener(new LogLevelChangeListener());

        @SuppressWarnings("deprecation")
        CheckBoxPreference exceptionPref = (CheckBoxPreference)findPreference("PREF_KEY_EXCEPTION");
        exceptionCheckBox = exceptionPref;
        exceptionCheckBox.y0(AppLogger.LogGroup.EXCEPTION.getGroupName());
        exceptionCheckBox.setOnPreferenceChangeListener(new LogLevelChangeListener());

        @SuppressWarnings("deprecation")
        CheckBoxPreference actionPref = (CheckBoxPreference)findPreference("PREF_KEY_ACTION");
        actionCheckBox = actionPref;
        actionCheckBox.y0(AppLogger.LogGroup.ACTION.getGroupName());
        actionCheckBox.setOnPreferenceChangeListener(new LogLevelChangeListener());

        @SuppressWarnings("deprecation")
        CheckBoxPreference parsingPref = (CheckBoxPreference)findPreference("PREF_KEY_PARSING");
        parsingCheckBox = parsingPref;
        parsingCheckBox.y0(AppLogger.LogGroup.PARSING.getGroupName());
        parsingCheckBox.setOnPreferenceChangeListener(new LogLevelChangeListener());

        @SuppressWarnings("deprecation")
        CheckBoxPreference speedPref = (CheckBoxPreference)findPreference("PREF_KEY_SPEED");
        speedCheckBox = speedPref;
        speedCheckBox.y0(AppLogger.LogGroup.SPEED.getGroupName());
        speedCheckBox.setOnPreferenceChangeListener(new LogLevelChangeListener());

        @SuppressWarnings("deprecation")
        CheckBoxPreference replicationPref = (CheckBoxPreference)findPreference("PREF_KEY_REPLICATION");
        replicationCheckBox = replicationPref;
        replicationCheckBox.y0(AppLogger.LogGroup.REPLICATION.getGroupName());
        replicationCheckBox.setOnPreferenceChangeListener(new LogLevelChangeListener());

        @SuppressWarnings("deprecation")
        CheckBoxPreference databasePref = (CheckBoxPreference)findPreference("PREF_KEY_DATABASE");
        databaseCheckBox = databasePref;
        databaseCheckBox.y0(AppLogger.LogGroup.DATABASE.getGroupName());
        databaseCheckBox.setOnPreferenceChangeListener(new LogLevelChangeListener());

        @SuppressWarnings("deprecation")
        CheckBoxPreference otherPref = (CheckBoxPreference)findPreference("PREF_KEY_OTHER");
        otherCheckBox = otherPref;
        otherCheckBox.y0(AppLogger.LogGroup.OTHER.getGroupName());
        otherCheckBox.setOnPreferenceChangeListener(new LogLevelChangeListener());

        @SuppressWarnings("deprecation")
        CheckBoxPreference memoryPref = (CheckBoxPreference)findPreference("PREF_KEY_MEMORY");
        memoryCheckBox = memoryPref;
        memoryCheckBox.y0(AppLogger.LogGroup.MEMORY.getGroupName());
        memoryCheckBox.setOnPreferenceChangeListener(new LogLevelChangeListener());

        @SuppressWarnings("deprecation")
        CheckBoxPreference activityPref = (CheckBoxPreference)findPreference("PREF_KEY_ACTIVITY");
        activityCheckBox = activityPref;
        activityCheckBox.y0(AppLogger.LogGroup.ACTIVITY.getGroupName());
        activityCheckBox.setOnPreferenceChangeListener(new LogLevelChangeListener());

        @SuppressWarnings("deprecation")
        CheckBoxPreference trafficPref = (CheckBoxPreference)findPreference("PREF_KEY_TRAFFIC");
        trafficCheckBox = trafficPref;
        trafficCheckBox.y0(AppLogger.LogGroup.TRAFFIC.getGroupName());
        trafficCheckBox.setOnPreferenceChangeListener(new LogLevelChangeListener());

        @SuppressWarnings("deprecation")
        CheckBoxPreference gnValuePref = (CheckBoxPreference)findPreference("PREF_KEY_GNVALUE");
        gnValueCheckBox = gnValuePref;
        gnValueCheckBox.y0(AppLogger.LogGroup.GNVALUE.getGroupName());
        gnValueCheckBox.setOnPreferenceChangeListener(new LogLevelChangeListener());

        @SuppressWarnings("deprecation")
        CheckBoxPreference connectionPref = (CheckBoxPreference)findPreference("PREF_KEY_CONNECTION");
        connectionCheckBox = connectionPref;
        connectionCheckBox.y0(AppLogger.LogGroup.CONNECTION.getGroupName());
        connectionCheckBox.setOnPreferenceChangeListener(new LogLevelChangeListener());

        @SuppressWarnings("deprecation")
        CheckBoxPreference servicePref = (CheckBoxPreference)findPreference("PREF_KEY_SERVICE");
        serviceCheckBox = servicePref;
        serviceCheckBox.y0(AppLogger.LogGroup.SERVICE.getGroupName());
        serviceCheckBox.setOnPreferenceChangeListener(new LogLevelChangeListener());

        @SuppressWarnings("deprecation")
        CheckBoxPreference infoPref = (CheckBoxPreference)findPreference("PREF_KEY_INFO");
        infoCheckBox = infoPref;
        infoCheckBox.y0(AppLogger.LogGroup.INFO.getGroupName());
        infoCheckBox.setOnPreferenceChangeListener(new LogLevelChangeListener());

        // Runs before the allCheckBox test so that the test sees what updateValues loaded from
        // AppLogger.
        updateValues();

        // Same effect as the listener's ALL branch with value true: every group box receives
        // false.
        if(allCheckBox.E0())
        {
            exceptionCheckBox.l0(false);
            actionCheckBox.l0(false);
            parsingCheckBox.l0(false);
            speedCheckBox.l0(false);
            replicationCheckBox.l0(false);
            databaseCheckBox.l0(false);
            otherCheckBox.l0(false);
            memoryCheckBox.l0(false);
            activityCheckBox.l0(false);
            trafficCheckBox.l0(false);
            gnValueCheckBox.l0(false);
            connectionCheckBox.l0(false);
            serviceCheckBox.l0(false);
            infoCheckBox.l0(false);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Loads the hierarchy that the PREF_KEY_* lookups in onCreate depend on.
        setPreferencesFromResource(R.xml.systemlog_pref, rootKey);
    }

    /**
     * Passes AppLogger.isEnabled for each group to that group's box, and the current
     * SystemLog.getMaxSize to the size field.
     */
    private void updateValues()
    {
        allCheckBox.F0(AppLogger.isEnabled(AppLogger.LogGroup.ALL));
        exceptionCheckBox.F0(AppLogger.isEnabled(AppLogger.LogGroup.EXCEPTION));
        actionCheckBox.F0(AppLogger.isEnabled(AppLogger.LogGroup.ACTION));
        parsingCheckBox.F0(AppLogger.isEnabled(AppLogger.LogGroup.PARSING));
        speedCheckBox.F0(AppLogger.isEnabled(AppLogger.LogGroup.SPEED));
        replicationCheckBox.F0(AppLogger.isEnabled(AppLogger.LogGroup.REPLICATION));
        databaseCheckBox.F0(AppLogger.isEnabled(AppLogger.LogGroup.DATABASE));
        otherCheckBox.F0(AppLogger.isEnabled(AppLogger.LogGroup.OTHER));
        memoryCheckBox.F0(AppLogger.isEnabled(AppLogger.LogGroup.MEMORY));
        activityCheckBox.F0(AppLogger.isEnabled(AppLogger.LogGroup.ACTIVITY));
        trafficCheckBox.F0(AppLogger.isEnabled(AppLogger.LogGroup.TRAFFIC));
        gnValueCheckBox.F0(AppLogger.isEnabled(AppLogger.LogGroup.GNVALUE));
        connectionCheckBox.F0(AppLogger.isEnabled(AppLogger.LogGroup.CONNECTION));
        serviceCheckBox.F0(AppLogger.isEnabled(AppLogger.LogGroup.SERVICE));
        infoCheckBox.F0(AppLogger.isEnabled(AppLogger.LogGroup.INFO));

        // Plain decimal digits, e.g. 2048 becomes "2048", the same form the size change listener
        // parses back with Long.parseLong.
        logFileSizePref.Q0(Long.toString(SystemLog.getMaxSize()));
    }

    /**
     * Static path used by LogLevelChangeListener; it only forwards to updateValues.
     */
    static void refreshValues(SystemLogSettingsFragment fragment)
    {
        fragment.updateValues();
    }
}
