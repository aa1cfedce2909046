/*
 * Runs a continuous Bluetooth LE beacon scan and exposes the devices it finds as rows. Each scan
 * result replaces fingerPrint, is pushed as rows into an optional target GnListView, and fires the
 * gn:act_setOnBLE action when the tag declares it and an ActionRunner has been given. getData
 * optionally sorts fingerPrint by one beacon field and stores that order back. It then emits one
 * row per device holding the selected field, trimmed to gn:returnedResult rows. setupWidget starts
 * the scanner and removeWidget stops and resets it. invokeObrolioMethod configures scan limits,
 * sorting, output and the target.
 */
package com.obrolio.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import app.actions.ActionRunner;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtIBeacon;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import beacon.DeviceList;
import beacon.DeviceInfo;
import beacon.BeaconScanner;

import app.log.AppLogger;
import app.log.ToastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.util2.ViewUtils2;
import app.util2.StringHelper;

import app.service.ServiceResult;
import app.service.ServiceResultListener;

import app.actionmodel.Action2;

public class GnIBeacon extends View implements GnWidgetLifeCycle, GnWidgetDataChanges {
    /**
     * Sort columns are matched after upper-casing the argument, while gn:returnedResultType must
     * name a constant exactly, for example RSSI or TX_POWER.
     */
    public enum ReturnedResultType {
        MAC("MAC"), UUID("UUID"), MAJOR("major"), MINOR("minor"), TX_POWER("txPower"), RSSI("rssi"), DISTANCE("distance");

        private ReturnedResultType(String type){
            this.returnedResultType = type;
        }

        private String returnedResultType;
    }

    private static String TAG = GnIBeacon.class.getName();
    int orientation;
    Context context;
    /**
     * Holds the latest scan result, or the sorted copy that getData stores back in its place. It
     * stays null until the first scan arrives.
     */
    DeviceList fingerPrint;
    /**
     * This is the maximum number of rows that getData returns. Long.MAX_VALUE means no limit.
     */
    Long returnedResult = Long.MAX_VALUE;
    ActionRunner globalEvent;
    BeaconScanner bleLocationService;
    ReturnedResultType sortColumn = null;
    String sortOrder = null;
    ReturnedResultType returnedResultType = ReturnedResultType.MAC;
    String targetWidgetId = null;

    /**
     * The scanner calls this after each scan. It first refreshes the target widget and then fires
     * the tag's action.
     */
    class BLELocationListener implements ServiceResultListener{

        /**
         * Nothing happens unless gn:targetWidgetId was set. With no scan yet, the target still
         * receives an empty DtRows.
         */
        private void setTargetWidget(){
            if(targetWidgetId != null){
                DtRows tempRows = new DtRows();
                if(fingerPrint != null){
                    for (DeviceInfo device : (List<DeviceInfo>) fingerPrint){
                        DtRow tempRow = new DtRow();
                        // These lower-case keys differ from the upper-case single column that
                        // getData emits, and this table has no distance column.
                        tempRow.put("mac", new DtIBeacon(device.beacon.getAddress().toLowerCase()));
                        tempRow.put("uuid", new DtText(device.beacon.getUuid().toLowerCase()));
                        tempRow.put("major", new DtText(Integer.toString(device.beacon.getMajor())));
                        tempRow.put("minor", new DtText(Integer.toString(device.beacon.getMinor())));
                        tempRow.put("txPower", new DtText(Integer.toString(device.beacon.getTxPower())));
                        tempRow.put("rssi", new DtText(Integer.toString(device.beacon.getRssi())));

                        tempRows.getRows().add(tempRow);
                    }
                }
                View targetWidget = ViewUtils2.findViewAny(GnIBeacon.this, targetWidgetId);
                // Only a GnListView target is filled, and a view of any other type is left
                // untouched.
                if(targetWidget != null && targetWidget instanceof GnListView){
                    ((GnListView)targetWidget).setData(tempRows);
                }
            }
        }


        @Override
        public void onServiceResult(ServiceResult result) {
            // The fresh list replaces any sorted order that getData stored, until getData sorts it
            // again.
            fingerPrint = ((DeviceList)result.getPayload());

            setTargetWidget();

            if(globalEvent != null){
                // The action runs only when both an ActionRunner was supplied and the tag has the
                // gn:act_setOnBLE key.
                if(StringHelper.hasMapKey("gn:act_setOnBLE", GnIBeacon.this.getTag())){
                    Action2 actionBlock = new Action2("gn:act_setOnBLE", null);
                    // Any exception from the action is caught and dropped, so the scan callback
                    // always returns normally.
                    try {
                        globalEvent.resolveAction(actionBlock, GnIBeacon.this);
                    } catch (Exception e) {
                    }
                }
            }
        }

    }

