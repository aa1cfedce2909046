package com.talrovik.ag.storage.api.entity;

/**
 * Bean for value set actions
 */
public class ValueSetAction extends DbDocument
{
	/** Target column to set */
	private String targetProperty;

	/** Evaluated value expression */
	private String valueExpression;

	/**
	 * Gets targetProperty
	 *
	 * @return targetProperty
	 */
	public String getTargetProperty()
	{
		// Both values are stored as plain strings. Nothing here checks that the target names a
		// column or that the expression parses.
		return targetProperty;
	}

	/**
	 * Gets valueExpression
	 *
	 * @return valueExpression
	 */
	public String getValueExpression()
	{
		return valueExpression;
	}

	/** @param targetProperty the targetProperty to set */
	public void setTargetProperty(String targetProperty)
	{
		this.targetProperty = targetProperty;
	}

	/** @param valueExpression the valueExpression to set */
	public void setValueExpression(String valueExpression)
	{
		this.valueExpression = valueExpression;
	}

}
