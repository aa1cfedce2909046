/*
 * Turns resource references and ids into file paths in the app storage tree and holds the
 * reference prefixes. Values files (strings, constants, arrays and styles) are picked by value
 * set. VALUES_XX uses the current locale tag, passed as null when it equals the German code;
 * VALUES uses ResourceManager.language, except for styles, which pass null. Drawables are found by
 * density folder and then by scanning every drawable folder. Path lookups return null when no
 * existing file matches.
 */
package app.resources.cache;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.storage.StorageManager;

import app.storage.AppDirectories;
import app.storage.StorageFolder;
import app.util2.DeviceInfo;
import app.util2.PreferenceUtils;
import app.util2.StringHelper;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public abstract class ResourcePaths {


	/**
	 * Returns the text between the first and last slash, so "a/b/c.png" gives "b" and
	 * "a/b/c/d.png" gives "b/c". With one slash or none, both indexes are equal and null is
	 * returned.
	 */
	public static String getMiddleSegment(String path) {
		int cidx1 = path.indexOf("/");
		int cidx2 = path.lastIndexOf("/");

		if (cidx2 == cidx1)
			return null;

		return path.substring(cidx1 + 1, cidx2);
	}

	/**
	 * Returns the absolute path of arrays.xml in the chosen values folder, or null when that file
	 * does not exist.
	 */
	public static String getArraysFile(String appId, ValueSet valueSetName) {
		String langCode = ObrolioLauncherApplication.getLocaleTag();

		// default language code
		if (langCode.equals(ResourceManager.Language.GERMAN.getCode())) {
			langCode = null;
		}

		switch (valueSetName) {
		case VALUES_XX:
			StorageFolder language = AppDirectories.INSTANCE.getValuesFolder(new ObrolioApp(appId), langCode);
			File array = language.childFile("arrays.xml");
			if (array.exists())
				return array.getAbsolutePath();
			break;
		case VALUES:
			StorageFolder default_top = AppDirectories.INSTANCE.getValuesFolder(new ObrolioApp(appId), ResourceManager.language.getCode());
			File array2 = default_top.childFile("arrays.xml");
			if (array2.exists())
				return array2.getAbsolutePath();
			break;
		default:
			break;
		}

		return null;
	}

	/**
	 * Searches three places in order. First the drawable folder for the resolved density, then the
	 * folder chosen again with HDPI when StorageManager holds no density, then every app-folder
	 * child whose name starts with "drawable", in listChildNames order. The candidate file name is
	 * the part of resourcePath after its last slash plus the suffix returned by
	 * findMatchingFolder.
	 */
	public static String findDrawablePath(String appId, String resourcePath) {
		AppDirectories appDirectories = AppDirectories.INSTANCE;
		StorageFolder drawables = appDirectories.getDrawableFolder(new ObrolioApp(appId), resolveDensity(StorageManager.getInstance().screenDensity));
		String suff = findMatchingFolder(drawables.getPath(),ResourcePaths.getFileName(resourcePath));
		File file = drawables.childFile(ResourcePaths.getFileName(resourcePath)+suff);
		if(file.exists())
			return file.getAbsolutePath();
		drawables = appDirectories.getDrawableFolder(new ObrolioApp(appId), StorageManager.getInstance().screenDensity==null? DeviceInfo.DensityBucket.HDPI:resolveDensity(StorageManager.getInstance().screenDensity));
				suff = findMatchingFolder(drawables.getPath(),ResourcePaths.getFileName(resourcePath));
				file = drawables.childFile(ResourcePaths.getFileName(resourcePath)+suff);
				if(file.exists())
					return file.getAbsolutePath();

				for(String name : appDirectories.getAppFolder(new ObrolioApp(appId)).listChildNames()){
					if(name.startsWith("drawable")){
						drawables=appDirectories.getAppFolder(new ObrolioApp(appId)).childFolder(name);
						suff = findMatchingFolder(drawables.getPath(),ResourcePaths.getFileName(resourcePath));
						file = drawables.childFile(ResourcePaths.getFileName(resourcePath)+suff);
						if(file.exists())
							return file.getAbsolutePath();
					}
				}
		return null;

	}
	/**
	 * A path that listFiles cannot list makes it return null, which gives an empty list.
	 */
	private static ArrayList listFileNames(String path) {
		ArrayList list = new ArrayList();
		File[] files = new File(path).listFiles();
		if(files!=null) {
			for (int i = 0; i < files.length; i++) {

				list.add(files[i].getName());
			}
		}
		return list;
	}

	/**
	 * VALUES_XX selects the locale-specific values folder, and VALUES selects the one for
	 * ResourceManager.language, or the null-language folder for styles.
	 */
	public enum ValueSet {
		VALUES_XX, VALUES
	}

	public enum ValueFile {
		STRINGS("strings.xml"), CONSTANTS("string_constants.xml");

		public final String fileName;

		ValueFile(String fileName) {
			this.fileName = fileName;
		}

		public String getFileName() {
			return fileName;
		}

	}

	/**
	 * Uses StorageManager's screenDensity when it is non-null and non-empty, mapped through
	 * DensityBucket.fromValue; otherwise it uses the device's own bucket.
	 */
	private static DeviceInfo.DensityBucket resolveDensity(String density) {

		if (StorageManager.getInstance().screenDensity != null
				&& !StorageManager.getInstance().screenDensity.equals(""))
			return DeviceInfo.DensityBucket.fromValue(StorageManager.getInstance().screenDensity);

		return DeviceInfo.getScreenDensityBucket();
	}



	public static String getFileName(String path) {
		String fileName = null;
		int lastSlash = path.lastIndexOf("/");
		if (lastSlash != -1)
			fileName = path.substring(lastSlash + 1);
		return fileName;
	}

	// library supported reference types
	public static String STRING_PREFIX = "@string/";
	public static String ARRAY_PREFIX = "@array/";
	public static String DRAWABLE_PREFIX = "@drawable/";

	public static String ID_PREFIX = "@+id/";
	public static String LAYOUT_PREFIX = "@layout/";
	public static String ASSETS_PREFIX = "@assets/";
	public static String STYLE_PREFIX = "@style/";
	public static String VIEW_PREFIX = "@view/";
	public static String VARIABLE_PREFIX = "@variable/";
	public static String EXTERNAL_TABLE_PREFIX = "@externalTable/";

	
	
	/**
	 * Same folder choice as getArraysFile, applied to the strings or constants file name; returns
	 * an absolute path or null.
	 */
	public static String getValuesFile(String appId, ValueSet valueSetName, ValueFile valueFileName) {

		String language=null;
		String longLanguageCode = ObrolioLauncherApplication.getLocaleTag();
		
		if (longLanguageCode.equals(ResourceManager.Language.GERMAN.getCode())) {
			language = null;
		} else {
			language = longLanguageCode;
		}

		switch (valueSetName) {

		case VALUES_XX: {

			StorageFolder lang2 = AppDirectories.INSTANCE.getValuesFolder(new ObrolioApp(appId), language);
			File e = lang2.childFile(valueFileName.getFileName());

			if (e.exists())
				return e.getAbsolutePath();

			break;

		}

		case VALUES: {
			StorageFolder langDefaul = AppDirectories.INSTANCE.getValuesFolder(new ObrolioApp(appId), ResourceManager.language.getCode());
			File e = langDefaul.childFile(valueFileName.getFileName());
			if (e.exists())
				return e.getAbsolutePath();

			break;
		}

		}
		return null;
	}

	/**
	 * Returns a File instead of a path, and VALUES here passes a null language rather than
	 * ResourceManager.language.
	 */
	public static File getStylesFile(String appId, ValueSet valueSetName) {

		String language=null;
		String longLanguageCode = ObrolioLauncherApplication.getLocaleTag();
		
		if (longLanguageCode.equals(ResourceManager.Language.GERMAN.getCode())) {
			language = null;
		} else {
			language = longLanguageCode;
		}

		switch (valueSetName) {
			case VALUES_XX: {

				StorageFolder lang2 = AppDirectories.INSTANCE.getValuesFolder(new ObrolioApp(appId), language);
				File e = lang2.childFile("styles.xml");

				if (e.exists())
					return e;

				break;

			}

			case VALUES: {
				StorageFolder langDefaul = AppDirectories.INSTANCE.getValuesFolder(new ObrolioApp(appId), null);
				File e = langDefaul.childFile("styles.xml");
				if (e.exists())
					return e;

				break;
			}
		}

		return null;
	}

	/**
	 * Reads the locale from the PREF_KEY_LOCALE preference, defaulting to
	 * ResourceManager.language, rather than from the launcher's locale tag. Returns true when the
	 * matching values folder exists.
	 */
	public static boolean hasLocaleFile(String appId) {

		String language=null;
		String longLanguageCode = PreferenceUtils.getString("PREF_KEY_LOCALE", ResourceManager.language.getCode());

		if (longLanguageCode.equals(ResourceManager.Language.GERMAN.getCode())) {
			language = null;
		} else {
			language = longLanguageCode;
		}

		 return  AppDirectories.INSTANCE.getValuesFolder(new ObrolioApp(appId), language).exists();

	}

	/**
	 * A null path throws NullPointerException, and only the ten listed prefixes count as
	 * references.
	 */
	public static boolean isResourceReference(String path) {
		// check whether the path is a library supported reference
		if ((path.startsWith(STRING_PREFIX)) || (path.startsWith(ARRAY_PREFIX)) || (path.startsWith(DRAWABLE_PREFIX))
				|| (path.startsWith(ID_PREFIX)) || (path.startsWith(LAYOUT_PREFIX)) || (path.startsWith(ASSETS_PREFIX))
				|| (path.startsWith(STYLE_PREFIX)) || (path.startsWith(VIEW_PREFIX))
				|| (path.startsWith(EXTERNAL_TABLE_PREFIX)) || path.startsWith(VARIABLE_PREFIX))
			return true;

		return false;
	}

	public static String getAppIdFromPath(String path) {
		int cidx1 = path.indexOf("/");
		int cidx2 = path.lastIndexOf("/");

		if (StringUtils.countMatches(path, "/") != 2)
			return ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();

		return path.substring(cidx1 + 1, cidx2);
	}

	public static String stripAppSegment(String imagePath) {
		int cidx1 = imagePath.indexOf("/");
		int cidx2 = imagePath.lastIndexOf("/");

		if (cidx2 == cidx1)
			return imagePath;

		StringBuilder sb = new StringBuilder();
		sb.append(imagePath.substring(0, cidx1));
		sb.append(imagePath.substring(cidx2, imagePath.length()));

		return sb.toString();
	}

	/**
	 * Splits each entry name around its last dot with StringHelper. The first entry whose
	 * substringAroundLast part equals name returns its substringAroundLastExt part, which
	 * findDrawablePath appends to the name. Returns null when no entry matches.
	 */
	private static String findMatchingFolder(String path, String name) {

		for (String s : (ArrayList<String>) listFileNames(path)) {
			String filename = StringHelper.substringAroundLast(".",
					StringHelper.enabled, s);
			String folder=StringHelper.substringAroundLastExt(".",
					StringHelper.verbose, s,true);

			if (filename != null && filename.equals(name))
				return  folder;


		}

		return null;
	}
}
