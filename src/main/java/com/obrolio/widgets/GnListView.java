/*
 * Shows rows of table data as a configurable list widget whose settings come from key/value
 * entries in the view's tag. The expected call order is onSetTagComplete, then setupWidget, then
 * setData. onSetTagComplete creates the layout parser and reads the scroll-end action. setupWidget
 * inflates the list layout, finds the header frame and list view, builds the columns and adapter,
 * and attaches the adapter on the main thread. setData hands rows to the adapter with the
 * configured sorting and filter. Scroll-end paging, expand-to-fit measuring and enable/disable
 * state all go through fields shared between these steps.
 */
package com.obrolio.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import app.actions.ActionRunner;
import app.actions.WidgetActions;

import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.configuration.ListViewCellConfiguration;
import com.obrolio.widgets.internal.ExpandableHeightListView;
import com.obrolio.widgets.internal.GnListViewAdapter;
import com.obrolio.widgets.internal.GnLwSort;
import com.obrolio.widgets.internal.GnTableColumns;

import app.actionmodel.Action2;
import app.log.AppLogger;

import app.resources.cache.ResourceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import app.util2.DialogManager;
import app.util2.StringHelper;
import app.util2.ViewUtils2;

/**
 * Custom listview class
 * 
 * @param <T>
 *            The type of listview control it is wrapping/extending: <code>com.obrolio.widgets.internal.ExpandableHeightListView</code> or <code>android.widget.ListView</code>
 */
public class GnListView<T> extends LinearLayout implements GnWidgetLifeCycle, GnWidgetDataChanges, GnWidgetUIChanges {
    /**
     * Log tag used by getData and setData.
     */
    private static final String TAG = GnListView.class.getName();
    /**
     * This key is also a case label in invokeObrolioMethod, so it has to stay a compile-time
     * constant.
     */
    public static final String ATTRIB_COLUMN_SORT_ORDER = "gn:sortOrder";

	/**
	 * Layout-file keys read from the tag; when a key is present, its value replaces the matching
	 * default file name.
	 */
	public static String ATTRIB_CUSTOM_XML = "gn:custom_xml";
    public static String ATTRIB_CUSTOM_HEADER_XML = "gn:custom_header_xml";
    public static String ATTRIB_CUSTOM_ROW_XML = "gn:custom_row_xml";
    public static String ATTRIB_CUSTOM_ROW_XML_ODD = "gn:custom_row_xml_odd";
    public static String ATTRIB_CUSTOM_ROW_XML_EVEN = "gn:custom_row_xml_even";
    public static String ATTRIB_LISTVIEW_SELECTOR = "gn:s_listSelector";

    /**
     * Parsed as a boolean and passed to the adapter as its complex-cell flag.
     */
    public static String ATTRIB_COMPLEX_CELL_LAYOUT = "gn:complex_cell_layout";

    /**
     * Key whose value becomes the filter string given to the adapter's filter.
     */
    private static String ATTRIB_LW_FILTERS = "gn:data_filters";

    /**
     * Key whose value is passed as the sorting spec to setAdapterData.
     */
    private static String ATTRIB_LW_SORTING = "gn:data_columns_sort";

    private static String ATTRIB_DATA_LW_COL_SORT = "gn:data_columns_sort";

    /**
     * Both constructors cast the given Context to LayoutActivity, so any other Context fails
     * there; it supplies screen ids and the main looper.
     */
    private LayoutActivity context;

    /**
     * Frame that receives the header row built in initialize; when it is null the header is built
     * but never attached.
     */
    private FrameLayout lstHeader;

    /**
     * Either an ExpandableHeightListView or a ListView; several methods cast it straight to
     * ListView.
     */
    public T lstView;

    /**
     * Created in initialize; stays null until then, which setRowData reports with a warning
     * dialog.
     */
    GnListViewAdapter listAdapter;

    private GnTableColumns tblColumns;

	/**
	 * Created in onSetTagComplete and needed by loadXmlLayout, bindExternalViews and the column
	 * parser.
	 */
	private XmlLayoutInflater parser;

    /**
     * Non-null means filtering is on: the adapter is told so, setRowData and refreshListView rerun
     * the filter, and setupWidget skips notifyDataSetChanged.
     */
    private String xmlRawFilters;

	/**
	 * Default layout file names; loadXmlAttributesData and loadXmlLayout may replace them before
	 * they are used.
	 */
	private String LST_HEADER_FILE = "widget_en_listview_header_container.xml";

