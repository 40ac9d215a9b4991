/*
 * Runs a remote-control panel dialog that turns button taps into RPC commands and a
 * capture-and-download flow, keeping the button state in PrefManager rather than in fields. A tap
 * maps to an index in sendRemoteController, which picks an RPC method name, and sendRemoconRPC
 * shows a progress dialog and starts a sendRemoconTask that waits for HomeActivity's RPC lock
 * before calling RequestData.sendRPC. The reply callback writes the new state to PrefManager and
 * posts local broadcasts, and lteCmdReceiver redraws the buttons from those prefs and closes the
 * progress dialog. A successful capture request starts a chain: getImageJsonLink polls the
 * returned URL every 2 s, downloadImageTar saves and unpacks the tar and records the image paths
 * in malCaptureImg, and updateCaptureImage shows a rounded thumbnail. The receiver is registered
 * in onCreate and unregistered in dismiss, so broadcasts sent after dismissal change nothing on
 * screen.
 */
package com.solronix.finevu2.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solronix.finevu2.R;
import com.solronix.finevu2.fineServer.RequestData;
import com.solronix.finevu2.util.FileManager;
import com.solronix.finevu2.util.FirebaseEventAPI;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.MediaScanner;
import com.solronix.finevu2.util.PrefManager;
import com.solronix.finevu2.util.TarUtils;
import com.solronix.finevu2.util.Util;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Title-less dialog on a transparent window; what the buttons show is read from PrefManager each
 * time, so background callbacks only need to write prefs and broadcast to change the screen.
 */
public class RemoconLteDialog extends Dialog {
    private static final String TAG = RemoconLteDialog.class.getSimpleName();
    /**
     * Empty area around the panel; tapping it dismisses the dialog, like the close button.
     */
    private View mView;
    /**
     * The one progress dialog on screen, or null when none; showProgressDlg closes any earlier one
     * before making a new one.
     */
    private ProgressDialog progDlg;
    private Context mContext;
    private PrefManager mPrefManager;

    private ImageButton mibtnClose;
    private ImageView mivLcdBtn;
    private ImageView mivLedBtn;
    private ImageView mivMicBtn;
    private ImageView mivSpkBtn;
    private ImageView mivRecBtn;
    private ImageView mivPowerBtn;
    private ImageView mivCaptureBtn;
    private TextView mtvLcd;
    private TextView mtvLed;
    private TextView mtvMic;
    private TextView mtvSpk;
    private TextView mtvRec;
    private TextView mtvPower;
    private TextView mtvCapture;
    private ImageView mivCaptureImg;
    /**
     * Holds only the most recent task; each send makes a new one, and earlier tasks keep running
     * on their own.
     */
    private sendRemoconTask mSendRemoconTask;
    /**
     * Set just before each sendRPC and read in the reply callback for the timing log, so with
     * overlapping requests the logged time runs from the latest send.
     */
    private long mStartTime;
    private long mEndTime;
    /**
     * Paths of the unpacked capture images, replaced by a new empty list each time a capture
     * request succeeds; null until the first capture, which updateCaptureImage checks for.
     */
    private ArrayList<String> malCaptureImg;
    /**
     * Capture URL from the reply's addInfo, reused on every poll in getImageJsonLink.
     */
    private String mCaptureUrl;
    /**
     * Number of empty polls so far for the current capture; reset to 0 when a capture request
     * succeeds.
     */
    private int mnCaptureRetry;
    /**
     * Created in onCreate but started only when a capture request succeeds; stopped when the
     * capture ends and again in dismiss.
     */
    private Trace mTraceCapture;

    /**
     * Window settings are made here, before any content is set; a touch outside the panel cancels
     * the dialog.
     */
    public RemoconLteDialog(@NonNull Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(true);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remocon_lte);
        // Must exist before init_UI and registerReceiver, since the click listeners and
        // updateBtnState read it.
        mPrefManager = new PrefManager(mContext);

