package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Names the two fields whose dates start and end a period to exclude. Both attributes are
 * optional, so either name may be null, and nothing here resolves the names.
 */
@Root(strict = false)
public class ExcludePeriod {
    
    /**
     * Name of field with end date for excluded period.
     */
    @Attribute(required = false, name = "fieldEnd")
    protected String fieldEnd;
    
    /**
     * Name of field with start date for excluded period.
     */
    @Attribute(required = false, name = "fieldStart")
    protected String fieldStart;

    /**
     * Retrieve fieldEnd.
     * 
     * @return the fieldEnd
     */
    public String getFieldEnd() {
        return fieldEnd;
    }

    /**
     * Retrieve fieldStart.
     * 
     * @return the fieldStart
     */
    public String getFieldStart() {
        return fieldStart;
    }

    /**
     * Set name of field with end period date.
     * 
     * @param fieldEnd the fieldEnd to set
     */
    public void setFieldEnd(String fieldEnd) {
        this.fieldEnd = fieldEnd;
    }

    /**
     * Set name of field with start period date.
     *
     * @param fieldStart the fieldStart to set
     */
    public void setFieldStart(String fieldStart) {
        this.fieldStart = fieldStart;
    }

}
