package com.solronix.finevu2.ui;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.solronix.finevu2.FinevuApp;
import com.solronix.finevu2.host.Hosts;
import com.solronix.finevu2.host.Phone;
import com.solronix.finevu2.util.PrefManager;

import org.robolectric.RuntimeEnvironment;

/**
 * What a finished first run leaves for a user whose camera of this model was paired before: terms
 * agreed, model and serial, the notices seen; and that camera, on firmware 1.00.10 and safe-drive
 * data 2.0.0, which it tells the app once linked.
 */
final class PairedUser {
    private static final String CAMERA_WIFI = "FINEVu_GX2000_678";

    private PairedUser() {
    }

    static PrefManager preset(Phone phone, String model) {
        PrefManager pref = new PrefManager(RuntimeEnvironment.getApplication());
        pref.setBoolean("agreement_1806", true);
        pref.setString("model", model);
        pref.setString("SN", "12345678");
        pref.setString("PREF_KEY_AD_TIME", String.valueOf(System.currentTimeMillis()));
        pref.setBoolean("PREF_KEY_OREO_POPUP", false);
        pref.setString("PREF_KEY_BT_ADDRESS", Hosts.CAMERA_BT_ADDRESS);
        phone.hosts = Hosts.start(phone.app());
        phone.hosts.camera.setModel(model);
        phone.hosts.camera.setVersion("1.00.10");
        phone.hosts.camera.setSafeDrive("2.0.0");
        return pref;
    }

    /** The camera's Wi-Fi, registered before: its name and password kept, saved on the phone. */
    static void cameraWifi(PrefManager pref) {
        pref.setString("PREF_KEY_WIFI_SSID", CAMERA_WIFI);
        pref.setString("PREF_KEY_WIFI_PW", "12345678");
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = "\"" + CAMERA_WIFI + "\"";
        conf.preSharedKey = "\"12345678\"";
        wifi.addNetwork(conf);
        // a fresh app process
        FinevuApp.WIFI_SOCKET_STATE = 0;
    }
}
