/*
 * Resolves resource references for an app. It first checks a shared ResourceCache keyed by app id,
 * then searches that app's files, then falls back to the "$defaultApp" files, and caches what it
 * finds. Drawables go through a density lookup and rescaling. Strings and arrays go through a
 * fixed chain of language-specific and default values files, and layouts through the layout and
 * control folders. Methods without an ObrolioApp parameter take the current app from
 * ObrolioLauncherApplication. String values that contain further string references are expanded
 * recursively.
 */
package app.resources.cache;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.GnDrawable;
import com.obrolio.entities.GnStyle;
import com.obrolio.storage.StorageManager;

import app.log.AppLogger;
import app.storage.AppDirectories;
import app.storage.FileHelper;
import app.storage.StorageFolder;
import app.util2.BitmapUtils;
import app.util2.DeviceInfo;
import app.util2.FileUtils2;
import app.util2.XmlResourceParser;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.InputSource;

public class ResourceManager2 implements ResourceApi {



	ResourceManager resourceManager;

	public ResourceManager2(ResourceManager resourceManager) {

		this.resourceManager=resourceManager;

	}

	private static String TAG = "ResourceManager2";

	static Pattern PLACEHOLDER_PATTERN = Pattern.compile("@string\\/\\w+");


	@Override
	public GnDrawable getNinePatchDrawable(String resourcePath){
		// Nine-patch lookup for the running app; loadNinePatch holds the cache and fallback rules.
		ObrolioApp app = ObrolioLauncherApplication.getInstance().getObrolioApp();
		return loadNinePatch(app, resourcePath);
	}

	/**
	 * Returns a bitmap drawable for resourcePath by trying the cache, then the app's drawable
	 * files, then the same lookup for "$defaultApp". A found bitmap may be scaled twice: once when
	 * it was attributed to another density bucket than the device's, and again when the density
	 * stored in StorageManager differs from the device's. Results are cached under the app id
	 * passed in, so a default-app result is cached by the recursive call under "$defaultApp", not
	 * under the caller's id.
	 */
	@Override
	public GnDrawable loadDrawable(ObrolioApp app, String resourcePath){
		long start = System.currentTimeMillis();
		// Checked before app.getAppId(), so a null path returns null even when app is null.
		if (resourcePath == null)	return null;
		String appId=app.getAppId();

		BitmapDrawable bitmapdrawable;
		// An entry counts as a hit when it holds either a bitmap or a nine-patch drawable. A
		// nine-patch cached by loadNinePatch for the same app and path is therefore returned here
		// as well.
		GnDrawable drawable = ResourceCache.getInstance().getDrawable(appId,resourcePath);
		if(drawable != null && (drawable.getDrawable() != null || drawable.getNinePatchDrawable() != null)){
			// Elapsed time is logged in seconds; for example, 250 ms logs 0.25.
			AppLogger.log(AppLogger.LogGroup.SPEED,TAG,"signup_parseSuccessLoadXmlLayoutResourceDataCached END: "+(System.currentTimeMillis()-start)/1000.0);
			return drawable;
		}
		// search the directory for an exact drawable match or a drawable in the appropriate resolution

		String name;
		bitmapdrawable = (BitmapDrawable) BitmapUtils
				.createBitmapDrawable(ResourcePaths.findDrawablePath(appId,resourcePath));
		if ((bitmapdrawable == null) || (bitmapdrawable.getBitmap() == null)) {

			// name starts as the device's density name, so when this retry succeeds no density
			// scaling is applied below.
			name = DeviceInfo.getScreenDensityName();
			bitmapdrawable = (BitmapDrawable) BitmapUtils
					.createBitmapDrawable(ResourcePaths.findDrawablePath(appId,resourcePath));
			// The bucket loop runs only when the retry produced no drawable at all. It stops on
			// the iteration after a bitmap has loaded, which leaves name as the bucket whose
			// attempt succeeded.
			if(bitmapdrawable==null)
			for (DeviceInfo.DensityBucket b : DeviceInfo.DensityBucket.values())
				if (!b.equals(ResourceManager.density)) {
					if(bitmapdrawable != null && bitmapdrawable.getBitmap()!=null)
						break;
					name = b.getValue();
					bitmapdrawable = (BitmapDrawable) BitmapUtils
							.createBitmapDrawable(ResourcePaths.findDrawablePath(appId,resourcePath));
				}

			// Scales only when the bitmap was attributed to a different bucket than the device's,
			// using DeviceInfo.getDensityScale for that bucket name.
			if ((bitmapdrawable != null) && ((bitmapdrawable.getBitmap() != null))
					&& !name.equals(DeviceInfo.getScreenDensityName())) {

				float scale = DeviceInfo.getDensityScale(name);
				bitmapdrawable = BitmapUtils.scaleDrawable(scale, bitmapdrawable, resourcePath);

			}

		}

		// A second rescale happens when the density stored in StorageManager differs from the
		// device's bucket. A null densityBucket skips this step.
		DeviceInfo.DensityBucket densityBucket= DeviceInfo.DensityBucket.fromValue(StorageManager.getInstance().screenDensity);
		// Unlike the scaling above, this runs whichever attempt found the bitmap, including the
		// first one.
		if ((bitmapdrawable != null) && ((bitmapdrawable.getBitmap() != null)) && (densityBucket != null)&&
				(!densityBucket.getValue().equals(DeviceInfo.getScreenDensityName()))) {

			float scale = DeviceInfo.getDensityScale(densityBucket.getValue());

				bitmapdrawable = BitmapUtils.scaleDrawable(scale, bitmapdrawable, resourcePath);



		}
		if ((bitmapdrawable != null))
			drawable = new GnDrawable(bitmapdrawable);

		// Only newly loaded drawables are cached, keyed by the caller's app id and the unmodified
		// resourcePath.
		if (bitmapdrawable != null) {
			ResourceCache.getInstance().putDrawable(appId,resourcePath, drawable);
			AppLogger.log(AppLogger.LogGroup.SPEED,TAG,"signup_parseSuccessLoadXmlLayoutResourceDataLoaded END: "+(System.currentTimeMillis()-start)/1000.0);

			return drawable;

		}else{
			AppLogger.log(AppLogger.LogGroup.SPEED,TAG,"signup_parseSuccessLoadXmlLayoutResourceDataNull END: "+(System.currentTimeMillis()-start)/1000.0);

			// The default-app check ends the fallback recursion after one extra level; a miss
			// there returns null.
			if(appId.equals("$defaultApp"))
				return null;

			// Retries the whole lookup, cache included, for "$defaultApp". That call caches under
			// "$defaultApp", so the next call for this app id repeats its own file search before
			// reaching the cached default.
			return this.loadDrawable(new ObrolioApp("$defaultApp"), resourcePath);

		}
	}

