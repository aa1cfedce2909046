package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Column type "iBeacon", with notEditable and optional references to fields that must be unique
 * together with this one.
 */
@Root(strict = false)
public class IBeaconColumnType extends DefaultColumnType {

    /**
     * Indicates that the content of this field can not be edited.
     */
    @Element(required = false, name = "notEditable")
    protected Boolean notEditable;
    /**
     * List of references to other fields which have to be unique to this fields.
     */
    @ElementList(entry = "reference", required = false, name = "uniqueInsideList")
    protected List<UniqueInsideColumn> uniqueInsideList;

    /**
     * Constructor.
     */
    public IBeaconColumnType() {
        super("iBeacon");
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent content) {
        Map<String, Object> result = new HashMap<>();
        // Always present; it is false when the element is absent.
        result.put("notEditable", isNotEditable());

        // The list is optional in XML and may be null here. It is passed on unchanged.
        addUniqueInside(result, getUniqueInsideList());
        return result;
    }

    /**
     * Retrieve not editable value.
     * @return not editable
     */
    public boolean isNotEditable() {
        // A null value counts as editable.
        return Boolean.TRUE.equals(notEditable);
    }

    /**
     * Set not editable value.
     * @param notEditable New not editable value.
     */
    public void setNotEditable(boolean notEditable) {
        this.notEditable = notEditable;
    }

    /**
     * Retrieve unique inside list.
     *
     * @return the uniqueInsideList
     */
    public List<UniqueInsideColumn> getUniqueInsideList() {
        return uniqueInsideList;
    }

    /**
     * Set list with unique columns inside this field.
     *
     * @param uniqueInsideList the uniqueInsideList to set
     */
    public void setUniqueInsideList(List<UniqueInsideColumn> uniqueInsideList) {
        this.uniqueInsideList = uniqueInsideList;
    }

}
