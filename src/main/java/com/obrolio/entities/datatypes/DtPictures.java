/*
 * Picture media value. It reports PICTURES and serializes itself through the shared objectMapper,
 * and clone is built on that JSON round trip.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

public class DtPictures extends DtMedia {
	
	public DtPictures() {
		super();
	}
	
	/**
	 * Takes over the source's address list by reference, so both objects share one list.
	 */
	public DtPictures(DtMedia dtData) {
		setMediaAddress(dtData.getMediaAddress());
	}
	
	@Override
	public DataType getDataType() {
		return DataType.PICTURES;
	}
	
	@Override
	@SneakyThrows
	public String dtToJsonString() {
		return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
	}
	
	@Override
	@SneakyThrows
	public DtPictures dtFromJsonString(String jsonstr) {
		return ObrolioLauncherApplication.objectMapper.readValue(jsonstr, DtPictures.class);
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
