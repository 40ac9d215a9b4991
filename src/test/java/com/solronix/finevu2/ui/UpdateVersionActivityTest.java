/*
 * Checks the versions screen reached from Settings' updates row. openVersions presets a paired
 * GX2000, starts the phone and waits for the link. It then gives the cloud a newer firmware
 * (1.00.12), newer safe-drive data (2.1.0) and a newer app (2.7.0), opens the screen and waits for
 * the latest firmware text. One test reads the version texts, then follows each button: firmware
 * and safe-drive into FileUpdateActivity, with their updateType and downUrl checked, the app to
 * the store and model change to the intro. Another test checks the order of refusals. The last
 * shows that nothing newer leaves every update button disabled.
 */
package com.solronix.finevu2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import com.solronix.finevu2.IntroActivity;
import com.solronix.finevu2.host.Phone;
import com.solronix.finevu2.util.PrefManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** The versions screen, from Settings' updates row, against the cloud's version pages. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UpdateVersionActivityTest {
    private Phone phone;
    /**
     * Kept from PairedUser.preset so the parking test can poll PREF_KEY_PARKING_MODE once the
     * camera reports parking.
     */
    private PrefManager pref;

    @After
    public void stop() {
        phone.stop();
    }

    /** A paired GX2000 on firmware 1.00.10 and safe-drive data 2.0.0; newer ones are out. */
    private void openVersions() throws Exception {
        phone = new Phone();
        pref = PairedUser.preset(phone, "GX2000");
        phone.start();
        assertTrue(phone.waitFor("Connected to the car", 3000));
        // The cloud's versions are set after the link is up but before the screen opens, so the
        // screen's lookup sees them.
        phone.hosts.cloud.setFirmware("GX2000", "1.00.12", Firmware.zip("GX2000_fw.zip", "firmware.bin"));
        phone.hosts.cloud.setFirmware("speedcam_parking", "2.1.0", Firmware.zip("safedrive.zip", "safedrive.dat"));
        phone.hosts.cloud.setAppVersion("2.7.0");
        assertTrue(phone.tap("btn_setting"));
        assertTrue(phone.tap("update_view"));
        assertEquals(UpdateVersionActivity.class, phone.activity().getClass());
        // The latest-firmware text marks the cloud's answer as shown; the other texts are read
        // only after it.
        assertTrue(phone.waitFor("Latest version: 1.00.12", 3000));
    }

    private String text(String key) {
        // A key that find cannot resolve gives null and so a NullPointerException, not an
        // assertion message.
        return ((TextView) phone.find(key)).getText().toString();
    }

    /** Update, then the recording-stop question answered OK. */
    private void updateAndConfirmRecordingStop(String button) {
        assertTrue(phone.tap(button));
        assertNotNull(phone.find("The dash cam stops recording while it is connected. Continue?"));
        // btn_alert_second confirms and btn_alert_first declines in these dialogs; the decline
        // steps below rely on this.
        assertTrue(phone.tap("btn_alert_second"));
    }

    /** Once the file is in, the wait for the camera's Wi-Fi is cancelled. */
    private void cancelUpdate() {
        // Going back only once the help button appears lets FileUpdateActivity finish opening; the
        // back must then land on the versions screen with no dialog open.
        assertTrue(phone.waitFor("btnHelp", 3000));
        phone.back();
        assertEquals(UpdateVersionActivity.class, phone.activity().getClass());
        assertTrue(phone.find("btn_alert_first") == null);
    }

    @Test
    public void versionsShownAndEachUpdateOpensItsWay() throws Exception {
        openVersions();
        // the camera's own versions, told over Bluetooth once linked
        assertEquals("Current version: 1.00.10", text("current_firmware_version_tv"));
        assertEquals("Current version: 2.0.0", text("current_safedrive_version_tv"));
        assertEquals("Latest version: 2.1.0", text("recent_safedrive_version_tv"));
        assertEquals("Current version: 2.6.9", text("current_app_version_tv"));
        assertEquals("Latest version: 2.7.0", text("googplay_app_version_tv"));

        // firmware: the update file of the firmware line, as updateType 1
        updateAndConfirmRecordingStop("update_firmware_btn");
        // A second confirm follows for firmware; the safe-drive path also taps a second confirm
        // but does not check its text.
        assertNotNull(phone.find("Start the update?"));
        assertTrue(phone.tap("btn_alert_second"));
        assertEquals(FileUpdateActivity.class, phone.activity().getClass());
        Intent update = phone.activity().getIntent();
        // The -1 default keeps a missing extra from matching either update type.
        assertEquals(1, update.getIntExtra("updateType", -1));
        assertTrue(update.getStringExtra("downUrl").endsWith("/GX2000_fw.zip"));
        cancelUpdate();

        // safe-drive data as updateType 2
        updateAndConfirmRecordingStop("update_speedcam_btn");
        assertTrue(phone.tap("btn_alert_second"));
        assertEquals(FileUpdateActivity.class, phone.activity().getClass());
        assertEquals(2, phone.activity().getIntent().getIntExtra("updateType", -1));
        assertTrue(phone.activity().getIntent().getStringExtra("downUrl").endsWith("/safedrive.zip"));
        cancelUpdate();

        // the app: the store
        assertTrue(phone.tap("update_app_btn"));
        // phone.lastOutside holds the last intent sent out of the app; the store link carries the
        // app's package name as its id query.
        assertEquals(Intent.ACTION_VIEW, phone.lastOutside.getAction());
        assertEquals("com.solronix.finevu2", phone.lastOutside.getData().getQueryParameter("id"));

        // another model: the intro again, in model-change mode
        assertTrue(phone.tap("model_change_btn"));
        assertEquals(IntroActivity.class, phone.activity().getClass());
        assertTrue(phone.activity().getIntent().getBooleanExtra("model_change", false));
    }

    @Test
    public void updateChecksLinkThenLocationThenRecordingThenParking() throws Exception {
        openVersions();
        LocationManager location = (LocationManager) phone.app().getSystemService(Context.LOCATION_SERVICE);

        // location off: asked to turn it on, in the system's settings
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With location off, this prompt comes before any recording-stop question.
        assertTrue(phone.tap("update_firmware_btn"));
        assertNotNull(phone.find("Location is off. Turn on location to connect to the dash cam Wi-Fi."));
        assertTrue(phone.tap("btn_alert_second"));
        // Confirming sends the system's location settings action instead of going on with the
        // update.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, phone.lastOutside.getAction());
        // Location is back on so the later steps get past this check.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // recording stop declined: nothing happens
        assertTrue(phone.tap("update_firmware_btn"));
        // Declining the recording-stop question leaves the versions screen as it was.
        assertTrue(phone.tap("btn_alert_first"));
        assertEquals(UpdateVersionActivity.class, phone.activity().getClass());

        // parked (the camera tells it over Bluetooth): refused
        phone.hosts.cameraBt.setAccOn(false);
        // Polls up to 60 times 50 ms until the app has stored parking mode 1 from the camera's
        // Bluetooth report.
        for (int i = 0; i < 60 && pref.getInt("PREF_KEY_PARKING_MODE", 0) != 1; i++) {
            phone.waitMs(50);
        }
        // The parking question comes only after the recording stop is confirmed.
        updateAndConfirmRecordingStop("update_speedcam_btn");
        assertNotNull(phone.find("The dash cam is in parking mode. Connecting ends parking recording. Continue?"));
        assertTrue(phone.tap("btn_alert_first"));

        // no link: refused before location is even asked
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Location is off again here, so getting the link message proves the link is checked
        // before location.
        phone.hosts.cameraBt.close();
        // Waits until the app's Bluetooth flag clears after the camera closes its end.
        for (int i = 0; i < 60 && com.solronix.finevu2.FinevuApp.mbBtConnected; i++) {
            phone.waitMs(50);
        }
        assertTrue(phone.tap("update_firmware_btn"));
        assertNotNull(phone.find("Connect to the dash cam to update it."));
        // No confirm button: this message only informs.
        assertFalse(phone.find("btn_alert_second") != null);
    }

    @Test
    public void nothingNewerLeavesTheButtonsOff() throws Exception {
        phone = new Phone();
        PairedUser.preset(phone, "GX2000");
        phone.start();
        assertTrue(phone.waitFor("Connected to the car", 3000));
        // the same firmware; a safe-drive version that isn't a number; the store's page is missing
        phone.hosts.cloud.setAppVersion("");
        // The same as the camera's current 1.00.10, so it is not newer.
        phone.hosts.cloud.setFirmware("GX2000", "1.00.10", Firmware.zip("GX2000_fw.zip", "firmware.bin"));
        // A version that isn't a number is still shown as given, but it enables no update.
        phone.hosts.cloud.setFirmware("speedcam_parking", "v2-beta", Firmware.zip("safedrive.zip", "safedrive.dat"));
        assertTrue(phone.tap("btn_setting"));
        assertTrue(phone.tap("update_view"));
        assertTrue(phone.waitFor("Latest version: 1.00.10", 3000));
        assertEquals("Latest version: v2-beta", text("recent_safedrive_version_tv"));
        assertEquals("Latest version: ", text("googplay_app_version_tv"));
        assertFalse(phone.find("update_firmware_btn").isEnabled());
        assertFalse(phone.find("update_speedcam_btn").isEnabled());
        assertFalse(phone.find("update_app_btn").isEnabled());
    }
}
