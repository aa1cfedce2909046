/*
 * Describes one data type: its id, its form fields, its settings and whether values come as an
 * array, all filled through setters after construction. The filtering getters each build a new
 * list in stored order, so callers may change a result without touching the definition. They need
 * setFields or setSettings to have run first.
 */
package app.form;

import app.validation.setting.AbstractSetting;
import app.validation.setting.AbstractValidationSetting;

import java.util.ArrayList;
import java.util.List;

public class DataTypeDefinition
{
    private List<FormField> fields;
    private String typeId;
    private List<AbstractSetting> settings;
    private boolean array;

    private final boolean required;


    public DataTypeDefinition(boolean required)
    {
        this.required = required;
    }


    /**
     * Reuses getFieldsOfType, so names come out in field order, and a repeated name appears once
     * per field that carries it.
     */
    public List<String> getFieldNames(FormField.FieldType type)
    {
        List<String> list = new ArrayList<>();
        for (FormField field : getFieldsOfType(type))
            list.add(field.getName());

        return list;
    }


    public List<FormField> getFields()
    {
        return fields;
    }


    /**
     * Compares the enum constant by identity. A type with no matching field gives an empty list,
     * and unset fields throw NullPointerException.
     */
    public List<FormField> getFieldsOfType(FormField.FieldType type)
    {
        List<FormField> list = new ArrayList<>();
        for (FormField field : fields)
            if (field.getType() == type)
                list.add(field);

        return list;
    }


    public String getTypeId()
    {
        return typeId;
    }


    public List<AbstractSetting> getSettings()
    {
        return settings;
    }


    /**
     * Matches each setting's getType() against typeName with equals, keeping the stored order.
     */
    public List<AbstractSetting> getSettingsByName(String typeName)
    {
        List<AbstractSetting> list = new ArrayList<>();
        for (AbstractSetting setting : settings)
            if (setting.getType().equals(typeName))
                list.add(setting);

        return list;
    }


    /**
     * Keeps only the validation settings, cast down. The list is presized to all settings, the
     * upper bound on its length.
     */
    public List<AbstractValidationSetting> getItemSettings()
    {
        List<AbstractValidationSetting> list = new ArrayList<>(settings.size());

        for (AbstractSetting s : settings)
            if (s instanceof AbstractValidationSetting)
                list.add((AbstractValidationSetting)s);

        return list;
    }


    /**
     * Values of a computed type are filled from other columns (ComputedColumnFiller), never entered or
     * defaulted: only dateTimeDiff is.
     */
    public boolean isComputed()
    {
        return "dateTimeDiff".equals(typeId);
    }

    public boolean isArray()
    {
        return array;
    }


    public void setArray(boolean array)
    {
        this.array = array;
    }


    public void setFields(List<FormField> fields)
    {
        this.fields = fields;
    }


    public void setTypeId(String typeId)
    {
        this.typeId = typeId;
    }


    public void setSettings(List<AbstractSetting> settings)
    {
        this.settings = settings;
    }


    @Override
    public String toString()
    {
        return "DataTypeDefinition{" +
                "id='" + typeId + '\'' +
                ", fields=" + fields +
                ", settings=" + settings +
                ", array=" + array +
                '}';
    }
}
