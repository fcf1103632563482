/*
 * Declares the results a client receives for connection, device setup, card search, APDU exchange,
 * device update progress and device authentication, each as a boolean flag, a value object or raw
 * bytes.
 */
package com.garvivan.bleSdk;

public interface TPSDeviceManagerCallback {
    void onReceiveConnectBtDevice(boolean ret);
    void onReceiveDisConnectDevice(boolean ret);
    void onReceiveConnectionStatus(boolean ret);
    void onReceiveInitCiphy(boolean ret);
    void onReceiveSetDeviceInitInfo(BleDeviceInitInfo ret);
    void onReceiveGetDeviceVisualInfo(BleDeviceVisualInfo ret);
    void onReceiveRfmSearchCard(boolean ret, byte []atr, byte []uid);
    void onReceiveRfmSentApduCmd(byte []ret);
    void onReceiveRfmClose(boolean ret);
    void onReceiveDeviceUpdateProgress(float progress);
    void onReceiveDeviceUpdate(boolean result);
    void onReceiveDeviceAuth(byte[]data);
}
