/*
 * Acts as a singleton resource API that forwards every ResourceApi call to a delegate. It also
 * holds process-wide static settings for language, density and theme. The constructor chooses the
 * delegate, and mode is copied from defaultMode just before the comparison, so the shown code
 * always picks a ResourceManager2 that is given this manager. The two helper methods rely on the
 * application singleton for the locale tag and the current app.
 */
package app.resources.cache;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.GnDrawable;
import com.obrolio.entities.GnStyle;

import java.io.File;

public class ResourceManager implements ResourceApi {
	
	public static enum Language {ENGLISH("en"), GERMAN("de"), SPANISH("es"), 
						/**
						 * ARABIC uses the code "eg", the same tag that isArabic checks.
						 */
						FRENCH("fr"), ITALIAN("it"), ARABIC("eg"), 
						POLISH("pl"), TURKISH("tr"), GREEK("gr"), 
						BULGARIAN("bg"), HUNGARIAN("hu");
                    
                   private final String code;
                   private Language(String code) {
                   	this.code = code;
                   }
                   public String getCode() {
                   	return this.code;
                   }
                   /**
                    * "default" maps to ENGLISH, and any code not in the table returns null. A null
                    * code throws a NullPointerException on the first comparison.
                    */
                   public static Language fromCode(String code) {
                	   if(code.equals("default")){
                		   return ENGLISH;
                	   }
                   	for (Language language : Language.values()) {
                   		if (language.getCode().equals(code)) {
                   			return language;
                   		}
                   	}
                   	return null;
                   }
	};
	/**
	 * These static defaults are shared by all callers and can be reassigned at any time.
	 */
	public static Language language = Language.ENGLISH;
	
	public static String density = "hdpi";
	public static String theme = "default$Theme";
	
	ResourceApi delegate;
	public static int defaultMode;
	/**
	 * Copied from defaultMode when the single instance is built, so later changes to defaultMode
	 * do not reach the existing instance.
	 */
	private int mode = defaultMode;
	private static ResourceManager instance;
	
	private ResourceManager(){
		selectDelegate();
	}

	public static ResourceManager getInstance(){
		if(instance==null){
			instance=new ResourceManager();
		}
		return instance;
	}
	
	private void selectDelegate(){
		if(mode==defaultMode){
			delegate=new ResourceManager2(this);
		}
	}


	@Override
	public GnDrawable getNinePatchDrawable(String name) {
		return delegate.getNinePatchDrawable(name);
	}

	@Override
	public GnDrawable loadDrawable(ObrolioApp app, String name) {
		return delegate.loadDrawable(app, name);
	}
	
	@Override
	public String getDrawablePath(String name){
		return delegate.getDrawablePath(name);
	}

	@Override
	public GnStyle getStyle(String name) {
		return delegate.getStyle(name);
	}

	@Override
	public GnDrawable getDrawable(String name) {
		return delegate.getDrawable(name);
	}

    @Override
    public String loadControlLayout(String name) {
            return delegate.loadControlLayout(name);
    }

	@Override
	public GnStyle findStyle(ObrolioApp app, String name) {
		return delegate.findStyle(app, name);
	}

	@Override
	public String[] findStringArray(String name) {
		return delegate.findStringArray(name);
	}

	@Override
	public String loadString(ObrolioApp app, String name) {
		return delegate.loadString(app, name);
	}

	@Override
	public File getResourceFile(String name) {
		return delegate.getResourceFile(name);
	}

	@Override
	public String[] getStringArray(String name) {
		return delegate.getStringArray(name);
	}

	@Override
	public String loadLayout(String name) {
		return delegate.loadLayout(name);
	}
	
	public boolean isArabic(){
		// A null locale tag would throw here, because equals is called on the tag.
		return (ObrolioLauncherApplication.getLocaleTag().equals("eg"));
	}

	/** 
	 * Loads a string resource for the current app.
	 */
	public String getStringForApp(String name){
		// Resolves the current app from the application singleton each time it is called, then
		// loads the string through the delegate.
		return loadString(ObrolioLauncherApplication.getInstance().getObrolioApp(), name);
	}
	
}
