/*
 * Describes a banking column read from XML, with an optional item limit, a notEditable flag and a
 * list of unique-inside references. getSettings copies these into a settings map.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * <code>BankingColumnType</code>
 * 
 */
@Root(strict = false)
public class BankingColumnType extends DefaultColumnType {

	@Element(required = false, name = "maxItems")
	protected Integer maxItems;

	@Element(required = false, name = "notEditable")
	protected Boolean notEditable;

	@ElementList(required = false, name = "uniqueInsideList", inline = false, entry = "reference")
	protected List<UniqueInsideColumn> uniqueInsideList;

	public BankingColumnType() {
		super("banking");
	}

	@Override
	protected Map<String, Object> getSettings(ApplicationContent content) {
		Map<String, Object> settings = new HashMap<String, Object>();

		// maxItems is stored as is, so an unset value goes into the map as null rather than
		// getting a default.
		settings.put("maxItems", getMaxItems());
		settings.put("notEditable", isNotEditable());
		// addUniqueInside always writes the "uniqueInside" key. Its value is null for a null or
		// empty list; otherwise it is one map per entry, with the table formatted as an
		// APPLICATION reference under "category" and the column under "item".
		addUniqueInside(settings, getUniqueInsideList());
		return settings;
	}

	public boolean isNotEditable() {
		// Null counts as false, so the column stays editable unless notEditable is explicitly
		// true.
		return Boolean.TRUE.equals(notEditable);
	}

	/**
	 * Sets the notEditable
	 * 
	 * @param notEditable
	 *            the notEditable to set
	 */
	public void setNotEditable(boolean notEditable) {
		this.notEditable = Boolean.valueOf(notEditable);
	}

	public Integer getMaxItems() {
		return maxItems;
	}

	/**
	 * Returns uniqueInsideList.
	 * 
	 * @return the uniqueInsideList
	 */
	public List<UniqueInsideColumn> getUniqueInsideList() {
		return uniqueInsideList;
	}

	/**
	 * Sets the maxItems
	 * 
	 * @param maxItems
	 *            the maxItems to set
	 */
	public void setMaxItems(Integer maxItems) {
		this.maxItems = maxItems;
	}

	/**
	 * Sets the uniqueInsideList
	 * 
	 * @param uniqueInsideList
	 *            the uniqueInsideList to set
	 */
	public void setUniqueInsideList(List<UniqueInsideColumn> uniqueInsideList) {
		this.uniqueInsideList = uniqueInsideList;
	}

}
