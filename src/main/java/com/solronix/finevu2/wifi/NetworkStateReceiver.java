/*
 * Works out from the active network whether Wi-Fi is connected, compares that with the state seen
 * last time, and calls each listener's wifiConnected or wifiDisonnected only when the state
 * changed. Listeners are added and removed by the code that registers the receiver.
 */
package com.solronix.finevu2.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solronix.finevu2.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered for ConnectivityManager.CONNECTIVITY_ACTION. Tells its listeners when the phone's
 * Wi-Fi connection comes up or goes away; a broadcast that leaves the state as it was is not
 * passed on.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    private static final String TAG = "NetworkStateReceiver";

    public interface NetworkStateReceiverListener {
        void wifiConnected();

        void wifiDisonnected();
    }

    private final List<NetworkStateReceiverListener> mListeners = new ArrayList<>();
    /**
     * Null until the first broadcast, so the first broadcast always notifies, whichever state it
     * reports.
     */
    private Boolean mConnected;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        // A phone on mobile data only, or with no active network, counts as disconnected.
        boolean connected = info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
        Logger.d(TAG, "Wi-Fi connected : " + connected);

        if (mConnected != null && mConnected == connected) {
            return;
        }
        mConnected = connected;
        // Loops over a copy, so a listener can add or remove itself during its callback without
        // breaking the loop.
        for (NetworkStateReceiverListener listener : new ArrayList<>(mListeners)) {
            if (connected) {
                listener.wifiConnected();
            } else {
                listener.wifiDisonnected();
            }
        }
    }

    public void addListener(NetworkStateReceiverListener listener) {
        // Duplicates are ignored, so a listener hears each change once.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(NetworkStateReceiverListener listener) {
        mListeners.remove(listener);
    }
}