    private String LST_ROW_FILE = "widget_en_listview_row_container.xml";

    /**
     * Odd and even row files stay null unless configured, and are passed to the adapter as they
     * are.
     */
    private String LST_ROW_ODD_FILE;

    private String LST_ROW_EVEN_FILE;

    private String LST_FILE = "widget_en_listview.xml";

    private boolean COMPLEX_CELL_LAYOUT = false;

    /**
     * Set through setGlobalEventHandlerReference; initialize passes it to the adapter, and the
     * scroll-end listener runs actions through it.
     */
    ActionRunner glEvHandler;

    /**
     * When true, refreshListView does not reapply the filter.
     */
    private boolean refreshNoFilter = false;
    /**
     * Only the programmatic constructor sets this; inflated widgets keep 0. Passed to the adapter.
     */
    public int orientation;

    /**
     * Read in initialize to expand the list and in onMeasure to flag the adapter while resizing.
     */
    private boolean isExpandToFitChildren = false;

	/** Holds the data to chose the sort order. Any legal GnLwSort.SortOrder value is valid */
    public String xmlSortOrder = GnLwSort.SortOrder.REGULAR.getValue();

    /**
     * Sorting spec passed with each setRowData call.
     */
    private String xmlRawSorting;

    /**
     * Non-null turns on the scroll listener, append mode in setAdapterData and the reselection
     * after new rows arrive.
     */
    String onScrollEndAction;

    /**
     * Widget name resolved from its numeric id; used to scope layout inflation, column parsing and
     * the adapter.
     */
    private String lstViewStringId;

    /**
     * Programmatic constructor; the orientation is forwarded to the adapter.
     */
    public GnListView(Context context, int orientation) {
        super(context);

        this.context = (LayoutActivity) context;
        this.orientation = orientation;
    }

