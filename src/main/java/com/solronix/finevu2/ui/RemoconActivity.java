/*
 * Shows a remote-control panel for a connected device and turns button taps into command
 * broadcasts, each carrying a hotkey number and a parameter. Replies come back as local broadcasts
 * with a JSON payload. The receiver stores each confirmed state in PrefManager and then redraws
 * every button from those stored values. The preferences are the shared state: click handlers only
 * read them, the receiver writes them, and updateBtnState renders them while also enabling or
 * disabling buttons by parking mode, model, firmware and region.
 */
package com.solronix.finevu2.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solronix.finevu2.R;
import com.solronix.finevu2.util.FirebaseEventAPI;
import com.solronix.finevu2.util.PrefManager;
import com.solronix.finevu2.util.Util;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoconActivity extends AppCompatActivity {
    private static final String TAG = RemoconLteDialog.class.getSimpleName();

    private PrefManager mPrefManager;

    private View mView;
    private ImageButton mibtnClose;
    private ImageView mivLcdBtn;
    private ImageView mivLedBtn;
    private ImageView mivMicBtn;
    private ImageView mivSpkBtn;
    private ImageView mivRecBtn;
    private ImageView mivPowerBtn;

    private TextView mtvLcd;
    private TextView mtvLed;
    private TextView mtvMic;
    private TextView mtvSpk;
    private TextView mtvRec;
    private TextView mtvPower;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 26, a translucent activity that requests a fixed orientation can throw, so that
        // version leaves orientation unspecified and all others lock to portrait.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_remocon);
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);

        mPrefManager = new PrefManager(this);
        // The views must be looked up before the receiver is registered, because every received
        // broadcast ends in updateBtnState, which touches them.
        init_UI();
        registerReceiver();

        // This is called only after the receiver is registered, so local broadcasts sent
        // afterwards already reach this screen.
        Util.sendCmd(getApplicationContext(), 0);
    }

    private void init_UI() {
        // Tapping the area outside the panel closes the screen through the overridden finish.
        mView = findViewById(R.id.empty_view);
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mibtnClose = findViewById(R.id.btnClose);
        mibtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                    finishAfterTransition();
                } else {
                    finish();
                }
            }
        });

        mivLcdBtn = findViewById(R.id.ivLcd);
        mtvLcd = findViewById(R.id.tvLcd);
        mivLedBtn = findViewById(R.id.ivLed);
        mtvLed = findViewById(R.id.tvLed);
        mivMicBtn = findViewById(R.id.ivMic);
        mtvMic = findViewById(R.id.tvMic);
        mivSpkBtn = findViewById(R.id.ivSpk);
        mtvSpk = findViewById(R.id.tvSpk);
        mivRecBtn = findViewById(R.id.ivRec);
        mtvRec = findViewById(R.id.tvRec);
        mivPowerBtn = findViewById(R.id.ivPower);
        mtvPower = findViewById(R.id.tvPower);

        Locale.getDefault().getLanguage().equals("ko");

        mivLcdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_REMOCON_LCD");

                // The tapped state comes from preferences, not from the drawable, and the handler
                // does not write it back; only a successful reply updates it. Example: a stored
                // false shows the "on" image at once and sends param 1, and tapping again before a
                // reply sends 1 again.
                boolean is_on = mPrefManager.getBoolean("PREF_KEY_LCD_ON_OFF", false);
                if (is_on) {
                    mivLcdBtn.setBackgroundResource(R.drawable.btn_lcd_off);
                } else {
                    mivLcdBtn.setBackgroundResource(R.drawable.btn_lcd_on);
                }
                sendRemoteController(0, is_on ? 0 : 1);
            }
        });

        mivLedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_REMOCON_LED");

                boolean is_on = mPrefManager.getBoolean("PREF_KEY_LED_ON_OFF", false);
                if (is_on) {
                    mivLedBtn.setBackgroundResource(R.drawable.btn_led_off);
                } else {
                    mivLedBtn.setBackgroundResource(R.drawable.btn_led_on);
                }
                sendRemoteController(1, is_on ? 0 : 1);
            }
        });

        mivMicBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_REMOCON_MIC");

                boolean is_on = mPrefManager.getBoolean("PREF_KEY_MIC_ON_OFF", false);
                if (is_on) {
                    mivMicBtn.setBackgroundResource(R.drawable.btn_mic_off);
                } else {
                    mivMicBtn.setBackgroundResource(R.drawable.btn_mic_on);
                }

                // The microphone uses 3, not 1, for "on"; the receiver treats only param or mic
                // value 3 as on.
                sendRemoteController(2, is_on ? 0 : 3);
            }
        });

        mivSpkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_REMOCON_ADAS_SPK");

                // The volume cycles through 0 to 4 and wraps: a stored 2 sends 3, and a stored 4
                // sends 0. The icon changes only when the reply is stored and updateBtnState runs.
                int vol = mPrefManager.getInt("PREF_KEY_ADAS_SPK_VOL", 0);
                int new_vol = 0;
                if (vol == 4) {
                    new_vol = 0;
                } else {
                    new_vol = vol + 1;
                }
                sendRemoteController(3, new_vol);
            }
        });

        mivRecBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_REMOCON_RECORD");

                // Record and parking mode send -1 because they have no stored on/off state. The
                // receiver's hotkey switch has no case for 4 or 5, so their replies store nothing.
                sendRemoteController(4, -1);
            }
        });

        mivPowerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_REMOCON_PARKING_MODE");

                sendRemoteController(5, -1);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws from stored preferences each time the screen returns, so changes saved while it
        // was paused are shown.
        updateBtnState();
    }

    /**
     * Hotkey numbers are 0 LCD, 1 LED, 2 MIC, 3 SPK, 4 record and 5 parking mode, and they must
     * match the receiver's switch. cmd is always 1 here. The broadcast is global but limited to
     * this package, while replies arrive through LocalBroadcastManager.
     */
    public void sendRemoteController(int hotkey, int param) {
        Intent intent = new Intent();
        intent.setAction("com.solronix.finevu2.br_send_cmd");
        intent.setPackage("com.solronix.finevu2");
        intent.putExtra("cmd", 1);
        intent.putExtra("hotkey", hotkey);
        intent.putExtra("param", param);
        sendBroadcast(intent);
    }

    private BroadcastReceiver receiver;

    private void registerReceiver() {
        // The guard keeps a second call from registering a second receiver and losing the
        // reference to the first.
        if (receiver != null) {
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_SMARTCONTROL");
        filter.addAction("ACTION_SMARTCONTROL_SETTING");
        filter.addAction("com.solronix.finevu2.bt_read");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both JSON actions carry their payload as a string in the "string" extra; the
                // bt_read action uses only its int "cmd" extra.
                String str = intent.getStringExtra("string");

                if (intent.getAction().equals("ACTION_SMARTCONTROL")) {
                    /*
                     *  리모컨 기능 실행에 대한 응답
                     */
                    try {
                        JSONObject obj = new JSONObject(str);
                        int rval = obj.getInt("rval");

                        // A nonzero rval leaves preferences unchanged, but the redraw at the end
                        // still runs.
                        if (rval == 0) {
                            int hotkey = obj.getInt("hotkey");
                            int param = obj.getInt("param");

                            switch (hotkey) {
                                case 0:
                                    // LCD
                                    mPrefManager.setBoolean("PREF_KEY_LCD_ON_OFF", param == 1);
                                    break;
                                case 1:
                                    // LED
                                    mPrefManager.setBoolean("PREF_KEY_LED_ON_OFF", param == 1);
                                    break;
                                case 2:
                                    // MIC
                                    mPrefManager.setBoolean("PREF_KEY_MIC_ON_OFF", param == 3);
                                    break;
                                case 3:
                                    // SPK
                                    mPrefManager.setInt("PREF_KEY_ADAS_SPK_VOL", param);
                                    break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (intent.getAction().equals("ACTION_SMARTCONTROL_SETTING")) {
                    /*
                     * 리모컨 기능 조회에 대한 응답
                     *
                     * adas_spk, mic, led, lcd 의 현재 상태를 저장한다.
                     */
                    try {
                        // This reply carries the full state at once and overwrites all four stored
                        // values together.
                        JSONObject obj = new JSONObject(str);
                        int rval = obj.getInt("rval");

                        if (rval == 0) {
                            int lcd = obj.getInt("lcd");
                            int led = obj.getInt("led");
                            int mic = obj.getInt("mic");
                            int adas_spk = obj.getInt("adas_spk");

                            mPrefManager.setBoolean("PREF_KEY_LCD_ON_OFF", lcd == 1);
                            // The thresholds differ by field: LED counts as on for any nonzero
                            // value, LCD only for 1, and mic only for 3.
                            mPrefManager.setBoolean("PREF_KEY_LED_ON_OFF", led != 0);
                            mPrefManager.setBoolean("PREF_KEY_MIC_ON_OFF", mic == 3);
                            mPrefManager.setInt("PREF_KEY_ADAS_SPK_VOL", adas_spk);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (intent.getAction().equals("com.solronix.finevu2.bt_read")) {
                    // cmd 2 closes the screen. Other values are ignored, and updateBtnState still
                    // runs after finish.
                    int cmd = intent.getIntExtra("cmd", 0);
                    switch (cmd) {
                        case 2:
                            finish();
                            break;
                    }
                }
                // This runs for every matched action, including after a JSON parse error, so the
                // buttons always reflect whatever is currently stored.
                updateBtnState();
            }
        };

        // The receiver is registered with the application context and removed in onDestroy, so it
        // lives exactly as long as this activity.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, filter);
    }

    private void unregisterReceiver() {
        try {
            // Any failure while unregistering is only logged, so onDestroy always completes.
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In normal mode, power is disabled and the other buttons are enabled, with extra LED gating.
     * In parking mode (any nonzero value) only power is enabled. In both modes the backgrounds are
     * then drawn from the stored LCD, LED, mic and volume values, and disabled buttons are dimmed
     * to 0.4 alpha.
     */
    private void updateBtnState() {
        int mode = mPrefManager.getInt("PREF_KEY_PARKING_MODE", 0);

        if (mode == 0) {
            // 주차모드 X
            mivLcdBtn.setAlpha(1.0f);
            mtvLcd.setAlpha(1.0f);
            mivLcdBtn.setEnabled(true);
            try {
                String model = mPrefManager.getString("model", "");
                // Dots are removed before parsing, so "1.00.004" becomes 100004. A version string
                // that is not numeric throws, and the handler below then disables the LED.
                int device_ver = Integer.parseInt((mPrefManager.getString("PREF_KEY_FW_VER", "0")).replace(".", ""));
                // Only the GX2000 model is gated by firmware. Example: "1.00.003" parses to
                // 100003, which is below 100004, so the LED is disabled; any other model enables
                // it.
                if (model.equals("GX2000")) {
                    if (device_ver >= 100004) {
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
                // The region check runs after the model check, so region 5 disables the LED even
                // when the firmware allowed it; when no region is stored, the default is 8.
                int region = mPrefManager.getInt("PREF_KEY_SET_REGION", 8);
                if (region == 5) {
                    // 지역 설정에 따라 LED 비활성화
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
            // 주차모드 O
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

        int vol = mPrefManager.getInt("PREF_KEY_ADAS_SPK_VOL", 0);
        // Stored volumes outside 0 to 4 match no case and leave the previous speaker background in
        // place.
        switch (vol) {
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
    public void finish() {
        super.finish();

        // The same slide-out animation applies to every exit through finish: the empty-area tap,
        // the close button on older APIs, and the bt_read cmd 2 reply.
        overridePendingTransition(R.anim.anim_slide_out_bottom, R.anim.anim_slide_out_bottom);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver();
    }

    private ProgressDialog progDlg;

    //region ProgressDialog 컨트롤
    private void showProgressDlg(String msg) {
        // Any current dialog is dismissed first, so at most one dialog is referenced at a time.
        dismissProgressDlg();
        progDlg = new ProgressDialog(this, R.style.myDialog);
        progDlg.setMessage(msg);
        progDlg.setIndeterminate(false);
        progDlg.show();
    }

    /**
     * Reports whether a dialog reference is held, not whether the dialog is actually visible on
     * screen.
     */
    private boolean isProgressDlgShowing() {
        if (progDlg != null) {
            return true;
        }
        return false;
    }

    /**
     * If dismiss throws IllegalArgumentException, the field is not cleared, so
     * isProgressDlgShowing keeps returning true for that dialog.
     */
    private void dismissProgressDlg() {
        try {
            if (progDlg != null) {
                progDlg.dismiss();
                progDlg = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
    //endregion
}
