/*
 * Static helpers for the frame code: byte arrays to lowercase hex and back, one byte of an int,
 * and an XOR check byte.
 */
package com.garvivan.bleSdk;

public final class HexAscByteUtil {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    // 字节数组转十六进制字符串（小写）
    public static String byteArr2HexStr(byte[] data) {
        if (data == null) return "";
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The & 0x0F drops sign extension: for (byte) 0xAB, b >> 4 is -6, masked to 0xA,
            // giving "ab".
            sb.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }

    // 十六进制字符串转字节数组
    public static byte[] hexStr2ByteArr(String hexStr) {
        // An odd-length string's last character is ignored.
        byte[] data = new byte[hexStr.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hexStr.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    // 取大端序int的第index个字节（0为最高字节）
    public static byte getByteFromInt(int value, int index) {
        // Example: value 0x12345678 with index 1 shifts by 16 and keeps 0x34.
        return (byte) (value >> (8 * (3 - index)));
    }

    // 异或校验：data[from]..data[to]（含两端）
    public static byte getBCC(byte[] data, int from, int to) {
        byte bcc = 0;
        for (int i = from; i <= to; i++) {
            bcc ^= data[i];
        }
        return bcc;
    }
}
