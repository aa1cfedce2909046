package app.actions;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.talrovik.ag.storage.api.entity.AbstractAgDocument;
import com.talrovik.ag.storage.api.forms.QueryType;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.entities.datatypes.DtWeekDay;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnTableView;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.internal.GnDateTimeDialog;
import com.obrolio.widgets.internal.GnDialog;

import action.Action2;
import logging.AppLogger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Stack;
import app.login.NominatimLookup;
import app.lanrinex.ViewQueryExecutor;
import app.util2.DateUtils2;
import app.util2.PreferenceUtils;
import app.util2.StringHelper;
import app.util2.ViewUtils2;

/**
 * Handlers for screen actions. Each handler reads its settings from the action's parameter string
 * and resolves widget names against the source view.
 */
public class WidgetActions {

    private int counter;
    private ActionRunner actionRunner;
    private static String logTag = "c5.j";

    /**
     * Requires the current activity to be a LayoutActivity; any other activity fails the cast.
     */
    public Stack getLayoutStack() {
        LayoutActivity activity = (LayoutActivity) StorageManager.getInstance().getActivity();
        return activity.screenStack;
    }



    /**
     * Parameters are comma separated, in this order: input rows widget, schedule view name widget,
     * protocol view name widget, paid tasks view name widget, driver pointer widget, output
     * widget. Fewer than six entries throws before anything is read.
     */
    public void fillTourRows(Action2 action, View sourceView) {
        String[] params = action.getParameters().split(",");
        String inputWidgetName=params[0];
        String reqViewName=params[1];
        String protocolViewName=params[2];
        String paidTasksViewName=params[3];
        String driverPointerWidgetName=params[4];
        String outputWidgetName=params[5];

        DtPointer driverData= resolveValue(action,sourceView,driverPointerWidgetName).getValue(DtPointer.class);
        String driverId=driverData.getId().getText();
        DtRows resultRows=new DtRows();


        // Today's weekday is turned into the integer form used as the third part of the schedule
        // view key.
        DtWeekDay todayWeedDay=new DtWeekDay(EnumSet.of(DateUtils2.getWeekDay(System.currentTimeMillis())));
        int todayWeekDayEnum=DtWeekDay.WeekDays.getIntFromSelectedWeekDays(todayWeedDay.getWeekdays());
        DateUtils2.startOfDay(System.currentTimeMillis());


        DtRows rows= resolveValue(action,sourceView,inputWidgetName).getValue(DtRows.class);
        // With no input rows the output widget is not touched at all.
        if (rows!=null&& rows.getRows().size()>0){
            AbstractAgDocument doc= StorageManager.getInstance().getDocument("tourSchedules");
            for (DtRow row:rows.getRows()){
                // A row flagged isExternal is looked up among this driver's paid extra driving
                // tasks. Every other row is looked up in today's tour schedule.
                boolean isExtra=false;
                if (row.containsKey("isExternal")){
                    isExtra=((GnValue)row.get("isExternal")).getValue(DtStatus.class).getStatus();
                }
                DtPointer pointer=((GnValue)row.get("roster_tourName")).getValue(DtPointer.class);
                // The pickup time starts at the end of today, and only strictly earlier times
                // replace it, so it ends as the earliest time found. For schedule times 09:30 and
                // 07:15 the row gets 07:15 and hasEarliestPickupTime true.
                DtStatus hasPickupTime=new DtStatus(false);
                DtTime pickupTime= new DtTime(DateUtils2.endOfDay(System.currentTimeMillis()));
                DtStatus isExternal=new DtStatus(false);
                // Completion starts true and can only be cleared, so one unfinished entry marks
                // the whole tour as open.
                DtStatus isCompleted=new DtStatus(true);

                if (!isExtra) {
                    // Protocol entries logged today, keyed by document id and a timestamp between
                    // the start and end of today.
                    DtRows protocolRows = null;
                    try {
                        AbstractAgDocument protocolsDoc = StorageManager.getInstance().getDocument("tourProtocol");
                        String reqViewProtocolName = resolveValue(action, sourceView, protocolViewName).getValue(DtText.class).getText();
                        ArrayList<Object> startKeyProtocolView = new ArrayList<>();
                        startKeyProtocolView.add(protocolsDoc.getId());
                        startKeyProtocolView.add(DateUtils2.startOfDay(System.currentTimeMillis()));
                        ArrayList<Object> endKeyProtocolView = new ArrayList<>();
                        endKeyProtocolView.add(protocolsDoc.getId());
                        endKeyProtocolView.add(DateUtils2.endOfDay(System.currentTimeMillis()));
                        StorageManager.getInstance().getDatabaseManager().verifyView(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId(), ViewQueryExecutor.viewName(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId(), reqViewProtocolName));
                        Query reqQuery = StorageManager.getInstance().getDatabaseManager().openDatabase(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()).getView(ViewQueryExecutor.viewName(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId(), reqViewProtocolName)).createQuery();
                        reqQuery.setMapOnly(true);
                        reqQuery.setStartKey(startKeyProtocolView);
                        reqQuery.setEndKey(endKeyProtocolView);
                        QueryEnumerator startEnum = reqQuery.run();
                        protocolRows = ViewQueryExecutor.toRows(StorageManager.getInstance().getDatabaseManager().openDatabase(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()), startEnum, QueryType.REGULAR, null);

                    } catch (CouchbaseLiteException e) {
                        e.printStackTrace();
                    }
                    //retrieve schedule view results
                    ArrayList<Object> startKey = new ArrayList<>();
                    startKey.add(doc.getId());
                    startKey.add(pointer.getId().getText().toUpperCase());
                    startKey.add(todayWeekDayEnum);


                    String inputViewName = resolveValue(action, sourceView, reqViewName).getValue(DtText.class).getText();
                    StorageManager.getInstance().getDatabaseManager().verifyView(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId(), ViewQueryExecutor.viewName(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId(), inputViewName));
                    Query reqQuery = StorageManager.getInstance().getDatabaseManager().openDatabase(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()).getView(ViewQueryExecutor.viewName(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId(), inputViewName)).createQuery();
                    reqQuery.setMapOnly(true);
                    reqQuery.setKeys(ViewQueryExecutor.toKeys(startKey, true));
                    try {
                        QueryEnumerator startEnum = reqQuery.run();
                        DtRows start = ViewQueryExecutor.toRows(StorageManager.getInstance().getDatabaseManager().openDatabase(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()), startEnum, QueryType.REGULAR, null);
                        if (start.getRows().size() > 0) {
                            isCompleted = new DtStatus(true);

                            for (int i = 0; i < start.getRows().size(); i++) {
                                DtTime currentTime = ((GnValue) start.getRows().get(i).get("tourSchedule_pickupTime")).getValue(DtTime.class);
                                if (currentTime != null) {
                                    if (currentTime.getTime() < pickupTime.getTime()) {
                                        pickupTime = new DtTime(currentTime.getTime());
                                        hasPickupTime = new DtStatus(true);
                                    }
                                }
                                // Once one schedule row lacks a protocol entry, the remaining rows
                                // are only scanned for their pickup time.
                                if (isCompleted.getStatus()) {
                                    // No protocol entry today means the tour is not completed.
                                    if (protocolRows.getRows().size() > 0) {
                                        boolean foundRow = false;
                                        for (DtRow iRow : protocolRows.getRows()) {
                                            if (iRow.get("tourProtocol_scheduledTourRowId") != null) {
                                                if (((GnValue) iRow.get("tourProtocol_scheduledTourRowId")).equals(start.getRows().get(i).get("_id").toString()))
                                                    foundRow = true;
                                            }
                                        }
                                        if (!foundRow) {
                                            isCompleted = new DtStatus(false);
                                        }
                                    } else {
                                        isCompleted = new DtStatus(false);
                                    }
                                }
                            }

                            // no pickup time earlier than the end of the day was found: leave the time unset
                            if (pickupTime.getTime() == DateUtils2.endOfDay(System.currentTimeMillis())) {
                                pickupTime = null;
                            }


                        } else {
                            // tours without a schedule for today are left out
                            continue;
                        }
                    } catch (CouchbaseLiteException e) {
                        e.printStackTrace();
                    }

                }
                else{
                    try{
                        AbstractAgDocument doc2=StorageManager.getInstance().getDocument("paidExtraDrivingTasks");
                        String inputReqArchiveViewName=resolveValue(action,sourceView,paidTasksViewName).getValue(DtText.class).getText();
                        // Range over today's tasks for this tour and driver. Both ids are
                        // upper-cased, and the last key part lies between the start and end of
                        // today.
                        ArrayList<Object> extraReqs=new ArrayList<>();
                        extraReqs.add(doc2.getId());
                        extraReqs.add(pointer.getId().toString().toUpperCase());
                        extraReqs.add(driverId.toUpperCase());
                        extraReqs.add(DateUtils2.startOfDay(System.currentTimeMillis()));

                        ArrayList<Object> endKeyExtraReqs=new ArrayList<>();
                        endKeyExtraReqs.add(doc2.getId());
                        endKeyExtraReqs.add(pointer.getId().toString().toUpperCase());
                        endKeyExtraReqs.add(driverId.toUpperCase());
                        endKeyExtraReqs.add(DateUtils2.endOfDay(System.currentTimeMillis()));

                        StorageManager.getInstance().getDatabaseManager().verifyView(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId(), ViewQueryExecutor.viewName(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId(), inputReqArchiveViewName));
                        Query reqQuery=StorageManager.getInstance().getDatabaseManager().openDatabase(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()).getView(ViewQueryExecutor.viewName(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId(), inputReqArchiveViewName)).createQuery();
                        reqQuery.setMapOnly(true);
                        reqQuery.setStartKey(extraReqs);
                        reqQuery.setEndKey(endKeyExtraReqs);
                        QueryEnumerator startEnum = reqQuery.run();
                        DtRows start= ViewQueryExecutor.toRows(StorageManager.getInstance().getDatabaseManager().openDatabase(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()), startEnum, QueryType.REGULAR, null);

                        // With no task rows for today the row is still added, with isCompleted
                        // true, hasEarliestPickupTime false and the time left at the end of the
                        // day.
                        if (start.getRows().size()>0) {
                            isCompleted=new DtStatus(true);

                            for (int i = 0; i< start.getRows().size(); i++){
                                DtTime currentTime=((GnValue)start.getRows().get(i).get("paidExtraDrivingTask_scheduledPickUpTime")).getValue(DtTime.class);
                                if (currentTime!=null) {
                                    if (currentTime.getTime() < pickupTime.getTime()) {
                                        pickupTime = new DtTime(currentTime.getTime());
                                        hasPickupTime=new DtStatus(true);
                                    }
                                }
                                if (isCompleted.getStatus()){
                                    // A task counts as done only when its completion value is
                                    // present and not null.
                                    if (!start.getRows().get(i).containsKey("paidExtraDrivingTask_taskCompletedOn")||start.getRows().get(i).get("paidExtraDrivingTask_taskCompletedOn")==null){
                                        isCompleted=new DtStatus(false);
                                    }
                                }
                            }

                            // no pickup time earlier than the end of the day was found: leave the time unset
                            if (pickupTime.getTime() == DateUtils2.endOfDay(System.currentTimeMillis())) {
                                pickupTime = null;
                            }


                        }

                    }
                    catch (CouchbaseLiteException e){
                        e.printStackTrace();
                    }

                }

                DtRow newRow=new DtRow();
                newRow.put("tourPointer",pointer);
                newRow.put("hasEarliestPickupTime",hasPickupTime);
                newRow.put("earliestPickupTime",pickupTime );
                newRow.put("isExternal",isExternal);
                newRow.put("isCompleted",isCompleted);

                resultRows.addRow(newRow);
            }

            // Rows with a time on both sides are ordered by time, earliest first. Whenever either
            // side lacks a time, the first row is reported as the later one.
            Comparator<DtRow> comparator=new Comparator<DtRow>() {
                @Override
                public int compare(DtRow o1, DtRow o2) {
                    Long time1 = o1.containsKey("earliestPickupTime")?((GnValue) o1.get("earliestPickupTime")).getValue(DtTime.class).getTime():null;
                    Long time2 = o2.containsKey("earliestPickupTime")?((GnValue) o2.get("earliestPickupTime")).getValue(DtTime.class).getTime():null;
                    if (time1!=null && time2!=null){
                        return time1.compareTo(time2);
                    }
                    else
                        return 1;

                }
            };
            Collections.sort(resultRows.getRows(),comparator);

            // The sorted rows replace the output widget's data.
            GnWidgetDataChanges target=findWidget(action,sourceView,outputWidgetName);
            target.setData(resultRows);
        }


    }



