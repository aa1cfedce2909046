/*
 * Blocks changes to a column setting's value. Every column value passes matchesSetting. The work
 * is done in validateDecrease, which treats any change reported through isEquivalent as a decrease
 * and throws a TableException. strictOnNonEmpty picks the rule. When it is set, a change is
 * refused only if the table has rows. When it is clear, a change is refused whether or not the
 * table is empty.
 */
package app.validation.setting;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import app.form.FormField;
import app.table.error.TableException;
import message.MessageTemplate;

public class UnchangeableSetting extends AbstractValidationSetting {

    /**
     * Chooses between the two rules in validateDecrease and is fixed at construction.
     */
    private boolean strictOnNonEmpty;

    public UnchangeableSetting(boolean strictOnNonEmpty, String name, boolean enabled, boolean required, FormField field) {
        // Passes null for the message: matchesSetting never fails, and validateDecrease builds its
        // own messages.
        super(name, enabled, required, Collections.singletonList(field), Collections.singletonList("_root"), null);
        this.strictOnNonEmpty=strictOnNonEmpty;
    }

    // maps are compared without their null-valued entries
    public boolean isEquivalent(Object oldValue, Object newValue) {

        // Both maps are copied and stripped of null values before equals, so {a=1, b=null} equals
        // {a=1}. The filter must run before Collectors.toMap, which throws on a null value. Any
        // other pair, including a map against a non-map, falls back to Objects.equals, where two
        // nulls are equal.
        if (oldValue instanceof Map && newValue instanceof Map) {
            Map<Object, Object> oldMap = new HashMap<Object, Object>((Map)oldValue);
            oldMap = (Map) oldMap.entrySet().stream()
                    .filter(entry -> isEntryNonNull(entry))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            Map<Object, Object> newMap = new HashMap<Object, Object>((Map)newValue);
            newMap = (Map) newMap.entrySet().stream()
                    .filter(entry -> isEntryValueNonNull(entry))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            return Objects.equals(oldMap, newMap);
        }
        return Objects.equals(oldValue, newValue);
    }

    private static boolean isEntryNonNull(Map.Entry entry) {
        return entry.getValue() != null;
    }

    private static boolean isEntryValueNonNull(Map.Entry entry) {
        return entry.getValue() != null;
    }

    @Override
    public String getType() {
        return "unchangeable";
    }

    @Override
    protected boolean matchesSetting(Object columnValue, Object settingValue) {
        return true;
    }

    @Override
    protected boolean isDecreased(Object oldValue, Object newValue) {
        return !isEquivalent(oldValue, newValue);
    }

    @Override
    public void validateDecrease(Table table, Column column, Object columnValue, Object settingValue,
            boolean isTableEmpty)
            throws TableException {
        // Strict mode on a table with rows reports DECREASE_SETTINGS_IN_NON_EMPTY_TABLE. Strict
        // mode on an empty table allows any change.
        if (strictOnNonEmpty && !isTableEmpty) {
            if (isDecreased(columnValue, settingValue)) {
                throw new TableException(TableException.ErrorType.DECREASE_SETTINGS_IN_NON_EMPTY_TABLE,
                        new MessageTemplate(
                                "It is not possible to decrease setting limits of non-empty table. Table: {0}, column: {1}, setting: {2}", table.getId(), column.getField(),
                                getName()),
                        Pair.of("column", column.getField()), Pair.of("setting", getName()));
            }
        } else {
            // Reached in non-strict mode whatever the table holds, and in strict mode on an empty
            // table, where this check is skipped.
            if (!strictOnNonEmpty && isDecreased(columnValue, settingValue)) {
                throw new TableException(TableException.ErrorType.COLUMN_SETTING_UNMODIFIED,
                        new MessageTemplate(
                                "It is not possible to change setting value. Table: {0}, column: {1}, setting: {2}", table.getId(), column.getField(),
                                getName()),
                        Pair.of("column", column.getField()), Pair.of("setting", getName()));
            }
        }
    }
}
