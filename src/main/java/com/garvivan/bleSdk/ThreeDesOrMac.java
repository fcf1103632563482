/*
 * Provides triple-DES block encryption and decryption over three DesCipher stages, plus a MAC
 * built on the same stages. Keys are loaded into dc by a constructor or by initKeyByte.
 * ThreeDesEncrypt and ThreeDesDecrypt then work on eight bytes at a time, running
 * encrypt-decrypt-encrypt or its reverse. mac builds its own instance from the given key, folds
 * the data into one block by XOR, and runs two cipher rounds over the hex text of that block.
 */
package com.garvivan.bleSdk;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class ThreeDesOrMac {
	private DesCipher[] dc;

	/**
	 * Leaves dc null; mac assigns the stages itself, and the block methods fail on such an
	 * instance until initKeyByte runs.
	 */
	public ThreeDesOrMac() {
	}

	public ThreeDesOrMac(String downKey) {
		byte[] downKeyB = downKey.getBytes();
		initKeyByte(downKeyB);
	}

	public ThreeDesOrMac(String downKey, boolean isHexStr) {
		byte[] downKeyB = null;
		if (isHexStr) {
			downKeyB = HexAscByteUtil.hexStr2ByteArr(downKey);
		} else {
			downKeyB = downKey.getBytes();
		}

		initKeyByte(downKeyB);
	}

	public ThreeDesOrMac(byte[] downKey) {
		initKeyByte(downKey);
	}

	public ThreeDesOrMac(byte[] key1, byte[] key2, byte[] key3) {
		dc = new DesCipher[3];
		try {
			dc[0] = new DesCipher(key1);
			dc[1] = new DesCipher(key2);
			dc[2] = new DesCipher(key3);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public ThreeDesOrMac(String key1, String key2, String key3) {
		dc = new DesCipher[3];
		try {
			dc[0] = new DesCipher(key1.getBytes());
			dc[1] = new DesCipher(key2.getBytes());
			dc[2] = new DesCipher(key3.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 根据密钥字节初始化dc
	public void initKeyByte(byte[] downKeyB) {
		byte[] key1 = new byte[8];
		byte[] key2 = new byte[8];
		byte[] key3 = new byte[8];
		dc = new DesCipher[3];
		try {
			// The key length picks the layout. 8 bytes give K,K,K; 16 bytes give K1,K2,K1 from
			// bytes 0-7 and 8-15; 24 bytes give K1,K2,K3. Any other length leaves all three stages
			// null.
			if (downKeyB.length == 8) {
				dc[0] = new DesCipher(downKeyB);
				dc[1] = new DesCipher(downKeyB);
				dc[2] = new DesCipher(downKeyB);
			} else if (downKeyB.length == 16) {
				System.arraycopy(downKeyB, 0, key1, 0, 8);
				System.arraycopy(downKeyB, 8, key2, 0, 8);
				System.arraycopy(downKeyB, 0, key3, 0, 8);
				dc[0] = new DesCipher(key1);
				dc[1] = new DesCipher(key2);
				dc[2] = new DesCipher(key3);
			} else if (downKeyB.length == 24) {
				System.arraycopy(downKeyB, 0, key1, 0, 8);
				System.arraycopy(downKeyB, 8, key2, 0, 8);
				System.arraycopy(downKeyB, 16, key3, 0, 8);
				dc[0] = new DesCipher(key1);
				dc[1] = new DesCipher(key2);
				dc[2] = new DesCipher(key3);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The output has the same length as the input. An input length that is not a multiple of 8
	 * makes the last arraycopy throw, so callers must pad first.
	 */
	public byte[] ThreeDesEncrypt(byte[] data)
			throws BadPaddingException, IllegalBlockSizeException {
		byte[] desTxt = new byte[data.length];
		byte[] tmpData = new byte[8];
		byte[] updateData = null;
		byte[] ebytes = null;
		byte[] dbytes = null;
		int j = 0;
		for (int i = 0; i < data.length; i = i + 8) {
			System.arraycopy(data, i, tmpData, 0, 8);
			// 加密
			ebytes = dc[0].encrypt(tmpData);
			// 解密
			dbytes = dc[1].decrypt(ebytes);
			// 加密
			updateData = dc[2].encrypt(dbytes);
			System.arraycopy(updateData, 0, desTxt, j, 8);
			j += 8;
		}
		return desTxt;
	}

	/**
	 * Undoes ThreeDesEncrypt by running the stages in reverse: dc[2] decrypt, dc[1] encrypt, dc[0]
	 * decrypt.
	 */
	public byte[] ThreeDesDecrypt(byte[] data)
			throws BadPaddingException, IllegalBlockSizeException {
		byte[] desTxt = new byte[data.length];
		byte[] tmpData = new byte[8];
		byte[] updateData = null;
		byte[] ebytes = null;
		byte[] dbytes = null;
		int j = 0;
		for (int i = 0; i < data.length; i = i + 8) {
			System.arraycopy(data, i, tmpData, 0, 8);
			// 解密
			dbytes = dc[2].decrypt(tmpData);
			// 加密
			ebytes = dc[1].encrypt(dbytes);
			// 解密
			updateData = dc[0].decrypt(ebytes);
			System.arraycopy(updateData, 0, desTxt, j, 8);
			j += 8;
		}
		return desTxt;
	}

	/**
	 * 产生MAC
	 * 
	 * @param dataHexStr
	 *            MAC数据（十六进制字符串）
	 * @param keyHexStr
	 *            密钥（十六进制字符串）
	 * @param tripleDes
	 *            true 为3DES算法，否则为单DES算法
	 */
	public byte[] mac(String dataHexStr, String keyHexStr, boolean tripleDes)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		byte[] data = HexAscByteUtil.hexStr2ByteArr(dataHexStr);
		byte[] key = HexAscByteUtil.hexStr2ByteArr(keyHexStr);
		return mac(data, key, tripleDes);
	}

	public byte[] mac(byte[] dataB, byte[] key, boolean tripleDes)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		byte[] key1 = new byte[8];
		byte[] key2 = new byte[8];
		byte[] encrypted = null;
		byte[] temp = null;
		byte[] desTxt = null;
		byte[] lptrFir = new byte[8];
		byte[] lptrNxt = new byte[8];
		ThreeDesOrMac macCipher = new ThreeDesOrMac();	// the MAC key leaves this instance's keys as they are
		DesCipher[] dc = macCipher.dc = new DesCipher[3];
		// With tripleDes the key needs at least 16 bytes, otherwise at least 8. A shorter key
		// makes arraycopy throw before any stage is built.
		if (tripleDes) {
			// 双倍长密钥：key1、key2、key1
			System.arraycopy(key, 0, key1, 0, 8);
			System.arraycopy(key, 8, key2, 0, 8);
			dc[0] = new DesCipher(key1);
			dc[1] = new DesCipher(key2);
			dc[2] = new DesCipher(key1);
		} else {
			// 单倍长密钥：三个对象使用同一密钥
			System.arraycopy(key, 0, key1, 0, 8);
			System.arraycopy(key, 0, key2, 0, 8);
			dc[0] = new DesCipher(key1);
			dc[1] = new DesCipher(key2);
			dc[2] = new DesCipher(key1);
		}

		int blockCount;
		// 补零用的8字节
		byte[] zeroPad = new byte[8];
		// Example: 13 bytes give 13 % 8 = 5, so overflowNum is 3, the data is zero-padded to 16
		// bytes and blockCount is 2. A length divisible by 8 gives overflowNum 8 and no padding.
		int overflowNum = 8 - (dataB.length % 8);// 溢出字节数,不够八个字节的数据

		int len = dataB.length;
		byte[] onceData = null;
		if (overflowNum == 8) {// 刚好够8倍字节
			blockCount = len / 8;
			onceData = new byte[dataB.length];
			System.arraycopy(dataB, 0, onceData, 0, dataB.length);
		} else {// 按8字节进行组装
			onceData = new byte[dataB.length + overflowNum];// 填充后的数据
			blockCount = (len / 8) + 1;
			System.arraycopy(dataB, 0, onceData, 0, dataB.length);
			System.arraycopy(zeroPad, 0, onceData, dataB.length, overflowNum);
		}
		// 执行算法
		int h = 0;
		// Empty data gives blockCount 0 and an empty onceData, so this copy throws. Otherwise the
		// loop XORs each following block into lptrFir, leaving the XOR of all blocks.
		System.arraycopy(onceData, h << 3, lptrFir, 0, 8);
		for (int c = 0; c < blockCount - 1; c++) {
			System.arraycopy(onceData, (h + 1) << 3, lptrNxt, 0, 8);
			// 异或添加到lptrFir
			this.poXor(lptrFir, lptrNxt, 8);
			h = c + 1;
		}
		// 转为十六进制字符串
		String xorV = HexAscByteUtil.byteArr2HexStr(lptrFir);
		// 转字符小写到大写
		xorV = xorV.toUpperCase();
		// Intermediate values are printed to standard output at each step.
		System.out.println("异或结果：" + xorV);
		byte[] ba = xorV.getBytes();
		// 测试
		System.out.println("转化结果：" + HexAscByteUtil.byteArr2HexStr(ba));
		// The 8 XOR bytes become 16 uppercase hex characters, and their ASCII codes form two
		// halves. The first half is encrypted, and the second half is XORed into that result.
		System.arraycopy(ba, 0, lptrFir, 0, 8);
		System.arraycopy(ba, 8, lptrNxt, 0, 8);
		System.out.println("前8字节:" + HexAscByteUtil.byteArr2HexStr(lptrFir));
		System.out.println("后8字节：" + HexAscByteUtil.byteArr2HexStr(lptrNxt));
		if (tripleDes) {
			// 加密
			encrypted = macCipher.ThreeDesEncrypt(lptrFir);
		} else {
			encrypted = dc[0].encrypt(lptrFir);
		}
		System.out.println("加密结果：" + HexAscByteUtil.byteArr2HexStr(encrypted));
		// 后进行异或
		this.poXor(encrypted, lptrNxt, 8);
		System.out.println("异或结果：" + HexAscByteUtil.byteArr2HexStr(encrypted));

		// 加密
		if (tripleDes) {
			temp = macCipher.ThreeDesEncrypt(encrypted);
		} else {
			temp = dc[0].encrypt(encrypted);
		}

		// The second ciphertext is written as uppercase hex again. The MAC is the ASCII of its
		// first 8 characters, which is the first 4 ciphertext bytes in hex form.
		xorV = HexAscByteUtil.byteArr2HexStr(temp);
		// 转字符小写到大写
		xorV = xorV.toUpperCase();
		// 测试
		System.out.println("加密后转化结果：" + xorV);
		desTxt = new byte[8];
		System.arraycopy(xorV.getBytes(), 0, desTxt, 0, 8);
		System.out.println("最终mac：" + HexAscByteUtil.byteArr2HexStr(xorV.getBytes()));
		return desTxt;
	}

	// 异或运算,对前8字节做异或，结果保存到output中；flag未使用
	private static void poXor(byte[] output, byte[] input, int flag) {
		int i = 0;
		for (i = 0; i < 8; i++) {
			// Only the first 8 bytes are combined, so both arrays need at least 8 bytes.
			output[i] ^= input[i];
		}
	}

}
