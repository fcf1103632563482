/*
 * Builds command frames for a device reached over Bluetooth that forwards them to a card, and
 * hands them to transport methods inherited from BleDeviceConnection. Most public methods let the
 * native library loaded in the static block encode a card command, then pass it to sendFrame.
 * sendFrame wraps the command with processData_native in plain or session-key-encrypted form,
 * writes an XOR checksum into the last byte, and sends it either as a device-auth frame or as a
 * card APDU. DESFire authentication starts in desfire_authentication and continues in
 * onDesfireResponse, which share authKey, desfireRndA and desfireState across the exchanges. The
 * DES helpers build on the inherited UHL_DES.
 */
package com.garvivan.bleSdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;

public class TPSDeviceManager extends BleDeviceConnection {

    static {
        // The library must be loaded before any native method below runs; the static block does
        // this once, when the class is first initialised, and a missing library makes class
        // initialisation fail.
        System.loadLibrary("tps");
    }

    /**
     * sendFrame tests only for UNENCRYPTED; any other mode routes the command through encryptData
     * with sessionKey first.
     */
    public enum TransferMode {
        UNENCRYPTED,
        ENCRYPTED,
    }

    /**
     * Key for the DESFire exchange: desfire_authentication stores the caller's array itself, both
     * steps of onDesfireResponse read it, and step 2 sets it to null whenever it receives a card
     * answer longer than one byte.
     */
    private byte[] authKey = new byte[16];
    /**
     * One-shot switch read by sendFrame: while true, the next frame goes to sendDeviceAuthFrame
     * instead of the card path, and sendFrame clears it.
     */
    private boolean authPending = false;
    private final SecureRandom secureRandom = new SecureRandom();
    /**
     * Random number chosen in authentication step 1 and kept until step 2 compares the card's
     * answer against it; every new step 1 overwrites it.
     */
    private final byte[] desfireRndA = new byte[8];

    public TPSDeviceManager(Context context) {
        super(context);
    }

    /**
     * Turns frame logging in sendFrame on or off and switches the codec's debug output the same
     * way.
     */
    public void setDebugMode(boolean flag) {
        logEnabled = flag;
        BleApduCodec.setDebugMode(flag);
    }

    /**
     * Takes effect for every later sendFrame call. Only the first 16 bytes of key are copied into
     * the inherited sessionKey; a shorter key makes System.arraycopy throw before anything is
     * copied, after transferMode has already changed.
     */
    public void requestApduTransferMode(TransferMode mode, byte[] key) {
        transferMode = mode;
        System.arraycopy(key, 0, sessionKey, 0, 16);
    }

    /**
     * When the connection state is disconnected, the callback gets null at once and no frame is
     * sent.
     */
    public void requestDeviceAuth() {
        if (connectionState == BluetoothAdapter.STATE_DISCONNECTED) {
            Log.w("Device not connected", "disconnected");
            callback.onReceiveDeviceAuth(null);
            return;
        }
        // Must be set before sendFrame so that this frame goes to sendDeviceAuthFrame rather than
        // the card path.
        authPending = true;
        // Bytes 0-1 hold the big-endian count of the bytes that follow them, here 13 of the 15;
        // byte 6 gives the challenge length 8 and bytes 7-14 carry the challenge.
        byte[] command = new byte[15];
        command[0] = 0x00;
        command[1] = 0x0D;
        command[2] = (byte) 0xFF;
        command[3] = 0x01;
        command[4] = 0x00;
        command[5] = 0x00;
        command[6] = 0x08;
        // A fresh challenge is drawn on every call and is not kept in any field of this class.
        byte[] challenge = new byte[8];
        secureRandom.nextBytes(challenge);
        System.arraycopy(challenge, 0, command, 7, 8);
        sendFrame(command);
    }

