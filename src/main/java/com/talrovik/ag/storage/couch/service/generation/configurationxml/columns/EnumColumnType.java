package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Column type "enum" read from configuration XML. strict = false makes Simple ignore XML elements
 * that have no matching field instead of failing the parse.
 */
@Root(strict = false)
public class EnumColumnType extends DefaultColumnType {

    /**
     * Indicates that the content of this field can not be edited.
     */
    @Element(required = false, name = "notEditable")
    protected Boolean notEditable;

    /**
     * Indicate whether field is a single select field or multi select field.
     */
    @Element(required = false, name = "singleSelect")
    protected Boolean singleSelect = Boolean.TRUE;

    /**
     * List of references to other fields which have to be unique to this fields.
     */
    @ElementList(entry = "reference", required = false, name = "uniqueInsideList")
    protected List<UniqueInsideColumn> uniqueInsideList;

    /**
     * List of keys and resource IDs of the enum values.
     */
    @ElementList(entry = "value", required = false, name = "valuesList")
    protected List<EnumKeyValue> valuesList;

    /**
     * Constructor.
     */
    public EnumColumnType() {
        // Passes "enum" to the base class as this column's type name.
        super("enum");
    }

    /**
     * Convert values list to map.
     * @param content Application content.
     * @return map of values.
     */
    private Map<String, Map<String, String>> valuesToMap(ApplicationContent content) {
        Map<String, Map<String, String>> result = new HashMap<>();
        if (valuesList == null) {
            return result;
        }
        for (EnumKeyValue v : valuesList) {
            // When two entries share a key, the later entry replaces the earlier one.
            result.put(v.getKey(), content.getI18nResourceValues(v.getResourceId()));
        }
        return result;
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent content) {
        Map<String, Object> result = new HashMap<>();
        result.put("valuesList", valuesToMap(content));
        result.put("notEditable", isNotEditable());
        addUniqueInside(result, getUniqueInsideList());
        result.put("singleSelect", isSingleSelect());

        return result;
    }

    /**
     * Retrieve not editable value.
     * @return not editable
     */
    public boolean isNotEditable() {
        // A null value (element absent) counts as editable.
        return Boolean.TRUE.equals(notEditable);
    }

    /**
     * Retrieve single select value.
     * @return true if field is a single select, otherwise false if is a multi select.
     */
    public boolean isSingleSelect() {
        // The field starts as TRUE, so a missing singleSelect element means single select. Only an
        // explicit false, or a null set by the parser, gives multi select.
        return Boolean.TRUE.equals(singleSelect);
    }

    /**
     * Set not editable value.
     * @param notEditable New not editable value.
     */
    public void setNotEditable(boolean notEditable) {
        this.notEditable = notEditable;
    }

    /**
     * Set single select value.
     * @param singleSelect New single select value
     */
    public void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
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
     * Retrieve values list.
     *
     * @return the valuesList
     */
    public List<EnumKeyValue> getValuesList() {
        return valuesList;
    }

    /**
     * Set list with unique columns inside this field.
     *
     * @param uniqueInsideList the uniqueInsideList to set
     */
    public void setUniqueInsideList(List<UniqueInsideColumn> uniqueInsideList) {
        this.uniqueInsideList = uniqueInsideList;
    }

    /**
     * Set list with values for this enum field.
     *
     * @param valuesList the valuesList to set
     */
    public void setValuesList(List<EnumKeyValue> valuesList) {
        this.valuesList = valuesList;
    }

}