    /**
     * This layout-inflation constructor leaves orientation at 0.
     */
    public GnIBeacon(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        createView();
    }

    public GnIBeacon(Context context,  int orientation) {
        super(context);

        this.context = context;
        this.orientation = orientation;

        createView();
    }

    /**
     * Both constructors call this, so the scanner exists and has one listener before any gn:
     * method or lifecycle call. Scanning does not begin until setupWidget calls start().
     */
    private void createView(){
        bleLocationService = new BeaconScanner(context, "obrolioLauncher");
        bleLocationService.setContinuousMode(true);
        bleLocationService.addResultListener(new BLELocationListener());
    }

    /**
     * Appends the device to the list for its key and creates that list on first use. Devices with
     * equal keys keep their scan order.
     */
    private static <K> void addToGroup(TreeMap<K, List<DeviceInfo>> organizer, K key, DeviceInfo device) {
        List<DeviceInfo> devices = organizer.get(key);
        if (devices == null) {
            devices = new ArrayList<>();
            organizer.put(key, devices);
        }
        devices.add(device);
    }

    /**
     * Concatenates the groups in ascending key order, which is the order TreeMap.values() gives.
     */
    private static List<DeviceInfo> flattenGroups(TreeMap<?, List<DeviceInfo>> organizer) {
        List<DeviceInfo> devices = new ArrayList<>();
        for (List<DeviceInfo> group : organizer.values()) {
            devices.addAll(group);
        }
        return devices;
    }

    @Override
    public boolean setData(GnValue value) {
        return false;
    }

    @Override
    public boolean addData(GnValue value) {
        return false;
    }

