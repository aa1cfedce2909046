/*
 * Restricts a column value to the keys of a map held as the setting value; neither check reads the
 * map's values. isDecreased reports a decrease when keys are dropped.
 */
package app.validation.setting;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ValuesListLocalizedSetting extends AbstractValidationSetting {

    public ValuesListLocalizedSetting(String name, boolean enabled, List fields, List targetFields, String message) {
        super(name, enabled, false, fields, targetFields, message);
    }

    /**
     * Null and an empty map both stand for no restriction here.
     */
    private boolean isEmptyValue(Object o) {
        return (o==null) || ((o instanceof Map) && ((Map)o).isEmpty());
    }

    @Override
    public String getType() {
        return "valuesListLocalized";
    }

    @Override
    protected boolean matchesSetting(Object columnValue, Object settingValue) {
        Map values = (Map) settingValue;
        // Only keys of the map are allowed values. A null or empty map accepts every entry, like
        // ValuesListSetting.
        return (values == null || values.isEmpty()) || values.containsKey(columnValue);
    }

    @Override
    protected boolean isDecreased(Object oldValue, Object newValue) {
        if ( isEmptyValue(oldValue) && isEmptyValue(newValue))
        {
            return false;
        }
        // Going from no restriction to some keys counts as a decrease.
        if (isEmptyValue(oldValue))
        {
            return true;
        }
        if (isEmptyValue(newValue))
        {
            return false;
        }
        if (!(newValue instanceof Map)) {
            throw new IllegalArgumentException("new settingValue is not a list");
        }
        if (!(oldValue instanceof Map)) {
            throw new IllegalArgumentException("old settingValue is not a list");
        }
        Set<String> oldList = ((Map)oldValue).keySet();
        Set<String> newList = ((Map)newValue).keySet();
        // Any old key missing from the new map is a decrease: {a, b} to {a, c} returns true, while
        // {a} to {a, b} returns false.
        return !newList.containsAll(oldList);
    }

}
