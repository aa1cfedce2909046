/*
 * Adds a text display to a list cell. After the parent constructor inflates the layout, it
 * searches the cell's views for the one tagged "tvDisplayView" and keeps it. setData stores the
 * value's string form and shows it, and clearData empties the shown text.
 */
package com.obrolio.widgets.internal;

import android.view.View;
import android.widget.TextView;

import app.util2.StringHelper;
import app.util2.ViewUtils2;

import com.obrolio.layout.XmlLayoutInflater;

import java.util.ArrayList;
import java.util.Hashtable;

public class GnLwCellString extends GnLwCell {
	private TextView tvDisplayView;
	private String cellValue;

	public GnLwCellString(GnTableColumns thisParent,
			GnTableColumn aTblColumnData, XmlLayoutInflater parser, String lwId) {
		super(thisParent, aTblColumnData, parser, lwId);
		bindExternalViews();
	}
	
	/**
	 * Walks this view and its children, and reads the "android:id" entry from each tag map.
	 */
	private void bindExternalViews() {
		Hashtable<String,Integer> localIds = getAllIds();
		
		ArrayList<View> allViews = new ArrayList<View>();
		allViews = (ArrayList<View>) ViewUtils2.collectSelfAndChildren(this, allViews);
		String viewId = "";
		int selfId = -1;
		
		for (View toPair : allViews) {
			if (toPair.getTag() != null){
				if(StringHelper.hasMapKey("android:id", toPair.getTag())) {
					viewId = StringHelper.getMapValueTrimmed(
							"android:id", toPair.getTag());
					// Strips the "@+id/" prefix so the name matches the keys in allIds, for
					// example "@+id/tvDisplayView" becomes "tvDisplayView".
					viewId = viewId.replace("@+id/", "");
					
					if(localIds.containsKey(viewId)) { 
						selfId = localIds.get(viewId);
						View boundWidget = this.findViewById(selfId);
					
						if(boundWidget!= null && viewId.equals("tvDisplayView")){
							tvDisplayView = (TextView) boundWidget;
						}
					}
				}
			}
		}
	}
	
	@Override
	public void clearData() {
		super.clearData();
		// Clears only the shown text; cellValue keeps its last value.
		tvDisplayView.setText("");
	}

	@Override
	public <T> void setData(T data) {
		super.setData(data);
		// A null value is stored as null rather than the text "null".
		setCellValue(data == null ? null : data.toString());
		tvDisplayView.setText(cellValue);
	}
	
	public String getCellValue() {
		return cellValue;
	}
	public void setCellValue(String cellValue) {
		this.cellValue = cellValue;
	}
}
