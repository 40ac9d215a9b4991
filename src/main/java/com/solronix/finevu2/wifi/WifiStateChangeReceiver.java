/*
 * Broadcast receiver that reads the Wi-Fi state from incoming intents.
 */
package com.solronix.finevu2.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

public class WifiStateChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Yields WIFI_STATE_UNKNOWN when the intent carries no Wi-Fi state extra.
        intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
    }
}
