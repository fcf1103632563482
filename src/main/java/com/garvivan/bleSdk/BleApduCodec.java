/*
 * Builds and parses the byte frames exchanged with a BLE card-reader device. Every outgoing frame
 * has the same layout: sequence number, command code, two length bytes, data body, checksum. The
 * builders differ only in the command code and in how they assemble the body, either as
 * tag-length-value records or as raw bytes. The sequence number is static state shared by all
 * builders through nextSeqNo, and it is seeded once when getInstance creates the singleton.
 * Incoming frames are unescaped and checked for 0x7E and 0x7F markers; parsePayload returns the
 * data part, and parseStatus returns the status byte after checking the checksum.
 */
package com.garvivan.bleSdk;

import android.util.Log;

public final class BleApduCodec {
    /**
     * Only parsePayload reads this flag, and it logs the unescaped incoming frame in hex when the
     * flag is true. Because the field is static, setDebugMode changes it for every caller.
     */
    private static boolean debug = false;
    /**
     * Holds the last sequence number handed out. It is static, so every builder call advances the
     * same counter, whoever asks for the frame.
     */
    private static byte seqNo = 0;
    private static BleApduCodec instance = null;

    private BleApduCodec() {
        Log.i("BleTradeMsgPack", "Init JniConnectMsg");
        // Math.random() is below 1, so the product truncates to 0..254. Values from 128 up wrap to
        // negative bytes; for example, 200 becomes (byte) 0xC8, and nextSeqNo still increments it
        // normally.
        seqNo = (byte) (255 * Math.random());
    }

    /**
     * The builders are instance methods, so the constructor and the sequence seed always run
     * before the first frame is built. The static parse methods need no instance.
     */
    public static synchronized BleApduCodec getInstance() {
        if (instance == null) instance = new BleApduCodec();
        return instance;
    }

    public static void setDebugMode(boolean dbg) {
        debug = dbg;
    }

