package com.solronix.finevu2.ui;

import android.app.AlertDialog;

import androidx.appcompat.app.AppCompatActivity;
import com.solronix.finevu2.R;
import com.solronix.finevu2.fineServer.RequestData;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.PrefManager;
import com.solronix.finevu2.util.Util;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import java.io.IOException;

import okhttp3.Callback;
import okhttp3.Response;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity {
    private static final String TAG;
    private int mDday;


    private AlertDialog.Builder builder;

    protected PrefManager prefManager;

    private String mnwStatus = "";

    private void getSensorInfo() {
        // Runs on a new thread. Every UI change below is posted back with runOnUiThread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                String bbxId = prefManager.getString("PREF_KEY_LTE_SENSOR", "");
                // Before the box is set up there is no sensor id. The method returns without a
                // toast and without calling getValidity.
                if (bbxId.length() == 0) {
                    // BBX 초기 설정 전
                    Logger.e(TAG, "# [getSensorInfo] 개통 상태 조회 - Modem has no sensor");
                    return;
                }
                RequestData.getInstance().getSensorInfo(bbxId, new okhttp3.Callback() {
                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToast(getString(R.string.lte_server_get_sensor_info_fail));
                            }
                        });
                    }

                    @Override
                    public void onResponse(okhttp3.Call call, Response response) throws IOException {
                        if (response.body() == null) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showToast(getString(R.string.lte_server_get_sensor_info_fail));
                                }
                            });
                        } else {
                            // The body is read on the OkHttp callback thread. Only the finished
                            // string is handed to the UI thread.
                            final String body = response.body().string();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // true : 모델 재등록 안내 필요
                                    boolean flag = false;
                                    // mnwStatus is cleared before parsing, so a status left over
                                    // from an earlier call can never reach the expiry check in
                                    // getValidity. If "detail" or "nwStatus" is missing, it stays
                                    // empty and no re-registration toast is shown.
                                    mnwStatus = "";
                                    try {
                                        JSONObject jObj = new JSONObject(body);
                                        if (jObj.has("detail")) {
                                            JSONObject jObjDetail = jObj.getJSONObject("detail");
                                            if (jObjDetail.has("nwStatus")) {
                                                try {
                                                    mnwStatus = jObjDetail.getString("nwStatus");
                                                    Logger.d(TAG, "# [getSensorInfo] 개통 상태 조회 - nwStatus : " + mnwStatus);
                                                } catch (Exception e) {
                                                    Logger.e(TAG, "# [getSensorInfo] 개통 상태 조회 실패");
                                                    e.printStackTrace();
                                                    flag = true;
                                                }
                                                if (mnwStatus.equals("01")) {
                                                    Logger.d(TAG, "# [getSensorInfo] 개통 상태 조회 - 정상개통");

                                                } else if (mnwStatus.equals("02")) {
                                                    Logger.d(TAG, "# [getSensorInfo] 개통 상태 조회 - 일시정지");
                                                } else {
                                                    // Any status other than "01" or "02", including a
                                                    // failed read, triggers the re-registration toast.
                                                    // The toast shows the raw status, which may be
                                                    // empty.
                                                    flag = true;
                                                }
                                            }

                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        flag = true;
                                    } finally {
                                        if (flag) {
                                            showToast("설정에서 모델을 재등록 해주세요.(최초 등록한 SNS 계정 사용) - " + mnwStatus);
                                            updateCurStateUi(false);
                                        }
                                        getValidity();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        };
        thread.start();
    }


    private void getValidity() {
        Logger.d(TAG, "# [getValidity]");
        RequestData.getInstance().getValidity(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                dismissProgressDlg();
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                // A null body does nothing, so the progress dialog is not dismissed on this path.
                if (response.body() == null) {

                } else {
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Missing keys leave these empty strings. An empty endDate still
                            // reaches Util.getDDay below.
                            String status = "";
                            String startDate = "";
                            String endDate = "";
                            try {
                                JSONObject jObj = new JSONObject(body);
                                Logger.d(TAG, "Body:" + body);
                                if(jObj.has("status")) {
                                    status = jObj.getString("status");
                                }
                                if(jObj.has("startDate")) {
                                    startDate = jObj.getString("startDate");
                                }
                                if(jObj.has("endDate")) {
                                    endDate = jObj.getString("endDate");
                                }

                                Logger.d(TAG, "# status : " + status + ", startDate : " + startDate + ", endDate : " + endDate);

                            } catch (Exception e) {
                                e.printStackTrace();

                            } finally {
                                dismissProgressDlg();
                                getDriveScoreStat();

                                // The expiry check uses the mnwStatus that getSensorInfo stored.
                                // Both run on the UI thread, so the value read here is the one set
                                // just before getValidity was called. Any status other than "01"
                                // skips the check.
                                if(mnwStatus.equals("01")) {
                                    //BBOX 만료일 알림팝업 여기서 체크
                                    try {
                                        mDday = Util.getDDay(endDate);
                                        Logger.d(TAG, "# D-DAY : " + endDate);
                                        // At zero or below, the stored box state is reset to -1
                                        // and polling is restarted. Zero also falls in the 7-day
                                        // popup band.
                                        if (mDday <= 0) {
                                            prefManager.setInt("PREF_KEY_BBX_STATE", -1);
                                            startGetStateThread();
                                            getCurStateRPC();
                                        }
                                        // The expiry popup is shown only when a cookie is stored.
                                        if (prefManager.getString("PREF_COOKIE", "").length() > 0) {
                                            showConnectedExpirePopup(mDday);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    private void showConnectedExpirePopup(int mDday) {
        // D-day bands, each shown at most once by its own pref flag: -30..-8 gives the 30-day
        // warning, -7..0 gives the 7-day warning, and above 0 gives the expired popup. For
        // example, -10 gives the 30-day warning, 0 gives the 7-day warning and 2 gives the expired
        // popup. Below -30 nothing is shown.
        if (mDday >= -30 && mDday < -7) {
            if (!prefManager.getBoolean("PREF_KEY_CONNECTED_EXPIRED_30", false)) {
                prefManager.setBoolean("PREF_KEY_CONNECTED_EXPIRED_30", true);
                showConnectedExpireWarnPopup();
            }
        } else if (mDday >= -7 && mDday <= 0) {
            if (!prefManager.getBoolean("PREF_KEY_CONNECTED_EXPIRED_7", false)) {
                prefManager.setBoolean("PREF_KEY_CONNECTED_EXPIRED_7", true);
                showConnectedExpireWarnPopup();
            }
        } else if (mDday > 0) {
            if (!prefManager.getBoolean("PREF_KEY_CONNECTED_EXPIRED", false)) {
                prefManager.setBoolean("PREF_KEY_CONNECTED_EXPIRED", true);
                showConnectedExpiredWarnPopup();
            }
        }
    }


    private void getVersion() {
        Logger.d(TAG, "# [RPC 버전 정보 요청]");
        Thread thread = new Thread() {
            public void run() {
                final Trace traceGetInfo = FirebasePerformance.getInstance().newTrace("rpc_get_info");
                traceGetInfo.start();

                RequestData.getInstance().sendRPC("bbxVerReq", -1, 10, 10, 10, new Callback() {
                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {
                        // Adding 0 records the "success" metric on failed runs without counting
                        // them as a success.
                        traceGetInfo.incrementMetric("success", 0);
                        traceGetInfo.stop();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDlg();
                                showToast(getString(R.string.lte_server_get_info_fail));
                            }
                        });
                    }

                    @Override
                    public void onResponse(okhttp3.Call call, Response response) throws IOException {
                        if (response.body() == null) {
                            traceGetInfo.incrementMetric("success", 0);
                            traceGetInfo.stop();

                            // connect fail
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showToast(getString(R.string.lte_server_get_info_fail));
                                }
                            });
                        } else {
                            traceGetInfo.incrementMetric("success", 1);
                            // The trace is stopped before the body is read, so the body read is
                            // not included in its timing.
                            traceGetInfo.stop();

                            final String body = response.body().string();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject jObj = new JSONObject(body);
                                        // Any result code other than 2001 is treated as a failure,
                                        // and nothing is stored.
                                        if (jObj.getInt("result") == 2001) {
                                            String model = "";
                                            String sn = "";
                                            String fw = "";
                                            String parkingCam = "";
                                            String mfw = "";

                                            // "addInfo", "name" and "serial" are required. If one
                                            // is missing, getString throws before any pref is
                                            // written, and the failure toast is shown instead.
                                            JSONObject addInfoJObj = jObj.getJSONObject("addInfo");
                                            model = addInfoJObj.getString("name");
                                            sn = addInfoJObj.getString("serial");

                                            // The optional fields overwrite their prefs only when
                                            // present. Otherwise the earlier stored values stay.
                                            if (addInfoJObj.has("fw")) {
                                                fw = addInfoJObj.getString("fw");
                                                prefManager.setString("PREF_KEY_FW_VER", fw);
                                            }

                                            if (addInfoJObj.has("safedrive")) {
                                                parkingCam = addInfoJObj.getString("safedrive");
                                                prefManager.setString("PREF_KEY_PARKINGCAM_VER", parkingCam);
                                            }
                                            if (addInfoJObj.has("mfw")) {
                                                mfw = addInfoJObj.getString("mfw");
                                                prefManager.setString("PREF_KEY_MODEM_VER", mfw);
                                            }

                                            if (model != null) {
                                                prefManager.setString("model", model);
                                                // Only "X2000" clears PREF_KEY_LTE_ONLY. Every other
                                                // model name sets it.
                                                if (model.equals("X2000")) {
                                                    prefManager.setBoolean("PREF_KEY_LTE_ONLY", false);
                                                } else {
                                                    prefManager.setBoolean("PREF_KEY_LTE_ONLY", true);
                                                }
                                            }

                                            Logger.d(TAG, "# [RPC 버전 정보 수신 완료 ] 모델 : " + model + ", SN : " + sn + ", FW : " + fw + ", 안전운전데이터 : " + parkingCam + ", MFW : " + mfw);

                                        } else {
                                            showToast(getString(R.string.lte_server_get_info_fail));
                                        }
                                        Logger.d(TAG, "Body:" + body);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        showToast(getString(R.string.lte_server_get_info_fail));
                                    } finally {
                                        dismissProgressDlg();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        };
        thread.start();
    }


}
