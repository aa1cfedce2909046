/*
 * Checks an entry map against a table's column metadata before it is stored. validateEntry walks
 * the given columns. Blank values fail required columns and are removed from the entry for
 * optional ones, and the others go through validateColumnValue and then validateNumber, which may
 * rewrite the entry. validateColumnValue first checks the value's shape for its registered data
 * type through checkMultiValue, checkNested and checkByType, wrapping any ComparisonException into
 * a TableException. It then tests each flagged setting through that setting's matchesColumnValue.
 * Decimal place limits come from the "decimalPlaces" column setting and use DecimalFormatting's
 * fraction counting.
 */
package app.validation;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.couch.service.generation.TablesGeneratorUtil;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.CompoundFieldSettings;

import app.stream.DataSource;
import enums.NamedValue;
import app.form.DataTypeDefinition;
import app.form.FormField;
import app.form.RelationFilter;
import app.storage.columns.ColumnUtils;
import app.table.error.ComparisonException;
import app.table.error.TableException;
import app.validation.setting.AbstractSetting;
import app.validation.setting.AbstractValidationSetting;
import column.definition.DataTypeRegistry;
import message.MessageTemplate;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EntryValidator {
	/**
	 * Logger.
	 */
	protected static final Logger logger = LoggerFactory.getLogger(EntryValidator.class);

	/**
	 * Flags the audio, video and documents types as file-valued and looks up their root FILE
	 * field. The flag stays true even when no such field exists, which checkNested treats as an
	 * invalid value.
	 */
	private static Pair findFileField(final DataTypeDefinition dataType, final Map<String, Object> value,
									  final List<FormField> fields) {
		Boolean fileFound = Boolean.FALSE;
		FormField field = null;
		final String id = dataType.getTypeId();
		if ("audio".equals(id) || "video".equals(id) || "documents".equals(id)) {
			fileFound = Boolean.TRUE;
			field = findRootFileType(value, fields);
		}
		return Pair.of(fileFound, field);
	}

	/**
	 * Same pairing for the "map" type, searching for a field named "map" with MAP type.
	 */
	private static Pair findMapField(final DataTypeDefinition dataType, final Map<String, Object> value,
									 final List<FormField> fields) {
		Boolean fileFound = Boolean.FALSE;
		FormField field = null;
		final String id = dataType.getTypeId();
		if ("map".equals(id)) {
			fileFound = Boolean.TRUE;
			field = findMapType(value, fields);
		}
		return Pair.of(fileFound, field);
	}

	/**
	 * A root-only setting whose value is Boolean.FALSE is not checked at all by validateSettings.
	 */
	private static boolean isRejectedFalse(final Object value, final AbstractSetting setting) {
		return ColumnUtils.isRootOnly(setting) && Boolean.FALSE.equals(value);
	}

	/**
	 * For lookup types the field list is narrowed by a RelationFilter built from the given map;
	 * checkNested passes the column settings here.
	 */
	private static List applyLookup(final DataTypeDefinition dataType, final List fields, final Map<String, Object> value) {
		if ("lookup".equals(dataType.getTypeId())) {
			return new RelationFilter(value).filterFields(fields);
		}
		return fields;
	}

	/**
	 * @param value   column value
	 * @param column  column
	 * @param tableId id of the table the column belongs to
	 * @throws TableException if value does not match setting.
	 */
	public static void validateSettings(final Object value, final Column column, final String tableId)
			throws TableException {
		final DataTypeDefinition dataType = DataTypeRegistry.getColumnDefinition(column.getDataTypeDefinitionId());
		final Map<String, Object> columnSettings = column.getSettings();
		// Only the flagged settings of the column's data type are tested.
		for (AbstractValidationSetting setting : ColumnUtils.getFlaggedSettings(dataType)) {
			Object settingValue;
			// A setting's own fixed value wins over the column setting of the same name. A blank
			// value for a required setting is a configuration error, raised as
			// IllegalStateException rather than TableException; for other settings a blank value
			// is skipped.
			if (setting.getSettingValue() != null) {
				settingValue = setting.getSettingValue();
			} else {
				settingValue = columnSettings.get(setting.getName());
			}

			if (isBlankValue(settingValue)) {
				if (setting.getRequired()) {
					throw new IllegalStateException(
							String.format("no value for required setting with name '%s' related to column '%s'",
									setting.getName(), column.getField()));
				}
			} else if (!isRejectedFalse(settingValue, setting)) {
				checkSettingValue(value, setting, settingValue, column.getField(), tableId);
			}
		}
	}

	/**
	 * @param value  column value
	 * @param column column
	 * @throws TableException if the value is invalid.
	 */
	public static void validateColumnValue(final Object value, final Column column, final Table table)
			throws TableException {
		// Type and shape are checked before settings, so a setting's matchesColumnValue only sees
		// values that already passed the data type checks.
		validateDataValue(value, column, table);
		validateSettings(value, column, table.getId());
	}

	/**
	 * Validates entry against columns metadata. Extracts column value from the entry if needed, validates it
	 * against setting values.
	 *
	 * @param entry entry to validate
	 * @param table {@link Table} instance
	 */
	public static void validateEntry(final Map<String, Object> entry, final Table table, final List<Column> columns)
			throws TableException {
		if (entry == null) {
			throw new IllegalArgumentException("entry is null");
		}
		if (table == null) {
			throw new IllegalArgumentException("table is null");
		}

		// Only the given columns are checked; entry keys without a column are left alone.
		for (final Column col : columns) {
			final Object value = entry.get(col.getField());
			if (isBlankValue(value)) {
				if (col.isRequired()) {
					throw new TableException(
							TableException.ErrorType.ENTRY_COLUMN_VALUE_MISSED,
							new MessageTemplate("Empty value in required column. Table: {0}, column: {1}", tableDisplayName(table), col.getField()),
							Pair.of("column", col.getField()),
							Pair.of("tableId", table.getId())
					);
				} else {
					// Blank optional values, such as "  ", an empty list or an empty map, are
					// removed so they are not stored.
					entry.remove(col.getField());
				}
			} else {
				validateColumnValue(value, col, table);
				// Runs after validation because it reads the value back from the entry and may
				// replace it with a Double or a formatted value.
				validateNumber(entry, col, table);
			}
		}
	}

	private static void checkDecimalPlaces(String field, final Object value, final Object settingValue, final Double number) throws TableException {
		try {
			// If the setting is not an integer string, the error is logged and the decimal place
			// check is skipped.
			int decimalSetting = Integer.parseInt(settingValue.toString());

			String stringValue = value.toString();
			// Exponent strings are expanded so that the dot split counts real places: "1.5E-3"
			// becomes "0.0015", which has four places.
			if (stringValue.toUpperCase().contains("E")) {
				DecimalFormat df = new DecimalFormat("#.###############", DecimalFormatSymbols.getInstance(Locale.ROOT));
				stringValue = df.format(number);
			}

			if (decimalSetting == 0) {
				// With 0 places any dot fails, so "3.5" is rejected and "3" passes.
				if (stringValue.contains(".")) {
					throw new TableException(
							TableException.ErrorType.ENTRY_COLUMN_VALUE_INVALID,
							new MessageTemplate(
									"Column value is not accepted by the setting: SETTING_NAME_NUMBER_DECIMAL_PLACES, " +
											"value: {0}, setting value: {1}",
									number.toString(),
									settingValue
							)
					);
				}

			} else {
				// With setting 2, "3.145" counts 3 places and is rejected, while "3.1" counts 1
				// and passes. Under the non-Exact strategy an integer string counts 0.
				int fractionCount = DecimalFormatting.countDecimals(settingValue, number, stringValue);
				if (fractionCount > decimalSetting) {
					throw new TableException(
							TableException.ErrorType.ENTRY_COLUMN_VALUE_INVALID,
							new MessageTemplate(
									"Column value is not accepted for field {0} by the setting: SETTING_NAME_NUMBER_DECIMAL_PLACES, " +
											"value: {1}, setting value: {2}",
									field.toString(),
									number.toString(),
									settingValue
							)
					);
				}
			}
		} catch (NumberFormatException ex) {
			logger.error("Decimal Setting Validation Was Invalid:" + ex.getMessage());
		}
	}

	/**
	 * Converts string values of number columns to doubles and rejects NaN and infinite values.
	 * With the exact decimal strategy the value is stored formatted for the column.
	 */
	private static void validateNumber(Map<String, Object> entry, Column col, Table table) throws TableException {

		// Only "number" columns are converted; columns whose natural setting is true are left as
		// given.
		if (col.getDataTypeDefinitionId().equals("number")) {
			final Object value = entry.get(col.getField());
			if (col.getSettings() != null && Boolean.TRUE.equals(col.getSettings().get("natural"))) {
				return;
			}

			try {
				if (value instanceof String) {
					// BigDecimal throws NumberFormatException for strings that are not numbers. A
					// value too large for a double, such as "1e400", parses but becomes infinite
					// and is rejected below.
					final Double d = new BigDecimal(value.toString()).doubleValue();
					if (d.isInfinite() || d.isNaN()) {
						throw new NumberFormatException();
					}
					// The string is replaced by its Double so later readers get a number; under
					// Exact it is replaced again by formatValue's result.
					entry.put(col.getField(), d);
					if (DecimalFormatting.isExactStrategy()) {
						final Object coercedValue = DecimalFormatting.formatValue(table, col.getField(), d);
						entry.put(col.getField(), coercedValue);
					}

				} else if (value instanceof Double) {
					final Double d = (Double) value;
					if (d.isInfinite() || d.isNaN()) {
						throw new NumberFormatException();
					}
				}
			} catch (NumberFormatException ex) {
				// Parsing failures and the NaN or infinity rejections both end here, reported as
				// ENTRY_COLUMN_VALUE_INVALID with the original value.
				throw new TableException(
						ex,
						TableException.ErrorType.ENTRY_COLUMN_VALUE_INVALID,
						new MessageTemplate(
								"Value is not a number. Table: {0}, column: {1}, value: {2}",
								tableDisplayName(table), col.getField(), value
						),
						Pair.of("column", col.getField()),
						Pair.of("value", value)
				);
			}
		}
	}

	private static void checkSettingValue(final Object value, final AbstractValidationSetting setting,
										  final Object settingValue, final String column,
										  final String tableName) throws TableException {
		// tableName receives the table id from validateSettings.
		if (!setting.matchesColumnValue(value, settingValue)) {
			throw new TableException(
					TableException.ErrorType.ENTRY_COLUMN_VALUE_INVALID,
					new MessageTemplate(
							"Column value is not accepted by the setting. Table: {0}, column: {1}, setting: {2}, " +
									"value: {3}, setting value: {4}",
							tableName, column, setting.getName(), value, settingValue
					),
					Pair.of("column", column),
					Pair.of("setting", setting.getName()),
					Pair.of("settingValue", settingValue),
					Pair.of("columnValue", value)
			);
		}
	}

	private static void checkBoolean(final Object value) throws ComparisonException {
		// Only real Boolean objects pass, so the string "true" is rejected.
		if (!(value instanceof Boolean)) {
			throw new ComparisonException();
		}
	}

	private static void validateDataValue(final Object value, final Column column, final Table table)
			throws TableException {
		final DataTypeDefinition dataType = DataTypeRegistry.getColumnDefinition(column.getDataTypeDefinitionId());
		// An unknown data type id is a configuration error rather than an invalid value.
		if (dataType == null) {
			throw new IllegalStateException("there is no data type with id=" + column.getDataTypeDefinitionId());
		}
		try {
			final boolean required = column.isRequired();
			checkMultiValue(column, value, required, dataType, dataType.getFields(),
					isMultiValued(dataType, value, column, table), column.getSettings());

		} catch (final ComparisonException e) {
			// Only ComparisonException is wrapped here; a TableException from the decimal place
			// check passes through with its own message.
			throw new TableException(e, TableException.ErrorType.ENTRY_COLUMN_VALUE_INVALID,
					new MessageTemplate("Invalid column value. Table: {0}, column: {1}, value: {2}",
							tableDisplayName(table), column.getField(), value),
					"column", column.getField()
			);
		}
	}

	private static void checkDate(final Object value) throws ComparisonException {
		checkInteger(value);
		final DateTime dt = new DateTime(toLongValue(value), DateTimeZone.UTC);
		// The value must be a millisecond time exactly at UTC midnight: 86_400_000 passes and
		// 86_400_001 fails.
		if (!dt.equals(dt.withTimeAtStartOfDay())) {
			throw new ComparisonException();
		}
	}

	public static void checkDecimal(final String field, final Object value, final Object setting)
			throws TableException, ComparisonException {
		boolean valid;
		// Numeric boxes go straight to the range checks. Strings must match the pattern, which
		// needs an explicitly signed exponent, so "1.5E+3" matches and "1.5E3" does not. A null
		// value returns without error.
		if (value instanceof Double || value instanceof Integer || value instanceof Long) {
			valid = true;
		} else if (value instanceof String) {
			valid = value.toString().matches("[-]*[0-9]+(\\.[0-9]+)?([Ee][+-][0-9]+)?");
		} else {
			valid = true;
		}
		if (valid && value != null) {
			final Double number;

			if (value instanceof Number) {
				number = ((Number) value).doubleValue();
			} else {
				number = new Double(value.toString());
			}

			if (setting != null) {
				// The place limit is checked before the digit count, so an over-precise value
				// fails with the setting's message.
				checkDecimalPlaces(field, value, setting, number);
			}

			// Allow up to 15 digits, one more if the absolute value is less than 1.
			DecimalFormat df = new DecimalFormat("#.###############", DecimalFormatSymbols.getInstance(Locale.ROOT));
			// Counts the digits of the absolute value after rounding to 15 places and removing the
			// dot. A leading zero counts, so 0.1234567890123456 formats to "0.123456789012346",
			// has 16 digits and passes. 1234567890123456 also has 16 digits but fails.
			int digitCount = (df.format(Math.abs(number))).replace(".", "").length();

			if (digitCount <= 15 ||
					(digitCount == 16 && Math.abs(number) < 1)) {
				return;
			}
		} else if (valid) {
			return;
		}
		throw new ComparisonException();
	}

	private static void checkFieldValue(final Object value, final boolean required, final FormField field,
										Map<String, Object> settings)
			throws TableException, ComparisonException {
		checkByType(value, required, field, settings, field.getType());
	}

	private static void checkByType(Object value, final boolean required, final FormField field,
									final Map<String, Object> settings,
									final FormField.FieldType type) throws ComparisonException, TableException {
		// A blank value fails only when both the column and this field are required; otherwise the
		// type check is skipped entirely.
		if (value == null || StringUtils.isBlank(value.toString())) {
			if (required && field.isRequired()) {
				throw new ComparisonException();
			}
		} else {
			switch (type) {
				case TEXT:
				case PASSWORD:
					checkText(value);
					break;
				case BOOLEAN:
					checkBoolean(value);
					break;
				case SELECT:
					checkSelect(value, field);
					break;
				case MULTIPLE_SELECT:
					checkMultipleSelect(value, field);
					break;
				case INTEGER:
					checkInteger(value);
					break;
				case DECIMAL:
					// The place limit comes from the column's decimalPlaces setting; with no
					// settings only the number's shape is checked.
					final Object decimalSetting;
					if (settings == null) {
						decimalSetting = null;
					} else {
						decimalSetting = settings.get("decimalPlaces");
					}
					checkDecimal(field.toString(), value, decimalSetting);
					break;
				case FILE:
					checkFile(value);
					break;
				case TWO_LEVEL_SELECT:
					checkTwoLevelSelect(value);
					break;
				case TIMESTAMP:
					checkTimestamp(value);
					break;
				case DATE:
					checkDate(value);
					break;
				case TIME:
					checkTime(value);
					break;
				// These types accept any non-blank value.
				case ANY:
				case UNIT_PRESENTATION:
					break;
				case MAP:
					checkMap(value);
					break;
				default:
					throw new IllegalStateException("unsupported field type: " + field.getType());
			}
		}
	}

	private static void checkNested(final Column column, Object value, final boolean required,
									final DataTypeDefinition dataType,
									final List fields, final Map<String, Object> settings)
			throws TableException, ComparisonException {
		// A single-field type whose field is "_root" checks the value directly. Otherwise that
		// field's value is pulled out of a CompoundFieldSettings. Any other single-field value
		// falls through to the map handling below.
		final boolean singleField = fields.size() == 1;
		final boolean compoundValue = value instanceof CompoundFieldSettings;
		if (singleField) { // single field type?
			final FormField field = (FormField) fields.get(0);
			final String fieldName = field.getName();
			if ("_root".equals(fieldName)) {
				checkFieldValue(value, required, field, settings);
				return;
			} else if (compoundValue) { // find required field in a compound value
				CompoundFieldSettings compound = (CompoundFieldSettings) value;
				Object vf = compound.valueFor(field);
				if (vf != null) {
					checkFieldValue(vf, required, field, settings);

					if (column != null) {
						// A preset in the column settings must also be accepted by the compound
						// value for this field.
						Object preset = column.getSettings().get("preset");
						if (preset != null && !compound.validatePresetValue(preset, field)) {
							throw new ComparisonException();
						}
					}
				} else {
					// A compound with no value for the field is only logged, so it passes.
					logger.warn("Value null returned for {} from {}", fieldName, value.toString());
				}
				return;
			}
		}
		// Multi-field values must be maps keyed by field name.
		if (!(value instanceof Map)) {
			throw new ComparisonException();
		}
		final Map<String, Object> map = (Map<String, Object>) value;
		final Pair<Boolean, FormField> fileField = findFileField(dataType, map, fields);
		if (fileField.getLeft()) {
			final FormField field = fileField.getRight();
			// A file type without a root FILE field cannot be validated, so the value is rejected.
			if (field == null) {
				throw new ComparisonException();
			}
			// The whole map is the file value, checked by checkFile through the root field's FILE
			// type.
			checkFieldValue(map, required, field, settings);
		} else {
			Pair<Boolean, FormField> mapField = findMapField(dataType, map, fields);
			if (mapField.getLeft()) {
				checkFieldValue(map, required, mapField.getRight(), settings);
			} else {
				// Each field reads its value by name, so a missing key arrives as null and fails
				// only when both the column and the field are required.
				for (final FormField field : (List<FormField>) applyLookup(dataType, fields, settings)) {
					final Object fieldValue = map.get(field.getName());
					checkFieldValue(fieldValue, required, field, settings);
				}
			}
		}
	}

	public static void checkMultiValue(final Column column, final Object value, final boolean required,
									   final DataTypeDefinition dataType,
									   final List fields, final boolean multiValued,
									   final Map<String, Object> settings)
			throws TableException, ComparisonException {

		// Each list item is checked as a separate single value; an empty list passes with no item
		// checked.
		if (multiValued) {
			if (!(value instanceof List)) {
				throw new ComparisonException();
			}
			//handling list of multiple values
			for (final Object item : (List<Object>) value) {
				checkNested(column, item, required, dataType, fields, settings);
			}
		} else {
			//handling single value
			checkNested(column, value, required, dataType, fields, settings);
		}
	}

	private static void checkFile(final Object value) throws ComparisonException {
		if (!(value instanceof Map)) {
			throw new ComparisonException();
		}
		Map<String, Object> file = (Map<String, Object>) value;
		// Two shapes are accepted. The first is a stored file referenced by a string id, and then
		// the other keys are ignored. The second is a new upload with an Integer or Long
		// timestamp, a string filename and uploadedBy, and a DataSource under "file".
		if (file.get("id") != null) {
			checkText(file.get("id"));
		} else if (file.get("timestamp") instanceof Long || file.get("timestamp") instanceof Integer) {
			checkText(file.get("filename"));
			checkText(file.get("uploadedBy"));
			if (!(file.get("file") instanceof DataSource)) {
				throw new ComparisonException();
			}
		} else {
			throw new ComparisonException();
		}
	}

	private static void checkMap(final Object value) throws ComparisonException {
		if (!(value instanceof Map)) {
			throw new ComparisonException();
		}
	}

	private static void checkMultipleSelect(final Object value, final FormField field)
			throws ComparisonException {
		if (!(value instanceof List)) {
			throw new ComparisonException();
		}
		for (final Object item : (List) value) {
			final String item1 = selectValue(item);
			// An empty options list allows any string or NamedValue; otherwise each item must be
			// one of the options.
			if (!field.getOptions().isEmpty() && !field.getOptions().contains(item1)) {
				throw new ComparisonException();
			}
		}
	}

	private static void checkInteger(final Object value) throws ComparisonException {
		// Whole numbers must arrive as Integer or Long, so a Double such as 5.0 is rejected.
		if (!(value instanceof Integer) && !(value instanceof Long)) {
			throw new ComparisonException();
		}
	}

	private static void checkSelect(final Object value, final FormField field) throws ComparisonException {
		final String selVal = selectValue(value);
		if (!field.getOptions().isEmpty() && !field.getOptions().contains(selVal)) {
			throw new ComparisonException();
		}
	}

	private static String checkText(final Object value) throws ComparisonException {
		if (!(value instanceof String)) {
			throw new ComparisonException();
		}

		return value.toString();
	}

	private static String selectValue(final Object value) throws ComparisonException {
		// NamedValue items are compared by their value(); anything else must be a String.
		if (value instanceof NamedValue) {
			return ((NamedValue) value).value();
		} else {
			return checkText(value);
		}
	}

	private static void checkTime(final Object value) throws ComparisonException {
		checkInteger(value);
		long ts = toLongValue(value);
		// Time of day in milliseconds: 0 up to 86_399_999 passes, and 86_400_000 is a full day and
		// fails.
		if (ts < 0 || DateTimeConstants.MILLIS_PER_DAY <= ts) {
			throw new ComparisonException();
		}
	}

	private static void checkTimestamp(final Object value) throws ComparisonException {
		checkInteger(value);
	}

	private static void checkTwoLevelSelect(final Object value) throws ComparisonException {
		if (!(value instanceof Map)) {
			throw new ComparisonException();
		}
		final Map<String, Object> map = (Map) value;
		// Both keys must hold strings, so a missing key gives null and fails.
		checkText(map.get("category"));
		checkText(map.get("item"));
	}

	/**
	 * Both callers run checkInteger first, so they never reach the exception branch.
	 */
	private static Long toLongValue(final Object value) {
		if (value instanceof Integer) {
			return ((Integer) value).longValue();
		} else if (value instanceof Long) {
			return ((Long) value);
		} else {
			throw new IllegalArgumentException("value is not integer or long");
		}
	}

	private static FormField findRootFileType(final Map<String, Object> value, final List<FormField> fields) {
		for (final FormField field : fields) {
			if ("_root".equals(field.getName())) {
				// Returns the first field named "_root" that has FILE type, or null.
				if (FormField.FieldType.FILE.equals(field.getType())) {
					return field;
				}
			}
		}
		return null;
	}

	private static FormField findMapType(Map<String, Object> value, List<FormField> fields) {
		for (final FormField field : fields) {
			if ("map".equals(field.getName())) {
				if (FormField.FieldType.MAP.equals(field.getType())) {
					return field;
				}
			}
		}
		return null;
	}

	/**
	 * Return most suitable table's property for using in diagnostics messages.
	 *
	 * @param table {@link Table} instance
	 * @return String table identifier or name
	 */
	private static String tableDisplayName(final Table table) {
		// Real tables are named by their id, other tables by their name.
		return TablesGeneratorUtil.isRealTable(table) ? table.getId() : table.getName();
	}

	private static boolean isMultiValued(DataTypeDefinition dataType, Object value, Column column, Table table) {
		if (DataTypeRegistry.isLookupType(dataType.getTypeId())) {
			// Lookup columns decide per value, and a List or an array counts as multi-valued;
			// other types use the data type's array flag. value must not be null here, and
			// validateEntry drops blank values before this point.
			return (value instanceof List || value.getClass().isArray());
		} else {
			return dataType.isArray();
		}
	}

	public static boolean isBlankValue(Object columnValue) {
		// Numbers, booleans and arrays are never blank; "  ", an empty List and an empty Map are.
		return columnValue == null
				|| ((columnValue instanceof String) && StringUtils.isBlank((String) columnValue))
				|| ((columnValue instanceof List) && ((List) columnValue).isEmpty())
				|| ((columnValue instanceof Map) && ((Map) columnValue).isEmpty());
	}

}
