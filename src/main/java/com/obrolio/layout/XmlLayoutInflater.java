/*
 * Builds Android view trees at runtime from layout XML strings, creating widgets and layout params
 * by reflection instead of from compiled resources. inflateHierarchy and inflateFromString strip
 * comments, load the parser and call parseViewTree. parseViewTree pulls tag events, has createView
 * build each element, and attaches it to the ViewGroup on top of a stack. createView instantiates
 * the class, copies attributes into the view's tag map, applies them through ViewAttributeApplier,
 * then sets layout params and binds styles and events. Ids come from a name table and a shared
 * counter. Results sit in instance fields until publishToActivity hands them to a LayoutActivity
 * and ViewCache.
 */
package com.obrolio.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.actions.ActionRunner;
import app.actions.WidgetActions;
import app.log.AppLogger;
import app.log.ToastManager;
import app.resources.cache.ResourceManager;
import app.storage.AppDirectories;
import app.storage.FileHelper;
import app.util2.DialogManager;
import app.util2.PreferenceUtils;
import app.util2.StringHelper;
import app.util2.BitmapUtils;
import app.util2.ViewUtils2;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.GnDrawable;
import com.obrolio.entities.GnStyle;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnBankDetails;
import com.obrolio.widgets.GnCaptureSignatureEmbedded;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnListView;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * An instance keeps per-parse state in fields (stack, id lists, abort flag, layout name), so it
 * handles one inflate at a time; the static maps and caches are shared by every instance.
 */
public class XmlLayoutInflater
{
	/**
	 * Maps an XML attribute name to a target member name in element 0. shouldSetField reads only
	 * element 0, to force a match when a public field has exactly that name.
	 */
	static Map<String, String[]> attributeSetters = new HashMap<String, String[]>();

	static
	{
		// Margin attributes name the public leftMargin/rightMargin/topMargin/bottomMargin fields
		// of margin layout params, because "MARGINLEFT" does not contain "LEFTMARGIN" and the
		// substring test in setFieldAttribute would miss them.
		attributeSetters.put("android:layout_marginLeft", new String[] { "leftMargin" });
		attributeSetters.put("android:layout_marginRight", new String[] { "rightMargin" });
		attributeSetters.put("android:layout_marginTop", new String[] { "topMargin" });
		attributeSetters.put("android:layout_marginBottom", new String[] { "bottomMargin" });
		attributeSetters.put("android:background", new String[] { "setBackgroundColor" });

		// typeface and textStyle share one setter name; the second element tells the two apart.
		attributeSetters.put("android:typeface", new String[] { "setTypeface", "0" });
		attributeSetters.put("android:textStyle", new String[] { "setTypeface", "1" });

		// The second element is the argument position in setPadding(left, top, right, bottom).
		attributeSetters.put("android:paddingLeft", new String[] { "setPadding", "0" });
		attributeSetters.put("android:paddingTop", new String[] { "setPadding", "1" });
		attributeSetters.put("android:paddingRight", new String[] { "setPadding", "2" });
		attributeSetters.put("android:paddingBottom", new String[] { "setPadding", "3" });

		attributeSetters.put("android:checkedButton", new String[] { "check" });
		attributeSetters.put("android:layout_toRightOf", new String[] { "addRule" });
		attributeSetters.put("android:src", new String[] { "setImageDrawable" });

		attributeSetters.put("android:shrinkColumns", new String[] { "setShrinkAllColumns", "0" });
		attributeSetters.put("android:stretchColumns", new String[] { "setStretchAllColumns", "0" });
		attributeSetters.put("android:autoLink", new String[] { "setAutoLinkMask", "0" });
		attributeSetters.put("android:textColorLink", new String[] { "setLinkTextColor", "0" });
		attributeSetters.put("android:textColorHighlight", new String[] { "setHighlightColor", "0" });
		attributeSetters.put("android:isScrollContainer", new String[]
			{ "setScrollContainer" });
	}

	/**
	 * Attribute name prefixes that applyAttribute reports as handled without applying them;
	 * android:layout_ is among them because layout attributes go to the layout params in
	 * applyLayoutParams instead. The constructor fills the list once.
	 */
	static ArrayList<String> skippedAttributePrefixes = new ArrayList<String>();

	/**
	 * Linear prefix scan that stops at the first match; an empty list gives false for every name.
	 */
	private synchronized boolean isSkippedAttribute(String attName)
	{
		boolean match = false;
		for (String prefix : skippedAttributePrefixes)
		{
			if (attName.startsWith(prefix))
			{
				match = true;
				break;
			}
		}

		return match;
	}

	/**
	 * Shows the restart dialog naming class, attribute and value; applyAttributesToView posts it
	 * to the main looper for each attribute that no setter accepted.
	 */
	private static void reportMethodNotFound(View parentView, final String attName, final String attValue)
	{
		 DialogManager.INSTANCE.showDialogWithRestart(DialogManager.DialogType.ERROR, null,
		 "METHOD NOT FOUND: " + parentView.getClass().getName() + "." + attName + ": " + attValue);
	}
	
	/**
	 * Only for android:background: a GnEditText matches only the field named exactly
	 * setBackground, any other view matches every field whose name contains setBackground (for
	 * example setBackgroundColor). Other attributes return the incoming result unchanged.
	 */
	private boolean shouldUseBackgroundSetter(Object parentView, boolean result, String attName, String fieldName)
	{
		if (attName.equals("android:background"))
		{
			boolean isEditText =  parentView instanceof GnEditText;
			if(isEditText && fieldName.equals("setBackground")) {
				return true;
			}
			else if(!isEditText && fieldName.contains("setBackground")) {
				return true;
			}
		}
		
		return result;
	}

	/**
	 * Numeric id of each top-level view mapped to its android:id value, filled by registerViewId
	 * and merged into LayoutActivity.previousScreens.
	 */
	Hashtable viewIdsByResId;
	/**
	 * Ids of views created while the ViewGroup stack was empty, appended to LayoutActivity.rootIds
	 * unless publishing is told not to add them.
	 */
	public ArrayList topLevelViewIds;

	/**
	 * Removes block comments (non-greedy, across lines), then from any whitespace followed by //
	 * to end of line, then <!-- --> blocks. Example: "<View/> // note" becomes "<View/>". Null is
	 * returned as is.
	 */
	public static String stripComments(String xmlString)
	{
		if (xmlString != null)
		{
			String cleanedXml = xmlString.replaceAll("\\/\\*(?:.|[\\r\\n])*?\\*\\/", "");
			cleanedXml = cleanedXml.replaceAll("\\s\\/\\/.*", "");
			cleanedXml = cleanedXml.replaceAll("<!--\\X+?-->", "");
			return cleanedXml;
		}
		else
		{
			return xmlString;
		}
	}

	/**
	 * Clears the per-parse outputs; publishToActivity reads these same fields after parsing, so
	 * this must run before parseViewTree and never between it and publishing.
	 */
	private void resetState()
	{
		if (fragmentViewPager != null)
			fragmentViewPager = null;
		if (viewIdsByResId != null)
			viewIdsByResId = null;
		if (topLevelViewIds != null)
			topLevelViewIds = null;
		if (rootViewsById != null)
			rootViewsById = null;
	}

	/**
	 * Runs after attributes are applied: first resolves gn:style and merges the style's entries
	 * into map, then binds events from the merged map.
	 */
	private void applyTagAttributes(HashMap<String, String> map, View v, int themeResId)
	{
		HashMap<String, String> tempMap = null;
		for (Map.Entry<String, String> entry : map.entrySet())
		{
			if (entry.getKey().equals("gn:style"))
			{
				Object resolved = parseAttributeValue(v, entry.getKey(), entry.getValue(), null);
				if (resolved == null)
					continue;

				// parseAttributeValue returns a GnStyle, a bare style name String, or null; only a
				// GnStyle contributes entries.
				if (resolved instanceof GnStyle) {
					GnStyle style = (GnStyle) resolved;
					if(tempMap == null)
						tempMap = new HashMap<String, String>();
					// apply style
					ViewAttributeApplier.collectStyleAttributes(layoutId, v, appId, tempMap, map, style, false);
				}
			}
		}
		// putAll lets a style entry replace the element's own value for the same key.
		if(tempMap != null && tempMap.size() > 0)
			// apply properties of styles
			map.putAll(tempMap);

		// The global handler is set on this view before any bindEvent call below.
		ActionRunner.getInstance().setGlobalHandler(v);
		for (Entry<String, String> entry : map.entrySet())
		{
			// Binds only keys listed in ActionRunner.eventActions, except that a GnBankDetails
			// gets every entry passed to bindEvent.
			if (ActionRunner.eventActions.containsKey(entry.getKey()) || v instanceof GnBankDetails)
				ActionRunner.getInstance().bindEvent(v, entry.getKey(), entry.getValue());
		}
		// Each GnAutoCompleteTextView gets a gn:autoAdjustHeight event bound with value true,
		// whether or not the XML asks for it.
		if (v instanceof GnAutoCompleteTextView)
		{
			ActionRunner.getInstance().bindEvent(v, "gn:autoAdjustHeight", "true");
		}
	}

