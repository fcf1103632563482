/*
 * A plain stand-in for the TP BLE card reader and the card in its field: not the real device, only what lets the
 * library's own code run end to end under Robolectric's Bluetooth shadows. It advertises, accepts the GATT
 * connection, joins the written packets into frames, answers each reader command by its code and sends the answer
 * back as notifications. Its card answers SELECT, GET CHALLENGE, GET BALANCE, the DESFire authentication and the
 * reader authentication; other commands get 90 00.
 */
package tpreader;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class TpReader {
    static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final int FLASH_SIZE = 0x10000;

    public final BluetoothDevice device;
    private final BluetoothAdapter adapter;
    private final boolean hasTpService;
    private final SecureRandom random = new SecureRandom();

    /** false: the reader is out of reach and a connection fails */
    public boolean inRange = true;
    /** false: the reader takes every packet and answers none */
    public boolean answering = true;
    public boolean cardInField = true;
    /** a test's own raw APDU answer payload (what the reader returns in place of the card's answer), used once */
    public byte[] nextApduPayload;
    /** the last command its card received: LenH LenL body, decrypted */
    public byte[] lastCardCommand;
    /** the firmware image kept in its flash */
    public byte[] flash = new byte[0];
    /** how many write-flash frames it took */
    public int flashWrites;
    public boolean updated;

    public final byte[] atr = hex("3B8F8001804F0CA000000306030001000000006A");
    public final byte[] uid = hex("04A1B2C3");
    public final byte[] desfireKey = hex("1122334455667788");   // key 0 of the DESFire card
    public final byte[] readerAuthKey = hex("407269C2C00616003BC165B759A6D2B7");
    public long balance = 12345;
    private final String[] selectable = {"325041592E5359532E4444463031", "A000000333010101", "3F00"};
    private final Map<Integer, byte[]> info = new LinkedHashMap<>();

    private byte[] sessionKey;
    private byte[] rndB;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyChar;
    private ByteArrayOutputStream incoming;

    public TpReader(Context context, String address, boolean hasTpService) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        this.hasTpService = hasTpService;
        info.put(0x01, "TPR-100".getBytes(StandardCharsets.US_ASCII));
        info.put(0x02, new byte[]{0x12});
        info.put(0x03, "PN-2026".getBytes(StandardCharsets.US_ASCII));
        info.put(0x04, "SN00001234".getBytes(StandardCharsets.US_ASCII));
        info.put(0x05, new byte[]{0x21});
        info.put(0x06, new byte[]{0x01});
        info.put(0x07, hex("00112233445566778899AABBCCDDEEFF"));
        info.put(0x08, "AUTH".getBytes(StandardCharsets.US_ASCII));
        info.put(0x09, "TP Reader".getBytes(StandardCharsets.US_ASCII));
        info.put(0x0A, "000000".getBytes(StandardCharsets.US_ASCII));
        info.put(0x0B, address.getBytes(StandardCharsets.US_ASCII));
        info.put(0x0C, new byte[]{0x5A});
        info.put(0x0D, new byte[]{0x00});
        info.put(0x20, new byte[]{0x03});
        info.put(0x22, new byte[]{0x04});
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** the advertisement (flags, TP manufacturer data, 128-bit service UUID) and scan response (name), 62 bytes */
    public byte[] scanRecord() {
        byte[] record = new byte[62];
        byte[] adv = hex("020106 05FFFFFF5450 1107 9ECADC240EE5A9E093F3A3B50100406E");
        System.arraycopy(adv, 0, record, 0, adv.length);
        byte[] name = info.get(0x09);
        record[31] = (byte) (name.length + 1);
        record[32] = 0x09;
        System.arraycopy(name, 0, record, 33, name.length);
        return record;
    }

    /** delivers one advertisement to every running LE scan */
    public void advertise(int rssi) {
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks()) {
            cb.onLeScan(device, rssi, scanRecord());
        }
    }

    /** the established link drops, as when the reader goes out of reach (status 8: supervision timeout) */
    public void dropLink() {
        app.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        if (!inRange) {
            app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);   // GATT_ERROR
            return;
        }
        BluetoothGattService service;
        if (hasTpService) {
            service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            notifyChar = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            notifyChar.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(write);
            service.addCharacteristic(notifyChar);
            shadow.allowCharacteristicNotification(notifyChar);
        } else {
            service = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        }
        shadow.addDiscoverableService(service);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                receive(c.getValue());
                app.onCharacteristicWrite(g, c, status);
            }
        });
        shadow.notifyConnection(device.getAddress());
    }

    /** joins the packets from 7E to 7F */
    private void receive(byte[] packet) {
        for (byte b : packet) {
            if (b == 0x7E) {
                incoming = new ByteArrayOutputStream();
            } else if (b == 0x7F && incoming != null) {
                byte[] frame = unescape(incoming.toByteArray());
                incoming = null;
                byte[] answer = answer(frame);
                if (answering && answer != null) send(answer);
            } else if (incoming != null) {
                incoming.write(b);
            }
        }
    }

    private static byte[] unescape(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i++) {
            out.write(data[i] == 0x7D && i + 1 < data.length ? data[++i] + 0x20 : data[i]);
        }
        return out.toByteArray();
    }

    /** the answer frame (seq, status, LenH, LenL, data, BCC) to a command frame (seq, cmd, LenH, LenL, data, BCC) */
    private byte[] answer(byte[] frame) {
        if (frame.length < 5) return null;
        int len = ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
        if (len != frame.length - 5 || xor(frame, 0, frame.length - 1) != frame[frame.length - 1]) {
            return reply(frame[0], 0x01, new byte[0]);
        }
        byte[] data = Arrays.copyOfRange(frame, 4, 4 + len);
        switch (frame[1]) {
            case 0x00:  // link test
                return reply(frame[0], 0, new byte[0]);
            case 0x02:  // device info: each tag asked for, with its value
                return reply(frame[0], 0, tlvAnswer(data, false));
            case 0x03:  // device init info: values kept, every tag echoed
                return reply(frame[0], 0, tlvAnswer(data, true));
            case 0x05:  // crypto module init: key type, key index, 16-byte session key
                if (data.length != 18) return reply(frame[0], 0x02, new byte[0]);
                sessionKey = Arrays.copyOfRange(data, 2, 18);
                return reply(frame[0], 0, new byte[0]);
            case 0x20:  // search card
                if (!cardInField) return reply(frame[0], 0x03, new byte[0]);
                ByteArrayOutputStream tlv = new ByteArrayOutputStream();
                tlv.write(0x31);
                tlv.write(atr.length);
                tlv.writeBytes(atr);
                tlv.write(0x32);
                tlv.write(uid.length + 1);
                tlv.writeBytes(uid);
                tlv.write(0x20);  // SAK: ISO 14443-4
                tlv.writeBytes(new byte[]{0x33, 0x01, 0x01});
                return reply(frame[0], 0, tlv.toByteArray());
            case 0x21:  // RF close
                return reply(frame[0], 0, new byte[0]);
            case 0x22:  // APDU
                if (nextApduPayload != null) {
                    byte[] payload = nextApduPayload;
                    nextApduPayload = null;
                    return reply(frame[0], 0, payload);
                }
                byte[] payload = apdu(data);
                return payload == null ? reply(frame[0], 0x04, new byte[0]) : reply(frame[0], 0, payload);
            case 0x13:  // erase flash: 05, address, length
                int size = readInt(data, 5);
                if (size > FLASH_SIZE) return reply(frame[0], 0x05, new byte[0]);
                flash = new byte[size];
                updated = false;
                return reply(frame[0], 0, new byte[0]);
            case 0x12:  // write flash: 05, address, length, bytes
                flashWrites++;
                int addr = readInt(data, 1);
                int n = readInt(data, 5);
                if (addr + n > flash.length || data.length != 9 + n) return reply(frame[0], 0x05, new byte[0]);
                System.arraycopy(data, 9, flash, addr, n);
                return reply(frame[0], 0, new byte[0]);
            case 0x14:  // update: 05, address, length of the image written
                updated = readInt(data, 5) == flash.length;
                return reply(frame[0], updated ? 0 : 0x05, new byte[0]);
            default:
                return reply(frame[0], 0x0F, new byte[0]);   // unknown command
        }
    }

    private byte[] tlvAnswer(byte[] request, boolean keep) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < request.length; i += 2 + (request[i + 1] & 0xFF)) {
            int tag = request[i] & 0xFF;
            int len = request[i + 1] & 0xFF;
            if (keep && len > 0) info.put(tag, Arrays.copyOfRange(request, i + 2, i + 2 + len));
            byte[] value = info.get(tag);
            if (value == null) continue;
            out.write(tag);
            out.write(value.length);
            out.writeBytes(value);
        }
        return out.toByteArray();
    }

    /** APDU frame: 0x20 or 0x22 (encrypted), LenH LenL body (3DES blocks when encrypted), checksum */
    private byte[] apdu(byte[] data) {
        boolean encrypted = data[0] == 0x22;
        byte[] command = Arrays.copyOfRange(data, 1, data.length - 1);
        if (encrypted) command = tdes(Cipher.DECRYPT_MODE, command);
        int len = ((command[0] & 0xFF) << 8) | (command[1] & 0xFF);
        command = Arrays.copyOf(command, 2 + len);
        if (xor(command, 1, command.length) != data[data.length - 1]) return null;
        lastCardCommand = command;
        byte[] response = card(Arrays.copyOfRange(command, 2, command.length));
        byte[] out = new byte[(encrypted ? (response.length + 3 + 7) / 8 * 8 : response.length + 3)];
        out[0] = (byte) (response.length >> 8);
        out[1] = (byte) response.length;
        System.arraycopy(response, 0, out, 2, response.length);
        out[2 + response.length] = xor(out, 0, 2 + response.length);
        return encrypted ? tdes(Cipher.ENCRYPT_MODE, out) : out;
    }

    /** the card's answer to a command body */
    private byte[] card(byte[] c) {
        if (c.length == 2 && c[0] == 0x0A) {    // DESFire authenticate, step 1
            // This card knows only key 0, so any other key number gets 0x40, whereas a real
            // DESFire card returns 0x40 only for a key number its selected application lacks.
            if (c[1] != 0) return new byte[]{0x40};  // no such key
            rndB = new byte[8];
            random.nextBytes(rndB);
            return concat(new byte[]{(byte) 0xAF}, des(Cipher.ENCRYPT_MODE, rndB));
        }
        if (c.length == 17 && c[0] == (byte) 0xAF && rndB != null) {    // step 2: D(RndA), D(RndB' ^ D(RndA))
            byte[] out1 = Arrays.copyOfRange(c, 1, 9);
            byte[] out2 = Arrays.copyOfRange(c, 9, 17);
            byte[] rndA = des(Cipher.ENCRYPT_MODE, out1);
            byte[] rndBRot = des(Cipher.ENCRYPT_MODE, out2);
            for (int i = 0; i < 8; i++) rndBRot[i] ^= out1[i];
            byte[] expected = rotate(rndB);
            rndB = null;
            if (!Arrays.equals(expected, rndBRot)) return new byte[]{(byte) 0xAE};   // authentication error
            return concat(new byte[]{0x00}, des(Cipher.ENCRYPT_MODE, rotate(rndA)));
        }
        if (c.length >= 4 && c[0] == (byte) 0xFF && c[1] == 0x01) {     // reader authentication: FF 01 00 00 08 challenge
            return concat(cipher("DESede", Cipher.ENCRYPT_MODE, key24(readerAuthKey), Arrays.copyOfRange(c, 5, 13)),
                    hex("9000"));
        }
        if (c.length >= 5 && c[1] == (byte) 0xA4) {     // SELECT
            String name = hex(Arrays.copyOfRange(c, 5, 5 + (c[4] & 0xFF)));
            return hex(Arrays.asList(selectable).contains(name) ? "9000" : "6A82");
        }
        if (c.length == 5 && c[0] == 0x00 && c[1] == (byte) 0x84) {     // GET CHALLENGE
            // An Le of 00 gives an empty challenge here, whereas under ISO 7816-4 a short Le of 00
            // asks for 256 bytes.
            byte[] challenge = new byte[c[4] & 0xFF];
            random.nextBytes(challenge);
            return concat(challenge, hex("9000"));
        }
        if (c.length == 5 && c[0] == (byte) 0x80 && c[1] == 0x5C) {     // GET BALANCE
            return concat(new byte[]{(byte) (balance >> 24), (byte) (balance >> 16), (byte) (balance >> 8), (byte) balance},
                    hex("9000"));
        }
        return hex("9000");
    }

    /** sends the answer frame as 20-byte notifications */
    private void send(byte[] frame) {
        byte[] all = link(frame);
        for (int i = 0; i < all.length; i += 20) {
            notifyChar.setValue(Arrays.copyOfRange(all, i, Math.min(all.length, i + 20)));
            app.onCharacteristicChanged(gatt, notifyChar);
        }
    }

    /** the link layer: 7E frame 7F, with 7D/7E/7F sent as 7D (b - 0x20) */
    public static byte[] link(byte[] frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x7E);
        for (byte b : frame) {
            if (b == 0x7D || b == 0x7E || b == 0x7F) {
                out.write(0x7D);
                out.write(b - 0x20);
            } else {
                out.write(b);
            }
        }
        out.write(0x7F);
        return out.toByteArray();
    }

    private static byte[] reply(byte seq, int status, byte[] data) {
        byte[] frame = new byte[data.length + 5];
        frame[0] = seq;
        frame[1] = (byte) status;
        frame[2] = (byte) (data.length >> 8);
        frame[3] = (byte) data.length;
        System.arraycopy(data, 0, frame, 4, data.length);
        frame[frame.length - 1] = xor(frame, 0, frame.length - 1);
        return frame;
    }

    private byte[] tdes(int mode, byte[] data) {
        return cipher("DESede", mode, key24(sessionKey), data);
    }

    private byte[] des(int mode, byte[] block) {
        return cipher("DES", mode, desfireKey, block);
    }

    private static byte[] cipher(String algorithm, int mode, byte[] key, byte[] data) {
        try {
            Cipher c = Cipher.getInstance(algorithm + "/ECB/NoPadding");
            c.init(mode, new SecretKeySpec(key, algorithm));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] key24(byte[] key16) {
        byte[] key = Arrays.copyOf(key16, 24);
        System.arraycopy(key16, 0, key, 16, 8);
        return key;
    }

    private static byte[] rotate(byte[] b) {
        byte[] r = new byte[8];
        System.arraycopy(b, 1, r, 0, 7);
        r[7] = b[0];
        return r;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static byte xor(byte[] b, int from, int to) {
        byte x = 0;
        for (int i = from; i < to; i++) x ^= b[i];
        return x;
    }

    private static int readInt(byte[] b, int at) {
        return ((b[at] & 0xFF) << 24) | ((b[at + 1] & 0xFF) << 16) | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
    }

    public static byte[] hex(String s) {
        s = s.replace(" ", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }
}
