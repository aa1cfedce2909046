package com.welie.blessed;

import android.bluetooth.BluetoothDevice;

/**
 * Stand-in for the BLESSED library's BluetoothPeripheral (com.github.weliem:blessed-android, not
 * served here): a discovered BLE device with its address and name.
 */
public class BluetoothPeripheral {

    private final BluetoothDevice device;

    BluetoothPeripheral(BluetoothDevice device) {
        this.device = device;
    }

    public String getAddress() {
        return device.getAddress();
    }

    /**
     * Null when the device has no name or the name can't be read.
     */
    public String getName() {
        try {
            return device.getName();
        } catch (SecurityException e) {
            return null;
        }
    }
}
