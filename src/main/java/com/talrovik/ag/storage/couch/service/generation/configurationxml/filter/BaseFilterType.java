package com.talrovik.ag.storage.couch.service.generation.configurationxml.filter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Transient;

/**
 * Base class for filter type definitions
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    // Jackson picks the subclass from the "type" property, so this name must equal what getSubType
    // returns, e.g. "replicationFilter".
    @JsonSubTypes.Type(value = ReplicationFilterType.class, name = ReplicationFilterType.SUB_TYPE),
    @JsonSubTypes.Type(value = PurgeFilterType.class, name = "purgeFilter"),
})
public abstract class BaseFilterType {

    /**
     * JSONparameter for sub type name
     */
    public static final String PARAM_SUBTYPE = "type";
    /**
     * Filter id.
     */
    @Attribute(name = "id", required=false)
    protected String id;

    /**
     * Filter version number.
     */
    @Attribute(name = "version", required=false)
    protected String version;

    /**
     * Filter application/table content condition.
     */
    @Element(name = "condition", required=false)
    protected String condition;

    /**
     * List of available apps.
     */
    @Element(name = "obrolioApp", required=false)
    protected ObrolioAppType obrolioApp;

    /**
     * List of available apps.
     */
    @Element(name = "appId", required=false)
    protected ObrolioAppType appId;

    /**
     * Ids of the tables the filter applies to.
     */
    @ElementList(entry = "tableId", name = "tables", empty = false, required=false)
    protected List<String> tables;

    /**
     * @return {@link String} id attribute of this {@link BaseFilterType filter}.
     */
    public String getId() {
        return id;
    }

    /**
     * @param id {@link String} value for filter attribute id.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Apps which this filter set up to. Null if filter has no application set.
     * @return {@link ObrolioAppType} app id, or the obrolioApp value if no app id is set.
     * @deprecated use {@link #getAppId()} instead
     */
    @Deprecated
    public ObrolioAppType getObrolioApps() {
        // appId wins, and obrolioApp is read only when appId is null. If both are null, this
        // returns null.
        return appId == null ? obrolioApp : appId;
    }

    /**
     * Apps which this filter set up to. Null if filter has no application set.
     * @return {@link ObrolioAppType} app id, or the obrolioApp value if no app id is set.
     */
    public ObrolioAppType getAppId() {
        // Same resolution as getObrolioApps: appId first, then obrolioApp, otherwise null.
        return appId == null ? obrolioApp : appId;
    }

    /**
     * Sets one or more {@link ObrolioAppType appIds}
     * @param appId {@link ObrolioAppType appid(s)} to set.
     * @deprecated use {@link #setAppId(ObrolioAppType)} instead
     */
    @Deprecated
    public void setObrolioApps(ObrolioAppType appId) {
        // Both fields are written so that either getter returns exactly this value, whichever
        // element the XML held. Passing null clears both.
        this.appId = appId;
        this.obrolioApp = appId;
    }
    
    /**
     * Sets one or more {@link ObrolioAppType appIds}
     * @param appId {@link ObrolioAppType appid(s)} to set.
     */
    public void setAppId(ObrolioAppType appId) {
        // Writes both fields for the same reason as setObrolioApps, so a stale obrolioApp cannot
        // show through when appId is set to null.
        this.appId = appId;
        this.obrolioApp = appId;
    }

    /**
     * List of {@link String} ids of tables to which filter is relevant to. Can be null
     * @return {@link List} of {@link String} table ids. Can be null.
     */
    public List<String> getTables() {
        // This is null when the XML has no tables element, so callers must check for null before
        // iterating.
        return tables;
    }

    /**
     * Sets {@link String} ids of tables
     * @param tables {@link List} of {@link String} table ids
     */
    public void setTables(List<String> tables) {
        this.tables = tables;
    }

    /**
     * Returns condition
     * @return condition {@link String} which determines which rows or files are available from table
     */
    public String getCondition() {
        return condition;
    }

    /**
     * Sets condition {@link String} which determines which rows or files are available from table.
     * @param condition {@link String} to set
     */
    public void setCondition(String condition) {
        this.condition = condition;
    }

    /**
     * @return {@link String} sub type of this filter
     */
    @JsonProperty(BaseFilterType.PARAM_SUBTYPE)
    @Transient
    public abstract String getSubType();
}
