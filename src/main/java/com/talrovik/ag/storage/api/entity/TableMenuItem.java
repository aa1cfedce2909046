package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

/** Base menu item bean */
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class TableMenuItem
{
	/** Visible label */
	private String label;

	/** Locale specific names */
	private Map<String, String> nameI18n;

	/** Contexts */
	private List<String> rowContexts;

	/** Menu item type. */
	private String type;

	/**
	 * Accept provided file type.
	 *
	 * @param fileType the file type.
	 */
	public void accept(final String fileType)
	{
		// does nothing by default; subclasses may override
	}

	/**
	 * Get label
	 * 
	 * @return Label
	 */
	public String getLabel()
	{
		// NON_NULL on the class means any unset label, names, contexts or type are left out of the
		// JSON.
		return label;
	}

	/**
	 * Get name I18N
	 * 
	 * @return Name I18N
	 */
	public Map<String, String> getNameI18n()
	{
		return nameI18n;
	}

	/**
	 * Get row contexts
	 * 
	 * @return Row contexts
	 */
	public List<String> getRowContexts()
	{
		return rowContexts;
	}

	/**
	 * Get menu item type.
	 * 
	 * @return Menu item type
	 */
	public String getType()
	{
		return type;
	}

	/**
	 * Set label
	 * 
	 * @param label Label
	 */
	public void setLabel(String label)
	{
		this.label = label;
	}

	/**
	 * Set name I18n
	 * 
	 * @param nameI18n Name I18n
	 */
	public void setNameI18n(Map<String, String> nameI18n)
	{
		this.nameI18n = nameI18n;
	}

	/**
	 * Set row contexts.
	 * 
	 * @param rowContexts Row contexts
	 */
	public void setRowContexts(List<String> rowContexts)
	{
		// The given list is stored by reference, so later changes by the caller show through.
		this.rowContexts = rowContexts;
	}

	/**
	 * Set menu item type
	 * 
	 * @param type Menu item type
	 */
	public void setType(String type)
	{
		// The type is a free-form string, and this class does not check it.
		this.type = type;
	}
}
