package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import enums.EnumValues;
import enums.NamedValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This class contains field / column definition data.
 */
public class Column extends DbDocument implements Translated {

    /**
     * Stored as the strings "true", "client" and "false".
     */
    public enum RequiredValidationModel implements NamedValue {

        ALL("true"),
        CLIENT("client"),
        NONE("false");

        private final String value;

        private RequiredValidationModel(String value) {
            this.value = value;
        }

        @JsonCreator
        public static RequiredValidationModel fromValue(String value) {
            return EnumValues.lookup(RequiredValidationModel.class, value, true);
        }

        @Override
        @JsonValue
        public String value() {
            return this.value;
        }

    }

    public enum Visibility implements NamedValue {
        VISIBLE("visible"),
        INVISIBLE("invisible"),
        HIDDEN("hidden");

        private final String value;

        private Visibility(String value) {
            this.value = value;
        }

        /**
         * Used when reading JSON, with VISIBLE passed as the default.
         */
        @JsonCreator
        public static Visibility fromValue(String value) {
            return EnumValues.lookupOrDefault(Visibility.class, value, VISIBLE);
        }

        @Override
        @JsonValue
        public String value() {
            return this.value;
        }
    }

    private String dataTypeDefinitionId;
    private Map<String, Object> settings;
    private String name;
    private Map<String, String> nameI18n;
    /**
     * Since removing from the UI, hidden is to be superseded by {@link #visibility}.
     */
    @Deprecated
    private boolean hidden;

    @JsonProperty("required")
    private RequiredValidationModel required;
    private boolean unique;
    private List<String> uniqueKeys;
    private List<ValueSetAction> onSetActions;
    private List<Style> customStyles;
    private String field;
    /**
     * Implementation should use field key to uniquely find column instead of id. Only allowed use is migration for
     * older versions.
     */
    @Deprecated
    private String id;

    private String creator;

    private Visibility visibility = Visibility.VISIBLE;

    /**
     * Empty constructor.
     */
    public Column() {
        super();
    }

    /**
     *
     * @param name column name
     * @param field column field key
     * @param dataTypeDefinitionId ID to data type definition
     * @param settings data type specific settings
     */
    public Column(final String name, final String field, final String dataTypeDefinitionId, final Map<String, Object> settings) {
        this.dataTypeDefinitionId = dataTypeDefinitionId;
        this.settings = settings;
        this.name = name;
        this.field = field;
        // The deprecated id starts equal to the field key.
        this.id = field;
    }

    /**
     *
     * @param column column instance to be compared with
     * @return true if this instance equals to column, otherwise false
     */
    @SuppressWarnings("checkstyle:NeedBraces")
    @Override
    public boolean equals(Object column) {
        // Visibility, hidden, uniqueKeys, onSetActions, customStyles and creator are not compared.
        // hashCode uses the same fields, so keep both in step. required is compared raw, so null
        // and NONE differ until getRequired() fills in NONE.
        if (this == column) return true;
        if (!(column instanceof Column)) return false;
        Column That = (Column) column;
        if (dataTypeDefinitionId != null ? !dataTypeDefinitionId.equals(That.dataTypeDefinitionId) : That.dataTypeDefinitionId != null)
            return false;
        if (field != null ? !field.equals(That.field) : That.field != null)
            return false;
        if (id != null ? !id.equals(That.id) : That.id != null)
            return false;
        if (name != null ? !name.equals(That.name) : That.name != null)
            return false;
        if (required != That.required)
            return false;
        if (settings != null ? !settings.equals(That.settings) : That.settings != null)
            return false;
        if (nameI18n != null ? !nameI18n.equals(That.nameI18n) : That.nameI18n != null)
            return false;
        if (unique != That.unique)
            return false;

        return true;
    }

    public String getCreator() {
        return creator;
    }

    public List<Style> getCustomStyles() {
        return customStyles;
    }

    public String getDataTypeDefinitionId() {
        return dataTypeDefinitionId;
    }

    /**
     *
     * @return field
     */
    public String getField() {
        return field;
    }

    /**
     * Column ID is used as data object key. This value should be ignored!
     *
     * @return ID of the column
     *
     * @deprecated Column ID is used as data object key. This value should never be saved or expected to any update or
     * identification method which may cause data loss/overwrite.
     */
    @Deprecated
    public String getId() {
        return id;
    }

    /**
     *
     * @return column name
     */
    @Override
    public String getName() {
        return name;
    }

    @Override
    public Map<String, String> getNameI18n() {
        return nameI18n;
    }

    /**
     * @param locale locale
     *
     * @return Name column in requested language. If language is not set or there is no value for this language the
     * default value is returned
     */
    public String getNameByLocale(final String locale) {
        String result = getName();
        // Falls back to the default name when locale is null, there is no translation map, or the
        // translation is missing or empty.
        if (locale != null && nameI18n != null && StringUtils.isNotEmpty(nameI18n.get(locale))) {
            result = nameI18n.get(locale);
        }
        return result;
    }

    /**
     * Get actions that should be processed by column.
     *
     * @return list of actions or null
     */
    public List<ValueSetAction> getOnSetActions() {
        return onSetActions;
    }

