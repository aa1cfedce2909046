/*
 * Accepts an uploaded file only when its name ends in an extension belonging to one of the chosen
 * groups. extensionsMap maps each group key to a list of extension strings. The setting value,
 * stored by withExtensions, is the collection of chosen keys, and getFields offers exactly those
 * keys as a multiple-select on _root. The column value is a map describing the file.
 */
package app.validation.setting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import app.form.FormField;

public class FileExtensionSetting extends AbstractValidationSetting {

    /**
     * Group key to list of extension strings, written without the leading dot. Both
     * matchesExtension and getFields read it.
     */
    private Map extensionsMap;

    public FileExtensionSetting(String name, boolean requiredAttribute, Map extensionsMap, String targetField, String errorMessage) {
        super(name, requiredAttribute, false, null, Collections.singletonList(targetField), errorMessage);
        this.extensionsMap = extensionsMap;
    }

    /**
     * Compares case-insensitively: with key k mapped to [PNG] and k chosen, photo.png passes.
     * Chosen keys missing from the map are skipped.
     */
    private boolean matchesExtension(String fileName, Collection extensions) {
        for (String extension : (Collection<String>)extensions) {
            if (extensionsMap.containsKey(extension)) {
                for (String type : (List<String>)extensionsMap.get(extension)) {
                    if (fileName.toLowerCase().endsWith("." + type.toLowerCase())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public FileExtensionSetting withExtensions(Collection extensions) {
        setEnabled(true);
        setSettingValue(extensions);
        return this;
    }

    @Override
    public List getFields() {
        return Collections.singletonList(
                FormField.createMultipleSelect("_root", new ArrayList<>(extensionsMap.keySet())));
    }

    @Override
    public String getType() {
        return "fileExtension";
    }

    @Override
    protected boolean matchesSetting(Object columnValue, Object settingValue) {
        if (!(settingValue instanceof Collection)) {
            throw new IllegalArgumentException("settingValue is not a list");
        }
        Collection extensions = (Collection) settingValue;
        if (!(columnValue instanceof Map)) {
            return false;
        }
        Map file = (Map) columnValue;
        // an already stored file is accepted as is
        if (StringUtils.isNotEmpty((String) file.get("id"))) {
            return true;
        }
        // A file with no stored id needs a String filename; anything else fails.
        if (!(file.get("filename") instanceof String)) {
            return false;
        }
        return matchesExtension((String) file.get("filename"), extensions);
    }

    @Override
    public String toString() {
        return "FileExtensionSetting{" +
                "extensionsMap=" + extensionsMap +
                "}";
    }

    @Override
    protected boolean isDecreased(Object oldValue, Object newValue) {
        return false;
    }
}