	/**
	 * For a LayoutActivity the counter lives in lastKnownIndex, so every inflater of that activity
	 * draws from one sequence; otherwise it is this instance's nextId. getNextId reads the same
	 * place.
	 */
	private void setNextId(int value)
	{
		if (activity instanceof LayoutActivity)
			((LayoutActivity) activity).lastKnownIndex = value;
		else
			nextId = value;
	}

	// gather attributes like margin*
	private Object applyLayoutParams(Object vGroupParams, AttributeSet attrs, View view)
	{
		// Attributes
		HashMap<String, String> attrsMap = new HashMap<String, String>();
		// The attributes are copied so that the style can add entries to tempMap without changing
		// the element's own map.
		for (int i = 0; i < attrs.getAttributeCount(); i++)
		{
			attrsMap.put(attrs.getAttributeName(i), attrs.getAttributeValue(i));
		}
		HashMap<String, String> tempMap = new HashMap<>();
		tempMap.putAll(attrsMap);

		// apply layout style
		if (attrsMap.containsKey("gn:style"))
		{
			// With the name gn:style, parseAttributeValue only looks up the style and does not
			// touch the params object passed as view.
			Object resolved = parseAttributeValue(vGroupParams, "gn:style", attrsMap.get("gn:style"), null);
			if (resolved != null && resolved instanceof GnStyle) {
				GnStyle style = (GnStyle) resolved;
				ViewAttributeApplier.collectStyleAttributes(layoutId, view, appId, tempMap, attrsMap, style, false);
			}
		}

		// applyLayoutParams
		String attrName;
		String attrValue;
		// Only names containing layout_ go to the params; each is set as a field and, for
		// RelativeLayout params, also turned into a rule.
		for (Entry<String, String> entry : tempMap.entrySet())
		{
			attrName = entry.getKey();
			attrValue = entry.getValue();

			if (attrName.contains("layout_"))
			{
				vGroupParams = setFieldAttribute(vGroupParams, attrName, attrValue, view);
				applyRelativeLayoutRule(vGroupParams, attrName, attrValue);
			}
		}
		
		return vGroupParams;
	}

