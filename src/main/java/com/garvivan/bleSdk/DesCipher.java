/*
 * Wraps a pair of DES ciphers in ECB mode without padding, both set up from one key, to encrypt
 * and decrypt byte blocks. toDesKey cuts any key to 8 bytes or fills it with zeros. encrypt
 * zero-pads its input to a multiple of 8 bytes itself, while decrypt leaves that padding in its
 * output.
 */
package com.garvivan.bleSdk;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class DesCipher {
    private Cipher encryptor = null;
    private Cipher decryptor = null;
    /**
     * The no-argument constructor uses this key, and its bytes pass through toDesKey like any
     * other key.
     */
    private static String defaultKey = "abcdefgh";

    public DesCipher() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        this(defaultKey, 0);
    }

    public DesCipher(byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Key sk = toDesKey(key);

        // Each direction has its own Cipher so its mode stays fixed. doFinal resets the cipher, so
        // one instance can be used repeatedly.
        encryptor = Cipher.getInstance("DES/ECB/NoPadding");
        encryptor.init(Cipher.ENCRYPT_MODE, sk);

        decryptor = Cipher.getInstance("DES/ECB/NoPadding");
        decryptor.init(Cipher.DECRYPT_MODE, sk);
    }

    private DesCipher(String key, int maxKeyLen) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        byte[] bKey = key.getBytes();
        Key sk = toDesKey(bKey);

        encryptor = Cipher.getInstance("DES/ECB/NoPadding");
        encryptor.init(Cipher.ENCRYPT_MODE, sk);

        decryptor = Cipher.getInstance("DES/ECB/NoPadding");
        decryptor.init(Cipher.DECRYPT_MODE, sk);
    }

    // 取前8字节作为DES密钥，不足补0
    private static Key toDesKey(byte[] key) {
        byte[] bdestKey = new byte[8];
        // A 5-byte key gets 3 trailing zero bytes, and a 16-byte key loses its last 8 bytes.
        int len = (key.length > bdestKey.length) ? bdestKey.length : key.length;
        for (int i = 0; i < len; i++) {
            bdestKey[i] = key[i];
        }
        return new SecretKeySpec(bdestKey, "DES");
    }

    public final byte[] encrypt(byte[] data) throws BadPaddingException, IllegalBlockSizeException {
        // needPaddingNum is 8 when the length is already a multiple of 8, which means no padding.
        // So 13 bytes become 16 with three 0x00 bytes appended, while 16 bytes stay 16.
        int needPaddingNum = 8 - data.length % 8;
        int dataLen = data.length;

        byte[] paddingData;
        if (needPaddingNum != 8) {
            paddingData = new byte[dataLen + needPaddingNum];
            System.arraycopy(data, 0, paddingData, 0, dataLen);
            for (int i = 0; i < needPaddingNum; i++) {
                paddingData[dataLen + i] = 0x00;
            }
        } else {
            paddingData = new byte[dataLen];
            System.arraycopy(data, 0, paddingData, 0, dataLen);
        }

        return encryptor.doFinal(paddingData);
    }

    /**
     * No unpadding is done, so the trailing 0x00 bytes added by encrypt remain. The input length
     * must be a multiple of 8, or doFinal throws IllegalBlockSizeException.
     */
    public final byte[] decrypt(byte[] data) throws BadPaddingException, IllegalBlockSizeException {
        return decryptor.doFinal(data);
    }

}
