package com.garvivan.bleSdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tpreader.TpReader.hex;

import android.os.Looper;
import java.time.Duration;
import java.util.Random;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import tpreader.TpReader;

@RunWith(RobolectricTestRunner.class)
public class UpdateAndDesfireStateTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:11";
    private TpReader reader;
    private TPSDeviceManager manager;
    private Recorder rec;

    @Before
    public void connect() {
        reader = new TpReader(RuntimeEnvironment.getApplication(), ADDRESS, true);
        manager = new TPSDeviceManager(RuntimeEnvironment.getApplication());
        rec = new Recorder();
        manager.setCallBack(rec);
        manager.requestConnectBleDevice(ADDRESS);
        idle();
        assertEquals(Boolean.TRUE, rec.connected);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void firmwareUpdateWritesEveryPieceAndReportsProgress() {
        byte[] image = new byte[600];
        new Random(7).nextBytes(image);
        manager.requestDeviceUpdate(image);
        idle();
        assertEquals(Boolean.TRUE, rec.updated);
        assertTrue(reader.updated);
        assertArrayEquals(image, reader.flash);
        for (int i = 1; i < rec.progress.size(); i++) {
            assertTrue(rec.progress.get(i) >= rec.progress.get(i - 1));
        }
        assertTrue(rec.progress.get(rec.progress.size() - 1) > 80);
    }

    @Test
    public void singlePieceImage() {
        byte[] image = new byte[100];
        new Random(8).nextBytes(image);
        manager.requestDeviceUpdate(image);
        idle();
        assertEquals(Boolean.TRUE, rec.updated);
        assertArrayEquals(image, reader.flash);
    }

    @Test
    public void refusedEraseFailsTheUpdate() {
        manager.requestDeviceUpdate(new byte[TpReader.FLASH_SIZE + 1]);
        idle();
        assertEquals(Boolean.FALSE, rec.updated);
        assertTrue(rec.progress.isEmpty());
    }

    @Test
    public void getApplicationIdsAndTheNextAnswerAreDelivered() {
        manager.sendOneByteCmd((byte) 0x6A);
        idle();
        assertArrayEquals(hex("0001 6A"), reader.lastCardCommand);
        assertEquals(1, rec.apdu.size());
        manager.selectFilebyPPSE();
        idle();
        assertEquals(2, rec.apdu.size());
        assertArrayEquals(hex("9000"), rec.lastApdu());
    }

    @Test
    public void failedAuthenticationDeliversTheCardsErrorByte() {
        manager.desfire_authentication((byte) 3, reader.desfireKey);   // the card holds key 0 only
        idle();
        assertArrayEquals(hex("40"), rec.lastApdu());

        manager.desfire_authentication((byte) 0, hex("0102030405060708"));   // a wrong key: step 2 fails
        idle();
        assertArrayEquals(hex("AE"), rec.lastApdu());
        manager.selectFilebyPPSE();
        idle();
        assertArrayEquals(hex("9000"), rec.lastApdu());
        assertFalse(rec.apdu.contains(null));
    }
}
