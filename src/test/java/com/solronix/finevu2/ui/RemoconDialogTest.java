/*
 * Drives the Bluetooth remote of a camera without LTE: preferences stored before start make the
 * app a returning user paired to the host camera's address, then the test opens the remote from
 * Home, taps each button and checks both the host camera's state and the saved preferences. Camera
 * replies arrive asynchronously, so every check after a tap polls through until(). It ends by
 * switching the car's accessory power off, after which power is the enabled button and LCD is not.
 */
package com.solronix.finevu2.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

import java.io.File;
import java.util.function.BooleanSupplier;

/** The remote control over Bluetooth, from Home's remote tile, for a camera without LTE. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RemoconDialogTest {
    private Phone phone;
    private PrefManager pref;

    /**
     * Runs before each test and before Phone.start, so the app finds the agreement, model, serial
     * and the host camera's Bluetooth address already saved when it starts.
     */
    @Before
    public void returningUserWithPairedCamera() {
        pref = new PrefManager(RuntimeEnvironment.getApplication());
        pref.setBoolean("agreement_1806", true);
        pref.setString("model", "X700");
        pref.setString("SN", "12345678");
        pref.setString("PREF_KEY_AD_TIME", String.valueOf(System.currentTimeMillis()));
        pref.setBoolean("PREF_KEY_OREO_POPUP", false);
        pref.setString("PREF_KEY_BT_ADDRESS", Hosts.CAMERA_BT_ADDRESS);
    }

    @After
    public void stop() {
        phone.stop();
    }

    /**
     * Polls up to 60 times at 50 ms, about three seconds, and returns the last check instead of
     * throwing, so a timeout fails the calling assert.
     */
    private boolean until(BooleanSupplier done) {
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            phone.waitMs(50);
        }
        return done.getAsBoolean();
    }

    @Test
    public void switchesAreReadThenEachButtonActsOnTheCamera() throws Exception {
        phone = new Phone().start();
        // Switch values are set on the host camera before the connection, so the remote reads them
        // on opening: LCD 0 is saved as off, while LED 1 and mic 3 are both saved as on.
        phone.hosts.camera.setLcd(0);
        phone.hosts.camera.setLed(1);
        phone.hosts.camera.setMic(3);
        phone.hosts.camera.setAdasSpk(3);
        assertTrue(phone.waitFor("Connected to the car", 3000));

        assertTrue(phone.tap("layout_remocon"));
        assertTrue(phone.find("ivLcd") != null);
        // the camera's switches are read when the remote opens
        assertTrue(until(() -> pref.getInt("PREF_KEY_ADAS_SPK_VOL", 0) == 3));
        assertFalse(pref.getBoolean("PREF_KEY_LCD_ON_OFF", true));
        assertTrue(pref.getBoolean("PREF_KEY_LED_ON_OFF", false));
        assertTrue(pref.getBoolean("PREF_KEY_MIC_ON_OFF", false));

        // LCD goes 0 to 1, LED 1 to 0 and mic 3 to 0; the speaker goes 3 to 4, a step up rather
        // than a toggle, and the new volume is also saved as PREF_KEY_ADAS_SPK_VOL.
        phone.tap("ivLcd");
        assertTrue(until(() -> phone.hosts.camera.getLcd() == 1));
        phone.tap("ivLed");
        assertTrue(until(() -> phone.hosts.camera.getLed() == 0));
        phone.tap("ivMic");
        assertTrue(until(() -> phone.hosts.camera.getMic() == 0));
        phone.tap("ivSpk");
        assertTrue(until(() -> phone.hosts.camera.getAdasSpk() == 4));
        assertTrue(until(() -> pref.getInt("PREF_KEY_ADAS_SPK_VOL", 0) == 4));
        // The record button is checked by the camcorder folder of the camera's root listing one
        // file.
        phone.tap("ivRec");
        File camcorder = new File(phone.hosts.camera.getRoot(), "camcorder");
        assertTrue(until(() -> camcorder.list().length == 1));
        // With the car running, power stays disabled.
        assertFalse(phone.find("ivPower").isEnabled());

        // the car is switched off: the camera parks, and only parking-mode off is left
        phone.hosts.cameraBt.setAccOn(false);
        assertTrue(until(() -> phone.find("ivPower").isEnabled()));
        assertFalse(phone.find("ivLcd").isEnabled());
        phone.tap("ivPower");
        assertTrue(until(() -> phone.hosts.camera.getState() == 0));
    }
}