    /**
     * Builds a SELECT by name: after the two-byte length 19, the APDU bytes are class 0x00,
     * instruction 0xA4, P1 0x04, P2 0x00 and Lc 0x0E, followed by the 14 ASCII characters
     * 2PAY.SYS.DDF01; the zero bytes come from array initialisation.
     */
    public void selectFilebyPPSE() {
        byte[] command = new byte[21];
        command[1] = (byte)0x13;
        command[3] = (byte)0xA4;
        command[4] = 0x04;
        command[6] = 0x0E;
        command[7] = '2';
        command[8] = 'P';
        command[9] = 'A';
        command[10] = 'Y';
        command[11] = '.';
        command[12] = 'S';
        command[13] = 'Y';
        command[14] = 'S';
        command[15] = '.';
        command[16] = 'D';
        command[17] = 'D';
        command[18] = 'F';
        command[19] = '0';
        command[20] = '1';
        sendFrame(command);
    }

    /**
     * Each native method returns a complete command for the matching public wrapper to pass to
     * sendFrame, with the byte layout set by the native library; processData_native and
     * encryptData_native are used only inside sendFrame and encryptData.
     */
    native private byte[] sendApduCmd_native(byte[] frame);

    native private byte[] sendMifareCmd_native(byte[] frame);

    native private byte[] sendOneByteCmd_native(byte cla);

    native private byte[] sendTwoBytesCmd_native(byte cla, byte ins);

    native private byte[] cmdAF_native(byte[] data);

    native private byte[] changeKeySettings_native(byte[] keySettings);

    native private byte[] changeKey_native(byte keyNo, byte[] newKeys);

    native private byte[] createApplication_native(byte aid0, byte aid1, byte[] aid2);

    native private byte[] deleteApplication_native(byte[] aid);

    native private byte[] selectApplication_native(byte [] aid);

    native private byte[] changeFilesettings_native(byte fID, byte [] accessRights);

    native private byte[] createStdDataFile_native(byte fID, byte commSettings, byte [] accessRights, byte [] fSize);

    native private byte[] createBackupDataFile_native(byte fID, byte commSettings, byte [] accessRights, byte [] fSize);

    native private byte[] createValueFile_native(byte fID, byte commSettings, byte [] accessRights, byte [] fSize);

    native private byte[] createLinearRecordFile_native(byte fID, byte commSettings, byte [] accessRights, byte [] fSize);

    native private byte[] createCyclicRecordFile_native(byte fID, byte commSettings, byte [] accessRights, byte [] fSize);

    native private byte[] readData_native(byte fID, byte [] offset, byte [] fsize);

    native private byte[] writeData_native(byte fID, byte[] offset, byte[] fSize, byte[] data);

    native private byte[] credit_native(byte fID, byte[] amount);

    native private byte[] debit_native(byte fID, byte[] amount);

    native private byte[] limitCredit_native(byte fID, byte[] amount);

    native private byte[] writeRecord_native(byte fID, byte[] offset, byte[] fSize, byte[] data);

    native private byte[] readRecord_native(byte fID, byte[] offset, byte[] fSize);

    native private byte[] selectFileByAID_native(byte[] aid);

    native private byte[] selectFileByFID_native(byte[] fid);

    native private byte[] readBinary_native(byte sfi, short offset, byte p3);

    native private byte[] updateBinary_native(byte sfi, short offset, byte[] p3);

    native private byte[] readRecord_native(byte recordNo, byte sfi, byte p3);

    native private byte[] updateRecord_native(byte recordNo, byte sfi, byte[] p3);

    native private byte[] getChallenge_native(byte p3);

    native private byte[] creditForLoad_native(byte[] p1, byte[] p2, byte[] p3);

    native private byte[] debitForPurchaseCashWithdraw_native(byte[] updateRecord, byte[] p2, byte[] p3, byte[] p4);

    native private byte[] getBalance_native(byte p2);

    native private byte[] initializeForLoad_native(byte p6, byte p7, byte[] p3, byte[] p4);

    native private byte[] initializeForPurchase_native(byte p6, byte p7, byte[] p3, byte[] p4);

