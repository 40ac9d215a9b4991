package com.solronix.finevu2.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solronix.finevu2.FinevuApp;
import com.solronix.finevu2.R;
import com.solronix.finevu2.adapter.CallAdapter;
import com.solronix.finevu2.bt.BluetoothService;
import com.solronix.finevu2.util.BackPressCloseHandler;
import com.solronix.finevu2.util.FileManager;
import com.solronix.finevu2.util.FirebaseEventAPI;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.NotiManager;
import com.solronix.finevu2.util.PrefManager;
import com.solronix.finevu2.util.Util;
import com.solronix.finevu2.wifi.FineWifiManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DatabaseReference;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Home screen. onCreate stores this instance in the static mActivity and mContext, so those fields
 * point at the most recently created HomeActivity.
 */
public class HomeActivity extends AppCompatActivity {
    private static final String TAG = "HomeActivity";

    private static final int RESULT_EXTERNAL_STORAGE = 100;

    private static final int RPC_CONNECTING = 0;
    private static final int RPC_CONNECTED = 1;
    private static final int RPC_CONNECTION_FAIL = 2;

    /**
     * Values of the int "cmd" extra on the bt_read broadcast. An intent without that extra yields
     * 0, which matches none of these, so only the status-string step runs.
     */
    public static final int BR_CMD_PARKING_IMG_RECEIVED  = 1;
    public static final int BR_CMD_CONNECTION_LOST      = 2;
    public static final int BR_CMD_PARKING_MODE_CHANGED  = 3;

    private static HomeActivity mActivity;
    public static Context mContext;

    protected PrefManager prefManager;
    private FileManager mFileManager;

    private BackPressCloseHandler mBackPressCloseHandler;
    private FineWifiManager mFineWifiManager;
    private NotiManager mNotiManager;

    private static DatabaseReference mDatabase;

    public ProgressDialog progDlg = null;

    public static boolean mbIsBtConnected = false;

    public BluetoothService mBluetoothService = null;
    private BluetoothAdapter mBluetoothAdapter = null;

    private static boolean mbStateRequesting = false;
    private static boolean mbStateChecking = false;
    public static boolean mbRpcLock = false;

    private final int DELAY_GET_BBX_STATE_LTE = 3000;
    private int RPC_STATE = RPC_CONNECTING;

    public static boolean mbNeedReLogin = false;

    private ImageView mivScore;
    private TextView mtvImpactCount;
    private TextView mtvImpactCountUnit;
    private RelativeLayout mrlAiImpactCnt;
    private TextView mtvImpactPosition;
    private TextView mtvImpactPositionUnit;
    private RelativeLayout mrlAiImpactPos;

    private ImageView mivImpactBg;
    private ImageView mivImpact_front;
    private ImageView mivImpact_rear;
    private ImageView mivImpact_left;
    private ImageView mivImpact_right;
    private ImageView mivImpact_rl;
    private ImageView mivImpact_rr;
    private ImageView mivImpact_fl;
    private ImageView mivImpact_fr;

    private TextView mtvCurState;
    private TextView mtvConnectionState;
    private TextView mbtnSettingVolt;
    private TextView mbtnCurVolt;
    private ImageView mivCurState;
    private ImageView mivStatusIcon;
    private ImageView mivParkingImg;
    private RelativeLayout mrlParkingPos;
    private RelativeLayout mrlState;
    private RelativeLayout mrlBattery;
    private FrameLayout mflAlarm;
    private Button parkingLocBtn;
    private Button mbtnSetting;
    private Button mbtnRefresh;

    private LinearLayout mlayoutStatus;
    private LinearLayout mlayoutDrivingScore;
    private LinearLayout mlayoutPlayer;
    private LinearLayout mlayoutDrivingHistory;
    private LinearLayout mlayoutECall;
    private RelativeLayout mlayoutRemocon;
    private View eventBtn;
    private ImageView mivRemocon;
    private TextView mtvRemocon;

    private String region_1depth_name;
    private String region_2depth_name;
    private String region_3depth_name;