    @Override
    public GnValue getData() {
        DtRow val = new DtRow();
        DtRows rows = new DtRows();
        if(fingerPrint != null) {
            // Sorting happens only when both gn:sortColumn and gn:sortOrder were set.
            if (sortColumn != null && sortOrder != null) {
                DeviceList sortThis = new DeviceList();
                switch (sortColumn) {
                    case MAC:
                        // Keying by the lower-cased address keeps one device per address: a later
                        // duplicate overwrites the earlier one and so drops it from the sorted
                        // list.
                        TreeMap<String, DeviceInfo> macOrganizer = new TreeMap<>();
                        for (DeviceInfo device : (List<DeviceInfo>) fingerPrint) {
                            macOrganizer.put(device.beacon.getAddress().toLowerCase(), device);
                        }
                        if (sortOrder != null) {
                            // Only asc/regular and desc/reverse are recognised. Any other order
                            // leaves sortThis empty, so fingerPrint keeps its scan order.
                            if (sortOrder.equals("asc") || sortOrder.equals("regular")) {
                                for (DeviceInfo device : macOrganizer.values()) {
                                    sortThis.add(device);
                                }
                            } else if (sortOrder.equals("desc") || sortOrder.equals("reverse")) {
                                for (DeviceInfo device : macOrganizer.values()) {
                                    sortThis.add(device);
                                }
                                // A descending order is the ascending list reversed, so ties also
                                // flip. For example, RSSI values -70(a), -60(b), -70(c) ascend as
                                // a, c, b and descend as b, c, a.
                                Collections.reverse(sortThis);
                            }
                        }
                        break;
                    case UUID:
                        // UUIDs are grouped as returned, not lower-cased, so TreeMap's
                        // case-sensitive string order applies.
                        TreeMap<String, List<DeviceInfo>> uuidOrganizer = new TreeMap<>();
                        for (DeviceInfo device : (List<DeviceInfo>) fingerPrint) {
                            addToGroup(uuidOrganizer, device.beacon.getUuid(), device);
                        }
                        if (sortOrder != null) {
                            if (sortOrder.equals("asc") || sortOrder.equals("regular")) {
                                for (DeviceInfo device : flattenGroups(uuidOrganizer)) {
                                    sortThis.add(device);
                                }
                            } else if (sortOrder.equals("desc") || sortOrder.equals("reverse")) {
                                for (DeviceInfo device : flattenGroups(uuidOrganizer)) {
                                    sortThis.add(device);
                                }
                                Collections.reverse(sortThis);
                            }
                        }
                        break;
                    case MAJOR:
                        TreeMap<Integer, List<DeviceInfo>> majorOrganizer = new TreeMap<>();
                        for (DeviceInfo device : (List<DeviceInfo>) fingerPrint) {
                            addToGroup(majorOrganizer, device.beacon.getMajor(), device);
                        }
                        if (sortOrder != null) {
                            if (sortOrder.equals("asc") || sortOrder.equals("regular")) {
                                for (DeviceInfo device : flattenGroups(majorOrganizer)) {
                                    sortThis.add(device);
                                }
                            } else if (sortOrder.equals("desc") || sortOrder.equals("reverse")) {
                                for (DeviceInfo device : flattenGroups(majorOrganizer)) {
                                    sortThis.add(device);
                                }
                                Collections.reverse(sortThis);
                            }
                        }
                        break;
                    case MINOR:
                        TreeMap<Integer, List<DeviceInfo>> minorOrganizer = new TreeMap<>();
                        for (DeviceInfo device : (List<DeviceInfo>) fingerPrint) {
                            addToGroup(minorOrganizer, device.beacon.getMinor(), device);
                        }
                        if (sortOrder != null) {
                            if (sortOrder.equals("asc") || sortOrder.equals("regular")) {
                                for (DeviceInfo device : flattenGroups(minorOrganizer)) {
                                    sortThis.add(device);
                                }
                            } else if (sortOrder.equals("desc") || sortOrder.equals("reverse")) {
                                for (DeviceInfo device : flattenGroups(minorOrganizer)) {
                                    sortThis.add(device);
                                }
                                Collections.reverse(sortThis);
                            }
                        }
                        break;
                    case TX_POWER:
                        TreeMap<Integer, List<DeviceInfo>> txOrganizer = new TreeMap<>();
                        for (DeviceInfo device : (List<DeviceInfo>) fingerPrint) {
                            addToGroup(txOrganizer, device.beacon.getTxPower(), device);
                        }
                        if (sortOrder != null) {
                            if (sortOrder.equals("asc") || sortOrder.equals("regular")) {
                                for (DeviceInfo device : flattenGroups(txOrganizer)) {
                                    sortThis.add(device);
                                }
                            } else if (sortOrder.equals("desc") || sortOrder.equals("reverse")) {
                                for (DeviceInfo device : flattenGroups(txOrganizer)) {
                                    sortThis.add(device);
                                }
                                Collections.reverse(sortThis);
                            }
                        }
                        break;
                    case RSSI:
                        TreeMap<Integer, List<DeviceInfo>> rssiOrganizer = new TreeMap<>();
                        for (DeviceInfo device : (List<DeviceInfo>) fingerPrint) {
                            addToGroup(rssiOrganizer, device.beacon.getRssi(), device);
                        }
                        if (sortOrder != null) {
                            if (sortOrder.equals("asc") || sortOrder.equals("regular")) {
                                for (DeviceInfo device : flattenGroups(rssiOrganizer)) {
                                    sortThis.add(device);
                                }
                            } else if (sortOrder.equals("desc") || sortOrder.equals("reverse")) {
                                for (DeviceInfo device : flattenGroups(rssiOrganizer)) {
                                    sortThis.add(device);
                                }
                                Collections.reverse(sortThis);
                            }
                        }
                        break;
                    case DISTANCE:
                        // Distances are compared as Double keys, although distance is never one of
                        // the emitted row values.
                        TreeMap<Double, List<DeviceInfo>> distanceOrganizer = new TreeMap<>();
                        for (DeviceInfo device : (List<DeviceInfo>) fingerPrint) {
                            addToGroup(distanceOrganizer, device.beacon.getDistance(), device);
                        }
                        if (sortOrder != null) {
                            if (sortOrder.equals("asc") || sortOrder.equals("regular")) {
                                for (DeviceInfo device : flattenGroups(distanceOrganizer)) {
                                    sortThis.add(device);
                                }
                            } else if (sortOrder.equals("desc") || sortOrder.equals("reverse")) {
                                for (DeviceInfo device : flattenGroups(distanceOrganizer)) {
                                    sortThis.add(device);
                                }
                                Collections.reverse(sortThis);
                            }
                        }
                        break;
                }
                // When a recognised sort order produced it, the sorted list replaces fingerPrint, so
                // the next target update and getData see this order until a new scan arrives.
                if (!sortThis.isEmpty()) {
                    fingerPrint = sortThis;
                }
            }
            // Each device gets a new DtRow holding only the field chosen by returnedResultType,
            // wrapped as DtIBeacon.
            for (DeviceInfo device : (List<DeviceInfo>) fingerPrint) {
                val = new DtRow();
                switch(returnedResultType){
                    case MAC:
                        val.put("MAC", new DtIBeacon(device.beacon.getAddress().toLowerCase()));
                        break;
                    case UUID:
                        val.put("UUID", new DtIBeacon(device.beacon.getUuid()));
                        break;
                    case MAJOR:
                        val.put("MAJOR", new DtIBeacon(Integer.toString(device.beacon.getMajor())));
                        break;
                    case MINOR:
                        val.put("MINOR", new DtIBeacon(Integer.toString(device.beacon.getMinor())));
                        break;
                    case TX_POWER:
                        val.put("TX_POWER", new DtIBeacon(Integer.toString(device.beacon.getTxPower())));
                        break;
                    case RSSI:
                        val.put("RSSI", new DtIBeacon(Integer.toString(device.beacon.getRssi())));
                        break;
                    // DISTANCE reaches this branch, so each device then gives an empty row.
                    default:
                        break;
                }
                rows.addRow(val);
            }
        }

        // This trims from the end. For example, with returnedResult 3 and five devices, the first
        // three rows in the current order stay. Trimming runs before the empty-scan row is added,
        // so even a limit of 0 returns that one row.
        while(rows.getRows().size() > returnedResult){
            rows.getRows().remove(rows.getRows().size() - 1);
        }

        // One row per device, matching getDataType's ROWS; with no device found a single empty row.
        if(fingerPrint == null || fingerPrint.isEmpty()) {
            rows.addRow(val);
        }

        AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "getData() (id: "+StringHelper.getMapValueTrimmed("android:id", this.getTag()) + ", type: " + rows.getDataType() + "): " + "" + rows.toString());

