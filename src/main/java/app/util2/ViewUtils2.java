/*
 * Static helpers for screens inflated from app-defined XML layouts, where each widget's tag holds
 * its XML attributes such as android:id. loadLayout and inflateLayout read layout text through
 * ResourceManager, call preloadLayoutResources to warm the drawables, strings and style-referenced
 * values it needs, then hand the text to XmlLayoutInflater. Lookups either climb the hierarchy to
 * a root id and fetch that screen from ViewCache, or walk the tree comparing tag ids. The
 * remaining helpers collect, hide, show, reset, disable and restore groups of views, and hand out
 * generated ids. Most lookups read the current LayoutActivity from StorageManager, so a layout
 * activity must be current when they run.
 */
package app.util2;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.GnStyle;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.layout.ViewCache;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnCalendar;
import com.obrolio.widgets.GnCaptureSignature;
import com.obrolio.widgets.GnCheckBox;
import com.obrolio.widgets.GnDatePicker;
import com.obrolio.widgets.GnDateTimePicker;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnDropDownSelection;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnEmail;
import com.obrolio.widgets.GnExpandableListView;
import com.obrolio.widgets.GnImageView;
import com.obrolio.widgets.GnListOfMedia;
import com.obrolio.widgets.GnListView;
import com.obrolio.widgets.GnMediaAction;
import com.obrolio.widgets.GnMediaGallery;
import com.obrolio.widgets.GnPhoneNumber;
import com.obrolio.widgets.GnRadioGroup;
import com.obrolio.widgets.GnTableView;
import com.obrolio.widgets.GnTimePicker;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.internal.ExpandableHeightListView;
import com.obrolio.widgets.internal.TimePicker;

import app.storage.AppDirectories;
import app.log.AppLogger;
import app.resources.cache.ResourceCache;
import app.resources.cache.ResourceManager;
import app.resources.cache.ResourcePaths;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FilenameUtils;

/**
 * This class contains different utils methods regarding {@link android.view.View}
 */
public abstract class ViewUtils2 {

    /**
     * Tag used for every AppLogger call in this class.
     */
    private static String logTag = "ViewUtils2";

    /**
     * Source for nextId; starts at 1000000 so the first generated id is 1000000 and stays within
     * the 0x00FFFFFF range nextId keeps.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1000000);

    /**
     * Set when loadLayout starts and read by its SPEED log lines, which report seconds elapsed
     * since then; being public and static, it holds the start of the most recent load.
     */
    public static long lastLoadTime;

    /**
     * Exact widget classes that collectNestedChildren treats as leaves: it does not descend into
     * them unless assumeLastWidgetSuffix is set. The check uses getClass(), so a subclass of a
     * listed type is not treated as a leaf.
     */
    private static ArrayList leafWidgetTypes = new ArrayList();

    static {
        leafWidgetTypes.add(GnEditText.class);
        leafWidgetTypes.add(GnDropDown.class);
        leafWidgetTypes.add(GnDatePicker.class);
        leafWidgetTypes.add(GnDateTimePicker.class);
        leafWidgetTypes.add(GnTimePicker.class);
        leafWidgetTypes.add(GnMediaAction.class);
        leafWidgetTypes.add(DatePicker.class);
        leafWidgetTypes.add(TimePicker.class);
        leafWidgetTypes.add(GnPhoneNumber.class);
        leafWidgetTypes.add(GnEmail.class);
    }

    /**
     * Assumptions:<br/>
     * - ids are unique<br/>
     * <br/>
     * Traverses up in the <code>ViewGroup</code> until finds a root <code>ViewGroup</code> with a Map
     * @param parent    Parent <code>View</code>
     * @param idName    View's id in layout
     * @return
     */
    private static View findViewByName(View parent, String idName) {
        // Start time kept for timing; it is not read further in this method.
        long st = System.currentTimeMillis();

        View oldScreen = null;
        // Climbs from parent to the nearest view whose id is one of the activity's root ids; -1 if
        // none is found.
        int ancestorId = findAncestorIdIn(((LayoutActivity) StorageManager.getInstance().getCurrentActivity()).getRootIds(), parent);
        // The screen cached under that root id; without it there is nothing to search in.
        oldScreen = ViewCache.getView(ancestorId);
        if (oldScreen == null)
            return null;

        // The name is resolved to a numeric id through the activity's screen-id table using the
        // part after the first slash, e.g. "@+id/title" looks up "title"; a name without a slash
        // or an unknown name gives -1.
        View outputView = oldScreen.findViewById(ViewUtils2.getIdByName(idName, ((LayoutActivity) StorageManager.getInstance().getCurrentActivity()).getScreenIds()));
        return outputView;
    }

    /**
     * Returns a map containing view with ids that match with idsNames param (it is possible for one view to match with one or more ids
     * @param parent
     * @param idsNames
     * @return
     */
    public static Map getViewsByIdNames(ViewGroup parent, Set idsNames){
        // Null is returned, not an empty map, for a null parent or an empty name set, so callers
        // must check for null.
        if (parent == null) return null;

        if (idsNames == null || idsNames.isEmpty()) return null;

        Map map = new HashMap();

        // Includes parent itself, then its descendants in depth-first order, subject to the
        // collection rules of collectNestedChildren.
        ArrayList<View> col = (ArrayList<View>) collectSelfAndChildren(parent, new ArrayList());
        for(View view: col){
            //get idName key
            String idName = null;
            if (view.getTag() != null && StringHelper.hasMapKey("android:id", view.getTag())){
                // Strips the "@+id/" prefix so tag ids compare with plain names; e.g. "@+id/email"
                // becomes "email".
                idName = StringHelper.getMapValueTrimmed("android:id", view.getTag()).replace("@+id/", "");
            }

            if (idName != null){
                if (idsNames.contains(idName)){
                    // If several views carry the same name, a later one in traversal order
                    // overwrites the earlier entry.
                    map.put(idName, view);
                }
            }
        }

        return map;
    }

