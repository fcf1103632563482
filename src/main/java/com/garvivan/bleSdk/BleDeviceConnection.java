/*
 * Keeps one BLE link to an external reader: it opens a GATT connection, finds the write and notify
 * characteristics in the expected service, and sends commands to the device. Each command comes
 * from BleApduCodec, is wrapped in a 0x7E…0x7F link-layer frame with escaping, and is written in
 * 20-byte chunks. Notify chunks are posted to a Handler, joined back into a whole packet, and sent
 * to a TPSDeviceManagerCallback method chosen by the static currentCommand, which every request
 * method sets before it sends. A Timer is armed on the last chunk of each send and reports a
 * failed result for some commands if no complete reply arrives. A firmware update drives itself:
 * each erase, write and verify reply changes currentCommand and sends the next frame. In encrypted
 * mode, APDU and auth payloads are 3DES-decrypted with sessionKey and then checked by an XOR sum
 * and a length prefix.
 */
package com.garvivan.bleSdk;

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
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Most send and receive state is held in static fields, so every instance shares the same frame
 * buffers, timer and currentCommand. Only one exchange can be in flight at a time.
 */
public class BleDeviceConnection {
    /**
     * 启用日志输出
     * 启用后，输出原始通信数据（包括初始化时下发的密钥）
     */
    protected static boolean logEnabled = false;


    /**
     * When this is ENCRYPTED, decryptPayload 3DES-decrypts each whole 8-byte block of APDU and
     * auth replies before it checks the sum. In UNENCRYPTED mode only the sum and length are
     * checked.
     */
    protected TPSDeviceManager.TransferMode transferMode = TPSDeviceManager.TransferMode.UNENCRYPTED;

    /**
     * 16 bytes: the first 8 form K1 and the next 8 form K2. decryptPayload extends them into a
     * 24-byte K1|K2|K1 key.
     */
    protected byte[] sessionKey = new byte[16];    // 加密传输时用于解密返回数据的会话密钥

    /**
     * Values used for Message.what when events pass from gattCallback, which runs on a Bluetooth
     * binder thread, to GattEventHandler on the handler's thread.
     */
    public static final int ACTION_GATT_CONNECTED = 0x0001;
    public static final int ACTION_GATT_DISCONNECTED = 0x0002;
    public static final int ACTION_GATT_SERVICES_DISCOVERED = 0x0003;
    public static final int ACTION_DATA_AVAILABLE = 0x0004;  //notify 接收数据
    public static final int EXTRA_DATA = 0x0005;

    public static final int ACTION_GATT_CONNECT_FAILED = 0x0006;  //连接失败事件
    public static final int ACTION_GATT_DISCONNECT_FAILED = 0x0007;  //断开连接失败事件
    public static final int ACTION_GATT_SERVICES_DISCOVERED_FAILED = 0x0008;  //发现服务失败事件


    public static int   mCURRENT_ACTION_GATT = 0x0000;


    /**
     * Set to CONNECTED only after service discovery finds both characteristics, and back to
     * DISCONNECTED when the disconnect message is handled. onConnectionStateChange reads it to
     * decide whether a failed status is a failed connect or a failed disconnect.
     */
    protected int connectionState = BluetoothProfile.STATE_DISCONNECTED;   //连接状态

    /**
     * Cleared to false when the reply to the flash-erase command arrives.
     */
    public static boolean blIsDeviceRestart = false;

    /**
     * Found during service discovery and nulled on disconnect. While it is null, writeAllPackets
     * sends nothing and reports the connection as down.
     */
    public BluetoothGattCharacteristic mWriteCharacteristic;
    public BluetoothGattCharacteristic mNotifyCharacteristic;

    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    /**
     * Replaced on every connect request and closed and nulled when a disconnect is handled. The
     * write path and enableNotification do nothing while it is null.
     */
    private BluetoothGatt bluetoothGatt;
    private BleApduCodec codec;     // 应用层数据封包与解析

    /**
     * Every outcome goes here, and it is called without a null check, so setCallBack must run
     * before any request or GATT event.
     */
    protected TPSDeviceManagerCallback callback;

    /**
     * Created in the constructor, so it posts to that thread's Looper. All GATT events, reassembly
     * and command chaining run there.
     */
    private Handler handler;
    /**
     * Overwritten with a new Message by each GATT callback just before it is posted.
     */
    private Message message;

    /**
     * Size of each characteristic write. sendFrame splits the escaped frame into pieces of at most
     * this many bytes.
     */
    public static final int INT_MAXLEN_PERPACK = 20;   //20个字节/分包
    public static final int INT_FIRST_PACK = 0;   //第一包起始位置
    //升级相关
    public static final int INT_MAXSIZE_TRANS = 0x100;
    /**
     * Holds the whole firmware image for an update. Chunk n is read from offset n << 8, which is n
     * * INT_MAXSIZE_TRANS.
     */
    public static byte[] bytDeviceUpdatePack = null;
    public static int intDevicePackLen = 0;
    /**
     * Chunk count rounded up. A 600-byte image gives (600 + 255) / 256 = 3 chunks.
     */
    public static int intDevicePackNum = 0;
    /**
     * Length of the chunk currently being written: 256, or the remainder for the final chunk.
     */
    public static int intDeviceCurrentLen = 0;
    /**
     * Index of the chunk being sent while its frame goes out. It is incremented right after
     * sendFrame, so between replies it names the next chunk.
     */
    public static int intDeviceCurrentNum = 0;

    /**
     * The escaped frame currently being written. writeAllPackets reads its chunks from here.
     */
    public static byte[] bytSendPack = null;
    public static int intSendPackLen = 0;		//发送数据包总长度
    public static int intSendPackCount = 0;		//分包的个数
    /**
     * Advanced by writeAllPackets, so writing can resume from this index if the loop is entered
     * again.
     */
    public static int intCurrentPackNum = 0;		//当前分包的序号

    /**
     * Static and shared. The receive path cancels and nulls it when a reply ends, and
     * writeAllPackets creates a new one, because a cancelled Timer cannot schedule again.
     */
    private static Timer timeoutTimer = null;
    /**
     * Only the task armed by the latest send is kept. A newer send cancels the older task before
     * arming its own.
     */
    private static TimerTask timeoutTask = null;

    /**
     * APDU命令失败时返回的数据
     */
    protected static final byte[] failResponse = { 0x6A, 0x6A };  // 6A 6A

    /**
     * APDU超时时长 (seconds)
     */
    private static int apduTimeoutSec = 0;

    /**
     * Set when the last chunk of a frame is written. The timeout task fires its failure callback
     * only while this is true.
     */
    private static boolean awaitingResponse = false;

