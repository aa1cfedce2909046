/*
 * Adds a supportsMultiple flag to a table data menu item, and its accept method ignores the id it
 * receives.
 */
package com.talrovik.ag.storage.api.entity;

public class ImportTableMenuItem extends TableDataMenuItem {

	private boolean supportsMultiple;

	@Override
	public void accept(String menuItemId) {}

    public boolean isSupportsMultiple() { return supportsMultiple; }
    public void setSupportsMultiple(boolean supportsMultiple) { this.supportsMultiple = supportsMultiple; }
}