    // 构建获取设备初始化信息
    public final byte[] buildSetDeviceInitInfoCmd(BleDeviceInitInfo bleDeviceInitInfo) {
        // The body starts empty rather than null, so when every attribute is marked absent the
        // result is a bare 5-byte frame: sequence, 0x03, 0x00, 0x00, checksum.
        byte[] dataBody = new byte[0];
        int len = 0;
        int i = 0;
        // This scratch buffer holds the TLV records, which together must fit in 512 bytes. Each
        // value must stay under 256 bytes because its length goes into a single byte; a 300-byte
        // value would be labelled 0x2C.
        byte[] allDataBodyTmp = new byte[512];
        String strProdModel;
        byte bytProdHwVer;
        String strProdPn;
        String strProdSn;
        byte bytSysFlag;
        String strBtAuth;
        String strBtName;
        String strBtPin;
        String strBtAddr;

        // Each attribute takes one of three paths. If it equals the strAttributeNeed marker
        // (ignoring case), only the tag and length 0 are written. If it equals strAttributeNull,
        // nothing is written. Anything else writes tag, length and value. The getters must not
        // return null, since equalsIgnoreCase is called on the result.
        strProdModel = bleDeviceInitInfo.getStrProdModel();
        if (strProdModel.equalsIgnoreCase(BleDeviceInitInfo.strAttributeNeed)) {
            allDataBodyTmp[i++] = (byte) 0x01; // tag
            allDataBodyTmp[i++] = (byte) 0x00; // 产品名称长度为0
        } else if (!strProdModel.equalsIgnoreCase(BleDeviceInitInfo.strAttributeNull)) {
            allDataBodyTmp[i++] = (byte) 0x01;
            // The value is trimmed and encoded with the platform default charset, so " AB12 "
            // yields 01 04 41 42 31 32 under any ASCII-compatible charset. The length counts
            // encoded bytes, not characters.
            len = strProdModel.trim().getBytes().length;
            allDataBodyTmp[i++] = (byte) len;
            System.arraycopy(strProdModel.trim().getBytes(), 0, allDataBodyTmp, i, len);
            i += len;
        }

        bytProdHwVer = bleDeviceInitInfo.getBytProdHwVer();
        // One-byte attributes follow the same three paths, compared against the byte markers
        // instead. A real value always has length 1.
        if (bytProdHwVer == BleDeviceInitInfo.bytAttributeNeed) {
            allDataBodyTmp[i++] = (byte) 0x02; // tag
            allDataBodyTmp[i++] = (byte) 0x00; // value len
        } else if (bytProdHwVer != BleDeviceInitInfo.bytAttributeNull) {
            allDataBodyTmp[i++] = (byte) 0x02; // tag
            allDataBodyTmp[i++] = (byte) 0x01; // value len
            allDataBodyTmp[i++] = bytProdHwVer;
        }

        strProdPn = bleDeviceInitInfo.getStrProdPn();
        if (strProdPn.equalsIgnoreCase(BleDeviceInitInfo.strAttributeNeed)) {
            allDataBodyTmp[i++] = (byte) 0x03; // tag
            allDataBodyTmp[i++] = (byte) 0x00; // value len
        } else if (!strProdPn.equalsIgnoreCase(BleDeviceInitInfo.strAttributeNull)) {
            allDataBodyTmp[i++] = (byte) 0x03;
            len = strProdPn.trim().getBytes().length;
            allDataBodyTmp[i++] = (byte) len;
            System.arraycopy(strProdPn.trim().getBytes(), 0, allDataBodyTmp, i, len);
            i += len;
        }

        strProdSn = bleDeviceInitInfo.getStrProdSn();
        if (strProdSn.equalsIgnoreCase(BleDeviceInitInfo.strAttributeNeed)) {
            allDataBodyTmp[i++] = (byte) 0x04; // tag
            allDataBodyTmp[i++] = (byte) 0x00; // value len
        } else if (!strProdSn.equalsIgnoreCase(BleDeviceInitInfo.strAttributeNull)) {
            allDataBodyTmp[i++] = (byte) 0x04;
            len = strProdSn.trim().getBytes().length;
            allDataBodyTmp[i++] = (byte) len;
            System.arraycopy(strProdSn.trim().getBytes(), 0, allDataBodyTmp, i, len);
            i += len;
        }

        bytProdHwVer = bleDeviceInitInfo.getBytProdHwVer();
        if (bytProdHwVer == BleDeviceInitInfo.bytAttributeNeed) {
            allDataBodyTmp[i++] = (byte) 0x05; // tag
            allDataBodyTmp[i++] = (byte) 0x00; // value len
        } else if (bytProdHwVer != BleDeviceInitInfo.bytAttributeNull) {
            allDataBodyTmp[i++] = (byte) 0x05; // tag
            allDataBodyTmp[i++] = (byte) 0x01; // value len
            allDataBodyTmp[i++] = bytProdHwVer;
        }

        bytSysFlag = bleDeviceInitInfo.getBytSysFlag();
        if (bytSysFlag == BleDeviceInitInfo.bytAttributeNeed) {
            allDataBodyTmp[i++] = (byte) 0x06; // tag
            allDataBodyTmp[i++] = (byte) 0x00; // value len
        } else if (bytSysFlag != BleDeviceInitInfo.bytAttributeNull) {
            allDataBodyTmp[i++] = (byte) 0x06; // tag
            allDataBodyTmp[i++] = (byte) 0x01; // value len
            allDataBodyTmp[i++] = bytSysFlag;
        }

        strBtAuth = bleDeviceInitInfo.getStrBtAuth();
        if (strBtAuth.equalsIgnoreCase(BleDeviceInitInfo.strAttributeNeed)) {
            allDataBodyTmp[i++] = (byte) 0x08; // tag
            allDataBodyTmp[i++] = (byte) 0x00; // value len
        } else if (!strBtAuth.equalsIgnoreCase(BleDeviceInitInfo.strAttributeNull)) {
            allDataBodyTmp[i++] = (byte) 0x08;
            len = strBtAuth.trim().getBytes().length;
            allDataBodyTmp[i++] = (byte) len;
            System.arraycopy(strBtAuth.trim().getBytes(), 0, allDataBodyTmp, i, len);
            i += len;
        }

        strBtName = bleDeviceInitInfo.getStrBtName();
        if (strBtName.equalsIgnoreCase(BleDeviceInitInfo.strAttributeNeed)) {
            allDataBodyTmp[i++] = (byte) 0x09; // tag
            allDataBodyTmp[i++] = (byte) 0x00; // value len
        } else if (!strBtName.equalsIgnoreCase(BleDeviceInitInfo.strAttributeNull)) {
            allDataBodyTmp[i++] = (byte) 0x09;
            // Here the encoded name goes through Utils.convertBtNameToValidUtf8Len. The array it
            // returns, not the raw bytes, sets the length byte and is what gets copied.
            byte[] bytBtName = Utils.convertBtNameToValidUtf8Len(strBtName.trim().getBytes());
            len = bytBtName.length;
            allDataBodyTmp[i++] = (byte) len;
            System.arraycopy(bytBtName, 0, allDataBodyTmp, i, len);
            i += len;
        }

        strBtPin = bleDeviceInitInfo.getStrBtPin();
        if (strBtPin.equalsIgnoreCase(BleDeviceInitInfo.strAttributeNeed)) {
            allDataBodyTmp[i++] = (byte) 0x0A; // tag
            allDataBodyTmp[i++] = (byte) 0x00; // value len
        } else if (!strBtPin.equalsIgnoreCase(BleDeviceInitInfo.strAttributeNull)) {
            allDataBodyTmp[i++] = (byte) 0x0A;
            len = strBtPin.trim().getBytes().length;
            allDataBodyTmp[i++] = (byte) len;
            System.arraycopy(strBtPin.trim().getBytes(), 0, allDataBodyTmp, i, len);
            i += len;
        }

        strBtAddr = bleDeviceInitInfo.getStrBtAddr();
        if (strBtAddr.equalsIgnoreCase(BleDeviceInitInfo.strAttributeNeed)) {
            allDataBodyTmp[i++] = (byte) 0x0B; // tag
            allDataBodyTmp[i++] = (byte) 0x00; // value len
        } else if (!strBtAddr.equalsIgnoreCase(BleDeviceInitInfo.strAttributeNull)) {
            allDataBodyTmp[i++] = (byte) 0x0B;
            len = strBtAddr.trim().getBytes().length;
            allDataBodyTmp[i++] = (byte) len;
            System.arraycopy(strBtAddr.trim().getBytes(), 0, allDataBodyTmp, i, len);
            i += len;
        }

        // i is both the write position and the body length, so copying i bytes drops the unused
        // tail of the 512-byte buffer.
        if (i != 0) {
            dataBody = new byte[i];
            System.arraycopy(allDataBodyTmp, 0, dataBody, 0, i);
        }

        // The frame is the body plus 5 bytes: sequence at index 0, command at 1, the two-byte
        // length at 2 and 3, the body from 4, and the checksum in the last slot.
        byte[] sendBody = new byte[dataBody.length + 5];
        sendBody[0] = nextSeqNo(); // 序列号
        sendBody[1] = 0x03; // 命令
        sendBody[2] = HexAscByteUtil.getByteFromInt(dataBody.length, 2); // LenH
        sendBody[3] = HexAscByteUtil.getByteFromInt(dataBody.length, 3); // LenL
        System.arraycopy(dataBody, 0, sendBody, 4, dataBody.length); // data
        // getBCC is given index 0 and index length-2, the last byte before the checksum slot, so
        // the sequence number and command are included. For a 9-byte body the frame is 14 bytes
        // and the second index is 12.
        sendBody[sendBody.length - 1] = HexAscByteUtil.getBCC(sendBody, 0, sendBody.length - 2);

        return sendBody;
    }