    /**
     * Parameters are separated by ';'. The second entry names the widget that receives the chosen
     * value, so at least two entries are required.
     */
    public void showDateTimeDialog(Action2 action, View source) {
        ArrayList<String> list=new ArrayList<>();
        list.addAll(Arrays.asList(action.getParameters().split(";")));

        LinearLayout root=new LinearLayout(StorageManager.getInstance().getActivity());
        root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        GnDateTimeDialog customDialog=new GnDateTimeDialog(StorageManager.getInstance().getActivity());
        customDialog.setCallbackWidgetId(list.get(1), source, actionRunner);

        customDialog.show();

    }

    /**
     * Parameters: source widget, target widget. Anything other than exactly two entries leaves
     * both widgets unchanged.
     */
    public void copyWidgetData(Action2 action, View source) {
        String[] params= action.getParameters().split(",");
        String clipFrom=params[0];
        String clipTo=null;
        if (params.length==2)
            clipTo=params[1];
        else
            return;

        GnWidgetDataChanges from=findWidget(action,source,clipFrom);
        GnWidgetDataChanges to=findWidget(action,source,clipTo);
        // Empty source data clears the target instead of leaving its old value.
        if (from.getData() != null) {
            to.setData(from.getData().clone());
        }
        else{
            to.setData(null);
        }
    }

