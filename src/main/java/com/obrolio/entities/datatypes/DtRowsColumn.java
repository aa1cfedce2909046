/*
 * One column of values across rows, held as a list of GnValue. Text output is suppressed unless
 * requested, and uniqueToString joins each value's key with "|". clone builds a new list from each
 * value's clone.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

import java.util.ArrayList;
import java.util.List;

public class DtRowsColumn extends GnValue {
	private List<GnValue> rowsColumn;
	
	public DtRowsColumn()
	{
		rowsColumn = new ArrayList<GnValue>();
	}
	
	public DtRowsColumn(List<GnValue> rowsColumn) {
		this.rowsColumn = rowsColumn;
	}
	
	@Override
	public DataType getDataType() {
		return DataType.ROWSCOLUMN;
	}
	
	@Override
	@SneakyThrows
	public String dtToJsonString() {
		return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
	}
	
	@Override
	@SneakyThrows
	public DtRowsColumn dtFromJsonString(String jsonstr) {
		return ObrolioLauncherApplication.objectMapper.readValue(jsonstr, DtRowsColumn.class);
	}
	
	/**
	 * Appends to the current list. If a null list was passed to the constructor, this throws.
	 */
	public void addRow(GnValue value) {
		rowsColumn.add(value);
	}
	
	public List<GnValue> getRowsColumn()
	{
		return rowsColumn;
	}
	
	public void setRowsColumn(List<GnValue> rCol)
	{
		rowsColumn = rCol;
	}
	@Override
	public String toString()
	{
		return toString(false);
	}
	
	public String toString(boolean printRows)
	{
		String res = "";
		
		if(printRows)
		{
			res +="\n";
			List<GnValue> rows = getRowsColumn();

			// Each entry prints as "row i" and then its value. Null entries print only the row
			// label.
			for(int i = 0 ; i< rows.size(); i++)
			{
				res += "row "+i+"\n";
				
				if (rows.get(i) instanceof GnValue) {
					GnValue val = rows.get(i);
					if(val != null)
					{
						res += val.toString()+"\n";
					}
				}
			}
			if(res==null)
				return "NULL";
		}
		else
			res = "RowsColumn will not be printed due to speed issue it steals time in processing.";
		return res;
	}

	@Override
	public String uniqueToString() {
		String res = "";
		// Every element must be non-null. For example, values a and b give "a|b|".
		for(GnValue val : rowsColumn)
			res += val.uniqueToString() + "|";
		return res;
	}

	@Override
	public GnValue clone() {
		try {
			List<GnValue> list = new ArrayList<GnValue>();
			for (GnValue val : getRowsColumn()) {
				// Deep copy, element by element. A null element throws, which is caught below and
				// makes clone return null.
				list.add(val.clone());
			}
			DtRowsColumn rowsColumn = new DtRowsColumn();
			rowsColumn.setRowsColumn(list);
			return rowsColumn;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
