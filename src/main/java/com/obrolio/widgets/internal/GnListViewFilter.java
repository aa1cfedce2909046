package com.obrolio.widgets.internal;

import android.content.Context;
import android.view.View;
import android.widget.Filter;

import app.resources.cache.ResourceManager;
import app.util2.DateUtils2;
import app.util2.DialogManager;
import app.util2.RowUtils;
import app.util2.StringHelper;
import app.util2.ViewUtils2;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtLookup;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.GnTableView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.TreeSet;

public class GnListViewFilter extends Filter {
	/**
	 * Kind of value a filter is built with
	 */
	private enum ValueType{
		VALUE,RANGE,WIDGET,KEYWORD
	}
	
	private enum ValueComparator{ 
		EQUALS("="),
		CASE_EQUALS("c="),
		GREATER_THAN(">"),
		SMALLER_THAN("<"),
		GREATER_OR_EQUAL(">="),
		SMALLER_OR_EQUAL("<="),
		NOT_EQUALS("!"),
		CASE_NOT_EQUALS("c!"),
		BETWEEN("-"),
		LIKE("LIKE");

		private final String value;

		private ValueComparator(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return this.value;
		}
		
		public static boolean containsValue(String value) {
			return getEnumByValue(value) != null;
		}

		public static ValueComparator getEnumByValue(String type) {
			for (ValueComparator val : ValueComparator.values()) {
				if (val.getValue().equals(type))
					return val;
			}
			return null;
		}
	}
	
	
	private enum FilterChainType{ 
		AND("AND"),
		OR("OR");
		
		private final String value;

		private FilterChainType(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return this.value;
		}
		
		public static boolean containsType(String type) {
			return getEnumByValue(type) != null;
		}
		
		public static FilterChainType getEnumByValue(String type) {
			for (FilterChainType val : FilterChainType.values()) {
				if (val.getValue().equals(type))
					return val;
			}
			return null;
		}
	}
		
	private enum KeyWords{
		TODAY("today");
		
		private final String value;

		private KeyWords(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return this.value;
		}
		
		public static boolean containsKeyword(String filterName) {
			return getEnumByValue(filterName) != null;
		}

		public static KeyWords getEnumByValue(String filterName) {
			for (KeyWords val : KeyWords.values()) {
				if (val.getValue().equals(filterName))
					return val;
			}
			return null;
		}
	}
	
	class LwFilter{
		private String chainType;
		private String columnId;
		private String value;
		private String comparator;
		
		public LwFilter() {
		
		}
		
		/**
		 * Constructor of an LwFilter object with a chain type
		 * @param chainType AND | OR
		 * @param value Input value
		 * @param comparator The mathematical comparator which should be used for the filtering procedure. See ValueComparator enum for possible values
		 * @param columnId The id of the column to be searched
		 */
		public LwFilter(String chainType, String value, String comparator, String columnId) {
			this.chainType = chainType;
			this.value = value;
			this.columnId = columnId;
			this.comparator = comparator;
		}
		
		/**
		 * Used for filters which have no chaining value
		 * @param value Input value
		 * @param comparator The mathematical comparator which should be used for the filtering procedure. See ValueComparator enum for possible values
		 * @param columnId The id of the column to be searched
		 */
		public LwFilter(String value, String comparator, String columnId) {
			this.value = value;
			this.columnId = columnId;
			this.comparator = comparator;
		}
		
		public String getChainType() {
			return chainType;
		}

		public String getColumnId() {
			return columnId;
		}

		public String getComparator() {
			return comparator;
		}

		public String getValue() {
			return value;
		}

		public void setChainType(String chainType) {
			this.chainType = chainType;
		}

		public void setColumnId(String columnId) {
			this.columnId = columnId;
		}

		public void setComparator(String comparator) {
			this.comparator = comparator;
		}

		public void setValue(String value) {
			this.value = value;
		}
		
