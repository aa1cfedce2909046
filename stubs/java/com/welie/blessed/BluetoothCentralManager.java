package com.welie.blessed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;

/**
 * Stand-in for the BLESSED library's BluetoothCentralManager (com.github.weliem:blessed-android, not
 * served here), with the members the launcher calls: a BLE scan over the platform's
 * BluetoothLeScanner whose results reach the callback on the given handler.
 */
public class BluetoothCentralManager {

    private final BluetoothAdapter adapter;
    private final BluetoothCentralManagerCallback callback;
    private final Handler callbackHandler;
    private boolean scanning = false;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onDiscoveredPeripheral(new BluetoothPeripheral(result.getDevice()), result);
                }
            });
        }
    };

    public BluetoothCentralManager(Context context, BluetoothCentralManagerCallback callback, Handler callbackHandler) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
        this.callback = callback;
        this.callbackHandler = callbackHandler;
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public void scanForPeripherals() {
        BluetoothLeScanner scanner = isBluetoothEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner != null && !scanning) {
            scanner.startScan(scanCallback);
            scanning = true;
        }
    }

    public void stopScan() {
        BluetoothLeScanner scanner = isBluetoothEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner != null && scanning) {
            scanner.stopScan(scanCallback);
        }
        scanning = false;
    }
}
