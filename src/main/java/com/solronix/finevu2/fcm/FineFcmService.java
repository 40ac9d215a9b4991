/*
 * Receives push messages for a connected vehicle recorder and turns each one into stored device
 * state, a user notification, a badge update and local broadcasts. The "mid" field picks the
 * event. For a parking-start event the service also posts a parking-location notification and may
 * start an image capture chain. That chain runs in order: SNS token refresh,
 * fineServerLoginAndCapture, sendRemoconRPC, getImageJsonLink polling and downloadImageTar. Each
 * step runs on its own thread or network callback, and the steps share prefManager, mTraceCapture,
 * mnCaptureRetry and mCaptureUrl through fields. A new FCM token is kept in preferences for the
 * server login to send.
 */
package com.solronix.finevu2.fcm;

import android.accounts.Account;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;

import com.solronix.finevu2.Constants;
import com.solronix.finevu2.LoginManager;
import com.solronix.finevu2.R;
import com.solronix.finevu2.fineServer.RequestData;
import com.solronix.finevu2.network.HttpManager;
import com.solronix.finevu2.ui.EventAlarmLteActivity;
import com.solronix.finevu2.ui.EventAlarmLteActivityAi2;
import com.solronix.finevu2.ui.HomeActivity;
import com.solronix.finevu2.ui.MyCarEventActivity;
import com.solronix.finevu2.ui.ParkingLocationActivity;
import com.solronix.finevu2.util.FileManager;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.MediaScanner;
import com.solronix.finevu2.util.NotiManager;
import com.solronix.finevu2.util.PrefManager;
import com.solronix.finevu2.util.TarUtils;
import com.solronix.finevu2.util.Util;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kakao.auth.AccessTokenCallback;
import com.kakao.auth.Session;
import com.kakao.auth.authorization.accesstoken.AccessToken;
import com.kakao.network.ErrorResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every handler builds its own objects (PrefManager, NotiManager, threads) per call, so the fields
 * below only carry state from one message into the background work that message starts.
 */
public class FineFcmService extends FirebaseMessagingService {
    private static final String TAG = "FineFcmService";
    /**
     * Built only for a Google login during a parking-start capture; it is connected and
     * disconnected within that same call.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Assigned at the start of each onMessageReceived and then read by the worker threads and
     * callbacks started from that message, so it must be set before any of them run.
     */
    private PrefManager prefManager;
    /**
     * Rebuilt before the event switch and again inside showAddressNoti's thread, so each
     * notification uses a manager made from the application context.
     */
    private NotiManager mNotiManager;
    /**
     * Created for every message but only started in sendRemoconRPC's callback once the capture
     * request is accepted; the polling and download steps then record success 0 or 1 on it and
     * stop it.
     */
    private Trace mTraceCapture;
    /**
     * Poll counter for getImageJsonLink; reset to 0 before each capture chain and raised once per
     * empty poll result.
     */
    private int mnCaptureRetry;
    /**
     * Poll address returned by the capture RPC; getImageJsonLink re-reads it on each retry instead
     * of its own argument.
     */
    private String mCaptureUrl;

