/*
 * Narrows a table of stored radio fingerprints to the one row that best matches the scan text in
 * an edit field, with one filter each for BLE, Bluetooth, GSM cells and Wi-Fi. Each filter reads
 * the column name from the view's tag, parses every row's stored text in that column into the
 * matching scan list, scores it against the field's parsed text with the matching distance
 * function and keeps the lowest score. The table's own list is then cleared and refilled in place,
 * so the caller's DtRows ends with zero or one row and is also returned.
 */
package app.util2;

import android.view.View;

import beacon.BeaconScanner;
import beacon.DeviceInfo;
import beacon.DeviceList;
import app.location.bluetooth.BluetoothLocationService;
import app.location.bluetooth.ScanEntry;
import app.location.bluetooth.ScanResultList;
import app.log.AppLogger;
import ocid.CellList;
import ocid.CellRecord;
import ocid.OcidLocationService;
import app.wifilocation.AccessPoint;
import app.wifilocation.ApScanList;
import app.wifilocation.WifiLocationService;

import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.GnEditText;

public abstract class SignalRowFilter {

    /**
     * Tag passed to AppLogger when a stored fingerprint line fails to parse.
     */
    private static String logTag="SignalRowFilter";

    /**
     * Names the four signal kinds that the four filters below handle.
     */
    public enum SignalType {
        WIFI,
        BT,
        GSM,
        BLE
    }

