/*
 * Models one form field as a name, a FieldType, a required flag and, depending on the type, one of
 * four raw option containers. The static factories pair each container with its type: a select
 * gets a list, while a two-level select, unit presentation or map gets a map, and the other
 * containers stay null. Each FieldType constant carries its own renderer instance, built once when
 * the enum loads.
 */
package app.form;

import app.renderer.BooleanRenderer;
import app.renderer.DecimalRenderer;
import app.renderer.FieldRenderer;
import app.renderer.OptionRenderer;
import app.renderer.PasswordRenderer;
import app.renderer.SimpleValueRenderer;
import app.renderer.TextRenderer;

import java.util.List;
import java.util.Map;

public class FormField
{
    private List options;
    private Map twoLevelOptions;
    private Map mapOptions;
    private Map unitPresentation;
    private String name;
    private FieldType type;
    private boolean required;


    /**
     * This factory is the only way to set map options, since their setter is private.
     */
    public static FormField createMap(String name, Map mapOptions)
    {
        FormField result = new FormField(FieldType.MAP, name);
        result.setMapOptions(mapOptions);
        return result;
    }


    public static FormField createMultipleSelect(String name, List options)
    {
        FormField result = new FormField(FieldType.MULTIPLE_SELECT, name);
        result.setOptions(options);
        return result;
    }


    public static FormField createSelect(String name, List options)
    {
        FormField result = new FormField(FieldType.SELECT, name);
        result.setOptions(options);
        return result;
    }


    /**
     * The other factories go through the two-argument constructor and so mark the field required;
     * this one takes the flag from the caller.
     */
    public static FormField createSelectWithFlag(String name, boolean required, List options)
    {
        FormField result = new FormField(FieldType.SELECT, name, required);
        result.setOptions(options);
        return result;
    }


    public static FormField createTwoLevelSelect(String name, Map twoLevelOptions)
    {
        FormField result = new FormField(FieldType.TWO_LEVEL_SELECT, name);
        result.setTwoLevelOptions(twoLevelOptions);
        return result;
    }


    public static FormField createUnitPresentation(String name, Map unitPresentation)
    {
        FormField result = new FormField(FieldType.UNIT_PRESENTATION, name);
        result.setUnitPresentation(unitPresentation);
        return result;
    }


    /**
     * Defaults required to true, so fields built without a flag are mandatory.
     */
    public FormField(FieldType type, String name)
    {
        this(type, name, true);
    }


    public FormField(FieldType type, String name, boolean required)
    {
        this.name = name;
        this.type = type;
        this.required = required;
    }


    private void setMapOptions(Map mapOptions)
    {
        this.mapOptions = mapOptions;
    }


    //getters

    public String getName()
    {
        return name;
    }


    public List getOptions()
    {
        return options;
    }


    public FieldType getType()
    {
        return type;
    }


    public boolean isRequired()
    {
        return required;
    }


    /**
     * The public setters let callers replace a container after creation, and nothing checks that
     * it matches the field's type.
     */
    public void setOptions(List options)
    {
        this.options = options;
    }


    public void setTwoLevelOptions(Map twoLevelOptions)
    {
        this.twoLevelOptions = twoLevelOptions;
    }


    public void setUnitPresentation(Map unitPresentation)
    {
        this.unitPresentation = unitPresentation;
    }


    /**
     * Leaves out mapOptions and the required flag, so two fields that differ only there print
     * alike.
     */
    @Override
    public String toString()
    {
        return "Field{" +
                "name='" + name + '\'' +
                ", type=" + type +
                ", options=" + options +
                ", twoLevelOptions=" + twoLevelOptions +
                ", unitPresentation=" + unitPresentation +
                '}';
    }


    /**
     * Several constants share a renderer class, for example INTEGER, DATE, TIME and TIMESTAMP all
     * use SimpleValueRenderer, but each constant holds a separate instance.
     */
    public enum FieldType
    {
        INTEGER(new SimpleValueRenderer()),
        DECIMAL(new DecimalRenderer()),
        BOOLEAN(new BooleanRenderer()),
        SELECT(new OptionRenderer()),
        TEXT(new TextRenderer()),
        DATE(new SimpleValueRenderer()),
        TIME(new SimpleValueRenderer()),
        TIMESTAMP(new SimpleValueRenderer()),
        MULTIPLE_SELECT(new OptionRenderer()),
        FILE(new OptionRenderer()),
        PASSWORD(new PasswordRenderer()),
        TWO_LEVEL_SELECT(new OptionRenderer()),
        UNIT_PRESENTATION(new OptionRenderer()),
        ANY(new OptionRenderer()),
        MAP(new OptionRenderer());

        private FieldRenderer renderer;

        FieldType(FieldRenderer renderer)
        {
            this.renderer = renderer;
        }
    }
}
