/*
 * Receives each matching scan result, and the end of a scan, from TPScanner.
 */
package com.garvivan.bleSdk;

import android.bluetooth.BluetoothDevice;

public interface TPScannerCallback {

	void onReceiveScanDevice(BluetoothDevice device, final int rssi, byte[] scanRecord);

	void onScanDeviceStopped();

}
