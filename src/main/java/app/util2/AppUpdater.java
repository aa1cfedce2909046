/*
 * Fetches the signed-in user's application list from the server with the user's ticket, then
 * decides for each listed app whether its local settings should be replicated. The decision
 * compares the app_version stored in the app's local common.xml with the server's version string.
 * Both versions are read as decimal numbers, and StorageManager's replicator is called only when
 * the server number is larger. Two helpers look up one app in a fetched list by name and turn
 * every stored user session into LoginData.
 */
package app.util2;

import android.os.Build;

import com.talrovik.ag.storage.api.forms.AgAppAndroid;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import com.obrolio.receivers.UpdateAppAlarmReceiver;
import com.obrolio.storage.StorageManager;

import app.auth.AgUserRequests;
import app.auth.DeviceSerial;
import app.database.schema.UserRepository;
import app.database.schema.UserSession;
import app.log.AppLogger;
import app.storage.AppDirectories;
import launcher.LauncherUrls;

import java.util.ArrayList;

public abstract class AppUpdater {

    private final static String TAG = "AppUpdater";

    /**
     * Does nothing for a null user or a missing or empty ticket (a failed login). The fetched list is also kept in
     * UpdateAppAlarmReceiver.agUserAndroid.
     */
    public static void syncUserApps(SsoUser user){
        if(user==null || user.getTicket()==null || user.getTicket().equals(""))
            return;
        String ticket = user.getTicket();

        // The request URL carries the launcher version code, the device serial and the Android SDK
        // level as query parameters, and the ticket is passed separately to the fetch call.
        AgUserAndroid authUpdateAndroid = AgUserRequests.fetchAgUserRetry(LauncherUrls.getMyConfig("api/ag/user?launcherVersion=" + DeviceInfo.getAppVersionCode() + "&deviceSerialNumber=" + DeviceSerial.getSerial() + "&androidApiVersion=" + Build.VERSION.SDK_INT).getUrl(), ticket);
        UpdateAppAlarmReceiver.agUserAndroid = authUpdateAndroid;



        // Apps are checked one at a time in list order, so each app's replication runs on this
        // thread before the next app is examined.
        for(AgAppAndroid item : authUpdateAndroid.getApplications()){
            checkAndReplicate(item);
        }

    }

    public static void checkAndReplicate(AgAppAndroid item){

        // Any non-null SHAM version skips the app entirely, whatever its version numbers are.
        if(item.getShamVersion() != null){
            AppLogger.log(AppLogger.LogGroup.REPLICATION, TAG, "Update procedure for " + item.getName() + " is stopped because SHAM version is " + item.getShamVersion());
            return;
        }

        boolean syncCheck = true;

        AppDirectories appDirectories = AppDirectories.INSTANCE;
        // vNext keeps 0 when the app folder does not exist, and nothing else happens in that case
        // because every later step sits inside the exists check.
        double vNext = 0;
        if(appDirectories.getAppFolder(new ObrolioApp(item.getName())).exists()){
            String localVersion = XmlResourceParser.readStringResourceFromFile(appDirectories.getSettingsFolder(new ObrolioApp(item.getName())).getFile("common.xml"), "app_version");

            double vCurr = 0;
            try {
                // An empty or unparsable local version leaves vCurr at 0.
                if(!localVersion.equals(""))
                    vCurr = Double.parseDouble(localVersion);
            } catch(NumberFormatException ex){
                ex.printStackTrace();
            }

            try {
                if(item.getVersion()!=null)
                    vNext = Double.parseDouble(item.getVersion());
            } catch(Exception ex){
                ex.printStackTrace();
            }


            // A local version of 0 (empty, unparsable or literally zero) turns replication off.
            // For example, local "1.2" with server "1.3" gives 1.3 > 1.2 and replicates, while
            // server "1.2" does not.
            if(vCurr==0)
                syncCheck = false;
            /* Test if a new version is available, then replicate app settings */
            if ((vNext > vCurr) && syncCheck) {

                AppLogger.log(AppLogger.LogGroup.REPLICATION, TAG, "Replicating " + item.getName());


                StorageManager.getInstance().getReplicator().replicate(item.getName());
            }
        }
    }

    /**
     * Returns the first app whose name equals appName exactly, or null when none matches.
     */
    public static AgAppAndroid findAppByName(AgUserAndroid authUpdateAndroid, String appName){
        AgAppAndroid result = null;
        for(AgAppAndroid item : authUpdateAndroid.getApplications()){
            if(item.getName().equals(appName)){
                result = item;
                break;
            }
        }
        return result;
    }
    /**
     * Builds one LoginData per stored session, copying user name, password and token, in the order
     * the repository returns them.
     */
    public static ArrayList  getLoginDataList(){
            java.util.ArrayList<LoginData> loginDataList = new java.util.ArrayList<LoginData>();
        for(UserSession userSession : (ArrayList<UserSession>) UserRepository.getAllUsers()){
            loginDataList.add(new LoginData(userSession.getUserName(), userSession.getPassword(), userSession.getToken()));
        }
        return loginDataList;
    }
}
