/*
 * Gathers Bluetooth LE peripherals seen during a scan and hands them out as one result when the
 * scan ends. Each discovered device is parsed with IBeaconData.parse and added unless its address
 * is already listed or its estimated distance is not below the inherited maxDistance.
 * onScanFinished copies the list, clears it for the next scan and delivers the copy. The static
 * helpers compare two lists by RSSI or rebuild a list from text.
 */
package beacon;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import com.welie.blessed.BluetoothPeripheral;

import java.util.ArrayList;

import app.ble.BleLocationService;
import app.service.ServiceResult;

public class BeaconScanner extends BleLocationService {

  private DeviceList devices;

  public BeaconScanner(Context context, String taskName) {
    super(context, taskName);
    devices = new DeviceList();
  }

  /**
   * Adds |rssi0 - rssi1| for every pair of entries with equal addresses, and an address found in
   * only one list adds nothing. Example: {A:-60, B:-70} against {A:-65} gives 5.
   */
  public static int distance(DeviceList devices0, DeviceList devices1) {
    int distance = 0;
    boolean hasDistance = false;
    for (DeviceInfo device0 : (Iterable<DeviceInfo>) devices0) {
      for (DeviceInfo device1 : (Iterable<DeviceInfo>) devices1) {
        if (device0.address.equals(device1.address)) {
          distance += Math.abs(device0.rssi - device1.rssi);
          hasDistance = true;
        }
      }
    }

    // If no address is shared, the result is Integer.MAX_VALUE rather than 0, because 0 would read
    // as a perfect match.
    if (hasDistance) {
      return distance;
    } else {
      return Integer.MAX_VALUE;
    }
  }

  /**
   * Expects newline-separated lines of the form name;address;rssi;txPower, for example
   * tag;AA:BB;-60;-59.
   */
  public static DeviceList parseDevices(String line) {
    DeviceList devices = new DeviceList();
    String lines[] = line.split("\n");
    // A short or non-numeric line stops parsing at that line: the error is logged and the devices
    // read before it are returned.
    try {
      for (String deviceLine : lines) {
        String data[] = deviceLine.split(";");
        String name = data[0];
        String address = data[1];
        int rssi = Integer.parseInt(data[2]);
        int txPower = Integer.parseInt(data[3]);

        DeviceInfo info = new DeviceInfo();
        info.name = name;
        info.address = address;
        info.rssi = rssi;
        info.txPower = txPower;

        devices.add(info);
      }
    } catch (Exception e) {
      Log.e("BLELocationService", e.getMessage(), e);
    }

    return devices;
  }

  private boolean containsAddress(String address) {
    if (devices.size() != 0) {
      for (DeviceInfo info : (Iterable<DeviceInfo>) devices) {
        if (info.address.equals(address)) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public void onScanFinished() {
    DeviceList resultList = new DeviceList();
    resultList.addAll(new ArrayList<DeviceInfo>(devices));
    devices.clear();

    deliverResult(new ServiceResult(resultList));
  }

  /**
   * Adds a discovered beacon within range to the device list unless its address is already listed.
   */
  @Override
  public void onPeripheralDiscovered(BluetoothPeripheral peripheral, ScanResult result) {
    String deviceAddress = peripheral.getAddress();

    // The first advertisement for an address in a scan wins, and later ones are not parsed even if
    // they carry a newer RSSI.
    if (!containsAddress(deviceAddress)) {
      IBeaconData beaconData = IBeaconData.parse(result.getScanRecord().getBytes(), result.getRssi(), deviceAddress);
      // Placeholder beacons always have distance -1, so they pass whenever maxDistance is above
      // -1.
      if (beaconData != null && beaconData.getDistance() < maxDistance) {

        DeviceInfo device = new DeviceInfo();
        device.name = peripheral.getName() == null ? "" : peripheral.getName();
        device.address = peripheral.getAddress();
        // Signal values come from the parsed beacon, so a placeholder beacon stores rssi 0 and
        // txPower -55.
        device.rssi = beaconData.getRssi();
        device.txPower = beaconData.getTxPower();
        device.beacon = beaconData;

        devices.add(device);
      }
    }
  }

}
