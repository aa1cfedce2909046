/*
 * Caches values, drawables and styles in memory, grouped by app name. Every get and put takes the
 * app from the path's middle segment when there is one, or else from the default app argument. The
 * key inside that app is the path with its app segment stripped. Drawables and styles are stored
 * as app → file → object, and values as app → category → file → object. Put methods create any
 * missing inner maps. Get methods turn any exception, such as a missing app or category map, into
 * null.
 */
package app.resources.cache;

import com.obrolio.entities.GnDrawable;
import com.obrolio.entities.GnStyle;

import java.util.HashMap;
import java.util.Set;

public class ResourceCache {
	/**
	 * Created lazily by the first getInstance call and shared after that.
	 */
	private static ResourceCache instance;

	public static ResourceCache getInstance() {
		if (instance == null) {
			instance = new ResourceCache();
		}
		
		return instance;
	}
	
	HashMap values = new HashMap();
	HashMap drawables = new HashMap();
	HashMap styles = new HashMap();
	
	private ResourceCache(){}
	
	/**
	 * A null appName empties the three top-level maps, so every app entry is removed. Any other
	 * name keeps all app keys but empties the inner map of each app except the named one. An
	 * exception is only printed, and it skips whatever clearing was left.
	 */
	public void clearCachesExcept(String appName) {
		try {			
			if (appName==null) {
				if (values!=null) {
					values.clear();
				}
				
				if (drawables!=null) {
					drawables.clear();
				}
				
				if (styles!=null) {
					styles.clear();
				}	
			} else {
				
				if (values!=null) {
					for (String name : (Set<String>)this.values.keySet()) {
						if (!appName.equals(name)) {
							((HashMap)this.values.get(name)).clear();
						}
					}
				}
				
				if (drawables!=null) {
					for (String name : (Set<String>)this.drawables.keySet()) {
						if (!appName.equals(name)) {
							((HashMap)this.drawables.get(name)).clear();
						}
					}
				}
				
				if (styles!=null) {
					for (String name : (Set<String>)this.styles.keySet()) {
						if (!appName.equals(name)) {
							((HashMap)this.styles.get(name)).clear();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public void clearDrawables() {
		drawables.clear();		
	}
	
	public void clearValues() {
		values.clear();
	}
	public void clearStyles() {
		styles.clear();
	}
	
	/**
	 * Looks up a cached drawable; an app named in the path takes
	 * precedence over the given default app.
	 */
	public GnDrawable getDrawable(String defaultApp, String path) {
		try {
			// An app segment in the path overrides defaultApp.
			String appName = ResourcePaths.getMiddleSegment(path)!=null 
					?ResourcePaths.getMiddleSegment(path) : defaultApp;
					
			String fileName = ResourcePaths.stripAppSegment(path);
			// When the app has no map, the call throws and the catch returns null. A null result
			// therefore means either "never cached" or "cached as null".
			return (GnDrawable) ((HashMap)drawables.get(appName)).get(fileName);
		} catch (Exception e) {
			return null;				
		}
		
	}

	/**
	 * Looks up a cached value of the given category; an app named in
	 * the path takes precedence over the given default app.
	 */
	public Object getValue(String defaultApp, String category, String path) {
		try {
			String appName = ResourcePaths.getMiddleSegment(path)!=null 
					?ResourcePaths.getMiddleSegment(path) : defaultApp;
					
			String fileName = ResourcePaths.stripAppSegment(path);
			// Two lookups are needed here: the app's map first, then the category map inside it.
			return  ((HashMap)((HashMap)values.get(appName)).get(category)).get(fileName);			
		} catch (Exception e) {
			return null;				
		}		
	}

	/**
	 * Looks up a cached style; an app named in the path takes
	 * precedence over the given default app.
	 */
	public GnStyle getStyle(String defaultApp, String path) {
		try{
				String appName = ResourcePaths.getMiddleSegment(path)!=null 
						?ResourcePaths.getMiddleSegment(path) : defaultApp;
						
				String fileName = ResourcePaths.stripAppSegment(path);
				
				// Prefixing style!
				if(!fileName.startsWith(ResourcePaths.STYLE_PREFIX)){
					fileName=ResourcePaths.STYLE_PREFIX+fileName;
				}
				return (GnStyle)((HashMap)styles.get(appName)).get(fileName);
		}catch(Exception e){
			return null;
		}
	}

	public HashMap getStyleMap(String appName) {
		// Returns the stored inner map itself, so changes to it change the cache. The result is
		// null for an app with no styles.
		return (HashMap)styles.get(appName);
	}
	
	public void putDrawable(String defaultApp, String path, GnDrawable value) {
		String middle = ResourcePaths.getMiddleSegment(path);
		String appName = middle != null ? middle : defaultApp;
				
		String filename = ResourcePaths.stripAppSegment(path);
		// The first drawable put for an app creates that app's map.
		if (((HashMap)drawables.get(appName))==null) {
			HashMap  map = new HashMap();			
			drawables.put(appName, map);
		}
		((HashMap)drawables.get(appName)).put(filename, value);
	}

	public void putValue(String defaultApp, String category, String path, Object value) {
		// A String value equal to its own path is not cached, for example putValue(app, "string",
		// "x", "x").
		if ((value instanceof String) && value.equals(path)) {
			return; // strings whose value is the path itself are not cached
		}
		
		String middle = ResourcePaths.getMiddleSegment(path);
		String appName = middle != null ? middle : defaultApp;
				
		String filename = ResourcePaths.stripAppSegment(path);
		// Creates the app map and then the category map as needed, so the final put always has a
		// map to write into.
		if (((HashMap)values.get(appName))==null) {
			HashMap  map = new HashMap();
			if (values.get(appName)==null) {
				values.put(appName, map);
			}			
		}
		if (((HashMap)((HashMap)values.get(appName)).get(category))==null) {
			HashMap  map = new HashMap();
			if (((HashMap)values.get(appName)).get(category)==null) {
				((HashMap)values.get(appName)).put(category, map);
			}			
		}
		((HashMap)((HashMap)values.get(appName)).get(category)).put(filename, value);
	}

	public void putStyle(String defaultApp, String path, GnStyle value) {
		String middle = ResourcePaths.getMiddleSegment(path);
		String appName = middle != null ? middle : defaultApp;
				
		String filename = ResourcePaths.stripAppSegment(path);

		if (((HashMap)styles.get(appName))==null) {
			HashMap  map = new HashMap();
			styles.put(appName, map);
		}
		((HashMap)styles.get(appName)).put(filename, value);
	}
}
