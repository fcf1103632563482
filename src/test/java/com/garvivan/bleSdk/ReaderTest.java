/*
 * Integration tests of TPScanner and TPSDeviceManager, with a fresh TpReader registered on
 * Robolectric's Bluetooth for each test. Requests are made as an app makes them, and answers
 * arrive as callbacks stored in a Recorder, which the tests read after idling the main looper for
 * 100 ms. connect() must run first in any test that needs the link. Tests steer the reader's next
 * answer by changing its fields (inRange, answering, cardInField, nextApduPayload) between
 * requests.
 */
package com.garvivan.bleSdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tpreader.TpReader.hex;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import tpreader.TpReader;

/** Each request through TPScanner and TPSDeviceManager, as an app makes it, against the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    /**
     * The ISO 7816 success status word, which most card commands here expect.
     */
    private static final byte[] OK = hex("9000");

    private Application app;
    private TpReader reader;
    private TPSDeviceManager manager;
    private Recorder rec;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Reader at this address with its service present; with false, as one test uses,
        // connecting fails.
        reader = new TpReader(app, ADDRESS, true);
        manager = new TPSDeviceManager(app);
        rec = new Recorder();
        manager.setCallBack(rec);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void connect() {
        manager.requestConnectBleDevice(ADDRESS);
        idle();
        // Connecting is asynchronous, so the result is in the recorder only after the looper
        // idles.
        assertEquals(Boolean.TRUE, rec.connected);
    }

    @Test
    public void scanReportsOnlyTpReadersAndStops() {
        List<BluetoothDevice> found = new ArrayList<>();
        int[] stopped = {0};
        TPScanner scanner = new TPScanner(app, new TPScannerCallback() {
            public void onReceiveScanDevice(BluetoothDevice device, int rssi, byte[] scanRecord) { found.add(device); }
            public void onScanDeviceStopped() { stopped[0]++; }
        });
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(false);   // Bluetooth off: the system refuses the scan
        // With Bluetooth off and background BLE scanning unavailable, startScan returns false and
        // the scanner stays idle.
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        assertFalse(scanner.startScan());
        assertFalse(scanner.isScanning());
        shadowOf(adapter).setEnabled(true);
        assertTrue(scanner.startScan());
        assertTrue(scanner.isScanning());
        reader.advertise(-60);
        byte[] noTpData = reader.scanRecord();
        noTpData[7] = 'X';   // manufacturer data without "TP"
        // The altered record is offered under a second address to every registered scan callback;
        // only the reader's own advertisement gets through.
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks()) {
            cb.onLeScan(adapter.getRemoteDevice("C0:FF:EE:00:00:02"), -70, noTpData);
        }
        assertEquals(Arrays.asList(reader.device), found);
        scanner.stopScan();
        assertFalse(scanner.isScanning());
        // stopScan reports the stop exactly once.
        assertEquals(1, stopped[0]);

        assertTrue(scanner.startScan(1000));
        // startScan(1000) ends on its own once 1000 ms of looper time pass, firing a second stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(scanner.isScanning());
        assertEquals(2, stopped[0]);
    }

    @Test
    public void connectAndDisconnect() {
        connect();
        manager.requestDisConnectDevice();
        idle();
        assertEquals(Boolean.TRUE, rec.disconnected);

        rec.disconnected = null;
        connect();
        // A link dropped by the reader also reaches onReceiveDisConnectDevice.
        reader.dropLink();
        idle();
        assertEquals(Boolean.TRUE, rec.disconnected);
        // With the link closed, the status is answered at once, without idling.
        manager.requestConnectionStatus();
        assertEquals(Boolean.FALSE, rec.linkStatus);   // the link is closed
    }

    @Test
    public void connectFailsWithoutTheServiceOrOutOfReach() {
        new TpReader(app, "C0:FF:EE:00:00:03", false);
        manager.requestConnectBleDevice("C0:FF:EE:00:00:03");
        idle();
        assertEquals(Boolean.FALSE, rec.connected);
        assertEquals(Boolean.TRUE, rec.disconnected);   // disconnected by the library

        rec.connected = null;
        // The reader no longer answers a connection attempt, so connecting reports false.
        reader.inRange = false;
        manager.requestConnectBleDevice(ADDRESS);
        idle();
        assertEquals(Boolean.FALSE, rec.connected);
    }

    @Test
    public void linkTest() throws InterruptedException {
        // Not connected: requestConnectionStatus answers false before any idling.
        manager.requestConnectionStatus();
        assertEquals(Boolean.FALSE, rec.linkStatus);   // not connected
        connect();
        manager.requestConnectionStatus();
        idle();
        assertEquals(Boolean.TRUE, rec.linkStatus);

        rec.linkStatus = null;
        reader.answering = false;
        manager.requestConnectionStatus();
        idle();
        assertNull(rec.linkStatus);
        // With answering off, no reply arrives in the idled 100 ms; the FALSE comes from the
        // library's timeout, so the test polls in real time for up to 5 s.
        for (int i = 0; i < 50 && rec.linkStatus == null; i++) Thread.sleep(100);   // 3 s timeout
        assertEquals(Boolean.FALSE, rec.linkStatus);
    }

    @Test
    public void readerInfoAndCryptoInit() {
        connect();
        manager.requestInitCiphy((byte) 1, (byte) 0, new byte[16]);
        idle();
        assertEquals(Boolean.TRUE, rec.initCiphy);

        BleDeviceInitInfo init = new BleDeviceInitInfo();
        init.setStrBtName("Counter 7");
        // strAttributeNeed asks the reader for that field's value, so the answer carries its model
        // TPR-100 next to the name just set.
        init.setStrProdModel(BleDeviceInitInfo.strAttributeNeed);
        manager.requestSetDeviceInitInfo(init);
        idle();
        assertEquals("Counter 7", rec.initInfo.getStrBtName());
        assertEquals("TPR-100", rec.initInfo.getStrProdModel());

        manager.requestGetDeviceVisualInfo();
        idle();
        assertEquals("TPR-100", rec.visualInfo.getStrProdModel());
        assertEquals("Counter 7", rec.visualInfo.getStrBtName());
        assertEquals(0x5A, rec.visualInfo.getBytVoltPercent());
        assertArrayEquals(hex("00112233445566778899AABBCCDDEEFF"), rec.visualInfo.getBytChipUid());

        BleDeviceVisualInfo ask = new BleDeviceVisualInfo(false);
        ask.setStrProdPn(BleDeviceInitInfo.strAttributeNull);
        manager.requestGetDeviceVisualInfo(ask);
        idle();
        // The answer's product number comes back empty, while its serial number is still reported.
        assertEquals("", rec.visualInfo.getStrProdPn());
        assertEquals("SN00001234", rec.visualInfo.getStrProdSn());
    }

    @Test
    public void searchCardExchangeApduAndCloseField() {
        connect();
        manager.requestRfmSearchCard((byte) 5);
        idle();
        assertEquals(Boolean.TRUE, rec.searchOk);
        // The ATR and UID in the callback are the reader's own card values.
        assertArrayEquals(reader.atr, rec.atr);
        assertArrayEquals(reader.uid, rec.uid);

        manager.sendApduCmd(hex("00B2010C00"));
        idle();
        assertArrayEquals(OK, rec.lastApdu());
        // The reader sees the command with its two-byte length prefix, 0005.
        assertArrayEquals(hex("0005 00B2010C00"), reader.lastCardCommand);
        // The raw form is 0x80, then the length, the APDU and an XOR check byte over everything
        // after 0x80: 05 ^ B2 ^ 01 ^ 0C = BA.
        manager.requestRfmSentApduCmd(hex("80 0005 00B2010C00 BA"));   // a first byte with its top bit set
        idle();
        assertArrayEquals(OK, rec.lastApdu());

        manager.requestRfmClose();
        idle();
        assertEquals(Boolean.TRUE, rec.rfClosed);

        reader.cardInField = false;
        manager.requestRfmSearchCard((byte) 5);
        idle();
        assertEquals(Boolean.FALSE, rec.searchOk);
    }

    @Test
    public void badCardAnswersReachTheAppAsTheCodeSays() {
        connect();
        // The expected check byte is 02 ^ 90 ^ 00 = 92, not FF, so the app gets exactly one
        // answer, and it is null.
        reader.nextApduPayload = hex("0002 9000 FF");   // checksum fails
        manager.getChallenge((byte) 4);
        idle();
        assertEquals(1, rec.apdu.size());
        assertNull(rec.lastApdu());

        reader.nextApduPayload = hex("6F");
        manager.getChallenge((byte) 4);
        idle();
        // A one-byte payload with no length prefix reaches the app as 6A6A.
        assertArrayEquals(hex("6A6A"), rec.lastApdu());
    }

    @Test
    public void encryptedTransfer() {
        connect();
        byte[] key = hex("00112233445566778899AABBCCDDEEFF");
        manager.requestInitCiphy((byte) 1, (byte) 0, key);
        idle();
        manager.requestApduTransferMode(TPSDeviceManager.TransferMode.ENCRYPTED, key);
        // The balance comes back as four big-endian bytes followed by 9000.
        reader.balance = 0x01020304;
        manager.getBalance((byte) 2);
        idle();
        assertArrayEquals(hex("01020304 9000"), rec.lastApdu());
        // The reader recovers the plain command, so both sides use the same 16-byte key.
        assertArrayEquals(hex("0005 805C000204"), reader.lastCardCommand);
    }

    @Test
    public void readerAuthentication() throws Exception {
        manager.requestDeviceAuth();
        assertTrue(rec.deviceAuthCalled);
        // Without a link, the callback still runs synchronously, with null.
        assertNull(rec.deviceAuth);   // not connected

        connect();
        manager.requestDeviceAuth();
        idle();
        // The reader's last command is 000D FF01000008, followed by the 8-byte challenge at bytes
        // 7 to 14.
        byte[] challenge = Arrays.copyOfRange(reader.lastCardCommand, 7, 15);
        assertArrayEquals(hex("000D FF01000008"), Arrays.copyOf(reader.lastCardCommand, 7));
        byte[] key24 = Arrays.copyOf(reader.readerAuthKey, 24);
        System.arraycopy(reader.readerAuthKey, 0, key24, 16, 8);
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key24, "DESede"));
        // Expected answer: the challenge encrypted with triple DES, using readerAuthKey as K1 K2
        // K1, then 90 00; the copy to 10 bytes leaves byte 9 zero.
        byte[] expected = Arrays.copyOf(c.doFinal(challenge), 10);
        expected[8] = (byte) 0x90;
        assertArrayEquals(expected, rec.deviceAuth);
    }

    @Test
    public void pbocCardCommands() {
        connect();
        manager.selectFilebyPPSE();
        idle();
        assertArrayEquals(OK, rec.lastApdu());
        manager.selectFilebyAID(hex("A000000004101000"));
        idle();
        // This AID is not on the card, so the answer is 6A82.
        assertArrayEquals(hex("6A82"), rec.lastApdu());
        manager.getChallenge((byte) 8);
        idle();
        // Eight challenge bytes plus the two-byte status word.
        assertEquals(10, rec.lastApdu().length);
        manager.initializeForLoad((byte) 1, (byte) 2, hex("000003E8"), hex("112233445566"));
        idle();
        assertArrayEquals(OK, rec.lastApdu());
        // P1 is 00 for load, where purchase has 01; the first argument is the data's first byte
        // and the second is P2. The length 0x10 counts 5 header bytes plus 11 data bytes,
        // announced as 0B.
        assertArrayEquals(hex("0010 805000020B 01 000003E8 112233445566"), reader.lastCardCommand);
    }

    @Test
    public void mifareCommands() {
        connect();
        manager.sendMifareCmd((byte) 0x30, (byte) 4, null);
        idle();
        // With null data the command ends in Lc 00; with four bytes, Lc is 04 and the data
        // follows.
        assertArrayEquals(hex("0005 FF00300400"), reader.lastCardCommand);
        manager.sendMifareCmd((byte) 0xA0, (byte) 4, hex("00112233"));
        idle();
        assertArrayEquals(hex("0009 FF00A0040400112233"), reader.lastCardCommand);
        assertArrayEquals(OK, rec.lastApdu());
    }

    @Test
    public void desfireCommandsAndAuthentication() {
        connect();
        manager.selectApplication(hex("010203"));
        idle();
        assertArrayEquals(hex("0004 5A010203"), reader.lastCardCommand);
        assertArrayEquals(OK, rec.lastApdu());

        manager.desfire_authentication((byte) 0, reader.desfireKey);
        idle();
        assertEquals(17 + 2, reader.lastCardCommand.length);   // AF, D(RndA), D(RndB' ^ D(RndA))
        byte[] last = rec.lastApdu();
        assertEquals(9, last.length);
        assertEquals(0x00, last[0]);   // the card accepted RndB' and returned RndA'
        // Two answers reach the app: step 1's and the final one, which is 00 followed by the
        // 8-byte RndA'.
        assertEquals(2, rec.apdu.size());
    }

    @Test
    public void debugModeLogsTheFrames() {
        manager.setDebugMode(true);
        try {
            connect();
            ShadowLog.clear();
            manager.requestConnectionStatus();
            idle();
            String packet = HexAscByteUtil.byteArr2HexStr(BleDeviceConnection.bytSendPack);
            boolean logged = false;
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                // Debug mode on: some log line must contain the hex of the packet just sent.
                logged |= item.msg.contains(packet);
            }
            assertTrue(logged);
        } finally {
            // Reset in finally, so a failed assertion does not leave debug mode on for the rest of
            // the test.
            manager.setDebugMode(false);
        }
        ShadowLog.clear();
        manager.requestConnectionStatus();
        idle();
        // The hex of the reader's answer frame, which must now appear in no log line.
        String answer = HexAscByteUtil.byteArr2HexStr(BleDeviceConnection.bytNotifyPack);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(answer));   // debug mode off: no frame in the log
        }
    }

    @Test
    public void firmwareUpdateWritesEveryPieceAndReportsProgress() {
        connect();
        // 600 bytes split into 256 + 256 + 88, which makes three flash writes.
        byte[] image = new byte[600];
        new Random(7).nextBytes(image);
        manager.requestDeviceUpdate(image);
        idle();
        assertEquals(Boolean.TRUE, rec.updated);
        assertTrue(reader.updated);
        assertArrayEquals(image, reader.flash);
        assertEquals(3, reader.flashWrites);   // each 256-byte piece sent once
        assertTrue(rec.progress.get(rec.progress.size() - 1) > 80);
    }

    @Test
    public void singlePieceImage() {
        connect();
        byte[] image = new byte[100];
        new Random(8).nextBytes(image);
        // 100 bytes fit in one piece.
        manager.requestDeviceUpdate(image);
        idle();
        assertEquals(Boolean.TRUE, rec.updated);
        assertArrayEquals(image, reader.flash);
    }

    @Test
    public void refusedEraseFailsTheUpdate() {
        connect();
        // One byte over the flash size: the erase is refused, so the update fails before any
        // progress is reported.
        manager.requestDeviceUpdate(new byte[TpReader.FLASH_SIZE + 1]);
        idle();
        assertEquals(Boolean.FALSE, rec.updated);
        assertTrue(rec.progress.isEmpty());
    }

    @Test
    public void getApplicationIdsAndTheNextAnswerAreDelivered() {
        connect();
        manager.sendOneByteCmd((byte) 0x6A);
        idle();
        assertArrayEquals(hex("0001 6A"), reader.lastCardCommand);
        // One answer arrives for the 6A command, and the following PPSE select still gets its own
        // answer, 9000.
        assertEquals(1, rec.apdu.size());
        manager.selectFilebyPPSE();
        idle();
        assertEquals(2, rec.apdu.size());
        assertArrayEquals(hex("9000"), rec.lastApdu());
    }

    @Test
    public void failedAuthenticationDeliversTheCardsErrorByte() {
        connect();
        manager.desfire_authentication((byte) 3, reader.desfireKey);   // the card holds key 0 only
        idle();
        // Key number 3 is refused at step 1, with the card's error byte 40 alone.
        assertArrayEquals(hex("40"), rec.lastApdu());

        manager.desfire_authentication((byte) 0, hex("0102030405060708"));   // a wrong key: step 2 fails
        idle();
        // With the wrong key, the card rejects step 2 and its error byte AE is delivered.
        assertArrayEquals(hex("AE"), rec.lastApdu());

        manager.desfire_authentication((byte) 0, reader.desfireKey);
        reader.nextApduPayload = hex("0009 00 1122334455667788 81");   // step 2 answered with a RndA' that is not ours
        idle();
        // A mismatched RndA' ends the authentication with 6A6A, and no null answer is delivered
        // along the way.
        assertArrayEquals(hex("6A6A"), rec.lastApdu());
        assertFalse(rec.apdu.contains(null));

        reader.nextApduPayload = hex("0002 9000 FF");   // step 1 answered with a bad checksum
        manager.desfire_authentication((byte) 0, reader.desfireKey);
        idle();
        assertNull(rec.lastApdu());
        // After a failed exchange, the next command still gets its answer.
        manager.selectFilebyPPSE();
        idle();
        assertArrayEquals(hex("9000"), rec.lastApdu());
    }
}
