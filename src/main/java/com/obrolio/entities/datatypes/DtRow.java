/*
 * Row as a HashMap from column name to GnValue. clone copies the map but shares the value objects.
 */
package com.obrolio.entities.datatypes;

import com.obrolio.storage.GnValue;

import java.util.HashMap;

public class DtRow extends HashMap<String,GnValue>{
	public DtRow()
	{
		super();
	}
	
	public DtRow(HashMap<String,GnValue> row)
	{
		super(row);
	}

	@Override
	public DtRow clone()
	{
		try
		{
			return new DtRow(this);
		}
		catch(Exception err)
		{
			err.printStackTrace();
			return null;
		}
	}
	
}
