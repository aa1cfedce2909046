package column.definition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.form.DataTypeDefinition;
import app.storage.columns.ColumnUtils;
import app.form.FormField;
import app.validation.setting.AbstractSetting;
import app.validation.setting.AbstractValidationSetting;

import com.talrovik.ag.storage.api.entity.Column;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

/** The column-type catalogue with each type's form fields and allowed settings. */
public class DataTypeRegistryJobTest {

    @Test
    public void describesEachColumnType() {
        DataTypeDefinition banking = DataTypeRegistry.getColumnDefinition("banking");
        assertTrue(banking.isArray());
        assertEquals("[iban, bic]", banking.getFieldNames(FormField.FieldType.TEXT).subList(0, 2).toString());
        assertTrue(banking.getItemSettings().stream().map(AbstractSetting::getName)
                .collect(Collectors.toList()).containsAll(java.util.Arrays.asList("ibanFormat", "bicFormat")));

        DataTypeDefinition gps = DataTypeRegistry.getColumnDefinition("GPS");
        assertFalse(gps.isArray());
        assertEquals("[latitude, longitude]", gps.getFieldNames(FormField.FieldType.DECIMAL).toString());
        // the fixed bounds of the coordinates are set on the settings themselves
        AbstractValidationSetting maxLatitude = gps.getItemSettings().stream()
                .filter(s -> "maxLatitude".equals(s.getName())).findFirst().get();
        assertEquals(90.0, maxLatitude.getSettingValue());

        assertTrue(DataTypeRegistry.getColumnDefinition("dateTimeDiff").isComputed());
        assertFalse(DataTypeRegistry.getColumnDefinition("date").isComputed());
        assertNull(DataTypeRegistry.getColumnDefinition("hologram"));
    }

    @Test
    public void defaultsComeFromTheSettingOrTheColumn() {
        // status has a fixed default of false; number reads its default from the column's settings
        Column status = new Column("done", "done", "status", Collections.singletonMap("default", Boolean.TRUE));
        Column number = new Column("qty", "qty", "number", Collections.singletonMap("default", 3.0));
        assertEquals(Boolean.FALSE, ColumnUtils.getDefaultValue(status).getDefaultValue(status));
        assertEquals(3.0, ColumnUtils.getDefaultValue(number).getDefaultValue(number));
    }

    @Test
    public void classifiesTypesAndNumbersWeekdays() {
        assertTrue(DataTypeRegistry.isFileType("pictures"));
        assertFalse(DataTypeRegistry.isFileType("text"));
        assertTrue(DataTypeRegistry.isPointerType("pointer"));
        Map<?, ?> days = DataTypeRegistry.weekdayNumbers();
        assertEquals(7, days.size());
        assertEquals(1, days.get("monday"));
        assertEquals(7, days.get("sunday"));
    }
}