        return rows;
    }

    @Override
    public DataType getDataType() {
        // The type is fixed, whether or not any scan has arrived.
        return DataType.ROWS;
    }

    @Override
    public void onAllMethodsInvoked(View instance) {

    }

    @Override
    public void onSetTagComplete(Object obj) {

    }

    @Override
    public void setupWidget() {
        // The scan starts first, and a short toast is then shown if Bluetooth LE is unavailable.
        if(bleLocationService != null) {
            bleLocationService.start();

            if(!bleLocationService.isBluetoothAvailable()){
                try{
                    // The toast is shown only when the context is an Activity that is not
                    // destroyed. Any exception from it is printed and ignored.
                    if (context != null && context instanceof Activity && !((Activity) context).isDestroyed())
                        ToastManager.show(context, "()", "bluetooth LE is not active!", Toast.LENGTH_SHORT);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void removeWidget() {
        // Stopping and resetting the scanner here pairs with the start in setupWidget.
        if(bleLocationService != null) {
            bleLocationService.stop();
            bleLocationService.reset();
        }
    }

    @Override
    public void backLoad() {

    }

    @Override
    public void setGlobalEventHandlerReference(ActionRunner actionResolver) {
        // Without this reference, scan results never fire gn:act_setOnBLE.
        globalEvent = actionResolver;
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
        // Numeric arguments go through Long.parseLong, so a non-number throws
        // NumberFormatException. The enum options throw IllegalArgumentException for unknown
        // names. An unrecognised method returns false.
        switch(method){
            case "gn:scanDuration":
                bleLocationService.setScanDuration(Long.parseLong(args));
                return true;
            case "gn:scanTimeout":
                bleLocationService.setScanTimeout(Long.parseLong(args));
                return true;
            case "gn:maxDistance":
                bleLocationService.setMaxDistance(Long.parseLong(args));
                return true;
            case "gn:returnedResult":
                returnedResult = Long.parseLong(args);
                return true;
            case "gn:returnedResultType":
                // The argument is not upper-cased here, so mixed-case names like rssi fail.
                returnedResultType = ReturnedResultType.valueOf(args);
                return true;
            case "gn:targetWidgetId":
                targetWidgetId = args;
                return true;
            case "gn:sortColumn":
                // Upper-casing lets rssi or tx_power select RSSI or TX_POWER.
                sortColumn = ReturnedResultType.valueOf(args.toUpperCase());
                return true;
            case "gn:sortOrder":
                sortOrder = args;
                return true;
        }
        return false;
    }
}
