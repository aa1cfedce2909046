/*
 * A field-level setting that accepts every column value but forbids any change of its own value
 * once the table holds data. Its single "_root" target makes matchesTarget pass each whole value
 * to matchesSetting, which always returns true. Migration checks go through the overridden
 * validateDecrease, which blocks any inequality between the old and new values.
 */
package app.validation.setting;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;

import app.form.FormField;
import app.table.error.TableException;
import message.MessageTemplate;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ColumnRefSetting extends AbstractValidationSetting {

    private List columns;

    public ColumnRefSetting(List columns, String name, boolean required, FormField field) {
        super(name, required, false, Collections.singletonList(field), Collections.<String>singletonList("_root"), null);
        this.columns = columns;
    }

    @Override
    protected boolean matchesSetting(Object newValue, Object columnName1) {
        return true;
    }

    @Override
    protected boolean isDecreased(Object oldValue, Object newValue) {
        // The comparison is null-safe, so null to "x" or "x" to null both count as a change, the
        // same as editing the value.
        return !valuesEqual(oldValue, newValue);
    }

    public boolean valuesEqual(Object oldValue, Object newValue) {
        return ObjectUtils.equals(oldValue, newValue);
    }

    @Override
    public String getType() {
        return "columnRef";
    }

    @Override
    public void validateDecrease(Table table, Column column, Object oldSetting, Object newSetting, boolean settingToCast) throws TableException {
        if (!settingToCast && isDecreased(oldSetting, newSetting)) {
            throw new TableException(TableException.ErrorType.COLUMN_SETTING_UNMODIFIED,
                    new MessageTemplate("It is not possible to change setting value of non-empty table. Table: {0}, column: {1}, setting: {2}",
                            table.getId(), column.getField(), getName()),
                    Pair.of("column", column.getField()),
                    Pair.of("setting", getName()));
        }
    }

}
