package com.solronix.finevu2.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.solronix.finevu2.fcm.FineFcmService;
import com.solronix.finevu2.util.PrefManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import standin.camera.BluetoothSide;
import standin.camera.CameraState;
import standin.camera.StandinCamera;
import standin.cloud.StandinCloud;

/**
 * The stand-in hosts on this machine: the camera (command, data and FTP ports on 127.0.0.1) and
 * the cloud server, sharing one camera state. The app's own settings point it at them: the
 * camera's address (clientIP) and the server address (PREF_KEY_SERVER_URL), read at app start.
 * The camera is the one the user has: the system properties camera.model and camera.firmware
 * (start options) set its model and firmware version, X700 and 1.00.000 when not given.
 */
public class Hosts {
    /** The camera's Bluetooth address, a device the phone has paired with. */
    public static final String CAMERA_BT_ADDRESS = "00:11:22:33:44:55";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** Size of a recording the camera leaves in its parking folder. */
    private static final int PARKING_REC_SIZE = 64 * 1024;

    private static final java.util.Random RANDOM = new java.util.Random();
    public final CameraState camera;
    public final StandinCamera cameraServer;
    public final StandinCloud cloud;
    /** The camera's Bluetooth side on the socket the app connected last (or connects first). */
    public volatile BluetoothSide cameraBt;
    private BluetoothSocket mLinkSocket;
    /** The socket the app's next connect gets, and the camera's side on it. */
    private BluetoothSocket mReadySocket;
    private BluetoothSide mReadySide;

    private Hosts(CameraState camera, StandinCamera cameraServer, StandinCloud cloud, BluetoothSocket socket) {
        this.camera = camera;
        this.cameraServer = cameraServer;
        this.cloud = cloud;
        mLinkSocket = socket;
        mReadySocket = socket;
        mReadySide = cameraBt = linkCamera(camera, socket);
    }

    public static Hosts start(final Application app) {
        try {
            File root = Files.createTempDirectory("standin").toFile();
            CameraState state = new CameraState(new File(root, "camera"));
            state.setModel(System.getProperty("camera.model", state.getModel()));
            state.setVersion(System.getProperty("camera.firmware", state.getVersion()));
            // the camera keeps its fixed ports; a loopback address of its own lets runs side by side
            String address = "127.0." + (1 + RANDOM.nextInt(250)) + "." + (2 + RANDOM.nextInt(250));
            StandinCamera cam = StandinCamera.start(state, address, StandinCamera.DEFAULT_CMD_PORT,
                    StandinCamera.DEFAULT_DATA_PORT, StandinCamera.DEFAULT_FTP_PORT);
            StandinCloud cloud = StandinCloud.start(new File(root, "cloud"), state);
            BluetoothSocket socket = pairCamera(app, state);
            PrefManager pref = new PrefManager(app);
            pref.setString("clientIP", cam.getAddress());
            pref.setString("PREF_KEY_SERVER_URL", cloud.baseUrl());
            // the settings are read when the app starts
            app.onCreate();
            final Hosts hosts = new Hosts(state, cam, cloud, socket);
            // the push service reaches this phone through the token it holds
            cloud.setPushSender(new StandinCloud.PushSender() {
                @Override
                public void send(String token, Map<String, String> data) {
                    if (FirebaseMessaging.getInstance().isToken(token)) {
                        hosts.push(app, data);
                    }
                }
            });
            return hosts;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in hosts did not start", e);
        }
    }