    native private byte[] initializeForCappPurchase_native(byte p6, byte[] p3, byte[] p4);

    native private byte[] updateCappDataCache_native(byte recordNo, byte sfi, byte[] p3);

    native private byte[] debitForCappPurchase_native(byte[] updateRecord, byte[] p2, byte[] p3, byte[] p4);

    native private byte[] generateAC_native(byte p1, byte[] p3);

    native private byte[] getData_native(short p12);

    native private byte[] getProcessingOption_native(byte[] p3);

    native private byte[] putData_native(short p12, byte[] p3);

    native private byte[] readCappData_native(byte updateRecord, byte[] p3);

    native private byte[] pboc_UpdateCappDataCache_native(byte recordNo, byte[] p3);

    native private byte[] pboc_ExternalAuthenticate_native(byte[] p3);

    native private byte[] pboc_InternalAuthenticate_native(byte[] p3);

    native private byte[] appendRecord_native(byte p6, byte[] p3);

    /**
     * The wrappers from here on all follow the same two steps: native encoding of the arguments,
     * then sendFrame with the current transfer mode and routing.
     */
    public void selectFilebyAID(byte[] AID){
        byte[] command=selectFileByAID_native(AID);
        sendFrame(command);
    }

    public void selectFileByFID(byte[] FID){
        byte[] command=selectFileByFID_native(FID);
        sendFrame(command);
    }

    /**
     * offset is passed as a signed short; how it is split into bytes is left to the native
     * encoder.
     */
    public void readBinary(byte sfi, short offset, byte p3) {
        byte[] command = readBinary_native(sfi, offset, p3);
        sendFrame(command);
    }

    public void updateBinary(byte sfi, short offset, byte[] p3){
        byte[] command=updateBinary_native(sfi,offset,p3);
        sendFrame(command);
    }

    /**
     * The DESFire readRecord further down has the same name but takes offset and size arrays, so
     * the argument types choose the overload.
     */
    public void readRecord(byte recordNo, byte sfi, byte p3){
        byte[] command=readRecord_native(recordNo,sfi,p3);
        sendFrame(command);
    }

    public void updateRecord(byte recordNo, byte sfi, byte[] p3){
        byte[] command=updateRecord_native(recordNo,sfi,p3);
        sendFrame(command);
    }

    public void getChallenge(byte p3){
        byte[] command=getChallenge_native(p3);
        sendFrame(command);
    }

    public void creditForLoad(byte[] p1, byte[] p2, byte[] p3){
        byte[] command=creditForLoad_native(p1,p2,p3);
        sendFrame(command);
    }

    public void debitForPurchaseCashWithdraw(byte[] updateRecord, byte[] p2, byte[] p3, byte[] p4){
        byte[] command=debitForPurchaseCashWithdraw_native(updateRecord,p2,p3,p4);
        sendFrame(command);
    }

    public void getBalance(byte p2){
        byte[] command=getBalance_native(p2);
        sendFrame(command);
    }

    public void initializeForLoad(byte p6, byte p7, byte[] p3, byte[] p4){
        byte[] command=initializeForLoad_native(p6,p7,p3,p4);
        sendFrame(command);
    }

    public void initializeForPurchase(byte p6, byte p7, byte[] p3, byte[] p4){
        byte[] command=initializeForPurchase_native(p6,p7,p3,p4);
        sendFrame(command);
    }

    public void initializeForCappPurchase(byte p6, byte[] p3, byte[] p4){
        byte[] command=initializeForCappPurchase_native(p6,p3,p4);
        sendFrame(command);
    }

    public void updateCappDataCache(byte recordNo, byte sfi, byte[] p3){
        byte[] command=updateCappDataCache_native(recordNo,sfi,p3);
        sendFrame(command);
    }

    public void debitForCappPurchase(byte[] updateRecord, byte[] p2, byte[] p3, byte[] p4){
        byte[] command=debitForCappPurchase_native(updateRecord,p2,p3,p4);
        sendFrame(command);
    }

