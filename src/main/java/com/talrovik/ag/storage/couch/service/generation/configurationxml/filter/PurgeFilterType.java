package com.talrovik.ag.storage.couch.service.generation.configurationxml.filter;

import org.simpleframework.xml.Root;

/**
 * Purge filter settings: which rows or files of the given apps and tables are purged from the device.
 */
@Root(name = "purgeFilter", strict = false)
public class PurgeFilterType extends BaseFilterType {

    /**
     * JSONparameter for sub type name
     */
    public static final String SUB_TYPE = "purgeFilter";

    /**
     * @return can be used to identify purge filters from all filters sent to app
     */
    @Override
    public String getSubType() {
        // Must equal the name registered for this class in BaseFilterType's JsonSubTypes.
        return PurgeFilterType.SUB_TYPE;
    }
}
