package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

/**
 * Signature media value of data type SIGNATURES. JSON conversion targets this class.
 */
public class DtSignatures extends DtMedia {
	
	public DtSignatures() {
		super();
	}
	
	/**
	 * Shares the source's address list instead of copying it, so edits to either list show in
	 * both.
	 */
	public DtSignatures(DtMedia dtData) {
		setMediaAddress(dtData.getMediaAddress());
	}
	
	@Override
	public DataType getDataType() {
		return DataType.SIGNATURES;
	}
	
	@Override
	@SneakyThrows
	public String dtToJsonString() {
		return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
	}
	
	@Override
	@SneakyThrows
	public DtSignatures dtFromJsonString(String jsonstr) {
		return ObrolioLauncherApplication.objectMapper.readValue(jsonstr, DtSignatures.class);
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
