/*
 * Robolectric tests that drive the camera's settings screen through a simulated phone and its
 * hosts. Each test first seeds the preferences of a returning user with a paired camera, starts
 * the phone and waits for the car link. It then opens the camera settings from Home through
 * Settings, taps rows and dialog buttons, and checks both what the screen shows and what the
 * camera host stores. Waiting is done by polling helpers in 50 ms steps under the paused looper,
 * and the phone made in start is stopped after every test.
 */
package com.solronix.finevu2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.solronix.finevu2.R;
import com.solronix.finevu2.host.Hosts;
import com.solronix.finevu2.host.Phone;
import com.solronix.finevu2.util.PrefManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.util.function.BooleanSupplier;

/** The camera's settings over Bluetooth, from Home through Settings. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BbxSettingActivityTest {
    /**
     * Set by start and used by every helper, so each test calls start before anything else.
     */
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    /** A returning user whose camera of this model was paired before. */
    private void start(String model) {
        // Seeds what a returning user already has: the agreement accepted, the model and serial
        // stored, the ad time set to now, the Oreo popup off, and the camera's Bluetooth address
        // saved so the phone can reach the camera when it starts.
        PrefManager pref = new PrefManager(RuntimeEnvironment.getApplication());
        pref.setBoolean("agreement_1806", true);
        pref.setString("model", model);
        pref.setString("SN", "12345678");
        pref.setString("PREF_KEY_AD_TIME", String.valueOf(System.currentTimeMillis()));
        pref.setBoolean("PREF_KEY_OREO_POPUP", false);
        pref.setString("PREF_KEY_BT_ADDRESS", Hosts.CAMERA_BT_ADDRESS);
        phone = new Phone().start();
        // The test fails here if the connected text doesn't show within 3000 ms.
        assertTrue(phone.waitFor("Connected to the car", 3000));
    }

    private void openSettings(int cutoffVoltage) {
        // From Home the settings button leads to Settings first; when Settings is already open, as
        // after backing out of the camera settings, that step is skipped.
        if (phone.activity() instanceof HomeActivity) {
            assertTrue(phone.tap("btn_setting"));
        }
        assertTrue(phone.tap("bbx_setting_view"));
        assertEquals(BbxSettingActivity.class, phone.activity().getClass());
        // The screen counts as loaded once the static userSettingData holds the cutoff voltage the
        // test seeded; tests that seed nothing pass 1.
        assertTrue(until(() -> BbxSettingActivity.userSettingData.getCutoff_voltage() == cutoffVoltage));
    }

    private boolean until(BooleanSupplier done) {
        // Polls at most 60 times 50 ms, about 3 s, then checks once more, so a timeout returns
        // false rather than throwing.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            phone.waitMs(50);
        }
        return done.getAsBoolean();
    }

    private int cameraSetting(String key) {
        // The host returns an Object, so the Number cast with intValue accepts whichever numeric
        // type it stored.
        return ((Number) phone.hosts.camera.getSetting(key)).intValue();
    }

    /** Whether the item row with this text carries the check mark. */
    private boolean checked(String item) {
        // The item's text view sits inside its row, and the check mark is the row's
        // third_title_img.
        View row = (View) phone.find(item).getParent();
        return row.findViewById(R.id.third_title_img).getVisibility() == View.VISIBLE;
    }

    /** The restart notice shows, then the camera settings close. */
    private void restartNoticeThenClosed() {
        assertTrue(phone.waitFor("The settings were applied. The dash cam restarts now.", 3000));
        // Allows up to 140 times 50 ms, about 7 s, for the restart notice to close the camera
        // settings.
        for (int i = 0; i < 140 && phone.activity() instanceof BbxSettingActivity; i++) {
            phone.waitMs(50);
        }
        assertEquals(SettingActivity.class, phone.activity().getClass());
    }

    @Test
    public void cameraSettingsAreLoadedAndShownByGroup() throws Exception {
        start("X700");
        // Codes 3, 2 and 1 show below as 12.4 V, 24 hours and Medium.
        phone.hosts.camera.setSetting("cutoff_voltage", 3);
        phone.hosts.camera.setSetting("cutoff_time", 2);
        phone.hosts.camera.setSetting("sens_parking", 1);
        openSettings(3);
        // this model's groups: no camera group, apply and reset rows
        assertNull(phone.find("Camera"));
        assertNotNull(phone.find("Apply settings"));
        assertTrue(phone.tap("Recording"));
        assertNotNull(phone.find("Rear motion detection sensitivity"));
        assertTrue(phone.tap("Low voltage cut-off"));
        assertTrue(checked("12.4 V"));
        assertTrue(phone.tap("Parking recording timer"));
        assertTrue(checked("24 hours"));
        assertTrue(phone.tap("Parking impact sensitivity"));
        assertEquals("Medium", ((TextView) phone.find("seekbar_tv")).getText().toString());
    }

    @Test
    public void changedValueIsAppliedAfterConfirmationAndLeavingAsksFirst() throws Exception {
        start("X700");
        openSettings(1);
        phone.tap("Recording");
        phone.tap("Low voltage cut-off");
        // 12.4 V is code 3, as the until check further down confirms once the change is applied.
        assertTrue(phone.tap("12.4 V"));
        assertTrue(checked("12.4 V"));
        // leaving asks; the first answer drops the change
        phone.back();
        assertNotNull(phone.find("Apply the changed settings?"));
        assertTrue(phone.tap("btn_alert_first"));
        assertEquals(SettingActivity.class, phone.activity().getClass());
        // Dropping the change leaves the camera at its earlier value of 1.
        assertEquals(1, cameraSetting("cutoff_voltage"));

        openSettings(1);
        phone.tap("Recording");
        phone.tap("Low voltage cut-off");
        phone.tap("12.4 V");
        // The right button asks the same question as back; here the second answer applies the
        // change.
        assertTrue(phone.tap("right_btn"));
        assertNotNull(phone.find("Apply the changed settings?"));
        assertTrue(phone.tap("btn_alert_second"));
        assertTrue(until(() -> cameraSetting("cutoff_voltage") == 3));
        restartNoticeThenClosed();
    }

    @Test
    public void settingsAreResetAfterConfirmation() throws Exception {
        start("X700");
        phone.hosts.camera.setSetting("cutoff_voltage", 3);
        openSettings(3);
        assertTrue(phone.tap("Reset"));
        assertNotNull(phone.find("Reset all dash cam settings to their defaults?"));
        assertTrue(phone.tap("btn_alert_second"));
        // Reset brings cutoff_voltage back to 1, the value an unseeded camera reports in these
        // tests.
        assertTrue(until(() -> cameraSetting("cutoff_voltage") == 1));
        restartNoticeThenClosed();
    }

    @Test
    public void memorySizeReloadsTheListAndTheCardIsFormatted() throws Exception {
        start("GX2000new");
        // Holds the folder that the recording below goes into, so the format can be checked by
        // emptying it.
        File normal = new File(phone.hosts.camera.getRoot(), "normal");
        phone.hosts.camera.addRecording("normal", true, System.currentTimeMillis(), 1024);
        openSettings(1);
        // a size with parking recording, then one without: the recording group follows
        String[] sizes = {"Driving 50% / Event 10% / Parking 40%", "Driving 90% / Event 10% (no parking recording)"};
        for (String size : sizes) {
            assertTrue(phone.tap("Memory"));
            assertTrue(phone.tap("Memory partition"));
            // the notice that a new partition formats the card
            assertTrue(phone.tap("btn_alert_second"));
            assertTrue(phone.tap(size));
            assertTrue(phone.tap("Recording"));
            assertNotNull(phone.find("Driving impact sensitivity"));
            // The == compares against the array element itself, which holds only on the first
            // pass, so parking sensitivity must show only for the size that keeps parking
            // recording.
            assertEquals(size == sizes[0], phone.find("Parking impact sensitivity") != null);
            phone.tap("Recording");
        }

        assertTrue(phone.tap("Memory"));
        assertTrue(phone.tap("second_group_btn"));
        assertNotNull(phone.find("Format the memory card? All videos on it are deleted."));
        assertTrue(phone.tap("btn_alert_second"));
        // The recording added at the start makes this a real check: the folder is empty only after
        // the format runs.
        assertTrue(until(() -> normal.list().length == 0));
        restartNoticeThenClosed();
    }

    @Test
    public void settingsNeedTheLinkAreRefusedWhileParkedAndCloseWhenItDrops() throws Exception {
        start("X700");
        // parked: refused
        phone.hosts.cameraBt.setAccOn(false);
        assertTrue(phone.waitFor("Parked", 3000));
        assertTrue(phone.tap("btn_setting"));
        assertTrue(phone.tap("bbx_setting_view"));
        assertNotNull(phone.find("The dash cam is in parking mode. Connecting ends parking recording. Continue?"));
        // The first answer declines, so the camera settings never open.
        assertTrue(phone.tap("btn_alert_first"));
        assertEquals(SettingActivity.class, phone.activity().getClass());
        phone.back();
        phone.hosts.cameraBt.setAccOn(true);
        assertTrue(phone.waitFor("Driving", 3000));

        // nothing changed: back leaves without asking
        openSettings(1);
        phone.back();
        assertEquals(SettingActivity.class, phone.activity().getClass());

        // the link drops while the settings are open: they close, and can't be opened again
        openSettings(1);
        phone.hosts.cameraBt.close();
        // The same bound as until, about 3 s, but waiting for the screen to change rather than a
        // value.
        for (int i = 0; i < 60 && phone.activity() instanceof BbxSettingActivity; i++) {
            phone.waitMs(50);
        }
        assertEquals(SettingActivity.class, phone.activity().getClass());
        assertTrue(phone.tap("bbx_setting_view"));
        // With the link down, the tap shows the connect-first notice and Settings stays open.
        assertNotNull(phone.find("Connect to the dash cam first."));
        assertEquals(SettingActivity.class, phone.activity().getClass());
    }
}
