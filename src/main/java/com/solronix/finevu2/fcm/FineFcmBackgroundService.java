/*
 * Logs every extra carried by an incoming broadcast and does nothing else with it. There is no
 * reply or forwarding, and the wakeful base class's completion helper is never called.
 */
package com.solronix.finevu2.fcm;

import android.content.Context;
import android.content.Intent;

import com.solronix.finevu2.util.Logger;
import com.google.android.gms.stats.GCoreWakefulBroadcastReceiver;

public class FineFcmBackgroundService extends GCoreWakefulBroadcastReceiver {
    private static final String TAG = "FirebaseService";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d(TAG, "I'm in!!!");
        // getExtras() is null when the intent carries no extras, so the loop is skipped and only
        // the entry line is logged.
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                Logger.e("FirebaseDataReceiver", "Key: " + key + " Value: " + value);
            }
        }
    }

}
