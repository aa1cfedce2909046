package persistence;

import com.obrolio.storage.GnValue;

/**
 * A persisted variable: a row of the persistentVariables table (see PersistentVariablesSchema).
 */
public class VariableRecord {

    private final String key;
    private final String appId;
    private final String dataType;
    private final GnValue defaultValue;
    private final GnValue data;

    public VariableRecord(String key, String appId, String dataType, GnValue defaultValue, GnValue data) {
        this.key = key;
        this.appId = appId;
        this.dataType = dataType;
        this.defaultValue = defaultValue;
        this.data = data;
    }

    public String getKey() {
        return key;
    }

    public String getAppId() {
        return appId;
    }

    /** The value of the variable's DataType ("text", "number", ...). */
    public String getDataType() {
        return dataType;
    }

    public GnValue getDefaultValue() {
        return defaultValue;
    }

    public GnValue getData() {
        return data;
    }
}
