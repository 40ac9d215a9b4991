package com.solronix.finevu2.ui;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solronix.finevu2.FinevuApp;
import com.solronix.finevu2.LoginManager;
import com.solronix.finevu2.R;
import com.solronix.finevu2.fcm.FineFcmManager;
import com.solronix.finevu2.fineServer.RequestData;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.PrefManager;
import com.solronix.finevu2.util.Util;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.kakao.auth.AccessTokenCallback;
import com.kakao.auth.Session;
import com.kakao.auth.authorization.accesstoken.AccessToken;
import com.kakao.network.ErrorResult;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity {
    private static final String TAG;

    public static Context mContext;
    public static boolean mbNeedReLogin = false;
    private static DatabaseReference mDatabase;

    protected PrefManager prefManager;
    private GoogleApiClient mGoogleApiClient;

    private LinearLayout mlayoutECall, mlayoutDrivingScore;
    private TextView mtvCurState;

    private void showFirebaseNoti() {
        // A single-value listener is removed after its first delivery, so later server changes do
        // not re-trigger the notice while this screen is open.
        DatabaseReference mDbVerQuery = FirebaseDatabase.getInstance().getReference("server_noti_ver");
        mDbVerQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Object value = dataSnapshot.getValue();
                if (value != null) {
                    String blockVer = prefManager.getString("PREF_KEY_BLOCK_NOTI_VER", "");
                    String serverNotiVer = value.toString();
                    prefManager.setString("PREF_KEY_SERVER_NOTI_VER", serverNotiVer);
                    Logger.d(TAG, "# [showFirebaseNoti] serverNotiVer : " + serverNotiVer + ", blockedNotiVer : " + blockVer);
                    // The notice is fetched only when the server version differs from the version
                    // the user blocked. The server version is saved first, so it is available for
                    // blocking later.
                    if (!blockVer.equals(serverNotiVer)) {
                        mDatabase = FirebaseDatabase.getInstance().getReference("server_noti");
                        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                Boolean showNoti = dataSnapshot.child("show_noti").getValue(Boolean.class);
                                // A missing or non-boolean show_noti gives null, which hides the
                                // notice. Only an explicit true shows it.
                                if (showNoti != null && showNoti) {

                                    String userTypeStr = dataSnapshot.child("show_noti_user_type").getValue(String.class);
                                    String notiTestStr = dataSnapshot.child("show_noti_test").getValue(String.class);

                                    //LTE 타겟 공지인 경우 센서 ID를 체크
                                    if (userTypeStr != null && userTypeStr.contains("lte")) {
                                        String lte_sensor_str = prefManager.getString("PREF_KEY_LTE_SENSOR", "");
                                        // This is the same sensor-id test that fineServerLogin
                                        // uses when it decides whether login succeeded.
                                        if (!lte_sensor_str.contains("null") && lte_sensor_str.length() > 10) {
                                            showServerNotiDialog(notiTestStr);
                                            return;
                                        }
                                    }

                                    showServerNotiDialog(notiTestStr);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                Log.w(TAG, "Firebase Failed to read value.", databaseError.toException());
                            }
                        });
                    }
                }
            }

            // If the version read fails, no notice is shown.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void snsTokenRefresh() {
        Thread thread = new Thread() {
            public void run() {
                // Starts as a failure. Each branch clears it on success, or when it deals with
                // failure itself, so that only the unhandled cases reach the check after the
                // switch.
                boolean isErrorOccured = true;

                String login_type = prefManager.getString("PREF_KEY_LOGIN_TYPE", "");
                switch (login_type) {
                    case "google":
                        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestEmail()
                                .requestIdToken(getApplicationContext().getString(R.string.google_client_id))
                                .requestServerAuthCode(getApplicationContext().getString(R.string.google_client_id))
                                .build();

                        mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                                .build();
                        try {
                            ConnectionResult connectionResult = mGoogleApiClient.blockingConnect();

                            if (connectionResult.isSuccess()) {
                                GoogleSignInResult result = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient).await();
                                GoogleSignInAccount account = result.getSignInAccount();

                                if (account == null) {
                                    Logger.e(TAG, "# [snsTokenRefresh] GoogleSignInAccount is null");
                                    break;
                                }

                                Account mAccount = account.getAccount();
                                if (mAccount == null) {
                                    Logger.e(TAG, "# [snsTokenRefresh] Google getAccount is null");
                                    break;
                                }
                                // GoogleAuthUtil.getToken, blockingConnect and await all block,
                                // which is why this whole refresh runs on its own thread rather
                                // than the UI thread.
                                String at = GoogleAuthUtil.getToken(getApplicationContext(), mAccount, "oauth2:profile email");
                                if (at == null) {
                                    Logger.e(TAG, "# [snsTokenRefresh] GoogleAuthUtil.getToken is null");
                                    break;
                                } else {
                                    Logger.d(TAG, "# [snsTokenRefresh] GoogleAuthUtil.getToken length : " + at.length());
                                    if (at.length() > 0) {
                                        isErrorOccured = false;
                                        PrefManager prefManager = new PrefManager(getApplicationContext());
                                        prefManager.setString("PREF_KEY_LOGIN_TOKEN", at);
                                        enableOnlineService();
                                    } else {
                                        Logger.e(TAG, "# [snsTokenRefresh] GoogleAuthUtil.getToken size is 0");
                                        break;
                                    }
                                }
                            }
                        } catch (Exception sde) {
                            sde.printStackTrace();
                        } finally {
                            mGoogleApiClient.disconnect();
                            // A break inside the try still runs this finally, so a null account or
                            // empty token reaches here with isErrorOccured still true and opens
                            // the login screen.
                            if (isErrorOccured) moveToLoginActivity();
                            // 로그인 화면 이동은 여기서 한 번만 처리
                            isErrorOccured = false;
                        }
                        break;
                    case "kakao":
                        if (!Session.getCurrentSession().isOpened()) {
                            Session.getCurrentSession().refreshAccessToken(new AccessTokenCallback() {
                                @Override
                                public void onAccessTokenReceived(AccessToken accessToken) {
                                    Logger.d(TAG, "Kakao access token refresh success.");
                                    new PrefManager(mContext).setString("PREF_KEY_LOGIN_TOKEN", LoginManager.getInstance(mContext).getKakaoToken());
                                    enableOnlineService();
                                }

                                @Override
                                public void onAccessTokenFailure(ErrorResult errorResult) {
                                    Logger.e(TAG, "Kakao access token refresh failed.");
                                    moveToLoginActivity();

                                }
                            });
                        } else {
                            enableOnlineService();
                        }

                        // The Kakao refresh is asynchronous and its failure callback opens the
                        // login screen itself, so the flag is cleared whether or not the refresh
                        // has finished.
                        isErrorOccured = false;
                        break;
                    case "naver":
                        if (LoginManager.getInstance(getApplicationContext()).isNaverLoggedIn()) {
                            Logger.d(TAG, "Login with naver");
                            enableOnlineService();
                            isErrorOccured = false;
                            break;
                        } else {
                            //네이버는 access token refresh 없음
                            break;
                        }
                    default:
                        // An empty or unknown login type neither refreshes nor redirects.
                        isErrorOccured = false;
                        break;
                }
                // Reached with true only by the Naver logged-out case, since the Google branch
                // clears the flag in its finally block.
                if (isErrorOccured) moveToLoginActivity();
            }
        };
        thread.start();
    }


    private void enableOnlineService() {
        //1. FCM 서비스 상태 확인
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {

                if (task.getResult() != null) {
                    String fCMToken = task.getResult();
                    Logger.d(TAG, "# [enableOnlineService] FCM current token : " + fCMToken);

                    if (fCMToken.length() > 0) {
                        // Stored before fineServerLogin, which reads PREF_KEY_FCM_TOKEN from
                        // prefs. An empty token keeps the previously stored one.
                        prefManager.setString("PREF_KEY_FCM_TOKEN", fCMToken);
                    }
                    // Server login only proceeds when the FCM task succeeded with a non-null
                    // result. A failed task just logs.
                    fineServerLogin();
                }
            } else {
                Logger.e(TAG, "getInstanceId failed" + task.getException());
            }
        }).addOnFailureListener(e -> showToast("푸시 서비스를 이용할 수 없습니다."));

        //2. Check Google Play Service Status
        FineFcmManager fcmManager = FineFcmManager.createInstance(this);
        fcmManager.checkGooglePlayServiceStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!prefManager.isSupportAi2()) {
            if (FinevuApp.mbServerLogin)
                updateAiParkingImpact(100);
        }

        // LTE models show the driving score and badge instead of eCall. For LTE, the parking
        // location is reloaded only when PREF_KEY_BBX_STATE is non-zero.
        if (prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)) {
            if (prefManager.getInt("PREF_KEY_BBX_STATE", 0) != 0)
                reloadParkingLocation();

            mlayoutECall.setVisibility(View.GONE);
            mlayoutDrivingScore.setVisibility(View.VISIBLE);
            updateBadge();
        } else {
            reloadParkingLocation();
            updateConnectionState();

            mlayoutECall.setVisibility(View.VISIBLE);
            mlayoutDrivingScore.setVisibility(View.GONE);
        }

        if (mbNeedReLogin) {
            // The flag is cleared before logging in so that later resumes do not log in again.
            mbNeedReLogin = false;
            fineServerLogin();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            boolean isNeedToLogout = intent.getBooleanExtra("myinfoactivity.logout", false);
            if (isNeedToLogout) {
                // Turning off auto-login stops the login screen from signing straight back in
                // after a logout.
                prefManager.setBoolean("PREF_KEY_AUTO_LOGIN", false);
                Intent login = new Intent(this, LoginActivity.class);
                login.putExtra("IntroActivity.login", false);
                startActivityForResult(login, 1000);
            }
        }
    }

    private void fineServerLogin() {
        Logger.d(TAG, "# [fineServerLogin] 파인 서버 로그인 시작");
        mtvCurState.setText(R.string.lte_server_login);

        Thread thread = new Thread() {
            @Override
            public void run() {
                // The trace starts on this worker thread and is stopped on the UI thread in every
                // response branch.
                final Trace loginTrace = FirebasePerformance.getInstance().newTrace("fine_server_login");
                loginTrace.start();

                String login_type = prefManager.getString("PREF_KEY_LOGIN_TYPE", "");
                String login_token = prefManager.getString("PREF_KEY_LOGIN_TOKEN", "");
                String ft_token = prefManager.getString("PREF_KEY_FCM_TOKEN", "");
                RequestData.getInstance().serverLogin2(login_type, login_token, ft_token, new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        // OkHttp calls back on a background thread, so the toast, the dialog and
                        // the activity start are posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Adding 0 leaves the success metric at 0 for this run. Only the
                                // status 200 path adds 1.
                                loginTrace.incrementMetric("success", 0);
                                loginTrace.stop();
                                dismissProgressDlg();
                                showToast(getString(R.string.lte_server_login_fail) + "1");
                                startActivity(new Intent(mContext, LoginActivity.class));
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        if (response.body() == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loginTrace.incrementMetric("success", 0);
                                    loginTrace.stop();
                                    dismissProgressDlg();
                                    showToast(getString(R.string.lte_server_login_fail) + "2");
                                    startActivity(new Intent(mContext, LoginActivity.class));
                                }
                            });
                            return;
                        }

                        // The response body can be read only once, and reading it is blocking I/O,
                        // so it is read here on the OkHttp callback thread and only the string is
                        // handed to the UI thread.
                        final String body = response.body().string();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jResponse = new JSONObject(body);
                                    // getString returns non-string values as text, so a numeric
                                    // status of 200 still compares equal to "200". A missing
                                    // status throws and is handled by the catch below.
                                    String status = jResponse.getString("status");

                                    if (status.equals("200")) {
                                        loginTrace.incrementMetric("success", 1);
                                        loginTrace.stop();

                                        if (jResponse.has("ids")) {
                                            JSONObject ids = jResponse.getJSONObject("ids");
                                            // Missing ids fall back to "" and still overwrite the
                                            // stored LTE prefs below.
                                            String modemId = "", driverId = "", vehicleId = "", sensorId = "";
                                            if (ids.has("cid")) modemId = ids.getString("cid");
                                            if (ids.has("driver")) driverId = ids.getString("driver");
                                            if (ids.has("vehicle")) vehicleId = ids.getString("vehicle");
                                            if (ids.has("sensor")) sensorId = ids.getString("sensor");
                                            if (ids.has("unpaused")) {
                                                int isNetworkPaused = ids.getInt("unpaused");
                                                prefManager.setInt("PREF_KEY_LTE_PAUSED", isNetworkPaused);
                                            }

                                            prefManager.setBoolean("PREF_KEY_LTE_MODEL", true);
                                            prefManager.setString("PREF_KEY_LTE_DRIVER", driverId);
                                            prefManager.setString("PREF_KEY_LTE_VEHICLE", vehicleId);
                                            prefManager.setString("PREF_KEY_LTE_SENSOR", sensorId);
                                            // Keeps the last 7 characters. For example,
                                            // "ABCDEFGHIJ" is stored as "DEFGHIJ". A modem id
                                            // shorter than 7 leaves the previous value in place.
                                            if (modemId.length() >= 7)
                                                prefManager.setString("PREF_KEY_MODEM_SN", modemId.substring(modemId.length() - 7));

                                            // A sensor id is accepted only if it does not contain
                                            // "null" and is longer than 10 characters.
                                            // showFirebaseNoti applies the same test to the stored
                                            // PREF_KEY_LTE_SENSOR.
                                            if (sensorId.contains("null") || sensorId.length() <= 10) {
                                                showToast("파인 서버 로그인 실패 : 센서 확인 불가");
                                            } else {
                                                Logger.d(TAG, "# [fineServerLogin] 파인서버 로그인 완료 - Vehicle ID : " + vehicleId + ", Driver ID : " + driverId + ", Sensor ID : " + sensorId);

                                                //파인서버 사용 시작
                                                FinevuApp.mbServerLogin = true;
                                                Util.sendLoaclBroadcast(getApplicationContext(), "com.solronix.finevu2.server_connected");
                                                Logger.d(TAG, "# [fineServerLogin] Send BR_SERVER_CONNECTED");
                                                getSensorInfo();
                                            }
                                        } else {
                                            showToast("파인 서버 로그인 실패 : ids 확인 불가");
                                            updateCurStateUi(false);
                                            dismissProgressDlg();
                                        }
                                    } else {
                                        loginTrace.stop();
                                        dismissProgressDlg();

                                        if (status.equals("403")) {
                                            // Auto-login is turned off so that an unknown user is
                                            // not logged in again automatically.
                                            prefManager.setBoolean("PREF_KEY_AUTO_LOGIN", false);
                                            showLoginErrDialog(R.string.lte_server_login_unknown_user);
                                        } else if (status.equals("401")) {
                                            Logger.e(TAG, "SNS Access Token 갱신 필요");
                                            // The refresh ends in enableOnlineService, which runs
                                            // fineServerLogin again with the new token and a new
                                            // trace.
                                            snsTokenRefresh();
                                        } else {
                                            showToast(getString(R.string.lte_server_login_fail) + " - " + status);
                                        }
                                    }

                                    Logger.d(TAG, "Body:" + body);

                                    String mCookie = prefManager.getString("PREF_COOKIE", "");
                                    // Only logs whether a cookie exists, never its value.
                                    Logger.d(TAG, "###### Cookie set : " + !mCookie.isEmpty());
                                } catch (Exception e) {
                                    loginTrace.incrementMetric("success", 0);
                                    loginTrace.stop();

                                    e.printStackTrace();
                                    dismissProgressDlg();
                                    showToast(getString(R.string.lte_server_login_fail) + "3");
                                }
                            }
                        });
                    }
                });
            }
        };
        thread.start();
    }
}
