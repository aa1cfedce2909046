/*
 * Loads query view definitions from queries.xml in the current app's database folder through
 * XmlResourceParser. It returns null for the default app, a missing file or unreadable content,
 * and logs each failure in the DATABASE group.
 */
package com.obrolio.storage;

import com.obrolio.ObrolioLauncherApplication;

import app.storage.AppDirectories;
import app.storage.FileHelper;
import app.log.AppLogger;
import app.util2.XmlResourceParser;

import java.io.File;
import java.util.Map;

public abstract class QueryViewLoader {
    private static final String logTag = "QueryViewLoader";

    public static Map loadQueryViews() {
        AppLogger.LogGroup logGroup = AppLogger.LogGroup.DATABASE;
        // This is an exact match on $defaultApp, unlike the contains checks in the filter loaders.
        if ("$defaultApp".equals(ObrolioLauncherApplication.activeInstance.getObrolioApp().getAppId())) {
            return null;
        }
        AppDirectories appDirectories = AppDirectories.INSTANCE;
        File file = appDirectories.getDatabaseFolder().resolve("queries.xml");
        if (file.exists()) {
            String content = FileHelper.INSTANCE.readFile(file);
            // A null content means the file could not be read.
            if (content != null) {
                Map queryViews = XmlResourceParser.parseQuerySchemas(content);
                AppLogger.log(logGroup, logTag, "QueryViewsDaoImpl file : " + appDirectories.getDatabaseFolder().getPath() + "/queries.xml");
                return queryViews;
            }
            AppLogger.log(logGroup, logTag, "File queries.xml content invalid!");
        } else {
            AppLogger.log(logGroup, logTag, "File queries.xml doesn't exist!");
        }
        return null;
    }
}