    /**
     * Size of the receive buffer. If a packet grows past it, the packet is dropped in the
     * reassembly loop.
     */
    public static final int INT_MAXLEN_PACK = 0x464;    //一包数据的最大长度
    /**
     * A new buffer is allocated at each 0x7E start byte, so a partial packet is thrown away when a
     * new start arrives.
     */
    public static byte[] bytNotifyTempPack = null;      //notify接收缓存
    /**
     * Trimmed copy of one complete packet, including its 0x7E and 0x7F bytes, which is passed to
     * the BleApduCodec parsers.
     */
    public static byte[] bytNotifyPack = null;
    public static int intNotifyPackLen = 0;
    /**
     * Index of the last byte stored in bytNotifyTempPack, not a count: it is 0 just after the
     * start byte.
     */
    public static int intHadRevLen = 0;
    public static boolean blStartRevData = false;

    /**
     * 是否正在接收一包数据（已收到包起始符）
     */
    private static boolean receivingPacket = false;

    /**
     * DESFire认证状态
     */
    protected DesfireState desfireState = DesfireState.DESFIRE_AUTHENTICATION_NONE;


    /**
     * 设备连接上后发送的数据命令类型
     */
    private static int currentCommand = 0;

    public void setCallBack(TPSDeviceManagerCallback callback) {
        this.callback = callback;
    }

    /**
     * Looks up the adapter through the system Bluetooth service. If no manager is available,
     * bluetoothAdapter stays null, and connect, disconnect and write calls return early. This must
     * run on a thread with a Looper, because the Handler binds to it.
     */
    public BleDeviceConnection(Context context) {
        timeoutTimer = new Timer();
        this.context = context;
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        handler = new GattEventHandler();
        // Uses the shared BleApduCodec instance, so every connection builds frames with the same
        // codec.
        codec = BleApduCodec.getInstance();
    }


    public void requestConnectBleDevice(final String address) {
        requestConnectBleDevice(address, "");
    }