		/**
		 * Used for parsing and setting the {@link LwFilter} values of a {@link GnListViewFilter}
		 * @param filterString A single filter taken from the string passed to the performFiltering(CharSequence constraint) method
		 * @return Always false
		 */
		public boolean deserializeFilter(String filterString) {
			// Outer brackets are optional. A piece split out by parseFilters keeps only one of
			// them.
			if(filterString.startsWith("["))
				filterString = filterString.substring(1);
			if(filterString.endsWith("]"))
				filterString = filterString.substring(0,filterString.length()-1);
			
			
			// Splits on "]|[". "[AND]|[5]|[=]|[col1]" becomes AND, 5, =, col1. A three-part string
			// has no chain and is read as value, comparator, column.
			ArrayList<String> filterData = new ArrayList<>(Arrays.asList(filterString.split("\\]\\|\\[")));
			if(filterData.size() == 4) {
				// A bad chain type or comparator shows a warning and leaves that field unset. A
				// missing chain later defaults to AND.
				if( FilterChainType.containsType(filterData.get(0)) )
					this.setChainType(filterData.get(0));
				else
					DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING,ResourceManager.getInstance().getStringForApp("@string/$msgBoxErrorTitle"),
							ResourceManager.getInstance().getStringForApp("@string/$msgBoxGnListViewErrorBadFilterAtt")+filterData.get(0));
				
				this.setValue(filterData.get(1));
				
				if( ValueComparator.containsValue(filterData.get(2)) )
					this.setComparator(filterData.get(2));
				else
					DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING,ResourceManager.getInstance().getStringForApp("@string/$msgBoxErrorTitle"),
							ResourceManager.getInstance().getStringForApp("@string/$msgBoxGnListViewErrorBadFilterAtt")+filterData.get(0));
				
				this.setColumnId(filterData.get(3));
			}		
			else {
				this.setValue(filterData.get(0));
				
				if( ValueComparator.containsValue(filterData.get(1)) )
					this.setComparator(filterData.get(1));
				else
					DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING,ResourceManager.getInstance().getStringForApp("@string/$msgBoxErrorTitle"),
							ResourceManager.getInstance().getStringForApp("@string/$msgBoxGnListViewErrorBadFilterAtt")+filterData.get(0));
				
