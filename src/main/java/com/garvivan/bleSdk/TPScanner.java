/*
 * Runs a Bluetooth LE scan through BluetoothAdapter.startLeScan and forwards to TPScannerCallback
 * only advertisements that carry both a manufacturer-data marker and a fixed 17-byte pattern. A
 * timed start posts stopRunnable to the handler; stopScan cancels that pending stop, ends the scan
 * and reports onScanDeviceStopped. The shared scanning flag makes repeated starts no-ops and
 * limits stop reports to once per started scan.
 */
package com.garvivan.bleSdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

public class TPScanner {
    private TPScannerCallback callback;
    private BluetoothAdapter bluetoothAdapter;
    private boolean scanning;

    public TPScanner(Context context, TPScannerCallback callback) {
        BluetoothManager bleManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bleManager.getAdapter();
        this.callback = callback;

        // Without an adapter the object is still built, and the toast and printed exception are
        // the only signs. Every later start then returns false.
        if (bluetoothAdapter == null) {
            try {
                Toast.makeText(context, "设备不支持蓝牙!", Toast.LENGTH_LONG).show();
                throw new Exception("设备不支持蓝牙!");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        stopRunnable = new Runnable() {
            public void run() {
                stopScan();
            }
        };
    }

    /**
     * 开始蓝牙扫描
     * 每次扫描到符合条件的设备会调用到回调TPScannerCallback接口中的onReceiveScanDevice方法
     *
     * @return 是否成功启动扫描
     */
    public boolean startScan() {
        return startScanInternal(0, false);
    }


    /**
     * Created in the constructor and reused, so removeCallbacks in stopScan finds the same
     * instance that a timed start posted.
     */
    private Runnable stopRunnable;

    /**
     * 开始蓝牙扫描，可指定扫描时长，超过指定时长将自动停止(并且会调用结束的回调)
     * 每次扫描到符合条件的设备会调用到回调TPScannerCallback接口中的onReceiveScanDevice方法
     *
     * @param timeout 扫描时长，单位毫秒
     * @return 是否成功启动扫描
     */
    public boolean startScan(long timeout) {
        return startScanInternal(timeout, true);
    }


    private boolean startScanInternal(long timeout, boolean limited) {
        boolean success = true;
        if (bluetoothAdapter == null) {
            return false;   // no Bluetooth on this device
        }
        if (!scanning) {
            // The flag is set before the platform call and cleared if startLeScan fails, so a
            // failed start can be retried.
            scanning = true;
            success = bluetoothAdapter.startLeScan(leScanCallback);
            if (!success) {
                scanning = false;
                Log.e("BLE start scan Failed", "scan Failed");
            } else {
                if (limited) {
                    handler.postDelayed(stopRunnable, timeout);
                }
            }
        } else {
            Log.i("BLE is scanning", "status is scanning, don't need to startScan again");
        }
        return success;
    }

    /**
     * 停止蓝牙扫描，并会调用结束的回调  onScanDeviceStopped
     */
    public void stopScan() {
        // A manual stop removes the pending timeout first, so no second stop fires at the
        // deadline.
        handler.removeCallbacks(stopRunnable);

        if (!scanning) {
            return;
        }
        try {
            // The flag is cleared before stopLeScan, so a NullPointerException from that call
            // still leaves the scanner marked stopped.
            scanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
            if (callback == null) {
                return;
            }
            callback.onScanDeviceStopped();
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.e("Android L Bluetooth Bug: https://code.google.com/p/android/issues/detail?id=160503", "Can't stop scan, should stop bluetooth");
        }
    }

    /**
     * 返回蓝牙是否处于扫描状态
     *
     * @return 是否处于扫描状态
     */
    public boolean isScanning() {
        return scanning;
    }


    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, final byte[] scanRecord) {

            if (callback != null) {
                int i = 0;
                boolean hasTp = false;
                boolean hasMac = false;

                // Walks AD structures laid out as [length][type][data], where length counts the
                // type and data bytes. Example: length 2 at i=0 moves i to 3. A zero type ends the
                // walk.
                while (i + 1 < scanRecord.length) {
                    int len = scanRecord[i] & 0xFF;
                    byte type = scanRecord[i + 1];
                    if (type == 0) {
                        break;
                    }
                    switch (type) {
                        case (byte) 0xFF:
                            // In manufacturer-specific data, the two bytes after the two-byte
                            // company identifier must be 'T' and 'P'.
                            if (i + 5 < scanRecord.length && scanRecord[i + 4] == 'T' && scanRecord[i + 5] == 'P') {
                                hasTp = true;
                            }
                            break;
                        case 7:
                            // Only a type 7 structure with length 17 is compared, byte by byte,
                            // against filterPattern, starting just after its type byte. Any
                            // mismatch clears hasMac.
                            if (len == 17 && i + 2 + 17 <= scanRecord.length) {
                                hasMac = true;
                                for (int j = 0; j < 17; j++) {
                                    if (filterPattern[j] != scanRecord[i + 2 + j]) {
                                        hasMac = false;
                                        break;
                                    }
                                }
                            }
                            break;
                    }
                    i += len + 1;
                }
                // Both markers must appear in the same record, in either order.
                if (hasTp && hasMac) {
                    callback.onReceiveScanDevice(device, rssi, scanRecord);
                }
            }
        }
    };

    private final static byte[] filterPattern = new byte[]{(byte) 0x9E, (byte) 0xCA, (byte) 0xDC, 0x24, 0x0E, (byte) 0xE5,
            (byte) 0xA9, (byte) 0xE0, (byte) 0x93, (byte) 0xF3, (byte) 0xA3, (byte) 0xB5, 0x01, 0x00, 0x40, 0x6E, 0x00};

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the scanner, so the
     * timed stopScan runs there. Messages are never handled.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

        }
    };

}
