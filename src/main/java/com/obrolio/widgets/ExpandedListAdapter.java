/*
 * A vertical LinearLayout widget that builds one child view per entry of its bound value: one per
 * media address for AUDIO data and one per row for ROWS data. Each child is inflated from a row
 * layout XML chosen by index parity. Configuration arrives through invokeObrolioMethod and the tag
 * map (row layouts, sort column and order, key column, filters). setData then resets state,
 * optionally sorts, and either filters the value or bulk-creates rows through createRow. For ROWS
 * data, createRow fills nested data widgets from the row's columns by android:id and records each
 * row view in rowReferences under its key-column value, which updateData later uses to refresh
 * changed rows and append new ones. Row deletion and row events go through the ActionRunner set by
 * setGlobalEventHandlerReference, so it must be set before those paths run.
 */
package com.obrolio.widgets;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;

import app.actions.ActionRunner;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.datatypes.DtAudio;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.RowDisplayOptions;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.ValueConverter;
import com.obrolio.widgets.configuration.GnCollectionWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.internal.GnListViewFilter;
import com.obrolio.widgets.internal.GnLwSort;

import app.actionmodel.Action2;
import app.log.AppLogger;

import app.resources.cache.ResourceManager;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import app.util2.ViewUtils2;
import app.util2.StringHelper;

/**
 * Implements the lifecycle, data, collection-data and UI-change contracts so the layout inflater
 * and ActionRunner can configure it, push values into it and disable or enable it. Filterable
 * exposes the filter that setData uses when gn:data_filters is present.
 */
public class ExpandedListAdapter extends LinearLayout implements GnWidgetLifeCycle, GnWidgetDataChanges, Filterable, GnCollectionWidgetDataChanges, GnWidgetUIChanges {

    public static final String TAG = ExpandedListAdapter.class.getCanonicalName();

    /**
     * Method names matched in invokeObrolioMethod. The sort order and sort column are read back
     * from the tag map under these keys rather than taken from the passed parameter value.
     */
    public static final String ATTRIB_COLUMN_SORT_ORDER = "gn:sortOrder";
    public static final String ATTRIB_KEY_COLUMN = "gn:keyColumn";
    public static final String ATTRIB_ROW_XML_DEFINITION = "gn:rowXmlDefinition";
    public static final String ATTRIB_ROW_XML_DEFINITION_EVEN = "gn:rowXmlDefinitionEven";
    public static final String ATTRIB_ROW_XML_DEFINITION_ODD = "gn:rowXmlDefinitionOdd";
    /**
     * Tag key read in setupWidget. When it has a value, setData hands the rows to the filter
     * instead of calling createRows directly.
     */
    private static String ATTRIB_DATA_FILTERS = "gn:data_filters";
    /**
     * Set from the tag in onSetTagComplete, with AUDIO as the default. It selects the ROWS
     * handling in createRow and the branch taken in getData.
     */
    protected DataType dataType;
    /**
     * working copy of the data.
     */
    protected GnValue data;

    /**
     * Created once from the host Activity and reused to inflate every row.
     */
    private XmlLayoutInflater parser;

    public static final String ATTRIB_COLUMN_SORTING = "gn:sortColumn";
    /**
     * Tag keys whose values become actions. The first is resolved at the start of removeRow, and
     * the second after resumeRowDeletion has removed the view.
     */
    public static final String ATTRIB_MEDIA_ON_DELETE_ROW = "gn:act_setOnDeleteRowClick";
    public static final String ATTRIB_MEDIA_AFTER_DELETE_ROW = "gn:act_setAfterRowDeleted";
    /**
     * Default sorting will be REGULAR;
     */
    private String xmlSortOrder = GnLwSort.SortOrder.REGULAR.getValue();
    /**
     * Set only when gn:sortColumn is invoked. A non-null value makes setData sort before building
     * rows.
     */
    private String xmlSortingColumn;
    private String xmlFilters;
    /**
     * Column whose value identifies a row. It supplies the rowReferences keys and is used to match
     * rows in updateData and prepareGnTableViewData.
     */
    private String keyColumn = null;
    /**
     * Events are linked to the ActionRunner by object reference.
     */
    private ActionRunner globalEventHandler = null;

