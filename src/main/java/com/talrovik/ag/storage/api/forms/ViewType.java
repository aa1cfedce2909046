/*
 * Names the view kinds, each carrying its constant name as its value; getEnumByValue matches
 * exactly and returns null for unknown or null input.
 */
package com.talrovik.ag.storage.api.forms;

public enum ViewType {

	AND("AND"), OR("OR"), INDEX("INDEX"), NFZEVENTCUSTOM("NFZEVENTCUSTOM");

	public static ViewType getEnumByValue(String value) {
		for (ViewType type : ViewType.values()) {
			if (type.getValue().equals(value)) {
				return type;
			}
		}
		return null;
	}

	private final String value;

	private ViewType(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}
}