	/**
	 * Turns a RelativeLayout attribute into addRule(verb, anchor). Example:
	 * android:layout_alignParentTop="true" gives ALIGNPARENTTOP, which contains ALIGN_PARENT_TOP
	 * with the underscores removed; the value "true" resolves to -1, the value of
	 * RelativeLayout.TRUE.
	 */
	private void applyRelativeLayoutRule(Object vGroupParams, String attrName2, String attrValue)
	{
		if (vGroupParams instanceof RelativeLayout.LayoutParams)
		{
			RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) vGroupParams;
			Class<RelativeLayout> rLayoutCls = RelativeLayout.class;
			// Strips the prefix and uppercases, so android:layout_toRightOf becomes TORIGHTOF.
			attrName2 = attrName2.replace("android:layout_", "").toUpperCase();
			// -10 marks that no RelativeLayout constant matched; addRule runs only above it.
			Integer rLayoutId = -10;
			if (findStaticConstant(rLayoutCls, attrName2, "_") != null)
			{
				rLayoutId = ((Integer) findStaticConstant(RelativeLayout.class, attrName2, "_")).intValue();
			}
			else
			{
				rLayoutId = -10;
			}
			if (rLayoutId > -10)
			{
				rlParams.addRule(rLayoutId, resolveViewId(attrValue));
			}
		}
	}

	/**
	 * Attribute name to the field name found by the slow scan in setFieldAttribute. It is keyed
	 * only by attribute name, static across instances, and emptied by releaseViews.
	 */
	private static HashMap resolvedFieldNames = new HashMap();
	/**
	 * Created once in the constructor and reused by every inflate through setInput.
	 */
	XmlPullParser xmlParser;
	/**
	 * Root view id to root view for the last parse; handed to ViewCache and emptied by
	 * releaseViews.
	 */
	public HashMap rootViewsById;
	private Activity activity;

	/**
	 * Id counter used only when the activity is not a LayoutActivity.
	 */
	public int nextId;
	/** Hashtable mapping ID names to ID numbers. */
	public Hashtable localIdTable;
	/** Stack of ViewGroups, for resolving layout parameters. */
	Stack viewGroupStack;
	private String layoutFileName;
	/**
	 * android:id of the layout's root element, passed to style collection and
	 * ViewAttributeApplier; createView fills it only while it is null.
	 */
	private String layoutId;

	/**
	 * Passed as the int argument when createElement finds a (Context, int) constructor.
	 */
	private int themeResId;
	/**
	 * Set by every reported error; parseViewTree stops its loop when it is true, and each inflate
	 * clears it before parsing.
	 */
	boolean parseAborted;
	/**
	 * Last FragmentViewPager created during the parse, given to the activity only if it has no
	 * viewPager yet.
	 */
	public FragmentViewPager fragmentViewPager;
	private String appId;

	/**
	 * Does nothing unless the activity is a LayoutActivity. Existing previousScreens and rootIds
	 * are extended; if the activity has no rootIds, it takes this parse's list even when
	 * doNotAddViews is true.
	 */
	private void publishToActivity(boolean doNotAddViews)
	{
		LayoutActivity activity = null;
		if (this.activity instanceof LayoutActivity)
			activity = (LayoutActivity) this.activity;

		if (activity == null)
			return;

		if (activity.viewPager == null)
			activity.viewPager = fragmentViewPager;

		// If previousScreens is already set and this parse found no top-level ids, it is left as
		// it is.
		if (activity.previousScreens != null)
		{
			if (viewIdsByResId != null)
				activity.previousScreens.putAll(viewIdsByResId);
		}
		else
			activity.previousScreens = viewIdsByResId;

		// doNotAddViews only suppresses appending to a list the activity already has.
		if (activity.rootIds != null && topLevelViewIds != null)
		{
			// view already contains table and we need to add new result to it
			if (!doNotAddViews)
				activity.rootIds.addAll(topLevelViewIds);
		}
		else if (topLevelViewIds != null)
		{
			activity.rootIds = topLevelViewIds;
		}

		// Root views go to ViewCache regardless of doNotAddViews.
		if (rootViewsById != null)
		{
			ViewCache.putViews(rootViewsById);
		}
	}

	/**
	 * Static accessor so the posted dialog runnables can name the layout being parsed.
	 */
	static String layoutNameOf(XmlLayoutInflater parser)
	{
		return parser.layoutFileName;
	}

	/**
	 * Sets a public field on a layout params object from an XML attribute and returns the same
	 * object. A name already in the cache takes the fast path; otherwise every public field is
	 * scanned.
	 */
	@SuppressLint("NewApi")
	private Object setFieldAttribute(Object parentView, final String attName, final String attValue, final View view)
	{
		// Names containing gn: also take this path, using whatever field name the cache holds for
		// them.
		if (resolvedFieldNames.containsKey(attName) || attName.contains("gn:"))
		{
			try
			{
				Field f = parentView.getClass().getField((String) resolvedFieldNames.get(attName));
				f.set(parentView, parseAttributeValue(parentView, attName, attValue, null));
				AppLogger.log(AppLogger.LogGroup.PARSING, logTag, "Reflected field fast : " + f.getName());
			}
			catch (IllegalArgumentException e)
			{
				// An IllegalArgumentException here usually means the parsed value does not fit the
				// field's type, for example parseAttributeValue returning an object where an int
				// field is expected.
				e.printStackTrace();
				new Handler(activity.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						DialogManager.INSTANCE.showDialogWithRestart(DialogManager.DialogType.ERROR, ResourceManager.getInstance().getStringForApp("@string/$msgBoxParserErrorParsingAttTitle"), "Class:\n" + view.getClass().getName() + "\n\n"
								+ ResourceManager.getInstance().getStringForApp("@string/$msgBoxParserErrorParsingAtt") + "\n"
								+ attName + "=" + attValue + "\n\n"
								+ ResourceManager.getInstance().getStringForApp("@string/$msgBoxParserErrorParsingAttFile") + (layoutNameOf(XmlLayoutInflater.this) + "\n\n XmlElement attributes: \n" + view
								.getTag().toString()));
					}
				});

				// Abort stops the parse loop after the current element.
				parseAborted = true;
				onParseError();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchFieldException e)
			{
				e.printStackTrace();
				new Handler(activity.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						DialogManager.INSTANCE.showDialogWithRestart(DialogManager.DialogType.ERROR, ResourceManager.getInstance().getStringForApp("@string/$msgBoxParserErrorParsingAttTitle"), "Class:\n" + view.getClass().getName() + "\n\n"
								+ ResourceManager.getInstance().getStringForApp("@string/$msgBoxParserErrorParsingNoAtt") + "\n"
								+ attName + "=" + attValue + "\n\n"
								+ ResourceManager.getInstance().getStringForApp("@string/$msgBoxParserErrorParsingAttFile") + (layoutNameOf(XmlLayoutInflater.this) + "\n\n XmlElement attributes: \n" + view
								.getTag().toString()));
					}
				});

				parseAborted = true;
				onParseError();
			}
		}
		else
		{
			AppLogger.log(AppLogger.LogGroup.PARSING, logTag, "Checked field : " + attName);
			// Slow path: a field matches when the uppercased attribute name contains its
			// uppercased name, e.g. ANDROID:LAYOUT_WIDTH contains WIDTH, or when shouldSetField
			// forces it.
			Field fields[] = parentView.getClass().getFields();
			for (Field f : fields)
			{
				// getting field by name is slow and that's why we have
				// resolvedFieldNames

				boolean nameMatch = attName.toUpperCase().contains(f.getName().toUpperCase());		

				// The loop does not stop at the first match, so every matching field is set and
				// the cache keeps the name of the last one.
				if (shouldSetField(parentView, nameMatch, attName, f.getName()))
				{
					try
					{
						f.set(parentView, parseAttributeValue(parentView, attName, attValue, null));
						// Caching after a successful set lets later elements with this attribute
						// skip the field scan.
						resolvedFieldNames.put(attName, f.getName());
						AppLogger.log(AppLogger.LogGroup.PARSING, logTag, "SLOW INVOKE : " + f.getName());
					}
					catch (IllegalArgumentException e)
					{
						e.printStackTrace();
						new Handler(activity.getMainLooper()).post(new Runnable()
						{
							@Override
							public void run()
							{
								DialogManager.INSTANCE.showDialogWithRestart(DialogManager.DialogType.ERROR, ResourceManager.getInstance().getStringForApp("@string/$msgBoxParserErrorAttributeParseFailedTitle"),
										String.format(ResourceManager.getInstance().getStringForApp("@string/$msgBoxParserErrorAttributeParseFailed"), view.getClass().getName(), attName, attValue,layoutNameOf(XmlLayoutInflater.this), view.getTag().toString()));
							}
						});

						parseAborted = true;
						onParseError();
					}
					catch (IllegalAccessException e)
					{
						e.printStackTrace();
					}
					catch (Exception t)
					{
						t.printStackTrace();
					}
				}
			}
		}
		// The object passed in is returned, changed in place.
		return parentView;
	}

	/**
	 * Each GnEditText must have gn:s_sourceType in its tag map; without it an exception naming the
	 * view's id is thrown.
	 */
	private void validateEditText(View view)
	{

		try
		{
			if (view instanceof GnEditText)
			{
				// Reads the tag, so this must run after the attributes are gathered into it.
				String dtObject = StringHelper.getMapValueTrimmed("gn:s_sourceType", view.getTag());
				if (dtObject == null)
				{

					String id = StringHelper.getMapValueTrimmed(("android:id"), view.getTag());
					throw new Exception(ResourceManager.getInstance().getStringForApp("@string/$msgBoxParserErrorParsingNoAtt") + " " + id + ":" + "gn:s_sourceType");
				}

			}
		}
		catch (Throwable ex)
		{
			// Rethrows without a checked declaration; it propagates out of createView to the
			// generic catch in parseViewTree, which shows a dialog and aborts the parse.
			throw sneakyThrow(ex);
		}

	}

	private boolean hasDuplicateIds(String layoutName, String xmlString)
	{
		ArrayList<String> idList = new ArrayList<>();
		// Matches only double-quoted values whose name is word characters.
		Pattern pattern = Pattern.compile("android:id=\"@\\+id\\/\\w+\"");
		Matcher matcher = pattern.matcher(xmlString);
		while (matcher.find())
		{
			if (idList.contains(matcher.group()))
			{
				String errorMessage =  String.format(ResourceManager.getInstance().getStringForApp("@string/$msgBoxParserErrorDuplicateIds"),layoutName,matcher.group());
				DialogManager.INSTANCE.showDialogWithRestart(DialogManager.DialogType.ERROR, null, errorMessage);				
				return true;
			}
			else
			{
				idList.add(matcher.group());
			}
		}
		return false;
	}

	/**
	 * Combines the substring match with the background rule and the attributeSetters override;
	 * each rule can only turn false into true.
	 */
	private boolean shouldSetField(Object parentView, boolean nameMatch, String attName, String fieldName)
	{
		nameMatch = shouldUseBackgroundSetter(parentView, nameMatch, attName, fieldName);
		// Example: android:layout_marginLeft maps to leftMargin, so the field leftMargin is forced
		// to match.
		if ((attributeSetters.get(attName) != null) && (fieldName.equals(attributeSetters.get(attName)[0])))
			nameMatch = true;
		return nameMatch;
	}

	/**
	 * Attribute name to value as raw strings; no style or id resolution happens here.
	 */
	private HashMap attributesToMap(AttributeSet attribs)
	{
		HashMap attributesMap = new HashMap();
		for(int i = 0 ; i < attribs.getAttributeCount() ; i++)
			attributesMap.put(attribs.getAttributeName(i), attribs.getAttributeValue(i));
		
		return attributesMap;
	}

	/**
	 * Resolves the element name to a class, then calls the first public constructor taking exactly
	 * (Context, int) or exactly (Context). Returns null when the class is missing or no
	 * constructor fits or succeeds.
	 */
	private Object createElement(XmlPullParser parser, AttributeSet attribs, ViewGroup parent)
	{
		Object o = null;
		// Example: "LinearLayout" becomes android.widget.LinearLayout, while
		// "com.obrolio.widgets.GnEditText" is loaded as written.
		final String elementName = parser.getName();
		Class<?> cls = null;
		try
		{
			// Names containing "ViewPager", "obrolio" or "." are loaded as written. Bare names
			// resolve only inside android.widget.
			if (elementName.contains("ViewPager"))
				cls = Class.forName(elementName);
			else if (elementName.contains("obrolio"))
				cls = Class.forName(elementName);
			else if (elementName.contains("."))
				cls = Class.forName(elementName);
			else
				cls = Class.forName("android.widget." + elementName);
		}
		catch (ClassNotFoundException e1)
		{
			 e1.printStackTrace();
			AppLogger.log(AppLogger.LogGroup.PARSING, logTag, "Element class does not exist");
			new Handler(activity.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					DialogManager.INSTANCE.showDialogWithRestart(DialogManager.DialogType.ERROR, ResourceManager.getInstance().getStringForApp("@string/$msgBoxParserNoElementTitle"), "\"" + elementName + "\"" + ResourceManager.getInstance().getStringForApp("@string/$msgBoxParserErrorNoElement") + "\n" + ResourceManager.getInstance().getStringForApp("@string/$msgBoxParserErrorParsingAttFile") + (layoutNameOf(XmlLayoutInflater.this) + ResourceManager.getInstance().getStringForApp("@string/$msgBoxParserErrorNoElementFix") + StringHelper.attributesToString(attribs)));
				}
			});

			parseAborted = true;
			onParseError();
			return null;
		}
		// Constructors
		Constructor<?> cs[] = null;
		try
		{
			cs = cls.getConstructors();
		}
		catch (SecurityException e1)
		{
			e1.printStackTrace();
		}
		try
		{
			for (int i = 0; i < cs.length; i++)
			{
				// Parameter types are compared for identity, so a constructor declared as
				// (Activity) or with an extra parameter is not picked. Constructors are tried in
				// getConstructors() order.
				if (cs[i].getParameterTypes().length == 2)
				{
					if (cs[i].getParameterTypes()[0] == Context.class && cs[i].getParameterTypes()[1] == int.class)
					{
						o = cs[i].newInstance(activity, themeResId);
						break;
					}
				}
				else if (cs[i].getParameterTypes().length == 1)
				{
					if (cs[i].getParameterTypes()[0] == Context.class)
					{
						o = cs[i].newInstance(activity);
						break;
					}
				}
			}
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			AppLogger.log(AppLogger.LogGroup.PARSING, logTag, "INVOCATION EXCEPTION ON CLASS : " + cls.getName());
			e.printStackTrace();
		}

		try
		{
			// A null result is only shown as a toast; createView returns null and parseViewTree
			// skips the element but still handles its children.
			if (o == null && activity != null && activity instanceof Activity && !activity.isDestroyed())
			{
				ToastManager.show(activity, "()", "Unhandled tag:" + elementName, Toast.LENGTH_SHORT);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return o;
	}

	/**
	 * Container class name to a substring of the nested params class to use when the container's
	 * own name does not appear in it. Example: ScrollView children use FrameLayout$LayoutParams,
	 * which getClasses() lists as inherited.
	 */
	static Map<String, String> childContainerTypes = new HashMap<String, String>();

	/**
	 * Builds an empty layout params object for children of parent: picks a public member class,
	 * including inherited ones, whose name contains the parent's full class name or its mapped
	 * substring, and instantiates it.
	 */
	private Object createLayoutParams(ViewGroup parent)
	{
		Object lParams;
		Class viewGroupType = parent.getClass();
		// Example: for android.widget.LinearLayout, android.widget.LinearLayout$LayoutParams
		// qualifies because it contains the outer class name.
		for (Class type : parent.getClass().getClasses())
		{
			boolean earlyCond = childContainerTypes.containsKey(viewGroupType.getName()) && type.getName().contains(childContainerTypes.get(viewGroupType.getName()));
			if (type.getName().contains(viewGroupType.getName()) || earlyCond)
			{
				Constructor<?>[] ctors = type.getConstructors();
				try
				{
					for (Constructor<?> ctor : ctors)
					{
						// The first no-argument or (int, int) constructor wins; the (int, int) one
						// gets width and height 0 until layout_width and layout_height are
						// applied.
						if (ctor.getParameterTypes().length == 0)
						{
							lParams = type.newInstance();
							return lParams;
						}
						else if (ctor.getParameterTypes().length == 2)
						{
							if (ctor.getParameterTypes()[0].getName().equals("int") && ctor.getParameterTypes()[1].getName().equals("int"))
							{
								lParams = ctor.newInstance(0, 0);
								return lParams;
							}
						}
					}
				}
				catch (InstantiationException e)
				{
					e.printStackTrace();
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
				catch (InvocationTargetException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Null when no class qualifies, for example a subclass listed neither by name nor in
		// childContainerTypes whose params class is declared on its superclass.
		return null;
	}

	/**
	 * Records a top-level view's numeric id against its android:id value from the tag.
	 */
	private void registerViewId(int id, View view)
	{
		String screenName = StringHelper.getMapValueTrimmed("android:id", view.getTag());
		if (viewIdsByResId == null)
			viewIdsByResId = new Hashtable();
		viewIdsByResId.put(id, screenName);
	}
	
	/**
	 * Copies every attribute except xmlns: declarations into the view's tag, which must be a
	 * HashMap or null. A key the tag already holds, for example one the widget's constructor put
	 * there, triggers the duplicate-attribute dialog after all entries are copied, and the new
	 * value wins.
	 */
	private void gatherAttributesIntoTag(View view, Map<String, String> attributesMap, boolean skipTrigInvError) {
		// Tags as Map
		HashMap<String, String> tagMap = (HashMap<String, String>) view.getTag();
		if (tagMap == null)
		{
			tagMap = new HashMap<String, String>();
			view.setTag(tagMap);
		}
		String xmlKey;
		boolean dupFlag = false;
		for (Entry<String, String> entry : attributesMap.entrySet())
		{
			xmlKey = entry.getKey();
			if (xmlKey.startsWith("xmlns:"))
			{
				continue;
			}
			else
			{
				
				if (tagMap.containsKey(xmlKey))
				{
					dupFlag = true;
				}
				tagMap.put(entry.getKey(), entry.getValue());
			}
		}
		if(dupFlag)
		{
			DialogManager.INSTANCE.showDialogWithRestart(DialogManager.DialogType.ERROR, null, String.format(ResourceManager.getInstance().getStringForApp("@string/$msgBoxParserDuplicateAttribute"),layoutFileName, view.getTag().toString()));
		}

		// Views with no content description get their class name; an android:id can later replace
		// it through parseAttributeValue.
		if (view.getContentDescription() == null)
			view.setContentDescription(view.getClass().getName());

		// The lifecycle callback sees the complete tag map; callers pass skipTrigInvError to
		// suppress it.
		if (!skipTrigInvError && view instanceof GnWidgetLifeCycle)
			((GnWidgetLifeCycle) view).onSetTagComplete(view.getTag());
	}

	/**
	 * A LayoutActivity's screenNameToId is shared by all inflaters of that activity; otherwise
	 * this instance's localIdTable is used.
	 */
	private Hashtable getIdTable()
	{
		if (activity instanceof LayoutActivity)
			return ((LayoutActivity) activity).screenNameToId;
		else
			return localIdTable;
	}

	/**
	 * Returns the value of the first declared field whose name, with excludeSubstring removed,
	 * appears inside the uppercased attrName. With excludeSubstring given, field names keep their
	 * case, so only all-uppercase constants can match an uppercased name.
	 */
	private Object findStaticConstant(Class rLayoutCls, String attrName, String excludeSubstring)
	{
		Field fields[] = rLayoutCls.getDeclaredFields();
		String fieldValue;
		String attributeName;
		for (Field f : fields)
		{
			fieldValue = f.getName().toUpperCase();
			attributeName = attrName.toUpperCase();
			if(excludeSubstring != null)
			{
				fieldValue = f.getName().replace(excludeSubstring, "");
			}
			if (attributeName.contains(fieldValue))
			{
				try
				{
					// For a static field the instance argument is ignored; an instance field
					// throws IllegalArgumentException here, which is printed, and the search moves
					// on.
					return f.get(rLayoutCls.getClass());
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * The opposite direction from findStaticConstant: the field name must contain the uppercased
	 * value. Example: findConstant(params class, "match_parent") finds MATCH_PARENT; with chars
	 * "_", ScaleType value fitXY matches FIT_XY as FITXY. The first field in getFields() order
	 * that matches is used.
	 */
	private Object findPublicConstant(Class<?> cls, String attValue, String chars)
	{
		Field fields[] = cls.getFields();
		String fieldValue;
		String attValueUpper;
		for (Field f : fields)
		{
			fieldValue = f.getName().toUpperCase();
			if(chars != null)
				fieldValue = f.getName().replace(chars, "");
			attValueUpper = attValue.toUpperCase();
			// perform case insensitive search for fields and values in layout
			// files
			if (fieldValue.contains(attValueUpper))
			{
				try
				{
					// Static fields, including enum constants, are read without an instance.
					return f.get(cls.getClass());
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Reads the counter from the same place setNextId writes it.
	 */
	private int getNextId()
	{
		if (activity instanceof LayoutActivity)
			return ((LayoutActivity) activity).lastKnownIndex;
		else
			return nextId;
	}

	/**
	 * Returns false only when a setter for the attribute could not be found. Skipped prefixes
	 * report true, so they are neither logged nor added to the unknown-methods file.
	 */
	private boolean applyAttribute(View view, String attName, String attValue, HashMap attributesMap) throws FileNotFoundException {
		
		if(isSkippedAttribute(attName)) {
			AppLogger.log(AppLogger.LogGroup.PARSING, logTag, "ATTRIBUTE SKIPPED: "
					+ view.getClass().getName() + "." + attName);
			return true;
		}
		else if (attName.startsWith("android:")) {
			// android: attributes and widget-specific attributes go to separate
			// ViewAttributeApplier entry points; only the second gets the whole attribute map and
			// layoutId.
			return ViewAttributeApplier.applyAttribute(appId, view, attName, attValue, this, activity);
		}
		else {
			return ViewAttributeApplier.applyWidgetAttribute(layoutId, appId, view, attName, attValue, this, attributesMap);
		}
	}
	
	/**
	 * Creates params from the parent's class, then fills them from the element's layout_
	 * attributes and its style.
	 */
	protected ViewGroup.LayoutParams createViewLayoutParams(AttributeSet attribs, ViewGroup parent, View view)
	{
		ViewGroup.LayoutParams lParams = (ViewGroup.LayoutParams) createLayoutParams(parent);
		lParams = (ViewGroup.LayoutParams) applyLayoutParams(lParams, attribs, view);
		return lParams;
	}

	public int resolveViewId(String attValue)
	{
		int resId = -1;
		if (!attValue.startsWith("@+id/") && !attValue.equals("true"))
		{
			new Handler(activity.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					DialogManager.INSTANCE.showDialogWithRestart(DialogManager.DialogType.ERROR, ResourceManager.getInstance().getStringForApp("@string/$msgBoxErrorParserTitle"), ResourceManager.getInstance().getStringForApp("@string/$msgBoxParserErrorInvalidId") + "\n" + attValue);
				}
			});
		}

		// "true" has no slash, so it resolves to -1.
		resId = resolveIdReference(attValue, true);

		return resId;
	}

	/** Resolves an ID string for this XML file. */
	public int resolveIdReference(String idString, boolean createId)
	{
		// Everything after the first slash is the name: "@+id/title" gives "title".
		int pos = idString.indexOf("/");
		if (pos != -1)
		{
			String idName = idString.substring(pos + 1);
			// localIdTable takes priority whenever it exists, even for a LayoutActivity.
			Integer then = (Integer) (localIdTable != null ? localIdTable : getIdTable()).get(idName);

			// Only @+ references may create an id, and only when createId is true.
			if (then == null && idString.startsWith("@+") && createId)
			{
				// this is new id
				int id = getNextId();
				// New ids go into localIdTable whenever it exists, the same table lookups use.
				// Otherwise they go into the table getIdTable() returns.
				if (localIdTable == null)
				{
					// Example: with the counter at 5, "title" gets 5 and the counter moves to 6.
					then = new Integer(id);
					setNextId(id + 1);
					getIdTable().put(idName, then);
				}
				else
				{
					then = new Integer(id);
					setNextId(id + 1);
					localIdTable.put(idName, then);
				}
			}
			if (then != null)
				return then.intValue();
		}

		// -1 covers strings without a slash and unknown names that were not created.
		return -1;
	}

	/**
	 * Parses a layout into a view tree and publishes the ids and roots to the activity. Returns
	 * null for null XML, for duplicate ids, or when parsing fails.
	 */
	public View inflateHierarchy(String filename, String xml, boolean doNotAddViews)
	{
		long time2 = System.currentTimeMillis();
		AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "START inflateHierarchy " + filename + ": " + ((double) time2 / 1000.0));

		try
		{
			if (xml != null)
			{
				// Comments are stripped before the duplicate-id scan so that ids inside
				// commented-out XML are not counted.
				xml = stripComments(xml);

				// Evaluate before attempting parse
				if (hasDuplicateIds(filename, xml))
				{
					return null;
				}

				resetState();
				parseAborted = false;
				layoutFileName = filename;
				// A fresh stack per inflate; parseViewTree clears it again.
				viewGroupStack = new Stack();
				xmlParser.setInput(new StringReader(xml));
			}
			else
			{
				AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "File " + filename + " doesn't exist!!!");
				return null;
			}
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
			new Handler(activity.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.ERROR, ResourceManager.getInstance().getStringForApp("@string/$msgBoxErrorParserTitle"), ResourceManager.getInstance().getStringForApp("@string/$msgBoxParserErrorInput") + filename);
				}
			});

			parseAborted = true;
			onParseError();
		}
		// Clears the outputs again just before parsing; after this point they fill only from the
		// new parse.
		resetState();
		// The first android:id met in this parse becomes the screen key in ViewIdRegistry.
		ViewIdRegistry.currentScreen = null;
		View root = parseViewTree(xmlParser);
		AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "END inflateHierarchy " + filename + ": " + ((double) (System.currentTimeMillis() - time2) / 1000.0));
		// Runs even when the parse aborted, publishing whatever the fields hold.
		publishToActivity(doNotAddViews);
		return root;
	}

	/**
	 * Like inflateHierarchy, but with a new localIdTable, no duplicate-id check, no ViewIdRegistry
	 * reset and no publishing to the activity. The new local table stays on the instance, so later
	 * inflates by this instance resolve ids there too.
	 */
	public View inflateFromString(String filename, String xml)
	{

		try
		{
			String strXml = xml;
			if (strXml != null)
			{
				strXml = stripComments(strXml);
				localIdTable = new Hashtable();
				resetState();
				parseAborted = false;
				layoutFileName = filename;
				viewGroupStack = new Stack();
				xmlParser.setInput(new StringReader(strXml));
			}
			else
			{
				AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "File " + filename + " doesn't exist!!!");
				return null;
			}
		}
		catch (XmlPullParserException xe)
		{
			xe.printStackTrace();
			new Handler(activity.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.ERROR, ResourceManager.getInstance().getStringForApp("@string/$msgBoxErrorParserTitle"), ResourceManager.getInstance().getStringForApp("@string/$msgBoxParserErrorInput") + filename + "\n" + xe.getMessage());
				}
			});
			parseAborted = true;
			onParseError();
		}
		// Parsing proceeds even after a setInput error; parseAborted is then true, so the loop
		// does not run.
		resetState();
		return parseViewTree(xmlParser);
	}

	/**
	 * Function will be executed in case of XmlParser error. Override this
	 * method in order to receive event.
	 */
	public void onParseError()
	{
	}

	/**
	 * Tag used for every log line written by this class.
	 */
	private static final String logTag = XmlLayoutInflater.class.getName();

	/**
	 * Sets the layout id up front; createView then keeps it instead of deriving one from the root
	 * element.
	 */
	public void setLayoutId(String stringLayoutId)
	{
		layoutId = stringLayoutId;
	}

	/**
	 * Turns an attribute string into a typed value, choosing a branch by attribute name; branches
	 * using contains are checked in order, so the first that matches wins. When nothing applies,
	 * view itself comes back, and callers treat that as "no value".
	 */
	public Object parseAttributeValue(Object view, String attName, String attValue, Class returnType)
	{
		try
		{
			Object o = null;

			// Primitive types map to wrappers by toString(): int.class gives "int", so
			// Integer.class. A type with no entry becomes null and the value is returned uncast.
			if (returnType != null)
				returnType = (Class) primitiveWrapperTypes.get(returnType.toString());

			// Resolving an id may create it, and the raw id string also becomes the content
			// description, of the inner EditText too for a GnEditText.
			if (attName.equals("android:id"))
			{
				Integer i = resolveViewId(attValue);
				if (view instanceof View)
				{
					((View) view).setContentDescription(attValue);
					if (view instanceof GnEditText)
					{
						((GnEditText) view).getEditText().setContentDescription(attValue);
					}
				}
				AppLogger.log(AppLogger.LogGroup.PARSING, logTag, "ID : " + i.toString());

				if (returnType != null)
					return returnType.cast(i);
				else
					return i;
			}
			else if (attName.equals("android:shrinkColumns") || attName.equals("android:stretchColumns"))
			{
				// Only "*" gives true; any column list gives false.
				Boolean b;
				if (attValue.equals("*"))
				{
					b = true;
				}
				else
				{
					b = false;
				}
				if (returnType != null)
					return returnType.cast(b);
				else
					return b;
			}
			else if (attName.equals("android:visibility"))
				return findConstant(View.class, attValue);
			else if (attName.equals("gn:imeOptions") || attName.equals("gn:nfcStartSequence") || attName.equals("gn:nfcSequence"))
				return attValue;
			else if (attName.equals("android:text") || attName.equals("android:textOn") || attName.equals("android:textOff"))
			{
				// The value is looked up as a string resource of the app; if none is found the raw
				// value is used. Both go through Html.fromHtml, so markup in text is rendered.
				String displayValue;
				displayValue = ResourceManager.getInstance().loadString(new ObrolioApp(appId), attValue);
				if (displayValue != null)
				{
					o = Html.fromHtml(displayValue);
				}
				if (o == null)
					o = Html.fromHtml(attValue);
				if (returnType != null)
					return returnType.cast(o);
				else
					return o;
			}
			else if (attName.equals("gn:style"))
			{
				// Values without @style/ post a dialog and give null, which applyTagAttributes
				// skips.
				if (!attValue.startsWith("@style/"))
				{
					String styleName = attValue;
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							DialogManager.INSTANCE.showDialogWithRestart(DialogManager.DialogType.ERROR, null, String.format(ResourceManager.getInstance().getStringForApp("@string/$msgBoxIncorrectStyleDefinition"),layoutNameOf(XmlLayoutInflater.this), styleName));
						}
					});
					return null;
				}
				else
				{
					// When no style is found, the bare name is returned, e.g. "@style/Title" gives
					// "Title", which is not a GnStyle and applies nothing.
					o = ResourceManager.getInstance().findStyle(new ObrolioApp(appId), attValue);
					// fall back to the bare style name
					if (o == null)
						o = attValue.replace("@style/", "");
					if (returnType != null)
						return returnType.cast(o);
					else
						return o;
				}
			}
			else if (attName.contains("gn:s_") || attName.contains("android:hint"))
			{
				// Same lookup as text, for any name containing gn:s_ or android:hint.
				String displayValue;
				displayValue = ResourceManager.getInstance().loadString(new ObrolioApp(appId), attValue);
				if (displayValue != null)
					o = Html.fromHtml(displayValue);
				if (o == null)
					o = Html.fromHtml(attValue);
				if (returnType != null)
					return returnType.cast(o);
				else
					return o;
			}
			else if (attName.equals("gn:inputType"))
			{
				String values[] = null;

				// With |, only the first part is looked up. A value of just "|" splits to an empty
				// array and gives 0.
				if (attValue.contains("|"))
				{
					values = attValue.split("\\|");
					o = values;
				}

				// Multiple types defined
				if (o != null)
				{
					int value = 0;
					if (values.length > 0)
						value = ((Integer) findConstant(InputType.class, values[0])).intValue();
					AppLogger.log(AppLogger.LogGroup.PARSING, logTag, "DONE INPUTTYPE : " + value);

					return value;
				}
				else
				{
					// Without |, the whole value is looked up as an InputType constant; null when
					// none matches.
					o = findConstant(InputType.class, attValue);
					return o;
				}
			}
			else if (attName.contains(":textSize"))
			{
				// The dimension is cast to Integer and returned as a float, e.g. "14sp" gives
				// 14.0f. With no return type the result is -1.0f.
				if (returnType != null)
				{
					return returnType.cast((float) ((Integer) parseDimension(attValue)) / (float) (1.0));
				}
				else
				{
					return -1.0f;
				}
			}
			else if (attName.contains(":background") || attName.contains(":textColor"))

			{
				// The value is first resolved through WidgetActions, so dynamic expressions yield
				// their text.
				String textColor = null;
				// get resolved value
				textColor = WidgetActions.resolveObrolioValue(null, null, attValue).getValue(DtText.class).getText();

				try
				{
					// Color.parseColor accepts forms like "#FF0000"; any failure falls through to
					// loading a drawable of that name.
					int color = Color.parseColor(textColor);
					o = color;
				}
				catch (Exception e)
				{

					GnDrawable imageObject = ResourceManager.getInstance().loadDrawable(new ObrolioApp(appId), textColor);
					if (imageObject != null)
					{
						// Each view gets its own drawable from the constant state rather than the
						// cached instance; if no drawable is found, o stays null and null is
						// returned.
						if (imageObject.getNinePatchDrawable() == null)
							return imageObject.getDrawable().getConstantState().newDrawable();
						else
						{
							return (NinePatchDrawable) (imageObject.getNinePatchDrawable().getConstantState().newDrawable());
						}
					}
				}
				if (returnType != null)
					return returnType.cast(o);
				else
					return o;
			}
			else if (attName.contains("android:src") || attName.contains("gn:src"))

			{
				o = null;
				Object imageName = null;
				// get resolved value
				imageName = WidgetActions.resolveObrolioValue(null, null, attValue).getValue(DtText.class).getText();

				// Unlike background, a null result is returned directly and no return type cast is
				// applied.
				GnDrawable imageObject = ResourceManager.getInstance().loadDrawable(new ObrolioApp(appId), (String) imageName);
				if (imageObject != null)
				{
					if (imageObject.getNinePatchDrawable() == null)
						o = imageObject.getDrawable().getConstantState().newDrawable();
					else
					{
						o = (NinePatchDrawable) imageObject.getNinePatchDrawable().getConstantState().newDrawable();
					}
				}
				return o;
			}
			else if (attName.contains("android:scaleType"))
			{
				// Underscores are removed from constant names, so "centerCrop" matches
				// CENTER_CROP.
				o = findPublicConstant(ImageView.ScaleType.class, attValue, "_");
				return o;
			}
			else if (attName.equals("android:layout_width") || attName.equals("android:layout_height") || attName.equals("android:minHeight"))
			{
				// A named constant of the given object's class (e.g. MATCH_PARENT, -1) is tried
				// first; otherwise the value is parsed as a dp or sp dimension.
				o = findConstant(view.getClass(), attValue);
				if (o == null)
				{
					if (returnType != null)
						return returnType.cast(parseDimension(attValue));
					else
						return parseDimension(attValue);
				}
				else
				{
					if (returnType != null)
						return returnType.cast(o);
					else
						return o;
				}
			}
			else if (attName.equals("android:layout_toRightOf"))
				return findConstant(view.getClass(), attName);
			else if (attName.equals("android:orientation"))
				return findConstant(view.getClass(), attValue);
			else if (attName.contains("typeface"))
			{
				// Typeface constants are tried first; otherwise the value names a font file in the
				// assets folder, with its extension found by FileHelper.
				o = findConstant(Typeface.class, attValue);
				if (attName.contains("typeface") && o == null)
				{
					String ext = FileHelper.INSTANCE.getFileExtension(AppDirectories.INSTANCE.getAssetsFolder().getAbsolutePath(), attValue);
					File newFile = AppDirectories.INSTANCE.getAssetsFolder().getFile(attValue + ext);
					// A missing font file returns the object passed in, the same "no value" result
					// as the end of this method.
					if (!newFile.exists())
						return view;
					o = Typeface.createFromFile(newFile);
				}
				return o;
			}
			else if (attName.contains("textStyle"))
			{
				// "bold" becomes 1 (Typeface.BOLD); other values must be numeric, and a name such
				// as "italic" throws NumberFormatException to the caller.
				String value = attValue;
				if (attValue.equals("bold"))
				{
					value = "1";
				}
				o = Integer.parseInt(value);
				return o;
			}
			else if (attName.equals("android:layout_gravity") || attName.equals("android:gravity"))
			{
				o = null;
				if (attValue.contains("|"))
				{

					String values[] = attValue.split("\\|");
					// Exactly two parts that both resolve are OR-ed, e.g. TOP (48) | LEFT (3)
					// gives 51; otherwise the whole string is looked up as one name.
					if (values.length == 2)
					{
						Object test1 = findConstant(Gravity.class, values[0]);
						Object test2 = findConstant(Gravity.class, values[1]);
						if (test1 != null && test2 != null)
						{
							int value = ((Integer) findConstant(Gravity.class, values[0])).intValue();
							value |= ((Integer) findConstant(Gravity.class, values[1])).intValue();
							o = value;
							return o;
						}
					}
				}
				o = findConstant(Gravity.class, attValue);
				return o;
			}
			else if (attValue.contains("dp") || attValue.contains("sp"))
			{
				// Any other attribute whose value contains dp or sp is treated as a dimension.
				return parseDimension(attValue);
			}
			else
			{

				try
				{
					// Integer first, then float, so "2" gives an Integer and "2.5" a Float.
					return Integer.parseInt(attValue);
				}
				catch (NumberFormatException e)
				{
					try
					{
						return Float.parseFloat(attValue);
					}
					catch (NumberFormatException ee)
					{

					}
				}
				try
				{
					// Boolean.parseBoolean does not throw: every non-numeric value without another
					// rule ends here, "true" in any case giving true and anything else false.
					return Boolean.parseBoolean(attValue);
				}
				catch (Exception ex)
				{
				}
			}

		}

		catch (ClassCastException e)
		{
			e.printStackTrace();
		}

		// Reached only after a ClassCastException, since each branch above returns.
		return view;
	}

	/**
	 * Applies with the lifecycle callback from gatherAttributesIntoTag enabled.
	 */
	public View applyXmlAttributes(View view, HashMap attributesMap) throws FileNotFoundException {
		return applyAttributesToView(view, attributesMap, false);
	}
	
	/**
	 * Stores all attributes in the tag first so setters and error messages can read the full map,
	 * then applies each one. HashMap order is unspecified, so attributes apply in no fixed order.
	 */
	public View applyAttributesToView(View view, HashMap attributesMap, boolean skipTrigInvError)
			throws FileNotFoundException {

		long time = new Date().getTime();
		// Tags as Map
		gatherAttributesIntoTag(view, attributesMap, skipTrigInvError);

		AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "gatherXmlAttributesIntoTag: " + ((System.currentTimeMillis() - time) / (1000.0 * 1)));

		String attName;
		String attValue;

		for (Entry<String, String> entry : (Set<Entry<String, String>>) attributesMap.entrySet())
		{
			attName = entry.getKey();
			attValue = entry.getValue();
			if (!applyAttribute(view, attName, attValue, attributesMap))
			{
				AppLogger.log(AppLogger.LogGroup.PARSING, logTag, "METHOD NOT FOUND: " + view.getClass().getName() + "." + attName + ": " + attValue);
				
				// Each unmatched attribute is appended to an unknownMethods file in the debug
				// folder when that folder yields one, creating the file if needed.
				File methodNotFound = AppDirectories.INSTANCE.getDebugFolder().findFile("unknownMethods");
				if(methodNotFound != null) {
					if(!methodNotFound.exists()) {
						try {
							methodNotFound.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					FileHelper.INSTANCE.appendToFile(methodNotFound, view.getClass().getName() + "." + attName + ": " + attValue, true);
				}

				final String attNameFinal = attName;
				final String attValueFinal = attValue;
				final View parentViewFinal = view;

				// The dialog is posted to the main looper because this can run while parsing off
				// that thread.
				new Handler(Looper.getMainLooper()).post(() -> {
                    XmlLayoutInflater.reportMethodNotFound(parentViewFinal, attNameFinal, attValueFinal);
                });

			}
		}

		AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "applyXmlAttributesWidgets: " + ((new Date().getTime() - time) / (1000.0 * 1)));
		// Called after every attribute has been tried, including ones that failed.
		if (view instanceof GnWidgetLifeCycle)
			((GnWidgetLifeCycle) view).onAllMethodsInvoked(view);
		return view;

	}

	/**
	 * Clears backgrounds and children of each root from the last parse; each stored root must be a
	 * ViewGroup. It also fires onParseError and empties the static field-name cache shared by all
	 * instances.
	 */
	public void releaseViews()
	{
		if (rootViewsById != null)
		{
			for (int viewId : (Set<Integer>) rootViewsById.keySet())
			{
				ViewGroup root = (ViewGroup) rootViewsById.get(viewId);
				BitmapUtils.clearBackgrounds(root);
				root.removeAllViews();
			}
		}
		onParseError();
		resolvedFieldNames.clear();
	}

	/**
	 * Builds one element's view: creates it, applies its attributes, checks it, gives it layout
	 * params from the enclosing ViewGroup, records top-level ids, then binds style and events.
	 * Returns null to make parseViewTree skip the element.
	 */
	protected View createView(XmlPullParser parser) throws FileNotFoundException {
		long time = System.currentTimeMillis();

		final String name = parser.getName();
		AppLogger.log(AppLogger.LogGroup.PARSING, logTag, "** createView - name: " + name + " **");
		// GnNfcEmulator elements are dropped unless the automation preference is on; their
		// children still attach to the nearest pushed ancestor.
		if(!PreferenceUtils.getBoolean("PREF_KEY_INPUTS_AUTOMATION", Boolean.FALSE)) {
			if(name.equals("com.obrolio.widgets.GnNfcEmulator"))
				return null;
		}
		// The attribute set reads the parser's current start tag, so it is only valid before the
		// parser advances.
		AttributeSet attribs = Xml.asAttributeSet(parser);
		long time2 = System.currentTimeMillis();
		AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "Xml.asAttributeSet: " + ((double) (time2 - time) / 1000.0));

		View view;

		ViewGroup parent = null;
		// The parent is the nearest pushed ViewGroup, which may not be the XML parent when an
		// intermediate element was not pushed.
		if (!viewGroupStack.isEmpty())
			parent = (ViewGroup) viewGroupStack.peek();

		view = (View) createElement(parser, attribs, parent);
		time2 = System.currentTimeMillis();
		AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "after createAndroidElement: " + ((double) (time2 - time) / 1000.0));
		if (view == null)
			return null;

		HashMap attribsMap = attributesToMap(attribs);

		// While layoutId is unset and the activity has no current title, the first element's id
		// (null if it has none) becomes layoutId.
		if (layoutId == null && (LayoutActivity.currentInstance != null && LayoutActivity.currentInstance.currentTitle == null))
		{
			layoutId = (String) attribsMap.get("android:id");
		}

		String currentId = (String) attribsMap.get("android:id");

		// With a title present, only a root-level element whose id differs from the current title
		// sets layoutId.
		if (layoutId == null && (LayoutActivity.currentInstance != null && LayoutActivity.currentInstance.currentTitle != null))
		{
			if (currentId != null && !LayoutActivity.currentInstance.currentTitle.equals(currentId) && viewGroupStack.isEmpty())
				layoutId = (String) attribsMap.get("android:id");
		}

		applyXmlAttributes(view, attribsMap);
		time2 = System.currentTimeMillis();
		AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "after applyXmlAttributesWidgets: " + ((double) (time2 - time) / 1000.0));

		// Runs after the tag is filled, since the check reads gn:s_sourceType from it.
		validateEditText(view);

		// Set layout params from the parent view, if appropriate, before we
		// add the view.
		if (viewGroupStack.size() > 0)
		{
			// Only non-root views get params here; parseViewTree gives the root params built from
			// its own class.
			view.setLayoutParams(createViewLayoutParams(attribs, (ViewGroup) viewGroupStack.peek(), view));
		}

		// A root-level view with an id is recorded as top-level, and its id becomes layoutId and
		// the activity's current title.
		if (viewGroupStack.isEmpty())
		{
			if (topLevelViewIds == null)
				topLevelViewIds = new ArrayList();
			if (view.getId() != -1)
			{
				topLevelViewIds.add(view.getId());
				layoutId = StringHelper.getMapValueTrimmed("android:id", view.getTag());
				LayoutActivity.currentInstance.currentTitle = layoutId;
				registerViewId(view.getId(), view);
			}
		}

		if (view instanceof FragmentViewPager)
		{
			fragmentViewPager = (FragmentViewPager) view;
		}

		// Styles and events are bound last; the style entries merged here reach event binding,
		// while applyXmlAttributes above saw only the element's own attributes.
		applyTagAttributes((HashMap<String, String>) attribsMap, view, themeResId);

		return view;

	}

	/**
	 * "dp" scales by display density and truncates: "16dp" at density 2.0 gives 32, "1.5dp" at 1.5
	 * gives 2. "sp" uses the pixel unit, so "14sp" stays 14. Values with neither give null.
	 */
	public Object parseDimension(String attValue)
	{
		if (attValue.contains("dp"))
		{
			DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
			int pixelDimension = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.valueOf(attValue.replace("dp", "")), metrics));
			return pixelDimension;

		}
		else if (attValue.contains("sp"))
		{
			// kept as raw value; text sizes are applied in sp by the widget
			DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
			int pixelDimension = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, Float.valueOf(attValue.replace("sp", "")), metrics));
			return pixelDimension;
		}
		return null;
	}

	/**
	 * Returns a boolean value whether the layout constructor has experienced a
	 * parse error.
	 * 
	 * @return boolean
	 */
	public boolean hasParseFailed()
	{
		return parseAborted;
	}

	/**
	 * Primitive type name to wrapper class, used to turn a requested return type into something
	 * Class.cast can use.
	 */
	static Map primitiveWrapperTypes = new HashMap();

	static
	{
		primitiveWrapperTypes.put("int", Integer.class);
		primitiveWrapperTypes.put("long", Long.class);
		primitiveWrapperTypes.put("double", Double.class);
		primitiveWrapperTypes.put("float", Float.class);
		primitiveWrapperTypes.put("bool", Boolean.class);
		primitiveWrapperTypes.put("char", Character.class);
		primitiveWrapperTypes.put("byte", Byte.class);
		primitiveWrapperTypes.put("void", Void.class);
		primitiveWrapperTypes.put("short", Short.class);
		primitiveWrapperTypes.put(CharSequence.class.getName(), String.class);
	}

	// attributes that are handled together by one setter
	static Map<String, String[]> setterAttributeGroups = new HashMap<String, String[]>();

	static
	{
		setterAttributeGroups.put("setTypeface", new String[] { "android:textStyle", "android:typeface", "android:fontFamily" });
	}

	static double parseTime = 0.0;

	/**
	 * Fills the shared skip list only while it is empty, so only the first instance adds the
	 * prefixes; childContainerTypes entries are put again each time with the same values. A parser
	 * factory failure is reported and marks the instance as aborted.
	 */
	public XmlLayoutInflater(Activity activity)
	{
		if (skippedAttributePrefixes.size() == 0)
		{
			skippedAttributePrefixes.add("gn:data_");
			skippedAttributePrefixes.add("gn:act_");
			skippedAttributePrefixes.add("gn:alias");
			skippedAttributePrefixes.add("gn:event_");
			skippedAttributePrefixes.add("gn:dataType");
			skippedAttributePrefixes.add("android:layout_");
			skippedAttributePrefixes.add("xmlns:");
			skippedAttributePrefixes.add("gn:disableSwipe");
			skippedAttributePrefixes.add("gn:imeActionSend");
			skippedAttributePrefixes.add("gn:imeActionNext");
			skippedAttributePrefixes.add("gn:imeActionDone");
			skippedAttributePrefixes.add("gn:imeActionGo");
			skippedAttributePrefixes.add("gn:setBackgroundPressed");
			skippedAttributePrefixes.add("gn:serverTableGenerator");
			skippedAttributePrefixes.add("gn:keepInMemory");

			// listView specific
			skippedAttributePrefixes.add(GnListView.ATTRIB_CUSTOM_XML);
			skippedAttributePrefixes.add(GnListView.ATTRIB_CUSTOM_HEADER_XML);
			skippedAttributePrefixes.add(GnListView.ATTRIB_CUSTOM_ROW_XML);
			skippedAttributePrefixes.add(GnListView.ATTRIB_CUSTOM_ROW_XML_ODD);
			skippedAttributePrefixes.add(GnListView.ATTRIB_CUSTOM_ROW_XML_EVEN);
			skippedAttributePrefixes.add(GnListView.ATTRIB_COMPLEX_CELL_LAYOUT);

			// signaturePad specific
			skippedAttributePrefixes.add(GnCaptureSignatureEmbedded.ATTRIB_MERGE_WITH_BACKGROUND);
		}
		childContainerTypes.put("android.widget.ScrollView", "FrameLayout");
		childContainerTypes.put("com.obrolio.widgets.GnScrollView", "FrameLayout");
		childContainerTypes.put("com.obrolio.widgets.GnEditText", "LinearLayout");
		childContainerTypes.put("com.obrolio.widgets.GnPhoneNumber", "LinearLayout");
		childContainerTypes.put("com.obrolio.widgets.GnEmail", "LinearLayout");
		childContainerTypes.put("com.obrolio.widgets.GnRadioGroup", "RadioGroup");
		childContainerTypes.put("com.obrolio.widgets.GnRadioButton", "RadioGroup");
		// Defaults to the running app's id; the two-argument constructor may replace it.
		this.appId = ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();
		this.activity = activity;
		this.themeResId = themeResId;
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			xmlParser = factory.newPullParser();
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
			new Handler(activity.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.ERROR, ResourceManager.getInstance().getStringForApp("@string/$msgBoxErrorParserTitle"), ResourceManager.getInstance().getStringForApp("@string/$msgBoxParserError"));
				}
			});

			parseAborted = true;
			onParseError();
		}
	}

	/**
	 * 
	 * @param activity
	 * @param appId
	 *            app id, or null for the id of the current app
	 */
	public XmlLayoutInflater(Activity activity, String appId)
	{
		// Null keeps the running app's id.
		this(activity);
		if (appId != null)
		{
			this.appId = appId;
		}
		else
		{
			this.appId = ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();
		}
	}

	/** Evaluate the layout resource. */
	protected View parseViewTree(XmlPullParser parser)
	{
		try
		{
			// Walks pull-parser events, creating a view per start tag and keeping a stack of open
			// ViewGroups so each view is added to the right parent. Returns the first view
			// created, or null on an error.
			viewGroupStack.clear();

			// One buffer per open element collects its text; it is discarded at the end tag.
			Stack<StringBuffer> textBuffers = new Stack<StringBuffer>();
			// One flag per start tag, pushed before createView so that elements returning null
			// still get a flag and end tags stay paired.
			Stack<Boolean> pushedGroups = new Stack<Boolean>();
			View view;
			View rootView = null;

			// The loop ends at END_DOCUMENT or as soon as any step sets parseAborted; in a for
			// loop, continue still advances the parser.
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT && !parseAborted; type = parser.next())
			{
				switch (type)
				{
					case XmlPullParser.START_DOCUMENT:
					{
						// Reset the stack
						textBuffers.clear();
						break;
					}

					case XmlPullParser.START_TAG:
					{
						StringBuffer buffer = new StringBuffer();
						textBuffers.push(buffer);
						pushedGroups.push(Boolean.FALSE);
						long time = System.currentTimeMillis();

						view = createView(parser);
						if (view != null)
						{
							String id = StringHelper.getMapValueTrimmed("android:id", view.getTag());
							if (id != null)
							{
								// The first id seen in this parse names the screen under which
								// every later view with an id is registered.
								if (ViewIdRegistry.currentScreen == null)
									ViewIdRegistry.currentScreen = id;
								ViewIdRegistry.putView(ViewIdRegistry.currentScreen, id, view);
							}
						}
						if (view == null)
							continue;
						long time2 = System.currentTimeMillis();
						AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "createView " + view.getClass().getName() + ": " + ((double) (time2 - time) / 1000.0));
						// The first view created is the root and gets params from its own class;
						// every later view is added to the top of the stack, which is empty if the
						// root was not pushed, and then peek throws EmptyStackException and the
						// generic catch reports it.
						if (rootView == null)
						{
							view.setLayoutParams(createViewLayoutParams(Xml.asAttributeSet(parser), (ViewGroup) view, view));
							rootView = view;
						}
						else
						{
							((ViewGroup) viewGroupStack.peek()).addView(view);
						}

						// Only plain platform ViewGroups, RadioGroups and GnScrollView become
						// parents for the elements that follow. Other com.obrolio ViewGroups are
						// not pushed, so their nested tags are added to the nearest pushed
						// ancestor instead.
						if (view instanceof ViewGroup
								&& (!view.getClass().getName().contains("com.obrolio") || view instanceof RadioGroup || view.getClass().getName().equals("com.obrolio.widgets.GnScrollView")))
						{
							viewGroupStack.push((ViewGroup) view);
							// Marks the flag pushed for this element so its end tag pops the
							// stack.
							pushedGroups.set(pushedGroups.size() - 1, Boolean.TRUE);
						}
						break;
					}
					case XmlPullParser.TEXT:
					{
						// Text goes to the innermost open element's buffer.
						textBuffers.peek().append(parser.getText());
						break;
					}
					case XmlPullParser.END_TAG:
					{
						textBuffers.pop();

						// Pushes and pops must stay paired. A view is pushed only by the ViewGroup
						// test at the START_TAG, and this pop follows the flag recorded for the
						// same element, so the stack keeps its parent.
						if (pushedGroups.pop())
						{
							viewGroupStack.pop();

						}
						break;
					}
				}
			}
			// Only a root with an id is stored, and a keep-in-memory layout also registers that id
			// with ViewCache.
			if (rootViewsById == null)
				rootViewsById = new HashMap<Integer, View>();

			// A null root means no element produced a view.
			if(rootView == null){
				DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.ERROR,null,layoutFileName + ResourceManager.getInstance().getStringForApp("@string/$msgBoxParserErrorParsingFileError"));
			} else if (rootView.getId() != -1)
			{
				if (ViewUtils2.isKeepInMemory(layoutFileName))
				{
					ViewCache.addRootId(rootView.getId());
				}
				rootViewsById.put(rootView.getId(), rootView);
			}
			return rootView;

		}
		catch (XmlPullParserException e)
		{
			// Log an error if we have one.
			e.printStackTrace();
			new Handler(activity.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					DialogManager.INSTANCE.showDialogWithRestart(DialogManager.DialogType.ERROR, "Parser XML file error", layoutNameOf(XmlLayoutInflater.this) + ResourceManager.getInstance().getStringForApp("@string/$msgBoxParserErrorParsing") + e.getMessage());
				}
			});
			parseAborted = true;
			onParseError();

		}
		catch (IOException e)
		{
			// Log an error if we have one.
			e.printStackTrace();
			new Handler(activity.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					DialogManager.INSTANCE.showDialogWithRestart(DialogManager.DialogType.ERROR, "Parser XML file error", layoutNameOf(XmlLayoutInflater.this) + ResourceManager.getInstance().getStringForApp("@string/$msgBoxParserErrorFile") + e.getMessage());
				}
			});
			parseAborted = true;
			onParseError();

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			new Handler(activity.getMainLooper()).post(new Runnable()
			{

				@Override
				public void run()
				{
					DialogManager.INSTANCE.showDialogWithRestart(DialogManager.DialogType.ERROR, "Parser XML file error", layoutNameOf(XmlLayoutInflater.this) + " " + ex.getMessage());
				}
			});
			parseAborted = true;
			onParseError();

		}
		// Reached only after one of the catches above.
		return null;
	}

	/**
	 * Decides by tag name alone: names ending in Layout or RadioGroup and a fixed set of exact
	 * names. "LinearLayout" qualifies; "android.widget.Spinner" does not, since only the bare
	 * "Spinner" matches.
	 */
	protected boolean isContainerTag(String name) {
		if (name.endsWith("Layout")
				|| name.endsWith("RadioGroup")
				|| name.equals("TableRow")
				|| name.equals("ScrollView")
				|| name.equals("DatePicker")	
				|| name.equals("TimePicker")
				|| name.equals("Spinner")
				|| name.equals("ViewPager")
				|| name.equals("ListView")
				|| name.equals("com.obrolio.widgets.GnScrollView")) {
			return true;
		}

		return false;
	}

	/**
	 * Null until inflateFromString creates a table.
	 */
	public Hashtable getLocalIdTable()
	{
		return localIdTable;
	}

	/**
	 * Case-insensitive constant lookup with field names uppercased and nothing removed.
	 */
	public Object findConstant(Class<?> cls, String attValue)
	{
		return findPublicConstant(cls, attValue, null);
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// T is erased, so the cast is not checked at run time and the original Throwable, checked
		// or not, is thrown as is; the method never returns normally.
		throw (T) thrown;
	}

}
