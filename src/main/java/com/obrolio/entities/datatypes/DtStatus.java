/*
 * Boolean status value whose text and unique key are both "true" or "false". The JSON methods use
 * the shared objectMapper, and clone round-trips through them to make a copy.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

public class DtStatus extends GnValue {  
	private boolean status; 
	
	/**
	 * Leaves status false, the primitive default, until setStatus is called.
	 */
	public DtStatus() {
		super(); 
	}
	 
	public DtStatus(boolean status) {
		this.status = status;
	}
	
	@Override
	public DataType getDataType() {
		return DataType.STATUS;
	}
	
	@Override
	@SneakyThrows
	public String dtToJsonString() {
		return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
	}
	
	@Override
	@SneakyThrows
	public DtStatus dtFromJsonString(String jsonstr) {
		return ObrolioLauncherApplication.objectMapper.readValue(jsonstr, DtStatus.class);
	}

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}
	
	@Override
	public String toString() {
		try {
			return Boolean.toString(getStatus());
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	public String uniqueToString() {
		return Boolean.toString(this.status);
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
