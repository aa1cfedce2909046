/*
 * Extends the Android Preference with three extra values kept only as fields: a parent category, a
 * type string and a visibility flag. Nothing here feeds them back into the preference itself.
 */
package com.obrolio.entities;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceCategory;

public  class GnPreference extends Preference{

	PreferenceCategory parentCategory;
	String type;
	/**
	 * Boxed Boolean, so it stays null until setIsVisible is called.
	 */
	Boolean isVisible;
	public GnPreference(Context context) {
		super(context);
	}
	public Boolean getIsVisible() {
		return isVisible;
	}
	public PreferenceCategory getParentCategory() {
		return parentCategory;
	}
	public String getType() {
		return type;
	}
	public void setIsVisible(Boolean isVisible) {
		this.isVisible = isVisible;
	}
	public void setParentCategory(PreferenceCategory parentCategory) {
		this.parentCategory = parentCategory;
	}
	public void setType(String type) {
		this.type = type;
	}

}
