/*
 * Restricts a column value to members of a list held as the setting value; an empty or null list
 * allows anything. valuesEqual drives both the membership test and isDecreased, which reports a
 * decrease when an allowed value is dropped from the list.
 */
package app.validation.setting;

import java.util.Collection;
import java.util.List;

public class ValuesListSetting extends AbstractValidationSetting {

    public ValuesListSetting(String name, boolean enabled, List fields, List targetFields, String message) {
        super(name, enabled, true, fields, targetFields, message);
    }



    @SuppressWarnings("java:S4973")
    // numbers are compared by their double value, anything else by equals
    private boolean valuesEqual(Object oldValue, Object newValue) {
        if (oldValue instanceof Number && newValue instanceof Number) {
            // So Integer 1, Long 1 and Double 1.0 all match one another, while the number 1 and
            // the string 1 do not.
            return ((Number) oldValue).doubleValue() == ((Number) newValue).doubleValue();
        } else {
            return oldValue.equals(newValue);
        }
    }

    private boolean isEmptyCollection(Object o) {
        return (o==null) || ((o instanceof Collection) && ((Collection)o).isEmpty());
    }

    @Override
    public String getType() {
        return "valuesList";
    }

    @Override
    protected boolean matchesSetting(Object columnValue, Object settingValue) {
        List values = (List) settingValue;
        if (values == null || values.isEmpty()) {
            return true;
        }
        for (Object value : values) {
            // Stops at the first match, so the order of the list does not change the result.
            if (valuesEqual(value, columnValue)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean isDecreased(Object oldValue, Object newValue) {
        if ( isEmptyCollection(oldValue) && isEmptyCollection(newValue))
        {
            return false;
        }
        // Adding a list where there was none is a decrease, since the empty list allowed
        // everything.
        if (isEmptyCollection(oldValue))
        {
            return true;
        }
        if (isEmptyCollection(newValue))
        {
            return false;
        }
        if (!(newValue instanceof Collection)) {
            throw new IllegalArgumentException("new settingValue is not a list");
        }
        if (!(oldValue instanceof Collection)) {
            throw new IllegalArgumentException("old settingValue is not a list");
        }
        Collection oldList = (Collection) oldValue;
        Collection newList = (Collection) newValue;
        // Each old item must match some new item, and the first one without a match returns true.
        // Old [1, 2] against new [1.0, 3] returns true because 2 is missing. Old [1] against [1.0,
        // 3] returns false.
        oldItems: for (Object oldItem : oldList) {
            for (Object newItem : newList) {
                if (valuesEqual(oldItem, newItem)) {
                    continue oldItems;
                }
            }
            return true;
        }
        return false;
    }
}
