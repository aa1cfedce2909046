package com.welie.blessed;

/**
 * Stand-in for the BLESSED library's BluetoothPeripheralCallback (com.github.weliem:blessed-android,
 * not served here). The launcher subclasses it without overriding anything.
 */
public abstract class BluetoothPeripheralCallback {
}
