package com.solronix.finevu2.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.solronix.finevu2.R;
import com.solronix.finevu2.util.Logger;

/**
 * Tells that the connected service period has ended. HomeActivity shows it once after the end
 * date; the pref flag is kept by the caller, so this dialog only shows the notice and closes.
 */
public class ConnectedExpiredDialog extends Dialog implements View.OnClickListener {
    private static final String TAG = "ConnectedExpiredDialog";

    private Context mContext;
    private TextView mtvText;

    public ConnectedExpiredDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Transparent window, so only the layout's own background shows.
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        mContext = context;

        // The content is set in the constructor, so the views exist before show() is called.
        init_UI();
    }

    private void init_UI() {
        setContentView(R.layout.dialog_connected_expired);

        mtvText = (TextView) findViewById(R.id.tvText);
        mtvText.setText(mContext.getString(R.string.connected_expired_warn));
        findViewById(R.id.btnConfirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnConfirm) {
            Logger.d(TAG, "# [onClick] confirm");
            dismiss();
        }
    }
}
