package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

/**
 * Represents a part of user settings referencing only table settings.
 */
public class UserTableSettings extends DbDocument implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Maximum number of rows.
	 */
	private Integer maxRowsLimit;

	/**
	 * @return the maxRowsLimit
	 */
	public Integer getMaxRowsLimit()
	{
		return maxRowsLimit;
	}

	/**
	 * Finds whether this setting is empty.
	 * 
	 * @return true if all fields are empty, false otherwise.
	 */
	@JsonIgnore
	public boolean isEmpty()
	{
		// maxRowsLimit is the only setting checked. A new setting must be added here, or
		// UserAppSettings.isEmpty will treat settings holding only that value as empty.
		return maxRowsLimit == null;
	}

	/**
	 * @param maxRowsLimit the maxRowsLimit to set
	 */
	public void setMaxRowsLimit(Integer maxRowsLimit)
	{
		this.maxRowsLimit = maxRowsLimit;
	}
}
