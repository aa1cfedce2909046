/*
 * Binds a DtRows table to a GnListView: each row view is built from an XML row definition and its
 * cell widgets are filled from that row's column values. A plain layout finds
 * ListViewCellConfiguration cells by generated id. A complex layout caches each row view's widgets
 * by name and copies widget edits back into the data row they came from before reusing the view.
 * It then pushes the new values and runs beforeLoad, afterLoad and onRowCreated actions through
 * the ActionRunner. Filtering keeps a snapshot of the unfiltered rows and restores it before each
 * new GnListViewFilter. The setAdapterData methods replace or append rows, sort them by a text
 * column and notify the list.
 */
package com.obrolio.widgets.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import app.actions.ActionRunner;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtLookup;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.ValueConverter;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnListView;
import com.obrolio.widgets.GnTextView;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.ListViewCellConfiguration;

import app.log.AppLogger;
import app.log.AppLogger.LogGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.util2.StringHelper;
import app.util2.ViewUtils2;

public class GnListViewAdapter extends BaseAdapter implements Filterable  {

    private static String TAG = "com.obrolio.widgets.internal.GnListViewAdapter";

    /**
     * Handed to each GnListViewFilter that getFilter creates.
     */
    GnListView lstView = null;

    LayoutActivity context;

    GnTableColumns tblColumns;

    public DtRows tableRows;

    private String lwIdName;

    private String rowXmlDefinition;

    private String rowXmlDefinitionOdd;

    private String rowXmlDefinitionEven;

    public boolean lwHasFilters = false;

    /**
     * When lwHasFilters is set, getCount reports 0 until this is true; getFilter resets it to
     * false.
     */
    public boolean isFiltered = false;

    /**
     * Keyed by row view instance, mapping widget names to the data widgets inside that view;
     * filled once per view by rowToHashMap and cleared by both setAdapterData methods.
     */
    private HashMap<Object, HashMap<String, Object>> rowsWithElements = new HashMap<Object, HashMap<String, Object>>();

    /**
     * While true, getView skips the beforeLoad, afterLoad and onRowCreated actions.
     */
    public boolean resizeActive = false;

    int orientation;

    boolean complexCellLayout;

    String rowXmlFile;

    /**
     * Unfiltered row snapshot, null until the first getFilter call; both setAdapterData methods
     * set it back to null.
     */
    DtRows originaltableRows;


	//Event handler for the gridLayout
	private ActionRunner glEvHandler;

    /**
     * Last ordering column, reused by setAdapterDataRows; falls back to "name".
     */
    private String sortKey = null;

    public GnListViewAdapter(Context context, GnListView lstView, GnTableColumns tblColumns, String lwIdName,
			String rowXmlDefinition, String rowXmlDefinitionOdd, String rowXmlDefinitionEven,
			boolean lwHasFilters, int orientation, boolean complexCellLayout,  ActionRunner glEvHandler) {
		// The context must be a LayoutActivity or this cast throws.
		this.context = (LayoutActivity) context;
		this.tblColumns = tblColumns;
		this.lwIdName = lwIdName;
		this.rowXmlDefinition = rowXmlDefinition;
		this.rowXmlDefinitionOdd = rowXmlDefinitionOdd;
		this.rowXmlDefinitionEven = rowXmlDefinitionEven;
		this.lstView = lstView;
		this.lwHasFilters = lwHasFilters;
		this.orientation = orientation;
		this.complexCellLayout = complexCellLayout;

		this.glEvHandler = glEvHandler;


	}

	@Override
	public int getCount() {
        // With filters enabled nothing is shown until filtering has run; for example lwHasFilters
        // true, isFiltered false and 10 rows gives a count of 0.
        if (tableRows != null && ((lwHasFilters && isFiltered) || !lwHasFilters)) return tableRows.getRows().size();
        else return 0;
    }

	@Override
	public Object getItem(int position) {
		return null;
    }

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types, so a recycled view always comes from a row of the same parity and keeps
		// the matching odd or even XML layout.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Position 3 gives type 1 (odd) and position 4 gives type 0 (even), matching the layout
		// choice in getView.
		return position % 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

        // The default definition is used unless a parity-specific one is set; position 4 uses
        // rowXmlDefinitionEven if it is non-null.
        String dxml = rowXmlDefinition;
        if ((position % 2) == 0) {
            if (rowXmlDefinitionEven != null) dxml = rowXmlDefinitionEven;
        } else {
            if (rowXmlDefinitionOdd != null) dxml = rowXmlDefinitionOdd;
        }

