package app.validation.setting;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableTemplate;

import app.table.error.TableException;
import message.MessageTemplate;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

/**
 * This class serves as the base class for all validation settings. A validation setting is only used to validate
 * the contents of a column before storing it.
 * <p/>
 */
public abstract class AbstractValidationSetting extends AbstractSetting {

    /**
     * A target list of exactly "_root" compares the whole value. Otherwise the value must be a Map
     * and every target field must match. A missing key passes null to matchesSetting, and an empty
     * target list accepts any Map.
     */
    private boolean matchesTarget(Object columnValue, Object settingValue) {
        if (targetFields.size() == 1 && "_root".equals(targetFields.get(0))) {
            return this.matchesSetting(columnValue, settingValue);
        }
        if (!(columnValue instanceof Map)) {
            return false;
        }
        Map columnValueMap = (Map) columnValue;
        for (Object targetField : targetFields) {
            Object columnValueField = columnValueMap.get(targetField);
            if (!this.matchesSetting(columnValueField, settingValue)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Boolean.valueOf(String) accepts any text, so only "true" in any case yields TRUE. The catch
     * only sees failures of toString.
     */
    private static Boolean toBoolean(Object in) {
        try {
            Boolean ret = Boolean.valueOf(in.toString());
            return ret;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Because Boolean.valueOf(String) never rejects text, this is FALSE only when toString throws.
     */
    private static Boolean isParsableBoolean(Object in) {
        try {
            Boolean.valueOf(in.toString());
        } catch (Exception e) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * List of target field names.
     */
    protected List targetFields;

    /**
     * Error message to show in case the setting is not matched.
     */
    protected String errorMessage;

    /**
     * Given setting value in the XML file.
     */
    protected Object settingValue;

    public AbstractValidationSetting(final String name,
                                     final boolean required,
                                     final boolean onlySingle,
                                     final List fields,
                                     final List targetFields,
                                     final String errorMessage) {
        super(name, required, onlySingle, fields);
        this.targetFields = targetFields;
        this.errorMessage = errorMessage;
    }

    /**
     * Checks old to new and, with _checkBothDirections, also new to old. A change that counts as a
     * decrease in either direction is rejected.
     */
    public void checkMigration(TableTemplate.SettingMigrationCheck check) throws TableException {
        final Table table = check._table;
        final Column column = check._columnFrom;
        final Object oldSetting = check._settingFrom;
        final Object newSetting = check._settingTo;
        final boolean emptyTable = check._emptyTable;
        validateDecrease(table, column, oldSetting, newSetting, emptyTable);
        if (check._checkBothDirections) {
            validateDecrease(table, column, newSetting, oldSetting, emptyTable);
        }
    }

    @Override
    public boolean isValidation() {
        return true;
    }

    /**
     * Conversion errors are captured, not thrown. Null input leaves the converted value null.
     * After a failure the value stays FALSE and the exception is recorded.
     */
    public ConversionResult toBooleanResult(Object in, Boolean dflt) {
        Boolean ret = Boolean.FALSE;
        Exception rex = null;
        try {
            ret = Optional.ofNullable(in)
                    .map(AbstractValidationSetting::toBoolean)
                    .orElse(null);
        } catch (Exception e) {
            rex = e;
        }
        return new ConversionResult(in, ret, rex, dflt);
    }

    /**
     * OnlySingleSetting overrides this to false.
     */
    public boolean allowsMultipleValues() {
        return true;
    }

    /**
     * Convert a setting value to Double while checking number type.
     * @param settingValue The setting value to be converted.
     * @return Double value, if successful; null otherwise.
     */
    protected Double toDouble(Object settingValue) {
        if (settingValue instanceof Number) {
            return ((Number) settingValue).doubleValue();
        }
        return null;
    }

    /**
     * intValue narrows silently: fractions truncate and large longs wrap, e.g. 3000000000L becomes
     * -1294967296.
     */
    protected Integer toInteger(Object settingValue) {
    	if (settingValue instanceof Number) {
    		return ((Number) settingValue).intValue();
    	}
    	return null;
    }

    public Object getSettingValue() {
        return settingValue;
    }

    public List getTargetFields() {
        return targetFields;
    }

    protected abstract boolean matchesSetting(Object columnValue, Object settingValue);

    protected abstract boolean isDecreased(Object oldSettingValue, Object newSettingValue);

    /**
     * Null is never treated as a boolean here.
     */
    public boolean isBoolean(Object settingValue) {
        return Optional.ofNullable(settingValue)
                .map(AbstractValidationSetting::isParsableBoolean)
                .orElse(Boolean.FALSE);
    }

    protected boolean isNumber(Object settingValue) {
        return settingValue instanceof Number;
    }

    /**
     * Both arguments must be non-null. A List passes only if every element matches, so an empty
     * list passes.
     */
    public boolean matchesColumnValue(Object columnValue, Object settingValue) {

        if (columnValue == null) {
            throw new IllegalArgumentException("columnValue is null");
        }

        if (settingValue == null) {
            throw new IllegalArgumentException("settingValue is null");
        }
        if (columnValue instanceof List) {
            for (Object columnValue1 : (List) columnValue) {
                if (!this.matchesTarget(columnValue1, settingValue)) {
                    return false;
                }
            }
            return true;
        }
        return this.matchesTarget(columnValue, settingValue);
    }

    @Override
    public String toString() {
        return "AbstractValidationSetting{" +
                "targetFields=" + targetFields +
                ", errorMessage='" + errorMessage + '\'' +
                ", settingValue=" + settingValue +
                ", type=" + getType() +
                '}';
    }

    public void setSettingValue(Object settingValue) {
        this.settingValue = settingValue;
    }

    /**
     * Validates, if the given setting limits have been decreased for a non-empty table.
     *
     * @param table         Dataset table the column belongs to.
     * @param column        Affected column's metadata.
     * @param oldSetting    Previous setting value.
     * @param newSetting    Current setting value.
     * @param settingToCast Flag stating, if the table is empty.
     * @throws TableException Exception to be thrown if the setting is not valid
     */
    public void validateDecrease(final Table table, final Column column, final Object oldSetting, final Object newSetting,
                                 final boolean settingToCast) throws TableException {
        // Throws only when the table is non-empty, the setting is not enabled and the value
        // decreased. isDecreased runs last, so its argument checks fire only in that case. The
        // last parameter carries the empty-table flag, as checkMigration passes it.
        if (!settingToCast && !getEnabled() && isDecreased(oldSetting, newSetting)) {
            throw new TableException(TableException.ErrorType.DECREASE_SETTINGS_IN_NON_EMPTY_TABLE,
                    new MessageTemplate("It is not possible to decrease setting limits of non-empty table. Table: {0}, column: {1}, setting: {2}",
                            table.getId(), column.getField(), getName()),
                    Pair.of("column", column.getField()),
                    Pair.of("setting", getName()));
        }
    }
}