    /**
     * The phone's Bluetooth: on, with its permissions allowed, and the camera among the paired
     * devices. Answers the socket the app's first connect gets.
     */
    private static BluetoothSocket pairCamera(Application app, CameraState state) throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(CAMERA_BT_ADDRESS);
        shadowOf(device).setName(state.getModel());
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
        return device.createRfcommSocketToServiceRecord(SPP_UUID);
    }

    /** The camera's Bluetooth side on the far end of the socket. */
    private static BluetoothSide linkCamera(CameraState state, BluetoothSocket socket) {
        ShadowBluetoothSocket far = shadowOf(socket);
        BluetoothSide bt = new BluetoothSide(state, far.getOutputStreamSink(), far.getInputStreamFeeder());
        bt.start();
        return bt;
    }

    /** A socket's state in Robolectric's shadow: INIT, CONNECTED or CLOSED. */
    private static String socketState(BluetoothSocket socket) {
        Object state = ReflectionHelpers.getField(Shadow.extract(socket), "state");
        return state.toString();
    }

    /**
     * The paired camera takes every connect, as a real one does. Robolectric hands each connect
     * the one socket it holds: once the app has taken it, a new socket takes its place, with a new
     * Bluetooth side of the camera (on the same camera state) at its far end. cameraBt is the side
     * of the socket the app took last; when the app closes that link, the camera's side ends it
     * too. Called as the phone settles.
     */
    public void answerBluetooth() {
        if (!socketState(mReadySocket).equals("INIT")) {
            BluetoothSide before = cameraBt;
            cameraBt = mReadySide;
            mLinkSocket = mReadySocket;
            if (before != cameraBt) {
                before.close();
            }
            synchronized (ShadowBluetoothDevice.class) {
                // the shadow makes its socket under this lock
                ShadowBluetoothDevice.reset();
                try {
                    mReadySocket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(CAMERA_BT_ADDRESS)
                            .createRfcommSocketToServiceRecord(SPP_UUID);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            mReadySide = linkCamera(camera, mReadySocket);
        }
        if (socketState(mLinkSocket).equals("CLOSED")) {
            cameraBt.close();
        }
    }

    /**
     * The car's ignition; false if it already was on (off). Off: the camera parks (a parking recording
     * starts on its card) and tells the phone linked over Bluetooth; its modem tells the cloud
     * where the car stands, which pushes that to an LTE user's phone (mid 8). On: the camera is
     * powered and drives, tells the linked phone, and sends it the parking summary from its card.
     */
    public boolean ignition(boolean on) throws Exception {
        if (on == (camera.getState() == BluetoothSide.STATE_DRIVING)) {
            return false;
        }
        long now = System.currentTimeMillis();
        camera.addRecording("parking", true, now, PARKING_REC_SIZE);
        camera.setPowerOn(camera.isPowerOn() || on);
        BluetoothSide linked = socketState(mLinkSocket).equals("CONNECTED") ? cameraBt : null;
        if (linked == null) {
            camera.setState(on ? BluetoothSide.STATE_DRIVING : BluetoothSide.STATE_PARKING);
        } else {
            linked.setAccOn(on);
            if (on) {
                linked.sendEventNotice();
            }
        }
        JSONObject at = cloud.carPosition();
        if (!on && at != null) {
            Map<String, String> parked = new HashMap<>();
            parked.put("mid", "8");
            parked.put("lat", String.valueOf(at.getDouble("lat")));
            parked.put("lon", String.valueOf(at.getDouble("lon")));
            parked.put("tim", Long.toString(now));
            parked.put("cam", "0");
            cloud.cameraPush(parked);
        }
        return true;
    }

    /** Delivers a push message to the app's messaging service, as the push service would. */
    public void push(Context context, Map<String, String> data) {
        ServiceController<FineFcmService> service = Robolectric.buildService(FineFcmService.class).create();
        try {
            FirebaseMessaging.deliver(service.get(), data).join(30000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // stopped once the message is handled, as the system does
            service.destroy();
        }
    }

    /** The push service gives the app a new token, starting its messaging service to hand it over. */
    public void newToken(Context context) {
        if (mTokenService != null) {
            mTokenService.destroy();
        }
        mTokenService = Robolectric.buildService(FineFcmService.class).create();
        FirebaseMessaging.getInstance().deleteToken();
    }

    private ServiceController<FineFcmService> mTokenService;

    // the phone's address on the camera's Wi-Fi (the camera hands out 192.168.42.x); nothing is sent to it
    private static final String PHONE_ON_CAMERA_WIFI = "192.168.42.2";
    private boolean mOnCameraWifi;

    /**
     * The phone's Wi-Fi follows the camera's access point, as the air between them would: while
     * the camera has it on (started over Bluetooth), the phone is on it, joined to the saved
     * network of the camera (named FINEVu_...); when it goes off, the phone is off it.
     */
    public void followCameraWifi(Application app) {
        boolean apOn = cameraBt.isWifiOn();
        if (apOn == mOnCameraWifi) {
            return;
        }
        mOnCameraWifi = apOn;
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        String ssid = null;
        if (apOn && wifi.getConfiguredNetworks() != null) {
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
            } catch (UnknownHostException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(wifi).setConnectionInfo(info);
    }

    public void stop() {
        if (mTokenService != null) {
            mTokenService.destroy();
        }
        cameraBt.close();
        mReadySide.close();
        cloud.stop();
        cameraServer.stop();
    }
}