        // Finds every view and sets the listeners; updateBtnState in onAttachedToWindow works on
        // the views found here.
        init_UI();
        // Paired with unregisterReceiver in dismiss.
        registerReceiver();
        // Only created here; capture success in sendRemoconTask starts it.
        mTraceCapture = FirebasePerformance.getInstance().newTrace("remocon_capture_lte");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.d(TAG, "# [RemoconLteDialog] onStart");
    }

    /**
     * Draws the buttons from the stored prefs at once, then, in bbx state (0), asks the device for
     * its current state; that reply overwrites the prefs and its UPDATE_UI broadcast redraws the
     * buttons.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Logger.d(TAG, "# [RemoconLteDialog] onAttachedToWindow");
        updateBtnState();
        int bbxState = mPrefManager.getInt("PREF_KEY_BBX_STATE", 0); // bbx : 0  grd : 1
        // In the other state no state request is sent, so the panel shows what the prefs last
        // held.
        if(bbxState == 0)
            sendRemoconRPC("bbxrcStateReq", -1);
    }

    /**
     * Looks up every view and wires each button to sendRemoteController with an index and a value
     * worked out from the stored state.
     */
    private void init_UI() {
        mView = findViewById(R.id.empty_view);
        // Taps on the empty area close the dialog.
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        mibtnClose = (ImageButton)findViewById(R.id.btnClose);
        mibtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through this class's override, as the empty area and touches outside do.
                dismiss();
            }
        });

        mivLcdBtn = (ImageView)findViewById(R.id.ivLcd);
        mtvLcd = (TextView)findViewById(R.id.tvLcd);
        mivLedBtn = (ImageView)findViewById(R.id.ivLed);
        mtvLed = (TextView)findViewById(R.id.tvLed);
        mivMicBtn = (ImageView)findViewById(R.id.ivMic);
        mtvMic = (TextView)findViewById(R.id.tvMic);
        mivSpkBtn = (ImageView)findViewById(R.id.ivSpk);
        mtvSpk = (TextView)findViewById(R.id.tvSpk);
        mivRecBtn = (ImageView)findViewById(R.id.ivRec);
        mtvRec = (TextView)findViewById(R.id.tvRec);
        mivPowerBtn = (ImageView)findViewById(R.id.ivPower);
        mtvPower = (TextView)findViewById(R.id.tvPower);
        mivCaptureBtn = (ImageView)findViewById(R.id.ivCapture);
        mtvCapture = (TextView)findViewById(R.id.tvCapture);
        mivCaptureImg = (ImageView)findViewById(R.id.ivCaptureImg);

        String lang = Locale.getDefault().getLanguage();
        if(lang.equals("ko")) {

        }

        // Index 6 is the capture; the value 0 passed here is ignored, because case 6 always sends
        // -1.
        mivCaptureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseEventAPI.sendFirebaseLog("BTN_REMO_LTE_CAPTURE");

                sendRemoteController(6, 0);
            }
        });
        // Toggles the LCD: stored true sends 0, stored false sends 1. The pref changes only when
        // the RPC reply is a success, so a second tap before the reply sends the same value again.
        mivLcdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseEventAPI.sendFirebaseLog("BTN_REMO_LTE_LCD");

                boolean bState = mPrefManager.getBoolean("PREF_KEY_LCD_ON_OFF", false);
                int nValue;
                Logger.e(TAG, "### 1 : " + mPrefManager.getBoolean("PREF_KEY_LCD_ON_OFF", false));
                // Example: the pref is false, so nValue is 1; a success reply then stores true,
                // because 1 > 0.
                if (bState)
                    nValue = 0;
                else
                    nValue = 1;
                sendRemoteController(0, nValue);
            }
        });
        // Same toggle as the LCD button: stored true sends 0, otherwise 1 (index 1).
        mivLedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseEventAPI.sendFirebaseLog("BTN_REMO_LTE_LED");

                boolean bState = mPrefManager.getBoolean("PREF_KEY_LED_ON_OFF", false);
                int nValue;
                if (bState)
                    nValue = 0;
                else
                    nValue = 1;
                sendRemoteController(1, nValue);
            }
        });
        // The on-value is 3, not 1; for an LTE-only model sendRemoteController reduces it to 1,
        // and in both cases the success handler stores only value > 0.
        mivMicBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseEventAPI.sendFirebaseLog("BTN_REMO_LTE_MIC");

                boolean bState = mPrefManager.getBoolean("PREF_KEY_MIC_ON_OFF", false);
                int nValue;
                if (bState)
                    nValue = 0;
                else
                    nValue = 3;
                sendRemoteController(2, nValue);
            }
        });
        // Steps the ADAS speaker volume through a cycle: an LTE-only model goes 0, 1, 0; other
        // models go 0, 1, 2, 3, 4, 0.
        mivSpkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseEventAPI.sendFirebaseLog("BTN_REMO_LTE_ADAS");

                int nState = mPrefManager.getInt("PREF_KEY_ADAS_SPK_VOL", 0);
                int nValue;
                if(mPrefManager.isLteOnlyModel()) {
                    // LTE-only model has on/off only: 1 wraps to 0, and 0 goes to 1.
                    if (nState == 1)
                        nValue = 0;
                    else
                        nValue = nState + 1;
                }
                else {
                    // Example: a stored level of 4 sends 0, and a stored level of 2 sends 3.
                    if (nState == 4)
                        nValue = 0;
                    else
                        nValue = nState + 1;
                }

                sendRemoteController(3, nValue);
            }
        });
        // Record takes no value and keeps no pref; -1 is passed.
        mivRecBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseEventAPI.sendFirebaseLog("BTN_REMO_LTE_REC");

                sendRemoteController(4, -1);
            }
        });
        // Toggles power: stored true sends 0 (off request), stored false sends 1 (on request).
        mivPowerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseEventAPI.sendFirebaseLog("BTN_REMO_LTE_PWR");

                boolean bState = mPrefManager.getBoolean("PREF_KEY_POWER_ON_OFF", false);
                int nValue;
                if(bState)
                    nValue = 0;
                else
                    nValue = 1;
                sendRemoteController(7, nValue);
            }
        });
    }

    /**
     * Closes the dialog first, then the progress dialog, then stops listening for broadcasts. The
     * trace stop is wrapped so that a failure there cannot break dismissal.
     */
    @Override
    public void dismiss() {
        super.dismiss();

        dismissProgressDlg();
        unregisterReceiver();

        try {
            mTraceCapture.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the button index to an RPC method: 0 LCD, 1 LED, 2 MIC, 3 ADAS volume, 4 record, 6
     * capture, 7 power. Any other index, 5 included, does nothing and shows no progress dialog.
     */
    public void sendRemoteController(int index, int value) {
        int nIndex = index;
        int nValue = value;

        switch (nIndex) {
            case 0 :
            // LCD
            sendRemoconRPC("bbxrcLcd", nValue);
            break;
            case 1 :
            // LED
            sendRemoconRPC("bbxrcLed", nValue);
            break;
            case 2 :
            // MIC
            Logger.d(TAG, "# Model : " + mPrefManager.getString("model", ""));
            // LTE-only models take only 0 or 1: the button's 3 becomes 1, and 0 stays 0.
            if(mPrefManager.isLteOnlyModel()) {
                if(nValue >= 1)
                    nValue = 1;
                else
                    nValue = 0;
                sendRemoconRPC("bbxrcMic", (nValue));
            }
            else
                sendRemoconRPC("bbxrcMic", nValue);
            break;
            case 3 :
            // ADAS VOLUME
            sendRemoconRPC("bbxrcAdasVol", nValue);
            break;
            // Record always sends -1, whatever value is passed.
            case 4 :
            // REC
            sendRemoconRPC("bbxrcERec", -1);
            break;
            // Capture always sends -1; the image location comes back in the reply.
            case 6 :
            // CAPTURE
            sendRemoconRPC("bbxcapimgReq", -1);
            break;
            // Any positive value sends the on request with 300 in place of the tapped value; 0 or
            // less sends the off request, whose value sendRemoconTask replaces with -1 anyway.
            case 7 :
            // POWER
            if(value > 0)
                sendRemoconRPC("bbxpwronReq", 300);
            else
                sendRemoconRPC("bbxpwroffReq", value);
            break;
        }
    }

    /**
     * Shows the state-reading text for the state request and the sending text for every other
     * method, then runs the RPC in the background. The value travels as a string because the
     * task's parameters are Strings.
     */
    private void sendRemoconRPC(String strMethod, int nValue) {
        if(strMethod.equals("bbxrcStateReq"))
            showProgressDlg(mContext.getString(R.string.lte_server_get_state));
        else
            showProgressDlg(mContext.getString(R.string.lte_remocon_sending));

        // A new task for every call, since an AsyncTask instance can be executed only once.
        mSendRemoconTask = new sendRemoconTask();
        mSendRemoconTask.execute(strMethod, Integer.toString(nValue));
    }

    /**
     * Runs one RPC off the UI thread. Its outcome reaches the dialog only through local
     * broadcasts: the fail action, UPDATE_UI and, for captures, the later download broadcasts.
     */
    public class sendRemoconTask extends AsyncTask<String, Integer, String> {
        /**
         * One performance trace per task, started in doInBackground and stopped with success 0 or
         * 1 when the request ends.
         */
        Trace traceRpc = FirebasePerformance.getInstance().newTrace("rpc_remocon");

        @Override
        protected String doInBackground(String... params) {
            String method = params[0];
            // Parses the string made by sendRemoconRPC back to an int; for example "-1" gives -1.
            int value = Integer.parseInt(params[1]);
            int nRetry = 0;
            Logger.d(TAG, "RPC LOCK : " + HomeActivity.mbRpcLock);
            traceRpc.start();
            // The RPC waits while HomeActivity holds its RPC lock, checking every 100 ms. After
            // 101 sleeps (about 10 s) it gives up and returns "-1" without sending anything, and
            // a fail broadcast is sent.
            while (HomeActivity.mbRpcLock) {
                try {
                    // The loop gives up once nRetry has passed 100, with the metric set to 0 and a
                    // fail broadcast.
                    if (nRetry > 100) {
                        traceRpc.incrementMetric("success", 0);
                        traceRpc.stop();
                        Util.sendLoaclBroadcast(mContext, "ACTION_LTE_REMOCON_FAIL");
                        return "-1";
                    } else
                        nRetry++;
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                    traceRpc.incrementMetric("success", 0);
                    traceRpc.stop();
                }
            }

            // Reply handler shared by every method. A failure of any kind ends in the fail
            // broadcast, which closes the progress dialog and shows a retry toast.
            Callback cbRPC = new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Util.sendLoaclBroadcast(mContext, "ACTION_LTE_REMOCON_FAIL");
                    traceRpc.incrementMetric("success", 0);
                    traceRpc.stop();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A null body returns before the try, so no UPDATE_UI broadcast is sent in
                    // this case.
                    if (response.body() == null) {
                        Util.sendLoaclBroadcast(mContext, "ACTION_LTE_REMOCON_FAIL");
                        traceRpc.incrementMetric("success", 0);
                        traceRpc.stop();
                        return;
                    }

                    String strResult = response.body().string();

                    try {
                        JSONObject jsonObject = new JSONObject(strResult);
                        // getInt throws when "result" is missing, which sends control to the catch
                        // below as a failure.
                        int resultCode = jsonObject.getInt("result");
                        mEndTime = System.currentTimeMillis();
                        long nTime = mEndTime - mStartTime;
                        Logger.d(TAG, "#TIME#" + method + ": " + nTime + "ms");

                        // Only result code 2001 counts as success; any other code sends the fail
                        // broadcast and leaves the prefs unchanged.
                        if (resultCode != 2001) {
                            traceRpc.incrementMetric("success", 0);
                            traceRpc.stop();

                            Util.sendLoaclBroadcast(mContext, "ACTION_LTE_REMOCON_FAIL");
                        } else {
                            traceRpc.incrementMetric("success", 1);
                            traceRpc.stop();
                            // RPC success
                            switch (method) {
                                // Each toggle stores value > 0, so 1 or 3 stores true and 0 stores
                                // false; the UPDATE_UI broadcast from the finally block then
                                // redraws the button.
                                case "bbxrcLcd" :
                                    dismissProgressDlg();
                                    mPrefManager.setBoolean("PREF_KEY_LCD_ON_OFF", value > 0);
                                break;

                                case "bbxrcLed" :
                                    dismissProgressDlg();
                                    mPrefManager.setBoolean("PREF_KEY_LED_ON_OFF", value > 0);
                                break;

                                case "bbxrcMic" :
                                    dismissProgressDlg();
                                    mPrefManager.setBoolean("PREF_KEY_MIC_ON_OFF", value > 0);
                                break;

                                case "bbxrcAdasVol" :
                                    dismissProgressDlg();
                                    // Stores the raw level, so updateBtnState can choose the icon
                                    // for that step.
                                    mPrefManager.setInt("PREF_KEY_ADAS_SPK_VOL", value);
                                break;

                                case "bbxrcERec" :
                                    dismissProgressDlg();
                                break;

                                // Power state is stored from the method name alone, not from the
                                // value sent.
                                case "bbxpwronReq" :
                                    dismissProgressDlg();
                                    mPrefManager.setBoolean("PREF_KEY_POWER_ON_OFF", true);
                                break;

                                case "bbxpwroffReq" :
                                    dismissProgressDlg();
                                    mPrefManager.setBoolean("PREF_KEY_POWER_ON_OFF", false);
                                break;

                                // The progress dialog stays open here; it closes when the download
                                // broadcast or a fail broadcast arrives. The earlier capture's
                                // paths are dropped, the poll count is reset, the capture trace
                                // starts, and polling begins.
                                case "bbxcapimgReq" :
                                    malCaptureImg = new ArrayList<>();

                                    JSONObject jsonURL = jsonObject.getJSONObject("addInfo");
                                    mCaptureUrl = jsonURL.getString("url");
                                    mnCaptureRetry = 0;

                                    mTraceCapture.start();
                                    getImageJsonLink(FileManager.CAPTURE_IMG_PATH, mCaptureUrl);
                                break;
                                // Writes LCD, LED, MIC and ADAS volume from addInfo; power is not
                                // in this reply and keeps its stored value. A missing key throws
                                // and takes the failure path.
                                case "bbxrcStateReq" :
                                    dismissProgressDlg();

                                    JSONObject jsonState = jsonObject.getJSONObject("addInfo");
                                    int nLcd = jsonState.getInt("lcd");
                                    int nLed = jsonState.getInt("led");
                                    int nMic = jsonState.getInt("mic");
                                    int nAdasSpk = jsonState.getInt("adasSpk");

                                    mPrefManager.setBoolean("PREF_KEY_LCD_ON_OFF", nLcd > 0);
                                    Logger.e(TAG, "### 2-1 : " + mPrefManager.getBoolean("PREF_KEY_LCD_ON_OFF", false));
                                    mPrefManager.setBoolean("PREF_KEY_LED_ON_OFF", nLed > 0);
                                    mPrefManager.setBoolean("PREF_KEY_MIC_ON_OFF", nMic > 0);
                                    mPrefManager.setInt("PREF_KEY_ADAS_SPK_VOL", nAdasSpk);
                                    Logger.d(TAG, "[RPC_GET_RC_VAL] lcd : " + nLcd);
                                    Logger.d(TAG, "[RPC_GET_RC_VAL] led : " + nLed);
                                    Logger.d(TAG, "[RPC_GET_RC_VAL] mic : " + nMic);
                                    Logger.d(TAG, "[RPC_GET_RC_VAL] spk : " + nAdasSpk);
                                break;
                            }
                        }
                        Logger.d(TAG, "Body:" + strResult);
                    } catch (Exception e) {
                        e.printStackTrace();
                        traceRpc.incrementMetric("success", 0);
                        traceRpc.stop();

                        Util.sendLoaclBroadcast(mContext, "ACTION_LTE_REMOCON_FAIL");

                        mEndTime = System.currentTimeMillis();
                        long nTime = mEndTime - mStartTime;
                        Logger.d(TAG, "#TIME#TIMEOUT#" + method + ": " + nTime + "ms");

                    } finally {
                        // Sent after a success, a non-2001 code or a parse error, so the buttons
                        // always redraw from the prefs. For a capture it also runs
                        // updateCaptureImage against the new empty list, which returns at once.
                        Util.sendLoaclBroadcast(mContext, "com.solronix.finevu2.ACTION_UPDATE_UI");
                    }
                }
            };

            // Start of the time logged when the reply arrives.
            mStartTime = System.currentTimeMillis();
            // Only LCD, LED, MIC, ADAS volume and power-on send the real value; the capture,
            // power-off, state and record requests send -1. The capture request passes 60 where
            // the others pass 10.
            switch (method) {
                case "bbxcapimgReq":
                    RequestData.getInstance().sendRPC(method, -1, 60, 10, 10, cbRPC);
                break;
                case "bbxrcLcd":
                case "bbxrcLed":
                case "bbxrcMic":
                case "bbxrcAdasVol":
                case "bbxpwronReq":
                    RequestData.getInstance().sendRPC(method, value, 10, 10, 10, cbRPC);
                break;
                case "bbxpwroffReq":
                case "bbxrcStateReq":
                case "bbxrcERec":
                    RequestData.getInstance().sendRPC(method, -1, 10, 10, 10, cbRPC);
                break;
            }
            // The return value is not read in this class; results are reported through the
            // callback's broadcasts.
            return method;
        }
    }

    /**
     * Polls the capture URL until the server lists at least one image. Each empty reply sleeps 2 s
     * on the callback thread and calls this method again, so polls run one after another and never
     * overlap. The path parameter is only forwarded to downloadImageTar, and each re-poll passes
     * CAPTURE_IMG_PATH again.
     */
    private void getImageJsonLink(String path, String url) {
        Logger.d(TAG, "[getImageJsonLInk] path : " + path + ", url : " + url);
        RequestData.getInstance().getImageUrl_fixed(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Util.sendLoaclBroadcast(mContext, "ACTION_LTE_REMOCON_FAIL");

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A null body also ends the polling with the fail broadcast.
                if (response.body() == null) {
                    Util.sendLoaclBroadcast(mContext, "ACTION_LTE_REMOCON_FAIL");

                    Logger.e(TAG, "Body is null");
                    return;
                }

                String json = response.body().string();
                JSONArray arr = null;
                try {
                    // A body that is not a JSON array throws and goes to the catch, which fails
                    // the capture and stops its trace.
                    arr = new JSONArray(json);
                    Logger.d(TAG, "arr length : " + arr.length() + ", mnCaptureRetry : " + mnCaptureRetry);

                    // Updates the progress text on every poll through the receiver's progress
                    // case.
                    Util.sendLoaclBroadcast("com.solronix.finevu2.ACTION_UPDATE_PROGRESS", mContext, "이미지 업로드 확인 중 입니다.");

                    // mnCaptureRetry runs from 0 to 180 while re-polling, which gives 181 re-polls
                    // of 2 s each, about 6 minutes plus request time, before the capture fails.
                    if (arr.length() == 0) {
                        // 최대 6분 뒤에도 이미지 갯수가 조회가 되지 않으면 실패
                        if (mnCaptureRetry <= 180) {
                            mnCaptureRetry++;
                            Thread.sleep(2000);
                            getImageJsonLink(FileManager.CAPTURE_IMG_PATH, mCaptureUrl);
                        }
                        else {
                            mTraceCapture.incrementMetric("success", 0);
                            mTraceCapture.stop();
                            Util.sendLoaclBroadcast(mContext, "ACTION_LTE_REMOCON_FAIL");
                        }
                    } else {
                        // Changes the progress text to the download message before the download
                        // starts.
                        Util.sendLoaclBroadcast("com.solronix.finevu2.ACTION_UPDATE_PROGRESS", mContext, "이미지를 다운로드 받는 중 입니다.");

                        // Only the first entry is used; its link is a path joined to
                        // RequestData.URL_BASE, and its name becomes the saved tar's name.
                        JSONObject arrObject = arr.getJSONObject(0);
                        String strLink = arrObject.getString("link");
                        String strName = arrObject.getString("name");
                        String imgUrl = RequestData.URL_BASE + strLink;
                        Logger.d(TAG, "capture imgUrl : " + imgUrl);

                        // An empty link starts no download and sends no broadcast.
                        if(strLink.length() > 0) {
                            downloadImageTar(path, strName, imgUrl);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Util.sendLoaclBroadcast(mContext, "ACTION_LTE_REMOCON_FAIL");
                    mTraceCapture.incrementMetric("success", 0);
                    mTraceCapture.stop();
                }
            }
        });
    }

    /**
     * Downloads the capture tar, saves it, unpacks it and records every unpacked file in
     * malCaptureImg, then broadcasts that the download is done. The saved tar is deleted at the
     * end in every case.
     */
    private void downloadImageTar(final String downPath, final String imgName, String urlPath) {
        Logger.d(TAG, "# [downloadImageTar] Downloading : " + urlPath);
        RequestData.getInstance().enqueue(urlPath, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.d(TAG, "# [downloadImageTar] Download fail : " + urlPath);
                Util.sendLoaclBroadcast("com.solronix.finevu2.ACTION_UPDATE_PROGRESS", mContext, "이미지 다운로드 실패");
                Util.sendLoaclBroadcast(mContext, "ACTION_LTE_REMOCON_FAIL");
                mTraceCapture.incrementMetric("success", 0);
                mTraceCapture.stop();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Logger.d(TAG, "# [downloadImageTar] onResponse");
                Util.sendLoaclBroadcast("com.solronix.finevu2.ACTION_UPDATE_PROGRESS", mContext, "이미지를 저장 중 입니다.");

                InputStream is = null;
                // When the body is null, is stays null and is handed to saveTar as it is.
                if (response.body() != null) {
                    is = response.body().byteStream();
                }
                else {
                    Logger.e(TAG, "# [downloadImageTar] response body is null");
                }

                String tarFilePathName = null;
                // Also used by the finally block below to delete the tar.
                FileManager fileUtil = new FileManager(mContext);

                // Assigned outside the try, so the finally block can delete whatever path saveTar
                // returned.
                tarFilePathName = fileUtil.saveTar(FileManager.CAPTURE_IMG_PATH, imgName, is);
                try {
                    String tarUnpackPath;
                    // On Android 10 and later the tar unpacks into the app's files directory and
                    // each file is then moved into Pictures; on older versions it unpacks straight
                    // into CAPTURE_IMG_PATH and each file is media-scanned.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Android 10(Q) 이상에서는 내부 경로에 압축해제 후 해당 파일을 이동하도록 함
                        tarUnpackPath = mContext.getFilesDir().getCanonicalPath() +"/" + Environment.DIRECTORY_DOWNLOADS;
                    }
                    else {
                        tarUnpackPath = FileManager.CAPTURE_IMG_PATH;
                    }

                    // Holds only the last file's move result; a nonzero value is shown as a save
                    // failure.
                    int nRet = 0;
                    Logger.d(TAG, "# [downloadImageTar] " + "tarFilePathName : " + tarFilePathName + ", tarUnpackPath : " + tarUnpackPath);
                    // Returns the unpacked entry names; a null result skips the loop but still
                    // sends the download broadcast below.
                    ArrayList<String> alTarList = TarUtils.decompress(tarFilePathName, new File(tarUnpackPath));

                    // Each name is recorded, then moved on Android 10 and later or media-scanned
                    // on older versions.
                    if(alTarList != null) {
                        for(int i=0; i<alTarList.size(); i++) {
                            Logger.d(TAG, "# [downloadImageTar] " + alTarList.get(i));
                            // The path is recorded under CAPTURE_IMG_PATH even on Android 10 and
                            // later; there updateCaptureImage uses only the part after the last
                            // "/" to look the image up.
                            malCaptureImg.add(FileManager.CAPTURE_IMG_PATH + "/" + alTarList.get(i));

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // The file is moved into a "Capture" folder under Pictures; the
                                // result is kept in nRet.
                                nRet = fileUtil.moveFileToPictuesFolder("Capture", tarUnpackPath + "/" + alTarList.get(i));
                            }
                            else {
                                try {
                                    // A scan failure is only logged; the remaining files are still
                                    // handled.
                                    MediaScanner ms = MediaScanner.newInstance(mContext);
                                    ms.mediaScanning(FileManager.CAPTURE_IMG_PATH + "/" + alTarList.get(i));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Counts as a success whenever the list is non-null, even if a move
                        // returned a failure.
                        mTraceCapture.incrementMetric("success", 1);

                        // The 500 ms pause keeps the failure text on screen before the download
                        // broadcast closes the progress dialog.
                        if(nRet > 0) {
                            Logger.e(TAG, "Image save fail : " + nRet);
                            Util.sendLoaclBroadcast("com.solronix.finevu2.ACTION_UPDATE_PROGRESS", mContext, "이미지 저장 실패 : " + nRet);
                            Thread.sleep(500);
                        }
                    }
                    Logger.d(TAG, "send BR_LTE_CAPTURE_DOWNLOADED");
                    // The receiver closes the progress dialog, shows the done toast and redraws
                    // the thumbnail from malCaptureImg.
                    Util.sendLoaclBroadcast(mContext, "BR_LTE_CAPTURE_DOWNLOADED");
                    Logger.d(TAG, "send com.solronix.finevu2.bt_read");
                    // Sent with the value 1 through the same local broadcast helper.
                    Util.sendLoaclBroadcast("com.solronix.finevu2.bt_read", mContext, 1);

                } catch (Exception e) {
                    Logger.e(TAG, e.toString());
                    Util.sendLoaclBroadcast(mContext, "ACTION_LTE_REMOCON_FAIL");
                    mTraceCapture.incrementMetric("success", 0);
                } finally {
                    // The saved tar is removed whether unpacking worked or not; a null or empty
                    // path is only logged.
                    if (tarFilePathName != null && tarFilePathName.length() > 0) {
                        File fileT = new File(tarFilePathName);
                        fileUtil.deleteFile(fileT);
                    }
                    else {
                        if(tarFilePathName == null) {
                            Logger.e(TAG, "tarFilePath is null");
                        }
                        else {
                            Logger.e(TAG, "tarFilePath length : " + tarFilePathName.length());
                        }
                    }
                    // Ends the capture trace on both the success and the failure path.
                    mTraceCapture.stop();
                }
            }
        });
    }

    /**
     * Shows the first capture image as a 228 x 228 thumbnail with rounded corners and stores its
     * path in the PARKING_IMG_NAME pref. It handles one image, or two with the "_F" image moved
     * first; any other count returns without changing the view.
     */
    private void updateCaptureImage() {
        if(malCaptureImg == null) {
            Logger.e(TAG, "updateCaptureImage malCaptureImg is null");
            return;
        }
        Logger.d(TAG, "updateCaptureImage size : " + malCaptureImg.size());
        // Logs each path on its own line.
        for(int i=0; i<malCaptureImg.size(); i++) {
            Logger.d(TAG, "updateCaptureImage size : " + malCaptureImg.get(i));
        }
        try {
            // Zero images, which is the case while a capture is still downloading, falls to the
            // else branch and returns.
            int nCount = malCaptureImg.size();
            if (nCount == 1) {
                Logger.d(TAG, "updateCaptureImage A-1");
                // A single image is shown only if its name contains "_F"; otherwise nothing
                // changes, but the click listener below is still set.
                if (malCaptureImg.get(0).contains("_F")) {
                    Logger.d(TAG, "updateCaptureImage A-2");
                    Logger.d(TAG, "[updateCaputreImage] " + malCaptureImg.get(0));
                    mivCaptureImg.setVisibility(View.VISIBLE);

                    Bitmap captureImg = null;
                    // On Android 10 and later the file was moved into Pictures, so it is opened
                    // through a content URI found by its file name; older versions decode the
                    // stored path directly.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Logger.d(TAG, "updateCaptureImage A-3");
                        // Example: ".../a_F.jpg" gives "a_F.jpg" for the MediaStore lookup.
                        String uriFileName = malCaptureImg.get(0).substring(malCaptureImg.get(0).lastIndexOf("/") + 1);
                        Uri imageUri = FileManager.getImagesUri(mContext, uriFileName);
                        Bitmap bitmap;
                        try (InputStream in = mContext.getContentResolver().openInputStream(imageUri)) {
                            bitmap = BitmapFactory.decodeStream(in);
                        }
                        // Scales to 228 x 228 without keeping the aspect ratio; a failed decode
                        // leaves bitmap null and throws here, and the catch below logs it.
                        captureImg = Bitmap.createScaledBitmap(bitmap, 228, 228, true);
                        Logger.d(TAG, "# [updateCaptureImage] uriFileName : " + uriFileName);
                    }
                    else {
                        Logger.d(TAG, "updateCaptureImage A-4");
                        // Decodes straight from the unpacked file path on versions before Android
                        // 10.
                        captureImg = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(malCaptureImg.get(0)), 228, 228, true);
                    }

                    if (captureImg != null) {
                        Logger.d(TAG, "updateCaptureImage captureImg size : " + captureImg.getByteCount());
                    } else {
                        Logger.e(TAG, "updateCaptureImage captureImg is null");
                    }

                    // Rounded drawable with a 40 px corner radius around the scaled bitmap.
                    RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), captureImg);
                    roundedBitmapDrawable.setCornerRadius(40.0f);
                    mivCaptureImg.setImageDrawable(roundedBitmapDrawable);
                    // Stores the full path of the image being shown.
                    mPrefManager.setString("PREF_KEY_PARKING_IMG_NAME", malCaptureImg.get(0));
                }
            } else if (nCount == 2) {
                Logger.d(TAG, "updateCaptureImage B-1");

                // Example: [x_R, x_F] is rebuilt as [x_F, x_R], so the thumbnail and the slide
                // list start with the "_F" image.
                String filePath1 = malCaptureImg.get(0);
                String filePath2 = malCaptureImg.get(1);
                Logger.d(TAG, "updateCaptureImage filePath1 : " + filePath1);
                Logger.d(TAG, "updateCaptureImage filePath2 : " + filePath2);
                // Rebuilding the list changes the order SlidingImageActivity later receives.
                if (filePath2.contains("_F")) {
                    Logger.d(TAG, "updateCaptureImage B-2");
                    malCaptureImg = new ArrayList<>();
                    malCaptureImg.add(filePath2);
                    malCaptureImg.add(filePath1);
                    // Stores the "_F" path, which is now the first entry.
                    mPrefManager.setString("PREF_KEY_PARKING_IMG_NAME", filePath2);
                }
                else {
                    Logger.d(TAG, "updateCaptureImage B-2");
                    // Without an "_F" in the second name the order is kept and the first path is
                    // stored.
                    mPrefManager.setString("PREF_KEY_PARKING_IMG_NAME", filePath1);
                }
                mivCaptureImg.setVisibility(View.VISIBLE);

                Bitmap captureImg = null;
                // Same decode as the one-image case, here on the reordered first entry.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Logger.d(TAG, "updateCaptureImage B-3");
                    String uriFileName = malCaptureImg.get(0).substring(malCaptureImg.get(0).lastIndexOf("/") + 1);
                    Uri imageUri = FileManager.getImagesUri(mContext, uriFileName);
                    Bitmap bitmap;
                    try (InputStream in = mContext.getContentResolver().openInputStream(imageUri)) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                    captureImg = Bitmap.createScaledBitmap(bitmap, 228, 228, true);
                    Logger.d(TAG, "# [updateCaptureImage] uriFileName : " + uriFileName);
                }
                else {
                    Logger.d(TAG, "updateCaptureImage B-4");
                    captureImg = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(malCaptureImg.get(0)), 228, 228, true);
                }

                if (captureImg != null) {
                    Logger.d(TAG, "updateCaptureImage captureImg size : " + captureImg.getByteCount());
                } else {
                    Logger.e(TAG, "updateCaptureImage captureImg is null");
                }

                // Same rounding as the one-image case.
                RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), captureImg);
                roundedBitmapDrawable.setCornerRadius(40.0f);
                Logger.d(TAG, "updateCaptureImage setImageDrawable");
                mivCaptureImg.setImageDrawable(roundedBitmapDrawable);
            }
            else {
                Logger.d(TAG, "updateCaptureImage C-1");
                return;
            }

            // The listener reads malCaptureImg when tapped, so it opens the newest list even after
            // later captures.
            mivCaptureImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens SlidingImageActivity with every capture path under the "path" extra.
                    Intent i = new Intent(mContext, SlidingImageActivity.class);
                    i.putStringArrayListExtra("path", malCaptureImg);
                    mContext.startActivity(i);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, e.toString());
        }
    }

    /**
     * Receives the local broadcasts from the RPC and capture callbacks; LocalBroadcastManager
     * delivers them on the main thread, so the view updates here run on the UI thread.
     */
    private BroadcastReceiver lteCmdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents with no action are ignored.
            String strAction = intent.getAction();
            if (strAction == null) {
                return;
            }
            Logger.d(TAG, "# [lteCmdReceiver] " + strAction);
            switch (strAction) {
                // Sent after every RPC reply that has a body; refreshes the buttons from the prefs
                // and the thumbnail from malCaptureImg.
                case "com.solronix.finevu2.ACTION_UPDATE_UI":
                    updateBtnState();
                    updateCaptureImage();
                break;
                // Final step of a capture: shows the done toast, closes the progress dialog and
                // shows the new thumbnail.
                case "BR_LTE_CAPTURE_DOWNLOADED":
                    Toast.makeText(mContext, mContext.getString(R.string.done), Toast.LENGTH_SHORT).show();
                    dismissProgressDlg();
                    updateCaptureImage();
                break;
                // Any failure path ends the same way: the progress dialog closes and a retry toast
                // is shown.
                case "ACTION_LTE_REMOCON_FAIL":
                    dismissProgressDlg();
                    Toast.makeText(mContext, mContext.getString(R.string.try_again), Toast.LENGTH_SHORT).show();
                break;
                case "com.solronix.finevu2.ACTION_UPDATE_PROGRESS":
                    // The text travels in the "string" extra; null or empty text, or having no
                    // progress dialog open, changes nothing.
                    String strMsg = intent.getStringExtra("string");
                    if(strMsg != null && strMsg.length() > 0) {
                        if (progDlg != null)
                            progDlg.setMessage(strMsg);
                    }
                break;
            }
        }
    };

    private void registerReceiver() {
        // The four actions must match the action strings sent by the callbacks above, or their
        // broadcasts are never received.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solronix.finevu2.ACTION_UPDATE_UI");
        filter.addAction("BR_LTE_CAPTURE_DOWNLOADED");
        filter.addAction("ACTION_LTE_REMOCON_FAIL");
        filter.addAction("com.solronix.finevu2.ACTION_UPDATE_PROGRESS");

        // Registered with the local manager, so only broadcasts sent inside this app reach the
        // receiver.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(lteCmdReceiver, filter);
    }

    /**
     * Exceptions from unregistering are logged, so dismiss can finish even if the receiver is not
     * registered.
     */
    private void unregisterReceiver() {
        try {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(lteCmdReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enables one set of buttons for each state and picks every icon from the stored prefs. In bbx
     * state (0) LCD, LED, MIC, speaker and record are active and power, capture and the thumbnail
     * are disabled; any other value reverses this.
     */
    private void updateBtnState() {
        int bbxState = mPrefManager.getInt("PREF_KEY_BBX_STATE", 0); // bbx : 0  grd : 1

        // Active buttons get dark label text (#525252) and disabled ones grey text (#aaaaaa).
        if(bbxState == 0) { // bbx
            mivLcdBtn.setEnabled(true);
            mtvLcd.setTextColor(Color.parseColor("#525252"));
            mivLedBtn.setEnabled(true);
            mtvLed.setTextColor(Color.parseColor("#525252"));
            mivMicBtn.setEnabled(true);
            mtvMic.setTextColor(Color.parseColor("#525252"));
            mivSpkBtn.setEnabled(true);
            mtvSpk.setTextColor(Color.parseColor("#525252"));
            mivRecBtn.setEnabled(true);
            mtvRec.setTextColor(Color.parseColor("#525252"));
            // Power and capture are disabled in bbx state.
            mivPowerBtn.setEnabled(false);
            mtvPower.setTextColor(Color.parseColor("#aaaaaa"));
            mivCaptureBtn.setEnabled(false);
            mtvCapture.setTextColor(Color.parseColor("#aaaaaa"));

            mivCaptureImg.setEnabled(false);
        }
        else {  // grd
            // The thumbnail can be tapped only outside bbx state.
            mivCaptureImg.setEnabled(true);

            mtvLcd.setTextColor(Color.parseColor("#aaaaaa"));
            mivLcdBtn.setEnabled(false);
            mtvLed.setTextColor(Color.parseColor("#aaaaaa"));
            mivLedBtn.setEnabled(false);
            mivMicBtn.setEnabled(false);
            mtvMic.setTextColor(Color.parseColor("#aaaaaa"));
            mivSpkBtn.setEnabled(false);
            mtvSpk.setTextColor(Color.parseColor("#aaaaaa"));
            mivRecBtn.setEnabled(false);
            mtvRec.setTextColor(Color.parseColor("#aaaaaa"));
            mivPowerBtn.setEnabled(true);
            mtvPower.setTextColor(Color.parseColor("#525252"));
            mivCaptureBtn.setEnabled(true);
            mtvCapture.setTextColor(Color.parseColor("#525252"));
        }
        // LCD
        if (mPrefManager.getBoolean("PREF_KEY_LCD_ON_OFF", false)) {
            // Outside bbx state these buttons always show the dimmed off icon, whatever the stored
            // value.
            if(bbxState == 0)
                mivLcdBtn.setBackgroundResource(R.drawable.btn_lcd_on);
            else
                mivLcdBtn.setBackgroundResource(R.drawable.btn_lcd_off_dim);
        }
        else {
            if(bbxState == 0)
                mivLcdBtn.setBackgroundResource(R.drawable.btn_lcd_off);
            else
                mivLcdBtn.setBackgroundResource(R.drawable.btn_lcd_off_dim);
        }
        // LED
        if (mPrefManager.getBoolean("PREF_KEY_LED_ON_OFF", false)) {
            if(bbxState == 0)
                mivLedBtn.setBackgroundResource(R.drawable.btn_led_on);
            else
                mivLedBtn.setBackgroundResource(R.drawable.btn_led_off_dim);
        }
        else {
            if(bbxState == 0)
                mivLedBtn.setBackgroundResource(R.drawable.btn_led_off);
            else
                mivLedBtn.setBackgroundResource(R.drawable.btn_led_off_dim);
        }
        // MIC
        if (mPrefManager.getBoolean("PREF_KEY_MIC_ON_OFF", false)) {
            if(bbxState == 0)
                mivMicBtn.setBackgroundResource(R.drawable.btn_mic_on);
            else
                mivMicBtn.setBackgroundResource(R.drawable.btn_mic_off_dim);
        }
        else {
            if(bbxState == 0)
                mivMicBtn.setBackgroundResource(R.drawable.btn_mic_off);
            else
                mivMicBtn.setBackgroundResource(R.drawable.btn_mic_off_dim);
        }
        // ADAS VOLUME
        int nVol = mPrefManager.getInt("PREF_KEY_ADAS_SPK_VOL", 0);
        // LTE-only models use on/off icons for 0 and 1; other models use one icon per step from 0
        // to 4. A level outside 0 to 4 leaves the current background unchanged.
        if(nVol == 0) {
            if(mPrefManager.isLteOnlyModel()) {
                if (bbxState == 0)
                    mivSpkBtn.setBackgroundResource(R.drawable.btn_volume_off_n); // ON/OFF
                else
                    mivSpkBtn.setBackgroundResource(R.drawable.btn_volume_off_n_dim);
            }
            else {
                if (bbxState == 0)
                    mivSpkBtn.setBackgroundResource(R.drawable.btn_remocon_vol_0); // 0 ~ 4 step
                else
                    mivSpkBtn.setBackgroundResource(R.drawable.btn_volume_off_n_dim);
            }
        }
        else if(nVol == 1) {
            if(mPrefManager.isLteOnlyModel()) {
                if (bbxState == 0)
                    mivSpkBtn.setBackgroundResource(R.drawable.btn_volume_on_n);
                else
                    mivSpkBtn.setBackgroundResource(R.drawable.btn_volume_off_n_dim);
            }
            else {
                if (bbxState == 0)
                    mivSpkBtn.setBackgroundResource(R.drawable.btn_remocon_vol_1);
                else
                    mivSpkBtn.setBackgroundResource(R.drawable.btn_volume_off_n_dim);
            }
        }
        else if(nVol == 2) {
            // Levels 2 to 4 occur only on models that are not LTE-only, given the step cycle in
            // the click handler.
            if (bbxState == 0)
                mivSpkBtn.setBackgroundResource(R.drawable.btn_remocon_vol_2);
            else
                mivSpkBtn.setBackgroundResource(R.drawable.btn_volume_off_n_dim);
        }
        else if(nVol == 3) {
            if (bbxState == 0)
                mivSpkBtn.setBackgroundResource(R.drawable.btn_remocon_vol_3);
            else
                mivSpkBtn.setBackgroundResource(R.drawable.btn_volume_off_n_dim);
        }
        else if(nVol == 4) {
            if (bbxState == 0)
                mivSpkBtn.setBackgroundResource(R.drawable.btn_remocon_vol_4);
            else
                mivSpkBtn.setBackgroundResource(R.drawable.btn_volume_off_n_dim);
        }
        // REC
        if(bbxState == 0)
            mivRecBtn.setBackgroundResource(R.drawable.btn_rec);
        else
            mivRecBtn.setBackgroundResource(R.drawable.btn_rec_n_dim);
        // POWER
        if (mPrefManager.getBoolean("PREF_KEY_POWER_ON_OFF", false)) {
            // Power is drawn with the dimmed icon in bbx state whether it is on or off; otherwise
            // the on or off icon follows the stored power pref.
            if(bbxState == 0)
                mivPowerBtn.setBackgroundResource(R.drawable.btn_power_off_dim);
            else
                mivPowerBtn.setBackgroundResource(R.drawable.btn_power_on);
        }
        else {
            if(bbxState == 0)
                mivPowerBtn.setBackgroundResource(R.drawable.btn_power_off_dim);
            else
                mivPowerBtn.setBackgroundResource(R.drawable.btn_power_off);
        }
        // CAPTURE
        if(bbxState == 0)
            mivCaptureBtn.setBackgroundResource(R.drawable.btn_capture_n_dim);
        else
            mivCaptureBtn.setBackgroundResource(R.drawable.btn_capture);
    }

    /**
     * Closes any earlier progress dialog first, so only one is ever open. The new one cannot be
     * cancelled by the user and closes only through dismissProgressDlg.
     */
    private void showProgressDlg(String strMsg) {
        dismissProgressDlg();
        progDlg = new ProgressDialog(mContext,  R.style.myDialog);
        progDlg.setMessage(strMsg);
        progDlg.setCancelable(false);
        progDlg.show();
    }

    /**
     * True whenever a progress dialog object is held, since dismissProgressDlg sets progDlg back
     * to null.
     */
    private boolean isProgressDlgShowing() {
        return progDlg != null;
    }

    /**
     * Safe to call more than once, because progDlg is cleared after dismissal; an
     * IllegalArgumentException from dismissing a dialog whose window is already gone is only
     * logged.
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
}
