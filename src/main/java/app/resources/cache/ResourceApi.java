/*
 * Declares the lookups for drawables, drawable paths, styles, strings, string arrays, layouts and
 * resource files, each keyed by a reference path or id. Only loadDrawable, findStyle and
 * loadString take the app to resolve against as a parameter.
 */
package app.resources.cache;

import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.GnDrawable;
import com.obrolio.entities.GnStyle;

import java.io.File;

/**
 * Resource lookup by reference path. Methods that take no ObrolioApp resolve against the currently
 * running app.
 */
public interface ResourceApi {
	GnDrawable getNinePatchDrawable(String resourcePath);

	GnDrawable loadDrawable(ObrolioApp obrolioApp, String resourcePath);



	String getDrawablePath(String resourcePath);

	GnStyle getStyle(String style);

	GnDrawable getDrawable(String resourcePath);



	String loadControlLayout(String controlId);



	GnStyle findStyle(ObrolioApp app, String styleName);

	String[] findStringArray(String arrayId);

	String loadString(ObrolioApp app, String stringId);

	File getResourceFile(String relativePath);

	String[] getStringArray(String arrayId);

	String loadLayout(String layoutId);
}