	@Override
	public String getDrawablePath(String resourcePath){
		ObrolioApp app=ObrolioLauncherApplication.getInstance().getObrolioApp();
		String appId=app.getAppId();
		return ResourcePaths.findDrawablePath(appId,resourcePath);
	}

	@Override
	public GnStyle getStyle(String style){
		ObrolioApp app =ObrolioLauncherApplication.getInstance().getObrolioApp();
		return findStyle(app,style);
	}

	@Override
	public GnDrawable getDrawable(String resourcePath){
		ObrolioApp app =ObrolioLauncherApplication.getInstance().getObrolioApp();
		return loadDrawable(app,resourcePath);
	}

	/**
	 * Reads the control XML from the current app's control folder. When the file does not exist
	 * there, it reads from the default app's control folder instead. The text comes from
	 * FileHelper.readFile.
	 */
	@Override
	public String loadControlLayout(String controlId) {
		AppDirectories appDirectories = AppDirectories.INSTANCE;
		String xmlLayout = null;

		File xmlLayoutFile = appDirectories.getControlFolder().childFile(controlId);

		if (!xmlLayoutFile.exists()) {
			xmlLayoutFile = appDirectories.getControlFolder(new ObrolioApp("$defaultApp")).childFile(controlId);
		}

		if (xmlLayoutFile != null) {
			xmlLayout = FileHelper.INSTANCE.readFile(xmlLayoutFile);
		} else {
			AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "loadControlLayout(): Layout " + controlId + " not found!");
		}

