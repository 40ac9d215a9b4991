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
 * Warns that the connected service period ends soon. HomeActivity shows it once in the last 30
 * days and once more in the last 7 days; those pref flags are kept by the caller, so this dialog
 * only shows the notice and closes.
 */
public class ConnectedExpireDialog extends Dialog implements View.OnClickListener {
    private static final String TAG = "ConnectedExpireDialog";

    private Context mContext;
    private TextView mtvText;

    public ConnectedExpireDialog(Context context) {
        this(context, R.string.connected_expire_warn);
    }

    /** The notice with another text (ConnectedExpiredDialog). */
    protected ConnectedExpireDialog(Context context, int textId) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Transparent window, so only the layout's own background shows.
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        mContext = context;

        // The content is set in the constructor, so the views exist before show() is called.
        init_UI(textId);
    }

    private void init_UI(int textId) {
        setContentView(R.layout.dialog_connected_expire);

        mtvText = (TextView) findViewById(R.id.tvText);
        mtvText.setText(mContext.getString(textId));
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
