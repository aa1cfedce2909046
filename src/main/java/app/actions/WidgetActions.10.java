package app.actions;

import android.view.View;
import com.talrovik.ag.storage.api.forms.QueryType;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.ValueConverter;
import com.obrolio.widgets.GnChronometer;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetEvents;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;

import app.action.Action2;
import app.log.ObrolioLogger;
import app.log.ObrolioLogger.LogGroup;
import app.resources.cache.ResourceManager;
import app.util2.DialogManager;
import app.util2.NumberUtils2;
import app.util2.StringHelper;
import app.util2.ViewUtils2;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Widget action handlers that read, write and query data.
public class WidgetActions {

    private static String logTag = "c5.j";

    /**
     * Copies each source value into the target at the same position. Parameters are
     * "src1,src2;tgt1,tgt2".
     */
    public void setWidgetData(Action2 clickAction, View view) {

    	/* Parameters signature: "sources;targets" */
    	
    	String source_id = null;
    	String target_id = null;

    	// Without a ";" both parts stay null and the action does nothing.
    	if (clickAction.getParameters().contains(";")) {

        String[] actionStringArray = clickAction.getParameters().split(";");

    	    source_id = StringHelper.elementAt(actionStringArray, 0);
    		target_id = StringHelper.elementAt(actionStringArray, 1);
    	}

    	if (source_id != null && target_id != null) {

    	    String[] sourcesIds = source_id.split(",");
    	    String[] targetsIds = target_id.split(",");
    		
    		// Sources and targets are paired by position. When the counts differ, nothing is
    		// copied at all.
    		if (sourcesIds.length == targetsIds.length) {
    			
    			for (int i = 0; i < sourcesIds.length; i++) {
    			
    				GnValue source_gv = null;
                    GnWidgetDataChanges tg = null;
    				
    				source_gv = WidgetActions.resolveObrolioValue(clickAction, view, sourcesIds[i]);
    				
                    tg = WidgetActions.findWidget(clickAction, view, targetsIds[i]);

                    /** tracking: From event */
			        ObrolioLogger.logEvent(logTag, ObrolioLogger.EventPhase.IP, LogGroup.SESSION_TREE, clickAction, sourcesIds[i], (source_gv != null) ? source_gv.toString() : null);

    				tg.setData(source_gv);

                    /** tracking: To event */
			        ObrolioLogger.logEvent(logTag, ObrolioLogger.EventPhase.OP, LogGroup.SESSION_TREE, clickAction, targetsIds[i], (tg.getData() != null) ? tg.getData().toString() : null);
    			}

    		}
    	}
    }
    
