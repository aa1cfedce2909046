package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import enums.EnumValues;
import enums.NamedValue;

/**
 * Possible table replication types.
 */
public enum TableReplicationType implements NamedValue
{
	/** Don't replicate. */
	NONE("none"),

	TABLE("table"),

	/** Replicate all. */
	ALL("all");

	private final String value;

	private TableReplicationType(final String v)
	{
		this.value = v;
	}

	/**
	 * Convert raw string to value.
	 *
	 * @param v the raw string.
	 * @return constructed value.
	 */
	@JsonCreator
	public static TableReplicationType fromValue(final String v)
	{
		// ALL is passed as the default. Table.getReplicationType maps an unset value to ALL only
		// while allowReplication is true.
		return EnumValues.find(TableReplicationType.class, v, ALL);
	}

	@Override
	@JsonValue
	public String value()
	{
		// This is the string written to JSON, for example "table" for TABLE.
		return this.value;
	}

}