    public final byte[] buildGetDeviceVisualInfoCmd() {
        // Delegates to the overload with a BleDeviceVisualInfo built by its boolean constructor.
        // That class decides which tags end up requested.
        BleDeviceVisualInfo bleDeviceVisualInfo = new BleDeviceVisualInfo(true);
        return buildGetDeviceVisualInfoCmd(bleDeviceVisualInfo);
    }

    // 构建获取设备基本信息
    public final byte[] buildGetDeviceVisualInfoCmd(BleDeviceVisualInfo bleDeviceVisualInfo) {
        /*
        ProdModel = 0x01, ProdHwVer = 0x02,
        ProdPn = 0x03, ProdSn = 0x04,
        SysFlag = 0x06, ChipUid = 0x07,
        BtAuth = 0x08, BtName = 0x09,
        BtPin = 0x0A, BtAddr = 0x0B,
        BatVoltRate = 0x0C, ChgState = 0x0D,
        TdkVer = 0x20, AmkVer = 0x22
        */

        byte[] dataBody = null;
        int len = 0;
        int i = 0;
        byte[] allDataBodyTmp = new byte[512];
        String strProdModel;
        byte bytProdHwVer;
        String strProdPn;
        String strProdSn;
        byte bytSysFlag;
        byte[] bytChipUid;
        String strBtAuth;
        String strBtName;
        String strBtPin;
        String strBtAddr;


        strProdModel = bleDeviceVisualInfo.getStrProdModel();
        if (strProdModel.equalsIgnoreCase(BleDeviceVisualInfo.strAttributeNeed)) {
            allDataBodyTmp[i++] = (byte) 0x01; // tag
            allDataBodyTmp[i++] = (byte) 0x00; // 产品名称长度为0
        } else if (!strProdModel.equalsIgnoreCase(BleDeviceVisualInfo.strAttributeNull)) {
            allDataBodyTmp[i++] = (byte) 0x01;
            len = strProdModel.trim().getBytes().length;
            allDataBodyTmp[i++] = (byte) len;
            System.arraycopy(strProdModel.trim().getBytes(), 0, allDataBodyTmp, i, len);
            i += len;
        }

        bytProdHwVer = bleDeviceVisualInfo.getBytProdHwVer();
        if (bytProdHwVer == BleDeviceVisualInfo.bytAttributeNeed) {
            allDataBodyTmp[i++] = (byte) 0x02; // tag
            allDataBodyTmp[i++] = (byte) 0x00; // value len
        } else if (bytProdHwVer != BleDeviceVisualInfo.bytAttributeNull) {
            allDataBodyTmp[i++] = (byte) 0x02; // tag
            allDataBodyTmp[i++] = (byte) 0x01; // value len
            allDataBodyTmp[i++] = bytProdHwVer;
        }

        strProdPn = bleDeviceVisualInfo.getStrProdPn();
        if (strProdPn.equalsIgnoreCase(BleDeviceVisualInfo.strAttributeNeed)) {
            allDataBodyTmp[i++] = (byte) 0x03; // tag
            allDataBodyTmp[i++] = (byte) 0x00; // value len
        } else if (!strProdPn.equalsIgnoreCase(BleDeviceVisualInfo.strAttributeNull)) {
            allDataBodyTmp[i++] = (byte) 0x03;
            len = strProdPn.trim().getBytes().length;
            allDataBodyTmp[i++] = (byte) len;
            System.arraycopy(strProdPn.trim().getBytes(), 0, allDataBodyTmp, i, len);
            i += len;
        }

        strProdSn = bleDeviceVisualInfo.getStrProdSn();
        if (strProdSn.equalsIgnoreCase(BleDeviceVisualInfo.strAttributeNeed)) {
            allDataBodyTmp[i++] = (byte) 0x04; // tag
            allDataBodyTmp[i++] = (byte) 0x00; // value len
        } else if (!strProdSn.equalsIgnoreCase(BleDeviceVisualInfo.strAttributeNull)) {
            allDataBodyTmp[i++] = (byte) 0x04;
            len = strProdSn.trim().getBytes().length;
            allDataBodyTmp[i++] = (byte) len;
            System.arraycopy(strProdSn.trim().getBytes(), 0, allDataBodyTmp, i, len);
            i += len;
        }

        bytProdHwVer = bleDeviceVisualInfo.getBytProdHwVer();
        if (bytProdHwVer == BleDeviceVisualInfo.bytAttributeNeed) {
            allDataBodyTmp[i++] = (byte) 0x05; // tag
            allDataBodyTmp[i++] = (byte) 0x00; // value len
        } else if (bytProdHwVer != BleDeviceVisualInfo.bytAttributeNull) {
            allDataBodyTmp[i++] = (byte) 0x05; // tag
            allDataBodyTmp[i++] = (byte) 0x01; // value len
            allDataBodyTmp[i++] = bytProdHwVer;
        }

        bytSysFlag = bleDeviceVisualInfo.getBytSysFlag();
        if (bytSysFlag == BleDeviceVisualInfo.bytAttributeNeed) {
            allDataBodyTmp[i++] = (byte) 0x06; // tag
            allDataBodyTmp[i++] = (byte) 0x00; // value len
        } else if (bytSysFlag != BleDeviceVisualInfo.bytAttributeNull) {
            allDataBodyTmp[i++] = (byte) 0x06; // tag
            allDataBodyTmp[i++] = (byte) 0x01; // value len
            allDataBodyTmp[i++] = bytSysFlag;
        }

        bytChipUid = bleDeviceVisualInfo.getBytChipUid();
        // The chip UID is an array. If it is null or empty the tag is left out, and only its first
        // byte is compared with the markers. Otherwise the whole array is the value; for example,
        // an 8-byte UID gives 07 08 followed by its 8 bytes.
        if (bytChipUid != null && bytChipUid.length != 0 && bytChipUid[0] == BleDeviceVisualInfo.bytAttributeNeed) {
            allDataBodyTmp[i++] = (byte) 0x07; // tag
            allDataBodyTmp[i++] = (byte) 0x00; // value len
        } else if (bytChipUid != null && bytChipUid.length != 0 && bytChipUid[0] != BleDeviceVisualInfo.bytAttributeNull) {
            allDataBodyTmp[i++] = (byte) 0x07; // tag
            len = bytChipUid.length;
            allDataBodyTmp[i++] = (byte) len;
            System.arraycopy(bytChipUid, 0, allDataBodyTmp, i, len);
            i += len;
        }

        strBtAuth = bleDeviceVisualInfo.getStrBtAuth();
        if (strBtAuth.equalsIgnoreCase(BleDeviceVisualInfo.strAttributeNeed)) {
            allDataBodyTmp[i++] = (byte) 0x08; // tag
            allDataBodyTmp[i++] = (byte) 0x00; // value len
        } else if (!strBtAuth.equalsIgnoreCase(BleDeviceVisualInfo.strAttributeNull)) {
            allDataBodyTmp[i++] = (byte) 0x08;
            len = strBtAuth.trim().getBytes().length;
            allDataBodyTmp[i++] = (byte) len;
            System.arraycopy(strBtAuth.trim().getBytes(), 0, allDataBodyTmp, i, len);
            i += len;
        }

        strBtName = bleDeviceVisualInfo.getStrBtName();
        if (strBtName.equalsIgnoreCase(BleDeviceVisualInfo.strAttributeNeed)) {
            allDataBodyTmp[i++] = (byte) 0x09; // tag
            allDataBodyTmp[i++] = (byte) 0x00; // value len
        } else if (!strBtName.equalsIgnoreCase(BleDeviceVisualInfo.strAttributeNull)) {
            allDataBodyTmp[i++] = (byte) 0x09;
            len = strBtName.trim().getBytes().length;
            allDataBodyTmp[i++] = (byte) len;
            System.arraycopy(strBtName.trim().getBytes(), 0, allDataBodyTmp, i, len);
            i += len;
        }

        strBtPin = bleDeviceVisualInfo.getStrBtPin();
        if (strBtPin.equalsIgnoreCase(BleDeviceVisualInfo.strAttributeNeed)) {
            allDataBodyTmp[i++] = (byte) 0x0A; // tag
            allDataBodyTmp[i++] = (byte) 0x00; // value len
        } else if (!strBtPin.equalsIgnoreCase(BleDeviceVisualInfo.strAttributeNull)) {
            allDataBodyTmp[i++] = (byte) 0x0A;
            len = strBtPin.trim().getBytes().length;
            allDataBodyTmp[i++] = (byte) len;
            System.arraycopy(strBtPin.trim().getBytes(), 0, allDataBodyTmp, i, len);
            i += len;
        }

        strBtAddr = bleDeviceVisualInfo.getStrBtAddr();
        if (strBtAddr.equalsIgnoreCase(BleDeviceVisualInfo.strAttributeNeed)) {
            allDataBodyTmp[i++] = (byte) 0x0B; // tag
            allDataBodyTmp[i++] = (byte) 0x00; // value len
        } else if (!strBtAddr.equalsIgnoreCase(BleDeviceVisualInfo.strAttributeNull)) {
            allDataBodyTmp[i++] = (byte) 0x0B;
            len = strBtAddr.trim().getBytes().length;
            allDataBodyTmp[i++] = (byte) len;
            System.arraycopy(strBtAddr.trim().getBytes(), 0, allDataBodyTmp, i, len);
            i += len;
        }

        // bytProdHwVer is reused as scratch for the battery, charge-state, Tdk and Amk bytes. Each
        // follows the one-byte three-path pattern with its own tag.
        bytProdHwVer = bleDeviceVisualInfo.getBytVoltPercent();
        if (bytProdHwVer == BleDeviceVisualInfo.bytAttributeNeed) {
            allDataBodyTmp[i++] = (byte) 0x0C; // tag
            allDataBodyTmp[i++] = (byte) 0x00; // value len
        } else if (bytProdHwVer != BleDeviceVisualInfo.bytAttributeNull) {
            allDataBodyTmp[i++] = (byte) 0x0C; // tag
            allDataBodyTmp[i++] = (byte) 0x01; // value len
            allDataBodyTmp[i++] = bytProdHwVer;
        }

        bytProdHwVer = bleDeviceVisualInfo.getBytChgState();
        if (bytProdHwVer == BleDeviceVisualInfo.bytAttributeNeed) {
            allDataBodyTmp[i++] = (byte) 0x0D; // tag
            allDataBodyTmp[i++] = (byte) 0x00; // value len
        } else if (bytProdHwVer != BleDeviceVisualInfo.bytAttributeNull) {
            allDataBodyTmp[i++] = (byte) 0x0D; // tag
            allDataBodyTmp[i++] = (byte) 0x01; // value len
            allDataBodyTmp[i++] = bytProdHwVer;
        }

        bytProdHwVer = bleDeviceVisualInfo.getBytTdkVer();
        if (bytProdHwVer == BleDeviceVisualInfo.bytAttributeNeed) {
            allDataBodyTmp[i++] = (byte) 0x20; // tag
            allDataBodyTmp[i++] = (byte) 0x00; // value len
        } else if (bytProdHwVer != BleDeviceVisualInfo.bytAttributeNull) {
            allDataBodyTmp[i++] = (byte) 0x20; // tag
            allDataBodyTmp[i++] = (byte) 0x01; // value len
            allDataBodyTmp[i++] = bytProdHwVer;
        }

        bytProdHwVer = bleDeviceVisualInfo.getBytAmkVer();
        if (bytProdHwVer == BleDeviceVisualInfo.bytAttributeNeed) {
            allDataBodyTmp[i++] = (byte) 0x22; // tag
            allDataBodyTmp[i++] = (byte) 0x00; // value len
        } else if (bytProdHwVer != BleDeviceVisualInfo.bytAttributeNull) {
            allDataBodyTmp[i++] = (byte) 0x22; // tag
            allDataBodyTmp[i++] = (byte) 0x01; // value len
            allDataBodyTmp[i++] = bytProdHwVer;
        }

        // Here dataBody starts null, so at least one attribute must produce a record. With none,
        // reading dataBody.length below throws NullPointerException instead of building an empty
        // frame.
        if (i != 0) {
            dataBody = new byte[i];
            System.arraycopy(allDataBodyTmp, 0, dataBody, 0, i);
        }

        byte[] sendBody = new byte[dataBody.length + 5];
        sendBody[0] = nextSeqNo(); // 序列号
        // The frame layout matches the init-info builder; only the command differs, 0x02 instead
        // of 0x03.
        sendBody[1] = 0x02; // 命令
        sendBody[2] = HexAscByteUtil.getByteFromInt(dataBody.length, 2); // LenH
        sendBody[3] = HexAscByteUtil.getByteFromInt(dataBody.length, 3); // LenL
        System.arraycopy(dataBody, 0, sendBody, 4, dataBody.length); // data
        sendBody[sendBody.length - 1] = HexAscByteUtil.getBCC(sendBody, 0, sendBody.length - 2);

        return sendBody;
    }

