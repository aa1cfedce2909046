/*
 * Points a file at the table cell that owns it (app, table, row and column field), with appId and
 * tableId serialized under exactly those names.
 */
package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FileOwner extends DbDocument {

	public static final String TABLE_ID = "tableId";
	public static final String APP_ID   = "appId";

	private String columnField;
	private String rowId;
	@JsonProperty(value = TABLE_ID)
	private String tableId;
    @JsonProperty(value = APP_ID)
	private String appId;

	@Override
	public String toString() {
		// Prints all four fields, with nulls shown as "null".
		final StringBuilder sb = new StringBuilder("FileOwner{");
		sb.append("columnField='").append(columnField).append('\'');
		sb.append(", rowId='").append(rowId).append('\'');
		sb.append(", tableId='").append(tableId).append('\'');
		sb.append(", appId='").append(appId).append('\'');
		sb.append('}');
		return sb.toString();
	}
	public FileOwner() {}
	/**
	 * The arguments run from the cell outward: column, row, table, app. All four are Strings, so a
	 * swapped pair still compiles.
	 */
	public FileOwner(String columnField, String rowId, String tableId, String appId) {
		this.columnField = columnField;
		this.rowId = rowId;
		this.tableId = tableId;
		this.appId = appId;
	}
	public String getAppId() { return appId; }
	public String getColumnField() { return columnField; }
	public String getRowId() { return rowId; }
	public String getTableId() { return tableId; }
	public void setAppId(String appId) { this.appId = appId; }
	public void setColumnField(String columnField) { this.columnField = columnField; }
	public void setRowId(String rowId) { this.rowId = rowId; }
	public void setTableId(String tableId) { this.tableId = tableId; }
}
