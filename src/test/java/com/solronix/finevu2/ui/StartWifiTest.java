/*
 * Checks that opening the recordings player first has the camera start its Wi-Fi over Bluetooth.
 * The @Before step writes the preferences of a returning user with a paired GX2000 before any test
 * builds its Phone: the agreement flag, model, serial, an ad time of now, the Oreo popup off and
 * the camera's Bluetooth address from Hosts. Each test starts the phone, waits for the car link,
 * taps the player and accepts the recording-stop question. With the camera powered, its Wi-Fi
 * turns on and the connection manager reports it reachable. With its power off, the player closes
 * back to HomeActivity and the Wi-Fi stays off.
 */
package com.solronix.finevu2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solronix.finevu2.FinevuApp;
import com.solronix.finevu2.host.Hosts;
import com.solronix.finevu2.host.Phone;
import com.solronix.finevu2.util.PrefManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/** The camera's Wi-Fi is started over Bluetooth before the player opens its recordings. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartWifiTest {
    private Phone phone;

    @Before
    public void returningUserWithPairedCamera() {
        PrefManager pref = new PrefManager(RuntimeEnvironment.getApplication());
        pref.setBoolean("agreement_1806", true);
        pref.setString("model", "GX2000");
        pref.setString("SN", "12345678");
        pref.setString("PREF_KEY_AD_TIME", String.valueOf(System.currentTimeMillis()));
        pref.setBoolean("PREF_KEY_OREO_POPUP", false);
        pref.setString("PREF_KEY_BT_ADDRESS", Hosts.CAMERA_BT_ADDRESS);
    }

    @After
    public void stop() {
        phone.stop();
    }

    private void openPlayer() {
        assertTrue(phone.waitFor("Connected to the car", 3000));
        assertTrue(phone.tap("layout_player"));
        // recording stops while the player is connected: the user goes on
        assertTrue(phone.tap("btn_alert_second"));
    }

    @Test
    public void cameraStartsItsWifiAndThePhoneJoinsIt() throws Exception {
        phone = new Phone().start();
        openPlayer();
        // the player waits for the camera's Wi-Fi
        assertEquals(FineVuPlayerActivity.class, phone.activity().getClass());
        assertTrue(phone.find("btnSetWifi") != null);
        // Polls at most 60 times 50 ms, about 3 s, and leaves early once the camera is reachable;
        // the loop never fails by itself, only the assertions after it do.
        for (int i = 0; i < 60 && !FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isBBXReachable(); i++) {
            phone.waitMs(50);
        }
        assertTrue(phone.hosts.cameraBt.isWifiOn());
        // connectApBBX: the phone looks for the camera at its address
        assertTrue(FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isBBXReachable());
        assertEquals(FineVuPlayerActivity.class, phone.activity().getClass());
    }

    @Test
    public void anyOtherAnswerClosesTheWaitingScreen() throws Exception {
        phone = new Phone().start();
        // Power is cut before the player opens; the test expects the wait to end this way rather
        // than with the camera's Wi-Fi coming up.
        phone.hosts.camera.setPowerOn(false);
        openPlayer();
        // Leaves as soon as the player is no longer on top, or after about 3 s.
        for (int i = 0; i < 60 && phone.activity() instanceof FineVuPlayerActivity; i++) {
            phone.waitMs(50);
        }
        assertEquals(HomeActivity.class, phone.activity().getClass());
        assertFalse(phone.hosts.cameraBt.isWifiOn());
    }
}
