package com.obrolio.entities.xml;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * One permission group named in permissions.xml ("Camera", "Phone").
 */
@Root(name = "permission")
public class GnPermission {
	@Text
	private String value;

	public String getValue() {
		return value;
	}
}
