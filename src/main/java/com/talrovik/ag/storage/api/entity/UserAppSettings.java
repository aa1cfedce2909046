package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * This document stores user application settings.
 */
public class UserAppSettings extends DbDocument implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Table settings, key is the table ID */
	private Map<String, UserTableSettings> tableSettings = new HashMap<>();

	/**
	 * Finds if document contains any non-empty settings.
	 * 
	 * @return false if any non-empty setting is present, true otherwise.
	 */
	@JsonIgnore
	public boolean isEmpty()
	{
		// A null or empty map counts as empty. JsonIgnore keeps this check from being written to
		// JSON as a property.
		if (tableSettings == null || tableSettings.isEmpty())
		{
			return true;
		}
		for (UserTableSettings v : tableSettings.values())
		{
			// A single table with a setting is enough to make the whole document non-empty.
			if (!v.isEmpty())
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * @return the tableSettings
	 */
	public Map<String, UserTableSettings> getTableSettings()
	{
		return tableSettings;
	}

	/**
	 * @param tableSettings the tableSettings to set
	 */
	public void setTableSettings(Map<String, UserTableSettings> tableSettings)
	{
		this.tableSettings = tableSettings;
	}
}
