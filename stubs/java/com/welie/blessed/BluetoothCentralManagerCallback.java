package com.welie.blessed;

import android.bluetooth.le.ScanResult;

/**
 * Stand-in for the BLESSED library's (com.github.weliem:blessed-android, not served here)
 * BluetoothCentralManagerCallback, with only the callback the launcher overrides.
 */
public abstract class BluetoothCentralManagerCallback {

    public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {
    }
}
