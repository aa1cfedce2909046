package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Column type "frequency". Its only setting is notEditable.
 */
@Root(strict = false)
public class FrequencyColumnType extends DefaultColumnType {

    /**
     * Indicates that the content of this field can not be edited.
     */
    @Element(required = false, name = "notEditable")
    protected Boolean notEditable;

    /**
     * Constructor.
     */
    public FrequencyColumnType() {
        super("frequency");
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent content) {
        Map<String, Object> result = new HashMap<>();
        // The key is always present; it is false when the element is absent.
        result.put("notEditable", isNotEditable());

        return result;
    }

    /**
     * Retrieve not editable value.
     * @return not editable
     */
    public boolean isNotEditable() {
        return Boolean.TRUE.equals(notEditable);
    }

    /**
     * Set not editable value.
     * @param notEditable New not editable value.
     */
    public void setNotEditable(boolean notEditable) {
        this.notEditable = notEditable;
    }

}
