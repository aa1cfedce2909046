/*
 * List of phone numbers treated as one value. Formatting is pushed into each PhoneNumber.
 * setFormat changes the entries in place, while toString(separator, format) formats temporary
 * copies so the stored entries keep their own format.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.entities.PhoneNumber;
import com.obrolio.entities.datatypes.interfaces.DtWithFormat;
import com.obrolio.storage.GnValue;

import java.util.ArrayList;
import java.util.List;

public class DtPhoneNumbers extends GnValue implements DtWithFormat {
	private List<PhoneNumber> phoneNumbers;
	
	public DtPhoneNumbers() {
		phoneNumbers = new ArrayList<PhoneNumber>();
	}
	
	public DtPhoneNumbers(List<PhoneNumber> phoneNumbers) {
		this.phoneNumbers = phoneNumbers;
	}
	
	@Override
	public DataType getDataType() {
		return DataType.PHONENUMBERS;
	}
	
	@Override
	@SneakyThrows
	public String dtToJsonString() {
		return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
	}
	
	@Override
	@SneakyThrows
	public DtPhoneNumbers dtFromJsonString(String jsonstr) {
		return ObrolioLauncherApplication.objectMapper.readValue(jsonstr, DtPhoneNumbers.class);
	}
	
	public List<PhoneNumber> getPhoneNumbers() {
		return this.phoneNumbers;
	}
	
	public void setPhoneNumbers(List<PhoneNumber> phoneNumbers) {
		this.phoneNumbers = phoneNumbers;
	}

	@Override
	public void setFormat(String format) {
		// Mutates the stored entries. The list must be non-null.
		for (PhoneNumber pn : phoneNumbers) {
			pn.setFormat(format);
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
	    for(PhoneNumber pn: phoneNumbers)
	    {
	        sb.append(pn.toString());
	        sb.append(",");
	    }
	    
	    // Drops the trailing comma, so two numbers give "a,b" and an empty list gives an empty
	    // string.
	    if(sb.length() > 0)
	    {
	        sb.setLength(sb.length() - 1);
	    }
	            
	    return sb.toString();
	}
	
	/**
	 * Unlike toString(), this keeps a trailing separator: with a null separator, two numbers give
	 * "a;b;". A null format uses each entry's own format.
	 */
	public String toString(String separator, String format) {
		if (separator == null) separator = ";";
		
		String str = "";
		for (PhoneNumber pn : getPhoneNumbers()) {
			if (format != null) {
				// Copies info, name and number so the stored entry's format stays unchanged.
				PhoneNumber pn2 = new PhoneNumber();
				pn2.setInfo(pn.getInfo());
				pn2.setName(pn.getName());
				pn2.setPhoneNumber(pn.getPhoneNumber());
				pn2.setFormat(format);
				pn = pn2;
			}
			str += pn.toString() + separator;
		}
		
		return str;
	}

	@Override
	public String uniqueToString() {
		String res = "";
		for(PhoneNumber pn: phoneNumbers) {
			// The key is built from the raw numbers only, each followed by "|", ignoring name and
			// format.
			res += pn.getPhoneNumber() + "|";
		}
		return res;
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
