/*
 * Numeric value with a display format. The JSON methods round-trip the whole object through the
 * shared objectMapper, and clone reuses that round trip for a deep copy. toString passes the
 * format and the raw number to NumberUtils2 for localized output.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.interfaces.DtWithFormat;
import com.obrolio.storage.GnValue;

import app.util2.NumberUtils2;

public class DtNumber extends GnValue implements DtWithFormat{
	public static final String DEFAULT_FORMAT = "#.###############";
	private String format = DEFAULT_FORMAT;
	private boolean isTrim;
	private Number number = 0d;
	
	public DtNumber() {
		
	}
	
	public DtNumber(Number num, String fmt) {
		number = num;
		format = fmt;
	}
	
	public DtNumber(Number num) {
		number = num;
	}
	
	public DtNumber(Double num) {
		number = num;
	}
	
	public DtNumber(Long num) {
		number = num;
	}
	
	public DtNumber(Integer num) {
		number = num;
	}
	
	@Override
	public DataType getDataType() {
		return DataType.NUMBER;
	}
	
	@Override
	@SneakyThrows
	public String dtToJsonString() {
		return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
	}
	
	@Override
	@SneakyThrows
	public DtNumber dtFromJsonString(String jsonstr) {
		return ObrolioLauncherApplication.objectMapper.readValue(jsonstr, DtNumber.class);
	}
	
	public String getFormat() {
		return format;
	}
	
	@Override
	public void setFormat(String format) {
		// The literal "default" resets to DEFAULT_FORMAT. A null argument throws
		// NullPointerException.
		if(format.equals("default"))
		{
			this.format = DEFAULT_FORMAT;
		}
		else
			this.format = format;
	}
	
	
	/**
	 * Whole values are narrowed to Long: 3.0 returns 3L, while 3.5 returns 3.5. A null number
	 * reads as 0.
	 */
	public Number getNumber() {
		if (number == null) return 0;
		if (number.longValue() == number.doubleValue()) return number.longValue();
		return number;
	}
	
	public void setNumber(Number number) {
		this.number = number;
	}
	
	public boolean isTrim() {
		return isTrim;
	}

	public void setTrim(boolean isTrim) {
		this.isTrim = isTrim;
	}

	@Override
	public String toString() {
		try {
			// Uses the stored field rather than getNumber, so a Double 3.0 is passed as "3.0". A
			// null number or a formatting exception yields null.
			if (number != null) {
				return NumberUtils2.formatNumberLocalized(this.format, String.valueOf(number));
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return null;
	}

	@Override
	public String uniqueToString() {
		// Throws NullPointerException if the number was set to null.
		return this.number.toString();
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
