/*
 * Migrates users kept in the default shared preferences into the user table, gated by the
 * "usersMigrated" flag in those same preferences. Each key of the form userName + "xu" + appName
 * holds an encrypted user JSON. A new user is inserted from that JSON, while a known user is read
 * back from its stored session. Either way, the named app's installation is recorded. The flag is
 * set only after a pass in which no insert failed, so later calls do nothing.
 */
package app.database.schema;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talrovik.ag.storage.api.forms.AgAppAndroid;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.storage.StorageManager;

import java.util.Map;

import app.security.CryptoHelper;

public abstract class LegacyUserMigration {

    // Moves users stored in the default shared preferences into the user table
    public static void migrateLegacyUsers() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(StorageManager.getInstance().getContext());
        // On an install that never ran the migration the flag is absent, so the default false lets
        // the scan run.
        boolean alreadyMigrated = prefs.getBoolean("usersMigrated", false);

        if(!alreadyMigrated){
            // Check legacy installation with format (userName,appName):
            Map<String,?> keys = prefs.getAll();
            boolean migrationFailed = false;

            for(String key: keys.keySet()) {
                if(key.contains("xu")) { // check if preference is a user installation
                    // The key must split into exactly two parts. For example, "annaxumail" gives
                    // user "anna" and app "mail". A name containing "xu" gives three or more parts
                    // and is skipped, and "annaxu" gives one part because the trailing empty
                    // string is dropped.
                    String[] split = key.split("xu");
                    if(split.length == 2){
                        // Look up the user by name
                        UserSession session = UserRepository.getUserByName(split[0]);
                        if(session == null) {
                            // Insert user first
                            try {
                                // A failure in decrypting, parsing or inserting marks the pass
                                // failed, but the loop continues with the next key.
                                String userJson = CryptoHelper.INSTANCE.decrypt(keys.get(key).toString());
                                AgUserAndroid user = ObrolioLauncherApplication.objectMapper.readValue(userJson, AgUserAndroid.class);
                                UserRepository.insertUser(user.getUserId(), user.getUserName(), null, null, null, userJson);

                                // Record the installation
                                AgAppAndroid app = null;
                                for(AgAppAndroid currentApp : user.getApplications()) {
                                    if (split[1].equals(currentApp.getName())) {
                                        app = currentApp;
                                        break;
                                    }
                                }

                                // The installation is recorded only when the user's application
                                // list names the app from the key. The last argument is 1 for an
                                // APK app and 0 otherwise.
                                if(app != null)
                                    AppInstallChecker.INSTANCE.record(user.getUserId(), split[1], app.isApk() ? 1 : 0);
                            }
                            catch (Exception ex){
                                ex.printStackTrace();
                                migrationFailed = true;
                            }
                        }
                        else {
                            AgUserAndroid user = null;
                            try {
                                // Only JsonProcessingException is caught here, so any runtime
                                // exception from decrypting or parsing propagates to the caller.
                                user = ObrolioLauncherApplication.objectMapper.readValue(CryptoHelper.INSTANCE.decrypt(session.getUserJson()), AgUserAndroid.class);
                            } catch (JsonProcessingException e) {
                                e.printStackTrace();
                            }

                            // Returning leaves the whole method: keys not yet visited are skipped
                            // and the flag stays false, so the next call scans every key again.
                            if(user == null) return;

                            AgAppAndroid app = null;
                            for(AgAppAndroid currentApp : user.getApplications()) {
                                if (split[1].equals(currentApp.getName())) {
                                    app = currentApp;
                                    break;
                                }
                            }

                            if(app != null)
                                AppInstallChecker.INSTANCE.record(session.getUserId(), split[1], app.isApk() ? 1 : 0);
                        }
                    }
                }
            }

            // Leave usersMigrated false so that a user that failed is tried again on the next call.
            if(migrationFailed) return;

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("usersMigrated", true);
            // commit writes synchronously, and its boolean result is not checked.
            editor.commit();
        }
    }
}