    /**
     * Constructor used for XML inflation; orientation keeps its default of 0.
     */
    public GnListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = (LayoutActivity) context;

    }

    /**
     * Always reports that nothing was added.
     */
    @Override
    public boolean addData(GnValue data) {
        return false;
    }

    public GnListViewAdapter getListAdapter() {
        return listAdapter;
    }

    public XmlLayoutInflater getParser() {
        return parser;
    }

	/**
	 * Walks this view and all its descendants. For each view whose tag has an android:id, it
	 * strips "@+id/" and looks the name up in the parser's local id table, then finds the view by
	 * that integer id. For example, "@+id/lstListView" becomes "lstListView", is mapped to the
	 * parser's id, and the view found with that id becomes lstView. Names missing from the table,
	 * or ids that resolve to no view, are skipped.
	 */
	private void bindExternalViews() {
		@SuppressWarnings("unchecked")
		Hashtable<String, Integer> ht = parser.getLocalIdTable();                        

        for (View desc : (ArrayList<View>) ViewUtils2.collectSelfAndChildren(this, new ArrayList<View>())) {
            if (desc.getTag() != null && StringHelper.hasMapKey("android:id", desc.getTag())) {
                String newId = (StringHelper.getMapValueTrimmed("android:id", desc.getTag())).replace("@+id/", "");

                if (ht.containsKey(newId)) {
                    Integer obrolioWidgetId = ht.get(newId);

                    View v = findViewById(obrolioWidgetId);

                    if (v != null) {
                        if (newId.equals("lstHeader")) {
                        	lstHeader = (FrameLayout) v;
                        } else if (newId.equals("lstListView")) {
                    		lstView = (T) v;
                        }
                    }
    	    	}
            }
    	}
	}

    /**
     * Only checks that the selector key is present; the color actually parsed is the string stored
     * by sets_listSelector. A failed parse or cast is printed and the widget keeps loading.
     */
    private void loadAttsAfterListViewExists() {
        if (StringHelper.getMapValueTrimmed(ATTRIB_LISTVIEW_SELECTOR, this.getTag()) != null) {
            try {
                ColorDrawable dr = new ColorDrawable(Color.parseColor(listViewselector));

                ((ListView) lstView).setSelector(dr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must run before the adapter and columns are built, because it sets the file names and the
     * complex-cell flag they take.
     */
    private void loadXmlAttributesData() {
        xmlRawFilters = StringHelper.getMapValueTrimmed(ATTRIB_LW_FILTERS, this.getTag());
        xmlRawSorting = StringHelper.getMapValueTrimmed(ATTRIB_LW_SORTING, this.getTag());

        if (StringHelper.getMapValueTrimmed(ATTRIB_CUSTOM_HEADER_XML, this.getTag()) != null) {
            LST_HEADER_FILE = StringHelper.getMapValueTrimmed(ATTRIB_CUSTOM_HEADER_XML, this.getTag());
        }
        if (StringHelper.getMapValueTrimmed(ATTRIB_CUSTOM_ROW_XML, this.getTag()) != null) {
            LST_ROW_FILE = StringHelper.getMapValueTrimmed(ATTRIB_CUSTOM_ROW_XML, this.getTag());
        }
        if (StringHelper.getMapValueTrimmed(ATTRIB_CUSTOM_ROW_XML_ODD, this.getTag()) != null) {
            LST_ROW_ODD_FILE = StringHelper.getMapValueTrimmed(ATTRIB_CUSTOM_ROW_XML_ODD, this.getTag());
        }
        if (StringHelper.getMapValueTrimmed(ATTRIB_CUSTOM_ROW_XML_EVEN, this.getTag()) != null) {
            LST_ROW_EVEN_FILE = StringHelper.getMapValueTrimmed(ATTRIB_CUSTOM_ROW_XML_EVEN, this.getTag());
        }
        if (StringHelper.getMapValueTrimmed(ATTRIB_COMPLEX_CELL_LAYOUT, this.getTag()) != null) {
            // Boolean.parseBoolean gives true only for "true" in any letter case; any other value
            // gives false.
            COMPLEX_CELL_LAYOUT = Boolean.parseBoolean(StringHelper.getMapValueTrimmed(ATTRIB_COMPLEX_CELL_LAYOUT, this.getTag()));
        }
    }

    /**
     * Inflates only when the widget has no children yet. If R.id.lstListView is not found under
     * this view, the inflated layout is added and its parts are bound through the parser's id
     * table; otherwise the parts are taken by their resource ids.
     */
    private void loadXmlLayout() {
        if (StringHelper.getMapValueTrimmed(ATTRIB_CUSTOM_XML, this.getTag()) != null) {
            LST_FILE = StringHelper.getMapValueTrimmed(ATTRIB_CUSTOM_XML, this.getTag());
        }

        if (this.getChildCount() == 0) {        
            View listviewWidget = ViewUtils2.inflateLayout(parser, lstViewStringId, LST_FILE, this);

            if (this.findViewById(R.id.lstListView) == null) {
                this.addView(listviewWidget);

                bindExternalViews();
            } else {
                lstView = (T) this.findViewById(R.id.lstListView);
                lstHeader = (FrameLayout) this.findViewById(R.id.lstHeader);
            }
        }

        // The selector needs the list view, because loadAttsAfterListViewExists casts it to
        // ListView.
        if (lstView != null) {
            loadAttsAfterListViewExists();
        }
    }

    private void onColumnHeaderClickSortingSetup() {
        for (String column : tblColumns.columnIds) {
            int adjustedId = ViewUtils2.getOrAddId(column, tblColumns.allIds, false);
            ListViewCellConfiguration configViews = (ListViewCellConfiguration) lstHeader.findViewById(adjustedId);
        }
    }

    /**
     * Reattaches the adapter on the main thread after 100 ms. The ExpandableHeightListView test
     * comes first so that type takes its own branch.
     */
    @Override
    public void backLoad() {
        if (lstView instanceof ExpandableHeightListView) {
            new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((ExpandableHeightListView) lstView).setAdapter(listAdapter);
                }
            }, 100);
        } else if (lstView instanceof ListView) {
            new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((ListView) lstView).setAdapter(listAdapter);
                }
            }, 100);
        }
    }

    @Override
    public void disableWidget() {
        // Cleared first so states recorded by an earlier disable do not carry over into this one.
        hmOriginalChildrenState.clear();
        ViewUtils2.disableChildren(this, hmOriginalChildrenState);
    }

    @Override
    public void enableWidget() {
        ViewUtils2.restoreChildren(this, hmOriginalChildrenState);
    }

    /**
     * Returns the adapter's current rows, or null when there is no adapter or no rows yet; both
     * cases are logged.
     */
    @Override
    public GnValue getData() {
        GnValue returnedVal = null;

        if (listAdapter != null && listAdapter.tableRows != null) {
            returnedVal = listAdapter.tableRows;

            // log returned value
            AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "getData() (id: " + StringHelper.getMapValueTrimmed("android:id", this.getTag())
                    + ", type: " + returnedVal.getDataType() + "): " + returnedVal.toString());
        } else {
            // log returned value
            AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "getData() (id: " + StringHelper.getMapValueTrimmed("android:id", this.getTag())
                    + ", type: NULL): NULL");
        }

        return returnedVal;
    }

    @Override
    public DataType getDataType() {
        // Always ROWS, which matches setData's cast to DtRows.
        return DataType.ROWS;
    }

    /**
     * Builds the columns, the adapter and the header, then attaches the adapter and touch
     * handling. It expects loadXmlAttributesData to have run first (it calls it itself), plus a
     * parser and a bound lstView. NewApi is suppressed because the scrollbar call is guarded by an
     * SDK check.
     */
    @SuppressLint("NewApi")
    public void initialize() {
        // Resolves the name here only if onSetTagComplete has not already done so.
        if (lstViewStringId == null) {
            lstViewStringId = ViewUtils2.getNameById(this.getId(), this.context.getScreenIds());
        }

        loadXmlAttributesData();

        tblColumns = new GnTableColumns(context, parser, this.getTag());

        // The filtering flag given to the adapter is simply whether a filter string was
        // configured.
        listAdapter = new GnListViewAdapter(context, //
                this, //
                tblColumns, //
                lstViewStringId, //
                LST_ROW_FILE, //
                LST_ROW_ODD_FILE, //
                LST_ROW_EVEN_FILE, //
				this.xmlRawFilters != null, orientation, COMPLEX_CELL_LAYOUT, glEvHandler);

		final LinearLayout header = (LinearLayout) tblColumns.parseXmlDefinition(lstViewStringId, LST_HEADER_FILE);

        // Gives the header AbsListView layout params with the same width and height it was
        // inflated with.
        header.setLayoutParams(new AbsListView.LayoutParams(header.getLayoutParams().width, header.getLayoutParams().height));

		tblColumns.addHeaderColumns(header, lstViewStringId);

		// Posted so the view is added on the main thread; skipped when the layout has no header
		// frame.
		if (lstHeader != null) {
            new Handler(context.getMainLooper()).post(new Runnable() {
                public void run() {
                    lstHeader.addView(header, header.getLayoutParams());
                }
            });
        }

        // Pointer columns take precedence: lookup columns are handled inside this branch, and the
        // later branch runs only when no pointer column exists. Keys are grouped per column with
        // ";" and split with "," inside a group. For example, "a,b;c" gives column 0 the keys
        // [a,b] and column 1 [c]. Each key is resolved through WidgetActions.resolveObrolioValue.
        if (tblColumns.columnDataTypes != null && tblColumns.columnDataTypes.contains("pointer")) {
            String xmlRawRequest = StringHelper.getMapValueTrimmed("gn:data_source_request", this.getTag());
			String xmlRawKeys = StringHelper.getMapValueTrimmed("gn:data_source_keys", this.getTag());
            String xmlRawTables = StringHelper.getMapValueTrimmed("gn:data_source_table", this.getTag());

            ArrayList<String> requests = null;
            ArrayList<String> keys = null;
			ArrayList<String> tables = null;

			if (xmlRawKeys != null) {
                keys = new ArrayList<String>(Arrays.asList(xmlRawKeys.split(";")));
            }

            for (int pointerColumnIndex = 0; pointerColumnIndex < tblColumns.columnDataTypes.size(); pointerColumnIndex++) {
                if (xmlRawRequest != null) {
                    requests = new ArrayList<String>(Arrays.asList(xmlRawRequest.split(",")));
                }

				// The table attribute has to be present whenever a pointer or lookup column
				// exists, since it is split here on every pass.
				tables = new ArrayList<String>(Arrays.asList(xmlRawTables.split(",")));

                ArrayList<String> columnKeys = null;

                if (keys != null) {
                    // Indexed by column position, so the keys value needs one ";" group for each
                    // column.
                    columnKeys = new ArrayList<String>(Arrays.asList(keys.get(pointerColumnIndex).split(",")));
                }

				if (tblColumns.columnDataTypes.get(pointerColumnIndex).equals("pointer")) {

                    if (requests != null) {
						ArrayList<GnValue> requestArgs = new ArrayList<GnValue>();

                        if (columnKeys != null) {
                            for (String columnKey : columnKeys) {
                                GnValue requestArg = WidgetActions.resolveObrolioValue(null, this, columnKey);
								requestArgs.add(requestArg);
                            }
                        }
                    }
                } else if (tblColumns.columnDataTypes.get(pointerColumnIndex).equals("lookup")) {
                    if (requests != null) {
                        ArrayList<GnValue> requestArgs = new ArrayList<GnValue>();

                        if (columnKeys != null) {
                            for (String columnKey : columnKeys) {
                                GnValue requestArg = WidgetActions.resolveObrolioValue(null, this, columnKey);
                                requestArgs.add(requestArg);
                            }
                        }
                    }
                }
            }
        } else if (tblColumns.columnDataTypes != null && tblColumns.columnDataTypes.contains("lookup")) {
            String xmlRawRequest = StringHelper.getMapValueTrimmed("gn:data_source_request", this.getTag());
            String xmlRawKeys = StringHelper.getMapValueTrimmed("gn:data_source_keys", this.getTag());
            String xmlRawTables = StringHelper.getMapValueTrimmed("gn:data_source_table", this.getTag());

            ArrayList<String> requests = null;
            ArrayList<String> keys = null;
            ArrayList<String> tables = null;
            if (xmlRawKeys != null) {
                keys = new ArrayList<String>(Arrays.asList(xmlRawKeys.split(";")));
            }

            for (int lookupColumnIndex = 0; lookupColumnIndex < tblColumns.columnDataTypes.size(); lookupColumnIndex++) {
                if (xmlRawRequest != null) {
                    requests = new ArrayList<String>(Arrays.asList(xmlRawRequest.split(",")));
                }
                tables = new ArrayList<String>(Arrays.asList(xmlRawTables.split(",")));

                ArrayList<String> columnKeys = null;
                if (keys != null) {
                    columnKeys = new ArrayList<String>(Arrays.asList(keys.get(lookupColumnIndex).split(",")));
                }

                if (tblColumns.columnDataTypes.get(lookupColumnIndex).equals("lookup")) {
                        if (requests != null) {
                            ArrayList<GnValue> requestArgs = new ArrayList<GnValue>();
                            if (columnKeys != null) {
                                for (String elem : columnKeys) {
                                    GnValue arg = WidgetActions.resolveObrolioValue(null, this, elem);
                                    requestArgs.add(arg);
                                }
                            }
                        }
                    }
            }
        }

		// Expansion is applied before the adapter is set. Attaching is posted to the main thread.
		// If the parent is a ScrollView, focus on its descendants is blocked while the adapter is
		// set and then allowed again.
		if (lstView instanceof ExpandableHeightListView) {
            if (isExpandToFitChildren) {
                ((ExpandableHeightListView) lstView).setExpanded(true);
            }

            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    View lstParentView = ViewUtils2.getViewFromContext(context, GnListView.this);
                    boolean isScrollView = false;

                    if (lstParentView instanceof ScrollView) {
                        isScrollView = true;
                        ((ScrollView) lstParentView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    }
                    ((ExpandableHeightListView) lstView).setAdapter(listAdapter);

                    if (isScrollView) {
                        ((ScrollView) lstParentView).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                    }
                }
            });
        } else if (lstView instanceof ListView) {
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ((ListView) lstView).setAdapter(listAdapter);
                }
            });
        }

        ((ListView) lstView).setOnTouchListener(new View.OnTouchListener() {
            // Setting on Touch Listener for handling the touch inside ScrollView
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll on touch of child view
                switch (event.getAction()) {
                    // On touch down, the parent is told not to intercept, so an enclosing scroll
                    // container leaves the gesture to the list.
                    case MotionEvent.ACTION_DOWN: // Disallow Touch Event
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                    // On touch up, the parent may intercept again.
                    case MotionEvent.ACTION_UP: // Allow ScrollView to intercept Touch Event
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
                }

                // Handle ListView touch events.
                v.onTouchEvent(event);
                // The event has already been passed to the list's own onTouchEvent, so it is
                // reported as consumed.
                return true;
            }
        });


        // setScrollBarSize exists only from API 29; any failure is printed and ignored.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ((View) lstView).setScrollBarSize(15);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    @SuppressWarnings("rawtypes")
	public void onAllMethodsInvoked(View caller) {};


    /**
     * Applies one named attribute and returns true when the name is handled, false otherwise. The
     * selector only stores its string, which loadXmlLayout applies later, so it must arrive before
     * setupWidget. The sort order is read from the tag, not from currentMethodPointer.
     */
    @Override
    public boolean invokeObrolioMethod(String callMethodName, View parent, String currentMethodName, String currentMethodPointer, XmlLayoutInflater parser) {
        boolean returnedVal = true;

        switch (currentMethodName) {
            case "gn:s_listSelector":
            sets_listSelector(new SpannableStringBuilder(currentMethodPointer));
            break;
            case GnListView.ATTRIB_COLUMN_SORT_ORDER:
            xmlSortOrder = StringHelper.getMapValueTrimmed(GnListView.ATTRIB_COLUMN_SORT_ORDER, this.getTag());
            break;
            // Needs lstView to exist already, since it is cast to ListView.
            case "android:nestedScrollingEnabled":
			((ListView) lstView).setNestedScrollingEnabled(Boolean.parseBoolean(currentMethodPointer));
			break;
			case "gn:lstRefreshNoFilter":
            setlstRefreshNoFilter(Boolean.parseBoolean(currentMethodPointer));
            break;
            // Must be set before initialize for setExpanded to be called.
            case "gn:lstExpandToFitChildren":
            setlstExpandToFitChildren(Boolean.parseBoolean(currentMethodPointer));
            break;
            case "gn:disablePreloadActionsDuringListViewResize":
            this.isDisablePreloadActionsDuringListViewResize = Boolean.parseBoolean(currentMethodPointer);
            break;
            default:
            returnedVal = false;

            return returnedVal;
        }

        return returnedVal;
    }

    boolean isDisablePreloadActionsDuringListViewResize = false;

    /**
     * While expanding to fit, the adapter's resizeActive flag is true only for the duration of
     * super.onMeasure; finally clears it even if measuring throws. If anything fails, measuring is
     * repeated once without the flag, so the view still gets measured dimensions.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            if (this.isExpandToFitChildren) {
                // flag the adapter as resizing while the expanded list is measured
                if (listAdapter != null) {
                    listAdapter.resizeActive = true;
                    try {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    } finally {
                        listAdapter.resizeActive = false;
                    }
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }


    /**
     * No layout configuration is provided.
     */
    @Override
    public Map layoutConfiguration() {
        return null;
    }

    /**
     * Runs once the tag is set. It creates the parser and resolves the widget name, which
     * setupWidget needs, and reads the scroll-end action, which turns on paging.
     */
    @Override
    public void onSetTagComplete(Object tag) {
        lstViewStringId = ViewUtils2.getNameById(this.getId(), this.context.getScreenIds());
        parser = new XmlLayoutInflater(context);

        if (tag != null) {
            try {
                onScrollEndAction = StringHelper.getMapValueTrimmed("gn:act_setOnScrollEnd", this.getTag());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reapplies the configured filter string. It does nothing when there is no adapter, no filter
     * string, no filter object, or when gn:lstRefreshNoFilter is true.
     */
    public void refreshListView() {
	if (listAdapter != null && xmlRawFilters != null && listAdapter.getFilter() != null && refreshNoFilter == false) {
            listAdapter.getFilter().filter(xmlRawFilters);
        }
    }

    /**
     * Detaches the adapter on the main thread.
     */
    @Override
    public void removeWidget() {
             
    	if (lstView instanceof ExpandableHeightListView) {
		    new Handler(context.getMainLooper()).post(new Runnable() {
		        @Override
		        public void run() {
		            ((ExpandableHeightListView) lstView).setAdapter(null);
		        }
		    });
		}
    	else if (lstView instanceof ListView) {
    		 new Handler(context.getMainLooper()).post(new Runnable() {
			        @Override
			        public void run() {
			            ((ListView) lstView).setAdapter(null);
			        }
			    });
		}
    }

    /**
     * Event handler
     */
    @Override
    public void setGlobalEventHandlerReference(ActionRunner glEv) {
        this.glEvHandler = glEv;
    }

    /**
     * Logs the call, then casts to DtRows; any other value type throws ClassCastException here.
     */
    @Override
    public boolean setData(GnValue data) {
        AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "setData() (id: " + //
                StringHelper.getMapValueTrimmed("android:id", this.getTag()) //
                + ", type: " + ((data == null) ? "NULL" : data.getDataType()) //$NON-NLS-1$ //$NON-NLS-2$
                + "): " + ((data == null) ? "NULL" : data.toString())); //$NON-NLS-1$ //$NON-NLS-2$

        return setRowData((DtRows) data);
    }

    /**
     * Returns false and shows a warning dialog when initialize has not created an adapter;
     * otherwise it returns true.
     */
    public boolean setRowData(DtRows combinedRows) {
        boolean result = true;

        if (listAdapter != null) {
        	// The count before the update is saved so the view can return to the old last row. For
        	// example, with 20 rows loaded, position 19 is selected 100 ms after the next page
        	// arrives.
        	int oldAdapterSize = listAdapter.getCount();

                // The last argument is true only when scroll-end paging is configured.
                listAdapter.setAdapterData(combinedRows, xmlRawSorting, xmlSortOrder, onScrollEndAction != null);

                if (onScrollEndAction != null) {
                    ((ListView) lstView).postDelayed(new Runnable() {
                        @Override
                        public void run() {
							((ListView) lstView).setSelection(oldAdapterSize - 1);
                        }
                    }, 100);
            }

                // The filter is rerun after every data change so new rows obey it too.
                if (xmlRawFilters != null && listAdapter.getFilter() != null) {
                    listAdapter.getFilter().filter(xmlRawFilters);
        }
        } else {
        	result = false;
        	DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, "Error",
							ResourceManager.getInstance().getStringForApp("@string/$msgBoxGnListViewErrorNoDataSet"));
        }

        return result;

    }

    /** custom attribute {@code gn:lstRefreshNoFilter} */
    public void setlstRefreshNoFilter(boolean value) {
        this.refreshNoFilter = value;
    }

    /** custom attribute {@code gn:lstExpandToFitChildren} */
    public void setlstExpandToFitChildren(boolean value) {
        isExpandToFitChildren = value;
    }

    /**
     * holds the enabled state of the child views while the widget is disabled
     */
    HashMap<View, Boolean> hmOriginalChildrenState = new HashMap<View, Boolean>();

    /**
     * Color string for the list selector, as accepted by Color.parseColor.
     */
    String listViewselector;

    /**
     * Last scroll state reported by the listener; 0 equals SCROLL_STATE_IDLE.
     */
    int scrollState = 0;

    /**
     * A null script leaves the stored selector unchanged.
     */
    public void sets_listSelector(SpannableStringBuilder script) {
        if (script != null) {
            listViewselector = script.toString();
        }
    }

    /**
     * Inflates and binds the layout, then initializes. Without a filter it notifies the adapter
     * directly, and with a scroll-end action it installs the paging listener.
     */
    @Override
	public void setupWidget() {

        loadXmlLayout();

        initialize();
      
        if (listAdapter != null) {
            if (xmlRawFilters == null) {
                listAdapter.notifyDataSetChanged();
            }
        }

        // Assumes lstView is a ListView and glEvHandler has been set.
        if (onScrollEndAction != null) {
            ((ListView) lstView).setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    GnListView.this.scrollState = scrollState;
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // For example, first item 10 with 10 visible items gives lastItem 20; with 20
                    // rows in total, the end has been reached.
                    int lastItem = firstVisibleItem + visibleItemCount;

                    // fire the scroll-end action once each time the end of the list is reached
                    if (GnListView.this.scrollState != SCROLL_STATE_IDLE && lastItem == totalItemCount) {
                        // The list shrank below the last position that fired, for example from 40
                        // rows to 15, so the guard resets and the end can fire again.
                        if (preLastItem > lastItem) {
                            preLastItem = 0;
                        }
                        // Fires only when the end lies beyond the last position that fired.
                        // Repeated onScroll calls at the same end, say 20 again, are ignored until
                        // more rows make the total larger.
                        if (preLastItem < lastItem) {
                            preLastItem = lastItem;
                            // The scroll-end value is wrapped in an action named after its
                            // attribute and run for this widget; the list is then notified of any
                            // rows it added.
                            Action2 action = new Action2();
                            action.setName("gn:act_setOnScrollEnd");
                            action.setValue(onScrollEndAction);

                            glEvHandler.resolveAction(action, GnListView.this);
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    }

    /**
     * List end position at which the scroll-end action last fired.
     */
    int preLastItem = 0;

    /**
     * No storage configuration is provided.
     */
    @Override
    public Map storageConfiguration() {
        return null;
    }
}
