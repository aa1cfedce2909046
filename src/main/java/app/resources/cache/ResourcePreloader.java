/*
 * Warms the caches by loading each named resource. Names containing "drawable" are tried as a
 * nine-patch first and then as a plain drawable, and names containing "string" load a string.
 */
package app.resources.cache;

import java.util.HashSet;
import java.util.Iterator;

public abstract  class ResourcePreloader {
	
	public static void preloadResources(HashSet names) {
		for (Iterator i = names.iterator(); i.hasNext(); ) {
			String name = (String) i.next();
			if (name.contains("drawable")) {
				if (ResourceManager.getInstance().getNinePatchDrawable(name).getNinePatchDrawable()==null) {
					ResourceManager.getInstance().getDrawable(name);
				}
			} else if (name.contains("string")) {
				ResourceManager.getInstance().getStringForApp(name);
			}
		}
	}

}
