package app.validation.setting;

import java.util.List;

/**
 * This class serves as the base class for all other settings. Each instance of this class represents a concrete
 * setting in an applications configuration.xml
 * <p/>
 */
public abstract class AbstractSetting {

    /**
     * Starts false and is not set by the constructor. While it is true,
     * AbstractValidationSetting.validateDecrease skips its decrease check.
     */
    private boolean enabled;

    /**
     * The name of the setting
     */
    private String name;

    /**
     * List of fields used by this setting
     */
    private List fields;

    /**
     * Flag stating, if this setting is required
     */
    private boolean required;

    /**
     * Flag stating, if this setting supports only single input
     */
    private boolean onlySingle;

    protected AbstractSetting(final String name, final boolean required, final boolean onlySingle, final List fields) {
        this.name = name;
        // The fields list is stored as given, so later changes to it show through getFields.
        this.fields = fields;
        this.required = required;
        this.onlySingle = onlySingle;
    }

    /**
     * Returns the setting's type.
     *
     * @return a string representation of the setting type
     */
    public abstract String getType();

    public abstract boolean isValidation();


    public List getFields() {
        return fields;
    }

    public String getName() {
        return name;
    }

    public boolean getEnabled(){
        return enabled;
    }

    public boolean getRequired(){
        return required;
    }

    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return "AbstractSetting{" +
                "name='" + name + '\'' +
                ", fields=" + getFields() +
                ", required=" + required +
                '}';
    }

    /**
     * Returns null for anything that is not a Number, null included. Fractions are truncated
     * toward zero, so 2.9 becomes 2.
     */
    protected Long toLong(Object settingValue) {
        if (settingValue instanceof Number) {
            return ((Number) settingValue).longValue();
        }
        return null;
    }
}