    private String road_1depth_name = "";
    private String road_2depth_name = "";
    private String road_3depth_name = "";
    private String road_name = "";

    private String lastParkLat;
    private String lastParkLon;
    private LatLng lastParkPosition;
    private String parkCam;
    private String lastParkName = "";
    private String lastParkTime;
    private int mDday;
    private boolean mbHasLocation = false;
    private boolean mbLteVerChk = false;

    private GoogleApiClient mGoogleApiClient;
    private TextView parkingLocTV;

    private ListView dialogList;
    private CallAdapter callAdapter;
    private int callDialogMode = 0;

    private JSONArray mJsonArrData;
    private LocationRequest mLocationRequest;
    private Location mCurrentLocation;

    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;

    private AlertDialog.Builder builder;
    private LayoutInflater inflater;
    private View convertView;
    private Button closeBtn;
    private String mnwStatus = "";

    private static FirebaseAnalytics mFirebaseAnalytics;

    private String mTagDialog = "dialog";

    private ImageView ivBtnAI;

    private boolean mbIsBackground = false;

    public static boolean mbUpdateing = false;

    private String mParkingImgPath;

    /**
     * mBluetoothService stays null until the binder arrives and is cleared again on disconnect, so
     * every use must check for null.
     */
    private ServiceConnection mBtService = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            Logger.e(TAG, "### BluetoothService connected");
            mBluetoothService = ((BluetoothService.Binder) binder).getService();

