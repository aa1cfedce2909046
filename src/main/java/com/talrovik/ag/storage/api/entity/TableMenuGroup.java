package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/** POJO class of table menu group */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TableMenuGroup
{
	/** Menu group name */
	private String groupName;

	/** Menu items */
	private List<TableMenuItem> tableMenuItems;

	/**
	 * Constructor
	 */
	public TableMenuGroup()
	{
		super();
		// Starts with an empty list so a new group never returns null items. The setter can still
		// store null, and NON_NULL then omits the property.
		tableMenuItems = new ArrayList<>();
	}

	/**
	 * Get group name
	 * 
	 * @return Group name
	 */
	public String getGroupName()
	{
		return groupName;
	}

	/**
	 * Get table menu items
	 * 
	 * @return Table menu items
	 */
	public List<TableMenuItem> getTableMenuItems()
	{
		return tableMenuItems;
	}

	/**
	 * Set group name
	 * 
	 * @param groupName Group name
	 */
	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	/**
	 * Set menu items
	 * 
	 * @param tableMenuItems Menu items
	 */
	public void setTableMenuItems(List<TableMenuItem> tableMenuItems)
	{
		this.tableMenuItems = tableMenuItems;
	}
}