    // 构建获取搜索卡命令
    public final byte[] buildRfmSearchCardCmd(byte cardType) {
        Log.i("BleTradeMsgPack", "Enter packSearchCardCmd!");

        // The body is one TLV record with tag 0x30. For cardType 0x01 the frame is sequence, 0x20,
        // the length 3 in bytes 2 and 3, then 30 01 01, then the checksum: 8 bytes in all.
        byte[] dataBody = new byte[3];
        dataBody[0] = (byte) 0x30; // TAG
        dataBody[1] = 0x01; // 长度
        dataBody[2] = cardType;

        byte[] sendBody = new byte[dataBody.length + 5];
        sendBody[0] = nextSeqNo(); // 序列号
        sendBody[1] = 0x20; // 命令
        sendBody[2] = HexAscByteUtil.getByteFromInt(dataBody.length, 2); // LenH
        sendBody[3] = HexAscByteUtil.getByteFromInt(dataBody.length, 3); // LenL
        System.arraycopy(dataBody, 0, sendBody, 4, dataBody.length); // data
        sendBody[sendBody.length - 1] = HexAscByteUtil.getBCC(sendBody, 0, sendBody.length - 2);

        return sendBody;
    }

    // 构建中止搜索卡命令
    public final byte[] buildRfmCloseCmd() {
        Log.i("BleTradeMsgPack", "Enter packSearchCardCmd!");

        // This command has no body, so both length bytes are zero. getBCC gets 0 and 3, which is
        // what length-2 gives for a 5-byte frame.
        byte[] sendBody = new byte[5];
        sendBody[0] = nextSeqNo(); // 序列号
        sendBody[1] = 0x21; // 命令
        sendBody[2] = 0x00; // LenH
        sendBody[3] = 0x00; // LenL
        sendBody[4] = HexAscByteUtil.getBCC(sendBody, 0, 3);

        return sendBody;
    }

