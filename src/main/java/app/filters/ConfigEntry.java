package app.filters;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter rule of configuration.xml (replicationFilters/replicationFilter): optional id, the app
 * it applies to, the ids of its tables and a condition (query).
 */
public class ConfigEntry {

    private String id;
    private String appId;
    private List<String> tableIds = new ArrayList<>();
    private String condition;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public List<String> getTableIds() {
        return tableIds;
    }

    public void setTables(List<String> tableIds) {
        this.tableIds = tableIds;
    }

    public String getQuery() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getKey() {
        return id;
    }

    public String getValue() {
        return condition;
    }
}
