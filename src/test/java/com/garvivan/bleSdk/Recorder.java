/*
 * Records each callback the SDK makes through TPSDeviceManagerCallback into fields a test reads
 * afterwards: each result overwrites its own field, so null means that callback has not come yet,
 * while APDU answers and update progress pile up in lists in arrival order.
 */
package com.garvivan.bleSdk;

import java.util.ArrayList;
import java.util.List;

/** Keeps what the library hands to the app. */
class Recorder implements TPSDeviceManagerCallback {
    /**
     * Boxed, so null tells "not called" apart from false, and volatile, so a test thread sees
     * values written by another thread.
     */
    volatile Boolean connected, disconnected, linkStatus, initCiphy, rfClosed, updated;
    BleDeviceInitInfo initInfo;
    BleDeviceVisualInfo visualInfo;
    Boolean searchOk;
    byte[] atr, uid, deviceAuth;
    /**
     * Kept apart from deviceAuth, so a call that passed null data still shows up.
     */
    boolean deviceAuthCalled;
    final List<byte[]> apdu = new ArrayList<>();
    final List<Float> progress = new ArrayList<>();

    /**
     * The answer from the latest APDU callback, or null before any has come.
     */
    byte[] lastApdu() {
        return apdu.isEmpty() ? null : apdu.get(apdu.size() - 1);
    }

    public void onReceiveConnectBtDevice(boolean ret) { connected = ret; }
    public void onReceiveDisConnectDevice(boolean ret) { disconnected = ret; }
    public void onReceiveConnectionStatus(boolean ret) { linkStatus = ret; }
    public void onReceiveInitCiphy(boolean ret) { initCiphy = ret; }
    public void onReceiveSetDeviceInitInfo(BleDeviceInitInfo ret) { initInfo = ret; }
    public void onReceiveGetDeviceVisualInfo(BleDeviceVisualInfo ret) { visualInfo = ret; }
    public void onReceiveRfmSearchCard(boolean ret, byte[] atr, byte[] uid) { searchOk = ret; this.atr = atr; this.uid = uid; }
    public void onReceiveRfmSentApduCmd(byte[] ret) { apdu.add(ret); }
    public void onReceiveRfmClose(boolean ret) { rfClosed = ret; }
    public void onReceiveDeviceUpdateProgress(float p) { progress.add(p); }
    public void onReceiveDeviceUpdate(boolean result) { updated = result; }
    public void onReceiveDeviceAuth(byte[] data) { deviceAuthCalled = true; deviceAuth = data; }
}