    // 构建向卡片发送卡片发送APDU命令
    public final byte[] packSlotApduCmd(byte cardType, byte slot, byte[] apdu) {
        Log.i("BleTradeMsgPack", "Enter packSentApduCmd!");

        byte[] dataBody = new byte[5 + apdu.length];
        // cardType 0 selects the tag pair 0x20/0x21, and any other value selects 0x22/0x23. The
        // first record carries the one-byte slot and the second carries the APDU.
        dataBody[0] = (byte) (cardType == 0 ? 0x20 : 0x22);
        dataBody[1] = (byte) 0x01; // 长度
        dataBody[2] = slot;
        dataBody[3] = (byte) (cardType == 0 ? 0x21 : 0x23);
        // The APDU length is a single byte, so the APDU must be under 256 bytes. A 5-byte APDU
        // gives a 10-byte body and a 15-byte frame.
        dataBody[4] = (byte) apdu.length; // APDU 长度
        System.arraycopy(apdu, 0, dataBody, 5, apdu.length); // 真正的APDU指令

        byte[] sendBody = new byte[dataBody.length + 5];
        sendBody[0] = nextSeqNo(); // 序列号
        sendBody[1] = 0x04; // 命令
        sendBody[2] = HexAscByteUtil.getByteFromInt(dataBody.length, 2); // LenH
        sendBody[3] = HexAscByteUtil.getByteFromInt(dataBody.length, 3); // LenL
        System.arraycopy(dataBody, 0, sendBody, 4, dataBody.length); // data
        sendBody[sendBody.length - 1] = HexAscByteUtil.getBCC(sendBody, 0, sendBody.length - 2);

        return sendBody;
    }

