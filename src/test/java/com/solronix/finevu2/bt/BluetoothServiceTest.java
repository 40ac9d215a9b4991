package com.solronix.finevu2.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        assertTrue(phone.waitFor("Connected to the car", 3000));
        assertTrue(HomeActivity.mbIsBtConnected);
        assertEquals(Hosts.CAMERA_BT_ADDRESS, pref.getString("PREF_KEY_BT_ADDRESS", ""));

        // the camera goes away
        phone.hosts.cameraBt.close();
        assertTrue(phone.waitFor("Connecting to the car…", 3000));
        assertFalse(HomeActivity.mbIsBtConnected);
    }
}
