package com.solronix.finevu2.ui;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solronix.finevu2.FinevuApp;
import com.solronix.finevu2.R;
import com.solronix.finevu2.fineServer.RequestData;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.PrefManager;
import com.solronix.finevu2.util.Util;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import org.json.JSONObject;

/**
 * Shows vehicle state fetched two ways. One is a background loop calling sendGetState; the other
 * is an RPC chain that retries every 3 seconds until the device answers with a usable state.
 */
public class HomeActivity extends AppCompatActivity {
    private static final String TAG = HomeActivity.class.getSimpleName();
    private TextView mbtnSettingVolt;
     private boolean mbIsBackground = false;
    protected PrefManager prefManager;
    private AnimationDrawable mConnectingAnimation;
    private boolean mbLteVerChk = false;
    /**
     * Static flags are shared across instances. mbStateRequesting marks a getState request in
     * flight, and mbStateChecking keeps the polling loop alive.
     */
    private static boolean mbStateRequesting = false;
    private static boolean mbStateChecking = false;
    /**
     * Set while an RPC chain is running and cleared before each retry or at the end. Clearing it
     * lets getCurStateRPC start again.
     */
    public static boolean mbRpcLock = false;


    /*******************************************************************************************
     * 차량 상태 조회
     ********************************************************************************************/
    // 차량 상태 조회 반복 시작
    private void startGetStateThread() {
        // Only one polling loop is meant to run. The loop sets mbStateChecking itself and runs
        // until it is cleared.
        if (mbStateChecking) {
            Logger.e(TAG, "# [startGetStateThread] mbStateChecking");
            return;
        }
        Thread thread = new Thread() {
            public void run() {
                // The flag is static, so it is shared by every HomeActivity instance.
                mbStateChecking = true;
                while (mbStateChecking) {
                    try {
                        // In the background no request is sent. The loop keeps waking every 5
                        // seconds until the flag is cleared.
                        if (mbIsBackground) {
                            Logger.e(TAG, "# [startGetStateThread] Background mode");
                            Sleep(5000);
                            continue;
                        } else if (mbStateRequesting) {
                            int state = prefManager.getInt("PREF_KEY_BBX_STATE", 0);

                            Sleep(3000);
                            Logger.e(TAG, "# [startGetStateThread] mbStateRequesting : " + state);
                            continue;
                        }

                        // Set before sending, so later loop passes wait instead of stacking
                        // requests. It is cleared on every way the request can end: onFailure, the
                        // finally in onResponse, and both catches.
                        mbStateRequesting = true;
                        try {
                            Logger.d(TAG, "# [startGetStateThread] Request sendGetState");
                            int state = prefManager.getInt("PREF_KEY_BBX_STATE", 0);

                            // 현재 상태 조회
                            RequestData.getInstance().sendGetState(state, new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Log.e(TAG, "[GetStateThread] state request - onFailure : " + e);
                                    mbStateRequesting = false;
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    try {
                                        // These defaults are what gets stored when the response
                                        // lacks state or vlt. A reply without them overwrites the
                                        // previous values with 0 and "".
                                        int state = 0;
                                        String volt = "";

                                        if (response.body() == null) {
                                            Logger.e(TAG, "[GetStateThread] onResponse : empty body");
                                        }

                                        String body = response.body().string();
                                        final JSONObject resJsonObject = new JSONObject(body);
                                        // On a 401 status the token is refreshed and nothing is
                                        // stored. The finally still clears mbStateRequesting, so
                                        // the next loop pass sends a new request.
                                        if (resJsonObject.getInt("status") == 401) {
                                            Logger.e(TAG, "SNS Access Token 갱신 필요");
                                            snsTokenRefresh();
                                            return;
                                        }

                                        // 상태 값 있을경우
                                        if (resJsonObject.has("state")) {
                                            state = resJsonObject.getInt("state");
                                        }
                                        // 전압 값 있을경우
                                        if (resJsonObject.has("vlt")) {
                                            volt = resJsonObject.getString("vlt");
                                        }

                                        // Store first, then broadcast, so UI receivers read the
                                        // new values from prefs.
                                        prefManager.setInt("PREF_KEY_BBX_STATE", state);
                                        prefManager.setString("PREF_KEY_BBX_VOLT", volt);
                                        Logger.e(TAG, "# [startGetStateThread] Current state : " + state);
                                        // Tells the UI to refresh from the stored state and
                                        // voltage.
                                        Util.sendLoaclBroadcast(getApplicationContext(), "com.solronix.finevu2.ACTION_UPDATE_UI");

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        mbStateRequesting = false;
                                    }
                                }
                            });
                        } catch (Exception e) {
                            // Send failure: clear the in-flight flag and back off 3 seconds before
                            // the next pass.
                            mbStateRequesting = false;
                            Sleep(3000);
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        mbStateRequesting = false;
                        Sleep(3000);
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Interrupts are swallowed here, so an interrupt only cuts the current wait short. The loop
     * keeps running.
     */
    private void Sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*******************************************************************************************
     * RPC
     ********************************************************************************************/
    private TextView mtvCurState;
    private LinearLayout mlayoutStatus;
    private TextView mtvConnectionState;
    private ImageView mivStatusIcon;
    private int RPC_STATE;


    /**
     * CLEAR_TOP with SINGLE_TOP reuses a LoginActivity already on the stack and drops the
     * activities above it. The result comes back with request code 1000.
     */
    private void moveToLoginActivity() {
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("IntroActivity.login", false);
        this.startActivityForResult(intent, 1000);
    }

    private void getCurStateRPC() {
        // Nothing is sent unless the server login has succeeded, and no retry is scheduled in that
        // case.
        if(!FinevuApp.mbServerLogin) {
            Logger.e(TAG, "[getCurState] Fine server logout");
            return;
        }
        if(mbRpcLock)
        {
            Logger.e(TAG, "[getCurState] RPC Thread is already running");
            return;
        }

        Thread thread = new Thread() {
            public void run() {
                // The lock is taken on the worker thread that sends the request.
                mbRpcLock=true;
                Logger.d(TAG, "# [getCurStateRPC] 내차 상태 조회 RPC 전송");
                RequestData.getInstance().sendRPC("bbxStateReq", -1, 7, 10, 10, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        FinevuApp.mbModemConnected=false;
                        Util.sendLoaclBroadcast(getApplicationContext(), "com.solronix.finevu2.modem_disconnected");
                        try {
                            Logger.e(TAG, "# [getCurStateRPC] 내차 상태 조회 RPC - onFailure");
                            // Failure path: show the failed state, wait 3 seconds on this callback
                            // thread, then clear the lock before calling again. The guard at the
                            // top of getCurStateRPC would reject the retry if the lock were still
                            // set.
                            setRPC_StateUI(2);
                            Thread.sleep(3000);
                            mbRpcLock=false;
                            getCurStateRPC();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            dismissProgressDlg();
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.body() == null) {
                            Logger.e(TAG, "# [getCurStateRPC] 내차 상태 조회 RPC - empty body");

                            try {
                                FinevuApp.mbModemConnected=false;
                                Util.sendLoaclBroadcast(getApplicationContext(), "com.solronix.finevu2.modem_disconnected");
                                Thread.sleep(3000);
                                mbRpcLock=false;
                                getCurStateRPC();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                dismissProgressDlg();
                            }
                            return;
                        }

                        String body = response.body().string();
                        try {
                            JSONObject resJsonObject = new JSONObject(body);
                            int result = resJsonObject.getInt("result");

                            if(result==2001) {
                                Logger.d(TAG, "# [getCurStateRPC] RPC_CONNECTED");
                                FinevuApp.mbModemConnected=true;
                                Util.sendLoaclBroadcast(getApplicationContext(), "com.solronix.finevu2.modem_connected");

                                // addInfo, state and volt are required. If any is missing, a
                                // JSONException goes to the catch below, which stores -1.
                                JSONObject addInfoObject = resJsonObject.getJSONObject("addInfo");
                                final int state=addInfoObject.getInt("state");
                                String volt=addInfoObject.getString("volt");

                                // cuv has its own try, so a missing or non-integer value only
                                // skips the voltage label. State and voltage are still stored
                                // below.
                                try {
                                    final int cutVolt=addInfoObject.getInt("cuv");

                                    // The cuv-to-label mapping depends on the model. LTE-only:
                                    // 0..3 map to voltage_2..5, 4 maps to voltage_1 (voltage_1_1
                                    // for the named model), and 5..9 map to voltage_6..10.
                                    // Otherwise: 0 maps to voltage_1 or voltage_1_1, and 1..5 map
                                    // to voltage_2..6. Any other value leaves the label text
                                    // unchanged.
                                    if(prefManager.isLteOnlyModel()){
                                        // Views must be changed on the UI thread, so the label
                                        // update is posted there.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                switch(cutVolt){
                                                    case 0:
                                                        mbtnSettingVolt.setText(getString(R.string.bbx_rec_voltage_2));
                                                        break;
                                                    case 1:
                                                        mbtnSettingVolt.setText(getString(R.string.bbx_rec_voltage_3));
                                                        break;
                                                    case 2:
                                                        mbtnSettingVolt.setText(getString(R.string.bbx_rec_voltage_4));
                                                        break;
                                                    case 3:
                                                        mbtnSettingVolt.setText(getString(R.string.bbx_rec_voltage_5));
                                                        break;
                                                    case 4:
                                                        if(prefManager.getString("model","").equals("LX7000PWR")){
                                                            mbtnSettingVolt.setText(getString(R.string.bbx_rec_voltage_1_1));
                                                        }else {
                                                            mbtnSettingVolt.setText(getString(R.string.bbx_rec_voltage_1));
                                                        }
                                                        break;
                                                    case 5:
                                                        mbtnSettingVolt.setText(getString(R.string.bbx_rec_voltage_6));
                                                        break;
                                                    case 6:
                                                        mbtnSettingVolt.setText(getString(R.string.bbx_rec_voltage_7));
                                                        break;
                                                    case 7:
                                                        mbtnSettingVolt.setText(getString(R.string.bbx_rec_voltage_8));
                                                        break;
                                                    case 8:
                                                        mbtnSettingVolt.setText(getString(R.string.bbx_rec_voltage_9));
                                                        break;
                                                    case 9:
                                                        mbtnSettingVolt.setText(getString(R.string.bbx_rec_voltage_10));
                                                        break;
                                                }
                                            }
                                        });

                                    }else{
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                switch(cutVolt){
                                                    case 0:
                                                        if(prefManager.getString("model","").equals("LX7000PWR")){
                                                            mbtnSettingVolt.setText(getString(R.string.bbx_rec_voltage_1_1));
                                                        }else {
                                                            mbtnSettingVolt.setText(getString(R.string.bbx_rec_voltage_1));
                                                        }
                                                        break;
                                                    case 1:
                                                        mbtnSettingVolt.setText(getString(R.string.bbx_rec_voltage_2));
                                                        break;
                                                    case 2:
                                                        mbtnSettingVolt.setText(getString(R.string.bbx_rec_voltage_3));
                                                        break;
                                                    case 3:
                                                        mbtnSettingVolt.setText(getString(R.string.bbx_rec_voltage_4));
                                                        break;
                                                    case 4:
                                                        mbtnSettingVolt.setText(getString(R.string.bbx_rec_voltage_5));
                                                        break;
                                                    case 5:
                                                        mbtnSettingVolt.setText(getString(R.string.bbx_rec_voltage_6));
                                                        break;

                                                }
                                            }
                                        });


                                    }
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                                Logger.d(TAG, "# [getCurStateRPC] RPC 상태값 수신 완료 - 현재 상태 : "+state+", 전압 : "+volt);
                                prefManager.setInt("PREF_KEY_BBX_STATE",state);
                                prefManager.setString("PREF_KEY_BBX_VOLT",volt);


                                // States 8 through 12 count as modem disconnected. They get the
                                // same 3-second retry as a failed request, and the stored state is
                                // kept as received.
                                if (state == 8 || state == 12 || state == 9 || state == 10 || state == 11)
                                {
                                    FinevuApp.mbModemConnected = false;
                                    Util.sendLoaclBroadcast(getApplicationContext(), "com.solronix.finevu2.modem_disconnected");

                                    try {
                                        Logger.e(TAG, "# [getCurStateRPC] 현재 상태 : "+state);
                                        setRPC_StateUI(2);
                                        Thread.sleep(3000);
                                        mbRpcLock = false;
                                        getCurStateRPC();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                } else {
                                    // State 0 additionally requests the car position.
                                    if (state == 0) {
                                        getCarPos();
                                    }
                                    setRPC_StateUI(1);
                                    updateCurStateUi(true);

                                    try {
                                        // The version is fetched at most once per activity
                                        // instance, since mbLteVerChk is an instance field.
                                        if (mbLteVerChk == false) {
                                            mbLteVerChk = true;
                                            getVersion();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // AI2
                                    if (prefManager.isSupportAi2()) {
                                        // Only models supporting AI2 refresh the parking impact
                                        // view.
                                        updateAiParkingImpact(200);

                                    }

                                    // On success the lock is cleared last, after the UI updates.
                                    // No further request is scheduled from here.
                                    mbRpcLock = false;
                                    Logger.d(TAG, "Body:" + body);
                                }


                            } else {
                                FinevuApp.mbModemConnected = false;
                                Util.sendLoaclBroadcast(getApplicationContext(), "com.solronix.finevu2.modem_disconnected");

                                Logger.e(TAG, "# [getCurStateRPC] 조회 실패 : "+result);

                                /**
                                 조회 실패인 경우 3초 후 curStateRPC 다시 시도
                                 */
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        mbRpcLock = false;
                                        getCurStateRPC();
                                    }
                                }, 3000);

                            }

                        }catch (Exception e){
                            Logger.e(TAG, "# [getCurStateRPC] Exception");
                            e.printStackTrace();
                            FinevuApp.mbModemConnected=false;
                            mbRpcLock = false;
                            Util.sendLoaclBroadcast(getApplicationContext(), "com.solronix.finevu2.modem_disconnected");

                            // A parse or field error stores -1 as the state and clears the lock
                            // but schedules no retry. Polling stops until getCurStateRPC is called
                            // again.
                            prefManager.setInt("PREF_KEY_BBX_STATE", -1);
                            updateCurStateUi(false);
                        } finally {
                            // The progress dialog is dismissed on every response path, including
                            // retries and errors.
                            dismissProgressDlg();
                        }
                    }
                });
            }
        };
        thread.start();
    }




    /**
     * Connection status UI: 0 is connecting, 1 is connected (also enables the remote control), and
     * 2 is failed, which reuses the connecting animation. The value is saved in RPC_STATE, and the
     * posted task reads that field rather than the parameter.
     */
    private void setRPC_StateUI(final int state){
        Logger.d(TAG, "# [setRPC_StateUI] " + state);
        this.RPC_STATE = state;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch(RPC_STATE){
                    case 0: // 접속 중
                        // Stop the running animation before replacing the background. The new
                        // background is then read back as the drawable to animate.
                        if(mConnectingAnimation.isRunning()){ mConnectingAnimation.stop(); }
                        mivStatusIcon.setBackgroundResource(R.drawable.connecting_animation);
                        mConnectingAnimation = (AnimationDrawable) mivStatusIcon.getBackground();
                        mConnectingAnimation.start();

                        mlayoutStatus.setBackgroundResource(R.drawable.info_bg_g);
                        mtvConnectionState.setText(R.string.lte_rpc_connecting);
                        mtvConnectionState.setText(R.string.lte_server_login);
                        break;
                    case 1: // 접속 성공
                        if(mConnectingAnimation.isRunning()){ mConnectingAnimation.stop(); }
                        // Connected shows a static icon. mConnectingAnimation still refers to the
                        // previous, stopped drawable, so later isRunning checks stay valid.
                        mivStatusIcon.setBackgroundResource(R.drawable.info_connect_3);
                        mlayoutStatus.setBackgroundResource(R.drawable.info_bg_b);
                        mtvConnectionState.setText(R.string.lte_rpc_connected);
                        enableRemocon(true);
                        break;
                    case 2: //접속 실패
                        if(mConnectingAnimation.isRunning()){ mConnectingAnimation.stop(); }
                        mivStatusIcon.setBackgroundResource(R.drawable.connecting_animation);
                        mConnectingAnimation = (AnimationDrawable) mivStatusIcon.getBackground();
                        mConnectingAnimation.start();

                        mlayoutStatus.setBackgroundResource(R.drawable.info_bg_g);
                        mtvConnectionState.setText(R.string.lte_rpc_connecting);
                        Logger.d(TAG,"#"+mtvCurState.getText());
                        break;
                }
            }
        });
    }
}