        if (!this.complexCellLayout) {
            if (convertView == null) {
                // Only a new view is inflated and given its columns; a recycled view keeps its
                // structure and only has its cell data cleared.
                convertView = tblColumns.parseXmlDefinition(lwIdName, dxml);
                // Force cell height
                convertView.setLayoutParams(new AbsListView.LayoutParams(convertView.getLayoutParams().width,
                        convertView.getLayoutParams().height));

                tblColumns.addRowColumns((ViewGroup) convertView, lwIdName);

                convertView.setClickable(true);
            } else {
                // Clears the previous row's cell data so cells with no value in this row do not
                // show stale content.
                cleanDataRecursive (tblColumns, convertView);
            }

            if (tableRows != null && tblColumns.columnIds != null) {
                for (String cellStringId: tblColumns.columnIds) {
                    // Each column's cell is looked up by its generated id and is filled only when
                    // the row actually has that column.
                    ListViewCellConfiguration vwg = (ListViewCellConfiguration) convertView.findViewById(ViewUtils2.getOrAddId(cellStringId, tblColumns.allIds, false));
                    if ((vwg != null) && (getRowColumnByColName(position,vwg.getStringId()) != null)) {
                        vwg.setData(getRowColumnValueByColumnName(position,vwg.getStringId()));
                    }
                }
            }

            return convertView;
        } else {
            if (convertView == null) {
                convertView = tblColumns.parseXmlDefinition(lwIdName, dxml);
                if (convertView == null) {
                    AppLogger.log(LogGroup.EXCEPTION, TAG, "View " + lwIdName + " doesn't exist!");
                    return null;
                }
                // Force cell height
                convertView.setLayoutParams(new AbsListView.LayoutParams(convertView.getLayoutParams().width, convertView.getLayoutParams().height));

                convertView.setClickable(true);
            } else {
                cleanDataRecursive (tblColumns, convertView);
            }


            // Builds the name-to-widget map for this view only the first time the view is seen.
            rowToHashMap(convertView);

            if (tableRows != null) {

                ViewGroup rowContainer = (ViewGroup)convertView;
                View element;

                DtRow rowChanges = null;

                // A widget named rowIndex shows the list position as text, e.g. "5".
                element = (View) rowsWithElements.get(convertView).get("rowIndex");
                if ((element != null) && (element instanceof TextView)) {
                    ((TextView)element).setText(Integer.toString(position));
                }

                
                // The rowId widget is read before it is overwritten, so on a recycled view it
                // still holds the _id of the row it showed last; that row receives the widget
                // edits in the column loop.
                element = (View) rowsWithElements.get(convertView).get("rowId");
                if ((element != null) && (element instanceof TextView)) {
					String rowId = ((GnWidgetDataChanges)rowsWithElements.get(convertView).get("rowId")).getData().getValue(DtText.class).getText();
					
					// An empty rowId, as on a fresh view, skips both the search and the update
					// here; the column loop's _id fallback can still fill it if rowId is a
					// configured column.
					if(!rowId.equals("")){
						// Linear scan for the first row whose _id is text equal to rowId;
						// rowChanges stays null when no row matches.
						Iterator<DtRow> it = this.tableRows.getRows().iterator();
					
						while (it.hasNext()) {
							DtRow dataRow = it.next();
							if(dataRow.get("_id") != null){
								if ((dataRow.get("_id") instanceof DtText) && ((DtText)dataRow.get("_id")).getText().equals(rowId) ) {
									rowChanges = dataRow;
									break;
								}
							}
						}

	                    // After the old row has been found, the rowId widget is switched to the
	                    // _id of the row now at this position, or cleared if that id is not text.
	                    GnValue rowIdVal = getRowColumnValueByColumnName(position,"_id");
	                    if ( rowIdVal != null
	                            && rowIdVal.getDataType() == DataType.TEXT) {
	                        try {
	                            if(rowIdVal instanceof DtText)
	                                ((TextView)element).setText(rowIdVal.getValue(DtText.class).getText());
	                        } catch (Exception ex) {

	                            ex.printStackTrace();
	                        }
	                    } else {
	                        ((TextView)element).setText(null);
	                    }
					}
                }

				//If the grid layout is not a ListView
				//Setup all the childs
				if(rowContainer.getTag() != null && !(rowContainer.getTag() instanceof ListView)){

					glEvHandler.setupAllWidgets(rowContainer);

                if(!this.resizeActive){
                    //Execute code on beforeLoad
                    glEvHandler.runForTag(rowContainer, "gn:act_beforeLoad", null);
                }


				}


                for (int i = 0; tblColumns.columnIds != null && i < tblColumns.columnIds.size(); i++) {

                    // Columns default to TEXT when no types are configured; an unrecognised type
                    // makes getView return null for the whole row.
                    DataType dType = tblColumns.columnDataTypes == null ? DataType.TEXT : DataType.getDataTypeByValue(tblColumns.columnDataTypes.get(i));

                    ArrayList<String> columnSettings = tblColumns.columnSettings;
                    String colDef = "";
                    if (columnSettings != null && columnSettings.size() > 0) {
                        colDef = tblColumns.columnSettings.get(i);
                    }

                    if (dType == null) return null;

                    View viewChild = (View) rowsWithElements.get(convertView).get(tblColumns.columnIds.get(i));

                    GnValue val;

                    // Widgets missing from the cached map are skipped, so only named data widgets
                    // are bound.
                    if ((viewChild  != null) ) {
                        // keep the widget's current value in the matching data row
                        if (
                                ( rowChanges != null ) &&
                                ( rowChanges.get(tblColumns.columnIds.get(i)) != null )
                        ) {
                            DataType valueChangesType = rowChanges.get(tblColumns.columnIds.get(i)).getDataType();
                            DataType viewChildType = ((GnWidgetDataChanges)viewChild).getDataType();

                            // Writes the widget's current value back into the previously shown
                            // row, but only when the stored and widget data types match, so edits
                            // persist after the view is reused.
                            if (
                                    (valueChangesType == viewChildType) &&
                                    ((GnWidgetDataChanges)viewChild) != null
                               ) {
                                rowChanges.put(tblColumns.columnIds.get(i),((GnWidgetDataChanges)viewChild).getData());
                            }
                        }

                        //Update the value from current column
                        val = getRowColumnValueByColumnName(position,tblColumns.columnIds.get(i));

                        // A column named rowId with no value of its own falls back to the row's
                        // _id.
                        if (val == null && tblColumns.columnIds.get(i).equals("rowId"))
                            val = getRowColumnValueByColumnName(position,"_id");

						// Pointer and lookup values are only shown as their string form, and only
						// in TextViews; other widget types are left untouched.
						if(dType.getValue().equals("pointer")){
								if(val != null && val.getValue(DtPointer.class).getValueAsString() != null){
	                                if(viewChild instanceof TextView)
	                                    ((TextView)viewChild).setText(val.getValue(DtPointer.class).getValueAsString());
								}

						}
						else if(dType.getValue().equals("lookup")){
	                            if(val != null && val.getValue(DtLookup.class).getValueAsString() != null){
	                                if(viewChild instanceof TextView)
	                                    ((TextView)viewChild).setText(val.getValue(DtLookup.class).getValueAsString());
	                            }
	                    }
						else if(!tblColumns.columnIds.get(i).equals("rowId")) {
	                        // A missing value becomes empty text for text widgets, so the recycled
	                        // widget is blanked rather than left showing the old row.
	                        if(val == null && (viewChild instanceof GnTextView || viewChild instanceof GnEditText))
	                            val = new DtText("");

	                        // Drop-downs select the matching item; every other widget receives the
	                        // value through ValueConverter.
	                        if(viewChild instanceof GnDropDown)
	                            ((GnDropDown) viewChild).setSelectedItem(val);
	                        else
	                            ValueConverter.setValueToTarget(viewChild,val);
						}else{
	                        // The rowId column is written only when a value exists, leaving the
	                        // widget as it was otherwise.
	                        if(val != null)
	                            ValueConverter.setValueToTarget(viewChild,val);
	                    }
                    }
                }

                // afterLoad runs before onRowCreated, and both are skipped during a resize or when
                // the row has no tag.
                if(rowContainer.getTag() != null && !this.resizeActive) {

					//Execute code on afterLoad
                    glEvHandler.runForTag(rowContainer, "gn:act_afterLoad", null);
                    //Execute code on onRowCreated after afterLoad
                    glEvHandler.runForTag(rowContainer, "gn:event_onRowCreated", null);
				}

            }
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        // Filtering starts over, so getCount hides rows until the new filter marks the adapter as
        // filtered again.
        if (this.lwHasFilters) isFiltered = false;
        DtRows tableRows = this.tableRows;

        if(tableRows == null)
            return null;

        // The first call copies the current row references into a new snapshot list; later calls
        // empty the live list and refill it from the snapshot. For example, 10 rows filtered down
        // to 3 are back to 10 before the next filter is built.
        if (originaltableRows == null) {
            originaltableRows = new DtRows();
            for (DtRow row : this.tableRows.getRows())
                originaltableRows.getRows().add(row);
        }
        else{
            if (tableRows != null) tableRows.getRows().clear();
            DtRows tbrows = originaltableRows;
            if (tbrows != null) {
                for (DtRow row : tbrows.getRows()) this.tableRows.getRows().add(row);
            }

        }

        // The filter receives the live row list, which it narrows in place.
        return new GnListViewFilter(context,lstView,this,this.tableRows, this.orientation);
    }

