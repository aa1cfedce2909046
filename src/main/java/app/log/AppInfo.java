/*
 * Builds a text report that starts with the launcher's version code and then has one "id: version"
 * line per app id listed by AppDirectories, where each version is the app_version string read from
 * that app's common.xml settings file. Every line ends with "\n".
 */
package app.log;

import app.storage.AppDirectories;
import app.util2.DeviceInfo;
import app.util2.XmlResourceParser;

import com.obrolio.entities.ObrolioApp;

public abstract class AppInfo
{
    public AppInfo()
    {
    }

    public static String buildApplicationInfo()
    {
        String info = (new StringBuilder("***APPLICATION INFO***\nexamplecorp launcher: ")).append(DeviceInfo.getAppVersionCode()).append("\n").toString();
        for (String application : AppDirectories.INSTANCE.getListAppIds())
        {
            info = (new StringBuilder(String.valueOf(info))).append(application).append(": ").append(XmlResourceParser.readStringResourceFromFile(AppDirectories.INSTANCE.getSettingsFolder(new ObrolioApp(application)).getFile("common.xml"), "app_version")).append("\n").toString();
        }
        return info;
    }
}