    public FineFcmService() {
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Handles each incoming push on the messaging service's worker thread, so the sleeps and
        // blocking sign-in calls below delay this handler. The preferences object and trace are
        // rebuilt per message before any background work starts.
        prefManager = new PrefManager(this);
        mTraceCapture = FirebasePerformance.getInstance().newTrace("parking_image_capture_lte");

        Logger.d(TAG, "FCM From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Logger.d(TAG, "FCM Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Logger.d(TAG, "FCM Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        if (remoteMessage.getData() != null) {
            // All payload fields are read as strings and may be null when absent; only mid, lat,
            // lon, tim, tm and cam are used below.
            String ty = remoteMessage.getData().get("ty");
            String wid = remoteMessage.getData().get("wid");
            String imgurl = remoteMessage.getData().get("mod");
            String lat = remoteMessage.getData().get("lat");
            String lon = remoteMessage.getData().get("lon");
            String timestamp = remoteMessage.getData().get("tim");
            String psc = remoteMessage.getData().get("psc");
            String pmc = remoteMessage.getData().get("pmc");
            String kind = remoteMessage.getData().get("kind");
            String url = remoteMessage.getData().get("url");
            String tm = remoteMessage.getData().get("tm");
            String cam = remoteMessage.getData().get("cam");
            String mid = remoteMessage.getData().get("mid");

            Logger.d(TAG, "FCM Received id : " + mid);
            Logger.d(TAG, "FCM Received wid : " + wid);
            Logger.d(TAG, "FCM Received ty : " + ty);
            Logger.d(TAG, "FCM Received lat : " + lat);
            Logger.d(TAG, "FCM Received lon : " + lon);
            Logger.d(TAG, "FCM Received url : " + url);
            Logger.d(TAG, "FCM Received tm : " + tm);
            Logger.d(TAG, "FCM Received tim : " + timestamp);
            Logger.d(TAG, "FCM Received cam : " + cam);
            Logger.d(TAG, "FCM Received kind : " + kind);

            // 이벤트 알람 수신
            if (mid != null) {
                try {
                    // For these ids the handler waits 3 seconds and then sends the parking-impact
                    // local broadcast, before the notification switch runs. Every other id, and a
                    // null mid, skips this step.
                    if (mid.equals("0") || mid.equals("3") || mid.equals("4") ||
                            mid.equals("5") || mid.equals("6") || mid.equals("13")) {
                        // The wait runs on the message thread, so the notification for these ids
                        // is posted at least 3 seconds after arrival.
                        Thread.sleep(3000);
                        Util.sendLoaclBroadcast(getApplicationContext(), "com.solronix.finevu2.parking_impact");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                mNotiManager = new NotiManager(getApplicationContext());
                // A null or non-numeric mid makes parseInt throw; the catch at the end skips every
                // case, but the UI-update broadcast after it is still sent. An id that matches no
                // case falls through the switch with no notification.
                int id = Integer.parseInt(mid);
                Intent intent = null;
                switch (id) {
                    case Constants.FCM_PARKING_IMPACT:     // 충격감지 로컬 알림
                        // Each device-state case saves a state constant under PREF_KEY_BBX_STATE
                        // before notifying, so screens opened from the notification can read the
                        // latest state.
                        prefManager.setInt("PREF_KEY_BBX_STATE", Constants.STATE_PARKING_IMPACT);
                        // Devices flagged for AI2 support open a separate event-alarm screen; the
                        // same choice is made for the tow case.
                        if (prefManager.isSupportAi2()) {
                            intent = new Intent(this, EventAlarmLteActivityAi2.class);
                        } else {
                            intent = new Intent(this, EventAlarmLteActivity.class);
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mNotiManager.sendNotificationBigText("내차에 충격이 감지되었습니다. 파인뷰 앱에서 확인해주세요.", NotiManager.NOTI_ID_PARKING_EVENT, intent);
                        // Impact, low-battery, temperature-off, low-battery-off, power-off and tow
                        // events raise the badge. Time-off, parking-start, camera and expiry
                        // notices do not.
                        addBadge();
                        break;
                    case Constants.FCM_PARKING_LOW_BATT:     // 전압 다운
                        prefManager.setInt("PREF_KEY_BBX_STATE", Constants.STATE_PARKING_LOW_BATT);
                        intent = new Intent(this, MyCarEventActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mNotiManager.sendNotificationBigText("내차 배터리의 전압이 낮게 감지되었습니다." , NotiManager.NOTI_ID_LOW_BATT, intent);
                        addBadge();
                        break;
                    case Constants.FCM_PARKING_TEMP_OFF:     // 고온 보호로 전원 종료
                        prefManager.setInt("PREF_KEY_BBX_STATE", Constants.STATE_TEMP_OFF);
                        intent = new Intent(this, MyCarEventActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mNotiManager.sendNotificationBigText("고온 보호를 위해 블랙박스의 전원이 종료(끔)되었습니다.", NotiManager.NOTI_ID_TEMP_OFF, intent);
                        addBadge();
                        break;
                    case Constants.FCM_PARKING_LOW_BATT_OFF:     // 저전압으로 전원 종료
                        prefManager.setInt("PREF_KEY_BBX_STATE", Constants.STATE_PARKING_BATT_OFF);
                        intent = new Intent(this, MyCarEventActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mNotiManager.sendNotificationBigText("내차 배터리의 전압이 낮아 블랙박스의 전원이 종료(끔)되었습니다." , NotiManager.NOTI_ID_LOW_BATT_OFF, intent);
                        addBadge();
                        break;
                    case Constants.FCM_PARKING_TIME_OFF:     // 시간 초과
                        // Time-off stores the same state as a plain power-off, but uses its own
                        // notification id and no badge.
                        prefManager.setInt("PREF_KEY_BBX_STATE", Constants.STATE_POWER_OFF);
                        intent = new Intent(this, MyCarEventActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mNotiManager.sendNotificationBigText("설정된 시간이 경과되어 블랙박스의 전원이 종료(끔)되었습니다.", NotiManager.NOTI_ID_TIME_OFF, intent);
                        break;
                    case Constants.FCM_POWER_OFF:     // 전원 OFF
                        prefManager.setInt("PREF_KEY_BBX_STATE", Constants.STATE_POWER_OFF);
                        intent = new Intent(this, MyCarEventActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mNotiManager.sendNotificationBigText("블랙박스의 전원이 종료(끔)되었습니다.", NotiManager.NOTI_ID_POWER_BTN_OFF, intent);
                        addBadge();
                        break;
                    case Constants.FCM_ACC_OFF:     // 입차
                        // Parking start: the state, coordinates and raw tm value are stored first.
                        // The start value is then replaced by the formatted timestamp a few lines
                        // below.
                        prefManager.setInt("PREF_KEY_BBX_STATE", Constants.STATE_PARKING);
                        prefManager.setString("PREF_KEY_PARK_LAT", lat);
                        prefManager.setString("PREF_KEY_PARK_LON", lon);
                        prefManager.setString("PREF_KEY_PARK_START", tm);

                        // Clears the image name of any earlier capture; downloadImageTar sets it
                        // again when an unpacked file name contains "_F".
                        prefManager.setString("PREF_KEY_PARKING_IMG_NAME", "");

                        String dateString = "";
                        try {
                            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
                            // The tim field is read as milliseconds since the epoch and formatted
                            // in the device time zone. If tim is null or not a number, parsing
                            // throws, dateString stays "" and PREF_KEY_PARK_START is saved as an
                            // empty string.
                            long dateLong = Long.parseLong(timestamp);
                            Date dateData = new Date(dateLong);
                            dateString = fmt.format(dateData);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        prefManager.setString("PREF_KEY_PARK_START", dateString);
                        // 1. 알림 - 주차위치 확인
                        showAddressNoti(lat, lon);

                        // 2. 알림 - 근처에 주차단속 카메라 유무
                        prefManager.setString("PREF_KEY_PARK_CAM", cam);
                        // The camera flag is saved as received (possibly null), but the camera
                        // notification is posted only when it is exactly "1". The same rule is
                        // kept in the FCM_PARKING_CAM case.
                        if (cam != null && cam.equals("1")) {
                            intent = new Intent(this, ParkingLocationActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mNotiManager.sendNotificationBigText("주차단속 카메라가 주변에 있습니다. 주차하신 위치를 확인해 주세요.", NotiManager.NOTI_ID_PARKING_CAM, intent);
                        }
                        // Sent after the address lookup thread has started, so listeners may get
                        // this broadcast before the address notification appears.
                        Util.sendLoaclBroadcast("com.solronix.finevu2.bt_read", getApplicationContext(), 1);
                        // 3. 자동 이미지 capture

                        if (prefManager.getBoolean("PREF_KEY_SET_PUSH_SAVE_PIC", true)) {
                            Logger.d(TAG, "sendRemoconRPC RPC_REMOCON_CAPTURE");

                            // Resets the poll counter so a new capture chain gets its full retry
                            // budget even if an earlier chain stopped early.
                            mnCaptureRetry = 0;
                            // 1. 등록된 SNS 유형(카카오, 네이버, 구글) 확인 & 토큰 갱신
                            String type = prefManager.getString("PREF_KEY_LOGIN_TYPE", "");
                            // The login type chosen at sign-in picks how a current SNS token is
                            // obtained. An empty or unknown type skips the capture silently.
                            switch (type) {
                                case "naver":
                                    Logger.d(TAG, "Login with naver");
                                    // Naver reuses the token already stored in preferences and
                                    // only checks that the login is still active.
                                    if (LoginManager.getInstance(this.getApplicationContext()).isNaverLoggedIn()) {
                                        fineServerLoginAndCapture();
                                    }
                                    break;
                                case "kakao":
                                    Logger.d(TAG, "Login with kakao");
                                    capture_Kakao();
                                    break;
                                case "google":
                                    Logger.d(TAG, "Login with gooogle");
                                    // The ID token and server auth code both request the app's
                                    // Google client id.
                                    GoogleSignInOptions gso = new GoogleSignInOptions
                                            .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                            .requestEmail()
                                            .requestIdToken(getApplicationContext().getString(R.string.google_client_id))
                                            .requestServerAuthCode(getApplicationContext().getString(R.string.google_client_id))
                                            .build();

                                    // Build a GoogleApiClient with access to the Google Sign-In API and the
                                    // options specified by gso.
                                    mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                                            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                                            .build();
                                    try {
                                        // blockingConnect and await block this message thread
                                        // until Google Play services answer. Any exception,
                                        // including from getToken, is caught below, and the client
                                        // is always disconnected in finally.
                                        if (mGoogleApiClient.blockingConnect().isSuccess()) {
                                            OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
                                            // silentSignIn only succeeds for an account that has
                                            // signed in before; otherwise getSignInAccount returns
                                            // null and the null branch logs it.
                                            GoogleSignInAccount loggedInAccount = opr.await().getSignInAccount();
                                            if (loggedInAccount != null) {
                                                Account account = loggedInAccount.getAccount();
                                                if (account != null) {
                                                    // Requests a fresh OAuth token for the profile and
                                                    // email scopes. It is stored under
                                                    // PREF_KEY_LOGIN_TOKEN, where
                                                    // fineServerLoginAndCapture reads it.
                                                    String token = GoogleAuthUtil.getToken(getApplicationContext(), account, "oauth2:profile email");
                                                    if (token != null) {
                                                        Logger.d(TAG, "GoogleAuthUtil.getToken : received");
                                                        // An empty token is neither stored nor used, so the
                                                        // capture does not start and nothing is logged.
                                                        if (token.length() > 0) {
                                                            PrefManager pm = new PrefManager(getApplicationContext());
                                                            pm.setString("PREF_KEY_LOGIN_TOKEN", token);
                                                            fineServerLoginAndCapture();
                                                        }
                                                    } else {
                                                        Logger.e(TAG, "GoogleAuthUtil.getToken is null");
                                                    }
                                                } else {
                                                    Logger.e(TAG, "Google getAccount is null");
                                                }
                                            } else {
                                                Logger.e(TAG, "GoogleSignInAccount is null");
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        mGoogleApiClient.disconnect();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case Constants.FCM_PARKING_CAM:    // 주변 주차단속 카메라 알림
                        prefManager.setString("PREF_KEY_PARK_CAM", cam);
                        // Only "1" posts the notification; any other value, including null, just
                        // overwrites the stored flag.
                        if (cam != null && cam.equals("1")) {
                            intent = new Intent(this, ParkingLocationActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mNotiManager.sendNotificationBigText("주차단속 카메라가 주변에 있습니다. 주차하신 위치를 확인해 주세요.", NotiManager.NOTI_ID_PARKING_CAM, intent);
                        }
                        break;
                    case Constants.FCM_TOW:    // 견인 감지
                        if (prefManager.isSupportAi2()) {
                            intent = new Intent(this, EventAlarmLteActivityAi2.class);
                        } else {
                            intent = new Intent(this, EventAlarmLteActivity.class);
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mNotiManager.sendNotificationBigText("내차에 견인이 감지되었습니다.", NotiManager.NOTI_ID_TOW, intent);
                        addBadge();
                        break;
                    case Constants.FCM_IMG_UPLOADED:    // 이미지 업로드 성공
                        // No notification for this id; the app downloads the image itself through
                        // the polling chain.
                        Logger.d(TAG, "Image upload success.");
                        break;
                    case Constants.FCM_EXPIRED_30:    // 서비스 사용기간 30일 남음
                        Logger.d(TAG, "FCM_EXPIRED_30");
                        intent = new Intent(this, HomeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mNotiManager.sendNotificationBigText("커넥티드 SK 서비스 사용기간이 30일 남았습니다.", NotiManager.NOTI_ID_LTE_EXPIRED_30, intent);
                        break;
                    case Constants.FCM_EXPIRED_7:    // 서비스 사용기간 7일 남음
                        Logger.d(TAG, "FCM_EXPIRED_7");
                        intent = new Intent(this, HomeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mNotiManager.sendNotificationBigText("커넥티드 SK 서비스 사용기간이 7일 남았습니다.", NotiManager.NOTI_ID_LTE_EXPIRED_7, intent);
                        break;
                    case Constants.FCM_EXPIRED:    // 서비스 사용기간 만료
                        Logger.d(TAG, "FCM_EXPIRED");
                        intent = new Intent(this, HomeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mNotiManager.sendNotificationBigText("커넥티드 SK 서비스 사용기간이 만료되었습니다.", NotiManager.NOTI_ID_LTE_EXPIRED, intent);
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sent after every message with a data map, whatever happened in the switch, so open
            // screens can refresh from the preferences written above.
            Util.sendLoaclBroadcast(this, "com.solronix.finevu2.ACTION_UPDATE_UI");
        }
    }

    /**
     * 카카오 토큰을 획득 한 후 촬영 요청
     */
    private void capture_Kakao() {
        // If the SDK session is open, the login goes ahead with the token already in preferences.
        // Otherwise the refresh callback stores the token LoginManager reports after the refresh
        // and then logs in. A failed refresh only logs and ends the capture chain.
        if (!Session.getCurrentSession().isOpened()) {
            Logger.e(TAG, "Kakao access token is not opened.");
            Session.getCurrentSession().refreshAccessToken(new AccessTokenCallback() {
                @Override
                public void onAccessTokenReceived(AccessToken accessToken) {
                    Logger.d(TAG, "Kakao access token refresh success.");
                    PrefManager pm = new PrefManager(getApplicationContext());
                    pm.setString("PREF_KEY_LOGIN_TOKEN", LoginManager.getInstance(getApplicationContext()).getKakaoToken());
                    fineServerLoginAndCapture();
                }

                @Override
                public void onAccessTokenFailure(ErrorResult errorResult) {
                    Logger.e(TAG, "Kakao access token refresh failed.");
                }
            });
        } else {
            fineServerLoginAndCapture();
        }
    }

    /**
     * 파인 서버에 로그인하고 촬영 요청 함
     */
    private void fineServerLoginAndCapture() {
        // Runs on a new thread so the server login request never blocks the message handler. It
        // reads the login type, SNS token and FCM token from preferences, so the earlier refresh
        // steps must have stored the token before this is called.
        Logger.d(TAG, "++++++++++ [파인 서버 로그인 시작]");
        Thread thread = new Thread() {
            public void run() {
                // A separate trace measures only the login round trip. It records success 1
                // whenever a response body arrives, even if the status inside is an error.
                Trace loginTrace = FirebasePerformance.getInstance().newTrace("fine_server_login");
                loginTrace.start();
                String type = prefManager.getString("PREF_KEY_LOGIN_TYPE", "");
                String token = prefManager.getString("PREF_KEY_LOGIN_TOKEN", "");
                String fcmToken = prefManager.getString("PREF_KEY_FCM_TOKEN", "");

                // Login results arrive on the HTTP client's callback thread; only a "200" status
                // can lead to the capture request.
                RequestData.getInstance().serverLogin(type, token, fcmToken, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        loginTrace.incrementMetric("success", 0L);
                        loginTrace.stop();
                        Logger.e(TAG, "fineServerLogin fail");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A missing body counts as a failed login and ends the chain; a body that
                        // is not valid JSON or lacks "status" throws into the catch below.
                        if (response.body() == null) {
                            loginTrace.incrementMetric("success", 0L);
                            loginTrace.stop();
                            Logger.e(TAG, "response body is null");
                            return;
                        }
                        loginTrace.incrementMetric("success", 1L);
                        loginTrace.stop();
                        final String body = response.body().string();
                        try {
                            JSONObject json = new JSONObject(body);
                            String status = json.getString("status");

                            if (status.equals("200")) {
                                if (json.has("ids")) {
                                    JSONObject resultIds = json.getJSONObject("ids");
                                    String driverId = resultIds.has("driver") ? resultIds.getString("driver") : "";
                                    String vehicleId = resultIds.has("vehicle") ? resultIds.getString("vehicle") : "";
                                    String sensorId = resultIds.has("sensor") ? resultIds.getString("sensor") : "";
                                    // The ids object must report unpaused as 1; when the key is
                                    // missing it defaults to 0, and the capture is skipped without
                                    // a log.
                                    int unpaused = resultIds.has("unpaused") ? resultIds.getInt("unpaused") : 0;
                                    if (unpaused == 1) {
                                        // A sensor id containing "null" or of 10 characters or
                                        // fewer blocks the capture. For example "null" and "12345"
                                        // (5 characters) both fail, while an 11-character id
                                        // passes.
                                        if (sensorId.contains("null") || sensorId.length() <= 10) {
                                            Logger.e(TAG, "파인 서버 로그인 실패 : 센서 확인 불가");
                                        } else {
                                            Logger.d(TAG, "파인서버 로그인 완료. 캡쳐 시작. Vehicle ID : " + vehicleId + ", Driver ID : " + driverId + ", Sensor ID : " + sensorId);
                                            // The retry argument passed here is not read;
                                            // sendRemoconRPC runs its own wait loop.
                                            sendRemoconRPC("bbxcapimgReq", -1);
                                        }
                                    }

                                } else {
                                    Logger.e(TAG, "파인 서버 로그인 실패 : ids 확인 불가");
                                }
                            } else if (status.equals("403")) {
                                Logger.e(TAG, "등록된 SNS 계정이 없음");
                            } else if (status.equals("401")) {
                                Logger.e(TAG, "SNS Access Token 갱신 필요");
                            } else {
                                Logger.e(TAG, getString(R.string.lte_server_login_fail) + " - " + status);
                            }
                            Logger.d(TAG, "Body:" + body);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Keeps a running badge count in PREF_KEY_BADGE_COUNT. Each call reads, adds one and saves,
     * then sends the launcher badge broadcast with that count. A stored 2 therefore becomes 3 in
     * both the preference and the broadcast.
     */
    private void addBadge() {
        int count = prefManager.getInt("PREF_KEY_BADGE_COUNT", 0);
        count ++;
        prefManager.setInt("PREF_KEY_BADGE_COUNT", count);
        // The badge broadcast names the package and a launcher activity class; launchers that
        // listen for this action update the icon badge.
        Intent intentBadge = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intentBadge.putExtra("badge_count_package_name", getPackageName());
        intentBadge.putExtra("badge_count_class_name", "com.solronix.finevu2.IntroActivity");
        intentBadge.putExtra("badge_count", count);
        sendBroadcast(intentBadge);

        // Every badge update also sends the parking-impact local broadcast, so any event that
        // raises the badge refreshes listeners of that broadcast.
        Util.sendLoaclBroadcast(getApplicationContext(), "com.solronix.finevu2.parking_impact");
    }

    /**
     * Sends the remote capture command on a new thread after waiting for HomeActivity's RPC lock
     * to clear. If the lock stays set, the command is dropped and the capture chain ends with no
     * log.
     */
    private void sendRemoconRPC(final String method, final int retry) {
        new Thread() {
            public void run() {
                // The callback is built first and used after the wait. Result 2001 is the only
                // code that starts image polling; any other result, a missing body or a failure
                // ends the chain.
                Callback callback = new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.e(TAG, "[sendRemoconRPC] onFailure");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.body() == null) {
                            Logger.e(TAG, "[sendRemoconRPC] response.body is null");
                            return;
                        }
                        final String body = response.body().string();
                        try {
                            JSONObject json = new JSONObject(body);
                            int result = json.getInt("result");
                            if (result == 2001) {
                                JSONObject addInfo = json.getJSONObject("addInfo");
                                // The URL in addInfo is saved to a field because
                                // getImageJsonLink's retries read it back from there.
                                mCaptureUrl = addInfo.getString("url");
                                // The capture trace starts only here, so it measures the time from
                                // an accepted capture request to the final download or give-up.
                                mTraceCapture.start();
                                getImageJsonLink(FileManager.PARKING_IMG_PATH, mCaptureUrl);
                            } else {
                                Logger.e(TAG, "Capture fail - " + result);
                            }
                            Logger.d(TAG, "Body:" + body);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                // This local counter hides the retry parameter. It goes up once per 100 ms sleep,
                // and once it passes 100 the method returns. That happens after 101 sleeps, about
                // 10.1 seconds of a lock that never clears.
                int retry = 0;
                Logger.d(TAG, "RPC LOCK : " + HomeActivity.mbRpcLock);
                while (HomeActivity.mbRpcLock) {
                    // 100ms 간격, 최대 약 10초 대기
                    if (retry > 100) {
                        return;
                    }
                    retry ++;
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The command goes through RequestData's shared client with the fixed arguments
                // shown; the response is handled by the callback above.
                RequestData.getInstance().sendRPC(method, -1, 60, 10, 10, callback);
            }
        }.start();
    }

    /**
     * 이미지 정보를 받아오는 API. 정보가 다 들어와 있으면 다운로드까지 진행.
     * @param path 저장될 폴더
     * @param url json 을 받아올 url
     */
    private void getImageJsonLink(final String path, final String url) {
        // Fetches the capture's image list on a new thread. An empty JSON array means the image is
        // not ready yet, and the callback sleeps and calls this method again. A non-empty array
        // hands its first item to downloadImageTar. A network failure only logs and ends polling
        // without stopping the capture trace.
        new Thread() {
            public void run() {
                RequestData.getInstance().getImageUrl_fixed(url, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.e(TAG, "[getImageJsonLink] onFailure");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.body() == null) {
                            Logger.e(TAG, "[getImageJsonLink] response is null");
                            return;
                        }
                        final String body = response.body().string();
                        try {
                            JSONArray json = new JSONArray(body);
                            if (json.length() == 0) {
                                // The counter goes from 0 up to 180 while polls come back empty,
                                // so up to 181 retries are made at 2-second intervals, about 6
                                // minutes. After that the trace records failure and polling stops.
                                if (mnCaptureRetry <= 180) {     // 2초 간격으로 최대 180회 재시도
                                    mnCaptureRetry ++;
                                    // The sleep runs on the HTTP callback thread before a new
                                    // thread is spawned for the next request, so each poll waits
                                    // for the previous one to finish.
                                    Thread.sleep(2000);
                                    // Retries use the field values instead of this call's
                                    // arguments; both match what sendRemoconRPC passed.
                                    getImageJsonLink(FileManager.PARKING_IMG_PATH, mCaptureUrl);            // 사진 정보가 들어올 때까지 반복 호출
                                } else {
                                    mTraceCapture.incrementMetric("success", 0L);
                                    mTraceCapture.stop();
                                }
                            } else {
                                // Only the first entry is used. Its server-relative link is joined
                                // to URL_BASE, and its name is used as the local file prefix for
                                // the tar.
                                JSONObject item = json.getJSONObject(0);
                                String link = item.getString("link");
                                String name = item.getString("name");
                                String url = RequestData.URL_BASE + link;
                                Logger.d(TAG, "capture imgUrl : " + url);

                                // An empty link skips the download, and the capture trace is left
                                // running.
                                if (link.length() > 0) {
                                    downloadImageTar(path, name, url);
                                }
                            }
                        } catch (Exception e) {
                            // Malformed JSON or a missing link or name lands here and is recorded
                            // as a failed capture.
                            e.printStackTrace();
                            mTraceCapture.incrementMetric("success", 0L);
                            mTraceCapture.stop();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Downloads the capture as a tar archive, saves it, then unpacks it into a folder chosen by
     * Android version. On Android 10 and later each image is moved into the shared pictures folder
     * under ParkingImg; on older versions it is media-scanned in place. The path argument is not
     * read here.
     */
    private void downloadImageTar(final String path, final String prefix, final String url) {
        Logger.d(TAG, "Downloading : " + url);
        RequestData.getInstance().getImage(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.d(TAG, "Download fail : " + url);
                mTraceCapture.incrementMetric("success", 0L);
                mTraceCapture.stop();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Runs on the HTTP callback thread; the whole body stream is saved to a file
                // before unpacking starts.
                InputStream inputStream = response.body().byteStream();
                FileManager fileManager = new FileManager(getApplicationContext());
                String dest = fileManager.saveParkingImageTar(prefix, inputStream);

                String unpackPath;
                // From Android 10, files are unpacked in app-private storage and moved out
                // afterwards, and the temporary folder is deleted in finally. Older versions
                // unpack straight into the parking image folder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    unpackPath = getFilesDir().getCanonicalPath() + "/Download";
                } else {
                    unpackPath = FileManager.PARKING_IMG_PATH;
                }
                try {
                    ArrayList<String> fileNames = TarUtils.decompress(dest, new File(unpackPath));
                    if (fileNames != null) {
                        for (int i = 0; i < fileNames.size(); i++) {
                            Logger.d(TAG, "unpack image : " + fileNames.get(i));
                            // Only names containing "_F" are saved as the parking image. The
                            // stored path always points into PARKING_IMG_PATH, and if several
                            // names match, the last one wins.
                            if (fileNames.get(i).contains("_F")) {
                                prefManager.setString("PREF_KEY_PARKING_IMG_NAME", FileManager.PARKING_IMG_PATH + "/" + fileNames.get(i));
                                Logger.d(TAG, "fileNames.get[" + i + "] :" + fileNames.get(i));
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                fileManager.moveFileToPictuesFolder("ParkingImg", unpackPath + "/" + fileNames.get(i));
                            } else {
                                try {
                                    MediaScanner ms = MediaScanner.newInstance(getApplicationContext());
                                    ms.mediaScanning(FileManager.PARKING_IMG_PATH + "/" + fileNames.get(i));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Success is recorded only when decompress returns a list; a null list
                        // records neither 0 nor 1 before the trace stops.
                        mTraceCapture.incrementMetric("success", 1L);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mTraceCapture.incrementMetric("success", 0L);
                } finally {
                    // The trace stops and the downloaded tar is deleted whether unpacking worked
                    // or not; on Android 10 and later the temporary unpack folder is removed too.
                    mTraceCapture.stop();
                    fileManager.deleteFile(new File(dest));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        fileManager.deleteDirectory(new File(unpackPath));
                    }
                }
                // Sent after the files are stored so listeners can reload the parking image, much
                // like the broadcast sent at parking start.
                Util.sendLoaclBroadcast("com.solronix.finevu2.bt_read", getApplicationContext(), 1);
            }
        });
    }

    /**
     * Resolves the parking coordinates to an address on a new thread, then posts the
     * parking-position notification. A failed lookup still posts it with an empty address. A null
     * or non-numeric coordinate on the geocoder path throws NumberFormatException or
     * NullPointerException, which the inner catch (IOException only) does not handle, so the outer
     * catch skips the notification.
     */
    private void showAddressNoti(final String lat, final String lon) {
        new Thread() {
            public void run() {
                String address = "";
                try {
                    Geocoder geocoder = new Geocoder(getApplicationContext());
                    try {
                        // Region setting 8, which is also the default when unset, uses the Kakao
                        // local REST API; any other value uses the platform Geocoder. The Geocoder
                        // object above is built in both cases but only used in the else branch.
                        if (prefManager.getInt("PREF_KEY_SET_REGION", 8) == 8) {
                            String KakaoRestApiKey = "KakaoAK "+ getString(R.string.kakao_rest_api_key);
                            URL url;
                            try {
                                // Longitude is passed as x and latitude as y in WGS84, with the
                                // app's REST key sent in the Authorization header.
                                String apiURL = HttpManager.KAKAO_API_URL + "/v2/local/geo/coord2address.json?x="+lon+"&y="+lat+"&input_coord=WGS84";
                                url = new URL(apiURL);
                                HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                                con.setRequestMethod("GET");
                                con.setRequestProperty("X-Requested-With", "curl");
                                con.setRequestProperty("Authorization", KakaoRestApiKey);
                                int responseCode = con.getResponseCode();
                                BufferedReader br;
                                // A non-200 reply is read from the error stream; that body has no
                                // "documents" array, so the parse below throws and the address
                                // stays empty.
                                if(responseCode==200) { // 정상 호출
                                    br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                                } else {  // 에러 발생
                                    br = new BufferedReader(new InputStreamReader(con.getErrorStream()));
                                }
                                String inputLine;
                                StringBuffer response = new StringBuffer();
                                while ((inputLine = br.readLine()) != null) {
                                    response.append(inputLine);
                                }
                                br.close();
                                con.disconnect();

                                JsonParser parser = new JsonParser();
                                JsonObject json = (JsonObject) parser.parse(response.toString());

                                JsonArray array = (JsonArray) json.get("documents");

                                // Only the first match is used, and an empty documents array
                                // throws into the catch below, leaving the address empty.
                                JsonObject object = (JsonObject) array.get(0);

                                JsonObject road_address = null;
                                JsonObject jibun_address = null;
                                if(object.has("road_address") && !object.get("road_address").isJsonNull()) {
                                    road_address = (JsonObject) object.get("road_address");
                                }
                                if(object.has("address") && !object.get("address").isJsonNull()) {
                                    jibun_address = (JsonObject) object.get("address");
                                }
                                try {
                                    // The road-name address is preferred over the lot-number
                                    // address. If both are null, address stays "".
                                    if(road_address != null) {
                                        address = road_address.get("address_name").getAsString();
                                    } else if(jibun_address != null) {
                                        address = jibun_address.get("address_name").getAsString();
                                    }
                                } catch( Exception e ) {
                                    e.printStackTrace();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Asks for at most one result and keeps its first address line.
                            List<Address> list = geocoder.getFromLocation(Double.parseDouble(lat), Double.parseDouble(lon), 1);
                            if (list != null && list.size() > 0) {
                                Address a = list.get(0);
                                address = a.getAddressLine(0);
                                // Every "null" substring in the line is replaced with a space.
                                address = address.replace("null", " ");
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    Intent intent = new Intent(getApplicationContext(), ParkingLocationActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // A null address shows "-" in the message; an empty string leaves a blank
                    // where the address would be.
                    String message = "차를 " + (address == null ? "-" : address) + " 근처에 주차했습니다. 내차 위치를 지도에 표시했습니다.";
                    mNotiManager = new NotiManager(getApplicationContext());
                    mNotiManager.sendNotificationBigText(message, NotiManager.NOTI_ID_PARKING_POSITION, intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 이미지를 다운로드하여 JPEG로 저장
     * @param path 저장 경로
     * @param prefix 파일 prefix
     * @param idx 파일 index
     * @param url 이미지 다운로드 링크
     */
    private void downloadImage(final String path, final String prefix, final int idx, final String url) {
        // Downloads one image on a new thread and decodes the response body into a Bitmap.
        // FileManager.saveJPEG then writes it using the given folder, prefix and index. Failures
        // are only logged or printed.
        Thread thread = new Thread() {
            public void run() {
                try {
                    Logger.d(TAG, "Downloading : " + url);
                    RequestData.getInstance().getImage(url, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Logger.d(TAG, "Download fail : " + url);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            try {
                                Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                                FileManager fileManager = new FileManager(getApplicationContext());
                                fileManager.saveJPEG(path, prefix, idx, bitmap);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * Only the superclass behaviour runs here and in the next two callbacks; deleted-message, sent
     * and send-error events get no handling of their own.
     */
    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    /**
     * @param messageId Cloud Messaging ID of the sent message
     */
    @Override
    public void onMessageSent(String messageId) {
        super.onMessageSent(messageId);

    }

    /**
     * @param messageId Cloud Messaging ID of the message that could not be sent.
     */
    @Override
    public void onSendError(String messageId, Exception e) {
        super.onSendError(messageId, e);

    }

    /**
     * Called when a new FCM token is generated.
     */
    @Override
    public void onNewToken(String token) {
        // The token is logged and passed on for storage; no login or server call is made here.
        Logger.d(TAG, "FCM onNewToken : " + token);
        sendRegistrationToServer(token);
    }

    /**
     * FCM 토큰을 저장한다.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        // The token is written only when it differs from the stored one, so a repeated token
        // causes no write. This stored value is the FCM token fineServerLoginAndCapture sends with
        // each server login.
        PrefManager pm = new PrefManager(this);
        if (!token.equals(pm.getString("PREF_KEY_FCM_TOKEN", ""))) {      // 이전 토큰과 값이 다를 경우 저장
            pm.setString("PREF_KEY_FCM_TOKEN", token);
            Logger.d(TAG, "FCM onNewToken : " + token);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                }
            });
            thread.start();
        }
    }
}
