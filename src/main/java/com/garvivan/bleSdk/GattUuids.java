package com.garvivan.bleSdk;

import java.util.UUID;

public final class GattUuids {
    public static String SERVICE_UUID = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    public static String WRITE_UUID = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    public static String NOTIFY_UUID = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    public static UUID NOTIFY_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // results are not kept
    static {
        UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
        UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
        UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    }
}