    public void generateAC(byte p1, byte[] p3){
        byte[] command=generateAC_native(p1,p3);
        sendFrame(command);
    }

    public void getData(short p12){
        byte[] command=getData_native(p12);
        sendFrame(command);
    }

    public void getProcessingOption(byte[] p3){
        byte[] command=getProcessingOption_native(p3);
        sendFrame(command);
    }

    public void putData(short p12, byte[] p3){
        byte[] command=putData_native(p12,p3);
        sendFrame(command);
    }

    public void readCappData(byte updateRecord, byte[] p3){
        byte[] command=readCappData_native(updateRecord,p3);
        sendFrame(command);
    }

    public void pboc_UpdateCappDataCache(byte recordNo, byte[] p3){
        byte[] command=pboc_UpdateCappDataCache_native(recordNo,p3);
        sendFrame(command);
    }

    public void pboc_ExternalAuthenticate(byte[] p3){
        byte[] command=pboc_ExternalAuthenticate_native(p3);
        sendFrame(command);
    }

    public void pboc_InternalAuthenticate(byte[] p3){
        byte[] command=pboc_InternalAuthenticate_native(p3);
        sendFrame(command);
    }

    public void appendRecord(byte p6, byte[] p3){
        byte[] command=appendRecord_native(p6,p3);
        sendFrame(command);
    }

    native private byte[] getTransProve_native(int transIndex);

    public void getTransProve(int transIndex){
        byte[] command=getTransProve_native(transIndex);
        sendFrame(command);
    }

    /**
     * sendFrame passes 0x20 with plain commands and 0x22 with encrypted ones.
     */
    native private byte[] processData_native(byte cmd, byte[] data);
    native private byte[] encryptData_native(byte[] data);

    /**
     * XORs data[1] through data[length], skipping index 0. For data {0x00,0x01,0x02,0x04} and
     * length 3 the result is 0x01^0x02^0x04 = 0x07; a length of 0 or less returns 0. sendFrame
     * passes command.length - 1, so every command byte after the first is covered.
     */
    public byte xordata(byte data[], int length){
        byte iVal=0;
        short i;
        for(i=0;i<length;i++){
            iVal^=data[i+1];
        }
        return iVal;
    }

    /**
     * Computes a DES-based MAC of in_Data into out_Data. ivec starts as the first 8 bytes of
     * keyData; each full 8-byte block is XORed into it and DES-encrypted with the first 8 bytes of
     * key, and the leftover bytes form a last block regData. Two caller inputs steer it:
     * out_Data[0] is read before it is overwritten and decides the padding, and out_Data.length
     * picks the output size.
     */
    public void dea_mac(byte[]keyData,byte [] in_Data,byte [] key,byte []out_Data) {
        int i, j;
        byte[] ivec=new byte[8];
        byte[] regData = new byte[8];
        byte[] tmp_key=new byte[8];

        System.arraycopy(key,0,tmp_key,0,8);

        int dataLen = in_Data.length;
        // The loop below handles blockCount - 1 = dataLen / 8 full blocks. For 20 bytes that is 2
        // blocks (bytes 0-15) and a 4-byte tail; for 16 bytes it is 2 blocks and an empty tail.
        int blockCount = (dataLen >> 3) + 1;

        for (i = 0; i < 8; i++) {
            ivec [i]=keyData[i];   // the first input block is chained with keyData
            regData[i]=0x00;
        }

        byte tailLen = (byte) (dataLen & 0x07);
        if (tailLen > 0)
        {
            System.arraycopy(in_Data,dataLen & ~0x07,regData,0,tailLen);
        }

        // Padding byte 0x80 goes right after the tail only when the top bit of out_Data[0] is
        // clear; with an empty tail it lands in regData[0], giving the block 80 00 00 00 00 00 00
        // 00.
        if ((out_Data[0] & 0x80) == 0)
            regData[tailLen] = (byte) 0x80;

        byte macFlags = (byte) out_Data.length;
        byte[]temp_buf= new byte[8];

        if (blockCount > 1)
        {
            for (i = 0; i < blockCount - 1; i++)
            {
                System.arraycopy(in_Data, i * 8, temp_buf, 0, 8);
                for (j = 0; j < 8; j++) {
                    ivec[j] ^= temp_buf[j];
                }
                // In UHL_DES the first block argument receives the output and the second is the
                // input, as the calls in dea_decrypt show; here ivec is encrypted in place.
                UHL_DES(DES_CIPHER,ivec,ivec,tmp_key);
            }
        }

        // Bit 0x40 of out_Data.length decides the last step. For lengths 4 and 8 it is clear, so
        // the last block is chained into ivec and encrypted into regData, with two-key TDES over
        // the first 16 bytes of key when key is longer than 8 bytes, and single DES otherwise.
        if ((macFlags & 0x40) == 0) {
            for (i = 0; i < 8; i++)
                ivec[i] ^= regData[i];

            if(key.length<=8){
                UHL_DES(DES_CIPHER,regData,ivec,tmp_key);
            }
            else{
                byte[]dk=new byte[16];
                System.arraycopy(key,0,dk,0,16);
                UHL_DES(TDES_CIPHER,regData,ivec,dk);
            }
        }
        else {
            System.arraycopy(regData, 0, ivec, 0, 8);
        }

        // Any output length other than 8 copies 4 bytes from regData, so out_Data must hold at
        // least 4.
        short macLen = (short) out_Data.length;
        if (macLen != 8)
            macLen = 4;
        System.arraycopy(regData,0,out_Data,0,macLen);
    }

