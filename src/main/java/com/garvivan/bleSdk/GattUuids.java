/*
 * UUIDs of one GATT service, its write and notify characteristics, and the standard 0x2902 client
 * configuration descriptor for notifications.
 */
package com.garvivan.bleSdk;

import java.util.UUID;

public final class GattUuids {
    public static String SERVICE_UUID = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    public static String WRITE_UUID = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    public static String NOTIFY_UUID = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    public static UUID NOTIFY_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