    /**
     * Queries rows by the table key plus optional keys and writes column_id of the result into the
     * target. Returns true only when rows came back.
     */
    public boolean runKeyedQuery(Action2 clickAction, View view) {

    	/*
    	 * Parameters signature:
    	 *
    	 * "table,view,column_id,target,query_type,view_type;starting_key (optional, one key or csv)"
    	 */
    	
    	String block_signature = null;
    	String keys_signature = null;
    	
    	/** Resolve the block signature part of action parameters signature */
    	if (clickAction.getParameters().contains(";")) {

    		String[] actionStringArray = clickAction.getParameters().split(";");

    		block_signature = StringHelper.elementAt(actionStringArray, 0);
    		keys_signature = StringHelper.elementAt(actionStringArray, 1);
    	
    	} else {
    		block_signature = clickAction.getParameters();
    	}
    	
    	String table = null;
    	String view_name = null;
    	String column_id = null;
    	String target_id = null;
    	String query_type = null;
    	String view_type = null;
    	int queryLimit = 0;
    	
    	
    	// A block without a comma cannot be split into fields, so the whole action returns false.
    	if (block_signature != null && block_signature.contains(",")) {

        String[] actionBlockStringArray = block_signature.split(",");

        	table = StringHelper.elementAt(actionBlockStringArray, 0);
        	view_name = StringHelper.elementAt(actionBlockStringArray, 1);
        	column_id = StringHelper.elementAt(actionBlockStringArray, 2);
        	target_id = StringHelper.elementAt(actionBlockStringArray, 3);
        	query_type = StringHelper.elementAt(actionBlockStringArray, 4);
            view_type = StringHelper.elementAt(actionBlockStringArray, 5);

        	GnWidgetDataChanges tg = null;
        	
        	if (target_id != null) {
        		tg = WidgetActions.findWidget(clickAction, view, target_id);
        	}
        	
        	if (table != null && view_name != null) {
        		
        		String starting_key = null;

                ObrolioLogger.log(LogGroup.ACTION, logTag, "Query keys:");

        		ArrayList<Object> keys = new ArrayList<Object>();

                starting_key = StorageManager.getInstance().getTableKey(table);

                ObrolioLogger.log(LogGroup.ACTION, logTag, "Table key: " + starting_key);

                // The table key always comes first, ahead of any keys resolved from the second
                // part of the parameters.
                keys.add(starting_key);

        		if (keys_signature != null) {

        		    ArrayList<String> resources = new ArrayList<String>(Arrays.asList(keys_signature.split(",")));

        			for (String resource: resources) {

        				GnValue starting_key_gv = WidgetActions.resolveObrolioValue(clickAction, view, resource);

                        ObrolioLogger.log(LogGroup.ACTION, logTag, "Key: " + starting_key_gv);

                        // An empty text key is queried as the null marker
                        if (starting_key_gv != null && starting_key_gv.getDataType() == DataType.TEXT) {

                            if (starting_key_gv instanceof DtText) {

                                if (starting_key_gv.getValue(DtText.class).getText().equals("")) {

                                    starting_key_gv = new DtText("@null@");
                                }
                            }

                        }

        				keys.add(starting_key_gv);    				
        			}
        		}

                // queryLimit is never changed in this method, so 0 is always passed here and to
                // queryRows. The skip passed to queryRows is also always 0.
                QueryType queryTypeLocal = parseQueryType(query_type, queryLimit, keys);

                ObrolioLogger.log(LogGroup.ACTION, logTag, "Query information: table: " + table + ","
                        + "view: " + view_name + ","
                        + "queryType: " + queryTypeLocal + ","
                        + "queryLimit: " + queryLimit + ","
                        + "querySkip: " + 0 + ","
                        + "viewType: " + view_type);
                DtRows rows_dt = StorageManager.getInstance().queryRows(view_name, table, keys, null, queryTypeLocal, queryLimit, 0, view_type, null);

                if (rows_dt != null && rows_dt.getRows() != null) {

                    ObrolioLogger.log(LogGroup.ACTION, logTag, "Query result size: " + Integer.toString(rows_dt.getRows().size()));
                } else {
                    ObrolioLogger.log(LogGroup.EXCEPTION, logTag, "Query result: NULL!");
                }

        		if (tg != null) {

                    if (rows_dt != null && rows_dt.getRows().size() > 0) {

        			    // The column id is set on the rows before conversion, so the target
        			    // receives that column. The target is written only when rows came back; an
        			    // empty result leaves its current value untouched.
        			    rows_dt.setColumn_Id(column_id);

                        ValueConverter.setValueToTarget(tg, rows_dt);
        		    }
        		}

	    		// The return value reflects only whether rows were found, whether or not a target
	    		// was given.
	    		if (rows_dt != null && rows_dt.getRows().size() > 0) {
	    			    			
	    			return true;

	    		} else {

                    ObrolioLogger.log(LogGroup.ACTION, logTag, "Query no results");
                    ObrolioLogger.log(LogGroup.ACTION, logTag, "End of rawQuery.");
		    		
		    		return false;
		    	}       		

        	} else {

                ObrolioLogger.log(LogGroup.ACTION, logTag, "Table or view for query not provided. Aborting and returning false.");
        		
        		return false;
        	}        	

    	} else {

            ObrolioLogger.log(LogGroup.ACTION, logTag, "Invalid signature of query data block signature is : table,view,column,target,queryType,viewType. Aborting and returning false.");
    		return false;
    	}
    	    	
    }
    