    /**
     * Every command leaves through here. The last byte of the wrapped frame is overwritten after
     * wrapping, and logging comes afterwards, so the log shows the frame exactly as sent.
     */
    private void sendFrame(byte[] command) {
        byte[] frame;
        if (transferMode == TransferMode.UNENCRYPTED) {
            frame = processData_native((byte) 0x20, command);
        } else {
            // In encrypted mode the command is encrypted with sessionKey before wrapping, while
            // the checksum below still covers the plain command.
            frame = processData_native((byte) 0x22, encryptData(command, sessionKey));
        }
        // the last byte of the frame carries the checksum of the plain command
        byte checksum = xordata(command, command.length - 1);
        frame[frame.length - 1] = checksum;
        if (logEnabled) {
            Log.e("APDU", HexAscByteUtil.byteArr2HexStr(frame));
        }
        // A pending device-auth request diverts exactly one frame, the next one built, to
        // sendDeviceAuthFrame; all others go to the card through requestRfmSentApduCmd.
        if (authPending) {
            authPending = false;
            sendDeviceAuthFrame(frame);
            return;
        }
        requestRfmSentApduCmd(frame);
    }

    /**
     * The native call prepares the data. Each full 8-byte block of its result is then encrypted
     * with TDES under key on its own, without chaining, so equal plain blocks give equal cipher
     * blocks; bytes past the last full block stay as the native call returned them.
     */
    public byte[] encryptData(byte[] data, byte[] key) {
        byte[] encrypted = encryptData_native(data);
        byte[] block = new byte[8];
        for (int i = 0; i < encrypted.length / 8; i++) {
            System.arraycopy(encrypted, i << 3, block, 0, 8);
            UHL_DES(TDES_CIPHER, block, block, key);
            System.arraycopy(block, 0, encrypted, i << 3, 8);
        }
        return encrypted;
    }

    /**
     * Chains blocks by XORing each input block with the previous output before decrypting it: out0
     * = D(in0), out1 = D(in1 XOR out0). The first block uses a zero previous block, a partial
     * trailing block is ignored, and out_Data needs room for every full block. Each block is
     * copied before out_Data is written, so in_Data and out_Data may be the same array, as
     * authentication step 2 uses it.
     */
    public void desfireDES_CbcDe(byte[] in_Data, byte[] key, byte[] out_Data) {
        byte[] block = new byte[8];
        byte[] prevBlock = new byte[8];
        int blockCount = in_Data.length / 8;
        for (int i = 0; i < blockCount; i++) {
            System.arraycopy(in_Data, i << 3, block, 0, 8);
            Xor8Bytes(block, 0, prevBlock, 0);
            dea_decrypt(block, key, block);
            System.arraycopy(block, 0, out_Data, i << 3, 8);
            System.arraycopy(block, 0, prevBlock, 0, 8);
        }
    }

