package com.obrolio.android.btlocationservice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.location.bluetooth.ScanEntry;
import app.location.bluetooth.ScanResultList;

/**
 * Collects the devices a classic Bluetooth discovery finds and hands them over when the discovery
 * finishes; the next discovery starts with an empty list.
 */
public abstract class BTBroadcastReceiver extends BroadcastReceiver {

    private ScanResultList found = new ScanResultList();

    public IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                ScanEntry entry = new ScanEntry();
                entry.address = device.getAddress();
                entry.name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                entry.rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                found.add(entry);
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
            ScanResultList result = found;
            found = new ScanResultList();
            onDiscoveryFinished(result);
        }
    }

    protected abstract void onDiscoveryFinished(ScanResultList scanResults);
}
