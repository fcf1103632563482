/*
 * Decodes a payload of back-to-back type-length-value records into a BleDeviceVisualInfo, calling
 * one setter per recognised type. Each record is one type byte, one unsigned length byte and that
 * many value bytes. Text fields use the platform default charset, and one-byte fields take only
 * the first value byte.
 */
package com.garvivan.bleSdk;

/**
 * BLE 设备返回的具体数据解析
 */
public final class BleDeviceInfoParser {

	/**
	 * 解析成对象
	 */
	public static BleDeviceVisualInfo parse(byte[] abyData) {
		// A null payload returns null; an empty payload returns a fresh object with nothing set.
		BleDeviceVisualInfo info = new BleDeviceVisualInfo();
		if (abyData == null) {
			return null;
		}
		int iDeviceInfoLen = abyData.length;
		int iTmpLen;
		byte byTLVType;
		byte[] abyTLVVal;
		int iOffset = 0;

		try {
			while (iOffset < iDeviceInfoLen) {
				// Example: 01 03 41 42 43 reads type 0x01 and length 3, copies three bytes, moves
				// iOffset from 0 to 5 and sets the model to "ABC". The length is masked, so 0x80
				// and above mean 128 to 255.
				byTLVType = abyData[iOffset++];
				// 具体内容长度
				iTmpLen = abyData[iOffset++] & 0xFF;
				// 赋值到abyTLVVal数组
				abyTLVVal = new byte[iTmpLen];
				System.arraycopy(abyData, iOffset, abyTLVVal, 0, iTmpLen);
				iOffset += iTmpLen;

				switch (byTLVType) {
				// 解析各个类型的内容
				case 0x01:
					// 产品型号（规格号）
					info.setStrProdModel(new String(abyTLVVal));
					break;

				case 0x02:
					// 产品硬件版本
					if (iTmpLen == 0) {
						// A zero-length value stores the bytAttributeNull marker, because reading
						// abyTLVVal[0] would throw.
						info.setBytProdHwVer(BleDeviceVisualInfo.bytAttributeNull);
					} else {
						info.setBytProdHwVer(abyTLVVal[0]);
					}
					break;

				case 0x03:
					// 产品PN号
					info.setStrProdPn(new String(abyTLVVal));
					break;

				case 0x04:
					// 产品SN号
					info.setStrProdSn(new String(abyTLVVal));
					break;

				case 0x05:
					// 产品软件版本
					if (iTmpLen == 0) {
						info.setBytProdSwVer(BleDeviceVisualInfo.bytAttributeNull);
					} else {
						info.setBytProdSwVer(abyTLVVal[0]);
					}
					break;

				case 0x06:
					// 系统标识
					if (iTmpLen == 0) {
						info.setBytSysFlag(BleDeviceVisualInfo.bytAttributeNull);
					} else {
						info.setBytSysFlag(abyTLVVal[0]);
					}
					break;

				case 0x07:
					// 芯片UID
					info.setBytChipUid(abyTLVVal);
					break;

				case 0x08:
					// 蓝牙认证码
					info.setStrBtAuth(new String(abyTLVVal));
					break;

				case 0x09:
					// 蓝牙名称
					info.setStrBtName(new String(abyTLVVal));
					break;

				case 0x0A:
					// 蓝牙PIN码
					info.setStrBtPin(new String(abyTLVVal));
					break;

				case 0x0B:
					// 蓝牙地址
					info.setStrBtAddr(new String(abyTLVVal));
					break;

				case 0x0C:
					// 电池电量百分比
					if (iTmpLen == 0) {
						info.setBytVoltPercent(BleDeviceVisualInfo.bytAttributeNull);
					} else {
						info.setBytVoltPercent(abyTLVVal[0]);
					}
					break;

				case 0x0D:
					// 充电状态
					if (iTmpLen == 0) {
						info.setBytChgState(BleDeviceVisualInfo.bytAttributeNull);
					} else {
						info.setBytChgState(abyTLVVal[0]);
					}
					break;

				case 0x20:
					// tdk应用程序版本
					if (iTmpLen == 0) {
						info.setBytTdkVer(BleDeviceVisualInfo.bytAttributeNull);
					} else {
						info.setBytTdkVer(abyTLVVal[0]);
					}
					break;

				case 0x22:
					// amk应用程序版本
					if (iTmpLen == 0) {
						info.setBytAmkVer(BleDeviceVisualInfo.bytAttributeNull);
					} else {
						info.setBytAmkVer(abyTLVVal[0]);
					}
					break;

				// Unknown types are skipped; their value bytes were already stepped over by the
				// length.
				default:
					break;
				}
			}
		} catch (Exception e) {
			// If a record's length runs past the end, the index read or arraycopy throws. The
			// exception is printed, and the fields set so far are still returned.
			e.printStackTrace();
		}

		return info;
	}
}