    public ExpandedListAdapter(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        // The cast requires the context to be an Activity; any other Context throws
        // ClassCastException here.
        parser = new XmlLayoutInflater((Activity) context, null);
    }

    /**
     * Layout names set by invoked methods. createRow uses the even or odd one for the matching
     * index when it is set, and this general one otherwise.
     */
    protected String rowXmlDefinition;
    protected String rowXmlDefinitionEven;
    protected String rowXmlDefinitionOdd;
    /**
     * String containing a layout definition XML for a row inside the expanded list adapter.
     * Used when UI for Rows is inflated again from the same XML definition. Each row has identical structure,
     * but the values between rows are different. This approach allows us to skip parsing the XML everytime. Instead we parse it ones and pass it to the child rows.
     */
    String rowXml = null;
    /**
     * Filled by disableWidget with the children's prior state so that enableWidget can restore it.
     */
    HashMap<View, Boolean> hmOriginalChildrenState = new HashMap();
    /**
     * Snapshot of the unfiltered rows, taken on the first getFilter call after setData. Later
     * calls reset data from it before filtering again.
     */
    DtRows originaltableRows;


    /**
     * Receivers notified from createRow. Null and duplicate registrations are ignored.
     */
    private List<GnTableViewEvents> gnTableViewRecievers = new ArrayList<>();

    /**
     * Listener used to pass View creation events for any type of data on the row.
     */
    public interface GnTableViewEvents {
        /**
         * Called right after inflation, before row data is filled in. rowView is null if inflation
         * returned nothing, and data is a MediaAddress or a DtRow depending on the bound type.
         */
        void onRowCreated(int index, View rowView, Object data);
    }


    @Override
    public void setGlobalEventHandlerReference(ActionRunner reference) {
        // This one runner resolves delete actions, sets up widgets inside rows and runs the
        // row-created and row-updated tag events.
        this.globalEventHandler = reference;
    }

    public ActionRunner getGlobalEventHandler() {
        return globalEventHandler;
    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }

    @Override
    public void setupWidget() {
        // A null result leaves setData on the direct createRows path.
        xmlFilters = StringHelper.getMapValueTrimmed(ATTRIB_DATA_FILTERS, getTag());
    }

    @Override
    public boolean invokeObrolioMethod(String methodURI, View ownerView, String methodName, String parameterValue, XmlLayoutInflater valueResolver) {
        // Each handled method name stores its value and returns true; unmatched names return
        // false.
        switch (methodName) {
            case ATTRIB_ROW_XML_DEFINITION:
                rowXmlDefinition = new SpannableStringBuilder(parameterValue).toString();
                return true;
            case ATTRIB_ROW_XML_DEFINITION_EVEN:
                rowXmlDefinitionEven = new SpannableStringBuilder(parameterValue).toString();
                return true;
            case ATTRIB_ROW_XML_DEFINITION_ODD:
                rowXmlDefinitionOdd = new SpannableStringBuilder(parameterValue).toString();
                return true;
            case ATTRIB_COLUMN_SORTING:
                // The value comes from the tag map under the same key, not from parameterValue.
                xmlSortingColumn = StringHelper.getMapValueTrimmed(ATTRIB_COLUMN_SORTING, getTag());
                return true;
            case ATTRIB_COLUMN_SORT_ORDER:
                xmlSortOrder = StringHelper.getMapValueTrimmed(ATTRIB_COLUMN_SORT_ORDER, getTag());
                return true;
            case ATTRIB_KEY_COLUMN:
                // Stored as given, without trimming.
                keyColumn = parameterValue;
                return true;
        }
        return false;
    }

    @Override
    public void onAllMethodsInvoked(View ownerView) {

    }

    @Override
    public void backLoad() {

    }

    @Override
    public void removeWidget() {

    }

