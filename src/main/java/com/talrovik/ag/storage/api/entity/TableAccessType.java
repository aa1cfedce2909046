package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import enums.EnumValues;
import enums.NamedValue;

/**
 * Table access types
 */
public enum TableAccessType implements NamedValue
{
	/** Allowed for all users */
	ALL("all"),

	/** Allowed for subusers own records */
	SUBUSERS_OWN("subusers-own");

	private final String value;

	private TableAccessType(final String v)
	{
		this.value = v;
	}

	/**
	 * Create TableAccessType from json
	 * 
	 * @param v Value to create TableAccessType from
	 * @return Created TableAccessType
	 */
	@JsonCreator
	public static TableAccessType fromValue(final String v)
	{
		// ALL is passed as the default. Table.getAccessType uses the same default for a missing
		// value.
		return EnumValues.find(TableAccessType.class, v, ALL);
	}

	/**
	 * Return enum value to json
	 * 
	 * @return Enum value to json
	 */
	@Override
	@JsonValue
	public String value()
	{
		// This is the string written to JSON, for example "subusers-own" for SUBUSERS_OWN.
		return this.value;
	}
}
