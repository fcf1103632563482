/*
 * Checks the byte layout of card commands without a connection: each test calls one
 * TPSDeviceManager command method, then reads the packet it left in
 * BleDeviceConnection.bytSendPack. sentFrame undoes the escaping and strips the outer frame; sent
 * then checks and strips the inner first byte and checksum, leaving a two-byte length followed by
 * the command. Each call overwrites the packet, so each assertion must follow its own call.
 */
package com.garvivan.bleSdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static tpreader.TpReader.hex;

import java.io.ByteArrayOutputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Card commands as the natives build them, read back from the packet sendFrame leaves (no connection). */
@RunWith(RobolectricTestRunner.class)
public class NativeCommandTest {
    private TPSDeviceManager manager;

    @Before
    public void setUp() {
        manager = new TPSDeviceManager(RuntimeEnvironment.getApplication());
        manager.setCallBack(new Recorder());
    }

    /** processData's frame: unescaped, without 7E/7F, the codec's seq/cmd/LenH/LenL and its BCC */
    private static byte[] sentFrame() {
        // A static field, so it holds whichever packet was sent last.
        byte[] pack = BleDeviceConnection.bytSendPack;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 1; i < pack.length - 1; i++) {
            // Skips the first and last byte and turns each 7D x pair back into x + 0x20, so 7D 5E
            // becomes 7E.
            out.write(pack[i] == 0x7D ? pack[++i] + 0x20 : pack[i]);
        }
        byte[] codecFrame = out.toByteArray();
        assertEquals(0x22, codecFrame[1]);
        byte[] frame = new byte[codecFrame.length - 5];
        System.arraycopy(codecFrame, 4, frame, 0, frame.length);
        return frame;
    }

    private static byte xorFrom1(byte[] command) {
        byte x = 0;
        // XOR of every byte after the first, so the length's high byte is left out.
        for (int i = 1; i < command.length; i++) x ^= command[i];
        return x;
    }

    /** the plain command: processData's first byte (0x20) and the checksum dropped, the checksum checked */
    private static byte[] sent() {
        byte[] frame = sentFrame();
        assertEquals(0x20, frame[0]);
        byte[] command = new byte[frame.length - 2];
        System.arraycopy(frame, 1, command, 0, command.length);
        assertEquals(xorFrom1(command), frame[frame.length - 1]);
        return command;
    }

    @Test
    public void isoAndPbocCommandsFollowTheStandardLayout() {
        manager.selectFilebyPPSE();
        // The first two bytes count the APDU: 0x13 is 5 header bytes plus 14 data bytes, announced
        // as 0E.
        assertArrayEquals(hex("0013 00A404000E 325041592E5359532E4444463031"), sent());
        manager.selectFilebyAID(hex("A000000333010101"));
        assertArrayEquals(hex("000D 00A4040008 A000000333010101"), sent());
        manager.readBinary((byte) 0x15, (short) 0x10, (byte) 0x20);
        // SFI 0x15 goes to P1 with the top bit set, giving 0x95, and the offset's low byte goes to
        // P2; with SFI 0, the 16-bit offset fills P1 and P2 as 0123.
        assertArrayEquals(hex("0005 00B0951020"), sent());
        manager.readBinary((byte) 0, (short) 0x0123, (byte) 0x08);
        assertArrayEquals(hex("0005 00B0012308"), sent());
        manager.readRecord((byte) 2, (byte) 0x18, (byte) 0);
        // P2 is the SFI shifted left by 3 with 4 added: 0x18 gives C4, and 0x01 gives 0C below.
        assertArrayEquals(hex("0005 00B202C400"), sent());
        manager.updateRecord((byte) 1, (byte) 0x01, hex("AABB"));
        assertArrayEquals(hex("0007 00DC010C02AABB"), sent());
        manager.getData((short) 0x9F36);
        assertArrayEquals(hex("0005 80CA9F3600"), sent());
        manager.putData((short) 0xDF01, hex("11"));
        assertArrayEquals(hex("0006 04DADF010111"), sent());
        manager.getBalance((byte) 2);
        assertArrayEquals(hex("0005 805C000204"), sent());
        manager.initializeForPurchase((byte) 1, (byte) 2, hex("00000064"), hex("112233445566"));
        assertArrayEquals(hex("0010 805001020B 01 00000064 112233445566"), sent());
        manager.debitForPurchaseCashWithdraw(hex("00000001"), hex("20261216"), hex("135900"), hex("A1B2C3D4"));
        assertArrayEquals(hex("0014 805401000F 00000001 20261216 135900 A1B2C3D4"), sent());
        manager.getTransProve(0x060005);
        // The int 0x060005 is split into P2 06 and two data bytes 0005, with Lc 02.
        assertArrayEquals(hex("0007 805A0006020005"), sent());
    }

    @Test
    public void desfireCommandsAreTheCodeThenTheArguments() {
        manager.sendTwoBytesCmd((byte) 0x6F, (byte) 0x01);
        // These commands carry no APDU header: the command code comes straight after the length,
        // then the arguments in order.
        assertArrayEquals(hex("0002 6F01"), sent());
        manager.createStdDataFile((byte) 1, (byte) 0, hex("EEEE"), hex("200000"));
        assertArrayEquals(hex("0008 CD0100EEEE200000"), sent());
        manager.changeFilesettings((byte) 2, hex("1234"));
        assertArrayEquals(hex("0004 5F021234"), sent());
        manager.writeData((byte) 1, hex("000000"), hex("020000"), hex("CAFE"));
        assertArrayEquals(hex("000A 3D01000000020000CAFE"), sent());
        manager.credit((byte) 4, hex("0A000000"));
        assertArrayEquals(hex("0006 0C040A000000"), sent());
        manager.readRecord((byte) 3, hex("000000"), hex("010000"));
        assertArrayEquals(hex("0008 BB03000000010000"), sent());
        manager.createApplication((byte) 0x0F, (byte) 0x21, hex("0E"));
        assertArrayEquals(hex("0004 CA0F210E"), sent());
    }

    @Test
    public void encryptedModeSendsTheZeroPaddedCommandIn3desBlocks() throws Exception {
        byte[] key = hex("0123456789ABCDEF FEDCBA9876543210");
        manager.requestApduTransferMode(TPSDeviceManager.TransferMode.ENCRYPTED, key);
        manager.getChallenge((byte) 8);
        byte[] frame = sentFrame();
        assertEquals(0x22, frame[0]);
        // In encrypted mode the first byte becomes 0x22, and the seven-byte command is sent as one
        // 8-byte triple DES block, followed by the checksum.
        assertEquals(1 + 8 + 1, frame.length);

        byte[] key24 = new byte[24];
        System.arraycopy(key, 0, key24, 0, 16);
        // The 16-byte key is used as K1 K2 K1, with its first 8 bytes copied to the end.
        System.arraycopy(key, 0, key24, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key24, "DESede"));
        byte[] plain = cipher.doFinal(frame, 1, 8);
        assertArrayEquals(hex("0005 0084000008 00"), plain);
        // The checksum is taken over the plain, unpadded command, not over the ciphertext.
        assertEquals(xorFrom1(hex("0005 0084000008")), frame[frame.length - 1]);
    }
}
