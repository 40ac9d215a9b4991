/*
 * Shows a remote-control panel as a dialog whose six buttons send numbered hotkey commands by
 * broadcast and draw their state from values kept in PrefManager. A click only sends a command,
 * and the three toggle buttons also flip their image at once; stored state changes only when a
 * local broadcast reply arrives. The receiver registered in onCreate parses JSON replies into
 * preferences and then calls updateBtnState. That method redraws the icons and enables or dims
 * buttons by parking mode, model, firmware and region. dismiss unregisters that receiver.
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
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solronix.finevu2.R;
import com.solronix.finevu2.util.FirebaseEventAPI;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.PrefManager;
import com.solronix.finevu2.util.Util;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoconDialog extends Dialog {
    private final static String TAG = RemoconDialog.class.getSimpleName();

    private PrefManager mPrefManager;
    private Context mContext;
    private ImageButton mibtnClose;
    private View mView;

    private ImageView mivLcdBtn, mivLedBtn, mivMicBtn, mivSpkBtn, mivRecBtn, mivPowerBtn;
    private TextView mtvLcd, mtvLed, mtvMic, mtvSpk, mtvRec, mtvPower;

    public RemoconDialog(Context context) {
        super(context);
        // The title feature must be requested before any content is set, so it happens here rather
        // than in onCreate; the transparent background lets the layout draw its own frame.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setCanceledOnTouchOutside(true);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remocon);

        // onCreate must run before any click handler or updateBtnState, since it assigns
        // mPrefManager and, through init_UI, every view field they use.
        mPrefManager = new PrefManager(mContext);

        // init_UI has to come before registerReceiver because every received broadcast ends in
        // updateBtnState, which touches the view fields.
        init_UI();
        registerReceiver();

        // Called after the receiver is registered, so a reply broadcast arriving afterwards
        // already has a listener.
        Util.sendCmd(mContext, 0);
    }

    private void init_UI() {

        mView = findViewById(R.id.empty_view);
        // A tap on empty_view closes the dialog the same way as the close button.
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RemoconDialog.this.dismiss();
            }
        });

        mibtnClose = (ImageButton) findViewById(R.id.btnClose);
        mibtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RemoconDialog.this.dismiss();
            }
        });

        mivLcdBtn = (ImageView) findViewById(R.id.ivLcd);
        mtvLcd = (TextView) findViewById(R.id.tvLcd);
        mivLedBtn = (ImageView) findViewById(R.id.ivLed);
        mtvLed = (TextView) findViewById(R.id.tvLed);
        mivMicBtn = (ImageView) findViewById(R.id.ivMic);
        mtvMic = (TextView) findViewById(R.id.tvMic);
        mivSpkBtn = (ImageView) findViewById(R.id.ivSpk);
        mtvSpk = (TextView) findViewById(R.id.tvSpk);
        mivRecBtn = (ImageView) findViewById(R.id.ivRec);
        mtvRec = (TextView) findViewById(R.id.tvRec);
        mivPowerBtn = (ImageView) findViewById(R.id.ivPower);
        mtvPower = (TextView) findViewById(R.id.tvPower);


        Locale.getDefault().getLanguage().equals("ko");

        mivLcdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FirebaseEventAPI.sendFirebaseLog("BTN_REMOCON_LCD");

                // The image flips from the stored value before any reply: stored false shows
                // btn_lcd_on and sends param 1, stored true shows off and sends 0. The preference
                // is not written here; it changes only when an ACTION_SMARTCONTROL reply with rval
                // 0 arrives, and updateBtnState then redraws from it.
                boolean on = mPrefManager.getBoolean("PREF_KEY_LCD_ON_OFF", false);
                if (on) {
                    mivLcdBtn.setBackgroundResource(R.drawable.btn_lcd_off);
                } else {
                    mivLcdBtn.setBackgroundResource(R.drawable.btn_lcd_on);
                }

                sendRemoteController(0, on ? 0 : 1);
            }
        });

        mivLedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseEventAPI.sendFirebaseLog("BTN_REMOCON_LED");

                // Same optimistic pattern as LCD, on hotkey 1 with 1 for on and 0 for off.
                boolean on = mPrefManager.getBoolean("PREF_KEY_LED_ON_OFF", false);
                if (on) {
                    mivLedBtn.setBackgroundResource(R.drawable.btn_led_off);
                } else {
                    mivLedBtn.setBackgroundResource(R.drawable.btn_led_on);
                }

                sendRemoteController(1, on ? 0 : 1);
            }
        });

        mivMicBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseEventAPI.sendFirebaseLog("BTN_REMOCON_MIC");

                // The mic uses 3 rather than 1 as its on value, matching the reply handlers where
                // param or mic equal to 3 means on.
                boolean on = mPrefManager.getBoolean("PREF_KEY_MIC_ON_OFF", false);
                if (on) {
                    mivMicBtn.setBackgroundResource(R.drawable.btn_mic_off);
                } else {
                    mivMicBtn.setBackgroundResource(R.drawable.btn_mic_on);
                }

                sendRemoteController(2, on ? 0 : 3);
            }
        });

        mivSpkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseEventAPI.sendFirebaseLog("BTN_REMOCON_ADAS_SPK");

                // Cycles the level through 0 to 4: stored 4 becomes 5 and wraps to 0, stored 2
                // sends 3. The icon is not changed here; it follows the stored level once a reply
                // updates it.
                int vol = mPrefManager.getInt("PREF_KEY_ADAS_SPK_VOL", 0);
                vol++;
                if (vol == 5) {
                    vol = 0;
                }

                sendRemoteController(3, vol);
            }
        });

        mivRecBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseEventAPI.sendFirebaseLog("BTN_REMOCON_RECORD");

                // Record (hotkey 4) and parking (hotkey 5) send -1 as param and have no stored
                // toggle, so their icons never change.
                sendRemoteController(4, -1);
            }
        });

        mivPowerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseEventAPI.sendFirebaseLog("BTN_REMOCON_PARKING_MODE");

                sendRemoteController(5, -1);
            }
        });

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Runs whenever the window attaches, so the dialog opens showing the last stored state
        // without waiting for a reply.
        Logger.d(TAG, "# [RemoconDialog] onAttachedToWindow");

        updateBtnState();
    }

    /**
     * Sends a broadcast restricted to this package with cmd 1 plus the hotkey and param pair. The
     * buttons use hotkeys 0 LCD, 1 LED, 2 mic, 3 speaker, 4 record and 5 parking. Results come
     * back through the local receiver, not through this call.
     */
    public void sendRemoteController(int hotkey, int param) {

        Intent intent = new Intent();
        intent.setAction("com.solronix.finevu2.br_send_cmd");
        intent.setPackage("com.solronix.finevu2");
        intent.putExtra("cmd", 1);
        intent.putExtra("hotkey", hotkey);
        intent.putExtra("param", param);
        mContext.sendBroadcast(intent);

    }

    /**
     * Non-null once registered. It is not reset on unregister, so the guard in registerReceiver
     * keeps any later call from registering a second time.
     */
    private BroadcastReceiver receiver;

    private void registerReceiver() {
        if (receiver != null)
            return;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_SMARTCONTROL");
        intentFilter.addAction("ACTION_SMARTCONTROL_SETTING");
        intentFilter.addAction("com.solronix.finevu2.bt_read");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both SMARTCONTROL actions parse this payload; a malformed payload throws
                // JSONException, which is caught and leaves the preferences unchanged.
                String json = intent.getStringExtra("string");

                if (intent.getAction().equals("ACTION_SMARTCONTROL")) {
                    try {

                        JSONObject obj = new JSONObject(json);

                        // Only rval 0 is applied. Hotkeys outside 0 to 3, such as record or
                        // parking, store nothing.
                        if (obj.getInt("rval") == 0) {
                            int hotkey = obj.getInt("hotkey");
                            int param = obj.getInt("param");

                            switch (hotkey) {
                                case 0:
                                    mPrefManager.setBoolean("PREF_KEY_LCD_ON_OFF", param == 1 ? true : false);
                                    break;

                                case 1:
                                    mPrefManager.setBoolean("PREF_KEY_LED_ON_OFF", param == 1 ? true : false);
                                    break;

                                case 2:
                                    mPrefManager.setBoolean("PREF_KEY_MIC_ON_OFF", param == 3 ? true : false);
                                    break;

                                case 3:
                                    mPrefManager.setInt("PREF_KEY_ADAS_SPK_VOL", param);
                                    break;
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (intent.getAction().equals("ACTION_SMARTCONTROL_SETTING")) {

                    try {
                        JSONObject obj = new JSONObject(json);

                        // A full settings snapshot overwrites all four stored values. Each field
                        // has its own rule: lcd is on only for 1, led is on for any nonzero value
                        // (so 2 counts as on), mic only for 3, and the speaker level is stored as
                        // received.
                        if (obj.getInt("rval") == 0) {
                            int lcd = obj.getInt("lcd");
                            int led = obj.getInt("led");
                            int mic = obj.getInt("mic");
                            int adasSpk = obj.getInt("adas_spk");

                            mPrefManager.setBoolean("PREF_KEY_LCD_ON_OFF", lcd == 1);
                            mPrefManager.setBoolean("PREF_KEY_LED_ON_OFF", led == 0 ? false : true);
                            mPrefManager.setBoolean("PREF_KEY_MIC_ON_OFF", mic == 3 ? true : false);
                            mPrefManager.setInt("PREF_KEY_ADAS_SPK_VOL", adasSpk);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (intent.getAction().equals("com.solronix.finevu2.bt_read")) {
                    //** 블루투스 메시지
                    int cmd = intent.getIntExtra("cmd", 0);
                    // cmd 2 closes the dialog if it is showing; any other cmd value only leads to
                    // the refresh below.
                    switch (cmd) {
                        case 2:
                            try {
                                if (RemoconDialog.super.isShowing())
                                    RemoconDialog.this.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                }

                // Runs after every action, including failed parses and rval other than 0. Because
                // icons are redrawn from storage, an image flipped by a click reverts when the
                // reply did not change the stored value.
                updateBtnState();

            }
        };

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        localBroadcastManager.registerReceiver(receiver, intentFilter);

    }

    private void unregisterReceiver() {
        // Any exception is printed and swallowed so that dismiss still finishes.
        try {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
            localBroadcastManager.unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateBtnState() {
        // Parking mode 0 enables the normal controls and dims the parking button; any other value
        // inverts this. Dimmed controls use alpha 0.4 and are disabled, while active ones use
        // alpha 1.0.
        int parkingMode = mPrefManager.getInt("PREF_KEY_PARKING_MODE", 0);

        if (parkingMode == 0) {
            mivLcdBtn.setAlpha(1.0f);
            mtvLcd.setAlpha(1.0f);
            mivLcdBtn.setEnabled(true);

            try {
                String model = mPrefManager.getString("model", "");
                String fwVer = mPrefManager.getString("PREF_KEY_FW_VER", "0");
                // Dots are stripped before parsing, so "1.2.3" becomes 123 and the default "0"
                // gives 0. A non-numeric version throws, and the catch below dims the LED button.
                int fwVerInt = Integer.parseInt(fwVer.replace(".", ""));

                // For model GX2000 the LED button needs a parsed version of at least 100004; any
                // other model, including the empty default, gets it enabled.
                if (model.equals("GX2000")) {
                    if (fwVerInt >= 100004) {
                        mivLedBtn.setAlpha(1.0f);
                        mtvLed.setAlpha(1.0f);
                        mivLedBtn.setEnabled(true);
                    } else {
                        mivLedBtn.setAlpha(0.4f);
                        mtvLed.setAlpha(0.4f);
                        mivLedBtn.setEnabled(false);
                    }
                } else {
                    mivLedBtn.setAlpha(1.0f);
                    mtvLed.setAlpha(1.0f);
                    mivLedBtn.setEnabled(true);
                }

                // This check runs after the model check, so region 5 dims the LED button whatever
                // that check decided. An unset region reads as 8 and changes nothing.
                int region = mPrefManager.getInt("PREF_KEY_SET_REGION", 8);
                if (region == 5) {
                    mivLedBtn.setAlpha(0.4f);
                    mtvLed.setAlpha(0.4f);
                    mivLedBtn.setEnabled(false);
                }

            } catch (Exception e) {
                e.printStackTrace();

                mivLedBtn.setAlpha(0.4f);
                mtvLed.setAlpha(0.4f);
                mivLedBtn.setEnabled(false);
            }

            mivMicBtn.setAlpha(1.0f);
            mivMicBtn.setEnabled(true);
            mtvMic.setAlpha(1.0f);
            mivSpkBtn.setAlpha(1.0f);
            mivSpkBtn.setEnabled(true);
            mtvSpk.setAlpha(1.0f);
            mivRecBtn.setAlpha(1.0f);
            mivRecBtn.setEnabled(true);
            mtvRec.setAlpha(1.0f);

            mivPowerBtn.setAlpha(0.4f);
            mivPowerBtn.setEnabled(false);
            mtvPower.setAlpha(0.4f);

        } else {
            mivLcdBtn.setAlpha(0.4f);
            mtvLcd.setAlpha(0.4f);
            mivLcdBtn.setEnabled(false);
            mivLedBtn.setAlpha(0.4f);
            mtvLed.setAlpha(0.4f);
            mivLedBtn.setEnabled(false);
            mivMicBtn.setAlpha(0.4f);
            mivMicBtn.setEnabled(false);
            mtvMic.setAlpha(0.4f);
            mivSpkBtn.setAlpha(0.4f);
            mivSpkBtn.setEnabled(false);
            mtvSpk.setAlpha(0.4f);
            mivRecBtn.setAlpha(0.4f);
            mivRecBtn.setEnabled(false);
            mtvRec.setAlpha(0.4f);

            mivPowerBtn.setAlpha(1.0f);
            mivPowerBtn.setEnabled(true);
            mtvPower.setAlpha(1.0f);
        }


        // Icons are drawn from storage in both parking modes, so disabled buttons still show their
        // last known state.
        boolean lcd = mPrefManager.getBoolean("PREF_KEY_LCD_ON_OFF", false);
        boolean led = mPrefManager.getBoolean("PREF_KEY_LED_ON_OFF", false);
        boolean mic = mPrefManager.getBoolean("PREF_KEY_MIC_ON_OFF", false);

        if (lcd) {
            mivLcdBtn.setBackgroundResource(R.drawable.btn_lcd_on);
        } else {
            mivLcdBtn.setBackgroundResource(R.drawable.btn_lcd_off);
        }

        if (led) {
            mivLedBtn.setBackgroundResource(R.drawable.btn_led_on);
        } else {
            mivLedBtn.setBackgroundResource(R.drawable.btn_led_off);
        }

        if (mic) {
            mivMicBtn.setBackgroundResource(R.drawable.btn_mic_on);
        } else {
            mivMicBtn.setBackgroundResource(R.drawable.btn_mic_off);
        }

        int adasSpk = mPrefManager.getInt("PREF_KEY_ADAS_SPK_VOL", 0);

        // Levels outside 0 to 4 leave the speaker icon as it was.
        switch (adasSpk) {
            case 0:
                mivSpkBtn.setBackgroundResource(R.drawable.btn_remocon_vol_0);
                break;

            case 1:
                mivSpkBtn.setBackgroundResource(R.drawable.btn_remocon_vol_1);
                break;

            case 2:
                mivSpkBtn.setBackgroundResource(R.drawable.btn_remocon_vol_2);
                break;

            case 3:
                mivSpkBtn.setBackgroundResource(R.drawable.btn_remocon_vol_3);
                break;

            case 4:
                mivSpkBtn.setBackgroundResource(R.drawable.btn_remocon_vol_4);
                break;
        }
    }

    @Override
    public void dismiss() {
        // Because the receiver is removed here, every way of closing the dialog stops it. That
        // includes the outside tap, which cancels and so dismisses, the close button, empty_view
        // and bt_read cmd 2.
        super.dismiss();

        unregisterReceiver();
    }
}
