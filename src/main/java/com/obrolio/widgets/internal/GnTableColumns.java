/*
 * Turns the comma-separated column attributes of a list view into one GnTableColumn per column id,
 * stored by id in tblMetaColumns, and then builds header and row cells from that map. The
 * constructor parses everything at once, so addHeaderColumns and addRowColumns only read the
 * prepared columnIds and tblMetaColumns, and they add cells only for columns whose data type
 * equals "text". parseXmlDefinition separately looks up a layout by file name through
 * ResourceManager and inflates it with the shared XmlLayoutInflater, returning null when none is
 * found.
 */
package com.obrolio.widgets.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.layout.XmlLayoutInflater;

import app.log.AppLogger;
import app.resources.cache.ResourceManager;
import app.resources.cache.ResourcePaths;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;

import app.util2.ViewUtils2;
import app.util2.StringHelper;

public class GnTableColumns {

	private static String TAG = GnTableColumn.class.getName();

	// attributes for columns generation
	private static String ATTRIB_DATA_LW_COL_NAME     = "gn:data_columns_name";
	private static String ATTRIB_DATA_LW_COL_WIDTH    = "gn:data_columns_width";
	private static String ATTRIB_DATA_LW_COL_ID       = "gn:data_columns_id";
	private static String ATTRIB_DATA_LW_COL_TYPE     = "gn:data_columns_type";
	private static String ATTRIB_DATA_LW_COL_SETTINGS = "gn:data_columns_settings";

	/**
	 * Name-to-id table passed to ViewUtils2.getIdByName; it starts empty and is swapped for the
	 * activity's screen ids only if the field has been set to null.
	 */
	public Hashtable<String, Integer> allIds;

	Context context;
	XmlLayoutInflater parser;
	View rowContainer;
	/**
	 * Attribute source for every StringHelper.getMapValueTrimmed lookup made while building the
	 * column metadata.
	 */
	Object lwTag;
	
	/**
	 * Stays null when no column ids are given; a duplicate id keeps only the last column built for
	 * it.
	 */
	HashMap<String, GnTableColumn> tblMetaColumns = null;

	/**
	 * These lists are matched to one another by index; columnSettings is split on '|' rather than
	 * on commas.
	 */
	public ArrayList<String> columnIds;
	public ArrayList<String> columnDataTypes;
	public ArrayList<String> columnSettings;
	ArrayList<String> columnSourceFields;

	public GnTableColumns(Context context,XmlLayoutInflater parser,Object lwTag) {

		this.context = context;
		this.parser = parser;
		this.lwTag = lwTag;

		allIds = new Hashtable<String, Integer>();
		// Must run before either add method, since those look up tblMetaColumns by the ids parsed
		// here.
		generateTableColumnsMetaData();

	}

	/**
	 * Returns the layout content ResourceManager holds under the bare file name of file, or null
	 * when it has none.
	 */
	private String checkIfAlternativeXmlExists(String file) {

		String alternativeXml = ResourceManager.getInstance().loadLayout(StringHelper.getFileName(file));

		if (alternativeXml != null) {

			return alternativeXml;

		}

		return null;

	}

	// builds the column meta data from the list view attributes; column ids are only read when column names are present
	private void generateTableColumnsMetaData() {

		ArrayList<String> columnNames = null, columnWidths = null, dataTypes = null;

		String names = StringHelper.getMapValueTrimmed(ATTRIB_DATA_LW_COL_NAME, lwTag);
		if (names != null){

			columnNames = new ArrayList<String>(Arrays.asList(names.split(",")));

			names = StringHelper.getMapValueTrimmed(ATTRIB_DATA_LW_COL_ID, lwTag);

		}

		// names is still null here when no column names were given, so columnIds stays null and
		// the loop below builds no columns.
		if (names != null){

			columnIds = new ArrayList<String>(Arrays.asList(names.split(",")));

		}

		names = StringHelper.getMapValueTrimmed(ATTRIB_DATA_LW_COL_TYPE, lwTag);
		if (names != null){

			dataTypes = new ArrayList<String>(Arrays.asList(names.split(",")));

			columnDataTypes = dataTypes;

		}

		names = StringHelper.getMapValueTrimmed(ATTRIB_DATA_LW_COL_SETTINGS, lwTag);
		if (names != null){

			columnSettings = new ArrayList<String>(Arrays.asList(names.split("\\|")));

		}

		names = StringHelper.getMapValueTrimmed(ATTRIB_DATA_LW_COL_WIDTH, lwTag);
		if (names != null){

			columnWidths = new ArrayList<String>(Arrays.asList(names.split(",")));

		}

		names = StringHelper.getMapValueTrimmed("gn:data_source_field", lwTag);
		if (names != null){

			columnSourceFields = new ArrayList<String>(Arrays.asList(names.split(",")));

		}

		// Settings and source fields alone don't count: with none of these four lists present the
		// method ends before any column is built.
		if (columnNames == null && columnIds == null && columnDataTypes == null && columnWidths == null) return;

		ArrayList<Integer> processedColumnWidths = null;
		boolean isWeight = false; // width by default

		if (columnWidths != null && columnWidths.size() > 0){ 

			// widths given in dp are absolute widths, anything else is a weight
			if (columnWidths.get(0).contains("dp")) isWeight = false; else isWeight = true;

			processedColumnWidths = prepareColumnWidths(columnWidths);

		}

		// Runs once per id; because ids are only read when names exist, columnNames is never null
		// inside this loop.
		for (int i=0; columnIds != null && i<columnIds.size();i++){

			GnTableColumn tblMetaColumn = new GnTableColumn();

			tblMetaColumn.setId(columnIds.get(i));

			// setDataType is called only when a type exists at this index and DataType recognises
			// its value; otherwise it is skipped.
			if ((dataTypes != null && i < dataTypes.size()) && (DataType.getDataTypeByValue(dataTypes.get(i)) != null)) { // if there are as many data types as columns

				tblMetaColumn.setDataType(dataTypes.get(i));

			}

			if (i < columnNames.size()){

				String colName = columnNames.get(i);

				// A name starting with ResourcePaths.STRING_PREFIX is replaced by the app string
				// ResourceManager returns for it.
				if (colName.startsWith(ResourcePaths.STRING_PREFIX)) colName = ResourceManager.getInstance().getStringForApp(colName);

				tblMetaColumn.setDisplayName(colName);

			}

			// A width is applied only when this column has both a name and a parsed width; surplus
			// widths are ignored.
			if (i < columnNames.size() && processedColumnWidths != null && i < processedColumnWidths.size()) {
				tblMetaColumn.setWidth(processedColumnWidths.get(i)); 
			}

			// Every column gets the same width type, decided once from the first width entry.
			if(isWeight == true) {
				tblMetaColumn.setWidthType(GnTableColumn.WidthType.WEIGHT); 
			}else {
				tblMetaColumn.setWidthType(GnTableColumn.WidthType.WIDTH); 
			}

			if(tblMetaColumns == null) tblMetaColumns = new HashMap<String, GnTableColumn>();
			tblMetaColumns.put(tblMetaColumn.getId(), tblMetaColumn);

		}

	}

