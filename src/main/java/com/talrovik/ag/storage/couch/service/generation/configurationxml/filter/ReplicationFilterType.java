package com.talrovik.ag.storage.couch.service.generation.configurationxml.filter;

import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableReplication;

import org.apache.commons.lang3.ObjectUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Filters settings container.
 * 
 * 
 */
@Root(strict = false)
public class ReplicationFilterType extends BaseFilterType {

    /**
     * JSONparameter for sub type name
     */
    public static final String SUB_TYPE = "replicationFilter";

    /**
     * Defines when data can be replicated from server.
     */
    @Element(name = "replicateFromServer", required=false)
    protected TableReplication replicateFromServer;

    /**
     * Gets the value of the replicateFromServer property. If current value is null, will return default value.
     * 
     * possible object is {@link TableReplication }
     * 
     * @return When value of replicateFromServer property is null returns {@link TableReplication#ALL}, otherwise
     * returns set value. Never {@code null}.
     */
    public TableReplication getReplicateFromServer() {
        // A null field reads as TableReplication.ALL, so callers never get null and the XML may
        // omit the element.
        return ObjectUtils.defaultIfNull(replicateFromServer, TableReplication.ALL);
    }

    /**
     * @return can be used to identify replication filters from all filters sent to app
     */
    @Override
    public String getSubType() {
        // Must equal the name registered for this class in BaseFilterType's JsonSubTypes, or JSON
        // written from this object cannot be read back.
        return ReplicationFilterType.SUB_TYPE;
    }

    /**
     * Sets the value of the replicateFromServer property.
     * 
     * possible object is {@link TableReplication }
     * 
     * @param value
     *            replicateFromServer to set.
     */
    public void setReplicateFromServer(TableReplication value) {
        // Null is accepted, and the getter then reports ALL.
        this.replicateFromServer = value;
    }
}
