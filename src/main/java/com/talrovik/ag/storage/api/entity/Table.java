package com.talrovik.ag.storage.api.entity;

import com.talrovik.ag.storage.api.entity.filter.RecordDataAccessFilter;
import com.talrovik.ag.storage.api.entity.filter.RecordRoleAccessFilter;
import com.talrovik.ag.storage.api.entity.filter.RecordUserAccessFilter;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.AllowedAccess;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.UserSynchronizationType;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Table definition entity
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Table extends AbstractAgDocument implements Translated
{
	/**
	 * Property <code>appId</code>
	 */
	public static final String APP_ID = "appId";

	/**
	 * Property <code>$company</code>
	 */
	public static final String COMPANY = "$company";

	/**
	 * Property <code>$info</code>
	 */
	public static final String INFO = "$info";

	/**
	 * Property <code>mapPopup</code>
	 */
	public static final String MAP_POPUP = "mapPopup";

	/**
	 * Property <code>name</code>
	 */
	public static final String NAME = "name";

	/**
	 * Property <code>recordDataAccessFilter</code>
	 */
	public static final String RECORD_DATA_ACCESS_FILTER = "recordDataAccessFilter";

	/**
	 * Property <code>recordRoleAccessFilter</code>
	 */
	public static final String RECORD_ROLE_ACCESS_FILTER = "recordRoleAccessFilter";

	/**
	 * Property <code>recordUserAccessFilter</code>
	 */
	public static final String RECORD_USER_ACCESS_FILTER = "recordUserAccessFilter";

	/**
	 * Property <code>references</code>
	 */
	public static final String REFERENCES = "references";

	/**
	 * Property <code>ssoUserSynchronization</code>
	 */
	public static final String SSO_USER_SYNCHRONIZATION = "ssoUserSynchronization";

	/**
	 * Property <code>audit</code>
	 */
	public static final String TABLE_AUDIT = "audit";

	/**
	 * Property <code>tableMenus</code>
	 */
	public static final String TABLE_MENUS = "tableMenus";

	/**
	 * Document type <code>table</code>
	 */
	public static final String TYPE = "table";

	/** Access type */
	private TableAccessType accessType;

	/** allowed access */
	private AllowedAccess allowed;

	/** Table application id */
	@JsonProperty(APP_ID)
	private String appId;

	/** Table audit */
	@JsonProperty(TABLE_AUDIT)
	private TableAudit audit;

	/** Indicates if BIG DATA table */
	private boolean bigData;

	/** Big data filter column */
	private String bigDataFilterColumn;

	/** Table's Columns */
	private List<Column> columns;

	/** Table's company */
	@JsonProperty(COMPANY)
	private String company;

	/** creation time stamp */
	private long createdOn;

	/** Editable expression */
	private String editableExpression;

	/** Hidden Table */
	private boolean hidden;

	/** holidays */
	private Holidays holidays;

	/** Map popup */
	@JsonProperty(MAP_POPUP)
	private MapPopup mapPopup;

	/** Table's Name */
	@JsonProperty(NAME)
	private String name;

	/** Locale specific names */
	private Map<String, String> nameI18n;

	/** Indicates if table has no erasable content */
	private boolean noErasableContent;

	/** Record data access filter */
	@JsonProperty(RECORD_DATA_ACCESS_FILTER)
	private RecordDataAccessFilter recordDataAccessFilter;

	/** Record role access filter */
	@JsonProperty(RECORD_ROLE_ACCESS_FILTER)
	private RecordRoleAccessFilter recordRoleAccessFilter;

	/** Record user access filter */
	@JsonProperty(RECORD_USER_ACCESS_FILTER)
	private RecordUserAccessFilter recordUserAccessFilter;

	/** References */
	@JsonProperty(REFERENCES)
	private Map<String, Set<String>> references;

	/** Replication type */
	private TableReplicationType replicationType;

	/** SSO Synchronization Type */
	@JsonProperty(SSO_USER_SYNCHRONIZATION)
	private UserSynchronizationType ssoUserSynchronization;

	/** Is table system. */
	private boolean system;

	/** Table menus */
	@JsonProperty(TABLE_MENUS)
	private TableMenus tableMenus;

	/** Timestamp */
	private long timestamp;

	/** Last modification info */
	@JsonProperty(INFO)
	private Map<String, Object> updateInfo;

	/** Validation actions */
	private List<RowValidationAction> validationActions;

	/**
	 * Table replication flag property
	 * 
	 * @deprecated
	 */
	@JsonProperty("$allowReplication")
	@Deprecated
	private boolean allowReplication = true;

	/** Indicates if the table should be encrypted */
	private boolean encrypt = true;

	/** Historicize flag */
	private int historicize = -1;

	/** Monitorable flag */
	private boolean monitorable = false;

	/**
	 * Null-tolerant equality for the column lookups: two nulls match, and a null argument matches
	 * only a null column value.
	 */
	private boolean equals(Object o1, Object o2)
	{
		if (o1 == null)
		{
			return o2 == null;
		}

		return o1.equals(o2);
	}

	/**
	 * Finds column by name and locale
	 * 
	 * @param columnName Column name
	 * @param localeCode Locale code
	 * @return Column, requested by name and localeCode. Return null if not found.
	 */
	public Column findColumn(String columnName, final String localeCode)
	{
		// The columns list must be set before any lookup, since every finder iterates it directly.
		// With a locale whose entry exists, only the localized name is compared. For example, with
		// "de" and nameI18n {"de": "Menge"}, "Menge" matches but the base name no longer does.
		// With no entry or a null locale, the base name is used. Matching is exact and
		// case-sensitive.
		for (Column column : columns)
		{
			String localizedColumnName = column.getName();

			if (localeCode != null)
			{
				Map<String, String> nameI18n = column.getNameI18n();
				if (nameI18n != null && nameI18n.containsKey(localeCode))
				{
					localizedColumnName = nameI18n.get(localeCode);
				}
			}

			if (localizedColumnName.equals(columnName))
			{
				return column;
			}
		}

		return null;
	}

	/**
	 * Get access type
	 * 
	 * @return Access type
	 */
	public TableAccessType getAccessType()
	{
		// A missing access type is reported as ALL, so callers never see null here.
		return (accessType == null) ? TableAccessType.ALL : accessType;
	}

	/**
	 * Returns column by field and data type
	 * 
	 * @param field Field name
	 * @param dataTypeId Data type identifier
	 * @return Column with given field and data type or <code>null</code>
	 *         if no column with such properties
	 */
	public Column getColumnByFieldAndDataType(String field, String dataTypeId)
	{
		for (Column col : columns)
		{
			// Both properties must match. Because of the null-tolerant helper, passing a null
			// field finds a column whose field is also null.
			if (equals(col.getField(), field) && equals(col.getDataTypeDefinitionId(), dataTypeId))
			{
				return col;
			}
		}
		return null;
	}

	/**
	 * Returns column by field name
	 * 
	 * @param fieldName Field name
	 * @return Column with given field name or <code>null</code>
	 *         if no such column
	 */
	public Column getColumnByFieldName(String fieldName)
	{

		for (Column col : columns)
		{
			String colId = col.getId();
			// Matches either the field or the id, and the first column in list order wins. An
			// earlier column matched by field beats a later one matched by id.
			if ((col.getField() != null && col.getField().equals(fieldName)) || (colId != null && colId.equals(fieldName)))
			{
				return col;
			}
		}
		return null;
	}

	/**
	 * Returns column by name when the table column name is localized.
	 * 
	 * @param localizedColumnName
	 * @return
	 */
	public Column getColumnByLocalizedName(String localizedColumnName)
	{
		for (Column col : columns)
		{
			Map<String, String> columnNameI18n = col.getNameI18n();
			// Searches the names of every locale, not one chosen locale. The first column in list
			// order that has this text under any locale is returned.
			if (columnNameI18n != null && columnNameI18n.containsValue(localizedColumnName))
			{
				return col;
			}
		}
		return null;
	}

	/**
	 * Returns column by name when the table column name is NOT localized.
	 * 
	 * @param columnName
	 * @return
	 */
	public Column getColumnByName(String columnName)
	{
		for (Column col : columns)
		{
			// Compares only the base name, never a localized one.
			if (col.getName().equals(columnName))
			{
				return col;
			}
		}
		return null;
	}

	/**
	 * Returns columns by data type
	 * 
	 * @param dataType Data type identifier
	 * @return List with columns by data type or empty list if no such columns
	 */
	public Collection<Column> getColumnsByDataType(final String dataType)
	{
		final Collection<Column> res = new ArrayList<>();

		for (Column col : columns)
		{
			// A column without a data type never matches. A null argument therefore always yields
			// an empty collection.
			if (col.getDataTypeDefinitionId() != null && col.getDataTypeDefinitionId().equals(dataType))
			{
				res.add(col);
			}
		}

		return res;
	}

	/**
	 * @param locale
	 * @return Table name as it will appear for given locale
	 */
	public String getNameByLocale(String locale)
	{
		String nameTemp = getName();
		// Falls back to the base name when the locale is null, there is no map, or the entry is
		// missing or empty. For example, {"fr": ""} asked for "fr" returns the base name.
		if ((locale != null) && (nameI18n != null) && (StringUtils.isNotEmpty(nameI18n.get(locale))))
		{
			nameTemp = nameI18n.get(locale);
		}
		return nameTemp;
	}

	/**
	 * Returns {@link #replicationType} if initialized or
	 * resolves it from {@link #allowReplication} otherwise.
	 *
	 * @return table replication type
	 */
	public TableReplicationType getReplicationType()
	{
		// An explicit replicationType always wins over the deprecated flag. When it is unset, true
		// gives ALL and false gives NONE. Because allowReplication starts as true, a table with
		// neither value set replicates ALL.
		return replicationType == null ? allowReplication ? TableReplicationType.ALL : TableReplicationType.NONE : replicationType;
	}

	@Override
	public int hashCode()
	{
		// Based on the id only, the same property that equals compares.
		return getId() == null ? 0 : getId().hashCode();
	}

	/**
	 * Gets value indicating allowed replication.
	 *
	 * @return true if allowed.
	 * @deprecated
	 */
	@Deprecated
	public boolean isAllowReplication()
	{
		// Only ALL counts as allowed once a type is set, so TABLE and NONE both give false.
		return replicationType != null ? replicationType == TableReplicationType.ALL : allowReplication;
	}

	/** {@inheritDoc} */
	@Override
	public void setAnonymous(final String property, final Object value)
	{
		// This property is dropped here instead of being passed to the superclass with the other
		// unmapped properties.
		if (property.equals("$lastModificationSource"))
		{
			return;
		}

		super.setAnonymous(property, value);
	}

	@Override
	public String toString()
	{
		// Lists only a subset of the fields. Columns are printed through their own toString.
		return "Table{" +
			"id='" + getId() + '\'' +
			", name='" + name + '\'' +
			", company='" + company + '\'' +
			", appId='" + appId + '\'' +
			", allowReplication='" + allowReplication + '\'' +
			", columns=" + columns +
			", noErasableContent='" + noErasableContent + '\'' +
			", encrypt='" + encrypt + '\'' +
			'}';
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof Table)
		{

			// A table without an id is equal to nothing, including itself.
			if (this.getId() == null)
			{
				return false;
			}
			Table otherTable = (Table) obj;
			// Only ids are compared, and all other fields are ignored. Because of instanceof, any
			// Table subclass with the same id compares equal.
			return this.getId().equals(otherTable.getId());
		}
		return false;
	}

	/**
	 * Returns columns by data types
	 * 
	 * @param dataTypes Data type identifiers
	 * @return List with columns by data type or empty list if no such columns
	 */
	public Collection<Column> getColumnsByDataType(final Collection<String> dataTypes)
	{
		final Collection<Column> res = new ArrayList<>();

		// A null or empty selection returns an empty list without scanning. If the selection
		// contains null, columns without a data type are included.
		if (dataTypes != null && !dataTypes.isEmpty())
		{
			for (Column col : columns)
			{
				if (dataTypes.contains(col.getDataTypeDefinitionId()))
				{
					res.add(col);
				}
			}
		}

		return res;
	}

	/**
	 * Get allowed access
	 * 
	 * @return allowed access
	 */
	public AllowedAccess getAllowedAcls()
	{
		return allowed;
	}

	/**
	 * Get table application id
	 * 
	 * @return Table application id
	 */
	public String getAppId()
	{
		return appId;
	}

	/**
	 * Get table audit
	 * 
	 * @return Table audit
	 */
	public TableAudit getAudit()
	{
		return audit;
	}

	/**
	 * Get big data filter column
	 * 
	 * @return Big data filter column
	 */
	public String getBigDataFilterColumn()
	{
		return bigDataFilterColumn;
	}

	/**
	 * Returns columns
	 * 
	 * @return the columns
	 */
	public List<Column> getColumns()
	{
		return columns;
	}

	/**
	 * Get company
	 * 
	 * @return company
	 */
	public String getCompany()
	{
		return company;
	}

	/**
	 * Gets the time stamp of table's creation
	 * 
	 * @return the creation time stamp
	 */
	public long getCreatedOn()
	{
		return createdOn;
	}

	/**
	 * Get editable expression
	 * 
	 * @return Editable expression
	 */
	public String getEditableExpression()
	{
		return editableExpression;
	}

	/**
	 * Get historicize
	 * 
	 * @return Historicize
	 */
	public int getHistoricize()
	{
		return historicize;
	}

	/**
	 * Get holidays
	 * 
	 * @return holidays
	 */
	public Holidays getHolidays()
	{
		return holidays;
	}

	/**
	 * Get map popup
	 * 
	 * @return map popup
	 */
	public MapPopup getMapPopup()
	{
		return mapPopup;
	}

	@Override
	public String getName()
	{
		return this.name;
	}

	@Override
	public Map<String, String> getNameI18n()
	{
		return nameI18n;
	}

	/**
	 * Get record data access filter
	 * 
	 * @return Record data access filter
	 */
	public RecordDataAccessFilter getRecordDataAccessFilter()
	{
		return recordDataAccessFilter;
	}

	/**
	 * Get record role access filter
	 * 
	 * @return Record role access filter
	 */
	public RecordRoleAccessFilter getRecordRoleAccessFilter()
	{
		return recordRoleAccessFilter;
	}

	/**
	 * Get record user access filter
	 * 
	 * @return Record user access filter
	 */
	public RecordUserAccessFilter getRecordUserAccessFilter()
	{
		return recordUserAccessFilter;
	}

	/**
	 * Get references
	 * 
	 * @return references
	 */
	public Map<String, Set<String>> getReferences()
	{
		return references;
	}

	/**
	 * Get SSO synchronization type
	 * 
	 * @return SSO synchronization type
	 */
	public UserSynchronizationType getSsoUserSynchronization()
	{
		return ssoUserSynchronization;
	}

	/**
	 * Get table menus
	 * 
	 * @return Table menus
	 */
	public TableMenus getTableMenus()
	{
		return tableMenus;
	}

	/**
	 * Get time stamp
	 * 
	 * @return Time stamp
	 */
	public long getTimestamp()
	{
		return timestamp;
	}

	@Override
	public String getType()
	{
		return TYPE;
	}

	/**
	 * Get last update information
	 * 
	 * @return Last update information
	 */
	public Map<String, Object> getUpdateInfo()
	{
		return updateInfo;
	}

	/**
	 * Get validation actions
	 * 
	 * @return Validation actions
	 */
	public List<RowValidationAction> getValidationActions()
	{
		return validationActions;
	}

	/**
	 * Check if BIG DATA table
	 * 
	 * @return True if BIG DATA table
	 */
	public boolean isBigData()
	{
		return bigData;
	}

	/**
	 * Check if encrypted
	 * 
	 * @return True if encrypted
	 */
	public boolean isEncrypt()
	{
		return encrypt;
	}

	/**
	 * Check if hidden
	 * 
	 * @return True if hidden
	 */
	public boolean isHidden()
	{
		return hidden;
	}

	/**
	 * Check if monitorable
	 * 
	 * @return True if monitorable
	 */
	public boolean isMonitorable()
	{
		return monitorable;
	}

	/**
	 * Check if table has no erasable content
	 * 
	 * @return True if table has no erasable content
	 */
	public boolean isNoErasableContent()
	{
		return noErasableContent;
	}

	/**
	 * Check if system
	 * 
	 * @return True if system
	 */
	public boolean isSystem()
	{
		return system;
	}

	/**
	 * Set access type
	 * 
	 * @param accessType Access type
	 */
	public void setAccessType(TableAccessType accessType)
	{
		this.accessType = accessType;
	}

	/**
	 * Sets value indicating allowed replication.
	 *
	 * @param allowReplication new flag value
	 * @deprecated
	 */
	@Deprecated
	public void setAllowReplication(boolean allowReplication)
	{
		this.allowReplication = allowReplication;
	}

	/**
	 * Set allowed access
	 * 
	 * @param allowedAcls allowed access
	 */
	public void setAllowedAcls(AllowedAccess allowedAcls)
	{
		this.allowed = allowedAcls;
	}

	/**
	 * Set application id
	 * 
	 * @param appId Application id
	 */
	public void setAppId(String appId)
	{
		this.appId = appId;
	}

	/**
	 * Set table audit
	 * 
	 * @param audit Table audit
	 */
	public void setAudit(TableAudit audit)
	{
		this.audit = audit;
	}

	/**
	 * Set big data flag
	 * 
	 * @param bigData Big data flag
	 */
	public void setBigData(boolean bigData)
	{
		this.bigData = bigData;
	}

	/**
	 * Set big data filter column
	 * 
	 * @param bigDataFilterScripts Big data filter column
	 */
	public void setBigDataFilterColumn(String bigDataFilterScripts)
	{
		this.bigDataFilterColumn = bigDataFilterScripts;
	}

	/** @param columns the columns to set */
	public void setColumns(List<Column> columns)
	{
		this.columns = columns;
	}

	/**
	 * @param company the company to set
	 */
	public void setCompany(String company)
	{
		this.company = company;
	}

	/**
	 * Sets creation time stamp
	 * 
	 * @param createdOn the creation timestamp to set
	 */
	public void setCreatedOn(long createdOn)
	{
		this.createdOn = createdOn;
	}

	/**
	 * Set editable expression
	 * 
	 * @param editableExpression Editable expression
	 */
	public void setEditableExpression(String editableExpression)
	{
		this.editableExpression = editableExpression;
	}

	/**
	 * Set encrypted flag
	 * 
	 * @param encrypted Encrypted flag
	 */
	public void setEncrypt(boolean encrypted)
	{
		this.encrypt = encrypted;
	}

	/**
	 * Set hidden
	 * 
	 * @param hidden Hidden flag
	 */
	public void setHidden(boolean hidden)
	{
		this.hidden = hidden;
	}

	/**
	 * @param historicize value to set
	 */
	public void setHistoricize(int historicize)
	{
		this.historicize = historicize;
	}

	/**
	 * Set holidays
	 * 
	 * @param holidays Holidays
	 */
	public void setHolidays(Holidays holidays)
	{
		this.holidays = holidays;
	}

	/**
	 * Set map popup
	 * 
	 * @param mapPopup Map popup
	 */
	public void setMapPopup(MapPopup mapPopup)
	{
		this.mapPopup = mapPopup;
	}

	/**
	 * Set monitorable
	 * 
	 * @param monitorable Monitorable flag
	 */
	public void setMonitorable(boolean monitorable)
	{
		this.monitorable = monitorable;
	}

	/** @param name the name to set */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Set name I18n
	 * 
	 * @param nameI18n Name I18n
	 */
	public void setNameI18n(Map<String, String> nameI18n)
	{
		this.nameI18n = nameI18n;
	}

	/**
	 * Set no erasable content flag
	 * 
	 * @param noErasableContent Table has no erasable content
	 */
	public void setNoErasableContent(boolean noErasableContent)
	{
		this.noErasableContent = noErasableContent;
	}

	/**
	 * Set record data access filter
	 * 
	 * @param recordDataAccessFilter Record data access filter
	 */
	public void setRecordDataAccessFilter(RecordDataAccessFilter recordDataAccessFilter)
	{
		this.recordDataAccessFilter = recordDataAccessFilter;
	}

	/**
	 * Set record role data access filter
	 * 
	 * @param recordRoleAccessFilter Record role data access filter
	 */
	public void setRecordRoleAccessFilter(RecordRoleAccessFilter recordRoleAccessFilter)
	{
		this.recordRoleAccessFilter = recordRoleAccessFilter;
	}

	/**
	 * Set record user data access filter
	 * 
	 * @param recordUserAccessFilter Record user data access filter
	 */
	public void setRecordUserAccessFilter(RecordUserAccessFilter recordUserAccessFilter)
	{
		this.recordUserAccessFilter = recordUserAccessFilter;
	}

	/**
	 * Set references
	 * 
	 * @param references references
	 */
	public void setReferences(Map<String, Set<String>> references)
	{
		this.references = references;
	}

	/**
	 * Set replication type.
	 *
	 * @param replicationType the replication type.
	 */
	public void setReplicationType(TableReplicationType replicationType)
	{
		this.replicationType = replicationType;
	}

	/**
	 * Set SSO synchronization type
	 * 
	 * @param ssoUserSynchronization SSO synchronization type
	 */
	public void setSsoUserSynchronization(UserSynchronizationType ssoUserSynchronization)
	{
		this.ssoUserSynchronization = ssoUserSynchronization;
	}

	/**
	 * Set system
	 * 
	 * @param system System
	 */
	public void setSystem(boolean system)
	{
		this.system = system;
	}

	/** @param tableMenus the tableMenus to set */
	public void setTableMenus(TableMenus tableMenus)
	{
		this.tableMenus = tableMenus;
	}

	/**
	 * Set time stamp
	 * 
	 * @param timestamp Time stamp
	 */
	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	/**
	 * Set last update information
	 * 
	 * @param updateInfo Last update information
	 */
	public void setUpdateInfo(Map<String, Object> updateInfo)
	{
		this.updateInfo = updateInfo;
	}

	/**
	 * Set validation actions
	 * 
	 * @param validationActions Validation actions
	 */
	public void setValidationActions(List<RowValidationAction> validationActions)
	{
		this.validationActions = validationActions;
	}
}