    /**
     * Runs a COUNT query with optional start and end keys and writes column i of the result into
     * target i. Returns true only when rows came back.
     */
    public boolean runCountQuery(Action2 clickAction, View view) {

    	/*
    	 * Parameters signature:
    	 *
    	 * "table,view,view_type,limit,skip;columns;targets;start_keys (optional, one key or csv);end_keys (optional, one key or csv);distinct_column"
    	 */
    	
    	String block_signature = null;
    	String keys_signature = null;
    	String columns_ids = null;
    	String targets_ids = null;
    	String table_start_key = null;
    	String table_end_key = null;
    	String distinctColumnName = null;
    	
    	/** Resolve the block signature part of action parameters signature */
    	if (clickAction.getParameters().contains(";")) {

    		String[] actionStringArray = clickAction.getParameters().split(";");

    		block_signature = StringHelper.elementAt(actionStringArray, 0);
    		columns_ids = StringHelper.elementAt(actionStringArray, 1);
    		targets_ids = StringHelper.elementAt(actionStringArray, 2);
    		keys_signature = StringHelper.elementAt(actionStringArray, 3);
    		table_end_key = StringHelper.elementAt(actionStringArray, 4);
    		distinctColumnName = StringHelper.elementAt(actionStringArray, 5);
    	
    	} else {
    		block_signature = clickAction.getParameters();
    	}
    	
    	String table = null;
    	String view_name = null;
    	String view_type = null;
    	int queryLimit = 0;
    	int querySkip = 0;
    	
    	
    	if (block_signature != null && block_signature.contains(",")) {
 	       	
    		String[] actionBlockStringArray = block_signature.split(",");
    		
    		table = StringHelper.elementAt(actionBlockStringArray, 0);
    		view_name = StringHelper.elementAt(actionBlockStringArray, 1);
    		view_type = StringHelper.elementAt(actionBlockStringArray, 2);
        	
        	if (StringHelper.elementAt(actionBlockStringArray, 3) != null && NumberUtils2.isDecimal(StringHelper.elementAt(actionBlockStringArray, 3))) {
    	    	// The limit field is checked with isDecimal, then resolved through
    	    	// resolveObrolioValue and parsed. A comma decimal separator becomes a dot and the
    	    	// cast truncates, so "12,7" gives 12.7 and then 12. If the field is absent or
    	    	// fails isDecimal, the limit stays 0.
    	    	queryLimit = (int) Double.parseDouble(WidgetActions.resolveObrolioValue(clickAction, view, block_signature.split(",")[3]).toString().replace(",", "."));
    		}
        	    	
        	if (StringHelper.elementAt(actionBlockStringArray, 4) != null && NumberUtils2.isDecimal(StringHelper.elementAt(actionBlockStringArray, 4))) {
    	    	// The skip is parsed the same way as the limit. If the field is absent or
    	    	// non-numeric, the skip stays 0.
    	    	querySkip = (int) Double.parseDouble(WidgetActions.resolveObrolioValue(clickAction, view, block_signature.split(",")[4]).toString().replace(",", "."));
    		}
    	}

    	// Also reached when the block has no comma, because table and view then stay null.
    	if (table == null || view_name == null) {
    		
    		ObrolioLogger.log(LogGroup.ACTION, logTag, "Table or view for query not provided.");
    		return false;
    	}

    	List<GnWidgetDataChanges> targets = null;
    	List<String> columns = null;
    	
    	if (columns_ids != null) {
    		
    		ObrolioLogger.log(LogGroup.ACTION, logTag, "Columns from which data will be read: " + columns_ids);
    	    
    	    String[] stringArray = columns_ids.split(",");
	        columns = new ArrayList<String>(Arrays.asList(stringArray));	
    	}
    	
    	if (targets_ids != null) {
    		    		
    		ObrolioLogger.log(LogGroup.ACTION, logTag, "Collecting targets into which data will be stored after query: " + targets_ids);
    		
    	    String[] stringArray = targets_ids.split(",");
	        List<String> items = new ArrayList<String>(Arrays.asList(stringArray));
    		    		    	    		    	    	
	        for (String id : items) {
	        	
        		// The list is created on the first listed id. It is therefore non-null whenever
        		// targets were listed, even if none was found, and an empty list then fails the
        		// column count check.
        		if (targets == null) {
    				targets = new ArrayList<GnWidgetDataChanges>();    			
    			}
    			
    			GnWidgetDataChanges target = WidgetActions.findWidget(clickAction, view, id);
    			if (target != null) {
    				targets.add(target);
    			} else {
    	    		ObrolioLogger.log(LogGroup.ACTION, logTag, "Target not found:" + id);
    			}   				    			
	         }

    	}

		/** Check if number of data columns match to the number of target widgets */
		if (columns != null && targets != null && (columns.size() != targets.size())) {
		
			// Targets that were not found were dropped above, so a single missing widget fails
			// this count check. The action is then aborted with a warning dialog.
			ObrolioLogger.log(LogGroup.ACTION, logTag, "invalid number of columns to targets");

			DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING,
							null,
							ResourceManager.getInstance().getStringForApp("@string/$msgBoxInvalidActionColumnToTargetsNumber") + clickAction.getName());
	    		
	    		return false;
		}
    	
