package com.solronix.finevu2.ui.dialog;

import android.content.Context;

import com.solronix.finevu2.R;

/**
 * Tells that the connected service period has ended. HomeActivity shows it once after the end
 * date; the pref flag is kept by the caller, so this dialog only shows the notice and closes.
 */
public class ConnectedExpiredDialog extends ConnectedExpireDialog {

    public ConnectedExpiredDialog(Context context) {
        super(context, R.string.connected_expired_warn);
    }
}