		return xmlLayout;
	}



	@Override
	public GnStyle findStyle(ObrolioApp app,String styleName){
		String appId=app.getAppId();
		GnStyle style = ResourceCache.getInstance().getStyle(appId,styleName);
		if(style != null)
			return style;

		// Format for style reference is "@style/styleId" for example: "@style/answerEditText"
		// capitalization of the styleId is preserved, it is not converted to lowercase
		String styleId = styleName.substring(styleName.lastIndexOf("/") + 1);

		style = XmlResourceParser.loadStyle(appId,ResourcePaths.getStylesFile(appId,ResourcePaths.ValueSet.VALUES_XX), styleId);

		if (style == null) {

			style = XmlResourceParser.loadStyle(appId,ResourcePaths.getStylesFile(appId,ResourcePaths.ValueSet.VALUES), styleId);
		}

		if (style == null) {
			style = XmlResourceParser.loadStyle("$defaultApp",ResourcePaths.getStylesFile("$defaultApp",ResourcePaths.ValueSet.VALUES_XX), styleId);
			if (style == null) {
				style = XmlResourceParser.loadStyle("$defaultApp",ResourcePaths.getStylesFile("$defaultApp",ResourcePaths.ValueSet.VALUES), styleId);
			}
		}

		if (style != null) {

			ResourceCache.getInstance().putStyle(appId,styleName, style);

		}

		return style;
	}

	/**
	 * Reads a string array by the part of arrayId after its last slash. It tries the app's
	 * language-specific arrays.xml, its default arrays.xml, then both files of "$defaultApp",
	 * moving on whenever the result is null or empty. Unlike getStringArray, it neither reads nor
	 * writes the cache and uses readStringArray rather than readTranslatedStringArray. An empty
	 * array from the last file is returned as it is.
	 */
	@Override
	public String[] findStringArray(String arrayId) {

		if (arrayId == null)
			return null;
		String appId= ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();
		// load from the language specific file (if the app provides it)
		String arrayFileXX = ResourcePaths.getArraysFile(appId,ResourcePaths.ValueSet.VALUES_XX);

		InputSource fileInputStream = FileUtils2.toInputSource(arrayFileXX);

		String[] array = XmlResourceParser.readStringArray(fileInputStream,
				ResourcePaths.getFileName(arrayId));

		if (array == null || array.length == 0) {

			// try to load from the default file
			String fileId = ResourcePaths.getArraysFile(appId,ResourcePaths.ValueSet.VALUES);

			fileInputStream = FileUtils2.toInputSource(fileId);

			array = XmlResourceParser.readStringArray(fileInputStream,
					ResourcePaths.getFileName(arrayId));

			if (array == null || array.length == 0) {

				String arrayFileXX2 = ResourcePaths.getArraysFile("$defaultApp",ResourcePaths.ValueSet.VALUES_XX);

				fileInputStream = FileUtils2.toInputSource(arrayFileXX2);

				array = XmlResourceParser.readStringArray(fileInputStream,
						ResourcePaths.getFileName(arrayId));

				if (array == null || array.length == 0) {

					// try to load from the default file
					String fileId2 = ResourcePaths.getArraysFile("$defaultApp",ResourcePaths.ValueSet.VALUES);

					fileInputStream = FileUtils2.toInputSource(fileId2);

					array = XmlResourceParser.readStringArray(fileInputStream,
							ResourcePaths.getFileName(arrayId));
				}
			}

		}

		return array;

	}

	@Override
	public String loadString(ObrolioApp app,String stringId) {
		long start = System.currentTimeMillis();
		if (app == null) {
			AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "loadString obrolio appId must be provided. Returning null");
			return null;
		}

		if (stringId == null) {
			AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "loadString stringId must be provided. Returning null");
			return null;
		}

		// if it is no resource reference return passed value
		if (!stringId.startsWith(ResourcePaths.STRING_PREFIX))
			return stringId;

		String appId= app.getAppId();

		// if it is a resource reference determine which file from app to parse the string from
		String value = null;

		// get string filename
		String stringFilename = ResourcePaths.getFileName(stringId.trim());

		// check the cache and return if string already resolved and cached before

		String currentLanguage = ObrolioLauncherApplication.getLocaleTag();
		// A hit may be a previously unresolved reference that was cached as its own text, which
		// skips the file search entirely.
		value = (String) ResourceCache.getInstance().getValue(appId,currentLanguage, stringId);

		if (value != null) {
				return value;

		}

		boolean notfound = false;
		// The default app runs the shorter four-file chain, since its own files are the last four
		// steps of the longer chain.
		if(!app.getAppId().equals("$defaultApp")) {
			// load from the language specific file (if the app provides it)
			String fileId = ResourcePaths.getValuesFile(appId,ResourcePaths.ValueSet.VALUES_XX,ResourcePaths.ValueFile.STRINGS);

			InputSource fileInputStream = FileUtils2.toInputSource(fileId);
			value = XmlResourceParser.readStringResource(fileInputStream, stringFilename);
			if (value == null || value.isEmpty()) {
				// try to load from language specific constants file (if there is any)
				fileId = ResourcePaths.getValuesFile(appId,ResourcePaths.ValueSet.VALUES_XX, ResourcePaths.ValueFile.CONSTANTS);
				fileInputStream = FileUtils2.toInputSource(fileId);
				value = XmlResourceParser.readStringResource(fileInputStream, stringFilename);
				if (value == null || value.isEmpty()) {
					// try to load from default strings file
					fileId = ResourcePaths.getValuesFile(appId,ResourcePaths.ValueSet.VALUES, ResourcePaths.ValueFile.STRINGS);
					fileInputStream = FileUtils2.toInputSource(fileId);
					value = XmlResourceParser.readStringResource(fileInputStream, stringFilename);

					if (value == null || value.isEmpty()) {
						// try to load from default constants file
						fileId = ResourcePaths.getValuesFile(appId,ResourcePaths.ValueSet.VALUES, ResourcePaths.ValueFile.CONSTANTS);
						fileInputStream = FileUtils2.toInputSource(fileId);
						value = XmlResourceParser.readStringResource(fileInputStream, stringFilename);

						if (value == null || value.isEmpty()) {
							// try the language specific strings file of the default app
							fileId = ResourcePaths.getValuesFile("$defaultApp",ResourcePaths.ValueSet.VALUES_XX, ResourcePaths.ValueFile.STRINGS);
							fileInputStream = FileUtils2.toInputSource(fileId);
							value = XmlResourceParser.readStringResource(fileInputStream, stringFilename);

							if (value == null || value.isEmpty()) {
								// try the language specific constants file of the default app
								fileId = ResourcePaths.getValuesFile("$defaultApp",ResourcePaths.ValueSet.VALUES_XX, ResourcePaths.ValueFile.CONSTANTS);
								fileInputStream = FileUtils2.toInputSource(fileId);
								value = XmlResourceParser.readStringResource(fileInputStream, stringFilename);

								if (value == null || value.isEmpty()) {
									// try the default strings file of the default app
									fileId = ResourcePaths.getValuesFile("$defaultApp",ResourcePaths.ValueSet.VALUES, ResourcePaths.ValueFile.STRINGS);
									fileInputStream = FileUtils2.toInputSource(fileId);
									value = XmlResourceParser.readStringResource(fileInputStream, stringFilename);

									if (value == null || value.isEmpty()) {
										// try the default constants file of the default app
										fileId = ResourcePaths.getValuesFile("$defaultApp",ResourcePaths.ValueSet.VALUES, ResourcePaths.ValueFile.CONSTANTS);
										fileInputStream = FileUtils2.toInputSource(fileId);
										value = XmlResourceParser.readStringResource(fileInputStream, stringFilename);

										if (value == null || value.isEmpty()) {
											notfound= true;
										}
									}
								}
							}
						}
					}
				}
			}

		} else {
			// load from the language specific general file
			String fileId = ResourcePaths.getValuesFile("$defaultApp",ResourcePaths.ValueSet.VALUES_XX,ResourcePaths.ValueFile.STRINGS);

			InputSource fileInputStream = FileUtils2.toInputSource(fileId);
			value = XmlResourceParser.readStringResource(fileInputStream, stringFilename);
			if (value == null || value.isEmpty()) {
				// try to load from language specific constants file (if there is any)
				fileId = ResourcePaths.getValuesFile("$defaultApp",ResourcePaths.ValueSet.VALUES_XX, ResourcePaths.ValueFile.CONSTANTS);
				fileInputStream = FileUtils2.toInputSource(fileId);
				value = XmlResourceParser.readStringResource(fileInputStream, stringFilename);
				if (value == null || value.isEmpty()) {
					// try to load from default strings file
					fileId = ResourcePaths.getValuesFile("$defaultApp",ResourcePaths.ValueSet.VALUES, ResourcePaths.ValueFile.STRINGS);
					fileInputStream = FileUtils2.toInputSource(fileId);
					value = XmlResourceParser.readStringResource(fileInputStream, stringFilename);
					if (value == null || value.isEmpty()) {
						// try to load from default constants file
						fileId = ResourcePaths.getValuesFile("$defaultApp",ResourcePaths.ValueSet.VALUES, ResourcePaths.ValueFile.CONSTANTS);
						fileInputStream = FileUtils2.toInputSource(fileId);
						value = XmlResourceParser.readStringResource(fileInputStream, stringFilename);

						if (value == null || value.isEmpty())
							notfound= true;
					}
				}
			}
		}

		// A missing string resolves to the reference itself, so "@string/unknown" returns
		// "@string/unknown", and that result is cached too.
		if (notfound) {
			value = stringId;
		}



		// Each embedded reference is resolved by a recursive loadString with the same app and then
		// replaced everywhere in value. For example, "Hello @string/target", where target resolves
		// to "World", becomes "Hello World". The matcher keeps scanning the original text, because
		// reassigning value does not reset it.
		if (!notfound) {
			// check to see if any references to other strings are being made
			Matcher m = PLACEHOLDER_PATTERN.matcher(value);

			while (m.find()) {

				String templateString = m.group(0);
				String templateData = loadString(app,templateString);

				value = value.replace(m.group(0), templateData);

			}

		}

		// value is non-null here on every path that reaches this point, so resolved and unresolved
		// references alike are cached for the locale tag.
		if (value != null){
			ResourceCache.getInstance().putValue(appId,ObrolioLauncherApplication.getLocaleTag(), stringId, value);}

		AppLogger.log(AppLogger.LogGroup.PARSING, TAG, "loadString(): " + stringId + " - " + (System.currentTimeMillis()-start));

		return value;

	}


	/**
	 * Resolves through findDrawablePath for the current app, with no default-app fallback. When no
	 * file matches, path is null and the File constructor throws NullPointerException.
	 */
	@Override
	public File getResourceFile(String relativePath) {
		ObrolioApp obrolioApp = ObrolioLauncherApplication.getInstance().getObrolioApp();
		String appId=obrolioApp.getAppId();
		String path=ResourcePaths.findDrawablePath(appId,relativePath);
		return new File(path);
	}

	/**
	 * Cached counterpart of findStringArray that reads with readTranslatedStringArray and shares
	 * the value cache used by loadString. A cached empty array counts as a miss and triggers a
	 * fresh file search. Any non-null result, including an empty one, is cached under the app id,
	 * locale tag and arrayId.
	 */
	@Override
	public String[] getStringArray(String arrayId) {

		if (arrayId == null)
			return null;

		ObrolioApp app = ObrolioLauncherApplication.getInstance().getObrolioApp();
		String appId=app.getAppId();
		String currentLanguage = ObrolioLauncherApplication.getLocaleTag();
		String[] value = (String[]) ResourceCache.getInstance().getValue(appId,currentLanguage, arrayId);

		if(value!=null && value.length > 0)
			return value;

		// load from the language specific file (if the app provides it)
		String arrayFileXX = ResourcePaths.getArraysFile(appId,ResourcePaths.ValueSet.VALUES_XX);

		InputSource fileInputStream = FileUtils2.toInputSource(arrayFileXX);

		String[] array = XmlResourceParser.readTranslatedStringArray(fileInputStream,
				ResourcePaths.getFileName(arrayId));

		if (array == null || array.length == 0) {

			// try to load from the default file
			String fileId = ResourcePaths.getArraysFile(appId,ResourcePaths.ValueSet.VALUES);

			fileInputStream = FileUtils2.toInputSource(fileId);

			array = XmlResourceParser.readTranslatedStringArray(fileInputStream,
					ResourcePaths.getFileName(arrayId));

			if (array == null || array.length == 0) {
				String arrayFileXX2 = ResourcePaths.getArraysFile("$defaultApp",ResourcePaths.ValueSet.VALUES_XX);

				fileInputStream = FileUtils2.toInputSource(arrayFileXX2);

				array = XmlResourceParser.readTranslatedStringArray(fileInputStream,
						ResourcePaths.getFileName(arrayId));

				if (array == null || array.length == 0) {

					// try to load from the default file
					String fileId2 = ResourcePaths.getArraysFile("$defaultApp",ResourcePaths.ValueSet.VALUES);

					fileInputStream = FileUtils2.toInputSource(fileId2);

					array = XmlResourceParser.readTranslatedStringArray(fileInputStream,
							ResourcePaths.getFileName(arrayId));
				}

			}
		}

		if(array!=null)
			ResourceCache.getInstance().putValue(appId,ObrolioLauncherApplication.getLocaleTag(), arrayId, array);

		return array;
	}

	/**
	 * Looks for the trimmed layoutId in four folders in order: the current app's layout folder,
	 * its control folder, then the layout and control folders of "$defaultApp". A null layoutId
	 * throws NullPointerException at trim().
	 */
	@Override
	public String loadLayout(String layoutId) {
		String xmlLayout = null;

		File xmlLayoutFile = null;

		AppDirectories appDirectories = AppDirectories.INSTANCE;
		StorageFolder layoutFolder = appDirectories.getLayoutFolder();

		xmlLayoutFile = layoutFolder.childFile(layoutId.trim());

		if (!xmlLayoutFile.exists()) {
			xmlLayoutFile = appDirectories.getControlFolder().childFile(layoutId.trim());
			if (!xmlLayoutFile.exists()) {
				xmlLayoutFile = appDirectories.getLayoutFolder(new ObrolioApp("$defaultApp")).childFile(layoutId.trim());
				if (!xmlLayoutFile.exists()) {
					xmlLayoutFile = appDirectories.getControlFolder(new ObrolioApp("$defaultApp")).childFile(layoutId.trim());
				}
			}
		}


		if (xmlLayoutFile != null) {
			xmlLayout = FileHelper.INSTANCE.readFile(xmlLayoutFile);

		} else {
			AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "loadLayout(): Layout " + layoutId + " not found!");
		}

		return xmlLayout;
	}

	/**
	 * Loads a nine-patch drawable through BitmapUtils.loadScreenSizedBitmap and
	 * toNinePatchDrawable, first from the app's files and then from "$defaultApp". Only a cache
	 * entry holding a nine-patch counts as a hit, so an entry stored by loadDrawable is reloaded
	 * here and then overwritten. Unlike loadDrawable, a default-app result is cached under the
	 * caller's app id.
	 */
	public GnDrawable loadNinePatch(ObrolioApp app,String resourcePath) {
		long start = System.currentTimeMillis();
		if (resourcePath == null)
			return null;

		NinePatchDrawable ninepatchdrawable = null;
		String appId=app.getAppId();
		GnDrawable drawable = ResourceCache.getInstance().getDrawable(appId,resourcePath);
		if(drawable != null && drawable.getNinePatchDrawable() != null){
			AppLogger.log(AppLogger.LogGroup.SPEED,TAG,"signup_parseSuccessLoadXmlLayoutResourceDataNineCached END: "+(System.currentTimeMillis()-start)/1000.0);
			return drawable;
		}

		Bitmap bitmap = null;

		bitmap = BitmapUtils.loadScreenSizedBitmap(ResourcePaths.findDrawablePath(appId, resourcePath));
		ninepatchdrawable = BitmapUtils.toNinePatchDrawable(bitmap);

		// if there was no resource in the selected app
		// look up the default resource
		if (ninepatchdrawable == null) {
			bitmap = BitmapUtils.loadScreenSizedBitmap(ResourcePaths.findDrawablePath("$defaultApp", resourcePath));
			ninepatchdrawable = BitmapUtils.toNinePatchDrawable(bitmap);
		}

		if (ninepatchdrawable == null) {
			AppLogger.log(AppLogger.LogGroup.SPEED,TAG,"signup_parseSuccessLoadXmlLayoutResourceDataNineNull1 END: "+(System.currentTimeMillis()-start)/1000.0);
			return null;
		}else {

			drawable = new GnDrawable(ninepatchdrawable);

			ResourceCache.getInstance().putDrawable(appId,resourcePath, drawable);
			AppLogger.log(AppLogger.LogGroup.SPEED,TAG,"signup_parseSuccessLoadXmlLayoutResourceDataNineLoaded END: "+(System.currentTimeMillis()-start)/1000.0);
			return drawable;
		}
	}




}