    /**
     * Returns the live map entry, so setValue on it changes the row itself; a null result covers
     * no data, an index past the end and a missing column, and each miss is logged.
     */
    public Map.Entry<String, GnValue> getRowColumnByColName(int rowIndex, String cName) {
        DtRows tableData = this.tableRows;
        DtRow rowData;

        if (tableData != null && tableData.getRows().size() > 0) {

        	// Accepts layout-style ids: "@+id/price" is matched as "price".
        	if (cName.contains("@+id/")) {
        		cName = cName.replace("@+id/","");
        	};
            if (rowIndex >= tableData.getRows().size()) {
            	AppLogger.log(LogGroup.ACTION, TAG, "Invalid row index");
            	rowData = null;
            } else {
                rowData = tableData.getRows().get(rowIndex);
            }
            if (rowData != null) {
                // Keys are compared one by one, not looked up by hash, so a row with n columns
                // costs n comparisons.
                for (Map.Entry<String, GnValue> entry : rowData.entrySet()) {
                        if ((entry.getKey() != null) && (entry.getKey()).equals(cName)) {
                        	return entry;
                        }
                }
            }
        }
        AppLogger.log(LogGroup.ACTION, TAG, "Row " + rowIndex + " no matching field found for field name :" + cName);
        return null;
    }

