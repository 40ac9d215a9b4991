package com.solronix.finevu2.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.solronix.finevu2.bt.BluetoothService;
import com.solronix.finevu2.fcm.FineFcmService;
import com.solronix.finevu2.util.PrefManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Map;

import standin.camera.BluetoothSide;
import standin.camera.CameraState;
import standin.camera.StandinCamera;
import standin.cloud.StandinCloud;

/**
 * The stand-in hosts on this machine: the camera (command, data and FTP ports on 127.0.0.1) and
 * the cloud server, sharing one camera state. The app's own settings point it at them: the
 * camera's address (clientIP) and the server address (PREF_KEY_SERVER_URL), read at app start.
 */
public class Hosts {
    private static final java.util.Random RANDOM = new java.util.Random();
    public final CameraState camera;
    public final StandinCamera cameraServer;
    public final StandinCloud cloud;

    private Hosts(CameraState camera, StandinCamera cameraServer, StandinCloud cloud) {
        this.camera = camera;
        this.cameraServer = cameraServer;
        this.cloud = cloud;
    }

    public static Hosts start(Application app) {
        try {
            File root = Files.createTempDirectory("standin").toFile();
            CameraState state = new CameraState(new File(root, "camera"));
            // the camera keeps its fixed ports; a loopback address of its own lets runs side by side
            String address = "127.0." + (1 + RANDOM.nextInt(250)) + "." + (2 + RANDOM.nextInt(250));
            StandinCamera cam = StandinCamera.start(state, address, StandinCamera.DEFAULT_CMD_PORT,
                    StandinCamera.DEFAULT_DATA_PORT, StandinCamera.DEFAULT_FTP_PORT);
            StandinCloud cloud = StandinCloud.start(new File(root, "cloud"), state);
            PrefManager pref = new PrefManager(app);
            pref.setString("clientIP", cam.getAddress());
            pref.setString("PREF_KEY_SERVER_URL", cloud.baseUrl());
            // the settings are read when the app starts
            app.onCreate();
            return new Hosts(state, cam, cloud);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in hosts did not start", e);
        }
    }

    /** Delivers a push message to the app's messaging service, as the push service would. */
    public void push(Context context, Map<String, String> data) {
        FineFcmService service = Robolectric.buildService(FineFcmService.class).create().get();
        try {
            FirebaseMessaging.deliver(service, data).join(30000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // the phone's address on the camera's Wi-Fi (the camera hands out 192.168.42.x); nothing is sent to it
    private static final String PHONE_ON_CAMERA_WIFI = "192.168.42.2";
    private BluetoothSocket mBtSocket;
    /** The camera's Bluetooth side, once the app's BluetoothService has connected its socket. */
    public BluetoothSide bluetooth;
    private boolean mOnCameraWifi;

    /**
     * Keeps the radios between phone and camera in step, as the air would: the camera's Bluetooth
     * side answers on the socket the app's BluetoothService connected, and while the camera's
     * access point is on the phone is on its Wi-Fi (the saved network named FINEVu_...).
     */
    public void air(Application app, Iterable<? extends Service> services) {
        for (Service s : services) {
            if (s instanceof BluetoothService) {
                BluetoothSocket socket = btSocket((BluetoothService) s);
                if (socket != null && socket != mBtSocket) {
                    if (bluetooth != null) {
                        bluetooth.close();
                    }
                    mBtSocket = socket;
                    bluetooth = new BluetoothSide(camera, shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
                    bluetooth.start();
                }
            }
        }
        boolean apOn = bluetooth != null && bluetooth.isWifiOn();
        if (apOn != mOnCameraWifi) {
            mOnCameraWifi = apOn;
            joinCameraWifi(app, apOn);
        }
    }

    private static BluetoothSocket btSocket(BluetoothService service) {
        try {
            Field f = BluetoothService.ConnectionManager.class.getDeclaredField("mSocket");
            f.setAccessible(true);
            return service.mBtMgr == null ? null : (BluetoothSocket) f.get(service.mBtMgr);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static void joinCameraWifi(Application app, boolean on) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        String ssid = null;
        if (on && wifi.getConfiguredNetworks() != null) {
            for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
                if (c.SSID != null && c.SSID.replace("\"", "").startsWith("FINEVu_")) {
                    ssid = c.SSID.replace("\"", "");
                }
            }
        }
        if (ssid != null) {
            try {
                shadowOf(info).setSSID(ssid);
                shadowOf(info).setInetAddress(InetAddress.getByName(PHONE_ON_CAMERA_WIFI));
            } catch (java.net.UnknownHostException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(wifi).setConnectionInfo(info);
    }

    public void stop() {
        if (bluetooth != null) {
            bluetooth.close();
        }
        cloud.stop();
        cameraServer.stop();
    }
}