    /**
     * Parameters are separated by ';'. The first entry is "gpsWidget,paramWidget", and each later
     * entry is a comma pair whose second part is a destination widget name.
     */
    public void reverseGeocode(Action2 action, View source) {
        String[] params= action.getParameters().split(";");
        String[] arguments= StringHelper.elementAt(params,0).split(",");

        String fromWidgetName= StringHelper.elementAt(arguments,0);
        String paramWidgetName=StringHelper.elementAt(arguments,1);

        GnValue gpsValue = resolveValue(action, source, fromWidgetName);
        DtGps location = gpsValue.getValue(DtGps.class);
        // Without a GPS value no lookup is started.
        if (location == null) {
            AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, arguments + " doesn't contain DtGps value!");
            return;
        }
        // With four entries whose last is a gn:act_set callback, widgetsQty is 4 - 1 - 1 = 2.
        int widgetsQty=params.length-1;
        String callbackActionType=null, callbackActionValue=null;
        String[] dests=null;

        // the last entry may hold a callback action instead of a target widget
        if (params[params.length-1].split(",")[1].startsWith("gn:act_set")){
            callbackActionType=params[params.length-1].split(",")[0];
            callbackActionValue=params[params.length-1].split(",")[1];
            widgetsQty=widgetsQty-1;
        }

