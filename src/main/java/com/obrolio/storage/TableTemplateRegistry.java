/*
 * Keeps the table templates generated from an app's configuration.xml in one static map keyed by
 * template name, shared by every caller. loadTableTemplates rebuilds that map, clear drops it, and
 * the getters read it, returning null until a load has succeeded. getDocumentFormats derives a map
 * from MIME type to file extension out of the loaded templates' document columns, so it depends on
 * a prior load. findTableType and findColumn look up table types separately, by summarizing the
 * current app folder on each call.
 */
package com.obrolio.storage;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;
import com.talrovik.ag.storage.couch.service.generation.TablesGenerator;
import com.talrovik.ag.storage.couch.service.generation.TablesGeneratorImpl;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableTemplate;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.BaseColumnType;
import com.talrovik.ag.storage.couch.service.generation.exception.ConfigurationXmlException;
import com.talrovik.ag.storage.couch.service.generation.exception.InvalidArchiveException;
import com.talrovik.ag.storage.couch.service.generation.parsers.xml.FileApplicationContainer;
import com.obrolio.ObrolioLauncherApplication;

import app.storage.AppDirectories;
import app.resources.cache.ResourceManager;
import app.util2.DialogManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TableTemplateRegistry {
    /**
     * Null until loadTableTemplates succeeds, and null again after clear or a failed load.
     */
    private static Map<String, TableTemplate> tableTemplates = null;
    /**
     * The instance holds no state; all data sits in the static map.
     */
    private static TableTemplateRegistry instance = new TableTemplateRegistry();

    private TableTemplateRegistry() {
    }

    /**
     * Forgets the loaded templates, before those of another app are loaded.
     */
    public static void clear() {
        tableTemplates = null;
    }

    public static Map<String, TableTemplate> getTableTemplates() {
        return tableTemplates;
    }

    public static TableTemplate getTableTemplate(String name) {
        if (tableTemplates != null) return tableTemplates.get(name);
        return null;
    }

    public static TableTemplateRegistry getInstance() {
        return instance;
    }

    /**
     * Searches linearly by column id and returns the first match, or null; ttype must not be null.
     */
    static BaseColumnType findColumn(TableType ttype, String colId) {
        for (BaseColumnType column : ttype.getColumns()) {
            if (column.getId().equals(colId)) return column;
        }
        return null;
    }

    /**
     * Re-reads and summarizes the current app folder on every call; returns null on an archive
     * error or when no table type has the given id.
     */
    static TableType findTableType(String tableTypeId) {
        TablesGenerator tablesGenerator = new TablesGeneratorImpl();
        ApplicationContent appContent = null;
        try {
            FileApplicationContainer resources = new FileApplicationContainer(AppDirectories.INSTANCE.getCurrentAppFolder());
            appContent = tablesGenerator.summarizeApplicationContent(resources, false);
        } catch (InvalidArchiveException e) {
            e.printStackTrace();
            return null;
        }
        if (appContent == null) return null;
        for (TableType tt : appContent.getConfiguration().getTables()) {
            if (tt.getId().equals(tableTypeId)) return tt;
        }
        return null;
    }

    /**
     * Returns an empty map, never null, when no templates are loaded.
     */
    public static Map<String, List<String>> getDocumentFormats() {
        HashMap<String, List<String>> documentFormatExtensions = new HashMap<String, List<String>>();
        Map<String, TableTemplate> tableTemplates = getTableTemplates();
        if (tableTemplates == null) return documentFormatExtensions;
        for (TableTemplate ct : tableTemplates.values()) {
            Iterator iterator = ct.getColumns().iterator();
            while (iterator.hasNext()) {
                Column col = (Column)iterator.next();
                // Only columns whose data type definition id is documents carry formats.
                if (!"documents".equals(col.getDataTypeDefinitionId())) continue;
                // The formats setting is expected to be an ArrayList of MIME type strings; any
                // other type makes this cast throw.
                ArrayList formats = (ArrayList)col.getSettings().get("formats");
                if (formats == null || formats.size() <= 0) continue;
                for (String format : (ArrayList<String>)formats) {
                    String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(format);
                    // Covers five types the platform map may not know; for example, text/csv with
                    // no platform entry becomes csv.
                    if (extension == null) {
                        switch (format) {
                            case "text/csv": {
                                extension = "csv";
                                break;
                            }
                            case "application/x-bzip": {
                                extension = "bz";
                                break;
                            }
                            case "application/x-gzip": {
                                extension = "gz";
                                break;
                            }
                            case "message/rfc822": {
                                extension = "eml";
                                break;
                            }
                            case "application/x-bzip2": {
                                extension = "bz2";
                                break;
                            }
                        }
                    }
                    // A type that gets no extension from either source is left out of the result.
                    if (extension == null) continue;
                    List<String> extensions = new ArrayList<String>();
                    extensions.add(extension);
                    // Each value is a one-element list holding the extension.
                    documentFormatExtensions.put(format, extensions);
                }
            }
        }
        return documentFormatExtensions;
    }

    public static void loadTableTemplates(Context context, File configurationXml) {
        // The map is cleared first, so a failed generation leaves the registry null instead of
        // holding the previous app's templates.
        tableTemplates = null;
        if (configurationXml == null || !configurationXml.exists()) {
            // A missing file with a null or default app id returns quietly, with nothing loaded.
            if (ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() == null || ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().contains("$defaultApp")) {
                return;
            }
            DialogManager.INSTANCE.showDialogWithRestart(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxConfigurationXmlTablesMissingConfigXml"));
        }
        TablesGenerator tablesGenerator = new TablesGeneratorImpl();
        List<TableTemplate> templates = null;
        try {
            templates = tablesGenerator.generateTableTemplates(configurationXml);
            // Always null here, since it was reset above, so each load starts a fresh map.
            if (tableTemplates == null) {
                TableTemplateRegistry.tableTemplates = new HashMap<String, TableTemplate>();
            }
            for (TableTemplate tt : templates) {
                // When two templates share a name, the later one replaces the earlier.
                TableTemplateRegistry.tableTemplates.put(tt.getName(), tt);
            }
        }
        catch (ConfigurationXmlException configurationXmlException) {
            // On a configuration error the map stays null and the trace is printed.
            configurationXmlException.printStackTrace();
        }
    }
}
