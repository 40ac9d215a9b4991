package com.solronix.finevu2;

import android.app.Application;

import com.solronix.finevu2.data.DeviceInfo;
import com.solronix.finevu2.fineServer.RequestData;
import com.solronix.finevu2.network.HttpManager;
import com.solronix.finevu2.ui.dialog.AdDialog;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.PrefManager;
import com.solronix.finevu2.wifi.FineVuConnectionMgr;

/**
 * Application class. Holds the one shared camera connection manager and the connection flags
 * that screens and services read and set.
 */
public class FinevuApp extends Application {
    private static final String TAG = "FinevuApp";

    private static FinevuApp mInstance;

    /** Bluetooth link to the camera is up. */
    public static boolean mbBtConnected = false;
    /** The camera's modem is reachable through the server. */
    public static boolean mbModemConnected = false;
    /** Signed in to the cloud server. */
    public static boolean mbServerLogin = false;
    /** The process is killed when the home screen closes. */
    public static boolean mbNeedPsKill = false;
    /** The camera keeps Wi-Fi up while parked. */
    public static boolean mbSupportWifiKeepAlive = false;
    /**
     * Wi-Fi session handshake state driven by FineWifiManager: 0 idle, 1 startSession sent,
     * 3 and 4 make it drop Wi-Fi and start over.
     */
    public static int WIFI_SOCKET_STATE = 0;

    private FineVuConnectionMgr mFineVuConnectionMgr;
    private DeviceInfo mDeviceInfo;

    public static FinevuApp getSharedInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        PrefManager prefManager = new PrefManager(this);
        Logger.checkDebug(prefManager);
        // A set server address points the cloud endpoints, the firmware and store pages, the
        // reverse geocoding and the promo banner at it.
        String server = prefManager.getString("PREF_KEY_SERVER_URL", "");
        if (!server.isEmpty()) {
            RequestData.URL_BASE = server;
            RequestData.URL = server + "/ltecatm1/v1/";
            HttpManager.FIRMWARE_DOWNLOAD_URL = server + "/support/download/ver.html";
            HttpManager.STORE_PAGE_URL = server + "/store/apps/details?id=com.solronix.finevu2";
            HttpManager.KAKAO_API_URL = server;
            AdDialog.imgUrl = server + "/app/ad_banner_1020_927.png";
        }
        Logger.d(TAG, "onCreate");
    }

    /**
     * Made on first use, so the camera link is set up only when a screen asks for it.
     */
    public synchronized FineVuConnectionMgr getSharedFineVuConnectionMgr() {
        if (mFineVuConnectionMgr == null) {
            mFineVuConnectionMgr = new FineVuConnectionMgr(this);
        }
        return mFineVuConnectionMgr;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        mDeviceInfo = deviceInfo;
    }
}