    public GnValue getRowColumnValueByColumnName(int rowIndex, String cName) {
        Map.Entry<String, GnValue> rowCol = getRowColumnByColName(rowIndex,cName);
        return (rowCol != null ? rowCol.getValue() : null);
    }

    public void setRowColumnValueByColumnName(int rowIndex, String cName, GnValue val) {
        Map.Entry<String, GnValue> rowCol = getRowColumnByColName(rowIndex,cName);
        // A missing row or column makes this a silent no-op.
        if (rowCol != null)
            rowCol.setValue(val);
    }

    /**
     * The first row that contains the sort column decides the order: NUMBER columns are sorted
     * numerically and any other type as text. If no row has the column, a text sort is still run,
     * and every path notifies the list.
     */
    public void sortData(String sortType,String sortName) {
        GnLwSort gsort = new GnLwSort();
        if(this.tableRows != null && this.tableRows.getRows().size() > 0){
            // the first row holding the sort column decides how to sort
            for(DtRow row : this.tableRows.getRows()){
                if(row.containsKey(sortName)){
                    DataType columnDt = row.get(sortName).getDataType();
                    if(columnDt == DataType.NUMBER){
                        gsort.sortRowsByNumber(this.tableRows, GnLwSort.SortOrder.getEnumByValue(sortType), sortName);
                        this.notifyDataSetChanged();
                        return;
                    }
                    else {
                        gsort.sortRowsByTextColumn(this.tableRows, GnLwSort.SortOrder.getEnumByValue(sortType), sortName);
                        this.notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
        gsort.sortRowsByTextColumn(this.tableRows, GnLwSort.SortOrder.getEnumByValue(sortType), sortName);
        this.notifyDataSetChanged();
    }
	
	/**
	 * Walks every nested container under the row; ListViewCellConfiguration cells are cleared and
	 * not descended into. The row view must be a ViewGroup or the cast throws.
	 */
	public static void cleanDataRecursive(GnTableColumns tblColumns, View onRowView) {

        ViewGroup rowContainer = (ViewGroup) onRowView;

        for (int i = 0; i < rowContainer.getChildCount(); i++) {
            View viewChild = rowContainer.getChildAt(i);

            if (viewChild instanceof ListViewCellConfiguration) {
                ((ListViewCellConfiguration) viewChild).clearData();
            } else if (viewChild instanceof ViewGroup) {
                cleanDataRecursive(tblColumns, viewChild);
            } else if (viewChild instanceof GnWidgetDataChanges) {
                // nothing to clear for plain data widgets
            }
        }
	}

	public void setAdapterData(DtRows tableRows, String orderingColumn, String sortOrder) {
		// Cached widget maps and the filter snapshot belong to the old data, so both are dropped
		// before the new rows are used.
		rowsWithElements.clear();
        originaltableRows = null;
		this.tableRows = tableRows;
        GnLwSort sorter = new GnLwSort();
        if(orderingColumn == null) orderingColumn = "name";
        sortKey = orderingColumn;
		// Sorts the given rows in place by text and then redraws the list.
		sorter.sortRowsByTextColumn(tableRows, GnLwSort.SortOrder.getEnumByValue(sortOrder), orderingColumn);
		this.notifyDataSetChanged();
	}

    public void setAdapterData(DtRows tableRows, String orderingColumn, String sortOrder, boolean addRows) {
        rowsWithElements.clear();
        originaltableRows = null;
        DtRows newTableRows= new DtRows();
        // With addRows and existing data, the new rows are appended to the current list; otherwise
        // the given table replaces it.
        if(this.tableRows != null && addRows)
            this.tableRows.getRows().addAll(tableRows.getRows());
        else
            this.tableRows = tableRows;
        GnLwSort sorter = new GnLwSort();
        if(orderingColumn == null) orderingColumn = "name";
        sortKey = orderingColumn;
        sorter.sortRowsByTextColumn(tableRows, GnLwSort.SortOrder.getEnumByValue(sortOrder), orderingColumn);
        this.notifyDataSetChanged();
    }

    /**
     * Unlike setAdapterData, this keeps the widget cache and the filter snapshot, and sorts by the
     * last ordering column used.
     */
    public void setAdapterDataRows(DtRows tableRows, String sortOrder) {
        GnLwSort sorter = new GnLwSort();
        this.tableRows = tableRows;
        if (sortKey == null) sortKey = "name";
        sorter.sortRowsByTextColumn(tableRows, GnLwSort.SortOrder.getEnumByValue(sortOrder), sortKey);
        this.notifyDataSetChanged();
    }

    public LayoutActivity getLytActivity() {
        return context;
    }

	/**
	 * Recursively collects the data widgets under a view, keyed by the android:id value from each
	 * widget's tag with its id prefix removed. Data widgets are not searched inside, widgets
	 * without an id are skipped, a null view yields an empty map, and a later duplicate name
	 * replaces an earlier one.
	 */
	public static HashMap <String,Object> getChildElements (View view) {
		ViewGroup viewContainer;
		HashMap <String,Object> results = new HashMap<String, Object>();
		View viewChild;
		String viewIdS;

		viewContainer = (ViewGroup)view;

		if (viewContainer != null) {
			for (int i = 0; i < viewContainer.getChildCount(); i++) {
				viewChild = viewContainer.getChildAt(i);
				if (viewChild instanceof GnWidgetDataChanges ) {
					// just take the name
				    viewIdS = StringHelper.getMapValueTrimmed("android:id", viewChild.getTag());
                    if(viewIdS != null)
					    results.put(StringHelper.removeIdPrefix(viewIdS), (GnWidgetDataChanges)viewChild);
				} else if (viewChild instanceof ViewGroup) {
					results.putAll(getChildElements(viewChild));
				}
			}
		}

		return results;
	}

	/**
	 * Repeated calls for the same view keep the first map; it is only rebuilt after setAdapterData
	 * clears the cache.
	 */
	private void rowToHashMap (View rowView) {

		HashMap <String,Object> elements;

			if (rowsWithElements.get(rowView ) == null ) { // compute the element map only once per row view

				elements = getChildElements(rowView);

				rowsWithElements.put(rowView,elements);
			}
	}
	
	//Gets the original (unfiltered) adapter rows
	public  DtRows getOriginalAdapterRows(){
		// Null until getFilter has run once since data was last set.
		return this.originaltableRows;
	}
	
	//Sets the original (unfiltered) adapter rows
	public void setOriginalAdapterRows(DtRows rows){
		this.originaltableRows = rows;
	}

	
}
