/*
 * Loads variable definitions from variables.xml in the current app's database folder and
 * reconciles them with the stored records kept by VariableDao. loadVariables parses the file
 * afresh on each call. syncVariables deletes records whose definition is gone or whose type or
 * default changed, and ensureVariablePersistence inserts or updates records for persistent
 * variables. restoreVariableData copies stored data into the variables held by StorageManager.
 */
package com.obrolio.storage;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.entities.Variable;

import app.storage.AppDirectories;
import app.storage.FileHelper;
import app.log.AppLogger;
import persistence.VariableDao;
import persistence.VariableRecord;
import app.util2.XmlResourceParser;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class VariableStore {
    public static final String logTag = "VariableStore";

    public static Map<String, Variable> loadVariables() {
        AppLogger.LogGroup logGroup = AppLogger.LogGroup.GNVALUE;
        // The default app has no variables; null here matches the missing-file result.
        if ("$defaultApp".equals(ObrolioLauncherApplication.activeInstance.getObrolioApp().getAppId())) {
            return null;
        }
        AppDirectories appDirectories = AppDirectories.INSTANCE;
        File file = appDirectories.getDatabaseFolder().resolve("variables.xml");
        if (file.exists()) {
            String content = FileHelper.INSTANCE.readFile(file);
            if (content != null) {
                return XmlResourceParser.parseVariables(content);
            }
            AppLogger.log(logGroup, logTag, "File variables.xml invalid content!");
        } else if (appDirectories.getDatabaseFolder().exists()) {
            AppLogger.log(logGroup, logTag, "File variables.xml not present!");
        }
        return null;
    }

    /**
     * Needs StorageManager's variables to be loaded; stored records with no matching variable are
     * skipped, and variables without a record keep their data.
     */
    public static void restoreVariableData() {
        VariableDao variableDao = VariableDao.INSTANCE;
        List<VariableRecord> records = variableDao.getVariables(ObrolioLauncherApplication.activeInstance.getObrolioApp().getAppId());
        Iterator<VariableRecord> iterator = records.iterator();
        while (iterator.hasNext()) {
            VariableRecord record = iterator.next();
            Variable variable = StorageManager.getInstance().getVariables().get(record.getKey());
            if (variable == null) continue;
            variable.setData(record.getData());
        }
    }

    public static void syncVariables(String appId) {
        VariableDao variableDao = VariableDao.INSTANCE;
        List<VariableRecord> records = variableDao.getVariables(appId);
        Map<String, Variable> variables = VariableStore.loadVariables();
        // Without loadable definitions nothing is removed, not even records that would otherwise
        // be stale.
        if (variables == null) {
            return;
        }
        Iterator<VariableRecord> iterator = records.iterator();
        while (iterator.hasNext()) {
            VariableRecord record = iterator.next();
            if (variables.get(record.getKey()) == null) {
                variableDao.removeVariable(record.getKey(), record.getAppId());
                continue;
            }
            Variable variable = variables.get(record.getKey());
            // Records store the type as a value, which is converted back with getDataTypeByValue
            // before comparing.
            if (variable.getDataType() != DataType.getDataTypeByValue(record.getDataType())) {
                variableDao.removeVariable(record.getKey(), record.getAppId());
                continue;
            }
            try {
                // Defaults are compared by their JSON strings, and a record is kept when either
                // side has no default. For example, a definition default whose JSON differs from
                // the stored one removes the record.
                if (variable.getDefaultValue() != null) {
                    if (record.getDefaultValue() == null) continue;
                    if (variable.getDefaultValue().dtToJsonString().equals(record.getDefaultValue().dtToJsonString())) continue;
                    variableDao.removeVariable(record.getKey(), record.getAppId());
                }
            }
            catch (RuntimeException exception) {
                // The record is left in place, and the loop goes on with the next one.
                exception.printStackTrace();
            }
        }
    }

    public static boolean ensureVariablePersistence(String appId) {
        // Returns false only when no definitions could be loaded, and true otherwise, whatever
        // changed.
        if (VariableStore.loadVariables() == null) {
            return false;
        }
        for (Map.Entry<String, Variable> entry : VariableStore.loadVariables().entrySet()) {
            // Non-persistent variables get no stored record.
            if (!entry.getValue().isPersistent()) continue;
            VariableDao variableDao = VariableDao.INSTANCE;
            if (!variableDao.hasVariable(entry.getKey(), appId)) {
                variableDao.insertVariable(entry.getKey(), appId, entry.getValue().getDataType(), entry.getValue().getDefaultValue(), entry.getValue().getData());
                continue;
            }
            VariableRecord record = variableDao.getVariable(entry.getKey(), appId);
            // For the same type, the stored data is kept and only the default is replaced.
            if (record.getDataType().equals(entry.getValue().getDataType().getValue())) {
                if (record.getDefaultValue() == entry.getValue().getDefaultValue()) continue;
                variableDao.updateValue(record.getKey(), record.getAppId(), entry.getValue().getDefaultValue(), record.getData());
                continue;
            }
            // For a changed type, the record is replaced, so its stored data is lost and the
            // definition's data takes its place.
            variableDao.removeVariable(entry.getKey(), appId);
            variableDao.insertVariable(entry.getKey(), appId, entry.getValue().getDataType(), entry.getValue().getDefaultValue(), entry.getValue().getData());
        }
        return true;
    }
}
