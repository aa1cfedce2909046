/*
 * Stores a contact's name, phone number and extra info as entries of a string map under fixed
 * keys. It renders them as text through a format string that defaults to name, number and info
 * separated by colons.
 */
package com.obrolio.entities;

import com.obrolio.entities.datatypes.interfaces.DtWithFormat;

import java.util.HashMap;

public class PhoneNumber extends HashMap<String, String> implements DtWithFormat {

	private static final long serialVersionUID = 7000735867353478409L;
	public static final String NAME = "name";
	public static final String PHONE = "phoneNumber";
	private static final String	INFO = "info";
	private static final String DEFAULT_FORMAT = "%1$s : %2$s : %3$s";
	private String	format	= DEFAULT_FORMAT;


	public String getInfo() {
		return get(INFO) != null ? get(INFO) : null;
	
	}

	public String getName() {
		return get(NAME) != null ? get(NAME) : null;
	}

	public String getPhoneNumber() {
		return get(PHONE) != null ? get(PHONE) : null;
	}

	@Override
	public void setFormat(String format) {
		// The literal "default" restores the built-in format; any other string is used as given,
		// and a null format throws.
		if (format.equals("default")) {
			this.format = DEFAULT_FORMAT;
		} else {
			this.format = format;
		}
	}

	public void setInfo(String info) {
		this.put(INFO, info);
	}

	public void setName(String name) {
		this.put(NAME, name);
	}

	/**
	 * Only plain spaces are removed, so "0171 234 56" becomes "017123456"; a null number throws.
	 */
	public void setPhoneNumber(String phoneNumber) {
		//phone number is stored without spaces
		
		this.put(PHONE, phoneNumber.replace(" ", ""));
	}

	@Override
	public String toString() {
		String out = "";
		try {
			// Arguments go in name, number, info order to match the positional markers, and
			// missing entries print as "null". A malformed format prints the exception and falls
			// back to the map's own toString.
			out = String.format(format, getName(), getPhoneNumber(), getInfo());
		} catch (Exception e) {
			e.printStackTrace();
			out = super.toString();
		}
		return out;
	}
}
