/*
 * Text value whose toString and uniqueToString both return the raw string, null included. JSON
 * round-trips through the shared objectMapper, and clone reuses that round trip.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

public class DtText extends GnValue {
	private String text;

	public DtText() {
		super();
	}
	
	/**
	 * Stores the string as given. Null is allowed.
	 */
	public DtText(String text) {
		this.text = text;
	}
	
	@Override
	public DataType getDataType() {
		return DataType.TEXT;
	}
	
	@Override
	@SneakyThrows
	public String dtToJsonString() {
		return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
	}
	
	@Override
	@SneakyThrows
	public DtText dtFromJsonString(String jsonstr) {
		return ObrolioLauncherApplication.objectMapper.readValue(jsonstr, DtText.class);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
	
	@Override
	public String toString() {
		// Returns null when no text has been set.
		return text;
	}

	@Override
	public String uniqueToString() {
		return this.text;
	}

	@Override
	public GnValue clone() {
		try {
			return dtFromJsonString(dtToJsonString());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
