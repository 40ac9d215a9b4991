// Stand-in for Google Play services stats: the base of a receiver for push broadcasts. It adds
// nothing to BroadcastReceiver here, since no wake lock service is behind it.
package com.google.android.gms.stats;

import android.content.BroadcastReceiver;

public abstract class GCoreWakefulBroadcastReceiver extends BroadcastReceiver {
}