    /**
     * Hides every view in the list; showViews is the counterpart.
     */
    public static void hideViews(List<View>views){

        for (View v: views){
            // A GnEditText records its visibility state before being hidden so showViews can
            // restore it through setLastVisibilitySettings; saving after setting GONE would record
            // the hidden state.
            if (v instanceof GnEditText){
                ((GnEditText)v).savelastVisibilitySettings();
            }

            v.setVisibility(View.GONE);
            // Dropping focus keeps a hidden field from still receiving key input.
            v.clearFocus();
        }
    }
    /**
     * Checks if layout has parameter gn:keepInMemory="true"
     * @param layoutName
     * @return
     */
    public static boolean isKeepInMemory(String layoutName){
        // Accepts "@layout/name" or a bare name.
        String layout = layoutName.replace("@layout/", "");

        String layoutText = ResourceManager.getInstance().loadLayout(layout);

        // A plain substring test on the raw layout text: only the exact text
        // gn:keepInMemory="true" counts, so other spacing or quoting returns false.
        if (layoutText != null && layoutText.contains("gn:keepInMemory=\"true\"")){
            return true;
        }

        return false;
    }

    /**
     * Checks whether the android:id in the view's tag matches <code>widgetId</code>
     * @param widgetId
     * @return
     */
    public static boolean matchesViewId(String widgetId, View iv){
        // Both sides lose their id prefix, so "@+id/name" and "name" match each other.
        String searchId = StringHelper.removeIdPrefix(widgetId);

        if (iv.getTag() == null )
            return false;

        if (StringHelper.hasMapKey("android:id", iv.getTag())) {
            String _id = StringHelper.getMapValueTrimmed("android:id", iv.getTag());

            if (_id != null){
                 _id = StringHelper.removeIdPrefix(_id);

                if (_id.equals(searchId)){
                    return true;
                }
            }

        }

        return false;
    }

    /**
     * Loads layout and inflates it
     * @param layoutName - layout file name. Can be with or without xml extension
     * @param layoutId - id of layout
     * @return true if layoutName is null or xml data parse failed, in other cases returns false.
     */
    public static boolean loadLayout(String layoutName, int layoutId, boolean isFooterLoading){
        // Recorded before any check so the timing logs below measure the whole load.
        lastLoadTime = System.currentTimeMillis();

        if (layoutName == null){
            AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "loadLayout(): layoutId is NULL! Aborting...");
            // Callers treat true as failure and false as success.
            return true; //true means - an error happened
        }

        // Looks for a layout file whose first android:id equals layoutName, so a layout can also
        // be requested by its root id.
        String searchLayout = findLayoutWithId(layoutName);

        // The found file name replaces layoutName; if nothing was found and the name has no ".xml"
        // suffix, layoutName becomes null, no file matches below, and the method returns false
        // without inflating anything.
        if (searchLayout != null || !layoutName.endsWith(".xml"))
            layoutName = searchLayout;

        List<String> files = AppDirectories.INSTANCE.getLayoutFolder().getFileNames();

        // Only the first file whose name equals layoutName is loaded; the loop breaks right after.
        for (String f : files) {
            if (f.equals(layoutName)) {

                String xmlData = ResourceManager.getInstance().loadLayout(f);

                // Drawables, strings and style-referenced values are loaded before inflation, so
                // the inflater finds them ready.
                preloadLayoutResources(xmlData);

                AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "after loadXmlLayoutResourceData: " + ((System.currentTimeMillis() - lastLoadTime) / 1000.0));

                XmlLayoutInflater inflater = new XmlLayoutInflater(((LayoutActivity) StorageManager.getInstance().getCurrentActivity()));

                // The "@layout/" prefix is added back because the inflater takes the layout
                // reference form.
                inflater.inflateHierarchy("@layout/"+f, xmlData, isFooterLoading);
                
                // A parse failure is reported as true right away, and the view pager is not
                // updated.
                if (inflater.hasParseFailed()){
                    return true;
                }

                AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "LAYOUT " + layoutName + " PARSED IN: " + ((System.currentTimeMillis() - lastLoadTime) / 1000.0));

