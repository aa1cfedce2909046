/*
 * Pairs a field name with a map of localized names; the class-level NON_NULL rule leaves null
 * properties out of the JSON.
 */
package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MapPopupColumn {

	private String field;
	private Map<String, String> nameI18n;

	public String getField() {
		return field;
	}
	public Map<String, String> getNameI18n() {
		return nameI18n;
	}
	public void setField(String field) {
		this.field = field;
	}
	public void setNameI18n(Map<String, String> nameI18n) {
		this.nameI18n = nameI18n;
	}

}
