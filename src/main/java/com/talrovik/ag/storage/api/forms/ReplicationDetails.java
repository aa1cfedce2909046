package com.talrovik.ag.storage.api.forms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Pojo encapsulating Database Replication details.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReplicationDetails {

    /** replication cookies */
    private Map<String, String> replicationCookies = new HashMap<>();

    /** replication url */
    private String url;

    /**
     * Default constructor.
     */
    public ReplicationDetails() {
        // The cookie map starts empty, not null.
        super();
    }

    /**
     * Constructor with replication url parameter.
     * 
     * @param url
     *            replication url.
     */
    public ReplicationDetails(String url) {
        // Leaves replicationCookies as the initial empty HashMap.
        this.url = url;
    }

    /**
     * Getter for replication cookies.
     * 
     * @return replication cookies by name.
     */
    public Map<String, String> getReplicationCookies() {
        // Returns the live map, so cookies put into it by callers are stored here.
        return replicationCookies;
    }

    /**
     * Getter of replication url.
     * 
     * @return replication url.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Setter of replication cookies.
     * 
     * @param replicationCookies
     *            replication cookies.
     */
    public void setReplicationCookies(Map<String, String> replicationCookies) {
        // Accepts null, after which getReplicationCookies returns null instead of an empty map.
        this.replicationCookies = replicationCookies;
    }

    /**
     * Setter for replication url.
     * 
     * @param url
     *            replication url to set.
     */
    public void setUrl(String url) {
        this.url = url;
    }
}