    public static DtRows filterBleRows(View editText, DtRows rows){
        // Column holding the stored fingerprint, read from the "gn:data_field" entry of the view's
        // tag through StringHelper.
        String col = StringHelper.getMapValueTrimmed("gn:data_field", editText.getTag());
        // Starting at Integer.MAX_VALUE means any lower score wins; a row scoring exactly
        // MAX_VALUE is never chosen.
        int bestCandidate = Integer.MAX_VALUE;
        DtRow bestCandidateRow = null;
        for (DtRow row:rows.getRows()){
            // Only a row that contains the column with a non-null value there is scored; other
            // rows are skipped without a score.
            for (String key:row.keySet()){
                if (key.equals(col)){
                    DeviceList candidate=new DeviceList();
                    GnValue v = row.get(key);
                    if (v!=null){
                        // Stored text holds one device per line as name;mac;rssi;txPower, e.g.
                        // "tag1;aa:bb;-70;-59" gives rssi -70 and txPower -59; fields past the
                        // fourth are ignored.
                        for (String pack:v.getValue(DtText.class).getText().split("\n")) {
                            try {
                                String[] parts=pack.split(";");
                                // Lines with fewer than four fields are skipped silently. Number
                                // parse failures are logged and the line is skipped. A row whose
                                // lines all fail is still scored, with an empty list.
                                if (parts.length>3){
                                    String name=parts[0];
                                    String mac=parts[1];
                                    int rssi=Integer.parseInt(parts[2]);
                                    int txPower=Integer.parseInt(parts[3]);
                                    DeviceInfo data = new DeviceInfo();
                                    data.name=name;
                                    data.address=mac;
                                    data.rssi=rssi;
                                    data.txPower=txPower;
                                    candidate.add(data);
                                }
                            } catch (Exception ex) {
                                AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag,"NOT VALID BLE FINGERPRINT!");
                                ex.printStackTrace();
                            }
                        }
                        // The view must be a GnEditText or the cast throws; its text is parsed
                        // again for every scored row.
                        int sum=BeaconScanner.distance(candidate,BeaconScanner.parseDevices(((GnEditText) editText).getText()));
                        if (sum<bestCandidate){
                            bestCandidate=sum;
                            bestCandidateRow=row;
                        }
                        // The row has been scored, so its remaining keys are not examined.
                        break;
                    }
                }
            }
        }
        // bestCandidateRow is held before the clear, so it survives being removed from the list
        // and is added back as the only row.
        rows.getRows().clear();
        if (bestCandidateRow!=null){
            rows.getRows().add(bestCandidateRow);
        }
        return rows;
    }

    public static DtRows filterBtRows(View editText, DtRows rows){
        // Same column lookup and scoring as the BLE filter, with scan entries compared by
        // BluetoothLocationService.sumRssiDifference.
        String col = StringHelper.getMapValueTrimmed("gn:data_field", editText.getTag());
        int bestCandidate = Integer.MAX_VALUE;
        DtRow bestCandidateRow = null;
        for (DtRow row:rows.getRows()){
            for (String key:row.keySet()){
                if (key.equals(col)){
                    ScanResultList candidate=new ScanResultList();
                    GnValue v = row.get(key);
                    if (v!=null){
                        for (String pack:v.getValue(DtText.class).getText().split("\n")) {
                            try {
                                String[] parts=pack.split(";");
                                // Lines read name;mac;rssi and need three or more fields, so
                                // "hdr;aa:bb;-55" yields rssi -55. Short lines are skipped and
                                // number errors are logged, as in the BLE filter.
                                if (parts.length>2){
                                    String name=parts[0];
                                    String mac=parts[1];
                                    int rssi=Integer.parseInt(parts[2]);
                                    ScanEntry data = new ScanEntry();
                                    data.name=name;
                                    data.address=mac;
                                    data.rssi=rssi;
                                    candidate.add(data);
                                }
                            } catch (Exception ex) {
                                AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag,"NOT VALID BT FINGERPRINT!");
                                ex.printStackTrace();
                            }
                        }
                        // The comparison is strict, so among equal scores the first row in table
                        // order is kept.
                        int sum=BluetoothLocationService.sumRssiDifference(candidate,BluetoothLocationService.parseResults(((GnEditText) editText).getText()));
                        if (sum<bestCandidate){
                            bestCandidate=sum;
                            bestCandidateRow=row;
                        }
                        break;
                    }
                }
            }
        }
        // Reduce the table in place to the winning row, or to nothing when no row was scored.
        rows.getRows().clear();
        if (bestCandidateRow!=null){
            rows.getRows().add(bestCandidateRow);
        }
        return rows;
    }

    public static DtRows filterGsmRows(View editText, DtRows rows){
        // Same scheme again, for cell records compared by OcidLocationService.cellDistance.
        String col = StringHelper.getMapValueTrimmed("gn:data_field", editText.getTag());
        int bestCandidate = Integer.MAX_VALUE;
        DtRow bestCandidateRow = null;
        for (DtRow row:rows.getRows()){
            for (String key:row.keySet()){
                if (key.equals(col)){
                    CellList candidate=new CellList();
                    GnValue v = row.get(key);
                    if (v!=null){
                        for (String pack:v.getValue(DtText.class).getText().split("\n")) {
                            try {
                                String[] parts=pack.split(";");
                                // Lines read cid;lac;signal with all three parsed as integers,
                                // e.g. "101;7;-85" gives cell 101, area 7 and signal -85; a
                                // non-numeric id makes the line fail and be logged.
                                if (parts.length>2){
                                    int cid=Integer.parseInt(parts[0]);
                                    int lac=Integer.parseInt(parts[1]);
                                    int rssi=Integer.parseInt(parts[2]);
                                    CellRecord data = new CellRecord();
                                    data.cellId=cid;
                                    data.lac=lac;
                                    data.signal=rssi;
                                    candidate.add(data);
                                }
                            } catch (Exception ex) {
                                AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag,"NOT VALID GSM FINGERPRINT!");
                                ex.printStackTrace();
                            }
                        }
                        // The cells in the field are parsed by OcidLocationService.parseCells once
                        // per scored row.
                        int sum= OcidLocationService.cellDistance(candidate, OcidLocationService.parseCells(((GnEditText) editText).getText()));
                        if (sum<bestCandidate){
                            bestCandidate=sum;
                            bestCandidateRow=row;
                        }
                        break;
                    }
                }
            }
        }
        // As with the other filters, the list ends with at most one row.
        rows.getRows().clear();
        if (bestCandidateRow!=null){
            rows.getRows().add(bestCandidateRow);
        }
        return rows;
    }

    public static DtRows filterWifiRows(View editText, DtRows rows){
        // Same scheme once more, for access points compared by
        // WifiLocationService.totalSignalDifference.
        String col = StringHelper.getMapValueTrimmed("gn:data_field", editText.getTag());
        int bestCandidate = Integer.MAX_VALUE;
        DtRow bestCandidateRow = null;
        for (DtRow row:rows.getRows()){
            for (String key:row.keySet()){
                if (key.equals(col)){
                    ApScanList candidate=new ApScanList();
                    GnValue v = row.get(key);
                    if (v!=null){
                        for (String pack:v.getValue(DtText.class).getText().split("\n")) {
                            try {
                                String[] parts=pack.split(";");
                                // Lines read ssid;bssid;level, so "net;aa:bb;-60" gives ssid net
                                // and level -60; only the level must be numeric.
                                if (parts.length>2){
                                    String ssid=parts[0];
                                    String bssid=parts[1];
                                    int rssi=Integer.parseInt(parts[2]);
                                    AccessPoint data = new AccessPoint();
                                    data.ssid=ssid;
                                    data.bssid=bssid;
                                    data.level=rssi;
                                    candidate.add(data);
                                }
                            } catch (Exception ex) {
                                AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag,"NOT VALID WIFI FINGERPRINT!");
                                ex.printStackTrace();
                            }
                        }
                        // The stored list is scored against the access points parsed from the
                        // field's text, and the smallest sum is kept.
                        int sum=WifiLocationService.totalSignalDifference(candidate,WifiLocationService.parseAccessPoints(((GnEditText) editText).getText()));
                        if (sum<bestCandidate){
                            bestCandidate=sum;
                            bestCandidateRow=row;
                        }
                        break;
                    }
                }
            }
        }
        // Clearing the shared list removes every other row from the caller's table as well.
        rows.getRows().clear();
        if (bestCandidateRow!=null){
            rows.getRows().add(bestCandidateRow);
        }
        return rows;
    }
}