    /**
     * XORs 8 bytes of src into dst in place; both offsets must leave 8 bytes of room.
     */
    public void Xor8Bytes(byte[] dst, int dstOffset, byte[] src, int srcOffset) {
        for (int i = 0; i < 8; i++) {
            dst[dstOffset + i] ^= src[srcOffset + i];
        }
    }

    /**
     * Decrypts each full 8-byte block of in_Data on its own into out_Data, with the key length
     * choosing the cipher.
     */
    public void dea_decrypt(byte[] in_Data, byte[] key, byte[] out_Data) {
        byte[] inBlock = new byte[8];
        byte[] outBlock = new byte[8];
        for (int i = 0; i < 8; i++) {
            inBlock[i] = (byte) 0xFF;
            outBlock[i] = (byte) 0xFF;
        }
        int keyLen = key.length;
        int dataLen = in_Data.length;
        for (int i = 0; i < dataLen / 8; i++) {
            System.arraycopy(in_Data, i << 3, inBlock, 0, 8);
            // A key of exactly 16 bytes selects two-key TDES; any other length uses single DES.
            if (keyLen == 16) {
                UHL_DES(TDES_DECIPHER, outBlock, inBlock, key);
            } else {
                UHL_DES(DES_DECIPHER, outBlock, inBlock, key);
            }
            System.arraycopy(outBlock, 0, out_Data, i << 3, 8);
        }
        for (int i = 0; i < 8; i++) {
            inBlock[i] = 0;
        }
        int tailLen;
        if ((tailLen = dataLen & 0x07) != 0) {
            System.arraycopy(in_Data, dataLen / 8 << 3, inBlock, 0, tailLen);
            inBlock[tailLen] = (byte) 0x80;
            if (keyLen == 16) {
                UHL_DES(TDES_DECIPHER, outBlock, inBlock, key);
                return;
            }
            UHL_DES(DES_DECIPHER, outBlock, inBlock, key);
            return;
        }
    }

    /**
     * Starts DESFire authentication with a frame holding the length 2, the command byte 0x0A and
     * keyNo. The state set here makes onDesfireResponse treat the next answer as step 1, and
     * authKey keeps a reference to the caller's key, not a copy.
     */
    public void desfire_authentication(byte keyNo, byte[] key) {
        byte[] command = new byte[4];
        authKey = key;
        command[0] = 0x00;
        command[1] = 0x02;
        command[2] = 0x0A;
        command[3] = keyNo;
        desfireState = DesfireState.DESFIRE_AUTHENTICATION_STEP1;
        sendFrame(command);
    }

    public void sendApduCmd(byte[] apdu) {
        byte[] command = sendApduCmd_native(apdu);
        sendFrame(command);
    }

    /**
     * Builds a MIFARE frame directly: after the two-byte length of the rest, bytes 2-6 are 0xFF,
     * 0x00, cmd, block and the data length, then the data. With 16 bytes of data the frame is 23
     * bytes long and starts 0x00 0x15, since 21 bytes follow; with no data it is 7 bytes with
     * length 5 and a zero length byte.
     */
    public void sendMifareCmd(byte cmd, byte block, byte[] data) {
        byte[] command;
        if (data == null) {
            command = new byte[7];
            command[0] = 0x00;
            command[1] = 0x05;
            command[2] = (byte) 0xFF;
            command[3] = 0x00;
            command[4] = cmd;
            command[5] = block;
            command[6] = 0x00;
        } else {
            command = new byte[7 + data.length];
            command[0] = (byte) ((5 + data.length) >> 8);
            command[1] = (byte) (5 + data.length);
            command[2] = (byte) 0xFF;
            command[3] = 0x00;
            command[4] = cmd;
            command[5] = block;
            command[6] = (byte) data.length;
            System.arraycopy(data, 0, command, 7, data.length);
        }
        sendFrame(command);
    }