    // 构建向卡片发送卡片发送APDU命令
    public final byte[] buildApduCmd(byte[] apdu) {
        Log.i("BleTradeMsgPack", "Enter packSentApduCmd!");

        // The APDU is the whole body with no TLV wrapper; the array is only read.
        byte[] dataBody = apdu; // 真正的APDU指令

        byte[] sendBody = new byte[dataBody.length + 5];
        sendBody[0] = nextSeqNo(); // 序列号
        sendBody[1] = 0x22; // 命令
        sendBody[2] = HexAscByteUtil.getByteFromInt(dataBody.length, 2); // LenH
        sendBody[3] = HexAscByteUtil.getByteFromInt(dataBody.length, 3); // LenL
        System.arraycopy(dataBody, 0, sendBody, 4, dataBody.length); // data
        sendBody[sendBody.length - 1] = HexAscByteUtil.getBCC(sendBody, 0, sendBody.length - 2);

        return sendBody;
    }

    // 构建获取终端Ping命令
    public final byte[] buildConnectionTestCmd() {
        // A zero-length frame with command 0x00, laid out the same way as the close command.
        byte[] sendBody = new byte[5];
        sendBody[0] = nextSeqNo(); // 序列号
        sendBody[1] = 0x00; // 命令
        sendBody[2] = 0x00; // LenH
        sendBody[3] = 0x00; // LenL
        sendBody[4] = HexAscByteUtil.getBCC(sendBody, 0, 3);

        return sendBody;
    }


