/*
 * Shows rows of tabular data as an expandable list, with one group per distinct value of a chosen
 * column and that group's distinct values of a second column as its children. invokeObrolioMethod
 * must set the grouping column before setData runs, because setData reads it while it builds the
 * group map. setData turns a DtRows value into a map of group to value set. prepareListData then
 * flattens that map into header and child lists and installs a fresh adapter. A null value goes
 * through clearData, which installs an adapter with no groups.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

import app.actions.ActionRunner;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.internal.ExpandableListAdapter;

import app.log.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.util2.StringHelper;

public class GnExpandableListView extends ExpandableListView implements GnWidgetLifeCycle, GnWidgetDataChanges{
	private static String TAG = GnExpandableListView.class.getName();
	/**
	 * Maps each group value to its display values. A HashSet drops duplicate children and sets
	 * their order, so children do not keep the order of the input rows.
	 */
	HashMap<String, HashSet<String>> result;
	ExpandableListAdapter listAdapter;
    List<String> listDataHeader;
    HashMap<String, List<String>> listDataChild;
    Context context;
    /**
     * groupByColumnName is assigned only by invokeObrolioMethod. displayedColumnName comes from
     * the view tag's gn:data_columns_id entry in setData and clearData.
     */
    String groupByColumnName, displayedColumnName;
	
	public GnExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public GnExpandableListView(Context context) {
		super(context);
		this.context = context;
	}
	
	 /**
	  * Rebuilds both lists from result and replaces the adapter on every call. Headers come out in
	  * HashMap key order, not in the order of the input rows. It returns true in every case, so
	  * setData's result is always true.
	  */
	 private boolean prepareListData(){
		listDataHeader= new ArrayList<>();
        listDataChild = new HashMap<>();
		for(String str: result.keySet()){
			listDataHeader.add(str);
			List<String> listContent=new ArrayList<>();
			for(String item: result.get(str))
				listContent.add(item);
			listDataChild.put(str, listContent);
		}

		listAdapter =  new ExpandableListAdapter(context, listDataHeader, listDataChild);
		setAdapter(listAdapter);
		return true;
	 }

	@Override
	public boolean setData(GnValue value) {
		// A null value clears the list rather than keeping the old groups.
		if (value == null) {
			AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "setData() (id: "+StringHelper.getMapValueTrimmed("android:id", this.getTag()) + ", type: NULL): NULL");
			clearData();
			return true;
		} else
			AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "setData() (id: "+StringHelper.getMapValueTrimmed("android:id", this.getTag()) + ", type: " + value.getDataType() + "): " + "" + value.toString());
		// Any non-null value that is not a DtRows fails this cast with a ClassCastException.
		DtRows data = (DtRows) value;
		// The displayed column is overwritten only when the tag holds the key, so otherwise the
		// name from an earlier call stays in effect.
		if (StringHelper.getMapValueTrimmed("gn:data_columns_id", this.getTag())!=null)
			displayedColumnName = StringHelper.getMapValueTrimmed("gn:data_columns_id", this.getTag());
		// A fresh map is needed so that groups from a previous setData do not carry over.
		result = new HashMap<>();
		for(DtRow currRow: data.getRows()) {
            // A row with no matching column leaves its name null. For example, if gn:groupByColumn
            // was never set, every row's value lands under a single null key, which HashMap
            // accepts.
            String grNm=null, dispNm=null;
			for(Map.Entry<String, GnValue > en: currRow.entrySet()){
                Object val= en.getValue();
				// When both column names are equal, only the group name is filled, because the
				// else-if is skipped.
				if(en.getKey().equals(groupByColumnName)) {
                    // Pointer values contribute getValueAsString(), and every other value
                    // contributes toString().
                    if(val instanceof DtPointer)
                        grNm=((DtPointer)val).getValueAsString();
                    else
                        grNm=val.toString();

                }else if(en.getKey().equals(displayedColumnName)) {
                    if(val instanceof DtPointer)
                        dispNm=((DtPointer)val).getValueAsString();
                    else
                        dispNm=val.toString();
                }
			}
			// For example, the rows (A,x), (A,x) and (B,y) give A:{x} and B:{y}, because the
			// duplicate x collapses in the set.
			if(result.get(grNm)==null){
				result.put(grNm, new HashSet<String>());
			}
			result.get(grNm).add(dispNm);

		}
		return prepareListData();
	}

	@Override
	public boolean addData(GnValue value) {
		return false;
	}

	/**
	 * An empty result makes prepareListData install an adapter with no headers and no children.
	 */
	public void clearData() {
		if (StringHelper.getMapValueTrimmed("gn:data_columns_id", this.getTag())!=null)
			displayedColumnName = StringHelper.getMapValueTrimmed("gn:data_columns_id", this.getTag());
		result = new HashMap<>();
		prepareListData();
	}

	@Override
	public GnValue getData() {
		return null;
	}

	@Override
	public DataType getDataType() {
		return null;
	}

	@Override
	public void onAllMethodsInvoked(View instance) {}

	@Override
	public void onSetTagComplete(Object obj) {
	}

	@Override
	public void setupWidget() {
	}

	@Override
	public void removeWidget() {
	}

	@Override
	public void backLoad() {
	}

	@Override
	public void setGlobalEventHandlerReference(ActionRunner actionResolver) {
	}

	@Override
	public Map storageConfiguration() {
		return null;
	}

	@Override
	public Map layoutConfiguration() {
		return null;
	}

	@Override
	public boolean invokeObrolioMethod(String namespace, View widget, String method, String args, XmlLayoutInflater xmlLayoutInflater) {
		// Only gn:groupByColumn is recognised, and any other method returns false.
		switch (method) {
			case "gn:groupByColumn":
				groupByColumnName = args;
				return true;
		}
		return false;
	}
}
