/*
 * Declares a contract exposing a name and its DataTypeDefinition.
 */
package com.talrovik.inviu.ag.service.iiot;

import app.form.DataTypeDefinition;

public interface ValueTypeEnum
{
	String getName();
	DataTypeDefinition dataType();
}