    // 构建向卡片发送卡片写FLASH APDU命令
    public final byte[] buildWriteFlashCmd(byte[] imageBuff, int flashAddr, int dataLen) {
        Log.i("BleTradeMsgPack", "Enter packWriteFlashCmd!");

        // A nine-byte header: 0x05, then the flash address and the data length as big-endian
        // 32-bit values. For example, address 0x1000 is written as 00 00 10 00 at indices 1..4.
        byte[] baseInfo = new byte[9];
        baseInfo[0] = 0x05;
        writeBigEndianInt(baseInfo, 1, flashAddr);
        writeBigEndianInt(baseInfo, 5, dataLen);

        // dataLen is written as given and is not derived from imageBuff.length. The image follows
        // the header unchanged, so the body is 9 + imageBuff.length bytes.
        byte[] dataBody = new byte[9 + imageBuff.length];
        System.arraycopy(baseInfo, 0, dataBody, 0, 9);
        System.arraycopy(imageBuff, 0, dataBody, 9, imageBuff.length); // 真正的镜像APDU

        byte[] sendBody = new byte[dataBody.length + 5];
        sendBody[0] = nextSeqNo(); // 序列号
        sendBody[1] = 0x12; // 命令
        sendBody[2] = HexAscByteUtil.getByteFromInt(dataBody.length, 2); // LenH
        sendBody[3] = HexAscByteUtil.getByteFromInt(dataBody.length, 3); // LenL
        System.arraycopy(dataBody, 0, sendBody, 4, dataBody.length); // data
        sendBody[sendBody.length - 1] = HexAscByteUtil.getBCC(sendBody, 0, sendBody.length - 2);

        return sendBody;
    }

    // 构建向卡片发送卡片擦除FLASH APDU命令
    public final byte[] packCleanFlashCmd(int dataLen) {
        Log.i("BleTradeMsgPack", "Enter packCleanFlashCmd!");

        byte[] baseInfo = new byte[9];
        baseInfo[0] = 0x05;
        // Same header as the write command, but with address 0 and no image, so the body is always
        // 9 bytes and the frame 14.
        writeBigEndianInt(baseInfo, 1, 0);
        writeBigEndianInt(baseInfo, 5, dataLen);

        byte[] dataBody = baseInfo;

        byte[] sendBody = new byte[dataBody.length + 5];
        sendBody[0] = nextSeqNo(); // 序列号
        sendBody[1] = 0x13; // 命令
        sendBody[2] = HexAscByteUtil.getByteFromInt(dataBody.length, 2); // LenH
        sendBody[3] = HexAscByteUtil.getByteFromInt(dataBody.length, 3); // LenL
        System.arraycopy(dataBody, 0, sendBody, 4, dataBody.length); // data
        sendBody[sendBody.length - 1] = HexAscByteUtil.getBCC(sendBody, 0, sendBody.length - 2);

        return sendBody;
    }

    // 构建加密模块初始化命令：密钥类型、密钥索引、密钥
    public final byte[] buildInitCiphyCmd(byte keyType, byte keyIdx, byte[] key) {
        // The body is key type, key index, then the key bytes as they are; a 16-byte key gives an
        // 18-byte body.
        byte[] dataBody = new byte[2 + key.length];
        dataBody[0] = keyType;
        dataBody[1] = keyIdx;
        System.arraycopy(key, 0, dataBody, 2, key.length);
        return packFrame((byte) 0x05, dataBody); // the command code 0x05 is assumed
    }

    // 构建APP升级命令（镜像写入完成后），与擦除命令同样的地址、长度信息
    public final byte[] buildDeviceUpdateCmd(int dataLen) {
        // Builds the same 9-byte header as packCleanFlashCmd (address 0 and the given length) and
        // differs only by command 0x14.
        byte[] baseInfo = new byte[9];
        baseInfo[0] = 0x05;
        writeBigEndianInt(baseInfo, 1, 0);
        writeBigEndianInt(baseInfo, 5, dataLen);
        return packFrame((byte) 0x14, baseInfo); // the command code 0x14 is assumed
    }

    // 序列号、命令、LenH、LenL、数据、BCC
    private static byte[] packFrame(byte cmd, byte[] dataBody) {
        // Shared frame assembly. The other builders above inline the same steps, so a change to
        // the frame layout must be made in every one of them.
        byte[] sendBody = new byte[dataBody.length + 5];
        sendBody[0] = nextSeqNo(); // 序列号
        sendBody[1] = cmd; // 命令
        sendBody[2] = HexAscByteUtil.getByteFromInt(dataBody.length, 2); // LenH
        sendBody[3] = HexAscByteUtil.getByteFromInt(dataBody.length, 3); // LenL
        System.arraycopy(dataBody, 0, sendBody, 4, dataBody.length); // data
        sendBody[sendBody.length - 1] = HexAscByteUtil.getBCC(sendBody, 0, sendBody.length - 2);
        return sendBody;
    }