	/**
	 * Strips a "dp" suffix, trims, and converts each entry to an int in input order: "120dp" gives
	 * 120 and " 2" gives 2. An entry that isn't a plain integer, such as "1.5", makes
	 * Integer.valueOf throw NumberFormatException out of the constructor.
	 */
	private ArrayList<Integer> prepareColumnWidths(ArrayList<String> columnWidths) {

		ArrayList<Integer> processed = new ArrayList<Integer>();

		for (String string : columnWidths) {

			if (string.contains("dp")){

				string = string.replace("dp", "");
				string = string.trim();

			}

			string = string.trim();

			int toAdd = (int)Integer.valueOf(string);

			processed.add(Integer.valueOf(toAdd));

		}

		return processed;

	}

	public void addHeaderColumns(ViewGroup header, String layoutToUse) {

		// Does nothing when no ids were parsed. Each text column becomes a GnLwCellString showing
		// its display name; other types are skipped, so the header holds one cell per text column
		// in id order.
		if(columnIds != null && columnIds.size() > 0){

			// context must be a LayoutActivity whenever this branch is taken.
			if(allIds == null){

				allIds = ((LayoutActivity)context).getScreenIds();

			}

			for (String columnId : columnIds) {

				ViewUtils2.getIdByName(columnId, allIds);
				GnTableColumn tableColumn = tblMetaColumns.get(columnId);

				if(tableColumn.getDataType().equals("text") == false) continue;

				GnLwCellString cell = new GnLwCellString(this, tblMetaColumns.get(columnId), parser, layoutToUse);

				cell.setData(tableColumn.getDisplayName());

				header.addView(cell);

			}

		}

	}

	public void addRowColumns(ViewGroup cellHolder, String layoutToUse) {

		// Builds the same text-column cells as the header, in the same order, but sets no data on
		// them.
		if(columnIds != null && columnIds.size() > 0){

			for (String columnId : columnIds) {
				
				ViewUtils2.getIdByName(columnId, allIds);

				if(tblMetaColumns.get(columnId).getDataType().equals("text") == false) continue;

				GnLwCellString cell = new GnLwCellString(this, tblMetaColumns.get(columnId), parser, layoutToUse);

				cellHolder.addView(cell);

			}

		}

	}	

	/**
	 * Clears the container passed in, not the rowContainer field.
	 */
	public void clearAllColumns(ViewGroup rowContainer) {

		rowContainer.removeAllViews();

	}

	public void removeColumn(int i) {

	}

	/**
	 * Parse the xml to inflate it in the correct way.
	 * @param xmlResFile : xml file to parse 
	 */	
	public View parseXmlDefinition(String entityName, String xmlResFile){

		View child = null;

		// Tries an entity-specific name first, entityName followed by xmlResFile without its id
		// prefix, then the plain file name; a found layout has its resources preloaded before the
		// hierarchy is inflated under the file name.
		String alternativeXmlName = entityName + StringHelper.removeIdPrefix(xmlResFile);

		String alternativeXml = checkIfAlternativeNamedXmlExists(alternativeXmlName);

		if(alternativeXml == null){

			alternativeXml = checkIfAlternativeXmlExists(xmlResFile);

		}

		if(alternativeXml != null){

			ViewUtils2.preloadLayoutResources(alternativeXml);
			child = parser.inflateHierarchy(StringHelper.getFileName(xmlResFile), alternativeXml, false);

		} else {
			AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "File " + xmlResFile + " doesn't exist!!!");
		} 

		return child;		

	}

	/**
	 * Returns null for every name, so parseXmlDefinition always falls through to the lookup by
	 * file name.
	 */
	private String checkIfAlternativeNamedXmlExists(String alternativeXmlName) {
		return null;
	}

	public Hashtable<String, Integer> getAllIds(){
		
		return allIds;
		
	}
	
}
