/*
 * Table value holding a list of DtRow maps. Text output skips the cells unless asked for them, and
 * uniqueToString flattens every cell into one key. clone deep-copies each cell through its own
 * clone and keeps the column id.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

import app.actionmodel.Action2;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DtRows extends GnValue {
	@JsonProperty("rows")
	private List<DtRow> rows;
	
	public DtRows() {
		rows = new ArrayList<DtRow>();
	}
	
	public DtRows(List<DtRow> rows) {
		this.rows = rows;
	}
	
	@Override
	public DataType getDataType() {
		return DataType.ROWS;
	}
	
	public List<DtRow> getRows() {
		return this.rows;
	}
	
	public void setRows(List<DtRow> listRows) {
		this.rows = listRows;
	}
	
	/**
	 * Appends to the current list, which must be non-null and modifiable. A list passed to the
	 * constructor or setRows is used directly.
	 */
	public void addRow(DtRow row) {
		this.rows.add(row);
	}
	
	public void addRows(List<DtRow> rows) {
		this.rows.addAll(rows);
	}
	
	@Override
	@SneakyThrows
	public String dtToJsonString() {
		return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
	}
	
	@Override
	@SneakyThrows
	public DtRows dtFromJsonString(String jsonstr) {
		return ObrolioLauncherApplication.objectMapper.readValue(jsonstr, DtRows.class);
	}
	
	
	@Override
	public String toString() {
		return toString(false);
	}
	
	//param printRows is used to print the values of the row
	//by default we set it to false because it take a lot of time
	public String toString(boolean printRows) {
		String res = "";
		
		if(printRows)
		{
			res +="\n";
			
			// Each row prints as "row i", followed by each cell as the quoted key, "->" and the
			// value's toString on its own line, in map iteration order.
			for(int i = 0 ; i< getRows().size(); i++)
			{
				res += "row "+i+"\n";
				if (getRows().get(i) instanceof Map) {
					for(String key : getRows().get(i).keySet())
					{
						GnValue val = getRows().get(i).get(key);
						res +=  "\""+key+"\""+"->"+"\n"+ val.toString()+"\n";
					}
				}
			}
			if(res==null)
				return "NULL";
		}
		else
			res = "Rows will not be printed due to speed issue it steals time in processing.";
		
		return res;
	}

	@Override
	public String uniqueToString() {
		String res = "";
		// Cells are joined with "|" in row order and map iteration order, with null cells written
		// as "null". For example, two one-cell rows give "a|b|".
		for(DtRow row : rows) {
			for(GnValue gv : row.values()) {
				res += (gv == null ? "null" : gv.uniqueToString()) + "|";
			}
		}
		return res;
	}

	@Override
	public GnValue clone() {
		try {
			ArrayList<DtRow> rows2 = new ArrayList<DtRow>();
			for (DtRow row : getRows()) {
				DtRow row2 = new DtRow();
				for (String key : row.keySet()) {
					// Null cells stay as null entries under the same key instead of being cloned.
					if (row.get(key) != null) {
						row2.put(key, row.get(key).clone());
					}
					else {
						row2.put(key, null);
					}
				}
				rows2.add(row2);
			}
			
			DtRows res = new DtRows();
			// Carries over the column id held by GnValue.
			res.setColumn_Id(getColumn_Id());
			res.setRows(rows2);
			return res;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public GnValue getInternalValue(Action2 motherAction) {
		// Returns a single cell only when the action points at this exact instance with a real
		// index and a key. Otherwise it returns the whole value. An out-of-range index throws.
		if(motherAction.getSource() == this && motherAction.getIndex() != -1 && motherAction.getKey() != null) {
			return getRows().get(motherAction.getIndex()).get(motherAction.getKey());
		}
		return this;
	}
}
