/*
 * Unit tests for the frame codec, the device-info TLV encoding and parsing, Bluetooth name
 * cutting, and the DES, triple DES and MAC helpers, with JCE ciphers as the reference. Reader
 * answers are made by building a command frame, rewriting its status and BCC, and passing it
 * through TpReader.link before the static parse methods read it. No connection is opened.
 */
package com.garvivan.bleSdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static tpreader.TpReader.hex;
import static tpreader.TpReader.link;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CodecTest {
    private final BleApduCodec codec = BleApduCodec.getInstance();

    /** a reader answer in the command frame's shape: seq, status, LenH, LenL, data, BCC */
    private byte[] answer(int status, byte[] data) {
        // Reuses the command builder for the layout; then byte 1 becomes the status and the last
        // byte is recomputed as the XOR of all bytes before it.
        byte[] frame = codec.buildApduCmd(data);
        frame[1] = (byte) status;
        frame[frame.length - 1] = HexAscByteUtil.getBCC(frame, 0, frame.length - 2);
        return frame;
    }

    @Test
    public void builtFrameParsesBackAndBadFramesAreRefused() {
        byte[] data = hex("00 7E 7D 7F 90 00");
        byte[] frame = codec.buildApduCmd(data);
        // Byte 1 of an APDU command frame is 0x22; bytes 2 and 3 hold the data length big-endian.
        // Six bytes give 00 06, and the 7E, 7D and 7F bytes each count as one.
        assertEquals(0x22, frame[1]);
        assertArrayEquals(hex("00 06"), new byte[]{frame[2], frame[3]});

        byte[] ok = link(answer(0, data));
        assertEquals(0, BleApduCodec.parseStatus(ok));
        assertArrayEquals(data, BleApduCodec.parsePayload(ok));

        byte[] badBcc = answer(0, data);
        // Flipping one bit of the BCC makes parseStatus return -1 instead of the status.
        badBcc[badBcc.length - 1] ^= 0x01;
        assertEquals(-1, BleApduCodec.parseStatus(link(badBcc)));

        byte[] failed = link(answer(0x05, data));
        assertEquals(0x05, BleApduCodec.parseStatus(failed));
        // A nonzero status yields no payload, even though data is present.
        assertNull(BleApduCodec.parsePayload(failed));
    }

    @Test
    public void parserReadsTlvList() {
        // Each entry is tag, length, value: 02 01 12 sets the hardware version, 07 02 AABB the
        // chip UID, and 0C 01 50 the battery percent; tag 05 has length 0.
        BleDeviceVisualInfo info = BleDeviceInfoParser.parse(hex("01 03 545031 02 01 12 05 00 07 02 AABB 0C 01 50 22 01 07"));
        assertEquals("TP1", info.getStrProdModel());
        assertEquals(0x12, info.getBytProdHwVer());
        assertEquals((byte) 0xEF, info.getBytProdSwVer());
        assertArrayEquals(hex("AABB"), info.getBytChipUid());
        assertEquals(0x50, info.getBytVoltPercent());
        assertEquals(0x07, info.getBytAmkVer());
        assertNull(BleDeviceInfoParser.parse(null));
    }

    private static byte[] body(byte[] frame) {
        // Strips the four header bytes (seq, command, LenH, LenL) and the trailing BCC, leaving
        // the TLV list.
        byte[] body = new byte[frame.length - 5];
        System.arraycopy(frame, 4, body, 0, body.length);
        return body;
    }

    @Test
    public void absentFieldsAreLeftOutAndNeededOnesAskedWithLengthZero() {
        BleDeviceInitInfo init = new BleDeviceInitInfo();
        init.setStrProdSn("SN1");
        init.setBytSysFlag((byte) 0x01);
        byte[] frame = codec.buildSetDeviceInitInfoCmd(init);
        assertEquals(0x03, frame[1]);
        // Only the two set fields are encoded: tag 04 with the three bytes of SN1, and tag 06 with
        // 01.
        assertArrayEquals(hex("04 03 534E31 06 01 01"), body(frame));

        // An info object built with true asks for every field, each as its tag with length 0; the
        // set request skips tag 07.
        assertArrayEquals(hex("0100 0200 0300 0400 0500 0600 0800 0900 0A00 0B00"),
                body(codec.buildSetDeviceInitInfoCmd(new BleDeviceInitInfo(true))));
        byte[] visual = codec.buildGetDeviceVisualInfoCmd();
        assertEquals(0x02, visual[1]);
        assertArrayEquals(hex("0100 0200 0300 0400 0500 0600 0700 0800 0900 0A00 0B00 0C00 0D00 2000 2200"), body(visual));
    }

    @Test
    public void btNameIsCutBeforeAMultibyteCharacter() {
        BleDeviceInitInfo init = new BleDeviceInitInfo();
        String name = "ABCDEFGHIJKLMNOPQRSTUVWXYZ12\u4E2D\u6587";   // 28 ASCII bytes, then 3-byte characters
        init.setStrBtName(name);
        byte[] body = body(codec.buildSetDeviceInitInfoCmd(init));
        // Tag 09 carries the name. Cutting at 29 bytes lands on a continuation byte of the first
        // 3-byte character, so the cut moves back to 28, before that character.
        assertEquals(0x09, body[0]);
        assertEquals(28, body[1]);
        assertEquals(2 + 28, body.length);

        init.setStrBtName("\u4E2D\u6587\u4E2D\u6587\u4E2D\u6587\u4E2D\u6587\u4E2D\u6587");   // 30 bytes: 9 whole characters fit
        // Ten 3-byte characters: bytes 29 and 28 are continuation bytes and byte 27 starts the
        // tenth character, so 27 bytes remain.
        assertEquals(27, body(codec.buildSetDeviceInitInfoCmd(init))[1]);
    }

    @Test
    public void tripleDesMatchesPublishedVectorAndDesCipherSingleDes() throws Exception {
        // NIST SP 800-67 example
        ThreeDesOrMac tdes = new ThreeDesOrMac(hex("0123456789ABCDEF 23456789ABCDEF01 456789ABCDEF0123"));
        // Three distinct 8-byte keys and three plaintext blocks, checked against fixed ciphertext
        // in both directions.
        byte[] plain = "The qufck brown fox jump".getBytes(StandardCharsets.US_ASCII);
        byte[] cipher = hex("A826FD8CE53B855F CCE21C8112256FE6 68D5C05DD9B6B900");
        assertArrayEquals(cipher, tdes.ThreeDesEncrypt(plain));
        assertArrayEquals(plain, tdes.ThreeDesDecrypt(cipher));
        tdes.mac("0102", "133457799BBCDFF1", false);
        assertArrayEquals(cipher, tdes.ThreeDesEncrypt(plain));   // a MAC leaves the instance's keys

        DesCipher des = new DesCipher(hex("133457799BBCDFF1"));
        assertArrayEquals(hex("85E813540F0AB405"), des.encrypt(hex("0123456789ABCDEF")));
        assertArrayEquals(hex("0123456789ABCDEF"), des.decrypt(hex("85E813540F0AB405")));
    }

    private static byte[] des(byte[] key, byte[] block) throws Exception {
        Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        return c.doFinal(block);
    }

    @Test
    public void macIsTheEcbMacOfTheXoredBlocks() throws Exception {
        byte[] key = hex("133457799BBCDFF1");
        // blocks 0102030405060708 ^ 1112131415000000 (zero padded) = 1010101010060708
        byte[] xorHex = "1010101010060708".getBytes(StandardCharsets.US_ASCII);
        byte[] left = new byte[8];
        byte[] right = new byte[8];
        System.arraycopy(xorHex, 0, left, 0, 8);
        System.arraycopy(xorHex, 8, right, 0, 8);
        byte[] step = des(key, left);
        for (int i = 0; i < 8; i++) step[i] ^= right[i];
        String expected = HexAscByteUtil.byteArr2HexStr(des(key, step)).toUpperCase().substring(0, 8);

        byte[] mac = new ThreeDesOrMac().mac("01020304050607081112131415", "133457799BBCDFF1", false);
        assertEquals(expected, new String(mac, StandardCharsets.US_ASCII));
    }

    @Test
    public void deaMacChainsFromKeyDataAndDeaDecryptKeepsEveryBlock() throws Exception {
        TPSDeviceManager manager = new TPSDeviceManager(RuntimeEnvironment.getApplication());
        byte[] key = hex("133457799BBCDFF1");
        byte[] keyData = hex("0102030405060708");
        for (int len : new int[]{5, 130}) {
            byte[] data = new byte[len];
            new Random(len).nextBytes(data);
            // Padding appends 0x80 and then zeros to the next multiple of 8, always adding at
            // least one byte: 5 bytes become 8, and 130 become 136.
            byte[] padded = Arrays.copyOf(data, (len / 8 + 1) * 8);
            padded[len] = (byte) 0x80;
            Cipher cbc = Cipher.getInstance("DES/CBC/NoPadding");
            // The reference MAC is the last block of DES-CBC with keyData as the IV.
            cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(keyData));
            byte[] chained = cbc.doFinal(padded);
            byte[] input = data.clone();
            byte[] mac = new byte[8];
            manager.dea_mac(keyData, input, key, mac);
            assertArrayEquals(Arrays.copyOfRange(chained, chained.length - 8, chained.length), mac);
            assertArrayEquals(data, input);   // the caller's data is left as it was
        }

        byte[] plain = hex("0123456789ABCDEF 1122334455667788");
        byte[] out = new byte[16];
        // dea_decrypt must reverse DES-ECB on both 8-byte blocks, not only the first.
        manager.dea_decrypt(des(key, plain), key, out);
        assertArrayEquals(plain, out);
    }
}