        dests=new String[widgetsQty];
        // The server address from preferences must end with '/', since reverse.php is appended
        // directly. zoom=18 and addressdetails=1 ask Nominatim for a detailed address.
        String nominatimServer = PreferenceUtils.getString("PREF_KEY_NOMINATIM", "https://nominatim.example/");
        String urlBase= nominatimServer +"reverse.php?format=json&lat="+location.getLatitude()+"&lon="+location.getLongitude()+"&zoom=18&addressdetails=1";
        if (paramWidgetName!=null) {
            for (int i = 1; i < params.length; i++) {
                String widgetName=params[i].split(",")[1];
                GnWidgetDataChanges destination=findWidget(action,source,widgetName);
                // Only GnEditText destinations receive an address; other widget types are skipped.
                if (destination instanceof GnEditText){
                    NominatimLookup.triggerAddressLookup(StorageManager.getInstance().getActivity(),urlBase,location,(GnEditText) destination, actionRunner,source,callbackActionType,callbackActionValue);
                }
            }
        }
        else{
            for (int i = 0; i < widgetsQty; i++) {
                String widgetName = params[i + 1];
                dests[0]=widgetName;
                String[] destsCopy = new String[widgetsQty];
                for (int k = 0; k < widgetsQty; k++) {
                    destsCopy[k] = dests[k];
                }
                NominatimLookup nominatimLookup = new NominatimLookup(StorageManager.getInstance().getActivity(), urlBase, 0, null, String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
                nominatimLookup.lookupAddresses(actionRunner, source, location, destsCopy, callbackActionType, callbackActionValue);
            }
        }



    }

