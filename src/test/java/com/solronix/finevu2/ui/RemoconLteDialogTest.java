package com.solronix.finevu2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.solronix.finevu2.R;
import com.solronix.finevu2.host.Phone;
import com.solronix.finevu2.util.FileManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.camera.CameraState;

/** The LTE remote control and remote capture, opened from Home's remote tile. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RemoconLteDialogTest {
    private final Context mApp = RuntimeEnvironment.getApplication();
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    private boolean until(BooleanSupplier done, long ms) {
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 50) {
            phone.waitMs(50);
        }
        return done.getAsBoolean();
    }

    private int background(String id) {
        Drawable bg = phone.find(id).getBackground();
        return bg == null ? 0 : shadowOf(bg).getCreatedFromResId();
    }

    @Test
    public void remoteControlSwitchesTheCameraAndReadsItsState() throws Exception {
        phone = LteUser.start();
        CameraState camera = phone.hosts.camera;
        camera.setAdasSpk(0);
        LteUser.home(phone);

        phone.tap("layout_remocon");
        assertNotNull(phone.find("ivLcd"));
        // the switches are read from the camera as the panel opens
        assertTrue(until(() -> background("ivLcd") == R.drawable.btn_lcd_on, 10000));
        assertEquals(R.drawable.btn_led_on, background("ivLed"));
        assertEquals(R.drawable.btn_mic_on, background("ivMic"));
        assertEquals(R.drawable.btn_volume_off_n, background("ivSpk"));

        phone.tap("ivLcd");
        assertTrue(until(() -> camera.getLcd() == 0 && background("ivLcd") == R.drawable.btn_lcd_off, 10000));
        phone.tap("ivLed");
        assertTrue(until(() -> camera.getLed() == 0 && background("ivLed") == R.drawable.btn_led_off, 10000));
        phone.tap("ivMic");
        assertTrue(until(() -> camera.getMic() == 0 && background("ivMic") == R.drawable.btn_mic_off, 10000));
        phone.tap("ivSpk");
        assertTrue(until(() -> camera.getAdasSpk() == 1 && background("ivSpk") == R.drawable.btn_volume_on_n, 10000));
        File emergency = new File(camera.getRoot(), "camcorder");
        phone.tap("ivRec");
        assertTrue(until(() -> emergency.list().length == 2, 10000));

        // the car parks: the camera guards it, and power takes over from the switches
        camera.setState(1);
        assertTrue(until(() -> phone.find("ivPower").isEnabled() && !phone.find("ivLcd").isEnabled(), 30000));
        assertEquals(R.drawable.btn_power_on, background("ivPower"));
        phone.tap("ivPower");
        assertTrue(until(() -> !camera.isPowerOn() && background("ivPower") == R.drawable.btn_power_off, 10000));
        assertEquals(6, camera.getState());
        phone.tap("ivPower");
        assertTrue(until(() -> camera.isPowerOn() && background("ivPower") == R.drawable.btn_power_on, 10000));
    }
}
