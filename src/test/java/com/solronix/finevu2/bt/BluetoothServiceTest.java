/*
 * Checks the Bluetooth link between the app and the camera host from app start. Both tests seed a
 * returning user's preferences before the Phone starts. The first test pairs through the notice
 * over Home and the device list, while the second has a saved address, so Home reconnects on its
 * own. The camera host records what the phone sends and can drop the link or report the car's
 * power. The tests read Home's connection text and the stored preferences.
 */
package com.solronix.finevu2.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.solronix.finevu2.host.Hosts;
import com.solronix.finevu2.host.Phone;
import com.solronix.finevu2.ui.HomeActivity;
import com.solronix.finevu2.util.PrefManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/** The Bluetooth link to the camera, from the start. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BluetoothServiceTest {
    private Phone phone;
    private PrefManager pref;

    @Before
    public void returningUser() {
        // These are written before the Phone starts, so the app opens on Home with model X700.
        pref = new PrefManager(RuntimeEnvironment.getApplication());
        pref.setBoolean("agreement_1806", true);
        pref.setString("model", "X700");
        pref.setString("SN", "12345678");
        pref.setString("PREF_KEY_AD_TIME", String.valueOf(System.currentTimeMillis()));
    }

    @After
    public void stop() {
        phone.stop();
    }

    private String connectionText() {
        return ((TextView) phone.find("tvConnectionState")).getText().toString();
    }

    @Test
    public void pairedCameraIsPickedConnectedAndLost() throws Exception {
        phone = new Phone().start();
        phone.waitMs(1500);
        assertEquals(HomeActivity.class, phone.activity().getClass());
        // the notice over Home leads to the list of Bluetooth devices
        assertTrue(phone.tap("btn_alert_second"));
        assertEquals(BTDeviceListActivity.class, phone.activity().getClass());
        assertTrue(phone.tap("X700 " + Hosts.CAMERA_BT_ADDRESS));
        assertEquals(HomeActivity.class, phone.activity().getClass());
        // what Home shows; its static flag follows only once the service is bound, which varies
        assertTrue(phone.waitFor("Connected to the car", 3000));
        assertEquals(Hosts.CAMERA_BT_ADDRESS, pref.getString("PREF_KEY_BT_ADDRESS", ""));
        // while connected the phone gives the camera its position every second
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.5665);
        here.setLongitude(126.978);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) phone.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        for (int i = 0; i < 60 && !String.valueOf(phone.hosts.cameraBt.getLastGprmc()).contains(",A,"); i++) {
            phone.waitMs(50);
        }
        assertTrue(phone.hosts.cameraBt.getLastGprmc(), phone.hosts.cameraBt.getLastGprmc().startsWith("$GPRMC,"));
        // Latitude 37.5665 is 37 degrees plus 0.5665 * 60 = 33.99 minutes, written as ddmm.mmmm,
        // so the field starts 3733.
        assertTrue(phone.hosts.cameraBt.getLastGprmc().contains(",A,3733."));

        // the camera goes away
        phone.hosts.cameraBt.close();
        assertTrue(phone.waitFor("Connecting to the car…", 3000));
        assertFalse(HomeActivity.mbIsBtConnected);
    }

    @Test
    public void cameraPushesTheCarSwitchedOffAndOn() throws Exception {
        pref.setBoolean("PREF_KEY_OREO_POPUP", false);
        pref.setString("PREF_KEY_BT_ADDRESS", Hosts.CAMERA_BT_ADDRESS);
        phone = new Phone().start();
        // the camera paired before is connected again when the app starts
        assertTrue(phone.waitFor("Connected to the car", 3000));
        phone.hosts.cameraBt.setAccOn(false);
        assertTrue(phone.waitFor("Parked", 3000));
        // Each default is the opposite of the expected value, so the check fails if the mode was
        // never stored. Power off stores 1 and power on stores 0.
        assertEquals(1, pref.getInt("PREF_KEY_PARKING_MODE", 0));
        phone.hosts.cameraBt.setAccOn(true);
        assertTrue(phone.waitFor("Driving", 3000));
        assertEquals(0, pref.getInt("PREF_KEY_PARKING_MODE", 1));
    }
}