        ArrayList<Object> keys = null;

        // Start keys are built only when a key part is given; otherwise keys stays null for the
        // query. When present, the table key comes first.
        if (keys_signature != null) {

            ObrolioLogger.log(LogGroup.ACTION, logTag, "Query start keys:");

            String[] stringArray = keys_signature.split(",");
            ArrayList<String> resources = new ArrayList<String>(Arrays.asList(stringArray));

            keys = new ArrayList<Object>();

            table_start_key = StorageManager.getInstance().getTableKey(table);

            keys.add(table_start_key);

            ObrolioLogger.log(LogGroup.ACTION, logTag, "Table key: " + table_start_key);

            for (String resource : resources) {

                GnValue starting_key_gv = WidgetActions.resolveObrolioValue(clickAction, view, resource);

                ObrolioLogger.log(LogGroup.ACTION, logTag, "Key: " + starting_key_gv);

                keys.add(starting_key_gv);
            }
        }

        ArrayList<Object> end_keys = null;

        if (table_end_key != null) {

            ObrolioLogger.log(LogGroup.ACTION, logTag, "Query end keys:");

            String[] stringArray = table_end_key.split(",");
            ArrayList<String> resources = new ArrayList<String>(Arrays.asList(stringArray));

            end_keys = new ArrayList<Object>();

            // The raw end-key signature was already split into resources above, so this variable
            // can be reused for the table key. Moving this line above the split would split the
            // table key instead of the end keys.
            table_end_key = StorageManager.getInstance().getTableKey(table);

            ObrolioLogger.log(LogGroup.ACTION, logTag, "Table key: " + table_end_key);

            end_keys.add(table_end_key);

            for (String resource : resources) {

                GnValue starting_key_gv = WidgetActions.resolveObrolioValue(clickAction, view, resource);

                ObrolioLogger.log(LogGroup.ACTION, logTag, "Key: " + starting_key_gv);

                end_keys.add(starting_key_gv);
            }
        }

        // The query type here is always COUNT, whatever the block contains.
        QueryType queryTypeLocal = QueryType.COUNT;

        ObrolioLogger.log(LogGroup.ACTION, logTag, "Query information: table: " + table + ","
                + "view: " + view_name + ","
                + "queryType: " + queryTypeLocal + ","
                + "queryLimit: " + queryLimit + ","
                + "querySkip: " + querySkip + ","
                + "viewType: " + view_type + ","
                + "distinctColumn: " + distinctColumnName);

        /** Resolve data type of starting keys if any */
        GnValue gv_rows = null;
        GnValue gv_as = null;

        if (keys != null && keys.size() > 0) {

            for (Object keyObject : keys) {

                // The table key at index 0 is a plain String and fails every instanceof check, so
                // only keys resolved from the parameters can choose the query route. The first
                // ROWS, ROWSCOLUMN or ASSIGNMENT key wins, and the scan stops there.
                if (keyObject instanceof GnValue && ((GnValue) keyObject).getDataType() == DataType.ROWS) {
                    gv_rows = (GnValue) keyObject;

                    break; // Only rows/columns or assignments query can be executed at the same time!
                } else if (keyObject instanceof GnValue && ((GnValue) keyObject).getDataType() == DataType.ROWSCOLUMN) {

                    gv_rows = (GnValue) keyObject;

                    break; // Only rows/columns or assignments query can be executed at the same time!
        		} else if (keyObject instanceof GnValue && ((GnValue) keyObject).getDataType() == DataType.ASSIGNMENT) {
        			
        			gv_as = (GnValue) keyObject;
        			
        			break; // Only rows/columns or assignments query can be executed at the same time!
	    		}
        	}    		
        }
        
        DtRows rows_dt = null;
        
        if (gv_rows != null) {

            rows_dt = queryByRowsOrColumn(gv_rows, keys, view_name, table, end_keys, queryTypeLocal, queryLimit, querySkip, null);

        } else if (gv_as != null) {

            rows_dt = queryAssignments(gv_as, keys, view_name, table, end_keys, queryTypeLocal, queryLimit, querySkip, null);

        } else {

            rows_dt = StorageManager.getInstance().queryRows(view_name, table, keys, end_keys, queryTypeLocal, queryLimit, querySkip, null, null);
    	}
		
