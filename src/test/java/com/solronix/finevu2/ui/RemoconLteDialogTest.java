/*
 * Exercises the LTE remote through the cloud host: the camera's switches are read when the panel
 * opens and each tap must change both the host camera and the button's background drawable.
 * Capture tests park the camera so the capture button enables, then check the thumbnail, the saved
 * front and rear files, the media scan and the image viewer. Failure tests suspend the modem line
 * or make the upload never come, and expect the try-again toast with nothing changed or saved.
 * Each test starts LteUser's phone before Home and stops it after.
 */
package com.solronix.finevu2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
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

    /**
     * Delegates to LteUser.until with a timeout per call, since cloud round trips and the capture
     * poll need from ten to thirty seconds.
     */
    private boolean until(BooleanSupplier done, long ms) {
        return LteUser.until(phone, done, ms);
    }

    /**
     * Returns the resource id the view's background drawable was created from, or 0 with no
     * background, so button states compare directly with R.drawable ids.
     */
    private int background(String id) {
        Drawable bg = phone.find(id).getBackground();
        return bg == null ? 0 : shadowOf(bg).getCreatedFromResId();
    }

    @Test
    public void remoteControlSwitchesTheCameraAndReadsItsState() throws Exception {
        phone = LteUser.start();
        CameraState camera = phone.hosts.camera;
        // Speaker volume 0 is set before Home opens, so the panel reads it as off.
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
        // The speaker goes 0 to 1, and its button turns to the volume-on drawable.
        assertTrue(until(() -> camera.getAdasSpk() == 1 && background("ivSpk") == R.drawable.btn_volume_on_n, 10000));
        File emergency = new File(camera.getRoot(), "camcorder");
        phone.tap("ivRec");
        // After the record tap the camera's camcorder folder must list two entries.
        assertTrue(until(() -> emergency.list().length == 2, 10000));

        // the car parks: the camera guards it, and power takes over from the switches
        camera.setState(1);
        // Waits up to 30 s for the panel to notice the parked state: power enabled, LCD disabled.
        assertTrue(until(() -> phone.find("ivPower").isEnabled() && !phone.find("ivLcd").isEnabled(), 30000));
        assertEquals(R.drawable.btn_power_on, background("ivPower"));
        phone.tap("ivPower");
        assertTrue(until(() -> !camera.isPowerOn() && background("ivPower") == R.drawable.btn_power_off, 10000));
        // Switching power off from the parked state leaves the host camera in state 6.
        assertEquals(6, camera.getState());
        phone.tap("ivPower");
        assertTrue(until(() -> camera.isPowerOn() && background("ivPower") == R.drawable.btn_power_on, 10000));
    }

    @Test
    public void remoteCaptureShowsAndScansThePhotos() throws Exception {
        // State 1 is set before Home so the capture button can enable; the 3 s upload delay makes
        // the dialog poll at least once before the image list has anything.
        phone = LteUser.start();
        // the car is parked and the camera takes three seconds to upload what it captured
        phone.hosts.camera.setState(1);
        phone.hosts.cloud.setCaptureDelayMs(3000);
        LteUser.home(phone);

        phone.tap("layout_remocon");
        assertTrue(until(() -> phone.find("ivCapture").isEnabled(), 10000));
        phone.tap("ivCapture");
        ImageView thumb = (ImageView) phone.find("ivCaptureImg");
        // 20 s covers the 3 s delay plus the polling that follows it.
        assertTrue(until(() -> thumb.getDrawable() != null, 20000));
        assertTrue(ShadowToast.showedToast(mApp.getString(R.string.done)));

        String[] names = new File(FileManager.CAPTURE_IMG_PATH).list();
        Arrays.sort(names);
        // Sorted, the front file ending _F.jpg comes before the rear one ending _R.jpg.
        assertEquals(2, names.length);
        assertTrue(names[0].endsWith("_F.jpg") && names[1].endsWith("_R.jpg"));
        for (String name : names) {
            // Each saved photo's full path must have been passed to the media scanner.
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(FileManager.CAPTURE_IMG_PATH + "/" + name));
        }

        // The thumbnail opens SlidingImageActivity on the first of the two photos.
        phone.tap("ivCaptureImg");
        assertEquals(SlidingImageActivity.class, phone.activity().getClass());
        assertEquals("1/2", ((TextView) phone.find("tvIndex")).getText().toString());
        ViewGroup pager = (ViewGroup) phone.find("pager");
        assertEquals(2, pager.getChildCount());
        SubsamplingScaleImageView first = pager.getChildAt(0).findViewById(R.id.imageView);
        assertTrue(first.hasImage());
    }

    @Test
    public void aCommandTheCameraDoesNotTakeShowsItsFailure() throws Exception {
        phone = LteUser.start();
        LteUser.home(phone);
        phone.tap("layout_remocon");
        assertTrue(until(() -> background("ivLcd") == R.drawable.btn_lcd_on, 10000));

        // the modem's line is suspended: the server can't reach the camera (result 5106)
        phone.hosts.cloud.setLineState(LteUser.MODEM_SERIAL, 2);
        phone.tap("ivLcd");
        assertTrue(until(() -> ShadowToast.showedToast(mApp.getString(R.string.try_again)), 10000));
        // After the failure the camera keeps LCD 1, the button keeps its on drawable and the panel
        // stays open.
        assertEquals(1, phone.hosts.camera.getLcd());
        assertEquals(R.drawable.btn_lcd_on, background("ivLcd"));
        assertNotNull(phone.find("ivLcd"));
    }

    @Test
    public void noPhotoWithinThePollingLimitShowsTheFailure() throws Exception {
        phone = LteUser.start();
        phone.hosts.camera.setState(1);
        // the camera never gets its capture uploaded
        phone.hosts.cloud.setCaptureDelayMs(60 * 60 * 1000L);
        LteUser.home(phone);
        phone.tap("layout_remocon");
        assertTrue(until(() -> phone.find("ivCapture").isEnabled(), 10000));
        phone.tap("ivCapture");
        // the image list is polled every 2 s, at most 181 times more (about six minutes): once
        // the first answer came empty, the count stands in for the first 180 polls
        assertTrue(phone.waitFor("\uc774\ubbf8\uc9c0 \uc5c5\ub85c\ub4dc \ud655\uc778 \uc911 \uc785\ub2c8\ub2e4.", 10000));
        // Finds the remote among the shown dialogs; with more than one, the last is kept.
        RemoconLteDialog remote = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof RemoconLteDialog) {
                remote = (RemoconLteDialog) d;
            }
        }
        // mnCaptureRetry is private, so it is set by reflection; renaming it makes
        // getDeclaredField throw NoSuchFieldException.
        Field polls = RemoconLteDialog.class.getDeclaredField("mnCaptureRetry");
        polls.setAccessible(true);
        polls.setInt(remote, 180);

        assertTrue(until(() -> ShadowToast.showedToast(mApp.getString(R.string.try_again)), 10000));
        // On the failure the dialog closes, no thumbnail is set and the capture folder is never
        // created.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, ((ImageView) phone.find("ivCaptureImg")).getDrawable());
        assertFalse(new File(FileManager.CAPTURE_IMG_PATH).exists());
    }
}
