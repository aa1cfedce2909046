package com.talrovik.ag.storage.api.entity;

/** Menu item exporting the data of one or more tables. */
public class ExportTableMenuItem extends TableDataMenuItem {

	private String[] tables;

	/**
	 * Does nothing here, whatever menuItemId is given.
	 */
	@Override
	public void accept(String menuItemId) {}

    public String[] getTables() { return tables; }
    public void setTables(String[] tables) { this.tables = tables; }
}