    /**
     * Starts an asynchronous connect. The outcome comes later through onReceiveConnectBtDevice,
     * after connection and service discovery have both finished on the handler.
     */
    public void requestConnectBleDevice(final String address,String pwd) {
        Log.i("requestConnectBleDevice", "Connecting...");

        // Setting command 1 makes any packet received during connection hit the empty case in the
        // dispatcher, so it is ignored.
        currentCommand = 1;
        if (bluetoothAdapter == null || address == null) {
            Log.w("connect", "BluetoothAdapter not initialized or unspecified address.");
            return;
        }
        // Android's getRemoteDevice throws IllegalArgumentException for an address that is not
        // well-formed.
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

        if (device == null) {
            Log.w("connect", "Device not found.  Unable to connect.");
        } else {
            // Closes any earlier GATT client first, so only one connection is open and its
            // callbacks stop.
            if(bluetoothGatt !=null){
                bluetoothGatt.close();
                bluetoothGatt=null;
            }
            //延迟80毫秒后连接
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs on the handler thread 80 ms after the request, with autoConnect false.
                    // Until then bluetoothGatt is null, so a write in that window fails the
                    // writeAllPackets guard.
                    bluetoothGatt = device.connectGatt(context, false, gattCallback);
                }
            }, 80);
            Log.d("connect", "Trying to create a new connection.");
        }
    }

    /**
     * Only asks the stack to disconnect. Closing the GATT, clearing the characteristics and the
     * callback all happen when ACTION_GATT_DISCONNECTED is handled.
     */
    public void requestDisConnectDevice() {
        currentCommand = 2;
        Log.i("requestDisConnectDevice", "Disconnect...");
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.disconnect();
    }

    /**
     * Connection test. A reply with status 0 reports true and any other status reports false. With
     * no reply, the 3-second timer reports false.
     */
    public void requestConnectionStatus() {
        currentCommand = 3;
        byte[] frame = this.codec.buildConnectionTestCmd();
        sendFrame(frame);
    }

    /**
     * Reply status 0 gives onReceiveInitCiphy(true). Command 6 has no timeout case, so if the
     * device never replies, no callback is made. With logging on, the framed key is written to the
     * log.
     */
    public void requestInitCiphy(byte bytKeyType, byte bytKeyIdx, byte[] bytKey) {
        currentCommand = 6;

        byte[] bytData;
        bytData = codec.buildInitCiphyCmd(bytKeyType, bytKeyIdx, bytKey);
        if (logEnabled) Log.i("requestInitCiphy", "应用层封包数据:" + HexAscByteUtil.byteArr2HexStr(bytData));
        sendFrame(bytData);
    }

    /**
     * The reply is read as tag-length-value items and returned as a BleDeviceInitInfo. There is no
     * timeout callback for command 4.
     */
    public void requestSetDeviceInitInfo(BleDeviceInitInfo init) {
        currentCommand = 4;

        byte[] bytData;
        bytData = codec.buildSetDeviceInitInfoCmd(init);
        if (logEnabled) Log.i("requestSetDeviceInitInfo", "应用层封包数据:" + HexAscByteUtil.byteArr2HexStr(bytData));
        sendFrame(bytData);
    }

    /**
     * The reply payload goes through BleDeviceInfoParser. If no reply arrives within 3 seconds,
     * the timer reports null.
     */
    public void requestGetDeviceVisualInfo() {
        currentCommand = 5;

        byte[] bytData;
        bytData = codec.buildGetDeviceVisualInfoCmd();
        if (logEnabled) Log.i("requestRfmSentApduCmd", "应用层封包数据:" + HexAscByteUtil.byteArr2HexStr(bytData));
        sendFrame(bytData);
    }

    /**
     * Same as the no-argument form, but the codec builds the request from the given
     * BleDeviceVisualInfo.
     */
    public void requestGetDeviceVisualInfo(BleDeviceVisualInfo visual) {
        currentCommand = 5;

        byte[] bytData;
        bytData = codec.buildGetDeviceVisualInfoCmd(visual);
        if (logEnabled) Log.i("requestRfmSentApduCmd", "应用层封包数据:" + HexAscByteUtil.byteArr2HexStr(bytData));
        sendFrame(bytData);
    }

    /**
     * The wait value goes into the command for the device. The host timer still fires after 3
     * seconds, but command 7 has no timeout case, so a missing reply gives no callback.
     */
    public void requestRfmSearchCard(byte bytWaitSec) {
        currentCommand = 7;

        byte[] bytData;
        bytData = codec.buildRfmSearchCardCmd(bytWaitSec);
        if (logEnabled) Log.i("requestRfmSearchCard", "应用层封包数据:" + HexAscByteUtil.byteArr2HexStr(bytData));
        sendFrame(bytData);
    }

    /**
     * The top three bits of the first command byte set the extra wait. A first byte of 0xA0 gives
     * 0xA0 >> 5 = 5, so the timeout is 3000 + 5000 = 8000 ms.
     */
    public void requestRfmSentApduCmd(byte[] bytCmdData) {
        currentCommand = 8;

        byte[] bytData;
        if (logEnabled) Log.i("requestRfmSentApduCmd", "命令数据：" + HexAscByteUtil.byteArr2HexStr(bytCmdData));
        apduTimeoutSec = extractTimeoutSec(bytCmdData);
        bytData = codec.buildApduCmd(bytCmdData);
        if (logEnabled) Log.i("requestRfmSentApduCmd", "应用层封包数据:" + HexAscByteUtil.byteArr2HexStr(bytData));
        sendFrame(bytData);
    }

    /**
     * Framed the same way as an APDU, but with command 16. The timer only adds apduTimeoutSec for
     * command 8, so this uses the plain 3-second timer, which has no case for 16. A valid reply
     * must decrypt to exactly 10 bytes.
     */
    protected final void sendDeviceAuthFrame(byte[] bytCmdData) {
        currentCommand = 16;

        byte[] bytData;
        if (logEnabled) Log.i("requestDeviceAuth", "命令数据：" + HexAscByteUtil.byteArr2HexStr(bytCmdData));
        apduTimeoutSec = extractTimeoutSec(bytCmdData);
        bytData = codec.buildApduCmd(bytCmdData);
        if (logEnabled) Log.i("requestDeviceAuth", "应用层封包数据:" + HexAscByteUtil.byteArr2HexStr(bytData));
        sendFrame(bytData);
    }

    /**
     * Reply status 0 reports true for closing the RF interface. There is no timeout callback for
     * command 9.
     */
    public void requestRfmClose() {
        currentCommand = 9;

        byte[] bytData;
        bytData = codec.buildRfmCloseCmd();
        if (logEnabled) Log.i("requestRfmClose", "应用层封包数据:" + HexAscByteUtil.byteArr2HexStr(bytData));
        sendFrame(bytData);
    }

    /**
     * Starts the update chain with an erase command carrying the total length. The case-13 reply
     * handler then sends the first flash chunk. A null image throws here, before anything is sent.
     */
    public void requestDeviceUpdate(byte[] updatePack) {
        currentCommand = 13;

        bytDeviceUpdatePack = updatePack;
        intDevicePackLen = updatePack.length;
        // Rounds up to whole 256-byte chunks. For example, 257 bytes gives (257 + 255) / 256 = 2.
        intDevicePackNum = (intDevicePackLen + INT_MAXSIZE_TRANS - 1) / INT_MAXSIZE_TRANS;
        byte[] bytData;
        bytData = codec.packCleanFlashCmd(intDevicePackLen);
        if (logEnabled) Log.i("requestDeviceUpdate", "应用层封包数据:" + HexAscByteUtil.byteArr2HexStr(bytData));
        sendFrame(bytData);
    }

    /**
     * 发送数据包
     * @param bytFixData 封包数据
     */
    private void sendFrame(byte[] bytFixData) {
        // A null or empty frame sends nothing and arms no timer, so the caller receives no
        // callback at all.
        if (bytFixData == null || bytFixData.length == 0) {
            Log.i("sendMessage", "can't find the MessageData");
            return;
        }
        // 0x7D/0x7E/0x7F 需转义为 0x7D 加 (原值 - 0x20)
        int  i,iCount;
        // The first pass counts the bytes that need escaping, so the output array can be sized
        // exactly.
        iCount = 0;
        for (i = 0; i < bytFixData.length; i ++) {
            if (bytFixData[i] == 0x7D || bytFixData[i] == 0x7E || bytFixData[i] == 0x7F) {
                iCount ++;
            }
        }
        // Adds 2 for the start and end delimiters plus one extra byte per escaped byte. For
        // payload 01 7E 02, the count is 1, the length is 6, and the result is 7E 01 7D 5E 02 7F.
        bytSendPack = new byte[2 + iCount + bytFixData.length];
        // iCount is reused as the write index and starts at 1, right after the start byte that is
        // placed at index 0.
        iCount = 1;
        for (i = 0; i < bytFixData.length; i ++) {
            if (bytFixData[i] == 0x7D || bytFixData[i] == 0x7E || bytFixData[i] == 0x7F) {
                bytSendPack[iCount ++] = 0x7D;
                // An escaped byte becomes 0x7D followed by the value minus 0x20, so no delimiter
                // value appears inside the frame: 0x7D→0x5D, 0x7E→0x5E, 0x7F→0x5F.
                bytSendPack[iCount ++] = (byte) (bytFixData[i] - 0x20);
            } else {
                bytSendPack[iCount ++] = bytFixData[i];
            }
        }
        bytSendPack[0] = 0x7E;
        bytSendPack[bytSendPack.length - 1] = 0x7F;
        if(logEnabled){
            Log.i("sendMessage", "链路层封包数据:"+HexAscByteUtil.byteArr2HexStr(bytSendPack));
        }
        //先分包
        intSendPackLen = bytSendPack.length;		//发送数据包总长度
        // Rounds the frame length up to whole 20-byte writes. A 45-byte frame gives (44 / 20) + 1
        // = 3 writes of 20, 20 and 5 bytes.
        intSendPackCount = ((intSendPackLen - 1) / INT_MAXLEN_PERPACK) + 1;		//分包的个数
        if(logEnabled) Log.i("SendMessage", "intSendPackLen:" + intSendPackLen + "   intSendPackCount:" + intSendPackCount);
        // Resetting to 0 makes writeAllPackets start from the first chunk of this new frame.
        intCurrentPackNum = 0;		//当前分包的序号
        // Writing happens synchronously in this call, so a request returns only after every chunk
        // has been handed to the GATT stack.
        writeAllPackets();
        return;
    }

    /**
     * Hook for APDU replies while desfireState is not NONE. The base version returns the reply
     * unchanged. If the state is still not NONE after this returns, the dispatcher does not pass
     * the reply to onReceiveRfmSentApduCmd.
     */
    protected byte[] onDesfireResponse(byte[] response) { return response; }

    /**
     * 发送数据到外置蓝牙钥匙
     */
    private void writeAllPackets() {
        // Whatever command is pending, a missing characteristic, adapter or GATT client is
        // reported as onReceiveConnectionStatus(false).
        if (mWriteCharacteristic == null || bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w("writeCharacteristic", "BluetoothAdapter not initialized");
            this.callback.onReceiveConnectionStatus(false);
            return;
        }

        byte[] bytData;
        // Each pass copies the next slice of bytSendPack into the characteristic and writes it.
        // The loop runs until every chunk has been written.
        while (intCurrentPackNum < intSendPackCount) {	//分包发送完成之前
            //分包
            int intPackLen = intCurrentPackNum * INT_MAXLEN_PERPACK;        //intCurrentPackNum为当前已发送的包数
            // The last slice takes whatever remains. For a 45-byte frame, chunk 2 starts at offset
            // 40 and 45 − 40 = 5 bytes are left, so its length is 5.
            intPackLen = (intSendPackLen - intPackLen > INT_MAXLEN_PERPACK) ? INT_MAXLEN_PERPACK : (intSendPackLen - intPackLen);
            bytData = new byte[intPackLen];
            System.arraycopy(bytSendPack, (intCurrentPackNum * INT_MAXLEN_PERPACK), bytData, 0, intPackLen);

            mWriteCharacteristic.setValue(bytData);

            //发送最后一包数据时开始计时，超时即为无响应
            if(intCurrentPackNum == intSendPackCount - 1) {
                awaitingResponse = true;

                // The receive path cancels and nulls the timer after each reply, so a new Timer is
                // made for the next send.
                if (timeoutTimer == null) {
                    timeoutTimer = new Timer();
                }
                // Cancelling the previous task keeps a stale timeout from reporting against the
                // new command.
                if (timeoutTask != null) {
                    timeoutTask.cancel();
                }
                timeoutTask = new TimerTask() {
                    @Override
                    public void run() {
                        // This runs on the Timer's own thread, so timeout callbacks arrive off the
                        // handler thread, unlike reply callbacks.
                        if (awaitingResponse) {
                            // Only the visual-info, connection-test and APDU commands report a
                            // timeout. For every other command a missing reply produces no
                            // callback.
                            switch (currentCommand) {
                                case 5:
                                    callback.onReceiveGetDeviceVisualInfo(null);
                                    break;
                                case 3:
                                    callback.onReceiveConnectionStatus(false);
                                    break;
                                case 8:
                                    callback.onReceiveRfmSentApduCmd(null);
                                    break;
                            }
                        }
                    }
                };
                if (currentCommand == 8) {
                    // The APDU timeout is the 3-second base plus the seconds taken from the
                    // command's first byte, up to 3000 + 7000 = 10000 ms.
                    timeoutTimer.schedule(timeoutTask, 3000 + (apduTimeoutSec * 1000));
                } else {
                    timeoutTimer.schedule(timeoutTask, 3000); // default timeout = 3.0sec
                }
            }

            if (logEnabled)Log.i("writeCharacteristic", "第" + (intCurrentPackNum + 1) + "包数据:" + HexAscByteUtil.byteArr2HexStr(bytData));


            // Progress is reported only while a flash chunk is sent under command 14, once per BLE
            // write of that frame.
            if (currentCommand == 14) {
                // Counts whole 256-byte chunks before this one, then the frame bytes written so
                // far. For a 600-byte image (divisor 600 + 3*7 = 621), chunk 1 and write 0 of 20
                // bytes give 256 + 20 + 0 = 276, and 276 × 100 / 621 gives about 44.4.
                int currentProgress = (intDeviceCurrentNum << 8) + intPackLen + intCurrentPackNum * INT_MAXLEN_PERPACK;
                // Locale.US keeps '.' as the decimal separator, so Float.valueOf can parse the
                // formatted text on locales that use ','.
                DecimalFormat df = new DecimalFormat("###.0", DecimalFormatSymbols.getInstance(Locale.US));
                float progress = Float.valueOf(df.format(currentProgress * 100.0 / (intDevicePackLen + intDevicePackNum * 7)));
                // Frame bytes include framing overhead, so the ratio can pass 100. It is capped.
                if (progress > 100) {
                    progress = 100;
                }
                this.callback.onReceiveDeviceUpdateProgress(progress);
            }

            try {
                // Pauses 10 ms before each write. When called from the handler, this blocks that
                // thread for the whole frame.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Completion of each write is not awaited, because onCharacteristicWrite does nothing.
            bluetoothGatt.writeCharacteristic(mWriteCharacteristic);
            intCurrentPackNum++;
        }
    }

    /**
     * GATT回调
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Runs on a Bluetooth binder thread. It only posts a message, so all state changes happen
        // on the handler thread.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("onConnectionStateChange", "status=" + status + " newState=" + newState);

            // A success status, or a drop from a link that was already fully connected, is treated
            // as a normal change.
            if (status == BluetoothGatt.GATT_SUCCESS
                    || (connectionState == BluetoothProfile.STATE_CONNECTED && newState == BluetoothProfile.STATE_DISCONNECTED)) {  //连接成功, 或已建立的连接断开
                // If newState is neither connected nor disconnected, what stays 0. No handler case
                // matches, so the message is ignored.
                message = new Message();
                if (newState == BluetoothProfile.STATE_CONNECTED) { // 连接成功后启动服务发现
                    message.what = ACTION_GATT_CONNECTED;
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.i("onConnectionStateChange", "Disconnected from GATT server.");
                    message.what = ACTION_GATT_DISCONNECTED;
                }
                message.obj = gatt;
                handler.sendMessage(message);
            } else { //连接失败
                if(connectionState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i("onConnectionStateChange", "disConnect failed.");
                    message = new Message();
                    message.what = ACTION_GATT_DISCONNECT_FAILED;
                    message.obj = gatt;
                    handler.sendMessage(message);
                } else if(connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                    message = new Message();
                    Log.i("onConnectionStateChange", "Connect failed.");
                    message.what = ACTION_GATT_CONNECT_FAILED;
                    message.obj = gatt;
                    handler.sendMessage(message);
                }

            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            message = new Message();
            message.obj = gatt;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.w("onServicesDiscovered", "received: " + status);
                message.what = ACTION_GATT_SERVICES_DISCOVERED;
            } else {
                Log.e("onServicesDiscovered", "received: failed");
                message.what = ACTION_GATT_SERVICES_DISCOVERED_FAILED;
            }
            handler.sendMessage(message);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            /**
             * 这就是接收数据的callback，其中的characteristic对象可以获取到notify接收到的数据，
             * 再使用 characteristic.getValue() 方法即可获取读取到的原始数据
             */
            message = new Message();
            message.what = ACTION_DATA_AVAILABLE;
            byte[] value = characteristic.getValue();
            if (logEnabled) Log.i("onCharacteristicChanged", HexAscByteUtil.byteArr2HexStr(value));
            message.obj = value;
            handler.sendMessage(message);
        }

        // Write completions are not tracked. Chunks are paced only by the 10 ms sleep in
        // writeAllPackets.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
        }
    };

    /**
     * handler事件
     */
    private final class GattEventHandler extends Handler {

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ACTION_GATT_CONNECTED://连接成功后进行服务发现
                {
                    BluetoothGatt gatt = (BluetoothGatt) msg.obj;
                    // Service discovery follows a successful connect. Its result comes back as
                    // ACTION_GATT_SERVICES_DISCOVERED or ACTION_GATT_SERVICES_DISCOVERED_FAILED.
                    gatt.discoverServices();
                    break;
                }
                case ACTION_GATT_SERVICES_DISCOVERED://服务发现成功
                {
                    //获取连接成功的GUID主键（UUID）
                    BluetoothGatt gatt = (BluetoothGatt) msg.obj;
                    List<BluetoothGattService> services = gatt.getServices();

                    boolean blCheck = false;
                    // Searching stops at the first matching service in which both characteristics
                    // are found.
                    for (BluetoothGattService service : services) {//遍历获取蓝牙外围所支持的所有服务
                        if (service.getUuid().toString().equalsIgnoreCase(GattUuids.SERVICE_UUID)) { //获取服务列表
                            List<BluetoothGattCharacteristic> gattCharacteristics = service.getCharacteristics();//获取服务下所有特征值
                            //遍历特征值，write和notify都找到后立即停止
                            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                                //获取Write事件句柄
                                if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(GattUuids.WRITE_UUID)) {
                                    mWriteCharacteristic = gattCharacteristic;
                                    // Writes without response let chunks go out back to back
                                    // without waiting for an acknowledgement.
                                    mWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                    // In enableNotification the descriptor write only happens for
                                    // NOTIFY_UUID, so for the write characteristic this only turns
                                    // on local notification routing.
                                    enableNotification(mWriteCharacteristic, true);
                                }
                                //获取Notification事件句柄
                                if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(GattUuids.NOTIFY_UUID)) {
                                    mNotifyCharacteristic = gattCharacteristic;
                                    enableNotification(mNotifyCharacteristic, true);
                                }
                                // Both fields are nulled on disconnect, so this checks the
                                // characteristics found in this discovery pass.
                                if (mWriteCharacteristic != null && mNotifyCharacteristic != null) {
                                    blCheck = true;
                                    break;
                                }
                            }
                            if (blCheck) {
                                break;
                            }
                        }
                    }
                    Log.i("service validation", String.valueOf(blCheck));
                    if (blCheck) {  //成功匹配发现的服务和Find的服务
                        // The link counts as connected only here. Later failed statuses are then
                        // treated as failed disconnects.
                        connectionState = BluetoothProfile.STATE_CONNECTED;
                        callback.onReceiveConnectBtDevice(true);
                    } else {
                        Log.w("service discovery", "invalid service, auto disconnect from GATT");
                        callback.onReceiveConnectBtDevice(false);
                        // With no matching service the link is dropped, and
                        // ACTION_GATT_DISCONNECTED then fires its own callback.
                        requestDisConnectDevice();  //如果没有匹配的服务则直接断开连接
                    }
                    break;
                }
                case ACTION_DATA_AVAILABLE:   //按协议接收数据
                {
                    byte[] bytData = (byte[]) msg.obj;
                    // Empty notifications are ignored without changing any reassembly state.
                    if (bytData == null || bytData.length == 0) return;
                    //将包数据通过协议拼接成一整包APDU数据
                    for (int i = 0; i < bytData.length; i++) {
                        // The sender escapes 0x7E, so a raw 0x7E always starts a new packet and
                        // discards any partial one.
                        if (bytData[i] == 0x7E) {                              //收到包分隔符的时候
                            bytNotifyTempPack = new byte[INT_MAXLEN_PACK];
                            intHadRevLen = 0;
                            receivingPacket = true;
                            bytNotifyTempPack[intHadRevLen] = bytData[i];
                        } else if (bytData[i] == 0x7F && receivingPacket) {           //收到包结束符的时候
                            if (bytNotifyTempPack != null && bytNotifyTempPack[0] == 0x7E) { //  头尾都匹配，则为有效数据
                                intHadRevLen++;
                                // Any complete packet cancels the pending timeout, whatever
                                // command it answers.
                                if(timeoutTask!=null){  //收到回复，取消超时计时
                                    timeoutTask.cancel();
                                    timeoutTask=null;
                                }
                                if(timeoutTimer != null) {
                                    timeoutTimer.cancel();
                                    timeoutTimer = null;
                                }
                                bytNotifyTempPack[intHadRevLen] = bytData[i];
                                // The copy runs from start byte to end byte. For a buffer holding
                                // 7E A B 7F, intHadRevLen is 3 and the copy is 4 bytes long.
                                bytNotifyPack = new byte[intHadRevLen + 1];
                                System.arraycopy(bytNotifyTempPack, 0, bytNotifyPack, 0, (intHadRevLen + 1));
                                receivingPacket = false;

                                byte[] data = null;
                                // Commands that have no case here, such as 1 and 2, complete the
                                // packet without any callback.
                                switch (currentCommand) {
                                    case 1:    		//连接
                                    case 2:         //断开连接
                                        break;
                                    case 3:    //通信测试
                                        if (BleApduCodec.parseStatus(bytNotifyPack) == 0x00) {
                                            callback.onReceiveConnectionStatus(true);
                                        } else {
                                            callback.onReceiveConnectionStatus(false);
                                        }
                                        break;
                                    case 6:           //加密模块初始化
                                        if (BleApduCodec.parseStatus(bytNotifyPack) == 0x00) {
                                            callback.onReceiveInitCiphy(true);
                                        } else {
                                            callback.onReceiveInitCiphy(false);
                                        }
                                        break;
                                    case 4:        //设备信息设置
                                        // Items are one tag byte, one length byte and then that
                                        // many value bytes. For 01 03 41 42 43, the tag is 0x01,
                                        // the value is the three bytes, and the index moves to 5.
                                        byte[] tlvData = BleApduCodec.parsePayload(bytNotifyPack);
                                        BleDeviceInitInfo initInfo = new BleDeviceInitInfo();
                                        byte[] itemTlv = null;
                                        byte[] itemValue = null;
                                        int tlvIdx = 0;
                                        // At least a tag and a length byte must remain before
                                        // another item is read.
                                        while (tlvData != null && tlvIdx + 1 < tlvData.length) {
                                            itemTlv = new byte[1];
                                            itemTlv[0] = tlvData[tlvIdx++];
                                            int itemLen = tlvData[tlvIdx] & 0xFF;
                                            // Reading stops at a truncated item. Items read before
                                            // it are kept in initInfo.
                                            if (tlvIdx + 1 + itemLen > tlvData.length) {
                                                break;
                                            }
                                            itemValue = new byte[itemLen];
                                            System.arraycopy(tlvData, tlvIdx + 1, itemValue, 0, itemLen);
                                            tlvIdx += itemLen + 1;
                                            switch (itemTlv[0]) {
                                                case 0x01:    //  产品型号
                                                    // The value bytes are decoded with the platform
                                                    // default charset.
                                                    initInfo.setStrProdModel(new String(itemValue));
                                                    break;
                                                case 0x02:    //  产品硬件版本号
                                                    // An empty value is stored as the bytAttributeNull
                                                    // marker, not left unset.
                                                    if (itemValue.length == 0) initInfo.setBytProdHwVer(BleDeviceInitInfo.bytAttributeNull);
                                                    else initInfo.setBytProdHwVer(itemValue[0]);
                                                    break;
                                                case 0x03:    //  产品支持的SOC型号
                                                    initInfo.setStrProdPn(new String(itemValue));
                                                    break;
                                                case 0x04:    //  产品序列号
                                                    initInfo.setStrProdSn(new String(itemValue));
                                                    break;
                                                case 0x06:    //  系统标记位
                                                    if (itemValue.length == 0) initInfo.setBytSysFlag(BleDeviceInitInfo.bytAttributeNull);
                                                    else initInfo.setBytSysFlag(itemValue[0]);
                                                    break;
                                                case 0x08:    //  蓝牙配对码
                                                    initInfo.setStrBtAuth(new String(itemValue));
                                                    break;
                                                case 0x09:    //  蓝牙广播名称
                                                    initInfo.setStrBtName(new String(itemValue));
                                                    break;
                                                case 0x0A:    //  蓝牙PIN码
                                                    initInfo.setStrBtPin(new String(itemValue));
                                                    break;
                                                case 0x0B:    //  蓝牙Mac地址
                                                    initInfo.setStrBtAddr(new String(itemValue));
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        // The callback always gets an object. If the payload was
                                        // null or held no items, its fields are never set.
                                        callback.onReceiveSetDeviceInitInfo(initInfo);
                                        break;
                                    case 5:      //获取设备信息
                                        if (logEnabled) Log.i("getDeviceInfo", HexAscByteUtil.byteArr2HexStr(bytNotifyPack));

                                        byte[] tlvInfo = BleApduCodec.parsePayload(bytNotifyPack);
                                        BleDeviceVisualInfo visual = BleDeviceInfoParser.parse(tlvInfo);
                                        callback.onReceiveGetDeviceVisualInfo(visual);
                                        break;
                                    case 7:       //搜索Mifare卡
                                        data = BleApduCodec.parsePayload(bytNotifyPack);
                                        // A payload shorter than 6 bytes is reported as a failed
                                        // search.
                                        if (data == null || data.length < 6) {
                                            callback.onReceiveRfmSearchCard(false, null, null);
                                            break;
                                        }
                                        // 解析寻卡返回的TLV数据（0x31、0x32、0x33 三段）
                                        try {
                                            byte[] TLV = null;
                                            byte[] payloadData = null;
                                            byte len = 0;
                                            int idx = 0;
                                            // Under tag 0x31, the next byte is a length, and the
                                            // bytes after it are copied into TLV. idx then moves
                                            // past that item.
                                            if (data[idx] == 0x31) {
                                                len = data[idx + 1];
                                                TLV = new byte[len];
                                                System.arraycopy(data, 2, TLV, 0, len);
                                                idx = len + 2;
                                            }
                                            if (data[idx] == 0x32) {
                                                idx++;
                                                len = data[idx];
                                                if (len > 0) {
                                                    payloadData = new byte[len - 1];
                                                    idx++;
                                                    System.arraycopy(data, idx, payloadData, 0, len - 1);
                                                }
                                                idx += len;
                                            }
                                            if (data[idx] == 0x33 && data[idx + 2] == 0x02) {
                                                int j = (idx - len);
                                                payloadData = new byte[len];
                                                System.arraycopy(data, j, payloadData, 0, len);
                                                TLV = new byte[4];
                                            }
                                            callback.onReceiveRfmSearchCard(true, TLV, payloadData);
                                        } catch (Exception exception) {
                                            callback.onReceiveRfmSearchCard(false, null, null);
                                        }
                                        break;
                                    case 9:            //关闭RF接口
                                        if (BleApduCodec.parseStatus(bytNotifyPack) == 0x00) {
                                            callback.onReceiveRfmClose(true);
                                        } else {
                                            callback.onReceiveRfmClose(false);
                                        }
                                        break;
                                    case 8:      //APDU命令支持
                                        data = BleApduCodec.parsePayload(bytNotifyPack);
                                        // A missing payload, a single-byte payload, or FF FF are
                                        // all reported as the fixed failResponse bytes.
                                        if (data == null) {
                                            callback.onReceiveRfmSentApduCmd(failResponse);
                                        } else {
                                            if (data.length == 1) {
                                                //单字节返回视为失败
                                                callback.onReceiveRfmSentApduCmd(failResponse);
                                            } else if (data.length == 2 && data[0] == (byte)0xFF && data[1] == (byte)0xFF) {
                                                callback.onReceiveRfmSentApduCmd(failResponse);
                                            } else {
                                                // Returns null when the sum or length check fails.
                                                // Outside DESFire authentication, that null is
                                                // passed to the callback.
                                                byte[] response = decryptPayload(data);
                                                // DESFire认证过程中的返回数据交给认证流程处理
                                                if (desfireState != DesfireState.DESFIRE_AUTHENTICATION_NONE) {
                                                    response = onDesfireResponse(response);
                                                    if (desfireState != DesfireState.DESFIRE_AUTHENTICATION_NONE) break;
                                                }
                                                callback.onReceiveRfmSentApduCmd(response);
                                            }
                                        }
                                        break;
                                    case 12:        //APP升级命令
                                        if (BleApduCodec.parseStatus(bytNotifyPack) == 0x00) {
                                            callback.onReceiveDeviceUpdate(true);
                                        } else {
                                            callback.onReceiveDeviceUpdate(false);
                                        }
                                        break;
                                    case 13:          //擦除APP FLASH
                                        // The state becomes 14 before the status is checked, so
                                        // the write-flash replies that follow are handled by case
                                        // 14.
                                        currentCommand = 14;
                                        blIsDeviceRestart = false;
                                        if(logEnabled) Log.i("BLE_DEVICE_ERASE_FLASH REV:", HexAscByteUtil.byteArr2HexStr(bytNotifyPack));
                                        if (BleApduCodec.parseStatus(bytNotifyPack) == 0x00) {    //接收数据成功
                                            intDeviceCurrentNum = INT_FIRST_PACK;			//0x00
                                            // Chooses a full or final chunk. For a 600-byte image,
                                            // (0 + 1) << 8 = 256 < 600, so chunk 0 is 256 bytes.
                                            // For a 200-byte image, 256 is not less than 200, so
                                            // the state jumps to 15 and the only chunk is 200
                                            // bytes.
                                            if (((intDeviceCurrentNum + 1) << 8) < intDevicePackLen) {
                                                intDeviceCurrentLen = INT_MAXSIZE_TRANS;
                                            } else {
                                                currentCommand = 15;  //只有一包, 发送后即校验
                                                intDeviceCurrentLen = intDevicePackLen - (intDeviceCurrentNum << 8);
                                            }

                                            byte[] bytFlashData = new byte[intDeviceCurrentLen];
                                            // The chunk offset is index << 8, which matches the
                                            // 256-byte INT_MAXSIZE_TRANS chunk size.
                                            System.arraycopy(bytDeviceUpdatePack, (intDeviceCurrentNum << 8), bytFlashData, 0, intDeviceCurrentLen);
                                            // sendFrame writes synchronously on this handler
                                            // thread, so the next reply can only be processed
                                            // after this chunk has been fully written.
                                            sendFrame(codec.buildWriteFlashCmd(bytFlashData, (intDeviceCurrentNum << 8), intDeviceCurrentLen));
                                            intDeviceCurrentNum++;
                                        } else {
                                            callback.onReceiveDeviceUpdate(false);
                                        }
                                        break;
                                    case 14:          //写入APP升级包
                                        currentCommand = 14;
                                        if(logEnabled) Log.i("BLE_DEVICE_WRITE_FLASH", "第"+intDeviceCurrentNum+"包REV:"+HexAscByteUtil.byteArr2HexStr(bytNotifyPack));
                                        if(BleApduCodec.parseStatus(bytNotifyPack)==0x00){  //命令成功回复
                                            // For a 600-byte image: at index 1, 512 < 600, so 256
                                            // bytes are sent from offset 256. At index 2, 768 is
                                            // not less than 600, so the state becomes 15 and 600 −
                                            // 512 = 88 bytes are sent.
                                            if(((intDeviceCurrentNum+1)<<8)<intDevicePackLen){
                                                intDeviceCurrentLen = INT_MAXSIZE_TRANS;
                                            }
                                            else{
                                                // Setting 15 before sending the final chunk means
                                                // that chunk's reply is read as the verify step.
                                                currentCommand = 15;  //升级包发送完成, 升级包校验
                                                intDeviceCurrentLen = intDevicePackLen - (intDeviceCurrentNum<<8);
                                            }

                                            byte[] bytFlashData = new byte[intDeviceCurrentLen];
                                            System.arraycopy(bytDeviceUpdatePack, (intDeviceCurrentNum << 8), bytFlashData, 0, intDeviceCurrentLen);
                                            sendFrame(codec.buildWriteFlashCmd(bytFlashData, (intDeviceCurrentNum << 8), intDeviceCurrentLen));
                                            intDeviceCurrentNum++;
                                        } else {
                                            callback.onReceiveDeviceUpdate(false);
                                        }
                                        break;
                                    case 15:         //校验APP升级包
                                        // After verification succeeds, the final update command is
                                        // sent with the image length. Its reply, under command 12,
                                        // is what reports the overall update result.
                                        if (BleApduCodec.parseStatus(bytNotifyPack) == 0x00) {
                                            byte[] bytSendCmd = codec.buildDeviceUpdateCmd(intDevicePackLen);
                                            currentCommand = 12;
                                            sendFrame(bytSendCmd);
                                        } else {
                                            callback.onReceiveDeviceUpdate(false);
                                        }
                                        break;
                                    case 16:         //设备认证
                                        // After decryption and the sum check, only a response of
                                        // exactly 10 bytes is passed on. Anything else is reported
                                        // as null.
                                        data = BleApduCodec.parsePayload(bytNotifyPack);
                                        if (data == null) {
                                            callback.onReceiveDeviceAuth(null);
                                        } else {
                                            byte[] response = decryptPayload(data);
                                            if (response != null && response.length == 10)
                                                callback.onReceiveDeviceAuth(response);
                                            else
                                                callback.onReceiveDeviceAuth(null);
                                        }
                                        break;
                                }
                            }
                        } else if (receivingPacket) {      //不是0x7F结束符的时候
                            // The check keeps room for the end byte. An oversized packet is
                            // dropped, and later bytes are ignored until the next 0x7E.
                            if (intHadRevLen + 2 >= INT_MAXLEN_PACK) {
                                //超出最大包长度，丢弃该包
                                receivingPacket = false;
                            } else {
                                intHadRevLen++;
                                bytNotifyTempPack[intHadRevLen] = bytData[i];
                            }
                        }
                    }
                    break;
                }
                case ACTION_GATT_DISCONNECTED://断开连接
                {
                    // Closing the GATT and nulling both characteristics makes later writes fail
                    // their guard until a new connection has found its service again.
                    connectionState = BluetoothProfile.STATE_DISCONNECTED;
                    //清空已经使用过的notify
                    if (bluetoothGatt != null) {
                        bluetoothGatt.close();
                        bluetoothGatt = null;
                    }
                    mWriteCharacteristic = null;
                    mNotifyCharacteristic = null;
                    callback.onReceiveDisConnectDevice(true);
                    break;
                }
                case ACTION_GATT_CONNECT_FAILED://连接失败
                {
                    callback.onReceiveConnectBtDevice(false);
                    break;
                }
                case ACTION_GATT_DISCONNECT_FAILED://断开连接失败
                {
                    callback.onReceiveDisConnectDevice(false);
                    break;
                }
                case ACTION_GATT_SERVICES_DISCOVERED_FAILED://服务发现失败
                {
                    Log.w("service discovery", "failed");
                    callback.onReceiveConnectBtDevice(false);
                    // A failed discovery is reported as a failed connect, and then the link is
                    // torn down.
                    requestDisConnectDevice();  //如果没有匹配的服务则直接断开连接
                    break;
                }
                // Resumes writeAllPackets from the current intCurrentPackNum, on the handler
                // thread.
                case 0x000A://发送数据
                {
                    writeAllPackets();
                    break;
                }

            }
        }
    }

    /**
     * 订阅特征值变化通知
     *
     * @param characteristic
     * @param enabled
     */
    private void enableNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Does nothing until a GATT client exists, so this works only during or after connection.
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            return;
        }
        // Turns on local delivery of notifications to onCharacteristicChanged. For the device to
        // actually send them, the descriptor write below is also needed.
        bluetoothGatt.setCharacteristicNotification(characteristic, true);

        String uuid = characteristic.getUuid().toString();

        //根据Characteristic UUID 获得不同的descriptor
        if (uuid.equalsIgnoreCase(GattUuids.NOTIFY_UUID)) { //通知方式，打开特征描述
            // Writing ENABLE_NOTIFICATION_VALUE to this descriptor tells the device to start
            // sending notifications. It happens only for the notify characteristic.
            BluetoothGattDescriptor bluetoothGattDescriptor = characteristic.getDescriptor(GattUuids.NOTIFY_DESCRIPTOR_UUID);
            bluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(bluetoothGattDescriptor);
        }
    }

    /**
     * 解析数据流第一个字节
     */
    private static int extractTimeoutSec(byte[] data) {
        // Returns 0 to 7 from the top three bits of the first byte, or 0 for null or empty input.
        // For example, 0xE5 gives 7.
        int result = 0;
        if (data != null && data.length > 0) {
            result = (data[0] & 0xFF) >> 5;
        }
        return result;
    }

    /**
     * 返回数据解密
     */
    private byte[] decryptPayload(byte[] data) {
        // Result is the response body after the length prefix, or null when the XOR sum or length
        // check fails.
        byte sum = 0;

        if (transferMode == TPSDeviceManager.TransferMode.ENCRYPTED) {
            // decrypt 'data'
            int blocks = data.length / 8;
            byte[] block = new byte[8];
            byte[] key = new byte[24];
            // Builds a K1|K2|K1 key from the 16-byte session key, as DESede expects 24 bytes.
            System.arraycopy(sessionKey, 0, key, 0, 16);
            System.arraycopy(sessionKey, 0, key, 16, 8);
            for (int b = 0; b < blocks; b++) {
                System.arraycopy(data, b << 3, block, 0, 8);
                UHL_DES(TDES_DECIPHER, block, block, key);
                // Decrypts in place, so the caller's data array is overwritten with plaintext.
                System.arraycopy(block, 0, data, b << 3, 8);
            }
        }

        // validate SUM after (optional) decryption
        for (byte b : data) {
            sum ^= b;
        }
        if (sum == 0x00 && data.length >= 2) {  // valid SUM ?
            // The first two bytes are a big-endian length. Casting to short makes a set top bit
            // negative, which is then rejected. For 00 02 AA BB 13, the sum is 00^02^AA^BB^13 = 0,
            // the length is 2, and AA BB is returned.
            int responseLen = (short)((data[0]<<8) | (data[1] & 0xFF));
            // A length that would read past the data returns null, not a short array.
            if (responseLen < 0 || responseLen > data.length - 2) {
                return null;
            }
            byte[] response = new byte[ responseLen ];
            System.arraycopy(data, 2, response, 0, response.length);
            return response;
        }
        else
            return null;  // invalid SUM
    }

    /**
     * Mode values for UHL_DES. decryptPayload only uses TDES_DECIPHER.
     */
    protected static final int DES_CIPHER = 0;
    protected static final int DES_DECIPHER = 1;
    protected static final int TDES_CIPHER = 2;
    protected static final int TDES_DECIPHER = 3;
    //DES加密函数（UHL方式）
    //mode为加密方式：
    //（0-DES加密，1-DES解密，2-3DES加密，3-3DES解密）
    //outdata为加密结果，indata为待加密数据，keys为加密密钥。
    public void UHL_DES(int mode, byte[] _outdata, byte[] _indata, byte[] _keys)
    {
        // Chooses the algorithm by mode and writes the first _indata.length result bytes into
        // _outdata. Encryption uses the provider's default mode and padding, so only the leading
        // bytes are kept. Decryption uses ECB with no padding, so the input length must be a
        // multiple of 8. An unknown mode does nothing. On any exception the error is printed and
        // _outdata keeps its old contents.
        SecretKeySpec deskey;
        byte[] tmp = new byte[_indata.length];

        if (mode == DES_CIPHER) {	//DES加密
            try{
                deskey = new SecretKeySpec(_keys, "DES");
                Cipher c_cipher = Cipher.getInstance("DES");
                c_cipher.init(Cipher.ENCRYPT_MODE, deskey);
                tmp = c_cipher.doFinal(_indata);
                System.arraycopy(tmp, 0, _outdata, 0, _indata.length);
            }catch(NoSuchAlgorithmException e){
                e.printStackTrace();
            }catch(NoSuchPaddingException e){
                e.printStackTrace();
            }catch(Exception e){
                e.printStackTrace();
            }
        } else if (mode == DES_DECIPHER) {	//DES解密
            try{
                deskey = new SecretKeySpec(_keys, "DES");
                Cipher c_cipher = Cipher.getInstance("DES/ECB/NoPadding");
                c_cipher.init(Cipher.DECRYPT_MODE, deskey);
                tmp = c_cipher.doFinal(_indata);
                System.arraycopy(tmp, 0, _outdata, 0, _indata.length);
            }catch(NoSuchAlgorithmException e){
                e.printStackTrace();
            }catch(NoSuchPaddingException e){
                e.printStackTrace();
            }catch(Exception e){
                e.printStackTrace();
            }

        } else if (mode == TDES_CIPHER) {		//3DES加密
            try{
                deskey = new SecretKeySpec(_keys, "DESede");
                Cipher c_cipher = Cipher.getInstance("DESede");
                c_cipher.init(Cipher.ENCRYPT_MODE, deskey);
                tmp = c_cipher.doFinal(_indata);
                System.arraycopy(tmp, 0, _outdata, 0, _indata.length);
            }catch(NoSuchAlgorithmException e){
                e.printStackTrace();
            }catch(NoSuchPaddingException e){
                e.printStackTrace();
            }catch(Exception e){
                e.printStackTrace();
            }

        }else if(mode == TDES_DECIPHER) {	//3DES解密
            try{
                // DESede takes a 24-byte key. decryptPayload builds one from the session key.
                deskey = new SecretKeySpec(_keys, "DESede");
                Cipher c_cipher = Cipher.getInstance("DESede/ECB/NoPadding");
                c_cipher.init(Cipher.DECRYPT_MODE, deskey);
                tmp = c_cipher.doFinal(_indata);
                System.arraycopy(tmp, 0, _outdata, 0, _indata.length);
            }catch(NoSuchAlgorithmException e){
                e.printStackTrace();
            }catch(NoSuchPaddingException e){
                e.printStackTrace();
            }catch(Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * DESFire认证交互状态
     */
    protected enum DesfireState {
        /**
         * NONE sends APDU replies straight to the app callback. Any other value sends them through
         * onDesfireResponse first.
         */
        DESFIRE_AUTHENTICATION_NONE,
        DESFIRE_AUTHENTICATION_STEP1,
        DESFIRE_AUTHENTICATION_STEP2,
        DESFIRE_GETAPPID_STEP1,
        DESFIRE_AUTHENTICATION_STEP4
    }

}
