/*
 * Walks the settings screen opened from Home: each row must open its screen and return on back,
 * the help and call-centre rows hand intents outside the app, and the auto-start row picks a
 * bonded Bluetooth device or none. The reset button must keep the push preferences on cancel and
 * restore their defaults on confirm. The new mark must appear when the cloud host offers a newer
 * app or firmware, and not when the listed versions equal the installed ones. Each test builds its
 * phone with PairedUser's saved pairing and stops it afterwards.
 */
package com.solronix.finevu2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.TextView;

import com.solronix.finevu2.bt.BTDeviceListActivity;
import com.solronix.finevu2.host.Phone;
import com.solronix.finevu2.util.PrefManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.HashSet;
import java.util.Set;

/** The settings screen from Home's settings tile. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingActivityTest {
    private Phone phone;
    /**
     * Set by PairedUser.preset, so it is null until startConnected or a test's own preset has run.
     */
    private PrefManager pref;

    @After
    public void stop() {
        phone.stop();
    }

    /**
     * The preset must precede start so the app reads the saved pairing; then waits up to 3 s for
     * the connected message.
     */
    private void startConnected(String model) {
        phone = new Phone();
        pref = PairedUser.preset(phone, model);
        phone.start();
        assertTrue(phone.waitFor("Connected to the car", 3000));
    }

    private void openSettings() {
        assertTrue(phone.tap("btn_setting"));
        assertEquals(SettingActivity.class, phone.activity().getClass());
    }

    /**
     * Taps a row, checks the screen it opened, pauses, presses back and checks the settings screen
     * is on top again.
     */
    private void opens(String row, Class<? extends Activity> screen) {
        assertTrue(phone.tap(row));
        assertEquals(screen, phone.activity().getClass());
        // the user looks at the screen (a query's progress dialog takes back presses) before going back
        phone.waitMs(500);
        phone.back();
        assertEquals(SettingActivity.class, phone.activity().getClass());
    }

    @Test
    public void rowsOpenTheirScreensAndTheStoreMarksANewApp() throws Exception {
        startConnected("X2000");
        // App version 2.7.0 on the cloud host is what makes the new mark show.
        phone.hosts.cloud.setAppVersion("2.7.0");
        openSettings();
        assertTrue(phone.waitFor("new_app", 3000));

        opens("bbx_setting_view", BbxSettingActivity.class);
        opens("push_alarm_view", PushAlarmActivity.class);
        opens("myinfo_view", MyinfoActivity.class);
        opens("update_view", UpdateVersionActivity.class);
        opens("role_view", SettingRoleActivity.class);
        opens("help_page_view", HelpActivity.class);

        assertTrue(phone.tap("help_view"));
        // Intents leaving the app are recorded in phone.lastOutside: help opens an http link for
        // viewing, the call centre dials a tel number.
        assertEquals(Intent.ACTION_VIEW, phone.lastOutside.getAction());
        assertTrue(phone.lastOutside.getDataString().startsWith("http"));
        assertTrue(phone.tap("connectCenterBtn"));
        assertEquals(Intent.ACTION_DIAL, phone.lastOutside.getAction());
        assertEquals("tel", phone.lastOutside.getData().getScheme());
        // Neither outside intent changes the top activity.
        assertEquals(SettingActivity.class, phone.activity().getClass());
    }

    @Test
    public void autoStartPickerSavesTheCarAudioOrNone() throws Exception {
        startConnected("GX2000");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device named My Car is added to the adapter's bonded set before the picker lists it.
        BluetoothDevice car = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        shadowOf(car).setName("My Car");
        Set<BluetoothDevice> paired = new HashSet<>(adapter.getBondedDevices());
        paired.add(car);
        shadowOf(adapter).setBondedDevices(paired);
        openSettings();

        assertTrue(phone.tap("auto_start_view"));
        assertEquals(BTDeviceListActivity.class, phone.activity().getClass());
        // the row shows name and address on one line
        assertTrue(phone.tap("My Car AA:BB:CC:DD:EE:01"));
        assertEquals(SettingActivity.class, phone.activity().getClass());
        assertEquals("My Car", pref.getString("PREF_KEY_CAR_NAME", ""));
        assertEquals("My Car", ((TextView) phone.find("tvAutoStartName")).getText().toString());

        // the first row turns it off; leaving without a choice keeps what was saved
        assertTrue(phone.tap("auto_start_view"));
        // phone.find returns the first text1 view, the first row, whose label is read from the
        // screen rather than hard-coded.
        String none = ((TextView) phone.find("text1")).getText().toString();
        assertTrue(phone.tap(none));
        assertEquals(none, ((TextView) phone.find("tvAutoStartName")).getText().toString());
        // Opening the picker and pressing back without a choice must leave both the saved name and
        // the label unchanged.
        assertTrue(phone.tap("auto_start_view"));
        phone.back();
        assertEquals(none, pref.getString("PREF_KEY_CAR_NAME", ""));
        assertEquals(none, ((TextView) phone.find("tvAutoStartName")).getText().toString());
    }

    @Test
    public void lteOnlyHasNoAutoStartButMyInfo() throws Exception {
        phone = new Phone();
        pref = PairedUser.preset(phone, "GX2000");
        // LTE-only is set after the preset and before start, so the app reads it at launch.
        pref.setBoolean("PREF_KEY_LTE_ONLY", true);
        phone.start();
        // An LTE-only phone is not expected to show the Bluetooth connected message, so the test
        // waits for the settings tile instead.
        assertTrue(phone.waitFor("btn_setting", 3000));
        openSettings();
        assertNull(phone.find("auto_start_view"));
        assertTrue(phone.find("myinfo_view") != null);
    }

    @Test
    public void resetAsksThenRestoresThePushDefaults() throws Exception {
        startConnected("GX2000");
        // Each push preference is set away from its default so the reset can be told apart.
        pref.setBoolean("PREF_KEY_SET_PUSH_CAR_POS", false);
        pref.setBoolean("PREF_KEY_SET_PUSH_CAM", false);
        pref.setInt("PREF_KEY_SET_PUSH_PARKING_TIME", 1);
        pref.setBoolean("PREF_KEY_SET_PUSH_SAVE_PIC", false);
        pref.setInt("PREF_KEY_SET_PUSH_E_CALL", 2);
        pref.setBoolean("PREF_KEY_SET_PUSH_DEPART", true);
        pref.setBoolean("PREF_KEY_SET_PUSH_PARKING_EVENT", false);
        pref.setBoolean("PREF_KEY_SET_PUSH_UPDATE", false);
        pref.setBoolean("PREF_KEY_SET_PUSH_BATTERY", false);
        openSettings();

        assertTrue(phone.tap("settingDefaultBtn"));
        // The first dialog button cancels: CAM is still false afterwards.
        assertTrue(phone.tap("btn_alert_first"));
        assertFalse(pref.getBoolean("PREF_KEY_SET_PUSH_CAM", false));

        assertTrue(phone.tap("settingDefaultBtn"));
        // The second button confirms; the defaults are true for every boolean but departure,
        // parking time 4 and emergency call 0.
        assertTrue(phone.tap("btn_alert_second"));
        assertTrue(pref.getBoolean("PREF_KEY_SET_PUSH_CAR_POS", false));
        assertTrue(pref.getBoolean("PREF_KEY_SET_PUSH_CAM", false));
        assertEquals(4, pref.getInt("PREF_KEY_SET_PUSH_PARKING_TIME", 0));
        assertTrue(pref.getBoolean("PREF_KEY_SET_PUSH_SAVE_PIC", false));
        assertEquals(0, pref.getInt("PREF_KEY_SET_PUSH_E_CALL", -1));
        assertFalse(pref.getBoolean("PREF_KEY_SET_PUSH_DEPART", true));
        assertTrue(pref.getBoolean("PREF_KEY_SET_PUSH_PARKING_EVENT", false));
        assertTrue(pref.getBoolean("PREF_KEY_SET_PUSH_UPDATE", false));
        assertTrue(pref.getBoolean("PREF_KEY_SET_PUSH_BATTERY", false));
        // The confirm dialog has closed.
        assertNull(phone.find("btn_alert_second"));
    }

    @Test
    public void newMarkOnlyWhenSomethingNewerIsOut() throws Exception {
        startConnected("GX2000");
        // the store has this very version, the firmware and safe-drive data listed are the camera's
        phone.hosts.cloud.setAppVersion("2.6.9");
        phone.hosts.cloud.setFirmware("GX2000", "1.00.10", Firmware.zip("GX2000.zip", "firmware.bin"));
        phone.hosts.cloud.setFirmware("speedcam_parking", "2.0.0", Firmware.zip("safedrive.zip", "safedrive.dat"));
        openSettings();
        // An absent mark can't be waited for, so the test gives the checks a second before
        // asserting.
        phone.waitMs(1000);
        assertNull(phone.find("new_app"));
        phone.back();

        // newer firmware for this model
        phone.hosts.cloud.setFirmware("GX2000", "1.00.11", Firmware.zip("GX2000.zip", "firmware.bin"));
        openSettings();
        assertTrue(phone.waitFor("new_app", 3000));
    }
}
