package com.obrolio.entities.xml;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * settings/permissions.xml of an app: the permission groups it needs, e.g.
 * {@code <permissions><permission>Camera</permission><permission>Phone</permission></permissions>}.
 */
@Root(name = "permissions", strict = false)
public class GnPermissions {
	@ElementList(inline = true, entry = "permission", required = false)
	private List<GnPermission> gnPermissionList = new ArrayList<GnPermission>();

	public List<GnPermission> getGnPermissionList() {
		return gnPermissionList;
	}
}
