/*
 * Loads what the translation service needs from the "system" database: the ResourcesLanguages,
 * ResourcesFlavours and ResourcesApplications tables, the language and flavour rows of the first
 * two through a documentsByTableId view keyed by table id, and the appName and flavour strings
 * from common.xml in the settings folder. initialize() fetches each piece only while it is
 * missing, so it can be called repeatedly and resumes where it stopped. cleanLanguages() empties
 * the rows and names so the next initialize() reloads them.
 */
package app.lanrinex;

import app.log.AppLogger;
import app.storage.AppDirectories;
import app.util2.SyncConstants;
import app.util2.XmlResourceParser;
import com.talrovik.ag.storage.api.entity.Table;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.storage.StorageManager;
import service.TranslationService;

import java.util.ArrayList;
import java.util.List;

public class TranslationResourceLoader implements TranslationService {


    private static final String logTag = "TranslationResourceLoader";
    /**
     * These start empty rather than null, so the first initialize() takes the isEmpty branch and
     * queries.
     */
    private DtRows languageRows = new DtRows();
    private DtRows flavourRows = new DtRows();
    private Table languagesTable;
    private Table flavoursTable;
    private Table applicationsTable;
    private Table currentTable;
    private Table previousTable;
    private String appName = null;
    private String flavour = null;
    /**
     * Holds the current app's id from the time appName was read; a different current app triggers
     * a reread.
     */
    private String cachedAppNameAppId = null;
    private String cachedFlavourAppId = null;


    @Override
    public void initialize() {

        if (languagesTable == null) {
            languagesTable = StorageManager.getInstance().getTableService("system").getTableByDbCompanyAppIdName("system", "mainUser", "system", "ResourcesLanguages");
        }

        if (flavoursTable == null) {
            flavoursTable = StorageManager.getInstance().getTableService("system").getTableByDbCompanyAppIdName("system", "mainUser", "system", "ResourcesFlavours");
        }

        if (applicationsTable == null) {
            applicationsTable = StorageManager.getInstance().getTableService("system").getTableByDbCompanyAppIdName("system", "mainUser", "system", "ResourcesApplications");
        }


        // All three lookups run before these checks, so one missing table does not stop the others
        // from being fetched. Returning early leaves the missing field null and the rows unloaded,
        // so a later initialize() retries.
        if (languagesTable == null) {
            AppLogger.log(AppLogger.LogGroup.INFO, logTag, "ResourcesLanguages not replicated yet skipping initialization of translation service.");
            return;
        }

        if (flavoursTable == null) {
            AppLogger.log(AppLogger.LogGroup.INFO, logTag, "ResourcesFlavours not replicated yet skipping initialization of translation service.");
            return;
        }

        if (applicationsTable == null) {
            AppLogger.log(AppLogger.LogGroup.INFO, logTag, "ResourcesApplications not replicated yet skipping initialization of translation service.");
            return;
        }

        // Rows are fetched only while empty, so cleanLanguages() forces a reload.
        if (languageRows == null || languageRows.getRows().isEmpty()) {
            List<String> keys = new ArrayList<String>();
            // The only key is the table's id, so only rows emitted under that id come back.
            keys.add(languagesTable.getId());
            languageRows = StorageManager.getInstance().getQueryHelper("system").queryViewByKeys("CouchDbTable/documentsByTableId", keys);
        }

        if (flavourRows == null || flavourRows.getRows().isEmpty()) {
            List<String> keys = new ArrayList<String>();
            keys.add(flavoursTable.getId());
            flavourRows = StorageManager.getInstance().getQueryHelper("system").queryViewByKeys(SyncConstants.couchDbTable + "/documentsByTableId", keys);
        }

        // re-read the app name whenever the current app changes
        if (appName == null || !cachedAppNameAppId.equals(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId())) {
            // appName is tested first, so the cachedAppNameAppId comparison runs only after both
            // fields were set together in this block. cleanLanguages() nulls appName but not
            // cachedAppNameAppId, which forces a reread.
            appName = XmlResourceParser.readStringResourceFromFile(
                    AppDirectories.INSTANCE.getSettingsFolder().getFile("common.xml"), "appName");
            cachedAppNameAppId = ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId();
        }

        // re-read the flavour whenever the current app changes
        if (flavour == null || !cachedFlavourAppId.equals(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId())) {
            // Read from the same common.xml as appName, under the flavour key.
            flavour = XmlResourceParser.readStringResourceFromFile(AppDirectories.INSTANCE.getSettingsFolder().getFile("common.xml"), "flavour");
            cachedFlavourAppId = ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId();
        }


    }

    /**
     * Clears the loaded rows and names but keeps the three tables, so the next initialize() skips the table
     * lookups.
     */
    @Override
    public void cleanLanguages() {
        // Rows are cleared in place rather than replaced, so initialize() finds the same DtRows
        // objects empty and queries again.
        if (languageRows != null)
            languageRows.getRows().clear();
        if (flavourRows != null)
            flavourRows.getRows().clear();
        currentTable = null;
        previousTable = null;
        appName = null;
        flavour = null;
    }
}