    // APDU响应数据解包
    public static byte[] parsePayload(byte[] data) {
        Log.i("BleTradeMsgPack", "Enter unPackRevApduCmd!");

        // 0x7D 为转义字节，后一字节加 0x20 还原
        byte[] tmp = new byte[data.length];
        int len = 0;
        // 0x7D marks an escape: it is dropped and the next byte plus 0x20 is stored, so 7D 5E
        // becomes 7E. The ++i skips the consumed byte, and len ends as the unescaped length.
        for (int i = 0; i < tmp.length; i++) {
            if (data[i] == 0x7D) {
                tmp[len] = (byte) (data[++i] + 0x20);
            } else {
                tmp[len] = data[i];
            }
            len++;
        }
        byte[] tmp2 = new byte[len];
        System.arraycopy(tmp, 0, tmp2, 0, len);

        if (debug) Log.i("unPackRevDataCmd", HexAscByteUtil.byteArr2HexStr(tmp2));
        // 检查APDU数据的真实性
        if (len > 2 && tmp2[0] == 0x7E && tmp2[2] == 0x00 && tmp2[len - 1] == 0x7F) {
            // An accepted frame is 0x7E, one byte, status 0x00 at index 2, two more header bytes,
            // data, checksum, 0x7F, so the data starts at index 5. For 7E 05 00 00 02 AA BB, a
            // checksum byte and 7F, tmp3 holds bytes 1..6 and the result is AA BB. The checksum
            // byte is discarded here without being compared.
            try {
                // 去掉帧头、BCC和帧尾
                byte[] tmp3 = new byte[len - 3];
                System.arraycopy(tmp2, 1, tmp3, 0, len - 3);

                // 返回数据
                byte[] tmp4 = new byte[tmp3.length - 4];
                System.arraycopy(tmp3, 4, tmp4, 0, tmp3.length - 4);

                return tmp4;
            } catch (Exception e) {
                // Frames of 3 to 6 bytes pass the marker check but leave fewer than 4 bytes in
                // tmp3. The negative array size then throws, and that is turned into null here. A
                // 7-byte frame gives an empty array.
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    // APDU响应状态检查
    public static byte parseStatus(byte[] data) {
        Log.i("BleTradeMsgPack", "Enter unPackRevApduCmd!");

        // Uses the same unescaping as parsePayload.
        byte[] tmp = new byte[data.length];
        int len = 0;
        for (int i = 0; i < tmp.length; i++) {
            if (data[i] == 0x7D) {
                tmp[len] = (byte) (data[++i] + 0x20);
            } else {
                tmp[len] = data[i];
            }
            len++;
        }
        byte[] tmp2 = new byte[len];
        System.arraycopy(tmp, 0, tmp2, 0, len);

        // An input that unescapes to nothing, such as an empty array, is reported as success (0).
        if (tmp2.length == 0) { // 空包视为成功
            return 0;
        }

        // 检查APDU数据的真实性
        if (tmp2[0] == 0x7E && tmp2[len - 1] == 0x7F) {
            // getBCC is given indices 1 and len-3, the bytes between the 0x7E marker and the
            // checksum byte at len-2. A mismatch returns -1, as a missing marker does.
            byte sum = HexAscByteUtil.getBCC(tmp2, 1, len - 3);
            if (sum == tmp2[len - 2]) {
                // With a matching checksum, the status byte at index 2 is returned as is, and 0
                // means success. Unlike parsePayload, a nonzero status is reported rather than
                // rejected.
                if (tmp2[2] == 0x00) {
                    return 0;
                } else {
                    return tmp2[2];
                }
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    // 序列号
    private static byte nextSeqNo() {
        // Counts up to 0xFF and wraps to 0x00. Since byte is signed, 0x7F increments to 0x80
        // (-128), and 0xFF is -1, which the comparison with (byte) 0xFF catches.
        if (seqNo == (byte) 0xFF) {
            seqNo = 0;
        } else {
            seqNo++;
        }
        return seqNo;
    }

    // 按大端序写入int
    private static void writeBigEndianInt(byte[] dst, int startIndex, int src) {
        // Writes four bytes, most significant first; for example, 0x12345678 becomes 12 34 56 78.
        // The (byte) casts keep only the low 8 bits of each shift, so >>> and >> give the same
        // bytes.
        dst[startIndex] = (byte) (src >>> 24);
        dst[startIndex + 1] = (byte) (src >> 16);
        dst[startIndex + 2] = (byte) (src >> 8);
        dst[startIndex + 3] = (byte) src;
    }
}
