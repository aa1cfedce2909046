package app.form;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RelationFilter
{
    private final boolean weak;
    private final boolean valueBased;
    private final String referenceItem;
    private final String dataType;


    /**
     * Throws IllegalArgumentException when "relation" is missing; "weak" and "value" default to
     * false. A missing "reference" map throws NullPointerException, and a non-boolean flag throws
     * ClassCastException.
     */
    public RelationFilter(Map definition)
    {
        Map relation = (Map) definition.get("relation");
        if (relation == null)
            throw new IllegalArgumentException("Setting relation not found");

        Boolean no = Boolean.FALSE;
        weak = (boolean)relation.getOrDefault("weak", no);
        valueBased = (boolean)relation.getOrDefault("value", no);
        referenceItem = (String) ((Map)definition.get("reference")).get("item");
        dataType = (String) definition.get("dataType");
    }


    private static boolean isNotReference(FormField field)
    {
        return !"reference".equals(field.getName());
    }

    private static  boolean isNotValue(FormField field)
    {
        return !"value".equals(field.getName());
    }

    /**
     * In case of a value based relation the reference field is removed from the data type fields,
     * otherwise the value field is removed.
     * @param fields fields of corresponding data type
     * @return fields to show according to relation type
     */
    public List<FormField> filterFields(List<FormField> fields)
    {
        // Returns a new list and leaves the input unchanged; fields are matched by exact name.
        if (valueBased)
            return fields.stream().filter((f)-> isNotReference(f)).collect(Collectors.toList());
        else
            return fields.stream().filter((f)-> isNotValue(f)).collect(Collectors.toList());
    }


    public boolean isValueBased()
    {
        return valueBased;
    }


    public boolean isWeak()
    {
        return weak;
    }
}
