/*
 * Builds one list cell as a FrameLayout from a column definition. The first constructor stores the
 * parent columns, column data, parser and list id, then calls createView. createView takes the
 * cell's numeric id from the parent's id table and, for "text" columns, inflates the string cell
 * layout and adds it. A layout string loaded through ResourceManager is preferred; otherwise a
 * packaged layout resource is inflated by file name.
 */
package com.obrolio.widgets.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.resources.cache.ResourceManager;
import app.util2.StringHelper;
import app.util2.ViewUtils2;

import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.widgets.configuration.ListViewCellConfiguration;

import java.util.Hashtable;

public class GnLwCell extends FrameLayout implements ListViewCellConfiguration {
	private GnTableColumns tblColumns;
	private GnTableColumn tblColumnData;
	private Context context;
	private XmlLayoutInflater parser;
	private String lwId;
	/**
	 * Maps string ids to numeric ids from the parser's local id table. It is filled only when the
	 * layout was inflated from a loaded string, and stays null otherwise.
	 */
	private Hashtable<String,Integer> allIds;
	
	private static String CELL_TYPE_STRING = "widget_en_listview_column_string.xml";

	/**
	 * Builds the view before returning, so a subclass constructor can use the children and allIds
	 * straight after super.
	 */
	public GnLwCell(GnTableColumns thisParent, GnTableColumn aTblColumnData,
			XmlLayoutInflater parser, String lwId) {
		super(thisParent.context);
		this.context = thisParent.context;
		this.tblColumnData = aTblColumnData;
		this.tblColumns = thisParent;
		this.parser = parser;
		this.lwId = lwId;
		createView();
	}

	/**
	 * Calls only the FrameLayout constructor, so the column fields stay null and createView is not
	 * run.
	 */
	public GnLwCell(Context context, AttributeSet safAttr) {
		super(context, safAttr);
	}
	
	private void addViewToContainer(View toAdd){
		// A width of -1 makes the cell copy the child's own width and height.
		if(tblColumnData.getWidth() == -1){
			setLayoutParams(new LinearLayout.LayoutParams(toAdd.getLayoutParams().width, toAdd.getLayoutParams().height));
		}
		else{
			// With WEIGHT the width is 0 and the weight is the column width, so a width of 2 gives
			// LayoutParams(0, h, 2f) inside a LinearLayout. With WIDTH the column width is taken
			// as dp and converted to pixels. Any other width type sets no params here.
			if(tblColumnData.getWidthType().equals(GnTableColumn.WidthType.WEIGHT)) {
				setLayoutParams(new LinearLayout.LayoutParams(0, toAdd.getLayoutParams().height, (float) tblColumnData.getWidth()));
			}
			else if (tblColumnData.getWidthType().equals(GnTableColumn.WidthType.WIDTH)){
				setLayoutParams(new LinearLayout.LayoutParams((int)ViewUtils2.dpToPx(context, String.valueOf(tblColumnData.getWidth())),toAdd.getLayoutParams().height));
			}
		}
		addView(toAdd,toAdd.getLayoutParams());
	}
	
	private String checkIfAlternativeNamedXmlExists(String cellTypeFileName) {
		return null;
	}

	private String checkIfAlternativeXmlExists(String cellTypeFileName) {
		// Reads the layout by its bare file name and returns its contents, or null when nothing is
		// found.
		String altLayoutString = ResourceManager.getInstance().loadLayout(StringHelper.getFileName(cellTypeFileName));
		if(altLayoutString != null)
			return altLayoutString;
		
		return null;
	}
	
	private View parseXmlDefinition(String prefix, String xmlFileName){
		View toReturn = null;
		
		
		
		String alternativeFileName = checkIfAlternativeNamedXmlExists(prefix+StringHelper.removeIdPrefix(xmlFileName));
		if(alternativeFileName == null)
			alternativeFileName = checkIfAlternativeXmlExists(xmlFileName);
		
		// Preloads the resources the string layout refers to before inflating it, then takes the
		// parser's id table for later lookups by id name.
		if(alternativeFileName != null) {
			ViewUtils2.preloadLayoutResources(alternativeFileName);
			toReturn = parser.inflateFromString(StringHelper.getFileName(xmlFileName),alternativeFileName);
			this.allIds = parser.getLocalIdTable();
		}
		else {
			if(StringHelper.getFileName(xmlFileName) != null) {
				// Looks up the layout resource id by file name in the app package, then inflates
				// it without attaching it, so addViewToContainer can set the params first.
				int xmlFileId = context.getResources().getIdentifier(StringHelper.getFileName(xmlFileName), "layout", context.getPackageName());
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				toReturn = inflater.inflate(xmlFileId, this, false);
			}
		}
		
		return toReturn;
	}	

	@Override
	public void clearData() {
	}

	public void createView() {
		this.setId(ViewUtils2.getOrAddId(tblColumnData.getId(), tblColumns.allIds, true));
		// Only the "text" data type gets a child view; any other type leaves the cell empty.
		if(tblColumnData.getDataType().equals("text")){
			addViewToContainer(
				parseXmlDefinition(
						lwId, CELL_TYPE_STRING
					)
				);
		}
		
	}

	public Hashtable<String, Integer> getAllIds() {
		return allIds;
	}
	
	@Override
	public String getStringId() {
		return tblColumnData.getId();
	}

	@Override
	public <T> T getData() {
		return null;
	}

	@Override
	public <T> void setData(T data) {
		
	}

}