    public RequiredValidationModel getRequired() {
        // Writes NONE into the field on first call, which changes equals, hashCode and toString
        // afterwards.
        if (required == null) {
            required = RequiredValidationModel.NONE;
        }
        return required;
    }

    /**
     * @return column data type specific settings
     */
    public Map<String, Object> getSettings() {
        return settings;
    }

    /**
     * Returns list of keys that make this column's value unique in table.
     *
     * When a column's value is required to be unique within table, it goes through uniqueness validation. In base case
     * it validates if the column's value does not appear in any other entry with same field key. However, some columns'
     * values have to be unique for the combination of values in columns with given keys. E.g. for two given entries
     * 'number' column with values '1' and '2' and column 'floor' with values '1' and '2', both entries have same value
     * of field 'number' field but neither one has same combination of 'number' and 'floor' fields.<br>
     *
     * Method returns never null. In case base validation only, empty list is returned.
     *
     * @return List of field keys.
     */
    public List<String> getUniqueKeys() {
        // When unset, returns a new empty list each call; adding to it is not kept.
        return ObjectUtils.defaultIfNull(uniqueKeys, new ArrayList<>());
    }

    /**
     *
     * @return get column's visibility. Defaults to {@link Visibility#VISIBLE} if not set.
     */
    public Visibility getVisibility() {
        // Never returns null, even if the field was left null.
        return ObjectUtils.defaultIfNull(visibility, Visibility.VISIBLE);
    }

    /**
     * Hidden is deprecated (since the UI does not use it) and will be superseded by {@link #visibility}.
     *
     * @return flag indicating that this column is hidden
     */
    @Deprecated
    public boolean isHidden() {
        return hidden;
    }

    @Override
    public int hashCode() {
        int result = dataTypeDefinitionId != null ? dataTypeDefinitionId.hashCode() : 0;
        result = 31 * result + (settings != null ? settings.hashCode() : 0);
        result = 31 * result + (nameI18n != null ? nameI18n.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (id != null ? id.hashCode() : 0);
        // Hashes the enum name rather than the enum instance, so the value is the same in every
        // JVM run.
        result = 31 * result + (required != null ? required.name().hashCode() : 0);
        result = 31 * result + (field != null ? field.hashCode() : 0);
        result = 31 * result + (unique ? 1 : 0);
        return result;
    }

    @JsonIgnore
    public boolean isRequired() {
        // Only ALL counts as required; CLIENT gives false. Ignored by JSON so "required" maps to
        // the enum only.
        return RequiredValidationModel.ALL.equals(required);
    }

    /**
     * @return true, if uniqueness of this value is to be validated
     */
    public boolean isUnique() {
        return unique;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setCustomStyles(List<Style> customStyles) {
        this.customStyles = customStyles;
    }

    public void setDataTypeDefinitionId(final String dataTypeDefinitionId) {
        this.dataTypeDefinitionId = dataTypeDefinitionId;
    }

    public void setField(final String field) {
        this.field = field;
    }

    /**
     * Hidden is deprecated (since the UI does not use it) and will be superseded by {@link #visibility}.
     *
     * @param hidden true, if the column is hidden on UI
     */
    @Deprecated
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Column ID is used as data object key. This value should be ignored!
     *
     * @param id ID of the column
     *
     * @deprecated Column ID is used as data object key. This value should never be saved or expected to any update or
     * identification method which may cause data loss/overwrite.
     */
    @Deprecated
    public void setId(String id) {
        this.id = id;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setNameI18n(Map<String, String> nameI18n) {
        this.nameI18n = nameI18n;
    }

    public void setOnSetActions(List<ValueSetAction> onSetActions) {
        this.onSetActions = onSetActions;
    }

    public void setRequired(final RequiredValidationModel required) {
        this.required = required;
    }

    /**
     * Ignored by JSON so "required" binds to the enum overload. true maps to ALL and false to
     * NONE; CLIENT cannot be set this way.
     */
    @JsonIgnore
    public void setRequired(final boolean required) {
        if (required) {
            setRequired(RequiredValidationModel.ALL);
        } else {
            setRequired(RequiredValidationModel.NONE);
        }
    }

    public void setSettings(Map<String, Object> settings) {
        this.settings = settings;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    /**
     * If set together with 'unique', column's value is only required to be unique within rest of the entries sharing
     * same values of fields listed here.
     *
     * @param uniqueKeys field keys
     */
    public void setUniqueKeys(List<String> uniqueKeys) {
        this.uniqueKeys = uniqueKeys;
    }

    /**
     * @param visibility visibility
     */
    public void setVisibility(final Visibility visibility) {
        // Null resets visibility to VISIBLE, so the field is never null after this setter.
        this.visibility = ObjectUtils.defaultIfNull(visibility, Visibility.VISIBLE);
    }

    @Override
    public String toString() {
        return "Column{"
                + "dataTypeDefinitionId='" + dataTypeDefinitionId + '\''
                + ", settings=" + settings
                + ", name='" + name + '\''
                + ", id='" + id + '\''
                + ", required=" + required
                + ", unique=" + unique
                + ", field='" + field + '\''
                + '}';
    }
}
