/*
 * A dialog with no title and a transparent background, which touches outside cannot close,
 * offering buttons for the system Wi-Fi settings and HelpActivity. When first created it registers
 * a local broadcast receiver for three actions, which it only logs, and it unregisters that
 * receiver on dismiss. Dismissal, Back and the help button are reported to the listener given in
 * the constructor.
 */
package com.solronix.finevu2.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solronix.finevu2.R;
import com.solronix.finevu2.util.Logger;

public class WifiLoadingDialog extends Dialog {

    private BroadcastReceiver mReceiver;
    private String showText;
    private IWifiLoadingDialogEventListener iWifiLoadingDialogEventListener;
    private Button mbtnSetWifi;
    private Button mbtnHelp;
    private boolean mbWifiSettingView;
    private Context mContext;

    /**
     * These actions reach the receiver only when sent through LocalBroadcastManager.
     */
    public static final String BR_TURN_ON_WIFI = "com.solronix.finevu2.BR_TURN_ON_WIFI";
    public static final String BR_SEARCHING_BBX = "com.solronix.finevu2.BR_SEARCHING_BBX";
    public static final String BR_CONNECTING_BBX = "com.solronix.finevu2.BR_CONNECTING_BBX";


    public WifiLoadingDialog(Context context, String text, IWifiLoadingDialogEventListener iWifiLoadingDialogEventListener) {
        super(context);

        // The title feature has to be requested before setContentView, which runs later in
        // onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);
        mContext = context;
        showText = text;
        this.iWifiLoadingDialogEventListener = iWifiLoadingDialogEventListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_wifiloading);

        mbtnSetWifi = (Button) findViewById(R.id.btnSetWifi);
        mbtnSetWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContext.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        mbtnHelp = (Button) findViewById(R.id.btnHelp);
        mbtnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening help calls onCancel but does not dismiss the dialog itself, leaving that
                // to the listener.
                mContext.startActivity(new Intent(mContext, HelpActivity.class));
                iWifiLoadingDialogEventListener.onCancel();
            }
        });

        Logger.e("csla", "##### registerReceiver");
        registerReceiver();
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mbWifiSettingView = false;
    }

    /**
     * Notifies the listener on every dismiss. LocalBroadcastManager keeps one instance per
     * application, so it is the same one the receiver was registered with; any exception from
     * unregistering is only printed.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        mbWifiSettingView = false;
        iWifiLoadingDialogEventListener.dismissed();
        try {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back does not close the dialog; it only tells the listener, which decides whether to
     * dismiss.
     */
    @Override
    public void onBackPressed() {
        iWifiLoadingDialogEventListener.onCancel();
    }

    private void registerReceiver() {
        // Stops a second registration while a receiver is already set.
        if (mReceiver != null) {
            return;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BR_TURN_ON_WIFI);
        intentFilter.addAction(BR_SEARCHING_BBX);
        intentFilter.addAction(BR_CONNECTING_BBX);

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.e("csla", "##### action : " + intent.getAction());
                // 액션별 처리는 없고 로그만 남긴다
                if (intent.getAction().equals(BR_TURN_ON_WIFI)) {
                } else if (intent.getAction().equals(BR_SEARCHING_BBX)) {
                } else if (intent.getAction().equals(BR_CONNECTING_BBX)) {
                }
            }
        };

        LocalBroadcastManager.getInstance(mContext.getApplicationContext()).registerReceiver(mReceiver, intentFilter);
    }

    public interface IWifiLoadingDialogEventListener {
        public void dismissed();

        public void onCancel();
    }
}