            updateConnectionState();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Logger.e(TAG, "### BluetoothService disconnected");
            mBluetoothService = null;
        }
    };

    /**
     * Ignores intents with no action. It refreshes the UI and badge only when PREF_KEY_LTE_MODEL
     * is set, so non-LTE models drop ACTION_UPDATE_UI.
     */
    private BroadcastReceiver lteCmdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }

            switch (action) {
                case "com.solronix.finevu2.ACTION_UPDATE_UI" : {
                    if (prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)) {
                        updateCurStateUi(false);

                        updateBadge();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Handles three actions. For bt_read, the command extra is processed first and then the status
     * string, and both can arrive on the same intent.
     */
    private BroadcastReceiver btReadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.solronix.finevu2.bt_read")) {
                // Step 1 - Command from the broadcast is handled
                int cmd = intent.getIntExtra("cmd", 0);
                switch(cmd) {
                    case BR_CMD_PARKING_IMG_RECEIVED : {
                        reloadParkingLocation();
                        break;
                    }

                    case BR_CMD_CONNECTION_LOST : {
                        Logger.d(TAG, "### BR_CMD_CONNECTION_LOST");
                        try {
                            // The service is stopped only when it is bound, reports state 0 and is
                            // still running. Clearing the field lets a later CONNECTED message
                            // bind again, because that branch runs only while mBluetoothService is
                            // null.
                            if (mBluetoothService != null && mBluetoothService.getState() == 0) {
                                if (Util.isServiceRunning(getApplicationContext(), BluetoothService.class.getName())) {
                                    stopService(new Intent(HomeActivity.this, BluetoothService.class));
                                    mBluetoothService = null;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // unbindService throws if nothing is bound, for example when the
                        // connection is lost twice, so each step has its own try block and a
                        // failure in one does not skip the other.
                        try {
                            if (mBtService != null) {
                                unbindService(mBtService);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    }

                    // PREF_KEY_PARKING_MODE 1 shows the parking state. Any other value counts as
                    // driving.
                    case BR_CMD_PARKING_MODE_CHANGED : {
                        int parkingMode = prefManager.getInt("PREF_KEY_PARKING_MODE", 0);
                        String impactEvent = prefManager.getString("PREF_KEY_IMPACT_EVENT", "0");

                        // 주차 모드
                        Logger.d(TAG, "# BR_CMD_PARKING_MODE_CHANGED : " + parkingMode);
                        if (parkingMode == 1) {
                            mivCurState.setVisibility(View.VISIBLE);
                            mivCurState.setBackgroundResource(R.drawable.img_parking);
                            mtvCurState.setText(getString(R.string.lte_state_parking));
                        } else { // 주행 모드
                            // "0" means no impact events. Any other string is shown verbatim as
                            // the count in the label.
                            if (impactEvent.equals("0")) {
                                mivCurState.setVisibility(View.VISIBLE);
                                mivCurState.setBackgroundResource(R.drawable.img_driving);
                                mtvCurState.setText(getString(R.string.lte_state_driving));
                            } else {
                                mivCurState.setVisibility(View.VISIBLE);
                                mivCurState.setBackgroundResource(R.drawable.img_alarm_car_1);
                                mtvCurState.setText("충격 감지 " + impactEvent + "건");
                            }

                            // Leaving parking mode resets the stored parking position to zero
                            // coordinates and an empty image name, so stale parking data is not
                            // shown later.
                            prefManager.setString("PREF_KEY_PARK_CAM" , "0");
                            prefManager.setString("PREF_KEY_PARK_LAT", "0.000000");
                            prefManager.setString("PREF_KEY_PARK_LON", "0.000000");
                            prefManager.setString("PREF_KEY_PARK_CAM", "0");
                            prefManager.setString("PREF_KEY_PARKING_IMG_NAME", "");
                        }

                        break;
                    }
                }

                // Step 2 - Status message is handled
                String str = intent.getStringExtra("string");
                if (str != null) {
                    // Status strings are matched exactly, so any change in the text sent by the
                    // sender silently stops these branches.
                    if (str.equals("BT State : CONNECTED")) {
                        Logger.e(TAG, "## --------------- 3");

                        enableRemocon(true);

                        // The combined icon is shown only when the modem is also connected.
                        // Otherwise it shows Bluetooth only.
                        if (FinevuApp.mbModemConnected) {
                            mivStatusIcon.setBackgroundResource(R.drawable.info_all_connect);
                        } else {
                            mivStatusIcon.setBackgroundResource(R.drawable.info_bt_connect);
                        }

                        mlayoutStatus.setBackgroundResource(R.drawable.info_bg_b);
                        mtvConnectionState.setText(R.string.lte_rpc_connected);

                        if (mBluetoothService == null) {
                            Intent bluetoothService = new Intent(HomeActivity.mContext, BluetoothService.class);
                            if (!Util.isServiceRunning(getApplicationContext(), BluetoothService.class.getName())) {
                                Logger.d(TAG, "Start BluetoothService");
                                startService(bluetoothService);
                            }

                            Logger.e(TAG, "### bindService mBtService");
                            // Flag 0 does not create the service, so the bind only completes when
                            // the service is already running, which is why it is started just
                            // above.
                            bindService(bluetoothService, mBtService, 0);
                            updateConnectionState();
                        }
                    } else if (str.equals("BT State : CONNECTING")) {
                        updateConnectionState();
                    } else if (str.equals("BT State : NONE")) {
                        updateConnectionState();
                    }
                }
            } else if (action.equals("com.solronix.finevu2.parking_impact")) {
                // The argument passed to updateAiParkingImpact depends on whether the AI2 feature
                // is supported.
                if (prefManager.isSupportAi2()) {
                    updateAiParkingImpact(200);
                } else {
                    updateAiParkingImpact(100);
                }
            } else if (action.equals("BR_SHOW_NEW_ICON")) {
                // Nothing is done for this action
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These statics are set before anything else because the service intents below are built
        // from HomeActivity.mContext.
        mContext = this;
        mActivity = this;

        prefManager = new PrefManager(getApplicationContext());
        // The model name must be loaded before it is sent as a Firebase user property on the next
        // lines.
        FirebaseEventAPI.mModelName = prefManager.getString("model", "none");

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setUserProperty("general_user", FirebaseEventAPI.mModelName);

        init_UI();

        init_Network();

        openAdView();

        IntentFilter filter;

        // Both receivers use LocalBroadcastManager, so only broadcasts sent inside this app
        // process reach them.
        filter = new IntentFilter();
        filter.addAction("com.solronix.finevu2.parking_impact");
        filter.addAction("com.solronix.finevu2.bt_read");
        filter.addAction("BR_SHOW_NEW_ICON");
        LocalBroadcastManager.getInstance(this).registerReceiver(btReadReceiver, filter);

        filter = new IntentFilter();
        filter.addAction("com.solronix.finevu2.ACTION_UPDATE_UI");
        LocalBroadcastManager.getInstance(this).registerReceiver(lteCmdReceiver, filter);

        // Records whether a stored parking position was found.
        mbHasLocation = getlastParkingData();

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        createLocationRequest();
        createLocationCallback();

        // LTE-only models never start or bind the Bluetooth service.
        if (!prefManager.isLteOnlyModel()) {
            showOverOreoDialog();

            // ## BT Service 초기화
            Intent bluetoothService = new Intent(mContext, BluetoothService.class);
            if (!Util.isServiceRunning(getApplicationContext(), BluetoothService.class.getName())) {
                Logger.d(TAG, "Start BluetoothService");
                // From Android O, background service starts are restricted. A service started this
                // way must call startForeground soon after it starts, or the system stops it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(bluetoothService);
                } else {
                    startService(bluetoothService);
                }
            }

            if (mBluetoothService == null) {
                Logger.e(TAG, "### bindService mBtService");
                bindService(bluetoothService, mBtService, 0);
            }
        }

        if (isGpsOn() == false) {
            showGpsWarnPopup();
        }

        // For LTE models the RPC state shows "connecting" unless the modem is already connected,
        // and the model property gets an "_LTE" suffix to keep it apart from Bluetooth-only use.
        if (prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)) {
            if (FinevuApp.mbModemConnected == false) {
                setRPC_StateUI(RPC_CONNECTING);
            }

            mFirebaseAnalytics.setUserProperty("model", FirebaseEventAPI.mModelName + "_LTE");

            // Logs every extra, so data from a notification that opened this screen can be traced.
            if (getIntent().getExtras() != null) {
                for (String key : getIntent().getExtras().keySet()) {
                    Object value = getIntent().getExtras().get(key);
                    Logger.d(TAG, "FCM Key: " + key + " Value: " + value);
                }
            }

            // Auto-login defaults to on when the preference was never written. Otherwise
            // LoginActivity is opened with request code 1000.
            if (prefManager.getBoolean("PREF_KEY_AUTO_LOGIN", true) == true) {
                snsTokenRefresh();
            } else {
                Intent login = new Intent(getApplicationContext(), LoginActivity.class);
                login.putExtra("IntroActivity.login", false);
                startActivityForResult(login, 1000);
            }
        } else {
            mFirebaseAnalytics.setUserProperty("model", FirebaseEventAPI.mModelName);
        }

        showFirebaseNoti();

        Logger.d(TAG, "# [onCreate] PREF_KEY_MODEL : " + prefManager.getString("model", ""));
        Logger.d(TAG, "# [onCreate] PREF_KEY_SN : " + prefManager.getString("SN", ""));
        Logger.d(TAG, "# [onCreate] PREF_KEY_MODEM_SN : " + prefManager.getString("PREF_KEY_MODEM_SN", ""));
        Logger.d(TAG, "# [onCreate] PREF_KEY_MODEM_REG : " + prefManager.getString("PREF_KEY_MODEM_REG", ""));
        Logger.d(TAG, "# [onCreate] PREF_KEY_MODEL : " + prefManager.getString("model", ""));
        Logger.d(TAG, "# [onCreate] PREF_KEY_LTE_DRIVER : " + prefManager.getString("PREF_KEY_LTE_DRIVER", ""));
        Logger.d(TAG, "# [onCreate] PREF_KEY_LTE_VEHICLE : " + prefManager.getString("PREF_KEY_LTE_VEHICLE", ""));
        Logger.d(TAG, "# [onCreate] PREF_KEY_LTE_SENSOR : " + prefManager.getString("PREF_KEY_LTE_SENSOR", ""));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The remote-control button is re-enabled from the static Bluetooth flag, because the
        // receiver may have missed a CONNECTED message while the screen was stopped.
        mbIsBackground = false;

        if (mbIsBtConnected == true) {
            enableRemocon(true);
        }
    }
}
