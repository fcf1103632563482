/*
 * Walks one session through the library against a TpReader on Robolectric's Bluetooth: a TPScanner
 * scan that the reader's advertisement answers, then a TPSDeviceManager connection and a chain of
 * requests. Each request only sends; its answer arrives later as a TPSDeviceManagerCallback method
 * on the main looper, which prints it. The scan must store a device before connecting, and every
 * request is followed by idling the looper so its callback runs before the next request goes out.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import com.garvivan.bleSdk.BleDeviceInitInfo;
import com.garvivan.bleSdk.BleDeviceVisualInfo;
import com.garvivan.bleSdk.TPSDeviceManager;
import com.garvivan.bleSdk.TPSDeviceManagerCallback;
import com.garvivan.bleSdk.TPScanner;
import com.garvivan.bleSdk.TPScannerCallback;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import tpreader.TpReader;

/**
 * What an app does with the library, against the reader stand-in (stubs/): find the reader, connect, read its
 * info, search the card, select PPSE, read the balance, disconnect. Run it with
 * mvn -B -q test -Dtest=ReaderExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {
    /**
     * Set by the scan callback; it stays null if no advertisement reaches the scanner, and the
     * connect step then throws a NullPointerException.
     */
    private BluetoothDevice found;

    private static void waitForAnswers() {
        // Runs the main-looper tasks due within 100 ms of Robolectric's clock, which is where the
        // manager's answers and callbacks are delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // Registers a reader at this address; ReaderTest builds one with false as the third
        // argument, and connecting to it fails.
        TpReader reader = new TpReader(app, "C0:FF:EE:12:34:56", true);

        TPScanner scanner = new TPScanner(app, new TPScannerCallback() {
            public void onReceiveScanDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
                System.out.println("scan: found " + device.getAddress() + " rssi " + rssi);
                found = device;
            }

            public void onScanDeviceStopped() {
                System.out.println("scan: stopped");
            }
        });
        // The scan starts first so the advertisement on the next line is seen; 5000 is a timeout
        // in ms that stopScan cuts short.
        scanner.startScan(5000);
        reader.advertise(-55);
        scanner.stopScan();

        TPSDeviceManager manager = new TPSDeviceManager(app);
        manager.setCallBack(new TPSDeviceManagerCallback() {
            public void onReceiveConnectBtDevice(boolean ret) { System.out.println("connect: " + ret); }
            public void onReceiveDisConnectDevice(boolean ret) { System.out.println("disconnect: " + ret); }
            public void onReceiveConnectionStatus(boolean ret) { System.out.println("link: " + ret); }
            public void onReceiveInitCiphy(boolean ret) { System.out.println("crypto init: " + ret); }
            public void onReceiveSetDeviceInitInfo(BleDeviceInitInfo ret) { System.out.println("init info: " + ret.getStrBtName()); }
            public void onReceiveGetDeviceVisualInfo(BleDeviceVisualInfo ret) {
                System.out.println("device info: model " + ret.getStrProdModel() + ", SN " + ret.getStrProdSn()
                        + ", battery " + ret.getBytVoltPercent() + "%");
            }
            public void onReceiveRfmSearchCard(boolean ret, byte[] atr, byte[] uid) {
                System.out.println("card: " + ret + (ret ? ", ATR " + TpReader.hex(atr) + ", UID " + TpReader.hex(uid) : ""));
            }
            public void onReceiveRfmSentApduCmd(byte[] ret) { System.out.println("card answer: " + (ret == null ? null : TpReader.hex(ret))); }
            public void onReceiveRfmClose(boolean ret) { System.out.println("RF closed: " + ret); }
            public void onReceiveDeviceUpdateProgress(float progress) { }
            public void onReceiveDeviceUpdate(boolean result) { }
            public void onReceiveDeviceAuth(byte[] data) { }
        });
        manager.requestConnectBleDevice(found.getAddress());
        waitForAnswers();
        manager.requestGetDeviceVisualInfo();
        waitForAnswers();
        manager.requestRfmSearchCard((byte) 5);
        waitForAnswers();
        manager.selectFilebyPPSE();
        waitForAnswers();
        // Asks the card's balance; the command sent carries 2 as its fourth byte, 805C000204.
        manager.getBalance((byte) 2);
        waitForAnswers();
        manager.requestDisConnectDevice();
        waitForAnswers();
    }
}
