/*
 * Video media value. It reports VIDEO, serializes through the shared objectMapper and clones by
 * writing its JSON and reading it back.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

public class DtVideo extends DtMedia {
	
	public DtVideo() {
		super();
	}
	
	/**
	 * The address list is shared with dtData, not copied, so edits through either object reach
	 * both.
	 */
	public DtVideo(DtMedia dtData) {
		setMediaAddress(dtData.getMediaAddress());
	}
	
	@Override
	public DataType getDataType() {
		return DataType.VIDEO;
	}
	
	@Override
	@SneakyThrows
	public String dtToJsonString() {
		return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
	}
	
	@Override
	@SneakyThrows
	public DtVideo dtFromJsonString(String jsonstr) {
		return ObrolioLauncherApplication.objectMapper.readValue(jsonstr, DtVideo.class);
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
