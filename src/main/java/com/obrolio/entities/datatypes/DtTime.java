/*
 * Time value stored as a primitive long. Both text forms are its decimal digits, e.g. 1500 gives
 * "1500". clone is a JSON round trip through the shared objectMapper.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

public class DtTime extends GnValue {  
	/**
	 * Starts at 0 with the no-arg constructor.
	 */
	private long time; 
	
	public DtTime() {
		super();
	}
	 
	/**
	 * The Long is unboxed on assignment, so null throws NullPointerException.
	 */
	public DtTime(Long time) {
		this.time = time;
	}
	
	@Override
	public DataType getDataType() {
		return DataType.TIME;
	}
	
	@Override
	@SneakyThrows
	public String dtToJsonString() {
		return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
	}
	
	@Override
	@SneakyThrows
	public DtTime dtFromJsonString(String jsonstr) {
		return ObrolioLauncherApplication.objectMapper.readValue(jsonstr, DtTime.class);
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
	
	@Override
	public String toString() {
		try {
			return Long.toString(getTime());
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	public String uniqueToString() {
		return Long.toString(this.time);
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