    /**
     * The state is set before sendFrame so that it is in place when the answer arrives;
     * onDesfireResponse has no case for it, so its default branch resets the state after that
     * answer.
     */
    public void sendOneByteCmd(byte cla) {
        byte[] command = sendOneByteCmd_native(cla);
        // 0x6A: get application IDs
        if (cla == 0x6A) {
            desfireState = DesfireState.DESFIRE_GETAPPID_STEP1;
        }
        sendFrame(command);
    }

    public void sendTwoBytesCmd(byte cla, byte ins) {
        byte[] command = sendTwoBytesCmd_native(cla, ins);
        sendFrame(command);
    }

    /**
     * Also sends the step 1 reply of DESFire authentication from onDesfireResponse.
     */
    public void cmdAF(byte[] data) {
        byte[] command = cmdAF_native(data);
        sendFrame(command);
    }

    public void changeKeySettings(byte[] keySettings) {
        byte[] command = changeKeySettings_native(keySettings);
        sendFrame(command);
    }

    public void changeKey(byte keyNo, byte[] newKeys) {
        byte[] command = changeKey_native(keyNo, newKeys);
        sendFrame(command);
    }

    public void createApplication(byte aid0, byte aid1, byte[] aid2) {
        byte[] command = createApplication_native(aid0, aid1, aid2);
        sendFrame(command);
    }

    public void deleteApplication(byte[] aid) {
        byte[] command = deleteApplication_native(aid);
        sendFrame(command);
    }

    public void selectApplication(byte[] aid) {
        byte[] command = selectApplication_native(aid);
        sendFrame(command);
    }

    /**
     * After native encoding, accessRights is copied over the command from index 4, replacing what
     * the encoder put there; the command must be at least 4 + accessRights.length bytes long.
     */
    public void changeFilesettings(byte fID, byte[] accessRights) {
        byte[] command = changeFilesettings_native(fID, accessRights);
        System.arraycopy(accessRights, 0, command, 4, accessRights.length);
        sendFrame(command);
    }

    public void createStdDataFile(byte fID, byte commSettings, byte[] accessRights, byte[] fSize) {
        byte[] command = createStdDataFile_native(fID, commSettings, accessRights, fSize);
        sendFrame(command);
    }

    public void createBackupDataFile(byte fID, byte commSettings, byte[] accessRights, byte[] fSize) {
        byte[] command = createBackupDataFile_native(fID, commSettings, accessRights, fSize);
        sendFrame(command);
    }

    public void createValueFile(byte fID, byte commSettings, byte[] accessRights, byte[] fSize) {
        byte[] command = createValueFile_native(fID, commSettings, accessRights, fSize);
        sendFrame(command);
    }

    public void createLinearRecordFile(byte fID, byte commSettings, byte[] accessRights, byte[] fSize) {
        byte[] command = createLinearRecordFile_native(fID, commSettings, accessRights, fSize);
        sendFrame(command);
    }

    public void createCyclicRecordFile(byte fID, byte commSettings, byte[] accessRights, byte[] fSize) {
        byte[] command = createCyclicRecordFile_native(fID, commSettings, accessRights, fSize);
        sendFrame(command);
    }

    public void readData(byte fID, byte[] offset, byte[] fSize) {
        byte[] command = readData_native(fID, offset, fSize);
        sendFrame(command);
    }

    public void writeData(byte fID, byte[] offset, byte[] fSize, byte[] data) {
        byte[] command = writeData_native(fID, offset, fSize, data);
        sendFrame(command);
    }

    public void credit(byte fID, byte[] amount) {
        byte[] command = credit_native(fID, amount);
        sendFrame(command);
    }