                //Pass rootIds to the view pager unless the footer is loading
                if (((LayoutActivity) StorageManager.getInstance().getCurrentActivity()).viewPager != null && !isFooterLoading){
                    // The footer has no own pages, so the pager only gets root ids from main
                    // layout loads; an exception here is printed and the load still counts as a
                    // success.
                    try{
                        ((LayoutActivity) StorageManager.getInstance().getCurrentActivity()).viewPager.setRootIds(((LayoutActivity) StorageManager.getInstance().getCurrentActivity()).rootIds);
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }

                // Stops after the first matching file.
                break;
            }
        }

        // Also returned when no file matched layoutName.
        return false;
    }

    /**
     * Preloads drawable and string resources. Styles are not preloaded here.
     */
    private static void preloadResources(HashSet<String> resources){
        //Iterate over a copy of the set
        Set<String> clonedResources = new HashSet<>(resources);
        // The set is copied before iterating, so iteration sees a fixed snapshot.
        for(String resName: clonedResources){
            // Chosen by substring and tested in this order, so "@drawable/string_icon" goes to the
            // drawable branch; names containing neither word, such as styles or colors, are
            // skipped.
            if (resName.contains("drawable")){
                //Load it as nine patch first, fall back to a normal drawable
                boolean b = ResourceManager.getInstance().getNinePatchDrawable(resName) == null;

                // b is true when no nine-patch was returned for the name, so only then is the
                // plain drawable loaded.
                if (b)
                    ResourceManager.getInstance().getDrawable(resName);
            }else if (resName.contains("string")){
                // The returned string is discarded; only the lookup itself is wanted.
                ResourceManager.getInstance().getStringForApp(resName);
            }
        }
    }

    /**
     * Collects every resource the layout text references, adds values pulled from its styles, then
     * preloads drawables and strings through preloadResources.
     */
    public static void preloadLayoutResources(String xmlText){
        long loadStartTime = System.currentTimeMillis();

        // Resource references found in the layout text; null means there is nothing to preload.
        HashSet<String> resources = XmlResourceParser.extractLayoutTexts(xmlText);

        if (resources == null ) return;

        //Get style graph
        HashSet graphIds = new HashSet();
        // Only references whose name contains "style" are resolved here; their owning apps are
        // gathered into graphIds so the matching style maps can be scanned below.
        for(String s: resources){
            if (s.contains("style")){
                GnStyle style = ResourceManager.getInstance().getStyle(s);

                if (style != null){
                    String appId = ResourcePaths.getAppIdFromPath(s);
                    // A style owned by the running app is keyed by its app id, while appId is set
                    // to null so applyStyleParents builds parent names without an app segment;
                    // styles of other apps keep their app id in the parent names.
                    if (appId != null && appId.equals(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())){
                        graphIds.add(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
                        appId = null;
                    }
                    else graphIds.add(appId);

                    //Load parents of this style
                    applyStyleParents(appId, style);
                }
            }
        }

        //Get all values from graph
        for(Object graphId: graphIds){
            // Each gathered app id selects one style map in the cache; a missing map adds nothing.
            if (ResourceCache.getInstance().getStyleMap((String)graphId) != null){
                Collection<GnStyle> col = ResourceCache.getInstance().getStyleMap((String)graphId).values();

                // Every style in the map is scanned, not only those named in the layout, so values
                // from unrelated styles of the same app are preloaded too.
                for(GnStyle st: col){
                    HashMap<String, String> attVals = st.getAttributeValues();

                    if (attVals != null){
                        Set<Map.Entry<String, String>> set2 = attVals.entrySet();
                        for(Map.Entry m :set2){

                            String keyColl = (String)m.getKey();
                            String valueColl = (String)m.getValue();

                            //Supress gn:to styles
                            if (valueColl != null){
                                // Values must look like a resource reference, i.e. contain "@", at
                                // least one character, then "/": "@drawable/bg" passes, "#ffffff"
                                // does not. Navigation, query, layout, action and data keys are
                                // excluded, as are combined values.
                                if (!keyColl.contains("gn:to") &&
                                        !keyColl.contains("gn:query") &&
                                        valueColl.matches(".*@.+?/.*") &&
                                        !keyColl.contains("android:layout_") &&
                                        !keyColl.contains("gn:act_") &&
                                        !valueColl.contains("]|[") && //skips combined values like @someValue]|[@someOtherValue
                                        !keyColl.contains("gn:data_") && !keyColl.contains("gn:imeActionNext")){
                                    // resources is a set, so a value already present is not added
                                    // twice.
                                    if (!resources.contains(m.getValue())){
                                        resources.add((String)m.getValue());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Logs seconds since this method started, before and after the preload.
        AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "before for: " + ((System.currentTimeMillis() - loadStartTime) / 1000.0));
        //Pre-Load all resources
        preloadResources(resources);
        AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "after for: " + ((System.currentTimeMillis() - loadStartTime) / 1000.0));
    }

    /**
     * Returns Integer id from hashtable by name that is separated with slash
     * @param nameWithSlash
     * @param table
     * @return
     */
    public static int getIdByName(String nameWithSlash, Hashtable table){
        // A null name or table gives -1, the same value as a name that is not found.
        if (nameWithSlash != null && table != null){
            int slashIndex = nameWithSlash.indexOf("/");
            int i = -1;
            if (slashIndex != -1){
                // Only the text after the first slash is the key; e.g. "@+id/title" looks up
                // "title".
                String name = nameWithSlash.substring(slashIndex + 1);
                Integer ii = (Integer) table.get(name);

                if (ii != null) i = (int)ii;
            }

            return i;
        }

        return -1;
    }

    /**
     * Linear scan that returns the key of the first entry whose value equals id, or null if none;
     * with duplicate values, which key comes back depends on the Hashtable's iteration order.
     */
    public static String getNameById(Integer id, Hashtable ht){
        Set<Map.Entry<String, Integer>> h = ht.entrySet();

        Iterator<Map.Entry<String, Integer>> it = h.iterator();

        Map.Entry e;
        while(it.hasNext()){
            e = (Map.Entry)it.next();

            // Both tests compare the same number, the second through its decimal text.
            if (((Integer)e.getValue()).intValue() == id)
                return (String)e.getKey();
            else if (((Integer)e.getValue()).toString().equals(String.valueOf(id))){
                return (String)e.getKey();
            }
        }

        //if nothing returned...
        return null;
    }

    /**
     * Returns the id stored for key; when add is true a missing key gets the table's current size
     * as a new id and is stored, otherwise -1 is returned.
     */
    public static int getOrAddId(String key, Hashtable table, boolean add){
        Integer value = (Integer) table.get(key);

        if (value == null && add) {
            // With three entries the new key gets 3; ids stay consecutive from 0 as long as
            // entries only come in through this method.
            int index = table.size();
            value = new Integer(index);
            table.put(key, value);
        }

        return value != null ? value.intValue() : -1;
    }

    /**
     * Returns a view built from app layout text when ResourceManager has it, otherwise from a
     * packaged Android layout with the same base name, or null if neither exists.
     */
    public static View inflateLayout(XmlLayoutInflater inflater, String layoutName, String xmlText, ViewGroup container){
        View view = null;

        //Try to load the layout text from resources
        String text = ResourceManager.getInstance().loadControlLayout(xmlText);
        // App layout text takes precedence over a packaged layout of the same name.
        if (text != null){
            // Resources referenced by the control layout are loaded before inflation, as
            // loadLayout does for screens.
            preloadLayoutResources(text);

            view = inflater.inflateFromString(StringHelper.getFileName(xmlText), text);
        }
        else {
            // Path and extension are dropped, e.g. "controls/row.xml" becomes "row", which is the
            // name Android layout resources use.
            String fileName = FilenameUtils.getBaseName(xmlText);
            // getIdentifier returns 0 when no such layout is packaged, and view then stays null.
            int resId = StorageManager.getInstance().getCurrentActivity().getResources().getIdentifier(fileName, "layout", StorageManager.getInstance().getCurrentActivity().getPackageName());

            // attachToRoot is false: container only supplies layout params and the caller adds the
            // view.
            if (resId != 0){
                //layout is loaded from default android resources
                view = ((LayoutInflater)StorageManager.getInstance().getCurrentActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(resId, container, false);
            }
        }

        return view;
    }

    /**
     * Counterpart of hideViews: GnEditText restores the state saved when hidden, then every view
     * is made visible.
     */
    public static void showViews(List<View>views){
        for (View v: views){
            if (v instanceof GnEditText)
                ((GnEditText)v).setLastVisibilitySettings();

            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns each view to its empty or default state by type; the branches are tested in order
     * and only the first matching one runs, so a view matching several types gets the earliest
     * branch.
     */
    public static void resetViews(List<View> views){
        for(final View view: views){
            if (view instanceof EditText){
                // Only views that carry a tag are cleared; the error marker is removed in every
                // case.
                if (view.getTag() != null && (view.getId() > 16909999 || view.getId() < 16900000)) { //ids in range 16900000..16909999 are not cleared
                    ((EditText)view).setText("");
                }

                ((EditText)view).setError(null);
            }else if (view instanceof GnEditText){
                ((GnEditText)view).stopLocationService();

                ((GnEditText)view).getEditText().setText("");
                ((GnEditText)view).getEditText().setError(null);

                // The location service is stopped before clearing and restarted afterwards only
                // for GPS widgets.
                if (((GnEditText)view).isGPSWidget())
                    ((GnEditText)view).startLocationService();

                // When an address spinner exists, its button is hidden again after the reset.
                if (((GnEditText)view).getAddressSpinner() != null)
                    ((GnEditText)view).getButton().setVisibility(View.INVISIBLE);

            }else if (view instanceof GnDropDownSelection){
                ((GnDropDownSelection) view).clearDataSelection();

                // Runs 50 ms later on the main thread, after clearDataSelection has returned.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    // Calls the widget's detach handling directly; the view is not actually
                    // removed from the window.
                    @Override
                    public void run() {
                        ((GnDropDownSelection)view).onDetachedFromWindow();
                    }
                }, 50);

            }else if (view instanceof GnDropDown){
                ((GnDropDown) view).clearDropdownData();
            }
            else if (view instanceof ScrollView){
                ((ScrollView) view).scrollTo(0, 0);
            }
            else if (view instanceof GnImageView){

                ((GnImageView) view).setData(null);

            }else if (view instanceof ImageView){

                // Only images bound to data, having both gn:data_request and gn:data_field in the
                // tag, are cleared; other images keep their picture.
                if (view.getTag() != null){
                    // Read only to check that the gn:data_request key is present.
                    String addToScreenDependentCollection = StringHelper.getMapValueTrimmed("gn:data_request", view.getTag());

                    String fieldName = StringHelper.getMapValueTrimmed("gn:data_field", view.getTag());

                    if (addToScreenDependentCollection != null && fieldName != null){
                        // The bitmap is recycled before the drawable is detached; afterwards the
                        // view no longer holds a reference to it.
                        ImageView iv = (ImageView)view;

                        //recycle view
                        if (iv.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable)iv.getDrawable()).getBitmap() != null){
                            ((BitmapDrawable)iv.getDrawable()).getBitmap().recycle();
                        }

                        // Both setters are called with null so no drawable or bitmap stays
                        // attached.
                        iv.setImageDrawable(null);
                        iv.setImageBitmap(null);
                    }
                }

            }else if (view instanceof GnMediaAction){
                ((GnMediaAction)view).setStoredPaths(null);
            }else if (view instanceof GnPhoneNumber){
                ((GnPhoneNumber)view).setPhoneNumbers(new ArrayList<>());
            }else if (view instanceof GnEmail){
                ((GnEmail)view).setEmails(new DtEmail());
            }else if (view instanceof GnMediaGallery){
                ((GnMediaGallery)view).cleanWidget();
            }else if (view instanceof DatePicker){
                // android.text.format.Time months are 0-based, the same as DatePicker.updateDate
                // expects, so the picker shows today.
                Time now = new Time();
                now.setToNow();
                ((DatePicker)view).updateDate(now.year, now.month, now.monthDay);
            }else if (view instanceof GnDateTimePicker){
                ((GnDateTimePicker)view).setValue(System.currentTimeMillis());
            }else if (view instanceof GnListView){
                ((GnListView)view).setRowData(new DtRows());
            }else if (view instanceof GnExpandableListView){
                ((GnExpandableListView)view).clearData();
            }
            else if (view instanceof GnTableView){
                ((GnTableView)view).clearData();
            }
            else if (view instanceof TimePicker){
                // The picker is set to the current hour and minute.
                Time now = new Time();
                now.setToNow();
                ((TimePicker)view).setCurrentHour(now.hour);
                ((TimePicker)view).setCurrentMinute(now.minute);
            }else if (view instanceof GnCaptureSignature){
                ((GnCaptureSignature)view).setPathToFile(null);
            }else if (view instanceof GnCheckBox){

                // Unchecked unless the tag's android:checked says otherwise.
                Boolean b = false;

                //check if there is tag in code with android:checked key
                if (StringHelper.hasMapKey("android:checked", view.getTag())) {

                    // parseBoolean gives true only for "true" in any letter case; "yes", "1" or
                    // null give false.
                    String tagVal = StringHelper.getMapValueTrimmed("android:checked", view.getTag());

                    // A failure leaves b at false.
                    try{
                        b = Boolean.valueOf(Boolean.parseBoolean(tagVal));
                    }catch(Exception ex){

                    }
                }

                ((GnCheckBox)view).setChecked(b);
            }else if (view instanceof GnRadioGroup){
                ((GnRadioGroup)view).isEventTrigger = false;
                ((GnRadioGroup)view).clearCheck();
            }else if (view instanceof GnAutoCompleteTextView){
                ((GnAutoCompleteTextView)view).clearSelection();
                ((GnAutoCompleteTextView)view).clearData();
            }else if (view instanceof GnCalendar){
                ((GnCalendar)view).setData(null);
            }else if (view instanceof GnListOfMedia){
                ((GnListOfMedia)view).setData(null);
            }
        }
    }

    /**
     * Float.valueOf throws NumberFormatException for non-numeric text. The value is scaled by the
     * display density, e.g. "16" on a 2.0 density screen gives 32.0 px.
     */
    public static float dpToPx(Context context, String dpStr) {
        // Parses the dp amount from text.
        float dp = Float.valueOf(dpStr);
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
        return px;
    }

    /**
     * Disables children of <code>parent</code> and stores their previous enabled state in <code>ht</code>
     * @param parent
     */
    public static void disableChildren(ViewGroup parent, HashMap ht){
        // Walks the whole subtree depth-first, recording each child's current enabled state in ht
        // before changing it; pass the same map to restoreChildren afterwards.
        View view;
        for (int i = 0; i < parent.getChildCount(); i++) {
            view = parent.getChildAt(i);

            // Recorded before disabling, so the saved value is the state to restore later.
            ht.put(view, view.isEnabled());

            // Widgets with their own disable logic are not descended into; other ViewGroups are
            // disabled and searched recursively; plain views are recorded but left enabled.
            if (view instanceof GnWidgetUIChanges)
                ((GnWidgetUIChanges) view).disableWidget();
            else if (view instanceof ViewGroup) {
                view.setEnabled(false);//set this one to false also
                disableChildren((ViewGroup) view, ht);
            }
        }
    }

    /**
     * Reverses disableChildren with the same map: a view is enabled again only if its recorded
     * state was true, so views disabled beforehand stay disabled; views missing from the map are
     * not touched.
     */
    public static void restoreChildren(ViewGroup parent, HashMap ht){
        View view;
        for (int i = 0; i < parent.getChildCount(); i++) {
            view = parent.getChildAt(i);

            // Mirrors disableChildren: self-managing widgets are not descended into.
            if (view instanceof GnWidgetUIChanges){
                if (ht.containsKey(view)){
                    boolean isEnabled = (Boolean)ht.get(view);
                    if (isEnabled)
                        ((GnWidgetUIChanges) view).enableWidget();
                }
            } else if (view instanceof ViewGroup) {
                if (ht.containsKey(view)){
                    boolean isEnabled = (Boolean)ht.get(view);
                    if (isEnabled)
                        view.setEnabled(true);
                }

                // Recursion happens whether or not the group itself was recorded.
                restoreChildren((ViewGroup) view, ht);
            }
        }
    }

    /**
     * Lock-free counter: the value is taken and advanced with compareAndSet, and the loop retries
     * if another thread changed it in between, so concurrent callers get distinct values.
     */
    public static int nextId() {
        for (; ; ) {
            // The value returned to this caller.
            final int result = sNextGeneratedId.get();
            // keep ids within 0x00FFFFFF
            int newValue = result + 1;
            // E.g. when result is 0x00FFFFFF, newValue would be 0x01000000, so 1 is stored and the
            // next call returns 1.
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            // Fails if another thread advanced the counter first; the loop then retries with the
            // fresh value.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Loops up until finds {@link Activity}
     * @param view
     * @return
     */
    private static Activity findActivity(View view) {
        // A null view is logged and gives null rather than an exception.
        if (view == null){
            AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "View is null. Can not get activity by view. Aborting");
            return null;
        }

        Context context = view.getContext();
        // Unwraps context wrappers until an Activity appears; null if the chain ends without one.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    /**
     * Collects nested children. If <code>assumeLastWidgetSuffix</code> is true - every sub {@link ViewGroup} is collected and searched, default is false
     * @param parent
     * @param col
     * @param assumeLastWidgetSuffix
     * @return
     */
    private static List collectNestedChildren(ViewGroup parent, List col, boolean assumeLastWidgetSuffix){
        // A null parent returns col unchanged.
        if (parent == null) return col;

        View child;
        for(int i = 0; i < parent.getChildCount(); i++){
            child = parent.getChildAt(i);

            // A ViewGroup is added and descended into unless its exact class is a leaf widget;
            // with assumeLastWidgetSuffix every ViewGroup is descended into.
            if (child instanceof ViewGroup && !ViewUtils2.leafWidgetTypes.contains(child.getClass()) ||
                    child instanceof ViewGroup && assumeLastWidgetSuffix){
                // A container is added before its children, so col ends up in depth-first
                // pre-order.
                col.add(child);
                collectNestedChildren((ViewGroup) child, col, assumeLastWidgetSuffix);
            }else{
                //Collect it only if it has tag or assumeLastWidgetSuffix is true
                if (child.getTag() != null || assumeLastWidgetSuffix)
                    col.add(child);
            }
        }

        // The same list that was passed in, now filled.
        return col;
    }

    /**
     * Collects the screen that v belongs to: the cached root view found through alRootIds, or the
     * top of v's current hierarchy when no root id is found.
     */
    public static List getViewsUnder(ArrayList alRootIds, View v){
        //find upper root id
        int rootId = ViewUtils2.findAncestorIdIn(alRootIds, v);

        ArrayList alWidgets = new ArrayList();

        // -1 means v is not under any known root id.
        if (rootId != -1){
            //collect all views under the root screen
            return ViewUtils2.collectSelfAndChildren((ViewGroup) ViewCache.getView(rootId), alWidgets);
        }

        // Fallback when v is outside any cached root screen.
        return ViewUtils2.collectSelfAndChildren(ViewUtils2.getRootGroup(v), alWidgets);
    }

    /**
     * Collects children of <code>parent</code> with <code>assumeLastWidgetSuffix</code> set to false
     * @param parent
     * @param col
     * @return
     */
    public static List collectTopLevelChildren(ViewGroup parent, List col){
        // Leaf widget types are not descended into below the direct children.
        return collectChildren(parent, col, false);
    }

    /**
     *
     * Collects all direct children and their nested children
     * @param parent
     * @param col
     * @param assumeLastWidgetSuffix - if true every nested ViewGroup and view is collected, false is default
     * @return
     */
    public static List collectChildren(ViewGroup parent, List col, boolean assumeLastWidgetSuffix){
        // A null parent returns col unchanged.
        if (parent == null) return col;

        View child;
        for(int i = 0; i < parent.getChildCount(); i++){
            child = parent.getChildAt(i);
            // A direct child is always added, tagged or not; a ViewGroup child is descended into
            // even if its class is a leaf type, while deeper levels follow collectNestedChildren's
            // rules.
            if (child instanceof ViewGroup){
                col.add(child);
                collectNestedChildren((ViewGroup) child, col, assumeLastWidgetSuffix);
            }
            else
                col.add(child);
        }

        // The same list that was passed in, now filled.
        return col;
    }

    /**
     * Returns list of all children and itself
     * @param parent
     * @return
     */
    public static List collectSelfAndChildren(ViewGroup parent, List col){
        // The parent comes first in the list, followed by its descendants.
        if (parent != null) col.add(parent);
        return collectTopLevelChildren(parent, col);
    }

    /**
     * Finds childView by idName
     * @param parent
     * @param idName
     * @return
     */
    public static View findViewByIdName(ViewGroup parent, String idName){

        // Depth-first search matching idName against the tag's android:id with its prefix removed;
        // the first match wins and null means none.
        View view;
        for(int i = 0; i < parent.getChildCount(); i++){
            view = parent.getChildAt(i);

            // A GnEditText is matched by its own tag and not descended into.
            if (view instanceof GnEditText){
               if (view.getTag() != null && StringHelper.getMapValueTrimmed("android:id", view.getTag()) != null){
                   String vId = StringHelper.removeIdPrefix(StringHelper.getMapValueTrimmed("android:id", view.getTag()));

                   // idName must be given without prefix, e.g. "name" rather than "@+id/name".
                   if (vId.equals(idName)) return view;
               }
            }else if(view instanceof ViewGroup){
                // The tag of a plain ViewGroup is never checked; only its children are searched.
                View view2 = findViewByIdName((ViewGroup)view, idName);
                if (view2 != null) return view2;
            }else{
                // Leaf views are matched the same way as GnEditText.
                if (view.getTag() != null && StringHelper.getMapValueTrimmed("android:id", view.getTag()) != null){
                    String vId = StringHelper.removeIdPrefix(StringHelper.getMapValueTrimmed("android:id", view.getTag()));

                    if (vId.equals(idName)) return view;
                }
            }
        }

        //Otherwise return null
        return null;
    }

    /**
     * The cast assumes the view's Activity is a LayoutActivity; a null result stays null.
     */
    public static LayoutActivity getActivityOf(View v){
        return (LayoutActivity) findActivity(v);
    }

    /**
     * Returns the first layout file whose first android:id value equals layoutId, or null when
     * none does.
     */
    private static String findLayoutWithId(String layoutId){

        // Every layout file is loaded and scanned in the folder's listing order.
        List files = AppDirectories.INSTANCE.getLayoutFolder().getFileNames();

        for (Object f : files) {
            String text = ResourceManager.getInstance().loadLayout((String)f);

            if (text != null) {
                int possibleIndexOfId = text.indexOf("android:id");
                if (possibleIndexOfId != -1){
                    // Skips the 10 characters of android:id plus the following =", 12 in all, so
                    // the text starts at the id value.
                    possibleIndexOfId += 12;
                    String foundId = text.substring(possibleIndexOfId);
                    if (foundId != null){
                        // Cuts at the closing quote, e.g. android:id="@+id/main" yields
                        // "@+id/main"; layoutId must therefore include the prefix.
                        foundId = foundId.substring(0, foundId.indexOf("\""));

                        if (foundId.equals(layoutId))
                            return (String)f;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the first android:id value in the named layout, taken the same way as in
     * findLayoutWithId, or null if the text is missing or has none.
     */
    public static String extractIdName(LayoutActivity act, String layoutName){

        String text = ResourceManager.getInstance().loadLayout(layoutName);

            if (text != null) {
                int possibleIndexOfId = text.indexOf("android:id");
                if (possibleIndexOfId != -1){
                    // 10 characters of android:id plus =" gives the offset 12 to the start of the
                    // value.
                    possibleIndexOfId += 12;
                    String foundId = text.substring(possibleIndexOfId);
                    // The value keeps its prefix, e.g. "@+id/main".
                    foundId = foundId.substring(0, foundId.indexOf("\""));
                    return foundId;
                }
            }

        return null;
    }

    /**
     * Iterates up until finds {@link android.widget.ListView} || {@link com.obrolio.widgets.internal.ExpandableHeightListView}
     * @param view
     * @return Return first list ancestor of <code>view</code> if found, otherwise the topmost ancestor, or <code>view</code> itself if it has no parent
     */
    public static ViewGroup getListAncestor(ViewGroup view){
        // Recursion ends at the first list parent or at a view without a parent.
        ViewGroup vg = null;
        if (view.getParent() != null){
            vg = (ViewGroup) view.getParent();

            // A list parent is kept as the result; any other parent continues the climb.
            if (vg instanceof ExpandableHeightListView || vg instanceof ListView){

            }
            else {
                vg = getListAncestor(vg);
            }
        }

        if (vg == null)
            return view;

        return vg;
    }

    /**
     * Climbs the style's parent chain, resolving each ancestor through ResourceManager; the
     * returned styles are not kept, only the getStyle calls matter.
     */
    private static void applyStyleParents(String appId, GnStyle style){
        //load parent of style
        if (style.getParent() != null){
            // With appId "shop" and parent "Base" the lookup is "@style/shop/Base"; with a null
            // appId it is "@style/Base".
            String parentStyleNode =  appId != null ? "@style/" + appId + "/" + style.getParent():
                    "@style/" + style.getParent();

            GnStyle parentStyle = ResourceManager.getInstance().getStyle(parentStyleNode);

            // Recursion stops at the first style that has no parent or whose parent cannot be
            // resolved.
            if (parentStyle != null)
                applyStyleParents(appId, parentStyle);
        }
    }

    /**
     * Returns the highest ViewGroup above v; a view without a parent is returned itself, so the
     * cast requires it to be a ViewGroup.
     */
    public static ViewGroup getRootGroup(View v){

        if (v.getParent() != null){
            ViewGroup vg = (ViewGroup) v.getParent();

            // Stops at the first parent that is not a ViewGroup, such as the window root.
            while (vg.getParent() != null && vg.getParent() instanceof ViewGroup)
                vg = (ViewGroup) vg.getParent();

            return vg;
        }

        return (ViewGroup) v;
    }

    /**
     * Looks up a root screen in ViewCache by its numeric id; returns whatever the cache holds for
     * that id.
     */
    public static View getViewById(int viewId){
        return ViewCache.getView(viewId);
    }

    /**
     * Looks in parent layouts until finds one of the sent <code>viewIds</code>.
     * @param viewIds
     * @param child
     * @return Returns id of the first view in the hierarchy of <code>child</code> (itself included) that is in <code>viewIds</code>.
     * If there is no sent view id in hierarchy of the sent child, will return -1
     */
    public static int findAncestorIdIn(ArrayList viewIds, View child) {

        // Checks child first, then its parent, then recurses from the parent, so the nearest
        // matching ancestor wins.
        View parent;

        if (child.getParent() != null && (child.getParent() instanceof View))
            parent = (View) child.getParent();
        else parent = null;

        // A null id list gives -1, the same as not found.
        if (viewIds == null) return -1;

        // Ids are compared as boxed Integers, so viewIds must hold Integer values; e.g. with
        // viewIds [5, 9], a view with id 9 three levels up yields 9.
        if (viewIds.contains(child.getId())) return child.getId();
        else if (parent == null) return -1;
        else if (viewIds.contains(parent.getId())) return parent.getId();
        else {
            return findAncestorIdIn(viewIds, parent);
        }
    }

    /**
     * Loops every child of parent until it finds {@link View} with tag which has <code>android:id</code>
     * corresponding to <code>idName</code>
     * @param parent
     * @param idName
     * @return
     */
    public static View findViewByTag(ViewGroup parent, String idName){
        // Depth-first search comparing the raw tag android:id, prefix included, with idName; e.g.
        // idName must be "@+id/price", not "price".
        View view, view2;
        for(int i = 0; i < parent.getChildCount(); i++){
            view = parent.getChildAt(i);

            // A ViewGroup's own tag is checked before its children.
            if (view.getTag() != null && StringHelper.getMapValueTrimmed("android:id", view.getTag()) != null &&
                StringHelper.getMapValueTrimmed("android:id", view.getTag()).equals(idName))
                return view;
            else if(view instanceof ViewGroup && !(view instanceof GnWidgetDataChanges)){
                //search children recursively
                view2 = findViewByTag((ViewGroup) view, idName);

                // Returns the first match in child order.
                if (view2 != null)
                    return view2;
            }
        }

        return null;
    }

    /**
     * c must be a LayoutActivity; returns the cached root screen that contains any, or whatever
     * ViewCache holds for -1 when no root is found.
     */
    public static View getViewFromContext(Context c, View any){
        return ViewCache.getView(findAncestorIdIn(((LayoutActivity)c).getRootIds(), any));
    }

    /**
     * Returns vg itself if it is a RelativeLayout, a LinearLayout or a non-scroll FrameLayout;
     * otherwise checks its direct children before descending into other child groups; null if
     * nothing qualifies.
     */
    public static ViewGroup findFirstLinearContainer(ViewGroup vg){
        View v;
        if (vg != null){
            // The ScrollView exclusion only binds to FrameLayout; since ScrollView is a
            // FrameLayout, a ScrollView passed in is searched into rather than returned.
            if (vg instanceof RelativeLayout || vg instanceof LinearLayout || vg instanceof FrameLayout && !(vg instanceof ScrollView)){
                return vg;
            }else{
                ViewGroup vg2;
                for (int i = 0; i < vg.getChildCount(); i++){
                    v = vg.getChildAt(i);

                    // No ScrollView exclusion applies here, so a child ScrollView is returned,
                    // being a FrameLayout.
                    if (v instanceof RelativeLayout || v instanceof LinearLayout || v instanceof FrameLayout){
                        return (ViewGroup)v;
                    }else if (v instanceof ViewGroup){
                        // The first non-container child group that yields a result ends the
                        // search.
                        vg2 = findFirstLinearContainer((ViewGroup)v);
                        if (vg2 != null) return vg2;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Looks first in layout, if not found in List
     * @param layoutView
     * @param idName
     * @return
     */
    public static View findViewAny(View layoutView, String idName){
        // First tries the cached screen by numeric id, then falls back to a tag search inside the
        // list row or top container.
        View v = findViewByName(layoutView, idName);
        if (v == null){
            v = findViewInList(layoutView, idName);
        }
        return v;
    }

    /**
     * Chooses which dropdown data getViewData returns.
     */
    public enum SelectionScope{
        ALL,
        SELECTED;
    }

    /**
     * Returns the full dropdown data for ALL, the text for GnEditText, and null for SELECTED and
     * for any other view type.
     */
    public static Object getViewData(View view, SelectionScope selectionScope){
        Object value = null;
        if (view instanceof GnDropDown){
            switch (selectionScope) {
                case ALL:
                    value = ((GnDropDown)view).getDropdownData();
                    break;
                case SELECTED:
                    break;
            }
        }
        else if (view instanceof GnEditText){
            // selectionScope is ignored for text fields.
            value = ((GnEditText)view).getText();
        }

        return value;
    }
    /**
     * Searches for View under the topmost ancestor below a list or table
     * @param child
     * @param idName
     * @return Can return NULL
     */
    private static View findViewInList(View child, String idName){

        //find parent List and field id
        if (!(child instanceof ViewGroup)) {
            // Searching starts from the nearest container.
            child = (View) child.getParent();
        }

        ViewGroup parent = null;

        // Climbs until a ListView or GnTableView is reached; parent then holds the last group
        // below it, e.g. for a TextView inside a row LinearLayout of a ListView, parent ends as
        // that row.
        while (child != null && !(child instanceof ListView) && !(child instanceof GnTableView)) {

            if (child instanceof ViewGroup) {

                parent = (ViewGroup)child;

                // At the top of a detached hierarchy the climb stops and that top group is
                // searched.
                if (child.getParent() == null){
                    break;
                }

                //stop at the window root
                if (child.getParent().getClass().getName().equals("android.view.ViewRootImpl"))
                    return null;

                // A view attached to a window without a list or table above it yields null.
                child = (ViewGroup)child.getParent();

            }
        }

        // Nothing was climbed, so there is no group to search.
        if (parent ==  null) return null;

        // idName is compared with the raw tag id, prefix included, as findViewByTag does.
        View parFromList = findViewByTag(parent, idName);

        return parFromList;
    }
}
