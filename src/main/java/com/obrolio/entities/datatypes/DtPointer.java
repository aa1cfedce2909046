/*
 * Pointer value made of a DtText id, a current value and an original value, plus the names of a
 * referenced table and column. Both values are typed as GnValue, so their setters carry "@class"
 * type info for Jackson. clone is a JSON round trip that also keeps the pointer-value flag.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

import java.util.HashMap;

public class DtPointer extends GnValue { 

	/**
	 * Column names accepted by getValueByColumnName.
	 */
	public static final String ID = "id";
	public static final String VALUE = "value";
	public static final String ORIGINAL = "original";
	
	private static final long serialVersionUID = -6223501037001153206L;
	private DtText id;
	private GnValue value;
	private GnValue originalValue;
	private String referencedTable = null;
	private String referencedColumn = null;
	
	public DtPointer() {
		super(); 
	}
	
	@Override
	public DataType getDataType() {
		return DataType.POINTER;
	}
	
	@Override
	@SneakyThrows
	public String dtToJsonString() {
		return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
	}
	
	@Override
	@SneakyThrows
	public DtPointer dtFromJsonString(String jsonstr) {
		// The flag of the receiving instance is copied onto the parsed result, so clone() returns
		// a pointer with the same flag.
		DtPointer result = ObrolioLauncherApplication.objectMapper.readValue(jsonstr, DtPointer.class);
		result.setIsGetPointerValue(isGetPointerValue());
		return result;
	}

	public DtText getId() {
		return id;
	}
	
	public GnValue getOriginalValue() {
		return originalValue;
	}
	
	public String getReferencedColumn() {
		return referencedColumn;
	}
	
	public String getReferencedTable() {
		return referencedTable;
	}
	
	public String getValueAsString()
	{
		if(this.value != null)
			return value.toString();
		else
			return "NULL";
	}
	
	public GnValue getValue() {
		return value;
	}
	
	/**
	 * Any name other than ID, VALUE or ORIGINAL falls back to the id. A null name throws
	 * NullPointerException from the switch.
	 */
	public GnValue getValueByColumnName(String columnName) {
		switch (columnName) {
		case ID: return id;
		case VALUE: return value;
		case ORIGINAL: return originalValue;
		
		}
		
		return id;
	}
	
	public void setId(DtText id) {
		this.id = id;
	}
	
	@JsonTypeInfo(
		      include = JsonTypeInfo.As.PROPERTY,
		      property = "@class",
		      use = JsonTypeInfo.Id.CLASS)
	public void setOriginalValue(GnValue originalValue) {
		this.originalValue = originalValue;
	}
	
	public void setReferencedColumn(String fieldName) {
		this.referencedColumn = fieldName;
	}
	
	public void setReferencedTable(String tableName) {
		this.referencedTable = tableName;
	}
	
	@JsonTypeInfo(
		      include = JsonTypeInfo.As.PROPERTY,
		      property = "@class",
		      use = JsonTypeInfo.Id.CLASS)
	public void setValue(GnValue value) {
		this.value = value;
	}
	
	@Override
	public String toString() {
		try {
			DtText id = getId();
			// Produces "id:value", with "NULL" for a missing id or value, e.g. "42:NULL".
			String idString = (id != null) ? id.getText() : "NULL"; 
			return idString + ":"+getValueAsString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} 
	}
	
	public static DtPointer deserializeFromDbPointer(Object val, GnValue value, GnValue originalValue){
		// A null database value yields null. Otherwise val must be a HashMap with an "id" entry,
		// whose toString becomes the DtText id.
		if(val == null)
		{
			return null;
		}
		else
		{
			HashMap mapValue = (HashMap)val;
			DtPointer ptValue = new DtPointer();
			ptValue.setId(new DtText(mapValue.get("id").toString()));			
			ptValue.setValue (originalValue);
			ptValue.setOriginalValue(value);
			return ptValue;
		}
	}

	@Override
	public String uniqueToString() {
		// id must be non-null. The value part is appended only when present, e.g. "42 : text".
		if(this.value != null){
			return this.id.getText() + " : " + this.value.uniqueToString();
		}
		return this.id.getText();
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
