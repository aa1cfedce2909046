/*
 * Holds one table's columns and table-level options, and compares them either with another
 * TableTemplate or with a stored Table. Each problem found becomes a TableException of type
 * INCOMPATIBLE_APPLICATION_VERSION. Both comparisons match columns by field name and check the
 * data type first. A column whose counterpart is missing or whose type differs gets no further
 * checks. Otherwise the required and unique flags are compared, and each per-type validation
 * setting's checkMigration is run on a SettingMigrationCheck. A final pass reports required
 * columns found on only one side, and verifyMigration throws the first collected error.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import app.form.DataTypeDefinition;
import app.i18n.ThreadLocalHolder;
import app.table.error.TableException;
import app.table.error.TableException.ErrorType;
import app.validation.setting.AbstractValidationSetting;
import column.definition.DataTypeRegistry;
import message.MessageTemplate;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.entity.TableReplicationType;
import com.talrovik.ag.storage.couch.service.generation.TablesGeneratorUtil;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.TableAuditType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.tuple.Pair;

public class TableTemplate {

	/**
	 * Carries the type and details of a TableException together with the SettingMigrationCheck it
	 * relates to, which getSettingCheck returns.
	 */
	public static class AgSettingsValidationException extends TableException {
		private static final long serialVersionUID = 1L;

		private SettingMigrationCheck _settingCheck;

		/**
		 * Copies only the type and the exception details of the given exception, and keeps the
		 * check beside them.
		 */
		public AgSettingsValidationException(TableException tableException, SettingMigrationCheck settingCheck) {
			super(tableException.getType(), tableException.getExceptionDetails());
			_settingCheck = settingCheck;
		}

		public SettingMigrationCheck getSettingCheck() {
			return _settingCheck;
		}
	}

	/**
	 * Immutable argument object for AbstractValidationSetting.checkMigration.
	 * generateMigrationErrors fills "from" with the new column and its value and "to" with the
	 * existing ones. verifySchema fills "from" with the stored column and "to" with the template
	 * column.
	 */
	public static class SettingMigrationCheck {
		/**
		 * verifySchema always passes true here, while generateMigrationErrors passes the setting's
		 * allowsMultipleValues().
		 */
		public final boolean _checkBothDirections;
		public final Object _settingFrom;
		public final Object _settingTo;
		public final String _settingName;
		public final Column _columnFrom;
		public final Column _columnTo;
		public final Table _table;
		/**
		 * Both call sites in this class pass false.
		 */
		public final boolean _emptyTable;

		public SettingMigrationCheck(boolean checkBothDirections, String settingName, Column columnFrom,
				Column columnTo, Object settingFrom, Object settingTo, Table table, boolean emptyTable) {
			_checkBothDirections = checkBothDirections;
			_settingName = settingName;
			_columnFrom = columnFrom;
			_columnTo = columnTo;
			_settingFrom = settingFrom;
			_settingTo = settingTo;
			_table = table;
			_emptyTable = emptyTable;
		}
	}

	private AllowedAccess allowedAcls;
	private TableAuditType audit;
	private boolean bigData;
	private String bigDataFilterColumn;
	private List<Column> columns;
	private boolean encrypt;
	private boolean hidden;
	private int historicize;
	private MapPopupType mapPopup;
	private String name;
	private Map<String, String> nameI18n;
	private boolean noErasableContent;
	private RecordDataAccessFilterType recordDataAccessFilter;
	private RecordRoleAccessFilterType recordRoleAccessFilter;
	private RecordUserAccessFilterType recordUserAccessFilter;
	private TableReplicationType replicationType;
	private UserSynchronizationType ssoUserSynchronization;
	private TableMenusType tableMenus;
	private boolean monitorable;

	/**
	 * Starts with empty, mutable name map and column list, so a fresh instance can be searched and
	 * iterated without null checks. historicize stays -1 until setHistoricize is called.
	 */
	public TableTemplate() {
		nameI18n = new HashMap<>();
		columns = new ArrayList<>();
		historicize = -1;
		monitorable = false; // default
	}

	/**
	 * Treats this instance as the current configuration and newTable as the incoming one, and
	 * returns every incompatibility; an empty list means none was found. Example: existing column
	 * "a" is a required text column and new "a" is a number column. That gives one data type
	 * error, and the required, unique, unique-key and setting checks are skipped for "a".
	 */
	public List<TableException> generateMigrationErrors(final TableTemplate newTable) {
		ThreadLocalHolder.getCurrent();
		final List<TableException> errors = new ArrayList<>();

		// Check schema of configuration from application
		for (Column column : newTable.getColumns()) {
			// The lookup runs against this instance's columns, not newTable's.
			final Column existingColumn = getColumnByFieldName(column.getField());

			if (existingColumn == null) {
				errors.add(new TableException(ErrorType.INCOMPATIBLE_APPLICATION_VERSION,
						new MessageTemplate("Column {0} does not exist in table {1} in new version of application",
								column.getField(), getName())));
				// Without a counterpart there is nothing to compare, so the remaining checks for
				// this column are skipped.
				continue;
			}

			if (existingColumn != null
					&& !column.getDataTypeDefinitionId().equals(existingColumn.getDataTypeDefinitionId())) {
				errors.add(new TableException(ErrorType.INCOMPATIBLE_APPLICATION_VERSION,
						new MessageTemplate("Incorrect datatype of column {0} in table {1} in new version of application",
								column.getField(), getName())));
				// Skipped because settings of different data types cannot be matched; the settings
				// loop below relies on both columns sharing one type.
				continue;
			}

			if (existingColumn != null && column.isRequired() != existingColumn.isRequired()) {
				errors.add(new TableException(ErrorType.INCOMPATIBLE_APPLICATION_VERSION, new MessageTemplate(
						"Incorrect required value of column {0} in table {1} in new version of application",
						column.getField(), getName())));
			}

			if (existingColumn != null && column.isUnique() != existingColumn.isUnique()) {
				errors.add(new TableException(ErrorType.INCOMPATIBLE_APPLICATION_VERSION, new MessageTemplate(
						"Incorrect unique value of column {0} in table {1} in new version of application",
						column.getField(), getName())));
			}

			// ListUtils.isEqualList compares element by element in order, so [x, y] against [y, x]
			// is reported. Two references to the same list count as equal, and one null with one
			// non-null list counts as unequal.
			if (existingColumn != null && !ListUtils.isEqualList(column.getUniqueKeys(), existingColumn.getUniqueKeys())) {
				errors.add(new TableException(ErrorType.INCOMPATIBLE_APPLICATION_VERSION, new MessageTemplate(
						"Incorrect unique keys value of column {0} in table {1} in new version of application",
						column.getField(), getName())));
			}

			if (existingColumn != null) {
				Map<String, Object> existingSettings = existingColumn.getSettings();
				Map<String, Object> newSettings = column.getSettings();
				// The settings come from the new column's data type, which equals the existing
				// column's type once the check above has passed.
				for (AbstractValidationSetting setting : DataTypeRegistry
						.getColumnDefinition(column.getDataTypeDefinitionId()).getItemSettings()) {
					final String settingName = setting.getName();
					// A setting that is absent from a column's map reaches checkMigration as null.
					Object existingValue = existingSettings.get(settingName);
					Object newValue = newSettings.get(settingName);

					// A newly constructed Table is passed, not a stored one, and emptyTable is
					// false.
					SettingMigrationCheck settingCheck = new SettingMigrationCheck(setting.allowsMultipleValues(),
							settingName, column, existingColumn, newValue, existingValue, new Table(), false);

					try {
						setting.checkMigration(settingCheck);
					} catch (TableException e) {
						// Only the setting name, field and table name are reported; the caught
						// exception's own details are not copied.
						errors.add(new TableException(ErrorType.INCOMPATIBLE_APPLICATION_VERSION,
								new MessageTemplate(
										"Incorrect setting {0} of column {1} in table {2} in new version of application",
										settingName, column.getField(), getName())));
					}
				}
			}
		}

		// Check if required columns are in configuration from application
		for (Column column : getColumns()) {
			// Second pass over this instance's columns: a column that newTable lacks is reported
			// only when it is required; dropping an optional column adds no error.
			if (newTable.getColumnByFieldName(column.getField()) == null && column.isRequired()) {
				errors.add(new TableException(ErrorType.INCOMPATIBLE_APPLICATION_VERSION,
						new MessageTemplate("It is not possible to add new required column {0} in table {1} in new version of application",
								column.getField(), getName())));
			}
		}
		return errors;
	}

	/**
	 * Returns the error for the caller to collect or throw; it does not throw it itself.
	 */
	public TableException generateMissingTableMigrationError() {
		ThreadLocalHolder.getCurrent();
		return new TableException(ErrorType.INCOMPATIBLE_APPLICATION_VERSION,
				new MessageTemplate("Table {0} does not exist in new version of application", getName()));
	}

	/**
	 * The second parameter is a data type definition id. Returns null when no column has the field
	 * or when its type id differs.
	 */
	public Column getColumnByFieldAndDataType(final String field, final String column) {
		final Column existingColumn = getColumnByFieldName(field);
		if (existingColumn != null && column.equals(existingColumn.getDataTypeDefinitionId())) {
			return existingColumn;
		}

		return null;
	}

	/**
	 * Linear scan of the live column list. With duplicate field names the first match wins, and
	 * null is returned when none matches.
	 */
	public Column getColumnByFieldName(final String field) {
		for (Column column : columns) {
			if (column.getField().equals(field)) {
				return column;
			}
		}
		return null;
	}

	/**
	 * Only the first collected error is thrown and the others are discarded; with no errors the
	 * method returns normally.
	 */
	public void verifyMigration(final TableTemplate newTableConfig) throws TableException {
		final List<TableException> errors = generateMigrationErrors(newTableConfig);
		if (!errors.isEmpty()) {
			throw errors.get(0);
		}
	}

	/**
	 * Compares this template, as the expected schema, with the stored table and returns every
	 * mismatch. Most errors carry key/value pairs (tableId, tableName, columnField, plus required,
	 * unique or expected values) in addition to the message. Errors from the final pass carry only
	 * the message.
	 */
	public List<TableException> verifySchema(final Table table) {
		final List<TableException> errors = new ArrayList<>();

		// Check schema of configuration from application
		for (final Column column : getColumns()) {
			final Column existingColumn = table.getColumnByFieldName(column.getField());

			if (existingColumn == null) {
				errors.add(new TableException(ErrorType.INCOMPATIBLE_APPLICATION_VERSION,
						new MessageTemplate("Column ''{0}'' does not exist in table ''{1}''", column.getField(),
								getName()),
						Pair.of("tableId", table.getId()), Pair.of("tableName", getName()),
						Pair.of("columnField", column.getField()), Pair.of("required", column.isRequired())));
				continue;
			}

			// As in generateMigrationErrors, a type mismatch ends the checks for this column.
			if (!existingColumn.getDataTypeDefinitionId().equals(column.getDataTypeDefinitionId())) {
				errors.add(new TableException(ErrorType.INCOMPATIBLE_APPLICATION_VERSION,
						new MessageTemplate(
								"Incorrect datatype of column ''{0}'' in table ''{1}''. Stored: ''{2}'', expected: ''{3}''",
								column.getField(), getName(), existingColumn.getDataTypeDefinitionId(),
								column.getDataTypeDefinitionId()),
						Pair.of("tableId", table.getId()), Pair.of("tableName", getName()),
						Pair.of("columnField", column.getField()), Pair.of("required", column.isRequired()),
						Pair.of("unique", column.isUnique())));
				continue;
			}

			if (existingColumn.isRequired() != column.isRequired()) {
				errors.add(new TableException(ErrorType.INCOMPATIBLE_APPLICATION_VERSION, new MessageTemplate(
						"Incorrect required value of column ''{0}'' in table ''{1}''. Stored: ''{2}'', expected: ''{3}''",
						column.getField(), getName(), existingColumn.isRequired(), column.isRequired()),
						Pair.of("tableId", table.getId()), Pair.of("tableName", getName()),
						Pair.of("columnField", column.getField()), Pair.of("expected", column.isRequired())));
			}

			if (existingColumn.isUnique() != column.isUnique()) {
				errors.add(new TableException(ErrorType.INCOMPATIBLE_APPLICATION_VERSION, new MessageTemplate(
						"Incorrect unique value of column ''{0}'' in table ''{1}''. Stored: ''{2}'', expected: ''{3}''",
						column.getField(), getName(), existingColumn.isUnique(), column.isUnique()),
						Pair.of("tableId", table.getId()), Pair.of("tableName", getName()),
						Pair.of("columnField", column.getField()), Pair.of("expected", column.isUnique())));
			}

			// The definition is looked up by the stored column's type, which equals the template's
			// type at this point.
			DataTypeDefinition definition = DataTypeRegistry
					.getColumnDefinition(existingColumn.getDataTypeDefinitionId());
			for (AbstractValidationSetting setting : definition.getItemSettings()) {

				// Settings that TablesGeneratorUtil.ignoreSettingValue marks for this definition
				// are not compared at all.
				if (TablesGeneratorUtil.ignoreSettingValue(definition, setting)) {
					continue;
				}

				final String settingName = setting.getName();
				// Here existingValue is the template's value and newValue the stored one, matching
				// the message below, which labels newValue as stored and existingValue as
				// expected.
				Object existingValue = column.getSettings().get(settingName);
				Object newValue = existingColumn.getSettings().get(settingName);

				try {
					// Checks in both directions, with the stored column and value as "from", the
					// template's as "to", and the real table passed through.
					setting.checkMigration(new SettingMigrationCheck(true, settingName, existingColumn, column,
							newValue, existingValue, table, false));
				} catch (TableException te) {
					errors.add(new TableException(ErrorType.INCOMPATIBLE_APPLICATION_VERSION,
							new MessageTemplate(
									"Incorrect value of setting ''{0}'' in column ''{1}'' of table ''{2}''. "
											+ "Stored value: ''{3}'', expected value: ''{4}''",
									settingName, column.getField(), getName(), newValue, existingValue),
							Pair.of("tableId", table.getId()), Pair.of("tableName", getName()),
							Pair.of("columnField", column.getField()), Pair.of("expectedSettingValue", existingValue),
							Pair.of("storedSettingValue", newValue)));
				}
			}
		}

		// Stored columns that the template does not define are reported only when they are
		// required.
		for (Column column : table.getColumns()) {
			if (getColumnByFieldName(column.getField()) == null && column.isRequired()) {
				errors.add(new TableException(ErrorType.INCOMPATIBLE_APPLICATION_VERSION,
						new MessageTemplate("Required column ''{0}'' in table ''{1}'' is not supported by application",
								column.getField(), getName())));
			}
		}

		return errors;
	}

	public AllowedAccess getAllowedAcls() {
		return allowedAcls;
	}

	public TableAuditType getAudit() {
		return audit;
	}

	public String getBigDataFilterColumn() {
		return bigDataFilterColumn;
	}

	/**
	 * Returns the internal list itself, so changes made through it affect getColumnByFieldName and
	 * both comparisons.
	 */
	public List<Column> getColumns() {
		return columns;
	}

	/**
	 * -1 unless set otherwise, since the constructor starts it there.
	 */
	public int getHistoricize() {
		return historicize;
	}

	public MapPopupType getMapPopup() {
		return mapPopup;
	}

	public String getName() {
		return name;
	}

	public Map<String, String> getNameI18n() {
		return nameI18n;
	}

	public RecordDataAccessFilterType getRecordDataAccessFilter() {
		return recordDataAccessFilter;
	}

	public RecordRoleAccessFilterType getRecordRoleAccessFilter() {
		return recordRoleAccessFilter;
	}

	public RecordUserAccessFilterType getRecordUserAccessFilter() {
		return recordUserAccessFilter;
	}

	public TableReplicationType getReplicationType() {
		return replicationType;
	}

	public UserSynchronizationType getSsoUserSynchronization() {
		return ssoUserSynchronization;
	}

	public TableMenusType getTableMenus() {
		return tableMenus;
	}

	public boolean isBigData() {
		return bigData;
	}

	public boolean isEncrypt() {
		return encrypt;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isMonitorable() {
		return monitorable;
	}

	public boolean isNoErasableContent() {
		return noErasableContent;
	}

	public void setAllowedAcls(final AllowedAccess allowedAcls) {
		this.allowedAcls = allowedAcls;
	}

	public void setAudit(final TableAuditType audit) {
		this.audit = audit;
	}

	public void setBigData(final boolean bigData) {
		this.bigData = bigData;
	}

	public void setBigDataFilterColumn(final String bigDataFilterColumn) {
		this.bigDataFilterColumn = bigDataFilterColumn;
	}

	/**
	 * Keeps the given list reference without copying it. A null list makes getColumnByFieldName
	 * and the comparisons fail when they iterate.
	 */
	public void setColumns(final List<Column> columns) {
		this.columns = columns;
	}

	public void setEncrypt(final boolean encrypt) {
		this.encrypt = encrypt;
	}

	public void setHidden(final boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * Any int is accepted; no range is enforced here.
	 */
	public void setHistoricize(final int historicize) {
		this.historicize = historicize;
	}

	public void setMapPopup(final MapPopupType mapPopup) {
		this.mapPopup = mapPopup;
	}

	public void setMonitorable(final boolean monitorable) {
		this.monitorable = monitorable;
	}

	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * Stores the given map reference as is, replacing the map created in the constructor.
	 */
	public void setNameI18n(final Map<String, String> nameI18n) {
		this.nameI18n = nameI18n;
	}

	public void setNoErasableContent(final boolean noErasableContent) {
		this.noErasableContent = noErasableContent;
	}

	public void setRecordDataAccessFilter(final RecordDataAccessFilterType recordDataAccessFilter) {
		this.recordDataAccessFilter = recordDataAccessFilter;
	}

	public void setRecordRoleAccessFilter(final RecordRoleAccessFilterType recordRoleAccessFilter) {
		this.recordRoleAccessFilter = recordRoleAccessFilter;
	}

	public void setRecordUserAccessFilter(final RecordUserAccessFilterType recordUserAccessFilter) {
		this.recordUserAccessFilter = recordUserAccessFilter;
	}

	public void setReplicationType(final TableReplicationType replicationType) {
		this.replicationType = replicationType;
	}

	public void setSsoUserSynchronization(final UserSynchronizationType ssoUserSynchronization) {
		this.ssoUserSynchronization = ssoUserSynchronization;
	}

	public void setTableMenus(final TableMenusType tableMenus) {
		this.tableMenus = tableMenus;
	}
}