				this.setColumnId(filterData.get(2));
			}
			
			return false;
		}
	}
	
	private ArrayList<LwFilter> filters;
	private Context context;
	private DtRows originalRows;
	private DtRows filteredRows;
	private boolean isDataAddedOnce = false;
	private ValueType filterValueType;
	private Object lvAdapter;
	private ValueType rangeMinBoundType;
	private ValueType rangeMaxBoundType;
	private View holderView;
	private int orientation;
	
	public GnListViewFilter(Context context, View holderView, Object listAdapter, DtRows originalRows, int orientation) {
		this.context = context;
		this.originalRows = originalRows;
		this.lvAdapter = listAdapter;
		this.holderView = holderView;
		this.orientation = orientation;
	}
	
	private TreeSet<Integer> chainFilters(LwFilter currentFilter,
			TreeSet<Integer> collectionToProcess, TreeSet<Integer> collectionResult) {

		// A filter given without a chain part is treated as AND.
		if(currentFilter.getChainType() == null)
			currentFilter.setChainType(FilterChainType.AND.getValue());
		
		switch(FilterChainType.valueOf(currentFilter.getChainType())) {
		case AND:
			// The flag tells "no filter applied yet" apart from "an earlier AND left nothing".
			// Only the first case seeds the result; later ANDs intersect, so an empty set stays
			// empty.
			if(collectionResult.size() == 0 && !isDataAddedOnce) {
				collectionResult.addAll(collectionToProcess);
				isDataAddedOnce = true;
			}
			else
				collectionResult = intersect(collectionResult, collectionToProcess);
			break;
		case OR:
			collectionResult.addAll(collectionToProcess);
			isDataAddedOnce = true;
			break;
		default:
			break;
		}
		
		return collectionResult;
	}

	private TreeSet<Integer> filterRowByFilter(LwFilter aFilter, int dtRowsCount) {
		TreeSet<Integer> rowsToPreserve = new TreeSet<>();
		
		if(filterValueType == null) {
			DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING,ResourceManager.getInstance().getStringForApp("@string/$msgBoxErrorTitle"),
					ResourceManager.getInstance().getStringForApp("@string/$msgBoxGnListViewErrorFilterValueType")
					+StringHelper.getMapValueTrimmed("android:id", holderView.getTag()));
			return null;
		}
		
		String strFilterValue = null;
		String strCellValue;
		View mView;
		
		switch(filterValueType) {
		// RANGE adds no row indices.
		case RANGE:
			break;
		case WIDGET:
			mView = ViewUtils2.findViewAny(holderView, aFilter.getValue());
			strFilterValue = getWidgetValue(mView, ViewUtils2.getViewData(mView, ViewUtils2.SelectionScope.SELECTED));
			
			if(strFilterValue == null || strFilterValue.equals("null")) {
				// Stores -1 instead of a row index; performFiltering skips it when building the
				// result.
				rowsToPreserve.add(-1);
				break;
			}
			
			for(int i = 0 ; i < dtRowsCount; i++) {
				GnValue tempValueCell = null;
				if(i < dtRowsCount)
					tempValueCell = RowUtils.getCellValue(i, originalRows, aFilter.getColumnId());
				if(tempValueCell != null) {
					switch(tempValueCell.getDataType()) {
						case TEXT:
							strCellValue = tempValueCell.getValue(DtText.class).getText();
							break;
							
						case POINTER:
							// Unlike VALUE, which compares getValueAsString(), this compares a
							// pointer's id text and a lookup's reference text.
							strCellValue = tempValueCell.getValue(DtPointer.class).getId().getText();
							break;
							
						case LOOKUP:
							strCellValue = tempValueCell.getValue(DtLookup.class).getReference().getText();
							break;
						default:
							strCellValue = String.valueOf(tempValueCell);
							break;
					}

					if(isComparisonStatmentTrue(strFilterValue, aFilter.getComparator(), strCellValue)) {
						if(!rowsToPreserve.contains(i))
							rowsToPreserve.add(i);
					}
				}
			}
			break;
		case KEYWORD:
			for(int i = 0 ; i < dtRowsCount; i++) {
				GnValue tempValueCell = RowUtils.getCellValue(i, originalRows, aFilter.getColumnId());
				if(tempValueCell != null) {
					if(keyWordFiltering(aFilter.getValue(), tempValueCell))
						if(!rowsToPreserve.contains(i))
							rowsToPreserve.add(i);
				}
			}
			break;
		case VALUE:
			for(int i = 0 ; i < dtRowsCount; i++) {
				GnValue tempValueCell = RowUtils.getCellValue(i, originalRows, aFilter.getColumnId());
				if(tempValueCell != null) {
					switch(tempValueCell.getDataType()) {
						case TEXT:
							strCellValue = tempValueCell.getValue(DtText.class).getText();
							break;
							
						case POINTER:
							strCellValue = tempValueCell.getValue(DtPointer.class).getValueAsString();
							break;
							
						case LOOKUP:
							strCellValue = tempValueCell.getValue(DtLookup.class).getValueAsString();
							break;
						default:
							strCellValue = String.valueOf(tempValueCell);
							break;
					}

					if(strCellValue != null)
						if(isComparisonStatmentTrue(aFilter.getValue(), aFilter.getComparator(), strCellValue))
							if(!rowsToPreserve.contains(i))
								rowsToPreserve.add(i);
				}
			}
			break;
		}
		
		return rowsToPreserve;
	}

	public static <T> TreeSet<T> intersect(Collection<? extends T> collection1, Collection<? extends T> collection2) {
        TreeSet<T> result = new TreeSet<T>();
        for (T element : collection1) {
            // Removes every matched element from collection2, so the second argument is changed.
            // The result holds only elements found in both, in sorted order.
            if (collection2.remove(element)) result.add(element);
        }
        return result;
    }
	
	/**
	 * Method takes the string value of the passed comparator argument and compares it with the given by the developer value ( ie. 5=5 ).
	 * @param filterValue String value of filer value, ie. when filter value says "5=5" then "5" is the filter value
	 * @param comparator String value which gives one of the available comparators {@link ValueComparator}
	 * @param columnValue String value of current to be filtered cell value
	 * @return True if the comparison holds. False otherwise and for comparators which are not supported.
	 */
	private boolean isComparisonStatmentTrue(String filterValue, String comparator, String columnValue) {
		// A null on either side never matches.
		if(filterValue == null || columnValue == null) return false;
		if(ValueComparator.getEnumByValue(comparator) == null) {
			DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING,ResourceManager.getInstance().getStringForApp("@string/$msgBoxErrorTitle"),
					ResourceManager.getInstance().getStringForApp("@string/$msgBoxGnListViewErrorFilterUnknownComparator")+comparator);
			return false;
		}
		switch(ValueComparator.getEnumByValue(comparator)) {
		case EQUALS:
			// EQUALS ignores case by lower-casing both sides; CASE_EQUALS compares exactly.
			return filterValue.toLowerCase().equals(columnValue.toLowerCase()) ? true : false;
		case CASE_EQUALS:
			return filterValue.equals(columnValue) ? true : false;
		case NOT_EQUALS:
			return filterValue.toLowerCase().equals(columnValue.toLowerCase()) ? false : true;
		case CASE_NOT_EQUALS:
			return filterValue.equals(columnValue) ? false : true;
		case GREATER_THAN:
			// Applies only when both sides parse as numbers, and is true when the filter value
			// exceeds the cell value: filter "10" and cell "5" gives true. The other number
			// comparators read the same way, filter value first.
			if(isNumeric(filterValue) && isNumeric(columnValue))
				return Double.valueOf(filterValue) > Double.valueOf(columnValue) ? true : false;
			break;
		case SMALLER_THAN:
			if(isNumeric(filterValue) && isNumeric(columnValue))
				return Double.valueOf(filterValue) < Double.valueOf(columnValue) ? true : false;
			break;
		case GREATER_OR_EQUAL:
			if(isNumeric(filterValue) && isNumeric(columnValue))
				return Double.valueOf(filterValue) >= Double.valueOf(columnValue) ? true : false;
			break;
		case SMALLER_OR_EQUAL:
			if(isNumeric(filterValue) && isNumeric(columnValue))
				return Double.valueOf(filterValue) <= Double.valueOf(columnValue) ? true : false;
			break;
		case LIKE:
			// LIKE is a case-sensitive substring test on the cell value.
			return columnValue.indexOf(filterValue) != -1 ? true : false;
		// Comparators without a case here, such as "-", show a warning and return false.
		default:
			DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING,ResourceManager.getInstance().getStringForApp("@string/$msgBoxErrorTitle"),
					ResourceManager.getInstance().getStringForApp("@string/$msgBoxGnListViewErrorFilterUnknownComparator")+comparator);
			break;
		
		}
		
		return false;
	}
	
	private boolean isNumeric(String str) {
		try {  
			// Double.parseDouble also accepts forms like "NaN", "1e3" and surrounding whitespace.
			Double.parseDouble(str);  
			return true;
		} catch(NumberFormatException e){  
			return false;  
		}  
	}
	
	private boolean keyWordFiltering(String key, GnValue tempValueCell){
		if(key != null && tempValueCell != null) {
			// Every '#' is removed, so "#today" becomes the keyword "today".
			key = key.replace("#", "");
			Date currentDate;
			Calendar now;
			Date colDate;

			if(KeyWords.getEnumByValue(key) == null)
				return false;
			switch(KeyWords.getEnumByValue(key)) {
			
			// Keeps a cell whose date falls on the same day as now. The value is read as epoch
			// milliseconds.
			case TODAY:
				now = Calendar.getInstance();
				currentDate = now.getTime();
						
				switch(tempValueCell.getDataType()) {
					case DATE:
						colDate = new Date(Long.parseLong(String.valueOf(tempValueCell.getValue(DtDate.class).getDate())));
						if(DateUtils2.isSameDay(currentDate, colDate ))
							return true;
						break;
					case DATETIME:
						colDate = new Date(Long.parseLong(String.valueOf(tempValueCell.getValue(DtDateTime.class).getDateTime())));
						if(DateUtils2.isSameDay(currentDate, colDate ))
							return true;
						break;
					default:
						// Long.parseLong throws NumberFormatException when the cell's text form is
						// not a whole number.
						colDate = new Date(Long.parseLong(String.valueOf(tempValueCell)));
						if(DateUtils2.isSameDay(currentDate, colDate ))
							return true;
						break;
				}
			default:
				break; 
			}
		}
		
		return false;
	}

	/**
	 * Splits the filter string into single filters and deserializes each of them into an {@link LwFilter}
	 * @param filter
	 */
	private void parseFilters(String filter){
		if(this.filters == null) {
			this.filters = new ArrayList<GnListViewFilter.LwFilter>();
		}
		this.filters.clear();
		
		// Filters are separated by "],[". The split removes the bracket on each side, which
		// deserializeFilter tolerates.
		ArrayList<String> filterListString = new ArrayList<String>(Arrays.asList(filter.split("\\],\\[")));
		
		for(String filterString : filterListString) {
			LwFilter lwFilter = new LwFilter();
			lwFilter.deserializeFilter(filterString);
			this.filters.add(lwFilter);
		}
	}
	
	LayoutActivity getLytActivity () {
		// Requires the context to be a LayoutActivity.
		return (LayoutActivity) this.context;
	}
	
	/**
	 * This is Android's core filter method
	 * @params CharSequence constraint is --- {filterChainType}[filterValue][filterComparator][columnId]
	 */
	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		FilterResults results = new FilterResults();
		int dtRowsCount = 0;
		
		// A null constraint skips parsing and returns the original rows unfiltered.
		if (constraint == null) {
			dtRowsCount = originalRows.getRows().size();
			results.count = dtRowsCount;
			results.values = originalRows;
			return results;
		}
		else {
			// The constraint must be a String; any other CharSequence fails this cast.
			parseFilters( (String) constraint);
		}
				
		DtRows mResults = this.originalRows;
		
		dtRowsCount = this.originalRows.getRows().size();
		
		filteredRows = new DtRows();
		
		isDataAddedOnce = false;
		TreeSet<Integer> rowsToPreserve = new TreeSet<>();
		for(LwFilter filter : filters) {
			// filterValueType is a field that filterRowByFilter reads, so it must be set for each
			// filter before that call.
			filterValueType = parseFilterValue(filter.getValue());
			rowsToPreserve = chainFilters(filter, filterRowByFilter(filter, dtRowsCount), rowsToPreserve);
		}
		
		if (rowsToPreserve.size() > 0){
			// -1 marks "no widget value" from the WIDGET branch. It keeps the set non-empty for
			// chaining but maps to no row.
			for (int rowIdx : rowsToPreserve)
				if (rowIdx > -1)
					filteredRows.getRows().add( this.originalRows.getRows().get(rowIdx) );
		}
		
		dtRowsCount = filteredRows.getRows().size();

		results.count = dtRowsCount;
		results.values = filteredRows;

		return results;
	}

	/**
	 * Here we get out list of values filtered by Android constraint filtering process. This method is responsible
	 * for piping the result in/to the {@link GnListViewAdapter} or {@link GnTableView}, so that the updated list of items is shown to the user.
	 */
	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
		// If nothing is left after the filter, then set the Adapter as invalid
		if (results.count == 0) {
			// With no rows left, the list adapter gets the empty rows and is invalidated. A table
			// view shows the filtered rows in the same way as for a non-empty result (its setData
			// would filter again).
			if(lvAdapter instanceof GnListViewAdapter) {
				((GnListViewAdapter) lvAdapter).setAdapterDataRows((DtRows) results.values, GnLwSort.SortOrder.REGULAR.getValue());
				((GnListViewAdapter) lvAdapter).notifyDataSetInvalidated();
			} else if(lvAdapter instanceof GnTableView) {
				((GnTableView)lvAdapter).removeAllViews();
				((GnTableView) lvAdapter).createRows((DtRows) results.values);
			} 
			
		}
		else {
			// Only a non-empty result marks the list adapter as filtered.
			if(lvAdapter instanceof GnListViewAdapter){
				((GnListViewAdapter) lvAdapter).isFiltered = true;
				((GnListViewAdapter) lvAdapter).setAdapterDataRows((DtRows) results.values, GnLwSort.SortOrder.REGULAR.getValue());
			} else if(lvAdapter instanceof GnTableView) {
				((GnTableView)lvAdapter).removeAllViews();
				((GnTableView) lvAdapter).createRows((DtRows) results.values);
			}
		}
	}
	
	/**
	 * Used to determine what is the type of value which the given filter is built with.
	 * For a RANGE value the two separate boundaries are parsed as well.
	 * @param strFilterValue
	 * @return 
	 */
	private ValueType parseFilterValue(String strFilterValue) {
		ValueType ret = null;
		// "::" marks a range. Each bound is typed by this same method, e.g. "1::@+id/x" gives
		// RANGE with a VALUE min and a WIDGET max.
		if(strFilterValue.contains("::")){
			ret = ValueType.RANGE;
			
			String[] arrBounds = strFilterValue.split("::");
			if(arrBounds.length > 0)
				rangeMinBoundType = parseFilterValue(arrBounds[0]);
			if(arrBounds.length > 1)
				rangeMaxBoundType = parseFilterValue(arrBounds[1]);
		}
		else {
			// A value starting with "@+id/" names a widget, one starting with "#" names a keyword,
			// and anything else is a literal.
			if(strFilterValue.startsWith("@+id/")){
				ret = ValueType.WIDGET;
			}
			else if(strFilterValue.startsWith("#")) {
				ret = ValueType.KEYWORD;
			}
			else {
				ret = ValueType.VALUE;
			}
		}
		
		return ret;
	}
	
	private String getWidgetValue(View mView, Object viewData2) {
		return null;
	}
}
