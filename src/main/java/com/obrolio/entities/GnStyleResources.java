/*
 * Maps a resources XML root whose style children fill an inline list, and looks a style up by
 * name.
 */
package com.obrolio.entities;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="resources")
public class GnStyleResources {
	@ElementList(inline=true)
	private List<GnStyle> gnStyleList;

	/**
	 * Scans the list and returns the first match, or null when the list is null or nothing
	 * matches.
	 */
	public GnStyle getGnStyleByName(String styleName) {
		if (gnStyleList == null) return null;
		for(GnStyle style : gnStyleList) {
			if (style.getName().equals(styleName)) {
				return style;
			}
		}
		return null;
	}
	public List<GnStyle> getGnStyleList() {
		return gnStyleList;
	}

}