    public void debit(byte fID, byte[] amount) {
        byte[] command = debit_native(fID, amount);
        sendFrame(command);
    }

    public void limitCredit(byte fID, byte[] amount) {
        byte[] command = limitCredit_native(fID, amount);
        sendFrame(command);
    }

    public void writeRecord(byte fID, byte[] offset, byte[] fSize, byte[] data) {
        byte[] command = writeRecord_native(fID, offset, fSize, data);
        sendFrame(command);
    }

    public void readRecord(byte fID, byte[] offset, byte[] fSize) {
        byte[] command = readRecord_native(fID, offset, fSize);
        sendFrame(command);
    }

    /**
     * Runs the DESFire authentication steps on each card answer according to desfireState. A null
     * or one-byte answer skips the step, resets the state and is passed on unchanged.
     */
    @Override
    protected final byte[] onDesfireResponse(byte[] response) {
        switch (desfireState) {
            case DESFIRE_AUTHENTICATION_STEP1:
                if (response != null && response.length != 1) {
                    byte[] decrypted = new byte[8];
                    byte[] rndB = new byte[8];
                    // Bytes 1-8 of the answer hold the card's encrypted random number; byte 0 is
                    // skipped.
                    System.arraycopy(response, 1, rndB, 0, 8);
                    desfireDES_CbcDe(rndB, authKey, decrypted);
                    // rotate the card's random number left by one byte
                    System.arraycopy(decrypted, 1, rndB, 0, 7);
                    // For example 11 22 33 44 55 66 77 88 becomes 22 33 44 55 66 77 88 11.
                    rndB[7] = decrypted[0];
                    byte[] plain = new byte[16];
                    byte[] cipher = new byte[16];
                    // A new random number is stored in desfireRndA so that step 2 can check the
                    // card's reply against it; the sent block is this number followed by the
                    // rotated card number.
                    secureRandom.nextBytes(desfireRndA);
                    System.arraycopy(desfireRndA, 0, plain, 0, 8);
                    System.arraycopy(rndB, 0, plain, 8, 8);
                    // Both 8-byte halves go through the same chained routine as the card's answer,
                    // so the second half is chained to the output of the first.
                    desfireDES_CbcDe(plain, authKey, cipher);
                    cmdAF(cipher);
                    desfireState = DesfireState.DESFIRE_AUTHENTICATION_STEP2;
                    // Returning here keeps the step 2 state, skipping the reset at the end of the
                    // method.
                    return response;
                }
                break;
            case DESFIRE_AUTHENTICATION_STEP2:
                if (response != null && response.length != 1) {
                    byte[] decrypted = new byte[8];
                    byte[] rndA = new byte[8];
                    System.arraycopy(response, 1, decrypted, 0, 8);
                    // Works in place, relying on desfireDES_CbcDe copying each block before
                    // writing it.
                    desfireDES_CbcDe(decrypted, authKey, decrypted);
                    // rotate back right by one byte and compare with the sent random number
                    System.arraycopy(decrypted, 0, rndA, 1, 7);
                    // For example 22 33 44 55 66 77 88 11 becomes 11 22 33 44 55 66 77 88.
                    rndA[0] = decrypted[7];
                    for (int i = 0; i < 8; i++) {
                        if (rndA[i] != desfireRndA[i]) {
                            authKey = null;
                            desfireState = DesfireState.DESFIRE_AUTHENTICATION_NONE;
                            return failResponse;   // the card did not prove the key
                        }
                    }
                    // On a match the key reference is dropped, and the card's answer is returned
                    // unchanged below.
                    authKey = null;
                    desfireState = DesfireState.DESFIRE_AUTHENTICATION_NONE;
                }
                break;
            default:
                break;
        }
        // Every path except a completed step 1 and a failed comparison ends here, so any state
        // without its own case lasts for one answer only.
        desfireState = DesfireState.DESFIRE_AUTHENTICATION_NONE;
        return response;
    }

}