    @Override
    public void disableWidget() {
        // Clearing first means enableWidget restores only the snapshot from the most recent
        // disable.
        hmOriginalChildrenState.clear();
        ViewUtils2.disableChildren(this, hmOriginalChildrenState);
    }

    @Override
    public void enableWidget() {
        ViewUtils2.restoreChildren(this, hmOriginalChildrenState);
    }

    @Override
    public void onSetTagComplete(Object tagInfo) {
        // Falls back to AUDIO when the tag declares no data type.
        dataType = StringHelper.getDataType(this, DataType.AUDIO);
    }

    /**
     * Deletes in two phases. The optional on-delete action is resolved first. If the runner then
     * reports pending actions, they are cleared and the removal is left for a later
     * resumeRowDeletion call; otherwise removal continues immediately.
     */
    public void removeRow(int index) {

        if (StringHelper.hasMapKey(ATTRIB_MEDIA_ON_DELETE_ROW, getTag())) {
            Action2 deleteMediaAttachment = new Action2(ATTRIB_MEDIA_ON_DELETE_ROW, StringHelper.getMapValueTrimmed(ATTRIB_MEDIA_ON_DELETE_ROW, getTag()));
            globalEventHandler.resolveAction(deleteMediaAttachment, this);
        }
        // Stored before the pending check so that a deferred resumeRowDeletion uses this index.
        lastRowIndexForDelete = index;
        if (globalEventHandler.hasPendingActions()) {
            globalEventHandler.clearPending();
        } else {
            resumeRowDeletion();
        }


    }

    /**
     * Shared between removeRow and resumeRowDeletion. A second removeRow before resumption
     * overwrites it.
     */
    int lastRowIndexForDelete;