		if (rows_dt != null && rows_dt.getRows() != null) {

            ObrolioLogger.log(LogGroup.ACTION, logTag, "Query result size: " + Integer.toString(rows_dt.getRows().size()));
        } else {
            ObrolioLogger.log(LogGroup.ACTION, logTag, "Query result size: NULL");
		}

		/** Write the results */
		if (targets != null) {
            for (int tci = 0; tci < targets.size(); tci++) {
        	
        	    if (targets.get(tci) != null && rows_dt != null) {

                    if (rows_dt != null && rows_dt.getRows().size() > 0 && columns != null && columns.size() == targets.size()) {
	    			    // Every target shares the same DtRows object, so its column id is
	    			    // reassigned before each write. Target i receives column i.
	    			    rows_dt.setColumn_Id(columns.get(tci));
	    			
                        ValueConverter.setValueToTarget(targets.get(tci), rows_dt);
	    		    }
        	    }	        	
		    }
		}

    	if (rows_dt != null && rows_dt.getRows().size() > 0) {
			
			return true;

    	} else {

            ObrolioLogger.log(LogGroup.ACTION, logTag, "Query no results");
            ObrolioLogger.log(LogGroup.ACTION, logTag, "End of rawQuery.");
    		
    		return false;
    	}

    }

    /**
     * The first comma-separated parameter names the target. Only a GnEditText can start a service.
     * The first matching kind, checked in the order WIFI, BT, BLE, GSM, is started and the method
     * returns true; any other target returns false.
     */
    public boolean startLocationService(Action2 clickAction, View view) {
 	   /**************** Start location services **********************/
         String[] actionStringArray = clickAction.getParameters().split(",");
         String target_id = StringHelper.elementAt(actionStringArray, 0);

         GnWidgetDataChanges target_gw = WidgetActions.findWidget(clickAction, view, target_id);

         if (target_gw instanceof GnEditText) {

             GnEditText target_gt = (GnEditText) target_gw;
             
             if (target_gt.isWIFIWidget()) {
            	 target_gt.wifiLocationService.start();
            	 
            	 return true;
             } else if (target_gt.isBTWidget()) {        	 
            	 target_gt.btLocationService.start();
            	 
            	 return true;
             } else if (target_gt.isBLEWidget()) {        	 
            	 target_gt.bleLocationService.start();
            	 
            	 return true;
             } else if (target_gt.isGSMWidget()) {        	 
            	 target_gt.gsmLocationService.start();
            	 
            	 return true;
             }
         }

         return false;
    }

    /**
     * The whole parameters string is the widget id. Targets that are not a GnChronometer are
     * ignored.
     */
    public void stopChronometer(Action2 clickAction, View view) {

        /** Stop the timekeeper service */
        String timekeeperWidgetID = clickAction.getParameters();

        GnWidgetDataChanges target = WidgetActions.findWidget(clickAction, view,
                timekeeperWidgetID);

        if (target != null) {
            if (target instanceof GnChronometer) {
                ((GnChronometer) target).stop();
            }
        }
    }

    /**
     * Enables the listed widgets.
     */
    public void enableWidgets(Action2 clickAction, View view) {

        String widgetIdBlockSignature = clickAction.getParameters();

        String[] stringArray = widgetIdBlockSignature.split(",");

        List<String> idList = new ArrayList<String>(Arrays.asList(stringArray));

        for (String id: idList) {

            // Looks up any view by id rather than going through findWidget. Ids with no view, or
            // whose view is not a GnWidgetUIChanges, are skipped.
            View targetView = ViewUtils2.findViewAny(view, id);

            if (targetView != null && targetView instanceof GnWidgetUIChanges) {

                ((GnWidgetUIChanges) targetView).enableWidget();
            }
        }
    }

    /**
     * Parameters are "widgetId,eventName". Only a GnWidgetEvents target gets the event enabled;
     * any other target is logged and left unchanged.
     */
    public void enableWidgetEvent(Action2 clickAction, View view) {

        String[] stringArray = clickAction.getParameters().split(",");

        GnWidgetDataChanges target = WidgetActions.findWidget(clickAction, view, stringArray[0]);

        if (!(target instanceof GnWidgetEvents)) {

            ObrolioLogger.log(LogGroup.ACTION, logTag, "enableWidgetEvent - Target does not support event enabling.");

            return;
        }

        String eventName = stringArray[1];

        ((GnWidgetEvents) target).setEventEnabled(eventName);
    }
}
