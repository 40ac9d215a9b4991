/*
 * Keeps the phone on the Wi-Fi network whose SSID and password are stored in preferences and
 * starts a session on the app's shared connection manager once that network is up. The constructor
 * registers this object as the manager's connection, registration and settings listener.
 * connectApBBX then registers broadcast receivers and starts a background poll thread. Below API Q
 * the flow is: scan, match the stored SSID, add or enable a WifiConfiguration, then wifiConnected
 * starts the session. From Q the flow is: request a Wi-Fi network, bind the process to it in
 * onAvailable, then start the session. deinit undoes this in order and restores the Wi-Fi on/off
 * state saved under "wifi_org_state".
 */
package com.solronix.finevu2.wifi;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.solronix.finevu2.FinevuApp;
import com.solronix.finevu2.data.DeviceInfo;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.PrefManager;
import com.solronix.finevu2.util.Util;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements the four listener interfaces so that NetworkStateReceiver and the shared connection
 * manager call back into this object. Several session events are passed on to the listener fields
 * below when those fields are non-null.
 */
public class FineWifiManager implements
        NetworkStateReceiver.NetworkStateReceiverListener,
        IFineVuConnectionListener,
        IFineVuRegListener,
        IFineVuSettingsListener {

    private static final String TAG = "FineWifiManager";

    // variances
    private Activity mActivity;
    /**
     * Last known SSID with the quotes removed. It is written by wifiConnected on the caller's
     * thread and by the API 28+ poll thread, and read inside the onAvailable network callbacks.
     */
    private String mSsid;
    /**
     * Set by initWIFIScan, or lazily by wifiConnected and the API 28+ poll loop when still null.
     * getConnectionInfo, disconnectWifi and the scan methods dereference it without a check.
     */
    private WifiManager mWifiManager;
    private WifiStateChangeReceiver mWifiStateChangeReceiver;
    private NetworkStateReceiver mNetworkStateReceiver;
    private ConnectivityManager connectivityManager;

    // flags.
    private boolean mbsendStartSession = false;
    /**
     * Written on each pass of the API 28+ poll loop with the result of checkBlackboxConnection.
     * The pre-P loop keeps its result in a local variable and leaves this field unchanged.
     */
    public static boolean isBBXReachable;

    // objects.
    private BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // Scan results are ignored while a session is connected. That also ends the scan,
                // evaluate, rescan cycle, because getWIFIScanResult requests a new scan whenever
                // nothing matches.
                if (!FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected()) {
                    getWIFIScanResult();
                }
            }
        }
    };

    /**
     * Loop condition for the API 28+ poll thread. stopCheckClientsThread clears it, and the thread
     * sees the change only at the top of its next pass.
     */
    private boolean isCheckClientsThreadAlive = false;

    /**
     * Runs when NetworkStateReceiver reports a Wi-Fi connection and when getWIFIScanResult finds
     * the phone already on the stored SSID. The external listener is notified first, before any
     * early return below.
     */
    @Override
    public void wifiConnected() {
        if (networkStateReceiverListener != null) {
            networkStateReceiverListener.wifiConnected();
        }

        Logger.d(TAG, "# [wifiConnected] ++");
        if (mWifiManager == null) mWifiManager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        // With no SSID available the method returns before mSsid is updated or any session is
        // attempted.
        if (wifiInfo.getSSID() == null) {
            Logger.e(TAG, "[wifiConnected] SSID is null");
            return;
        }
        // WifiInfo reports the SSID wrapped in double quotes. Stripping them turns "\"AP_1\"" into
        // "AP_1", the unquoted form kept in PREF_KEY_WIFI_SSID.
        String newSSID = wifiInfo.getSSID().replace("\"", "");
        // A live session already exists, so no second session is started and no network request is
        // made.
        if (FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected()) {
            Logger.d(TAG, "[wifiConnected] BBX already connected");
            return;
        }

        Util.sendLocalBroadcast(mActivity, null, "Wi-Fi connected to " + newSSID);

        Logger.d(TAG, "# [wifiConnected] Wi-Fi connected to " + newSSID);
        Logger.d(TAG, "# [wifiConnected] pref SSID : " + prefManager.getString("PREF_KEY_WIFI_SSID", ""));

        Logger.d(TAG, "# [wifiConnected] Wi-Fi address : " + Util.wifiIpAddress(mActivity));

        mSsid = newSSID;

        // From Q the code does not compare the SSID with the stored one. It asks for any Wi-Fi
        // transport network and lets the callback bind the process and start the session.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

            NetworkRequest networkRequest = builder.build();

            ConnectivityManager.NetworkCallback networkCallbackListener = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    Logger.e(TAG, "# [connectApBBX] onAvailable : " + network.toString() + ", mSsid : " + mSsid);
                    int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                    if (currentapiVersion >= android.os.Build.VERSION_CODES.M) {
                        // On release "6.0" without the write-settings permission this opens the
                        // system screen to grant it. Execution continues right away without
                        // waiting for the user.
                        if (android.os.Build.VERSION.RELEASE.equalsIgnoreCase("6.0") && !android.provider.Settings.System.canWrite(mActivity)) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
                            mActivity.startActivity(intent);
                        }

                        // Passing null clears any earlier process binding. Only when that returns
                        // true does the code bind to the new network, drop this callback and start
                        // the session. On false the callback stays registered and may fire again.
                        if (connectivityManager.bindProcessToNetwork(null)) {
                            Logger.e(TAG, "# [wifiConnected] bindProcessToNetwork-------------------------------------------");
                            Logger.e(TAG, "# [wifiConnected] onAvailable - bindProcessToNetwork : " + mSsid);

                            boolean ret = connectivityManager.bindProcessToNetwork(network);

                            Logger.e(TAG, "# [wifiConnected] bindProcessToNetwork ret : " + ret);
                            // Unregistering here makes the binding and session start happen once
                            // per request, even if the system reports further available networks.
                            connectivityManager.unregisterNetworkCallback(this);

                            sendStartSession();
                        } else {
                            Logger.e(TAG, "# [wifiConnected] bindProcessToNetwork failed");
                        }
                    }
                }
            };

            // Each call to wifiConnected on Q and above files a new request. Each request keeps
            // its callback registered until its own onAvailable unregisters it.
            connectivityManager.requestNetwork(networkRequest, networkCallbackListener);

        } else {
            // Below Q a session starts only on the stored SSID. On any other network the phone
            // disconnects and a new scan looks for the stored one.
            if (newSSID.equals(prefManager.getString("PREF_KEY_WIFI_SSID", ""))) {
                sendStartSession();

            } else {
                Logger.d(TAG, "Wifi connected another device(" + newSSID + ") disconnecting...");
                mWifiManager.disconnect();
                startScan();
            }
        }
    }
    /**
     * Only forwards the event and logs it. An existing session is not stopped here.
     */
    @Override
    public void wifiDisonnected() {
        if (networkStateReceiverListener != null) {
            networkStateReceiverListener.wifiDisonnected();
        }
        Logger.d(TAG, "Wi-Fi disconnected");
    }

    // etc.
    protected PrefManager prefManager;

    // listeners.
    private IFineVuConnectionListener fineVuConnectionListener;
    private IFineVuRegListener fineVuRegListener;
    /**
     * Receives wifiConnected and wifiDisonnected before this class handles them. It may be null,
     * and every call site checks for that.
     */
    private NetworkStateReceiver.NetworkStateReceiverListener networkStateReceiverListener;

    /**
     * Attaches this instance to the app-wide connection manager as current activity and listener
     * for three event groups. deinit sets those references back to null.
     */
    public FineWifiManager(Activity activity)
    {
        mActivity = activity;
        prefManager = new PrefManager(activity);

        FineVuConnectionMgr m = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();
        m.setCurrentActivity(mActivity);
        m.setConnectionListener(this);
        m.setRegListener(this);
        m.setSettingsListener(this);

        connectivityManager = (ConnectivityManager) mActivity.getSystemService(mActivity.CONNECTIVITY_SERVICE);
    }

    // 외부에 공개된 binding api for listener.
    public void setNetworkStateReceiverListener(NetworkStateReceiver.NetworkStateReceiverListener listener) {
        // Holds a single listener; a later call replaces the earlier one and null is accepted.
        this.networkStateReceiverListener = listener;
    }

    /**
     * Must run before startScan or getWIFIScanResult on the pre-Q path, since both use
     * mWifiManager and rely on mWifiScanReceiver being registered to get results.
     */
    public void initWIFIScan() {
        mWifiManager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mActivity.registerReceiver(mWifiScanReceiver, filter);

        startScan();
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a thread
     * that has one, such as the main thread. Scan results come back through mWifiScanReceiver, not
     * through a return value.
     */
    private void startScan() {
        Log.d("TAG", "[" + Util.getCurrentFormattedTime() + "] mWifiManager.startScan()");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Sends the searching notification one second after the scan is requested, not at
                // the moment of the request.
                Util.sendLoaclBroadcast(mActivity.getApplicationContext(), "com.solronix.finevu2.BR_SEARCHING_BBX");
            }
        }, 1000);

        mWifiManager.startScan();
    }

    /**
     * Looks for the stored SSID in the latest scan. Below API 28 the matching entry leads either
     * to wifiConnected or to the public connectWifi(ssid, pass). From 28 the private
     * connectWifi(ssid) is used and the scan receiver is unregistered. With no match a new scan is
     * requested, so the cycle repeats until a match is found or a session connects.
     */
    private void getWIFIScanResult() {
        Logger.d(TAG, "# [getWIFIScanResult]");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {

            Logger.d(TAG, "[" + Util.getCurrentFormattedTime() + "]getWIFIScanResult PREF_KEY_WIFI_SSID : " + prefManager.getString("PREF_KEY_WIFI_SSID", ""));
            List<ScanResult> scanResults = mWifiManager.getScanResults();
            if (scanResults != null) {
                for (int i = 0; i < scanResults.size(); i++) {
                    ScanResult result = scanResults.get(i);
                    Logger.d(TAG, "ScanResult SSID : " + result.SSID.toString() + ", PREF SSID=" + prefManager.getString("PREF_KEY_WIFI_SSID", ""));
                    // Exact, case-sensitive match against the stored unquoted SSID. Only the first
                    // matching entry is acted on, because the method returns after it.
                    if (result.SSID.toString().equals(prefManager.getString("PREF_KEY_WIFI_SSID", ""))) {
                        String currSSID = mWifiManager.getConnectionInfo().getSSID().replace("\"", "");
                        Logger.d(TAG, "Currently connected SSID : " + currSSID);

                        // API 26 and above checks whether the phone is already on the stored SSID
                        // and skips reconnecting. API 25 and below always goes through
                        // connectWifi, even when already connected.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            if (currSSID.equals(prefManager.getString("PREF_KEY_WIFI_SSID", ""))) {
                                Logger.d(TAG, "wifiConnected");
                                wifiConnected();
                            } else {
                                Logger.d(TAG, "connectWifi");
                                connectWifi(result.SSID.toString(), prefManager.getString("PREF_KEY_WIFI_PW", ""));
                            }
                        } else {
                            Logger.d(TAG, "connectWifi");
                            connectWifi(result.SSID.toString(), prefManager.getString("PREF_KEY_WIFI_PW", ""));
                        }
                        return;
                    }
                }

            }
            // No matching entry in this batch, so another scan is requested and this method runs
            // again when its results arrive.
            startScan();

        } else {
            // For API Level 28 and above ==================================
            List<ScanResult> scanResults = mWifiManager.getScanResults();
            if (scanResults != null) {
                for (int i = 0; i < scanResults.size(); i++) {
                    ScanResult result = scanResults.get(i);

                    // Entries with a different SSID are skipped, so only the first entry equal to
                    // the stored SSID reaches the code below.
                    if (!result.SSID.equals(prefManager.getString("PREF_KEY_WIFI_SSID", ""))) continue;

                    String currSSID = mWifiManager.getConnectionInfo().getSSID().replace("\"", "");
                    // Already on the stored network: the method only logs and returns, and the
                    // scan receiver stays registered.
                    if (currSSID.equals(prefManager.getString("PREF_KEY_WIFI_SSID", ""))) {
                        Logger.d(TAG, "Currently connected SSID : " + currSSID);
                     } else {
                        connectWifi(result.SSID);

                        try {
                            Logger.d(TAG, "BBX AP found. unregister the scan result receiver.");
                            // Stops further scan results from re-entering this method while the
                            // connection attempt runs. An exception here is caught because the
                            // receiver may already be unregistered.
                            mActivity.unregisterReceiver(mWifiScanReceiver);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                }
            }

            // Unlike startScan, this rescan sends no searching broadcast.
            mWifiManager.startScan();
        }
    }


    /**
     * Entry point for connecting. It first copies the shared manager's saved IP into the
     * "clientIP" preference. From Q it registers only the network-state receiver and the poll
     * thread, so the session waits for wifiConnected.
     */
    public void connectApBBX() {
        Logger.d(TAG, "# [connectApBBX] ++");
        prefManager.setString("clientIP", FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().getSavedBBX_IP());

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mNetworkStateReceiver = new NetworkStateReceiver();
            mNetworkStateReceiver.addListener(this);
            mActivity.registerReceiver(mNetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            startCheckClientsThread();

        } else {
            // register receivers
            initWIFIScan();
            startCheckClientsThread();

            mWifiStateChangeReceiver = new WifiStateChangeReceiver();
            mActivity.registerReceiver(mWifiStateChangeReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));

            mNetworkStateReceiver = new NetworkStateReceiver();
            mNetworkStateReceiver.addListener(this);
            mActivity.registerReceiver(mNetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            // Below Q, Wi-Fi that is off is switched on and a scan started. If Wi-Fi is on, the
            // current SSID decides between starting the session directly and scanning for the
            // stored network.
            if(!mWifiManager.isWifiEnabled()){
                mWifiManager.setWifiEnabled(true);
                startScan();

            } else {
                WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                Logger.d(TAG, "Wi-Fi is already connected to " + wifiInfo.getSSID());
                if (wifiInfo.getSSID().replace("\"", "").equals(prefManager.getString("PREF_KEY_WIFI_SSID", ""))) {
                    // Starts the session straight away, without the 3 s debounce in
                    // sendStartSession and without calling setWifiIP first.
                    FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().startSession();
                } else {
                    startScan();
                }
            }
        }
    }

    /**
     * Debounced session start. The first call sets the flag, points the manager at the saved IP
     * and starts the session. Calls made before the Runnable clears the flag are ignored. Example:
     * calls at 0 s, 1 s and 4 s start sessions at 0 s and 4 s only.
     */
    private void sendStartSession() {
        Logger.d(TAG, "# [sendStartSession] Start Wi-Fi session : " + mbsendStartSession);
        if (!mbsendStartSession) {
            mbsendStartSession = true;

            FineVuConnectionMgr m = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();
            // The Wi-Fi IP is set before startSession so that the session opens against the saved
            // address.
            m.setWifiIP(m.getSavedBBX_IP());
            m.startSession();

            // allow another startSession after 3 seconds.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mbsendStartSession = false;
                }
            }, 3000);
        }
    }

    /**
     * Only does anything from API 28, due to the runtime check. It requests a Wi-Fi network, and
     * in onAvailable it first clears the process binding. It then binds to the offered network,
     * drops the callback and starts a session only when mSsid contains the fixed prefix tested
     * below.
     */
    @TargetApi(28)
    private void startWiFiFixListener() {
        if (Build.VERSION.SDK_INT >= 28) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

            Logger.d(TAG, "# [startWiFiFixListener] requestNetwork : TRANSPORT_WIFI");

            NetworkRequest networkRequest = builder.build();

            ConnectivityManager.NetworkCallback networkCallbackListener = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    Logger.e(TAG, "# [startWiFiFixListener] onAvailable : " + network.toString() + ", mSsid : " + mSsid);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Build.VERSION.RELEASE.equalsIgnoreCase("6.0") && !Settings.System.canWrite(mActivity)) {
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
                            mActivity.startActivity(intent);
                        }

                        // The binding is cleared before the SSID test. When mSsid lacks the
                        // prefix, the process is left unbound and the callback stays registered
                        // for later networks.
                        connectivityManager.bindProcessToNetwork(null);
                        if (mSsid.contains("FINEVu_")) {
                            Logger.e(TAG, "# [startWiFiFixListener] bindProcessToNetwork-------------------------------------------");
                            Logger.e(TAG, "# [startWiFiFixListener] onAvailable - bindProcessToNetwork : " + mSsid);
                            boolean ret = connectivityManager.bindProcessToNetwork(network);
                            Logger.e(TAG, "# [startWiFiFixListener] bindProcessToNetwork ret : " + ret);
                            // The callback removes itself only after a successful match, so one
                            // request leads to at most one binding and one session start.
                            connectivityManager.unregisterNetworkCallback(this);
                            sendStartSession();
                        }
                    } else {
                        ConnectivityManager.setProcessDefaultNetwork(null);
                        if (mSsid.contains("FINEVu_")) {
                            Logger.e(TAG, "# [startWiFiFixListener] setProcessDefaultNetwork----------------------------------------");
                            Logger.e(TAG, "# [startWiFiFixListener] onAvailable - setProcessDefaultNetwork : " + mSsid);
                            boolean ret = ConnectivityManager.setProcessDefaultNetwork(network);
                            Logger.e(TAG, "# [startWiFiFixListener] bindProcessToNetwork ret : " + ret);
                            connectivityManager.unregisterNetworkCallback(this);
                            sendStartSession();
                        }
                    }
                }
            };

            // connectWifi(ssid) calls this before enabling the network, so the request is already
            // in place when the connection comes up.
            connectivityManager.requestNetwork(networkRequest, networkCallbackListener);
        }
    }

    /**
     * Only clears the process-wide network binding, so traffic goes over the system default
     * network again. Callbacks filed by wifiConnected or startWiFiFixListener stay until their own
     * onAvailable removes them. It runs on session start and stop events and in deinit. Exceptions
     * are caught and logged.
     */
    private void stopWiFiFixListener() {
        Logger.e(TAG, "##### stop Wi-Fi Fix Listener----------------------------------------");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    connectivityManager.bindProcessToNetwork(null);
                } else {
                    ConnectivityManager.setProcessDefaultNetwork(null);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Used on the API 28+ scan path. It sets up the network callback, reads the stored password
     * and adds a WifiConfiguration if none has the quoted SSID. It then reconnects to the first
     * matching configuration. Unlike the public overload, it sends no broadcasts, does not save
     * the configuration and leaves unregistering the scan receiver to its caller.
     */
    private void connectWifi(String ssid) {
        Logger.d(TAG, "# [connectWifi]++");

        startWiFiFixListener();

        String pass = prefManager.getString("PREF_KEY_WIFI_PW", "");
        Logger.e(TAG, "# Connecting to " + ssid);

        boolean isAddedAlready = false;
        List<WifiConfiguration> listAlready = mWifiManager.getConfiguredNetworks();
        if(listAlready != null) {
            for (WifiConfiguration configuration : listAlready) {
                // Configured networks store the SSID in quotes. An ssid of "AP_1" therefore
                // matches a configuration whose SSID is "\"AP_1\"".
                if (configuration.SSID != null &&
                        configuration.SSID.equals("\"" + ssid + "\"")) {
                    Logger.e(TAG, "# ssid [" + ssid + "] does already registered. " + configuration.networkId);
                    isAddedAlready = true;
                }
            }
        }

        if(!isAddedAlready) {
            WifiConfiguration conf = new WifiConfiguration();
            conf.SSID = "\"" + ssid + "\"";
            // A quoted preSharedKey is read as an ASCII WPA passphrase, not as a hex key.
            conf.preSharedKey = "\"" + pass + "\"";
            // addNetwork returns -1 on failure. In that case the lookup below finds no entry and
            // no connection is attempted.
            int netId = mWifiManager.addNetwork(conf);
            Logger.e(TAG, "# Add to wifi configured network : [" + ssid + "] - " + netId);
        }

        // The list is read again so that a configuration added just above appears with its
        // assigned networkId.
        List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
        if (list != null) {
            for (WifiConfiguration configuration : list) {
                if (configuration.SSID != null &&
                        configuration.SSID.equals("\"" + ssid + "\"")) {
                    Logger.d(TAG, "connectWifi - try connecting : " + configuration.networkId);
                    Logger.d(TAG, "connectWifi - disconnecting : " + mWifiManager.disconnect());
                    // Passing true to enableNetwork disables the other configured networks. The
                    // order disconnect, enable, reconnect moves the phone off its current network
                    // and onto this one.
                    Logger.d(TAG, "connectWifi - enableNetwork : " + mWifiManager.enableNetwork(configuration.networkId, true));
                    Logger.d(TAG, "connectWifi - reconnect : " + mWifiManager.reconnect());
                    break;
                }
            }
        }
    }

    /**
     * Used by the pre-P scan path. It announces the attempt, then adds and saves a configuration
     * if the quoted SSID is missing. It then reconnects to the first match and unregisters
     * mWifiScanReceiver. That unregister call has no try block around it, so the receiver must
     * still be registered when a match is found.
     */
    public void connectWifi(String ssid, String pass) {

        Util.sendLoaclBroadcast(mActivity.getApplicationContext(), "com.solronix.finevu2.BR_CONNECTING_BBX");

        Util.sendLocalBroadcast(mActivity, null, "Connecting to " + ssid + ", pass : " + pass);
        Logger.e(TAG, "# Connecting to " + ssid);

        boolean isAddedAlready = false;
        List<WifiConfiguration> listAlready = mWifiManager.getConfiguredNetworks();
        if(listAlready != null) {
            for (WifiConfiguration configuration : listAlready) {

                if (configuration.SSID != null) {
                    Logger.d(TAG,"- ConfiguredNetworks : " + configuration.SSID);
                }

                if (configuration.SSID != null && configuration.SSID.equals("\"" + ssid + "\"")) {
                    Logger.e(TAG,"# ssid [" + ssid + "] does already registered. " + configuration.networkId);
                    isAddedAlready = true;
                }
            }
        }

        // saveConfiguration is called only in this overload and in disconnectWifi, not in
        // connectWifi(ssid).
        if(!isAddedAlready) {
            WifiConfiguration conf = new WifiConfiguration();
            conf.SSID = "\"" + ssid + "\"";
            conf.preSharedKey = "\"" + pass + "\"";
            int netId = mWifiManager.addNetwork(conf);
            mWifiManager.saveConfiguration();
            Logger.e(TAG, "# Add to wifi configured network : [" + ssid + "] - " + netId);
        }

        List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
        if (list != null) {
            for (WifiConfiguration configuration : list) {
                if (configuration.SSID != null) {
                    Logger.d(TAG, "connectWifi - ConfiguredNetworks : " + configuration.SSID);
                }
                if (configuration.SSID != null && configuration.SSID.equals("\"" + ssid + "\"")) {
                    Logger.d(TAG, "connectWifi - try connecting : " + configuration.networkId);
                    Logger.d(TAG, "connectWifi - disconnecting : " + mWifiManager.disconnect());
                    Logger.d(TAG, "connectWifi - enableNetwork : " + mWifiManager.enableNetwork(configuration.networkId, true));
                    Logger.d(TAG, "connectWifi - reconnect : " + mWifiManager.reconnect());
                    mActivity.unregisterReceiver(mWifiScanReceiver);
                    break;
                }
            }
        } else {
            Logger.d(TAG, "ACCESS_COARSE_LOCATION 권한 거부");
        }
    }

    /**
     * Stops a live session first. It then disconnects, disables and removes every configured
     * network whose quoted SSID equals the stored SSID, saving the configuration after each
     * removal. The loop does not stop at the first match, so duplicate entries are removed too.
     */
    public void disconnectWifi() {
        if(FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected()) {
            FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().stopSession();
        }

        String ssid = prefManager.getString("PREF_KEY_WIFI_SSID", "");
        List<WifiConfiguration> listAlready = mWifiManager.getConfiguredNetworks();
        if(listAlready != null) {
            for (WifiConfiguration configuration : listAlready) {
                if (configuration.SSID != null) {
                    Logger.d(TAG,"- ConfiguredNetworks : " + configuration.SSID);
                }

                if (configuration.SSID != null && configuration.SSID.equals("\"" + ssid + "\"")) {
                    Logger.e(TAG,"# ssid [" + ssid + "] does already registered. " + configuration.networkId);

                    mWifiManager.disconnect();
                    mWifiManager.disableNetwork(configuration.networkId);
                    boolean ret = mWifiManager.removeNetwork(configuration.networkId);
                    if (ret) {
                        Logger.e(TAG, "# ssid [" + ssid + "] - removed");
                    } else {
                        Logger.e(TAG, "# ssid [" + ssid + "] - removing failed");
                    }

                    mWifiManager.saveConfiguration();
                }
            }
        }
    }

    /**
     * Requires mWifiManager to be set by initWIFIScan, wifiConnected or the API 28+ poll loop
     * first.
     */
    public WifiInfo getConnectionInfo() {
        return mWifiManager.getConnectionInfo();
    }

    /**
     * Order: clear the process binding, detach from the shared connection manager and close it,
     * stop the poller, then unregister receivers. Each receiver has its own try because any may
     * be unregistered or null. restoreWifi runs even if an earlier step threw.
     */
    public void deinit() {
        try {
            Logger.d(TAG, "# deinit");
            stopWiFiFixListener();

            FineVuConnectionMgr m = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();
            m.setCurrentActivity(null);
            m.setConnectionListener(null);
            m.setRegListener(null);
            m.setSettingsListener(null);
            m.setFileListListener(null);
            m.close();
            stopCheckClientsThread();
            try{mActivity.unregisterReceiver(mWifiScanReceiver);        }catch(Exception e){}
            try{mActivity.unregisterReceiver(mWifiStateChangeReceiver); }catch(Exception e){}
            try{mActivity.unregisterReceiver(mNetworkStateReceiver);    }catch(Exception e){}

            // The null check is needed only here, because each unregister call above already
            // swallows its own exception.
            if(mNetworkStateReceiver != null)
                mNetworkStateReceiver.removeListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // restoreWifi can block for about five seconds while it waits for the Wi-Fi state, and
        // deinit waits with it.
        restoreWifi();
    }
    /**
     * Thread handle for the pre-P poll loop. The loop keeps running only while this field still
     * refers to that thread.
     */
    private Thread checkClientsThread;

    /**
     * From API 28 the thread is controlled by isCheckClientsThreadAlive. Each pass refreshes mSsid
     * and flushes the log and pings about every 5 s. It also checks reachability, drives the
     * session state below and sleeps out the rest of one second. Below 28 the loop only flushes,
     * pings and checks reachability. A second call on 28+ starts another thread that shares the
     * same flag.
     */
    public void startCheckClientsThread() {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            isCheckClientsThreadAlive = true;

            new Thread(new Runnable() {

                @Override
                public void run() {
                    Logger.e(TAG, "################################## startCheckClientsThread ");
                    int failCount = 0;
                    Long lastFlushMs = System.currentTimeMillis();
                    Long nowMs ;
                    while(isCheckClientsThreadAlive) {
                        if(mWifiManager == null)
                            mWifiManager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                        String curSSID = "";
                        // With no SSID, curSSID stays empty, so the session branch below runs only
                        // if the stored SSID is also empty.
                        if (wifiInfo.getSSID() != null) {
                            curSSID = wifiInfo.getSSID().replace("\"", "");
                            Logger.d(TAG, "Connected AP : " + curSSID + " / " + Util.wifiIpAddress(mActivity.getApplicationContext()));
                            mSsid = curSSID;
                        }

                        nowMs = System.currentTimeMillis();
                        // True once more than 5000 ms have passed since the last flush. lastFlushMs
                        // then moves forward so the next flush comes 5 s later.
                        if(nowMs-lastFlushMs>5000){
                            lastFlushMs = nowMs;
                            Logger.flush();
                            if(FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected())
                                FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().fv_ping();

                        }

                        Long start = System.currentTimeMillis();
                        // Blocks for up to 1000 ms. That time is part of elapsed and so shortens
                        // the sleep at the end of the pass.
                        isBBXReachable = checkBlackboxConnection();

                        try {
                            if( !FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected()){
                                String ip = Util.wifiIpAddress(mActivity.getApplicationContext());
                                // The session logic runs only when no session is connected, the
                                // Wi-Fi address contains "192.168.42." and the current SSID equals
                                // the stored one.
                                if (ip != null && ip.contains("192.168.42.") && curSSID.equals(prefManager.getString("PREF_KEY_WIFI_SSID", ""))) {
                                    Logger.e(TAG, "WIFI_SOCKET_STATE : " + FinevuApp.WIFI_SOCKET_STATE);
                                    // State transitions on the shared WIFI_SOCKET_STATE. State 0
                                    // moves to 1 and starts a session. In state 1 each pass counts
                                    // a failure, and the third disconnects Wi-Fi and returns to 0,
                                    // about 3 s at one pass per second. States 3 and 4 disconnect
                                    // and return to 0. Any other value is left alone. failCount
                                    // exists only inside this thread.
                                    switch (FinevuApp.WIFI_SOCKET_STATE) {
                                        case 0:
                                            FinevuApp.WIFI_SOCKET_STATE = 1;

                                            Log.d(TAG, "Send startSession");
                                            FineVuConnectionMgr m = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();
                                            m.setWifiIP(m.getSavedBBX_IP());
                                            // Calls startSession directly, bypassing the debounce
                                            // in sendStartSession.
                                            m.startSession();
                                            failCount = 0;

                                            break;

                                        case 1:
                                            failCount++;
                                            if (failCount >= 3) {
                                                Logger.e(TAG, "Connection time out");
                                                mWifiManager.disconnect();
                                                FinevuApp.WIFI_SOCKET_STATE = 0;
                                                failCount = 0;
                                            }
                                            break;

                                        case 3:
                                        case 4:
                                            FinevuApp.WIFI_SOCKET_STATE = 0;
                                            mWifiManager.disconnect();
                                            failCount = 0;
                                            break;

                                        default:
                                            break;

                                    }
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Covers the reachability check and the state handling only. The flush and
                        // ping above run before start is taken.
                        Long elapsed = System.currentTimeMillis() - start;

                        FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().setBBXReachable(isBBXReachable);

                        if (!isBBXReachable) {
                             Logger.e(TAG, "BBX " + FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().getSavedBBX_IP() + " not reachable");
                        } else {
                            Logger.d(TAG, "BBX " + FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().getSavedBBX_IP() + " is reachable");
                        }

                        try {
                            // Pads each pass to about one second. If elapsed is 300 ms it sleeps
                            // 700 ms; if elapsed is 1200 ms it sleeps 0.
                            Thread.sleep((elapsed>1000?0:1000-elapsed));
                        } catch (final InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        } else {
            try {
                checkClientsThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        Thread thisThread = Thread.currentThread();
                        Long lastFlushMs = System.currentTimeMillis();
                        Long nowMs ;
                        // stopCheckClientsThread sets the field to null, and a new start replaces
                        // it, so either ends this loop at the next check.
                        while(checkClientsThread == thisThread) {
                            nowMs = System.currentTimeMillis();
                            if(nowMs-lastFlushMs>5000){
                                lastFlushMs = nowMs;
                                Logger.flush();
                                if(FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected())
                                    FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().fv_ping();

                            }

                            Long start = System.currentTimeMillis();
                            // elapsed is taken before the reachability check and is therefore near
                            // zero. The sleep below is about 1000 ms, so a check that hits its 1 s
                            // timeout gives a pass of roughly 2 s.
                            Long elapsed = System.currentTimeMillis() - start;

                            boolean isReachable = checkBlackboxConnection();
                            FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().setBBXReachable(isReachable);

                            if (!isReachable) {
                                 Logger.e(TAG, "BBX " + FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().getSavedBBX_IP() + " not reachable");
                            } else {
                                Logger.d(TAG, "BBX " + FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().getSavedBBX_IP() + " is reachable");
                            }

                            try {
                                Thread.sleep((elapsed>1000?0:1000-elapsed));
                            } catch (final InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Thread.interrupted also clears the flag. An interrupt status still
                            // set at this point ends the loop in addition to the field check.
                            if(Thread.interrupted()) break;
                        }
                    }
                });
                checkClientsThread.start();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Only signals the running thread and does not wait for it. The thread finishes its current
     * pass, which includes up to a second of reachability check and a second of sleep.
     */
    public void stopCheckClientsThread() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            isCheckClientsThreadAlive = false;
        } else {
            try {
                checkClientsThread = null;
            } catch (Exception e){
                e.printStackTrace();
            }
        }
     }

    /**
     * Resolves the saved IP and tests it with InetAddress.isReachable using a 1000 ms timeout. An
     * IOException counts as unreachable. It blocks, so it is called only from the poll threads.
     */
    private boolean checkBlackboxConnection() {
        boolean isReachable = false;
        try {
            isReachable = InetAddress.getByName(FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().getSavedBBX_IP()).isReachable(1000);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return isReachable;
    }


    /**
     * The process binding is cleared for every start event. Session ids of zero or less return
     * before the broadcast and before the listener is told.
     */
    @Override
    public void onEventStartSession(int mSessionId) {
        Logger.d(TAG, "# onEventStartSession : " + mSessionId);

        stopWiFiFixListener();

        if (mSessionId <= 0) return;

        Util.sendLocalBroadcast(mActivity, null, "Wi-Fi Session Start");
        if (fineVuConnectionListener != null) fineVuConnectionListener.onEventStartSession(mSessionId);
    }

    /**
     * Unlike the start event, the stop event always reaches the listener and the broadcast,
     * whatever the id.
     */
    @Override
    public void onEventStopSession(int mSessionId) {
        Logger.d(TAG, "# onEventStopSession");

        stopWiFiFixListener();

        if (fineVuConnectionListener != null) fineVuConnectionListener.onEventStopSession(mSessionId);

        Util.sendLocalBroadcast(mActivity, null, "Wi-Fi Session Stop");
    }
    @Override
    public void onRegisterResult(boolean isOK) {
        if (fineVuRegListener != null) fineVuRegListener.onRegisterResult(isOK);
    }

    /**
     * Ignores param and reads the device info from the shared manager. The app-wide device info is
     * set even when it is null, after which the method returns before touching preferences. The
     * model is stored only when non-null, while the version, parking-camera version and serial are
     * stored as returned.
     */
    @Override
    public void onFvInfo(Object param) {
        DeviceInfo dev = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().getDevInfo();
        FinevuApp.getSharedInstance().setDeviceInfo(dev);
        if (dev == null) return;

        prefManager.setString("PREF_KEY_FW_VER", dev.getVersion());
        prefManager.setString("PREF_KEY_PARKINGCAM_VER", dev.getSafeDrive());

        String modelName = dev.getModelName();
        if (modelName != null) {
            prefManager.setString("model", modelName);
        }

        prefManager.setString("SN", dev.getSerial());

        Util.sendLocalBroadcast(mActivity, null, "Get info : " + dev.getModelName() + dev.getVersion());
    }


    /**
     * This event, and the timeout and config-data callbacks below, are accepted but neither
     * handled here nor passed on.
     */
    @Override
    public void onErrorBrokenChannel() {
    }


    @Override
    public void onErrorTimeout() {
    }


    @Override
    public void onFvConfigData(JSONObject status) {
    }

    @Override
    public void onFvResultSetConfigData(int cmd_code, int errorcode, int error_cmd_code) {
    }


    /**
     * Busy-time, FTP start and stop, and reboot events are passed through unchanged when a
     * connection listener is set.
     */
    @Override
    public void onBusyTime(int cmd_code, int timeout) {
        if (fineVuConnectionListener != null) fineVuConnectionListener.onBusyTime(cmd_code, timeout);
    }

    @Override
    public void onStartFtp(int cmd_code){
        if (fineVuConnectionListener != null) fineVuConnectionListener.onStartFtp(cmd_code);
    }

    @Override
    public void onStopFtp(int cmd_code, int errcode){
        if (fineVuConnectionListener != null) fineVuConnectionListener.onStopFtp(cmd_code, errcode);
    }

    @Override
    public void onReboot(int errorCode) {
        if (fineVuConnectionListener != null) fineVuConnectionListener.onReboot(errorCode);
    }

    /**
     * Reads the saved Wi-Fi on/off state, defaulting to off when nothing was saved, and requests
     * that state. It then checks up to five times, one second apart, requesting again after each
     * failed check. It returns as soon as the state matches, for example after one wait when Wi-Fi
     * reports enabled on the second check.
     */
    private void restoreWifi() {

        WifiManager wm = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wm == null){
            Log.e(TAG, "Get wifi system service failed");
            return;
        }

        if(prefManager == null) {
            Log.e(TAG, "Get prefManager failed");
            return;
        }

        boolean wifiOrgOn = prefManager.getBoolean("wifi_org_state", false);

        wm.setWifiEnabled(wifiOrgOn);

        int cnt;
        for(cnt=0;cnt<5;cnt++){
            int wifiState = wm.getWifiState();
            // Intermediate states such as enabling or disabling match neither branch, so the loop
            // waits and requests the state again.
            if(wifiOrgOn && wifiState==WifiManager.WIFI_STATE_ENABLED) {
                Logger.d("restoreWifi", "WiFi enabled");
                return;
            } else if(!wifiOrgOn && wifiState==WifiManager.WIFI_STATE_DISABLED) {
                Logger.d("restoreWifi", "WiFi disabled");
                return;
            }
            if(cnt<5) {
                Log.i(TAG, "Wait for Wi-Fi restore to " + wifiOrgOn + ", " + cnt);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                wm.setWifiEnabled(wifiOrgOn);
            } else
                Logger.d("restoreWifi", "WiFi restore is failed");
        }

    }
}