    /**
     * Parameters are comma separated: rows widget, protocol view name widget, paid tasks view name
     * widget. Matching rows are removed from the list returned by rows.getRows().
     */
    public void removeCompletedTourRows(Action2 action, View source) {
        new DtRows();
        String[] params= action.getParameters().split(",");
        String originalRowsWidgetName=params[0];
        String reqViewName=resolveValue(action,source,params[1]).getValue(DtText.class).getText();
        String paidTasksViewName=resolveValue(action,source,params[2]).getValue(DtText.class).getText();

        DtRows rows= resolveValue(action,source,originalRowsWidgetName).getValue(DtRows.class);

        if (rows!=null&& rows.getRows().size()>0){
            AbstractAgDocument doc= StorageManager.getInstance().getDocument("tourProtocol");
            ArrayList<Object> startKey=new ArrayList<>();
            startKey.add(doc.getId());
            startKey.add(DateUtils2.startOfDay(System.currentTimeMillis()));
            ArrayList<Object> endKey=new ArrayList<>();
            endKey.add(doc.getId());
            endKey.add(DateUtils2.endOfDay(System.currentTimeMillis()));

            StorageManager.getInstance().getDatabaseManager().verifyView(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId(),ViewQueryExecutor.viewName(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId(),reqViewName));
            Query reqQuery=StorageManager.getInstance().getDatabaseManager().openDatabase(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()).getView(ViewQueryExecutor.viewName(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId(),reqViewName)).createQuery();
            reqQuery.setMapOnly(true);
            reqQuery.setStartKey(startKey);
            reqQuery.setEndKey(endKey);
            try {
                QueryEnumerator startEnum = reqQuery.run();
                DtRows start=ViewQueryExecutor.toRows(StorageManager.getInstance().getDatabaseManager().openDatabase(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()),startEnum,QueryType.REGULAR,null);
                // Removes every row whose _id appears as scheduledTourRowId in a protocol entry
                // logged today.
                if (start.getRows().size()>0){
                    for (DtRow startRow:start.getRows()){
                        for (DtRow originalRow:rows.getRows()){
                            if ((startRow.get("tourProtocol_scheduledTourRowId")!=null)&&((GnValue)startRow.get("tourProtocol_scheduledTourRowId")).equals(((GnValue)originalRow.get("_id")).toString())){
                                // Leaving the inner loop right after the removal keeps the
                                // for-each iterator from running over the changed list. Each
                                // protocol entry removes at most one row.
                                rows.getRows().remove(originalRow);
                                break;
                            }
                        }
                    }
                }
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
            }

            // This second pass runs even when the protocol query failed. It removes rows whose _id
            // matches a paid task whose completion value is set and falls within today's range.
            AbstractAgDocument doc2=StorageManager.getInstance().getDocument("paidExtraDrivingTasks");
            ArrayList<Object> startKey2=new ArrayList<>();
            startKey2.add(doc2.getId());
            startKey2.add(DateUtils2.startOfDay(System.currentTimeMillis()));
            ArrayList<Object> endKey2=new ArrayList<>();
            endKey2.add(doc2.getId());
            endKey2.add(DateUtils2.endOfDay(System.currentTimeMillis()));

            StorageManager.getInstance().getDatabaseManager().verifyView(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId(),ViewQueryExecutor.viewName(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId(),paidTasksViewName));
            Query reqQuery2=StorageManager.getInstance().getDatabaseManager().openDatabase(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()).getView(ViewQueryExecutor.viewName(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId(),paidTasksViewName)).createQuery();
            reqQuery2.setMapOnly(true);
            reqQuery2.setStartKey(startKey2);
            reqQuery2.setEndKey(endKey2);
            try {
                QueryEnumerator startEnum = reqQuery2.run();
                DtRows start=ViewQueryExecutor.toRows(StorageManager.getInstance().getDatabaseManager().openDatabase(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()),startEnum,QueryType.REGULAR,null);
                if (start.getRows().size()>0){
                    for (DtRow startRow:start.getRows()){
                        for (DtRow originalRow:rows.getRows()){
                            if ((startRow.get("paidExtraDrivingTask_taskCompletedOn")!=null)&&((GnValue)startRow.get("_id")).equals(((GnValue)originalRow.get("_id")).toString())){
                                rows.getRows().remove(originalRow);
                                break;
                            }
                        }
                    }
                }
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Parameters are separated by ';'. The first entry is the layout name for the dialog body, and
     * the whole list, including that name, is handed to the dialog as callback widget pairs.
     */
    public void showListDialog(Action2 action, View source) {
        ArrayList<String> list = new ArrayList<>();
        list.addAll(Arrays.asList(action.getParameters().split(";")));
        String subDialogName=list.get(0);

        ScrollView root=new ScrollView(StorageManager.getInstance().getActivity());
        root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        GnDialog customDialog=new GnDialog(StorageManager.getInstance().getActivity());
        // The transparent window background leaves only the inflated layout visible.
        customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        customDialog.setContentView(root);
        customDialog.setCallbackWidgetPairIds(list, source);

        LayoutActivity layout=(LayoutActivity) StorageManager.getInstance().getActivity();
        XmlLayoutInflater layoutInflater=new XmlLayoutInflater(layout);
        View v= ViewUtils2.inflateLayout(layoutInflater,"",subDialogName,root);

        root.addView(v);
        // The inflated widgets are initialised before the dialog is shown.
        initWidgetTree(root,action);
        customDialog.show();
    }

    /**
     * The payload is "fromId,toId". "@+id/" prefixes are stripped so both plain names and
     * resource-style ids match.
     */
    public void copyValueBetweenWidgets(String actionPayload, View source) {
        String params= actionPayload.replace("@+id/","");


        AppLogger.LogGroup logGroup = AppLogger.LogGroup.ACTION;
        AppLogger.log(logGroup,logTag, "From: " + params.split(",")[0]);
        AppLogger.log(logGroup,logTag, "To: " + params.split(",")[1]);
        ViewGroup absoluteRoot=null;
        // climb the view tree until a list or table is reached, remembering the last view group passed
        while (!(source instanceof ListView) && !(source instanceof GnTableView) || source == null) {
            if (!(source instanceof ViewGroup)) {
                source = (ViewGroup) source.getParent();
                continue;
            }
            // absoluteRoot ends as the child of the nearest list or table, that is, the row
            // holding the source, so the source value is read from that row only. Without such an
            // ancestor it ends as the topmost view group.
            absoluteRoot = (ViewGroup) source;
            if (source.getParent() == null)
                break;
            source = (ViewGroup) source.getParent();
        }
        String valueFrom=findWidgetValue(absoluteRoot,params.split(",")[0]);
        AppLogger.log(AppLogger.LogGroup.ACTION,logTag, "Value: "+valueFrom);
        // When no source value is found, the target is left unchanged.
        if (valueFrom!=null) {
            View toView = ViewUtils2.findViewByIdName(ViewUtils2.getRootGroup(source), params.split(",")[1]);
            if (actionPayload.length()>0&&toView!=null) {
                // CheckBox must be tested before TextView because CheckBox is a TextView subclass.
                // A checkbox becomes checked only for "true" in any letter case.
                if (toView instanceof GnEditText) {
                    ((GnEditText) toView).getEditText().setText(valueFrom);
                }
                else if (toView instanceof CheckBox){
                    ((CheckBox)toView).setChecked(Boolean.parseBoolean(valueFrom));
                }
                else if (toView instanceof TextView){
                    ((TextView)toView).setText(valueFrom);
                }
            }
        }
    }


}