    /**
     * Removes the child view and, for AUDIO data, the media address at the same index, so the view
     * order must match the media list order built by createRows. An out-of-range index at either
     * step, for example index 3 on three rows, is logged instead of thrown.
     */
    public void resumeRowDeletion() {
        try {
            removeViewAt(lastRowIndexForDelete);
        } catch (Exception ex) {
            AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "No index to delete.");
        }
        if (data == null) {
            return;
        }
        // Only AUDIO data keeps a parallel list to trim here; ROWS data is left unchanged.
        switch (data.getDataType()) {
            case AUDIO:
                DtMedia updatedMA = data.getValue(DtMedia.class);
                try {
                    updatedMA.getMediaAddress().remove(lastRowIndexForDelete);
                } catch (Exception ex) {
                    AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "Too many clicks skipping removal of wrong index.");
                }
                break;
            default:
                break;
        }
        if (StringHelper.hasMapKey(ATTRIB_MEDIA_AFTER_DELETE_ROW, getTag())) {
            Action2 afterDeleteMediaAttachment = new Action2(ATTRIB_MEDIA_AFTER_DELETE_ROW, StringHelper.getMapValueTrimmed(ATTRIB_MEDIA_AFTER_DELETE_ROW, getTag()));
            // The after-delete action is posted to the main thread 100 ms later instead of running
            // inline.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> globalEventHandler.resolveAction(afterDeleteMediaAttachment, ExpandedListAdapter.this), 100);
        }
    }

    /**
     * rowReferences have key corresponding to the row: {keycolumnvalue, rowView}
     */
    HashMap<String, ViewGroup> rowReferences;

    @Override
    public boolean setData(GnValue data) {
        // Clears existing views and cached row state first, so a null value leaves the widget
        // empty and returns false. Otherwise the value is optionally sorted, then either filtered
        // with xmlFilters as the constraint or passed to createRows.
        this.removeAllViews();
        this.rowReferences = null;
        this.originaltableRows = null;
        this.data = null;
        if (data == null) {
            return false;
        }
        this.data = data;
        /*
         * Needs to sort if gn:sortColumn is specified.
         */
        if (xmlSortingColumn != null) {
            // sortInternal reads this.data, so data must be assigned before this call. It returns
            // the DtRows it sorted.
            this.data = sortInternal(xmlSortOrder, xmlSortingColumn);
        }
        if (xmlFilters != null) {
            // originaltableRows was reset above, so getFilter takes a fresh snapshot of these
            // rows.
            this.getFilter().filter(xmlFilters);
        } else {
            long startTime = System.currentTimeMillis();
            createRows(this.data);
            AppLogger.log(AppLogger.LogGroup.SPEED, TAG, "setData createRow END: " + (System.currentTimeMillis() - startTime));
        }
        return true;
    }

    /**
     * For index -1 the parity comes from rowReferences' current size: with three referenced rows
     * the index becomes 3 and the odd layout is chosen. The row is then inflated, listeners are
     * notified, ROWS data is filled and keyed, and the view is appended at the end.
     */
    private void createRow(int index, Object rowData) {
        if (rowReferences == null) {
            rowReferences = new HashMap();
            rowReferences = new HashMap<>();
        }
        String xmlDefinitionToChoose = rowXmlDefinition;
        int indexToSet = index;
        if (indexToSet == -1) {
            // rowReferences counts only rows that had a key value, so this matches the child count
            // only when every row has one.
            indexToSet = rowReferences.size();
        }
        if (indexToSet % 2 == 0) {
            if (rowXmlDefinitionEven != null) {
                xmlDefinitionToChoose = rowXmlDefinitionEven;
            }
        } else {
            if (rowXmlDefinitionOdd != null) {
                xmlDefinitionToChoose = rowXmlDefinitionOdd;
            }
        }
        long startTime2 = System.currentTimeMillis();
        if (rowXml == null || rowXmlDefinitionEven != null || rowXmlDefinitionOdd != null) {
            rowXml = ResourceManager.getInstance().loadLayout(xmlDefinitionToChoose);
            ViewUtils2.preloadLayoutResources(rowXml);
        }
        AppLogger.log(AppLogger.LogGroup.SPEED, TAG, "createRow parsing END: " + (System.currentTimeMillis() - startTime2));
        View container = parser.inflateFromString(xmlDefinitionToChoose, rowXml);
        // Listeners run before data is filled, so they see the view as freshly inflated.
        dispatchGnTableViewEventsListeners(indexToSet, container, rowData);
        if (container != null) {
            if (dataType == DataType.ROWS) {
                ViewGroup viewGroupRow = (ViewGroup) container;
                if (viewGroupRow.getTag() != null) {
                    // Widgets inside a tagged row are set up before fillRowDataRecursive pushes
                    // values into them.
                    globalEventHandler.setupAllWidgets(viewGroupRow);
                }
                // The cast relies on ROWS data; createRows passes DtRow values on that path and
                // updateData works only with rows.
                DtRow row = (DtRow) rowData;
                fillRowDataRecursive(viewGroupRow, row, new HashMap());
                String keyValueStr = null;
                // NUMBER keys use String.valueOf of the number and TEXT keys use the text. Other
                // types leave the key null, and HashMap stores all such rows under the same null
                // key, each replacing the last.
                if (row.get(keyColumn) != null) {
                    if (row.get(keyColumn).getDataType() == DataType.NUMBER) {
                        keyValueStr = String.valueOf(row.get(keyColumn).getValue(DtNumber.class).getNumber());
                    } else if (row.get(keyColumn).getDataType() == DataType.TEXT) {
                        keyValueStr = row.get(keyColumn).getValue(DtText.class).getText();
                    }
                    rowReferences.put(keyValueStr, viewGroupRow);
                }
                if (viewGroupRow.getTag() != null) {
                    globalEventHandler.runForTag(viewGroupRow, "gn:event_onRowCreated", null);
                }
            }
            // The new LayoutParams copy only width and height from the inflated view, so its
            // layout params must be non-null here.
            addView(container, new LinearLayout.LayoutParams(container.getLayoutParams().width, container.getLayoutParams().height));
        }
    }

    public void addGnTableViewEventsListener(GnTableViewEvents listener) {
        if (listener != null && !gnTableViewRecievers.contains(listener)) {
            gnTableViewRecievers.add(listener);
        }
    }

    /**
     * Removes every entry equal to listener through the iterator, which avoids
     * ConcurrentModificationException while removing during iteration.
     */
    public void removeGnTableViewEventsListener(GnTableViewEvents listener) {
        if (listener != null && gnTableViewRecievers.contains(listener)) {
            Iterator<GnTableViewEvents> receiversIterator = gnTableViewRecievers.iterator();
            while (receiversIterator.hasNext()) {
                if (listener.equals(receiversIterator.next())) {
                    receiversIterator.remove();
                }
            }
        }
    }

    public void clearGnTableViewEventsListeners() {
        gnTableViewRecievers.clear();
    }

    public void dispatchGnTableViewEventsListeners(int index, View container, Object data) {
        // Iterating over a copy lets a receiver add or remove receivers inside onRowCreated
        // without disturbing this loop.
        List managerReceiversCopy = new ArrayList(gnTableViewRecievers);

        Iterator receiversIterator = managerReceiversCopy.iterator();

        while (receiversIterator.hasNext()) {
            GnTableViewEvents receiver = (GnTableViewEvents) receiversIterator.next();
            receiver.onRowCreated(index, container, data);
        }
    }

    /**
     * Walks the view tree depth-first. Each data widget whose tag has an android:id receives the
     * row column named by the part after the slash: "@+id/title" maps to "title", and "@+id/rowId"
     * maps to "_id". Data widgets are not descended into, a missing column passes null to setData,
     * and the map argument is returned unchanged.
     */
    private HashMap<String, GnWidgetDataChanges> fillRowDataRecursive(ViewGroup container, DtRow row, HashMap<String,
            GnWidgetDataChanges>
                    changedWidgets) {


        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof GnWidgetDataChanges) {
                GnWidgetDataChanges currentWidget = (GnWidgetDataChanges) container.getChildAt(i);
                String androidId = StringHelper.getMapValueTrimmed("android:id", ((View) currentWidget).getTag());
                if (androidId != null) {
                    // Requires the id to contain a slash; otherwise index 1 is out of range.
                    String dataReferenceName = androidId.split("/")[1];
                    if (dataReferenceName.equals("rowId")) {
                        dataReferenceName = "_id";
                    }
                    currentWidget.setData(row.get(dataReferenceName));
                }
            } else if (container.getChildAt(i) instanceof ViewGroup) {
                fillRowDataRecursive((ViewGroup) container.getChildAt(i), row, changedWidgets);
            }
        }
        return changedWidgets;
    }

    private boolean isGnValueChanged(GnValue currentVal, GnValue refVal) {
        try {
            return ObrolioLauncherApplication.objectMapper.writeValueAsString(currentVal).hashCode() == ObrolioLauncherApplication.objectMapper.writeValueAsString(currentVal).hashCode();
        } catch (JsonProcessingException jpe) {
            jpe.printStackTrace();
        }
        return false;
    }


    /**
     * Uses the same id-to-column mapping as fillRowDataRecursive and returns true at the first
     * widget whose value differs from the row's, comparing string forms rendered with showRows set
     * to true. A null on exactly one side counts as a change; both null count as equal. A
     * rendering exception is printed, and that widget is treated as unchanged.
     */
    private boolean isRowChanged(ViewGroup container, DtRow row, HashMap<String, GnWidgetDataChanges> changedWidgets) {


        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof GnWidgetDataChanges) {
                GnWidgetDataChanges currentWidget = (GnWidgetDataChanges) container.getChildAt(i);
                String androidId = StringHelper.getMapValueTrimmed("android:id", ((View) currentWidget).getTag());
                if (androidId != null) {
                    String dataReferenceName = androidId.split("/")[1];
                    if (dataReferenceName.equals("rowId")) {
                        dataReferenceName = "_id";
                    }
                    GnValue rowVal = row.get(dataReferenceName);
                    try {
                        Map displayOptions = new HashMap();
                        displayOptions.put("showRows", "true");
                        String currentWidgetValue = null;
                        String rowValue = null;

                        if (currentWidget.getData() != null) {
                            currentWidgetValue = currentWidget.getData().toString(new RowDisplayOptions(displayOptions));
                        }
                        if (rowVal != null) {
                            rowValue = rowVal.toString(new RowDisplayOptions(displayOptions));
                        }
                        if (currentWidgetValue == null && rowValue != null) {
                            return true;
                        }
                        if (currentWidgetValue != null && rowValue == null) {
                            return true;
                        }
                        if (currentWidgetValue != null && rowValue != null) {
                            if (!currentWidgetValue.equals(rowValue)) {
                                return true;
                            }
                        }

                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                }
            } else if (container.getChildAt(i) instanceof ViewGroup) {
                // A change found in a nested group ends the whole search at once.
                if (isRowChanged((ViewGroup) container.getChildAt(i), row, changedWidgets)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Merges the row widgets' current values back into data. Each child view yields a new DtRow.
     * If the output has no rows, that DtRow is added. Otherwise its columns are copied into every
     * existing row whose key-column string matches, and two null keys also match. A collected row
     * with no match is dropped once the output has rows.
     */
    private GnValue prepareGnTableViewData() {
        if (data == null) {
            // With no bound value an empty DtRows is created so that there is a row list to merge
            // into.
            data = new DtRows();
        }
        DtRows output = data.getValue(DtRows.class);

        for (int i = 0; i < this.getChildCount(); i++) {
            //find column values
            DtRow row = new DtRow();
            // Each child is cast to ViewGroup, so row layouts must inflate to a ViewGroup.
            collectRowData((ViewGroup) this.getChildAt(i), row);
            if (output.getRows().size() == 0) {
                output.addRow(row);
            } else {
                Iterator rowIterator = output.getRows().iterator();
                while (rowIterator.hasNext()) {
                    DtRow tempRow = (DtRow) rowIterator.next();
                    if ((tempRow.get(keyColumn) == null && row.get(keyColumn) == null) || (tempRow.get(keyColumn) != null && row.get(keyColumn) != null && tempRow.get(keyColumn).toString().equals(row.get(keyColumn).toString()))) {
                        Iterator rowColsIterator = row.keySet().iterator();
                        while (rowColsIterator.hasNext()) {
                            String colName = (String) rowColsIterator.next();
                            tempRow.put(colName, row.get(colName));
                        }
                    }
                }
            }
        }
        return this.data;
    }

    private void collectRowData(ViewGroup parent, DtRow row) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof GnWidgetDataChanges) {
                String dataKey = StringHelper.getMapValueTrimmed("android:id", parent.getChildAt(i).getTag());
                if (dataKey != null) {
                    // The column name here is the id with "@+id/" removed, so "@+id/rowId" stays
                    // "rowId" instead of becoming "_id" as it does when filling.
                    row.put(dataKey.replace("@+id/", ""), ((GnWidgetDataChanges) parent.getChildAt(i)).getData());
                }
            } else if (parent.getChildAt(i) instanceof ViewGroup) {
                collectRowData((ViewGroup) parent.getChildAt(i), row);
            }
        }
    }

    @Override
    public boolean addData(GnValue value) {
        // Always returns false; rows arrive only through setData and updateData.
        return false;
    }


    /**
     * Sorts the DtRows held in data and returns it, or returns null when data is null. The first
     * row that contains the column decides the sort: NUMBER gives a numeric sort, and any other
     * type gives a text sort.
     */
    public GnValue sortInternal(String order, String sortingColumn) {
        if (data == null) {
            return null;
        }
        DtRows sorting = data.getValue(DtRows.class);
        GnLwSort sort = new GnLwSort();
        // An empty or missing row list still goes to the text sort.
        if (sorting == null || sorting.getRows().size() <= 0) {
            sort.sortRowsByTextColumn(sorting, GnLwSort.SortOrder.getEnumByValue(order), sortingColumn);
        } else {
            Iterator rowIterator = sorting.getRows().iterator();
            DtRow selectedRow;
            // Scans forward to the first row that has the column. If none has it, a text sort is
            // done and the rows are returned from inside the loop.
            do {
                if (!rowIterator.hasNext()) {
                    sort.sortRowsByTextColumn(sorting, GnLwSort.SortOrder.getEnumByValue(order), sortingColumn);
                    return sorting;
                }

                selectedRow = (DtRow) rowIterator.next();
            } while (!selectedRow.containsKey(sortingColumn));

            if (selectedRow.get(sortingColumn).getDataType() == DataType.NUMBER) {
                sort.sortRowsByNumber(sorting, GnLwSort.SortOrder.getEnumByValue(order), sortingColumn);
            } else {
                sort.sortRowsByTextColumn(sorting, GnLwSort.SortOrder.getEnumByValue(order), sortingColumn);
            }
        }
        return sorting;
    }

    public void sortData(String order, String sortingColumn) {
        // Rebinding through setData clears and rebuilds all views; setData sorts again by
        // xmlSortingColumn if that is set. With no data, sortInternal returns null and setData
        // leaves the widget empty.
        setData(sortInternal(order, sortingColumn));
    }

    @Override
    public GnValue getData() {
        // A null dataType is logged together with the widget's id, and the method returns null.
        // AUDIO converts data to audio, ROWS rebuilds from the widgets for a GnTableView with a
        // key column, and any other type returns null.
        GnValue output = null;
        if (dataType == null) {
            AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "Exception! Missing declaration of gn:dataType on widget.(id: " + StringHelper.getMapValueTrimmed("android:id", getTag()) + ")");
            return null;
        }

        switch (dataType) {
            case AUDIO:
                if (data != null) {
                    /*
                     * Important note: AUDIO data type is used when UI display a generic collection of elements.
                     * For this reason the UI should not care if the displayed collection are actually of type audio.
                     */
                    output = ValueConverter.convert(DataType.AUDIO, data).getValue(DtAudio.class);
                }
                break;
            case ROWS:
                if (this instanceof GnTableView && keyColumn != null) {
                    output = prepareGnTableViewData();
                } else if (data != null) {
                    output = data;
                }
                break;
            default:
                break;
        }
        return output;
    }

    @Override
    public DataType getDataType() {
        return dataType;
    }

    @Override
    public Filter getFilter() {
        // The first call after setData copies the rows into originaltableRows. Later calls reset
        // data's live row list from that snapshot, so each filter starts from the full set.
        if (data == null) {
            return null;
        }
        if (originaltableRows == null) {
            originaltableRows = new DtRows();

            for (DtRow oneRow : this.data.getValue(DtRows.class).getRows()) {
                originaltableRows.getRows().add(oneRow);
            }
        } else {
            if (data != null) {
                data.getValue(DtRows.class).getRows().clear();
            }
            if (originaltableRows != null) {
                for (DtRow oneRow : originaltableRows.getRows()) {
                    data.getValue(DtRows.class).getRows().add(oneRow);
                }
            }
        }
        // The filter is given the live row list of data, which at this point holds the full
        // unfiltered set.
        return new GnListViewFilter(StorageManager.getInstance().getStorage(), this, this, this.data.getValue(DtRows.class), 0);
    }

    /**
     * bulk load of data.
     *
     * @param data
     */
    public void createRows(GnValue data) {
        // Rows get consecutive indexes from 0, so even and odd layouts alternate. Data types other
        // than AUDIO and ROWS create no rows.
        int rowCounter = 0;
        switch (data.getDataType()) {
            case AUDIO:
                // Read as DtAudio and iterated through DtMedia's media address list.
                DtMedia updatedMA = data.getValue(DtAudio.class);
                for (MediaAddress oneMA : updatedMA.getMediaAddress()) {
                    createRow(rowCounter, oneMA);
                    rowCounter++;
                }
                break;
            case ROWS:
                DtRows updatedRows = data.getValue(DtRows.class);
                for (DtRow oneRow : updatedRows.getRows()) {
                    createRow(rowCounter, oneRow);
                    rowCounter++;
                }
                break;
            default:
                break;
        }
    }

    @Override
    /**
     * Partial load of data.
     */
    public void updateData(@NotNull GnValue newData) {

        if (newData == null || data.getValue(DtRows.class).getRows() == null) {
            return;
        }
        if (!(data instanceof DtRows)) {
            return;
        }

        /*
         * When rowReferences is not initialized it means data was not bulk loaded.
         */
        GnValue copy = newData.clone();
        data = copy;
        int rowCounter;
        if (rowReferences != null) {
            boolean changed;
            rowCounter = 0;
            for (Map.Entry<String, ViewGroup> oneRowReference : rowReferences.entrySet()) {
                for (DtRow candidateRow : data.getValue(DtRows.class).getRows()) {
                    // Every row must have a non-null key-column value, because getDataType is
                    // called on it.
                    GnValue keyColVal = candidateRow.get(keyColumn);
                    if (keyColVal.getDataType() == DataType.TEXT) {
                        // The key text is built the same way as in createRow so it can be compared
                        // with the rowReferences keys. Keys of types other than TEXT and NUMBER
                        // are skipped.
                        changed = keyColVal.getValue(DtText.class).getText().equals(oneRowReference.getKey());
                    } else {
                        if (keyColVal.getDataType() == DataType.NUMBER) {
                            changed = keyColVal.getValue(DtNumber.class).getNumber().toString().equals(oneRowReference.getKey());
                        } else {
                            continue;
                        }
                    }
                    if (changed) {
                        if (isRowChanged(oneRowReference.getValue(), candidateRow, null)) {
                            fillRowDataRecursive(oneRowReference.getValue(), candidateRow, null);
                            if (oneRowReference.getValue().getTag() != null) {
                                // The row-updated event runs only for tagged rows, and only after
                                // their widgets have been refilled.
                                globalEventHandler.runForTag(oneRowReference.getValue(), "gn:event_onRowUpdated", null);
                            }
                        }
                        // Stops at the first candidate with a matching key, so later rows with the
                        // same key are not compared with this view.
                        break;
                    }
                }
            }
            // Second pass: a row counts as existing if its key matches any reference. A row whose
            // key is neither TEXT nor NUMBER never matches, so it is appended on every update.
            Iterator<DtRow> checkForNewRowsIterator = data.getValue(DtRows.class).getRows().iterator();
            while (checkForNewRowsIterator.hasNext()) {
                DtRow row = checkForNewRowsIterator.next();
                changed = false;
                for (Map.Entry<String, ViewGroup> oneRowReference : rowReferences.entrySet()) {
                    GnValue keyColValGn = row.get(keyColumn);
                    if (keyColValGn.getDataType() == DataType.TEXT) {
                        changed = keyColValGn.getValue(DtText.class).getText().equals(oneRowReference.getKey());
                    } else {
                        if (keyColValGn.getDataType() == DataType.NUMBER) {
                            changed = String.valueOf(keyColValGn.getValue(DtNumber.class).getNumber()).equals(oneRowReference.getKey());
                        }
                    }
                    if (changed) {
                        break;
                    }
                }
                if (!changed) {
                    // -1 makes createRow take the parity from the size of rowReferences, which
                    // grows as new rows are added.
                    createRow(-1, row);
                }
            }
        } else {
            rowCounter = 0;
            for (DtRow oneRow : copy.getValue(DtRows.class).getRows()) {
                createRow(rowCounter, oneRow);
                rowCounter++;
            }
        }
    }

    /**
     * Click listener for removing a row, ignoring repeated clicks within one second.
     */
    public class RemoveRowClick implements View.OnClickListener {
        long lastClickTime = 0;
        int index;
        RemoveRowClickListener doubleClickListener;

        RemoveRowClick(RemoveRowClickListener doubleClickListener, int index) {
            this.index = index;
            this.doubleClickListener = doubleClickListener;
        }

        @Override
        public void onClick(View view) {
            // elapsedRealtime is not affected by wall-clock changes. The first click passes
            // because lastClickTime starts at 0.
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            doubleClickListener.onRemoveRowClick(index);
        }
    }

    /**
     * Receives the index stored in RemoveRowClick when a click passes the one-second guard.
     */
    public interface RemoveRowClickListener {
        void onRemoveRowClick(int index);
    }
}
