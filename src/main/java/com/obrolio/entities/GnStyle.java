/*
 * Maps one XML style element through Simple XML. The required name and the optional parent come
 * from attributes, and each inline item child becomes a map entry keyed by its name attribute,
 * with its text as the value. The app id is not mapped and is filled only through its setter.
 */
package com.obrolio.entities;

import java.util.HashMap;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

@Root(name="style")
public class GnStyle {
	@Attribute
	private String name;
	@Attribute(required = false)
	private String parent;
	@ElementMap(entry="item", key="name", attribute=true, inline=true, required = false)
	private HashMap<String,String> attributeValues;
	private String appId;
	
	public int getAttributeValuesSize(){
		// Returns 0 when the style had no item children and the map was left null.
		return attributeValues == null ? 0 : attributeValues.entrySet().size();
	}
	public String getAppId() {
		return appId;
	}
	public HashMap<String, String> getAttributeValues() {
		return attributeValues;
	}
	public String getName() {
		return name;
	}
	public String getParent() {
		return parent;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setParent(String parent) {
		this.parent = parent;
	}
}
