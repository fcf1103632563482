package com.garvivan.bleSdk;

public final class Utils {
    // The advertising packet (31 bytes) is full with the flags, the TP manufacturer data and the 128-bit service UUID,
    // so the name goes in the scan response: 31 bytes, less 2 for the name's length and type.
    private static final int MAX_BT_NAME_LEN = 29;

    // 截取蓝牙名称：不超过长度上限，且不截断多字节UTF-8字符
    public static byte[] convertBtNameToValidUtf8Len(byte[] name) {
        int len = Math.min(name.length, MAX_BT_NAME_LEN);
        if (len < name.length) {
            while (len > 0 && (name[len] & 0xC0) == 0x80) {
                len--;   // name[len] is a continuation byte: cut before its character's first byte
            }
        }
        byte[] valid = new byte[len];
        System.arraycopy(name, 0, valid, 0, len);
        return valid;
    }
}
