/*
 * Runs the home screen of a vehicle blackbox companion app. It shows the blackbox's connection,
 * driving or parking state, voltages, parking position, drive score and impact alerts. The
 * blackbox is reached through a bound BluetoothService or, for LTE models, through a remote
 * server. For LTE models the control path is a chain: snsTokenRefresh renews the social-login
 * token, enableOnlineService fetches the FCM token, fineServerLogin stores the returned ids,
 * getSensorInfo reads the line status, and getValidity loads the drive score and may start state
 * polling and getCurStateRPC. Most state is shared through PrefManager keys and a few static
 * flags, so background callbacks write prefs and then post view updates with runOnUiThread or
 * local broadcasts that the two receivers turn into redraws. init_UI must run before anything
 * touches views or mConnectingAnimation, and onDestroy clears the static flags that end the
 * polling loop.
 */
package com.solronix.finevu2.ui;

import android.Manifest;
import android.accounts.Account;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.kakao.auth.AccessTokenCallback;
import com.kakao.auth.Session;
import com.kakao.auth.authorization.accesstoken.AccessToken;
import com.kakao.network.ErrorResult;
import com.solronix.finevu2.FinevuApp;
import com.solronix.finevu2.LoginManager;
import com.solronix.finevu2.R;
import com.solronix.finevu2.adapter.CallAdapter;
import com.solronix.finevu2.ai.VideoFileListActivity;
import com.solronix.finevu2.bt.BTDeviceListActivity;
import com.solronix.finevu2.bt.BluetoothService;
import com.solronix.finevu2.bt.DeviceListActivity;
import com.solronix.finevu2.fcm.FineFcmManager;
import com.solronix.finevu2.fineServer.RequestData;
import com.solronix.finevu2.network.HttpManager;
import com.solronix.finevu2.ui.dialog.AdDialog;
import com.solronix.finevu2.ui.dialog.ConnectedExpireDialog;
import com.solronix.finevu2.ui.dialog.ConnectedExpiredDialog;
import com.solronix.finevu2.ui.dialog.ServerNotiDialog;
import com.solronix.finevu2.util.BackPressCloseHandler;
import com.solronix.finevu2.util.FileManager;
import com.solronix.finevu2.util.FineVuDialogFragment;
import com.solronix.finevu2.util.FirebaseEventAPI;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.NotiManager;
import com.solronix.finevu2.util.PrefManager;
import com.solronix.finevu2.util.Util;
import com.solronix.finevu2.wifi.FineWifiManager;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class HomeActivity extends AppCompatActivity {
    private static final String TAG = "HomeActivity";

    /**
     * Request code that checkStoragePermission hands to requestPermissions when storage access is
     * still missing. The grant result comes back to the activity under this code.
     */
    private static final int RESULT_EXTERNAL_STORAGE = 100;

    /**
     * Values for RPC_STATE passed to setRPC_StateUI: 0 draws the connecting animation, 1 draws the
     * connected look and enables the remote-control tile, 2 draws the retry animation after a
     * failed state query. getCurStateRPC passes the raw numbers 1 and 2 rather than these names,
     * so the constants and those literals must stay in step.
     */
    private static final int RPC_CONNECTING = 0;
    private static final int RPC_CONNECTED = 1;
    private static final int RPC_CONNECTION_FAIL = 2;

    /**
     * Command codes carried in the int extra "cmd" of the bt_read local broadcast and dispatched
     * in btReadReceiver. The extra defaults to 0 there, which matches none of these codes, so a
     * broadcast without a command only runs the status-string step.
     */
    public static final int BR_CMD_PARKING_IMG_RECEIVED  = 1;
    public static final int BR_CMD_CONNECTION_LOST      = 2;
    public static final int BR_CMD_PARKING_MODE_CHANGED  = 3;

    /**
     * Static handle set in onCreate and returned by getInstance so other classes can reach the
     * live activity. mContext holds the same object as a Context and is used by worker-thread
     * callbacks to build toasts and intents.
     */
    private static HomeActivity mActivity;
    public static Context mContext;

    /**
     * Shared store through which almost every method passes state: worker-thread callbacks write
     * keys such as PREF_KEY_BBX_STATE and PREF_KEY_BBX_VOLT, and the UI methods read them back. It
     * is created at the top of onCreate, so init_UI, init_Network and both receivers depend on
     * that happening first.
     */
    protected PrefManager prefManager;
    private FileManager mFileManager;

    private BackPressCloseHandler mBackPressCloseHandler;
    private FineWifiManager mFineWifiManager;
    private NotiManager mNotiManager;

    /**
     * Holds the server_noti database reference opened by showFirebaseNoti. It is only assigned
     * when the stored blocked notice version differs from the version on the server.
     */
    private static DatabaseReference mDatabase;

    /**
     * Current progress dialog or null. Both showProgressDlg overloads dismiss the previous one
     * before opening a new one, and dismissProgressDlg nulls the field after a successful dismiss,
     * so isProgressDlgShowing can simply test for null.
     */
    public ProgressDialog progDlg = null;

    /**
     * Static link flag written by updateConnectionState, true in BluetoothService state 3 and
     * false in states 0 and 2. onStart reads it to re-enable the remote-control tile when the
     * screen comes back.
     */
    public static boolean mbIsBtConnected = false;

    /**
     * Bound service instance, set in onServiceConnected and cleared on disconnect or when
     * BR_CMD_CONNECTION_LOST stops the service. Binding is asynchronous, so each user here checks
     * it for null before calling into the service.
     */
    public BluetoothService mBluetoothService = null;
    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * mbStateRequesting marks one sendGetState request in flight so the polling loop never stacks
     * requests. mbStateChecking keeps that loop alive and also guards against starting a second
     * loop. mbRpcLock makes an overlapping getCurStateRPC call return early. All three are static
     * and therefore shared by every instance of this activity; onDestroy resets the first two.
     */
    private static boolean mbStateRequesting = false;
    private static boolean mbStateChecking = false;
    public static boolean mbRpcLock = false;

    private final int DELAY_GET_BBX_STATE_LTE = 3000;
    /**
     * Last value given to setRPC_StateUI. The posted UI runnable switches on this field rather
     * than on its parameter, so if a newer call arrives before the runnable runs, the newer value
     * decides what is drawn.
     */
    private int RPC_STATE = RPC_CONNECTING;

    /**
     * Public static request for a fresh fineServerLogin. onResume consumes it by clearing it
     * before logging in, so each time it is set exactly one extra login is attempted on the next
     * resume.
     */
    public static boolean mbNeedReLogin = false;

    /**
     * mivScore shows the drive-score image chosen in getDriveScoreStat. The count and position
     * texts and their unit labels below are filled by parseAi1Value, parseAi2Value and the driving
     * branch of updateCurStateUi, which also resets their colours.
     */
    private ImageView mivScore;
    private TextView mtvImpactCount;
    private TextView mtvImpactCountUnit;
    private RelativeLayout mrlAiImpactCnt;
    private TextView mtvImpactPosition;
    private TextView mtvImpactPositionUnit;
    /**
     * Badge text on the alarm tile; updateBadge shows the stored count there for LTE models and
     * hides it otherwise.
     */
    private TextView accidentCount;
    private RelativeLayout mrlAiImpactPos;

    /**
     * One background car image plus eight overlay images, one per impact position. parseAi2Value
     * makes visible the overlay whose position code 1 to 8 matches an impact, and the driving
     * branch of updateCurStateUi hides all eight again.
     */
    private ImageView mivImpactBg;
    private ImageView mivImpact_front;
    private ImageView mivImpact_rear;
    private ImageView mivImpact_left;
    private ImageView mivImpact_right;
    private ImageView mivImpact_rl;
    private ImageView mivImpact_rr;
    private ImageView mivImpact_fl;
    private ImageView mivImpact_fr;

    /**
     * Status area: mtvConnectionState and mivStatusIcon show the link state, mtvCurState the
     * blackbox state text, and the two voltage fields the current and the cut-off voltage.
     * mConnectingAnimation holds the AnimationDrawable most recently read from mivStatusIcon's
     * background, so it can be stopped before the icon background is replaced.
     */
    private TextView mtvCurState;
    private TextView mtvConnectionState;
    private TextView mbtnSettingVolt;
    private TextView mbtnCurVolt;
    private ImageView mivCurState;
    private ImageView mivStatusIcon;
    private AnimationDrawable mConnectingAnimation;
    private ImageView mivParkingImg;
    private RelativeLayout mrlParkingPos;
    private RelativeLayout mrlState;
    private RelativeLayout mrlBattery;
    private FrameLayout mflAlarm;
    private Button parkingLocBtn;
    private Button mbtnSetting;
    private Button mbtnRefresh;

    /**
     * Home tiles. Which of mlayoutECall and mlayoutDrivingScore is visible depends on
     * PREF_KEY_LTE_MODEL, and init_UI chooses between mlayoutDrivingHistory and mlayoutPlayer by
     * the stored model name.
     */
    private LinearLayout mlayoutStatus;
    private LinearLayout mlayoutDrivingScore;
    private LinearLayout mlayoutPlayer;
    private LinearLayout mlayoutDrivingHistory;
    private LinearLayout mlayoutECall;
    private RelativeLayout mlayoutRemocon;
    private View eventBtn;
    private ImageView mivRemocon;
    private TextView mtvRemocon;

    /**
     * Region names from the address part of the reverse-geocode response; drawAddress joins all
     * three, separated by spaces, while an LTE blackbox is driving.
     */
    private String region_1depth_name;
    private String region_2depth_name;
    private String region_3depth_name;

    /**
     * Road-address names set by getAddressKakao when the response carries a road_address object.
     * They start as empty strings so they are never null.
     */
    private String road_1depth_name = "";
    private String road_2depth_name = "";
    private String road_3depth_name = "";
    private String road_name = "";

    /**
     * Last known car position as strings and as a LatLng. getlastParkingData loads them from
     * prefs, getCarPos overwrites them in memory with the server's position, and getAddressKakao
     * and drawAddress read them. The string "0.000000" in either coordinate stands for no stored
     * position.
     */
    private String lastParkLat;
    private String lastParkLon;
    private LatLng lastParkPosition;
    private String parkCam;
    /**
     * Place name used by drawAddress. getAddressKakao sets it to the third-level region name, to
     * the no-information text when the address part is missing, or to empty when the lookup
     * throws.
     */
    private String lastParkName = "";
    private String lastParkTime;
    /**
     * Day count returned by Util.getDDay in getValidity. It stays 0 until that runs, which keeps
     * the first, Bluetooth-only branch of openRemoconView closed.
     */
    private int mDday;
    /**
     * mbHasLocation caches the result of the last getlastParkingData. mbLteVerChk makes
     * getCurStateRPC request version information only once per activity instance.
     */
    private boolean mbHasLocation = false;
    private boolean mbLteVerChk = false;

    /**
     * Built and connected inside the google branch of snsTokenRefresh, on its worker thread, and
     * disconnected in that branch's finally block.
     */
    private GoogleApiClient mGoogleApiClient;
    private TextView parkingLocTV;

    /**
     * Emergency-call dialog list and its adapter. callDialogMode is 0 while the first level is
     * shown and becomes 1 after a category is tapped in region 8, after which the next tap dials.
     */
    private ListView dialogList;
    private CallAdapter callAdapter;
    private int callDialogMode = 0;

    /**
     * Event array from the last updateAiParkingImpact response; it is kept after being passed to
     * the AI1 or AI2 parser.
     */
    private JSONArray mJsonArrData;
    /**
     * Request built once in createLocationRequest. mCurrentLocation is updated by
     * mLocationCallback and read by drawAddress for the distance text; it stays null until the
     * first location result arrives.
     */
    private LocationRequest mLocationRequest;
    private Location mCurrentLocation;

    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    /**
     * Becomes true on the first getCurrentLocation call and nothing sets it back to false, so
     * every later onResume restarts the updates that onPause removed.
     */
    private boolean mbLocationRequested = false;

    /**
     * Pieces of the emergency-call dialog; emergencyCall rebuilds all of them each time the dialog
     * opens.
     */
    private AlertDialog.Builder builder;
    private LayoutInflater inflater;
    private View convertView;
    private Button closeBtn;
    private TextView titleTV;
    /**
     * Network status string from getSensorInfo. getValidity reads it to decide whether to check
     * expiry and start polling, so getSensorInfo must finish before getValidity runs, which its
     * finally block guarantees.
     */
    private String mnwStatus = "";

    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Fragment tag used both to show and to find the current dialog fragment. A non-empty tag
     * passed to showConfirmDialog replaces it for all later show and close calls.
     */
    private String mTagDialog = "dialog";

    private ImageView ivBtnAI;

    /**
     * Set in onStop and cleared in onStart. The polling thread reads it and sleeps 5 s per round
     * instead of requesting state while the screen is hidden.
     */
    private boolean mbIsBackground = false;

    /**
     * Debounce flag shared by the refresh button, which releases it after 3000 ms, and the
     * remote-control tile, which releases it after 500 ms. Because they share it, pressing one
     * also blocks the other until its timer runs.
     */
    private boolean mbBtnBlock = true;

    public static boolean mbUpdateing = false;

	/**
	 * Lists used by checkStoragePermission: the wanted permissions and those among them not yet
	 * granted.
	 */
	private ArrayList<String> permissions;
	private ArrayList<String> permissionsToRequest;

    /**
     * Path of the parking image that openParkingImg opens outside LTE mode. init_UI sets it to the
     * newest file in FileManager.PARKING_IMG_PATH, and getParkingImg refreshes it below Android
     * 10.
     */
    private String mParkingImgPath;

    /**
     * Binding callback for BluetoothService. bindService is called with flags 0, which does not
     * create the service, so onCreate and btReadReceiver start the service before binding for the
     * connection to arrive.
     */
    private ServiceConnection mBtService = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            Logger.e(TAG, "### BluetoothService connected");
            // The cast assumes the service returns its BluetoothService.Binder. Once the field is
            // set, updateConnectionState can read the live link state and redraw the status area.
            mBluetoothService = ((BluetoothService.Binder) binder).getService();

            updateConnectionState();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Logger.e(TAG, "### BluetoothService disconnected");
            // unbindService does not trigger this callback; it reports a lost connection,
            // typically when the service's process dies.
            mBluetoothService = null;
        }
    };

    /**
     * Receives ACTION_UPDATE_UI, which the polling thread broadcasts after storing each state
     * response, and redraws the state area and badge from prefs. The LTE check keeps a non-LTE
     * screen from being rewritten with LTE state.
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
                        // false keeps the stored parking data; only getCurStateRPC passes true,
                        // which clears that data when the state is driving.
                        updateCurStateUi(false);

                        updateBadge();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Handles three local actions: bt_read carries a command code and/or a status string from the
     * Bluetooth side, parking_impact refreshes the impact summary, and BR_SHOW_NEW_ICON is
     * accepted without any effect.
     */
    private BroadcastReceiver btReadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // For bt_read both steps below run on the same intent, so one broadcast can carry a
            // cmd extra and a status string and both are handled.
            if (action.equals("com.solronix.finevu2.bt_read")) {
                // Step 1 - Command from the broadcast is handled
                int cmd = intent.getIntExtra("cmd", 0);
                switch(cmd) {
                    case BR_CMD_PARKING_IMG_RECEIVED : {
                        // A new parking image arrived: reload the position, thumbnail and address
                        // from prefs.
                        reloadParkingLocation();
                        break;
                    }

                    case BR_CMD_CONNECTION_LOST : {
                        Logger.d(TAG, "### BR_CMD_CONNECTION_LOST");
                        try {
                            // The service is stopped only if it is idle (STATE_NONE) and still
                            // running. Either way the binding is dropped in the next block.
                            if (mBluetoothService != null && mBluetoothService.getState() == BluetoothService.STATE_NONE) {
                                if (Util.isServiceRunning(getApplicationContext(), BluetoothService.class.getName())) {
                                    stopService(new Intent(HomeActivity.this, BluetoothService.class));
                                    mBluetoothService = null;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            if (mBtService != null) {
                                // unbindService throws IllegalArgumentException when the
                                // connection is not currently bound; the catch absorbs it, so the
                                // command can arrive more than once without crashing.
                                unbindService(mBtService);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    }

                    case BR_CMD_PARKING_MODE_CHANGED : {
                        // Parking mode 1 is parking; any other value is treated as driving.
                        // PREF_KEY_IMPACT_EVENT holds the impact count as text, with "0" meaning
                        // none.
                        int parkingMode = prefManager.getInt("PREF_KEY_PARKING_MODE", 0);
                        String impactEvent = prefManager.getString("PREF_KEY_IMPACT_EVENT", "0");

                        // 주차 모드
                        Logger.d(TAG, "# BR_CMD_PARKING_MODE_CHANGED : " + parkingMode);
                        if (parkingMode == 1) {
                            mivCurState.setVisibility(View.VISIBLE);
                            mivCurState.setBackgroundResource(R.drawable.img_parking);
                            mtvCurState.setText(getString(R.string.lte_state_parking));
                        } else { // 주행 모드
                            // With a non-zero count the state text shows it, e.g. a stored "3"
                            // puts 3 between the impact label and the count unit.
                            if (impactEvent.equals("0")) {
                                mivCurState.setVisibility(View.VISIBLE);
                                mivCurState.setBackgroundResource(R.drawable.img_driving);
                                mtvCurState.setText(getString(R.string.lte_state_driving));
                            } else {
                                mivCurState.setVisibility(View.VISIBLE);
                                mivCurState.setBackgroundResource(R.drawable.img_alarm_car_1);
                                mtvCurState.setText("충격 감지 " + impactEvent + "건");
                            }

                            // Leaving parking wipes the saved parking position, camera and image
                            // name, so the next getlastParkingData sees "0.000000" and reports no
                            // location.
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
                // Only the three exact status strings below are handled; any other text is
                // ignored.
                if (str != null) {
                    if (str.equals("BT State : CONNECTED")) {
                        Logger.e(TAG, "## --------------- 3");

                        // Connected over Bluetooth: enable the remote control and choose the
                        // combined icon if the modem link is also up, otherwise the Bluetooth-only
                        // icon.
                        enableRemocon(true);

                        if (FinevuApp.mbModemConnected) {
                            mivStatusIcon.setBackgroundResource(R.drawable.info_all_connect);
                        } else {
                            mivStatusIcon.setBackgroundResource(R.drawable.info_bt_connect);
                        }

                        mlayoutStatus.setBackgroundResource(R.drawable.info_bg_b);
                        mtvConnectionState.setText(R.string.lte_rpc_connected);

                        // If the status arrives before binding finished or after the service was
                        // dropped, the service is started (plain startService here) when not
                        // running, then bound again and the status area redrawn.
                        if (mBluetoothService == null) {
                            Intent bluetoothService = new Intent(HomeActivity.mContext, BluetoothService.class);
                            if (!Util.isServiceRunning(getApplicationContext(), BluetoothService.class.getName())) {
                                Logger.d(TAG, "Start BluetoothService");
                                startService(bluetoothService);
                            }

                            Logger.e(TAG, "### bindService mBtService");
                            bindService(bluetoothService, mBtService, 0);
                            updateConnectionState();
                        }
                    } else if (str.equals("BT State : CONNECTING")) {
                        // CONNECTING and NONE redraw from the service's own state, which does
                        // nothing while the service is unbound.
                        updateConnectionState();
                    } else if (str.equals("BT State : NONE")) {
                        updateConnectionState();
                    }
                }
            } else if (action.equals("com.solronix.finevu2.parking_impact")) {
                // The AI version decides which parser reads the event history: 200 selects the AI2
                // parser, 100 the AI1 parser.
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

    /**
     * Sets up in a fixed order: statics and prefs first, because init_UI, init_Network and the
     * receivers read them; views next, so receivers and callbacks registered afterwards find them;
     * then the Bluetooth service start and bind for models that are not LTE-only, the GPS warning,
     * and for LTE models either the silent token refresh or the login screen; the server notice
     * check comes last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        mActivity = this;

        prefManager = new PrefManager(getApplicationContext());
        // The model name is cached in FirebaseEventAPI for event logging and also set as an
        // analytics user property.
        FirebaseEventAPI.mModelName = prefManager.getString("model", "none");

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setUserProperty("general_user", FirebaseEventAPI.mModelName);

        // init_UI must come before anything that touches views. It also creates
        // mConnectingAnimation, which setRPC_StateUI and updateConnectionState stop and restart.
        init_UI();

        // Records the Wi-Fi state and, unless the model is LTE-only, turns Bluetooth on or
        // finishes when the device has no adapter.
        init_Network();

        openAdView();

        IntentFilter filter;

        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent through the
        // same manager in this process reach them; onDestroy unregisters both.
        filter = new IntentFilter();
        filter.addAction("com.solronix.finevu2.parking_impact");
        filter.addAction("com.solronix.finevu2.bt_read");
        filter.addAction("BR_SHOW_NEW_ICON");
        LocalBroadcastManager.getInstance(this).registerReceiver(btReadReceiver, filter);

        filter = new IntentFilter();
        filter.addAction("com.solronix.finevu2.ACTION_UPDATE_UI");
        LocalBroadcastManager.getInstance(this).registerReceiver(lteCmdReceiver, filter);

        // Reads the stored parking position. A real position also starts the reverse-geocode
        // thread, whose result is later drawn into views created by init_UI.
        mbHasLocation = getlastParkingData();

        // The location client, request and callback must exist before onResume calls
        // getCurrentLocation through reloadParkingLocation or directly.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        createLocationRequest();
        createLocationCallback();

        // Models that are not LTE-only talk to the blackbox over Bluetooth, so the service is
        // started and bound here.
        if (!prefManager.isLteOnlyModel()) {
            showOverOreoDialog();

            // ## BT Service 초기화
            Intent bluetoothService = new Intent(mContext, BluetoothService.class);
            if (!Util.isServiceRunning(getApplicationContext(), BluetoothService.class.getName())) {
                Logger.d(TAG, "Start BluetoothService");
                // From Android 8 a service started while the app may be in the background must be
                // started as a foreground service, hence startForegroundService on those versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(bluetoothService);
                } else {
                    startService(bluetoothService);
                }
            }

            // In a fresh onCreate mBluetoothService is still null, so binding happens here;
            // onServiceConnected then calls updateConnectionState.
            if (mBluetoothService == null) {
                Logger.e(TAG, "### bindService mBtService");
                bindService(bluetoothService, mBtService, 0);
            }
        }

        // The warning popup appears when the GPS provider is off; the user can open location
        // settings from it.
        if (isGpsOn() == false) {
            showGpsWarnPopup();
        }

        // LTE models show the connecting state until the modem answers, log any extras from a
        // notification launch, and either refresh the social token silently or open login with
        // request code 1000, whose result onActivityResult handles.
        if (prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)) {
            if (FinevuApp.mbModemConnected == false) {
                setRPC_StateUI(RPC_CONNECTING);
            }

            mFirebaseAnalytics.setUserProperty("model", FirebaseEventAPI.mModelName + "_LTE");

            if (getIntent().getExtras() != null) {
                for (String key : getIntent().getExtras().keySet()) {
                    Object value = getIntent().getExtras().get(key);
                    Logger.d(TAG, "FCM Key: " + key + " Value: " + value);
                }
            }

            // PREF_KEY_AUTO_LOGIN defaults to true here, so a device with no stored value tries
            // the silent token path first.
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

        // Runs for every model type, after the LTE login chain has been started.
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

    /**
     * Clears the background flag so the polling thread resumes requests, and re-enables the
     * remote-control tile if Bluetooth was connected while the screen was hidden.
     */
    @Override
    protected void onStart() {
        super.onStart();

        mbIsBackground = false;

        if (mbIsBtConnected == true) {
            enableRemocon(true);
        }
    }

    /**
     * Reads server_noti_ver once and stores it under PREF_KEY_SERVER_NOTI_VER. If it differs from
     * PREF_KEY_BLOCK_NOTI_VER, it reads server_noti once and shows its text when show_noti is
     * true. Both reads are single-value listeners, so later server changes are not pushed to this
     * screen.
     */
    private void showFirebaseNoti() {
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
                    // Equal versions skip the notice, e.g. blocked "5" and server "5" shows
                    // nothing, while server "6" goes on to read the notice.
                    if (!blockVer.equals(serverNotiVer)) {
                        mDatabase = FirebaseDatabase.getInstance().getReference("server_noti");
                        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                Boolean showNoti = dataSnapshot.child("show_noti").getValue(Boolean.class);
                                if (showNoti != null && showNoti) {

                                    // Missing user type or text children come back as null; a null
                                    // text is still passed to the dialog.
                                    String userTypeStr = dataSnapshot.child("show_noti_user_type").getValue(String.class);
                                    String notiTestStr = dataSnapshot.child("show_noti_test").getValue(String.class);

                                    //LTE 타겟 공지인 경우 센서 ID를 체크
                                    if (userTypeStr != null && userTypeStr.contains("lte")) {
                                        // Notices whose user type contains lte go only to users
                                        // with a usable sensor id, by the same test
                                        // fineServerLogin uses: no "null" text and more than 10
                                        // characters. The return keeps such notices from every
                                        // other user.
                                        String lte_sensor_str = prefManager.getString("PREF_KEY_LTE_SENSOR", "");
                                        if (!lte_sensor_str.contains("null") && lte_sensor_str.length() > 10) {
                                            showServerNotiDialog(notiTestStr);
                                        }
                                        return;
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

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Renews the social-login token on a worker thread, because blockingConnect, await and
     * GoogleAuthUtil.getToken block and must not run on the main thread. On success the token is
     * saved to PREF_KEY_LOGIN_TOKEN and enableOnlineService continues the chain; on failure the
     * login screen opens. isErrorOccured starts true and each branch clears it only once it has
     * dealt with the outcome.
     */
    private void snsTokenRefresh() {
        Thread thread = new Thread() {
            public void run() {
                boolean isErrorOccured = true;

                String login_type = prefManager.getString("PREF_KEY_LOGIN_TYPE", "");
                switch (login_type) {
                    case "google":
                        // Requests email, an ID token and a server auth code for the client id
                        // from resources; silentSignIn returns an account only when the user has
                        // signed in on this device before.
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
                                    // break inside the try leaves the switch, but the finally
                                    // block runs first and opens login, since isErrorOccured is
                                    // still true.
                                    break;
                                }

                                Account mAccount = account.getAccount();
                                if (mAccount == null) {
                                    Logger.e(TAG, "# [snsTokenRefresh] Google getAccount is null");
                                    break;
                                }
                                // Asks for a token with the profile and email OAuth2 scopes; a
                                // null or empty result is handled as failure.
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
                            // The finally block disconnects the client and opens login on error,
                            // then clears the flag so the check after the switch does not open
                            // login a second time.
                            mGoogleApiClient.disconnect();
                            if (isErrorOccured) moveToLoginActivity();
                            // 로그인 화면 이동은 여기서 한 번만 처리
                            isErrorOccured = false;
                        }
                        break;
                    case "kakao":
                        // When the session is not open, the refresh callback decides: success
                        // stores the new token and continues, failure opens login. The flag is
                        // cleared regardless, because the callback handles failure itself.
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

                        isErrorOccured = false;
                        break;
                    case "naver":
                        // This login type has no token refresh here, so a logged-out session
                        // leaves the flag set and the check after the switch opens login.
                        if (LoginManager.getInstance(getApplicationContext()).isNaverLoggedIn()) {
                            Logger.d(TAG, "Login with naver");
                            enableOnlineService();
                            isErrorOccured = false;
                            break;
                        } else {
                            //네이버는 access token refresh 없음
                            break;
                        }
                    // An empty or unknown login type is not treated as an error, so nothing
                    // further happens on that path.
                    default:
                        isErrorOccured = false;
                        break;
                }
                if (isErrorOccured) moveToLoginActivity();
            }
        };
        thread.start();
    }

    /**
     * Step two of the LTE chain: fetch the current FCM token, store it if non-empty, then call
     * fineServerLogin. Listeners on Google Play services tasks run on the main thread by default,
     * which fineServerLogin needs because it writes to a view first. The failure listener only
     * toasts, so login does not proceed without a token. The Play Services check at the end starts
     * at once and does not wait for the token.
     */
    private void enableOnlineService() {
        //1. FCM 서비스 상태 확인
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {

                if (task.getResult() != null) {
                    String fCMToken = task.getResult();
                    Logger.d(TAG, "# [enableOnlineService] FCM current token : " + fCMToken);

                    // An empty token is not stored, so the previously saved token, or an empty
                    // one, is what fineServerLogin sends.
                    if (fCMToken.length() > 0) {
                        prefManager.setString("PREF_KEY_FCM_TOKEN", fCMToken);
                    }
                    fineServerLogin();
                }
            } else {
                Logger.e(TAG, "getInstanceId failed" + task.getException());
            }
        }).addOnFailureListener(e -> showToast("푸시 서비스를 이용할 수 없습니다."));

        //2. Check Google Play Service Status
        FineFcmManager fcmManager = FineFcmManager.createInstance(this);
        // Runs immediately after the token request is queued, not after it completes.
        fcmManager.checkGooglePlayServiceStatus();
    }

    /**
     * Restarts location updates if they were ever requested, refreshes the AI1 impact summary once
     * server login is done, and swaps tiles by model type. A pending mbNeedReLogin triggers one
     * more fineServerLogin.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mbLocationRequested) {
            getCurrentLocation();
        }
        // AI2 models get their impact summary from getCurStateRPC, so only non-AI2 models refresh
        // here, and only after server login.
        if (!prefManager.isSupportAi2()) {
            if (FinevuApp.mbServerLogin)
                updateAiParkingImpact(100);
        }

        if (prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)) {
            // A stored state of 0 skips the reload; any other value, including -1 from a failed
            // query, reloads the parking card.
            if (prefManager.getInt("PREF_KEY_BBX_STATE", 0) != 0)
                reloadParkingLocation();

            mlayoutECall.setVisibility(View.GONE);
            mlayoutDrivingScore.setVisibility(View.VISIBLE);
            updateBadge();
        } else {
            // Non-LTE models always reload parking data and redraw the Bluetooth state on resume.
            reloadParkingLocation();
            updateConnectionState();

            mlayoutECall.setVisibility(View.VISIBLE);
            mlayoutDrivingScore.setVisibility(View.GONE);
        }

        // Cleared before logging in, so the flag requests exactly one login per set.
        if (mbNeedReLogin) {
            mbNeedReLogin = false;
            fineServerLogin();
        }
    }

    /**
     * Location updates are removed while the screen is not visible; onResume restarts them when
     * mbLocationRequested is true.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopLocationUpdates();
    }

    /**
     * Another screen can request a logout by delivering an intent with myinfoactivity.logout set.
     * Auto-login is switched off so the next launch also goes to login, and the login result
     * returns as request 1000.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            boolean isNeedToLogout = intent.getBooleanExtra("myinfoactivity.logout", false);
            if (isNeedToLogout) {
                prefManager.setBoolean("PREF_KEY_AUTO_LOGIN", false);
                Intent login = new Intent(this, LoginActivity.class);
                login.putExtra("IntroActivity.login", false);
                startActivityForResult(login, 1000);
            }
        }
    }

    /**
     * Logs in to the app server with the stored login type, SNS token and FCM token, timing the
     * call with a Performance trace. Status 200 with an ids object stores driver, vehicle, sensor
     * and modem ids and marks the account as LTE; a usable sensor id then sets
     * FinevuApp.mbServerLogin, broadcasts server_connected and continues with getSensorInfo. 403
     * disables auto-login, 401 reruns snsTokenRefresh, other statuses toast the code. Callbacks
     * arrive on OkHttp's thread, so every view change is posted with runOnUiThread.
     */
    private void fineServerLogin() {
        Logger.d(TAG, "# [fineServerLogin] 파인 서버 로그인 시작");
        // Must be called on the main thread, because it writes to a view before starting the
        // worker thread.
        mtvCurState.setText(R.string.lte_server_login);

        Thread thread = new Thread() {
            @Override
            public void run() {
                final Trace loginTrace = FirebasePerformance.getInstance().newTrace("fine_server_login");
                loginTrace.start();

                String login_type = prefManager.getString("PREF_KEY_LOGIN_TYPE", "");
                String login_token = prefManager.getString("PREF_KEY_LOGIN_TOKEN", "");
                String ft_token = prefManager.getString("PREF_KEY_FCM_TOKEN", "");
                RequestData.getInstance().serverLogin2(login_type, login_token, ft_token, new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Adding 0 to the success metric records a failed call with a zero
                                // count; the success path adds 1 to the same metric, so the two
                                // can be told apart.
                                loginTrace.incrementMetric("success", 0);
                                loginTrace.stop();
                                dismissProgressDlg();
                                showToast(getString(R.string.lte_server_login_fail) + "1");
                                // The failure paths open LoginActivity without a request code, so
                                // no result comes back to onActivityResult from them.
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

                        // string reads and closes the body on the network thread; only the
                        // resulting text is handed to the UI thread.
                        final String body = response.body().string();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jResponse = new JSONObject(body);
                                    // status is read as a string, so comparisons below use
                                    // equals("200") rather than numbers.
                                    String status = jResponse.getString("status");

                                    if (status.equals("200")) {
                                        loginTrace.incrementMetric("success", 1);
                                        loginTrace.stop();

                                        if (jResponse.has("ids")) {
                                            JSONObject ids = jResponse.getJSONObject("ids");
                                            String modemId = "", driverId = "", vehicleId = "", sensorId = "";
                                            if (ids.has("cid")) modemId = ids.getString("cid");
                                            if (ids.has("driver")) driverId = ids.getString("driver");
                                            if (ids.has("vehicle")) vehicleId = ids.getString("vehicle");
                                            if (ids.has("sensor")) sensorId = ids.getString("sensor");
                                            // unpaused is optional; when present it is copied as
                                            // an int into PREF_KEY_LTE_PAUSED.
                                            if (ids.has("unpaused")) {
                                                int isNetworkPaused = ids.getInt("unpaused");
                                                prefManager.setInt("PREF_KEY_LTE_PAUSED", isNetworkPaused);
                                            }

                                            prefManager.setBoolean("PREF_KEY_LTE_MODEL", true);
                                            prefManager.setString("PREF_KEY_LTE_DRIVER", driverId);
                                            prefManager.setString("PREF_KEY_LTE_VEHICLE", vehicleId);
                                            prefManager.setString("PREF_KEY_LTE_SENSOR", sensorId);
                                            // Only the last 7 characters of the modem id are kept:
                                            // a 12-character id keeps characters 6 to 12 through
                                            // substring(5). Ids shorter than 7 leave the stored
                                            // serial unchanged.
                                            if (modemId.length() >= 7)
                                                prefManager.setString("PREF_KEY_MODEM_SN", modemId.substring(modemId.length() - 7));

                                            // A sensor id containing the text null, or 10
                                            // characters or fewer, stops the chain here with a
                                            // toast, and getSensorInfo is not called.
                                            if (sensorId.contains("null") || sensorId.length() <= 10) {
                                                showToast("파인 서버 로그인 실패 : 센서 확인 불가");
                                            } else {
                                                Logger.d(TAG, "# [fineServerLogin] 파인서버 로그인 완료 - Vehicle ID : " + vehicleId + ", Driver ID : " + driverId + ", Sensor ID : " + sensorId);

                                                //파인서버 사용 시작
                                                FinevuApp.mbServerLogin = true;
                                                // getCurStateRPC and the AI1 refresh in onResume
                                                // check FinevuApp.mbServerLogin, which was set just
                                                // before this broadcast.
                                                Util.sendLoaclBroadcast(getApplicationContext(), "com.solronix.finevu2.server_connected");
                                                Logger.d(TAG, "# [fineServerLogin] Send BR_SERVER_CONNECTED");
                                                // The progress dialog opened by the refresh button
                                                // stays up on this path until getValidity dismisses
                                                // it at the end of the chain.
                                                getSensorInfo();
                                            }
                                        } else {
                                            showToast("파인 서버 로그인 실패 : ids 확인 불가");
                                            updateCurStateUi(false);
                                            dismissProgressDlg();
                                        }
                                    } else {
                                        // Any status other than 200 stops the trace and the dialog
                                        // before the specific handling below.
                                        loginTrace.stop();
                                        dismissProgressDlg();

                                        if (status.equals("403")) {
                                            // 403: auto-login is turned off and the dialog's OK
                                            // button leads to the login screen.
                                            prefManager.setBoolean("PREF_KEY_AUTO_LOGIN", false);
                                            showLoginErrDialog(R.string.lte_server_login_unknown_user);
                                        } else if (status.equals("401")) {
                                            Logger.e(TAG, "SNS Access Token 갱신 필요");
                                            // 401: the stored SNS token is refreshed, and on
                                            // success the chain reaches this method again through
                                            // enableOnlineService.
                                            snsTokenRefresh();
                                        } else {
                                            showToast(getString(R.string.lte_server_login_fail) + " - " + status);
                                        }
                                    }

                                    Logger.d(TAG, "Body:" + body);

                                    String mCookie = prefManager.getString("PREF_COOKIE", "");
                                    Logger.d(TAG, "###### Cookie set : " + !mCookie.isEmpty());
                                } catch (Exception e) {
                                    // Any JSON error, such as a missing status field or ids that
                                    // are not an object, ends up here with failure toast number 3.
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

    /**
     * Asks the server for the sensor's details and reads detail.nwStatus. "01" and "02" pass; any
     * other value or a parse error shows a re-register toast and redraws the state area. The
     * finally block calls getValidity whatever the result, so the chain only stops on a transport
     * failure, an empty body or an empty sensor id.
     */
    private void getSensorInfo() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                String bbxId = prefManager.getString("PREF_KEY_LTE_SENSOR", "");
                // An empty sensor id returns before any request is sent, so getValidity is not
                // reached on this path either.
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
                            final String body = response.body().string();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // true : 모델 재등록 안내 필요
                                    boolean flag = false;
                                    // Reset first, so a response without nwStatus leaves it empty
                                    // and getValidity skips the expiry check. A missing detail or
                                    // nwStatus does not set the flag, so no toast appears in that
                                    // case.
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
                                                // The two accepted codes only log; they are the
                                                // values that avoid the re-register toast.
                                                if (mnwStatus.equals("01")) {
                                                    Logger.d(TAG, "# [getSensorInfo] 개통 상태 조회 - 정상개통");

                                                } else if (mnwStatus.equals("02")) {
                                                    Logger.d(TAG, "# [getSensorInfo] 개통 상태 조회 - 일시정지");
                                                } else {
                                                    flag = true;
                                                }
                                            }

                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        flag = true;
                                    } finally {
                                        // The toast appends the received status, which is empty
                                        // when the JSON itself failed to parse.
                                        if (flag) {
                                            showToast("설정에서 모델을 재등록 해주세요.(최초 등록한 SNS 계정 사용) - " + mnwStatus);
                                            updateCurStateUi(false);
                                        }
                                        // getValidity runs even after the toast, so the drive
                                        // score still loads and the progress dialog is dismissed.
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

    /**
     * Last step of the login chain: reads status, startDate and endDate, then in its finally block
     * always dismisses the progress dialog and requests the drive score. When getSensorInfo saw
     * nwStatus "01", mDday is computed from endDate; a value of 0 or less marks the state as -1
     * and starts the polling thread and the RPC state query. With a stored cookie, the expiry
     * popups are then considered. An empty body does nothing at all, not even dismissing the
     * dialog.
     */
    private void getValidity() {
        Logger.d(TAG, "# [getValidity]");
        RequestData.getInstance().getValidity(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                dismissProgressDlg();
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                if (response.body() == null) {

                } else {
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Fields missing from the response stay empty; an empty endDate is
                            // still passed to Util.getDDay, and any exception it throws is caught
                            // below.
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

                                if(mnwStatus.equals("01")) {
                                    //BBOX 만료일 알림팝업 여기서 체크
                                    try {
                                        mDday = Util.getDDay(endDate);
                                        Logger.d(TAG, "# D-DAY : " + endDate);
                                        // Storing -1 first means the poller's first request
                                        // carries -1 and updateCurStateUi shows dashes until a
                                        // real state arrives.
                                        if (mDday <= 0) {
                                            prefManager.setInt("PREF_KEY_BBX_STATE", -1);
                                            startGetStateThread();
                                            getCurStateRPC();
                                        }
                                        // The popups are considered only when PREF_COOKIE is
                                        // non-empty, i.e. after a session cookie has been stored.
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

    /**
     * Maps the day count to one of three popups, each guarded by its own pref flag so it appears
     * once per range: -30 to -8 and -7 to 0 show the warning dialog, anything above 0 shows the
     * other dialog. Example: -10 sets PREF_KEY_CONNECTED_EXPIRED_30 and shows once; a later -3
     * sets the _7 flag and shows again; values below -30 show nothing. Nothing in this class
     * resets the flags.
     */
    private void showConnectedExpirePopup(int mDday) {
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

    /**
     * Sends the bbxVerReq RPC and, on result 2001, stores firmware, safe-drive data and modem
     * versions when present, plus the model name. One model name clears PREF_KEY_LTE_ONLY and
     * every other name sets it, which changes what isLteOnlyModel reports and how getCurStateRPC
     * maps the cut-off voltage. getCurStateRPC calls this once per activity instance.
     */
    private void getVersion() {
        Logger.d(TAG, "# [RPC 버전 정보 요청]");
        Thread thread = new Thread() {
            public void run() {
                final Trace traceGetInfo = FirebasePerformance.getInstance().newTrace("rpc_get_info");
                traceGetInfo.start();

                // The numeric arguments are passed to RequestData.sendRPC unchanged;
                // getCurStateRPC sends its request with 7 in the same position.
                RequestData.getInstance().sendRPC("bbxVerReq", -1, 10, 10, 10, new Callback() {
                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {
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
                            traceGetInfo.stop();

                            final String body = response.body().string();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject jObj = new JSONObject(body);
                                        if (jObj.getInt("result") == 2001) {
                                            String model = "";
                                            String sn = "";
                                            String fw = "";
                                            String parkingCam = "";
                                            String mfw = "";

                                            JSONObject addInfoJObj = jObj.getJSONObject("addInfo");
                                            // name and serial are required; if either is missing
                                            // getString throws, and the catch shows the failure
                                            // toast.
                                            model = addInfoJObj.getString("name");
                                            sn = addInfoJObj.getString("serial");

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

                                            // model is never null here; getString either returns
                                            // text or throws.
                                            if (model != null) {
                                                prefManager.setString("model", model);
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

    /*******************************************************************************************
     * 차량 상태 조회
     ********************************************************************************************/
    // 차량 상태 조회 반복 시작
    private void startGetStateThread() {
        // Starts the LTE state-polling loop unless one is already running. Each round waits 5 s
        // while the screen is in the background or 3 s while a request is in flight; otherwise it
        // sends sendGetState with the last stored state, then the callback stores the returned
        // state and voltage and broadcasts ACTION_UPDATE_UI so lteCmdReceiver redraws. A new
        // request goes out as soon as the previous one has cleared mbStateRequesting, so requests
        // are usually about 3 s apart. onDestroy ends the loop by clearing mbStateChecking.
        if (mbStateChecking) {
            Logger.e(TAG, "# [startGetStateThread] mbStateChecking");
            return;
        }
        Thread thread = new Thread() {
            public void run() {
                mbStateChecking = true;
                while (mbStateChecking) {
                    try {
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

                        // Set before sending so later rounds wait; each callback path clears it
                        // again, the 401 path through the finally block.
                        mbStateRequesting = true;
                        try {
                            Logger.d(TAG, "# [startGetStateThread] Request sendGetState");
                            // The last stored state travels with the request.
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
                                        int state = 0;
                                        String volt = "";

                                        if (response.body() == null) {
                                            Logger.e(TAG, "[GetStateThread] onResponse : empty body");
                                        }

                                        String body = response.body().string();
                                        final JSONObject resJsonObject = new JSONObject(body);
                                        // 401 calls for a token renewal; the return still runs the
                                        // finally block, so polling continues while
                                        // snsTokenRefresh works.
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

                                        // Missing fields fall back to state 0 and an empty
                                        // voltage, which updateCurStateUi shows as driving and a
                                        // bare "v".
                                        prefManager.setInt("PREF_KEY_BBX_STATE", state);
                                        prefManager.setString("PREF_KEY_BBX_VOLT", volt);
                                        Logger.e(TAG, "# [startGetStateThread] Current state : " + state);
                                        // The screen is updated by this broadcast, not by a direct
                                        // call; LocalBroadcastManager delivers it to
                                        // lteCmdReceiver on the main thread.
                                        Util.sendLoaclBroadcast(getApplicationContext(), "com.solronix.finevu2.ACTION_UPDATE_UI");

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        mbStateRequesting = false;
                                    }
                                }
                            });
                        } catch (Exception e) {
                            // A synchronous exception while sending releases the request flag and
                            // backs off 3 s before the next round.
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
     * Interrupts are swallowed, so interrupting the polling thread does not stop it; only clearing
     * mbStateChecking ends the loop.
     */
    private void Sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses a LoginActivity already in the task, removing screens above
     * it, instead of stacking a new one. The result returns as request 1000, so onActivityResult
     * either finishes this screen or restarts the online chain.
     */
    private void moveToLoginActivity() {
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("IntroActivity.login", false);
        this.startActivityForResult(intent, 1000);
    }

    /**
     * Asks the blackbox for its state through the server RPC and keeps retrying every 3 s until a
     * usable state arrives. Result 2001 marks the modem connected and stores the cut-off voltage
     * text, state and voltage; states 8 to 12 count as not connected and retry; any other state
     * redraws the screen, fetches the car position for state 0, requests the version once, and
     * refreshes AI2 impacts. mbRpcLock is taken in the worker thread and released before each
     * retry or after success, so overlapping calls return early.
     */
    private void getCurStateRPC() {
        // Nothing is sent until fineServerLogin has set FinevuApp.mbServerLogin.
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
                mbRpcLock=true;
                Logger.d(TAG, "# [getCurStateRPC] 내차 상태 조회 RPC 전송");
                RequestData.getInstance().sendRPC("bbxStateReq", -1, 7, 10, 10, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Transport failure: report the modem as down, show the retry look, then
                        // wait 3 s on the OkHttp thread before trying again.
                        FinevuApp.mbModemConnected=false;
                        Util.sendLoaclBroadcast(getApplicationContext(), "com.solronix.finevu2.modem_disconnected");
                        try {
                            Logger.e(TAG, "# [getCurStateRPC] 내차 상태 조회 RPC - onFailure");
                            setRPC_StateUI(2);
                            Thread.sleep(3000);
                            mbRpcLock=false;
                            // The recursive call starts a new worker thread and returns, so this
                            // callback thread ends and the stack does not grow.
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

                            // 2001 is the only accepted result code; any other result retries
                            // after 3 s through a main-looper handler.
                            if(result==2001) {
                                Logger.d(TAG, "# [getCurStateRPC] RPC_CONNECTED");
                                FinevuApp.mbModemConnected=true;
                                Util.sendLoaclBroadcast(getApplicationContext(), "com.solronix.finevu2.modem_connected");

                                JSONObject addInfoObject = resJsonObject.getJSONObject("addInfo");
                                final int state=addInfoObject.getInt("state");
                                String volt=addInfoObject.getString("volt");

                                try {
                                    // cuv is optional; when it is missing, getInt throws and only
                                    // the voltage text is skipped, because this inner catch lets
                                    // the rest continue.
                                    final int cutVolt=addInfoObject.getInt("cuv");

                                    // LTE-only models number the cut-off levels one step apart
                                    // from the others: cuv 0 shows voltage_2 here but voltage_1
                                    // below, and cuv 4 here shows voltage_1. One model name uses
                                    // the voltage_1_1 text for that level. Values outside 0 to 9
                                    // here, or 0 to 5 below, leave the text unchanged.
                                    if(prefManager.isLteOnlyModel()){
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


                                // These are the states updateCurStateUi labels cable error,
                                // checking, modem booting and fleet disconnected. They count as
                                // modem not connected and the query repeats after 3 s without
                                // redrawing the state text.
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
                                    // updateCurStateUi treats state 0 as driving, so the car
                                    // position is fetched for the address line.
                                    if (state == 0) {
                                        getCarPos();
                                    }
                                    // updateCurStateUi(true) also clears the stored parking data
                                    // when the state is driving.
                                    setRPC_StateUI(1);
                                    updateCurStateUi(true);

                                    try {
                                        // The flag is set before the request, so even a failed
                                        // version request is not repeated in this activity
                                        // instance.
                                        if (mbLteVerChk == false) {
                                            mbLteVerChk = true;
                                            getVersion();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // AI2
                                    if (prefManager.isSupportAi2()) {
                                        updateAiParkingImpact(200);

                                    }

                                    // The lock is released only here, after the UI work has been
                                    // posted.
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
                                Handler handler = new Handler(Looper.getMainLooper());
                                // Retry from the main looper; the posted runnable releases the
                                // lock and restarts the query.
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        mbRpcLock = false;
                                        getCurStateRPC();
                                    }
                                }, 3000);

                            }

                        }catch (Exception e){
                            // Bad JSON or missing fields end the chain without a retry: the state
                            // becomes -1, which updateCurStateUi shows with dashes.
                            Logger.e(TAG, "# [getCurStateRPC] Exception");
                            e.printStackTrace();
                            FinevuApp.mbModemConnected=false;
                            mbRpcLock = false;
                            Util.sendLoaclBroadcast(getApplicationContext(), "com.solronix.finevu2.modem_disconnected");

                            prefManager.setInt("PREF_KEY_BBX_STATE", -1);
                            updateCurStateUi(false);
                        } finally {
                            dismissProgressDlg();
                        }
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Draws the link part of the status area for 0 connecting, 1 connected and 2 failed. The
     * running animation is stopped before the icon background is replaced, and for 0 and 2 the new
     * AnimationDrawable is read back from the icon and started. Any thread may call it; the
     * drawing is posted to the UI thread.
     */
    private void setRPC_StateUI(final int state){
        Logger.d(TAG, "# [setRPC_StateUI] " + state);
        this.RPC_STATE = state;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch(RPC_STATE){
                    case 0: // 접속 중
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
                        mivStatusIcon.setBackgroundResource(R.drawable.info_connect_3);
                        mlayoutStatus.setBackgroundResource(R.drawable.info_bg_b);
                        mtvConnectionState.setText(R.string.lte_rpc_connected);
                        // A successful connection also enables the remote-control tile.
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

	/*
	 * Updates the status UI from the stored blackbox state (LTE models only).
	 */
	public void updateCurStateUi(boolean isBbxState) {
		// Runs on the UI thread whichever thread calls it. For LTE models each call first resets
		// PREF_KEY_POWER_ON_OFF to true and PREF_KEY_PARKING_MODE to 1, and the state cases then
		// override them: only state 0 sets parking mode 0, and states 4 to 7 set power off. The
		// state is saved as PREF_KEY_BBX_PREV_STATE at the end so the next call can detect a
		// change.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Non-LTE models only swap the tiles; the state and voltage widgets are left
				// alone.
				if (!prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)) {
					mlayoutECall.setVisibility(View.VISIBLE);
					mlayoutDrivingScore.setVisibility(View.GONE);
				} else {
					int state = prefManager.getInt("PREF_KEY_BBX_STATE", 0);
					String state_txt = "";
					Logger.d(TAG, "# [updateCurStateUi] 현재 상태 : " + state);

					prefManager.setBoolean("PREF_KEY_POWER_ON_OFF", true);

					prefManager.setInt("PREF_KEY_PARKING_MODE", 1);

					// The voltage is stored as text, e.g. "12.3" becomes "12.3v"; the default case
					// later overwrites it with dashes.
					String voltValue = prefManager.getString("PREF_KEY_BBX_VOLT", "0");
					mbtnCurVolt.setText(voltValue + "v");

					// Hidden first, so states without an icon of their own (8 to 13 and default)
					// leave it hidden.
					mivCurState.setVisibility(View.GONE);
					switch (state) {
						case 0: // driving
							prefManager.setInt("PREF_KEY_PARKING_MODE", 0);
							prefManager.setString("PREF_KEY_PARK_CAM", "0");
							mivCurState.setVisibility(View.VISIBLE);
							mivCurState.setBackgroundResource(R.drawable.img_driving);
							mivParkingImg.setImageDrawable(null);
							mivParkingImg.setBackgroundResource(R.drawable.img_thumb_d);
							state_txt = getString(R.string.lte_state_driving);

							mtvImpactCount.setText(R.string.event_pos_none);
							mtvImpactCountUnit.setVisibility(View.GONE);
							mtvImpactPosition.setText(R.string.event_pos_none);
							mtvImpactPositionUnit.setVisibility(View.GONE);
							// Only callers with fresh RPC state (isBbxState true) wipe the saved
							// parking position, camera, image name and start time. The start time
							// "-" then makes updateAiParkingImpact return early.
							if (isBbxState) {
								prefManager.setString("PREF_KEY_PARK_LAT", "0.000000");
								prefManager.setString("PREF_KEY_PARK_LON", "0.000000");
								prefManager.setString("PREF_KEY_PARK_CAM", "0");
								prefManager.setString("PREF_KEY_PARKING_IMG_NAME", "");
								prefManager.setString("PREF_KEY_PARK_START", "-");
							}

							mivImpactBg.setBackgroundResource(R.drawable.img_alarm_car_2);
							mivImpact_fl.setVisibility(View.GONE);
							mivImpact_front.setVisibility(View.GONE);
							mivImpact_fr.setVisibility(View.GONE);
							mivImpact_left.setVisibility(View.GONE);
							mivImpact_right.setVisibility(View.GONE);
							mivImpact_rl.setVisibility(View.GONE);
							mivImpact_rear.setVisibility(View.GONE);
							mivImpact_rr.setVisibility(View.GONE);
							mtvImpactCount.setTextColor(Color.parseColor("#909397"));
							mtvImpactCountUnit.setTextColor(Color.parseColor("#909397"));
							mtvImpactPosition.setTextColor(Color.parseColor("#909397"));
							mtvImpactPositionUnit.setTextColor(Color.parseColor("#909397"));

							int prevState = prefManager.getInt("PREF_KEY_BBX_PREV_STATE", -1);
							Logger.d(TAG, "# [updateCurStateUi] 이전 상태 : " + prevState);
							// The car position is refetched only on a change into driving from a
							// known state: previous 2 and now 0 fetches, previous -1 on the first
							// call does not.
							if (prevState >= 0 && prevState != state) {
								getCarPos();
							}
							break;
						case 1: // parking impact
							if (prefManager.isSupportAi2()) {
								mivCurState.setVisibility(View.VISIBLE);
								mivCurState.setBackgroundResource(R.drawable.img_parking);
							} else {
								mivCurState.setVisibility(View.VISIBLE);
								mivCurState.setBackgroundResource(R.drawable.img_alarm_car_1);
							}
							// getParkingImg also refreshes mParkingImgPath below Android 10.
							// Without an image the placeholder thumbnail is shown; an existing
							// image is drawn by reloadParkingLocation, not here.
							Bitmap parkingmap = getParkingImg();
							if (parkingmap == null) {
								mivParkingImg.setImageDrawable(null);
								mivParkingImg.setBackgroundResource(R.drawable.img_thumb);
							}
							state_txt = getString(R.string.lte_state_parking_impact);
							break;
						case 2: // parking
							mivCurState.setVisibility(View.VISIBLE);
							mivCurState.setBackgroundResource(R.drawable.img_parking);
							Bitmap map = getParkingImg();
							if (map == null) {
								mivParkingImg.setImageDrawable(null);
								mivParkingImg.setBackgroundResource(R.drawable.img_thumb);
							}
							state_txt = getString(R.string.lte_state_parking);
							break;
						case 3: // low battery
							mivCurState.setVisibility(View.VISIBLE);
							mivCurState.setBackgroundResource(R.drawable.img_battery_low);
							state_txt = getString(R.string.lte_state_parking_low_batt);
							break;
						case 4:
						case 5:
						case 6: // power off
							mivCurState.setVisibility(View.VISIBLE);
							mivCurState.setBackgroundResource(R.drawable.img_power_off);
							prefManager.setBoolean("PREF_KEY_POWER_ON_OFF", false);
							state_txt = getString(R.string.lte_state_power_off);
							break;
						case 7: // tow
							mivCurState.setVisibility(View.VISIBLE);
							mivCurState.setBackgroundResource(R.drawable.img_tow);
							prefManager.setBoolean("PREF_KEY_POWER_ON_OFF", false);
							state_txt = getString(R.string.lte_state_tow);
							break;
						// States 8 to 12 only change the link part of the status area and show
						// dashes as the state text.
						case 8: // cable error
							mlayoutStatus.setBackgroundResource(R.drawable.info_bg_g);
							mivStatusIcon.setBackgroundResource(R.drawable.info_img_fail);
							mtvConnectionState.setText(R.string.lte_state_cable_err);
							state_txt = "--";

							break;
						case 9:
						case 10: // checking
							mlayoutStatus.setBackgroundResource(R.drawable.info_bg_g);
							mivStatusIcon.setBackgroundResource(R.drawable.search_animation);
							mtvConnectionState.setText(R.string.lte_state_checking);
							state_txt = "--";
							break;
						case 11: // modem booting
							mlayoutStatus.setBackgroundResource(R.drawable.info_bg_g);
							mivStatusIcon.setBackgroundResource(R.drawable.search_animation);
							mtvConnectionState.setText(R.string.lte_state_modem_booting);
							state_txt = "--";
							break;
						case 12: // fleet disconnected
							mlayoutStatus.setBackgroundResource(R.drawable.info_bg_g);
							mivStatusIcon.setBackgroundResource(R.drawable.info_connect_1);
							mtvConnectionState.setText(getString(R.string.lte_state_fleet_disconnected));
							state_txt = "--";
							break;
						case 13: // low power mode
							state_txt = getString(R.string.lte_state_low_power_mode);
							break;
						// Default covers -1 and any unknown value; both voltage texts become
						// dashes.
						default:
							mbtnCurVolt.setText(" - v");
							mbtnSettingVolt.setText("- v");
							state_txt = "--";
							break;
					}
					mtvCurState.setText(state_txt);
					// Saved for every state, including -1, so the next call's change test sees it.
					prefManager.setInt("PREF_KEY_BBX_PREV_STATE", state);
				}
			}
		});
	}

	/**
	 * Fetches score, distance and count and stores each as a string; the score is rounded first,
	 * e.g. 86.6 becomes "87". The UI part then reads the score back from prefs, so an older stored
	 * score is shown when the response lacks one, and picks the drawable named img_score_ followed
	 * by a three-digit number. A transport failure is ignored.
	 */
	private void getDriveScoreStat() {
		Logger.d(TAG, "# [getDriveScoreStat] 파인 서버에 운전 점수 요청");
		RequestData.getInstance().sendGetDriveScoreStat(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {

			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					if (response.body() == null) {
						Logger.e(TAG, "# [getDriveScoreStat] onResponse : empty body");
						return;
					}
					String result = response.body().string();
					JSONObject statObject = new JSONObject(result);
					double score = 0;
					String distance = "0";
					int count = 0;
					if (statObject.has("score")) {
						score = statObject.getDouble("score");
						// Math.round gives a long, so the stored text has no decimal part.
						prefManager.setString("PREFKEY_DRIVING_HABBIT_SCORE", String.valueOf(Math.round(score)));
					}
					if (statObject.has("distance")) {
						distance = statObject.getString("distance");
						prefManager.setString("PREFKEY_DRIVING_HABBIT_DISTANCE", distance);
					}
					if (statObject.has("count")) {
						count = statObject.getInt("count");
						prefManager.setString("PREFKEY_DRIVING_HABBIT_COUNT", String.valueOf(count));
					}
					Logger.d(TAG, "# [getDriveScoreStat] 운전 점수 수신 완료 - 점수 : " + score +", 거리 : " + distance + ", count : " + count);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							int score = -1;
							try {
								// -1, from a missing key or a value that does not parse, selects
								// img_score_000.
								score = Integer.parseInt(prefManager.getString("PREFKEY_DRIVING_HABBIT_SCORE", "-1"));
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}

							try {
								String score_img_name = "";

								if (score < 0) {
									score_img_name = "img_score_000";
								} else {
									// Example: 87 gives img_score_087 and 5 gives img_score_005.
									score_img_name = "img_score_" + String.format(Locale.getDefault(), "%03d", score);
									Logger.d(TAG, "# [getDriveScoreStat] Score : " + score);
									Logger.d(TAG, "# [getDriveScoreStat] Score resource name : " + score_img_name);
								}
								// The drawable id is looked up by name at run time; if anything
								// here throws, the zero-score image is used.
								int img_code = Util.getResourceId(mContext, score_img_name, "drawable", getPackageName());
								mivScore.setBackgroundResource(img_code);
							} catch (Exception e) {
								e.printStackTrace();
								mivScore.setBackgroundResource(R.drawable.img_score_000);
							}

						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Loads the event history from the start of the current parking period up to now and hands it
	 * to the AI1 or AI2 parser. It returns without a request while driving or when no parking
	 * start time is stored.
	 */
	private void updateAiParkingImpact(final int ver) {

		if (prefManager.getInt("PREF_KEY_BBX_STATE", 0) == 0) {
			Logger.e(TAG, "# [getAiImpact] Driving");

			return;
		}

		// PREF_KEY_PARK_START must match yyyy-MM-dd HH:mm:ss; it is parsed with the Korean locale
		// in the device's default time zone, since no zone is set.
		String strLastParkingTime = prefManager.getString("PREF_KEY_PARK_START", "-");
		if (strLastParkingTime.equals("-")) {
			Logger.e(TAG, "# [getAiImpact] Parking start time is -");

			return;
		}

		Logger.d(TAG, "# [getAiImpact] lastParkingTime : " + strLastParkingTime);

		Date date;
		long lastParkingTime, nowtime;

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);

		try {
			date = dateFormat.parse(strLastParkingTime);
			if (date == null) {
				Toast.makeText(mContext, getString(R.string.lte_state_loading_fail) + " - 1", Toast.LENGTH_SHORT).show();
				return;
			}
			lastParkingTime = date.getTime();
			nowtime = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		Logger.d(TAG, "# getHistory : " + lastParkingTime + " ~ " + nowtime);
		// Zero times show failure toast number 2 instead of sending a request.
		if (lastParkingTime == 0L || nowtime == 0L) {
			Toast.makeText(mContext, getString(R.string.lte_state_loading_fail) +  " - 2", Toast.LENGTH_SHORT).show();
			return;
		}

		new Thread() {
			@Override
			public void run() {
				// The end is one millisecond before now, e.g. start 1000 and now 5000 asks for
				// 1000 to 4999.
				RequestData.getInstance().getEventHistory(lastParkingTime, nowtime - 1L, new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						// mContext is static and only null before the first onCreate; the check
						// skips the toast in that case.
						if (mContext == null) {
							return;
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									Toast.makeText(mContext, getString(R.string.lte_state_loading_fail) + " - 3",  Toast.LENGTH_SHORT).show();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						if (response.body() == null) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(mContext, getString(R.string.lte_state_loading_fail), Toast.LENGTH_SHORT).show();
								}
							});
							return;
						}
						String rBody = response.body().string();
						// Carriage returns and line feeds are removed before JSON parsing.
						final String body = rBody.replaceAll("(?:\\n|\\r)", "");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									JSONObject bodyObject = new JSONObject(body);
									mJsonArrData = bodyObject.getJSONArray("data");
									Logger.d(TAG, "# Body:" + body);

									// 100: AI version 1, 200: AI version 2
									if (ver == 100) {
										parseAi1Value(mJsonArrData);
									} else if (ver == 200) {
										parseAi2Value(mJsonArrData);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				});
			}
		}.start();
	}

	/**
	 * Shows the stored badge count on the alarm tile for LTE models only; zero, negative and
	 * non-LTE cases hide it. clearBadge resets the count when the tile is tapped.
	 */
	private void updateBadge() {
		if (prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)) {
			int count = prefManager.getInt("PREF_KEY_BADGE_COUNT", 0);
			Logger.d(TAG,"# [updateBadge] count : " + count);
			if (count > 0) {
				accidentCount.setText(String.format(Locale.getDefault(), "%d", count));
				accidentCount.setVisibility(View.VISIBLE);
			} else {
				accidentCount.setVisibility(View.GONE);
			}
		} else {
			accidentCount.setVisibility(View.GONE);
		}
	}

	/**
	 * Resets the impact widgets to the grey none look, then counts events of type 0x70 (112) whose
	 * payload has wid 0 and shows the count in red with two digits, e.g. 3 becomes "03". The
	 * position text stays at none.
	 */
	private void parseAi1Value(JSONArray jArrData) {
		try {
			mivImpactBg.setBackgroundResource(R.drawable.img_alarm_car_2);
			mtvImpactPosition.setText(R.string.event_pos_none);
			mtvImpactCount.setText(R.string.event_pos_none);
			mtvImpactCountUnit.setVisibility(View.GONE);
			mtvImpactPositionUnit.setVisibility(View.GONE);
			mtvImpactCount.setTextColor(Color.parseColor("#909397"));
			mtvImpactCountUnit.setTextColor(Color.parseColor("#909397"));
			mtvImpactPosition.setTextColor(Color.parseColor("#909397"));
			mtvImpactPositionUnit.setTextColor(Color.parseColor("#909397"));

			// An empty or null array leaves the widgets in the reset state.
			if (jArrData == null || jArrData.length() == 0) {
				return;
			}

			Logger.d(TAG, "# Array length : " + jArrData.length());
			int count = 0;

			// count impact events (type 0x70) whose payload has wid 0
			for (int i = 0; i < jArrData.length(); i++) {
				// Events without ty, with another type, without a payload or with a non-zero wid
				// are not counted.
				if (jArrData.getJSONObject(i).has("ty")) {
					if (jArrData.getJSONObject(i).getInt("ty") == 0x70) {
						if (jArrData.getJSONObject(i).has("payload")) {
							JSONObject jObj = jArrData.getJSONObject(i).getJSONObject("payload");
							if (jObj.has("wid") && jObj.getInt("wid") == 0) {
								count++;
							}
						}
					}
				}
			}

			// A count of 0 keeps the none text and grey colour set at the top.
			if (count > 0) {
				mtvImpactCount.setTextColor(Color.parseColor("#ea2e4d"));
				mtvImpactCount.setText(String.format(Locale.getDefault(), "%02d", count));
				mtvImpactCountUnit.setTextColor(Color.parseColor("#ea2e4d"));
				mtvImpactCountUnit.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Resets the impact widgets, then walks the type-112 events whose payload has both ldws and
     * fcws. An event with ldws above 0 is an impact: strength is bits 16 to 23 of ldws, position
     * bits 24 to 31 of fcws, and install error bits 16 to 23 of fcws. Each impact redraws count,
     * position and colour, so the last one decides a single-impact look; with more than one impact
     * the position shows the multi label and colours follow the strongest impact.
     */
    private void parseAi2Value(JSONArray jsonArray) {
        try {
            ArrayList<Integer> arrayImpactStrength = new ArrayList<Integer>();
            ArrayList<Integer> arrayImpactLocation = new ArrayList<Integer>();
            ArrayList<Integer> arrayImpactInstallError = new ArrayList<Integer>();
            int impactStrength;
            int impactLocation;
            int impactInstallError;

            mivImpactBg.setBackgroundResource(R.drawable.img_alarm_car_2);

            mtvImpactPosition.setText(R.string.event_pos_none);
            mtvImpactCount.setText(R.string.event_pos_none);
            mtvImpactCountUnit.setVisibility(View.GONE);
            mtvImpactPositionUnit.setVisibility(View.GONE);

            mivImpact_fl.setVisibility(View.GONE);
            mivImpact_front.setVisibility(View.GONE);
            mivImpact_fr.setVisibility(View.GONE);

            mivImpact_left.setVisibility(View.GONE);
            mivImpact_right.setVisibility(View.GONE);

            mivImpact_rl.setVisibility(View.GONE);
            mivImpact_rear.setVisibility(View.GONE);
            mivImpact_rr.setVisibility(View.GONE);

            mtvImpactCount.setTextColor(Color.parseColor("#909397"));
            mtvImpactCountUnit.setTextColor(Color.parseColor("#909397"));
            mtvImpactPosition.setTextColor(Color.parseColor("#909397"));
            mtvImpactPositionUnit.setTextColor(Color.parseColor("#909397"));

            if(jsonArray == null) {
                return;
            }

            if(jsonArray.length() == 0) {
                return;
            }

            Logger.d(TAG,"# Array length : " + jsonArray.length());
            int impactCount = 0;
            int ldws = 0, fcws = 0;
            for(int k=0; k<jsonArray.length(); k++) {
                if (jsonArray.getJSONObject(k).has("ty")) {
                    // 112 is 0x70, the same event type parseAi1Value counts.
                    if (jsonArray.getJSONObject(k).getInt("ty") != 112) {
                        continue;
                    }

                    if (!jsonArray.getJSONObject(k).has("payload")) {
                        continue;
                    }

                    JSONObject payloadObj = jsonArray.getJSONObject(k).getJSONObject("payload");
                    if(!payloadObj.has("ldws") || !payloadObj.has("fcws")) {
                        continue;
                    }

                    ldws = payloadObj.getInt("ldws");
                    fcws = payloadObj.getInt("fcws");
                    Logger.d(TAG, "# ldws : " + ldws + ", fcws : " + fcws);

                    //# 충격량 0  :  정상,  이외는 발생
                    if (ldws > 0) {
                        // ldws 0 is a normal event and is only logged in the else branch below.
                        impactCount++;
                        // Example: ldws 0x00020000 gives strength 2; fcws 0x03190000 gives
                        // position 3 and install error 0x19, i.e. 25.
                        impactStrength = (ldws >> 16) & 0xFF;       // 충격량
                        impactLocation = (fcws >> 24) & 0xFF;       // 충격 위치 값
                        impactInstallError = (fcws >> 16) & 0xFF;   // 장착오류

                        arrayImpactStrength.add(impactStrength);
                        arrayImpactLocation.add(impactLocation);
                        arrayImpactInstallError.add(impactInstallError);

                        // An install error of 20 or less shows only the car background tinted by
                        // strength and no position overlay. Above 20, position 1 to 8 picks one
                        // overlay and the position text: the example above, error 25 and position
                        // 3, shows the front-right overlay at strength 2.
                        Logger.d(TAG,"# AI Impact : ImpactStrength = " + impactStrength + ", Position : " + impactLocation + ", Reliability = " + impactInstallError);

                        //# 장착 오류
                        if(impactInstallError <= 20) {
                            if (impactStrength == 1) {
                                mivImpactBg.setBackgroundResource(R.drawable.img_alarm_car_3_1);
                            } else if (impactStrength == 2) {
                                mivImpactBg.setBackgroundResource(R.drawable.img_alarm_car_3_2);
                            } else {
                                mivImpactBg.setBackgroundResource(R.drawable.img_alarm_car_3_3);
                            }
                        } else {
                            mivImpactBg.setBackgroundResource(R.drawable.img_alarm_car_2);
                            // Overlays made visible by earlier events are not hidden again, so
                            // after several impacts every hit position stays visible.
                            switch (impactLocation) {
                                case 1:      // 앞 왼쪽
                                    if(impactStrength == 1) {
                                        mivImpact_fl.setBackgroundResource(R.drawable.img_alarm_01_fl);
                                    } else if(impactStrength == 2) {
                                        mivImpact_fl.setBackgroundResource(R.drawable.img_alarm_02_fl);
                                    } else {
                                        mivImpact_fl.setBackgroundResource(R.drawable.img_alarm_03_fl);
                                    }
                                    mtvImpactPosition.setText(R.string.event_pos_front);
                                    mtvImpactPositionUnit.setVisibility(View.VISIBLE);
                                    mtvImpactPositionUnit.setText("(L)");
                                    mivImpact_fl.setVisibility(View.VISIBLE);
                                    break;

                                case 2:       // 앞
                                    if(impactStrength == 1) {
                                        mivImpact_front.setBackgroundResource(R.drawable.img_alarm_01_front);
                                    } else if(impactStrength == 2) {
                                        mivImpact_front.setBackgroundResource(R.drawable.img_alarm_02_front);
                                    } else {
                                        mivImpact_front.setBackgroundResource(R.drawable.img_alarm_03_front);
                                    }
                                    mtvImpactPosition.setText(R.string.event_pos_front);
                                    mtvImpactPositionUnit.setVisibility(View.GONE);
                                    mivImpact_front.setVisibility(View.VISIBLE);
                                    break;

                                case 3:      // 앞 오른쪽
                                    if(impactStrength == 1) {
                                        mivImpact_fr.setBackgroundResource(R.drawable.img_alarm_01_fr);
                                    } else if(impactStrength == 2) {
                                        mivImpact_fr.setBackgroundResource(R.drawable.img_alarm_02_fr);
                                    } else {
                                        mivImpact_fr.setBackgroundResource(R.drawable.img_alarm_03_fr);
                                    }
                                    mtvImpactPosition.setText(R.string.event_pos_front);
                                    mtvImpactPositionUnit.setVisibility(View.VISIBLE);
                                    mtvImpactPositionUnit.setText("(R)");
                                    mivImpact_fr.setVisibility(View.VISIBLE);
                                    break;

                                case 4:       // 우
                                    if(impactStrength == 1) {
                                        mivImpact_right.setBackgroundResource(R.drawable.img_alarm_01_right);
                                    } else if(impactStrength == 2) {
                                        mivImpact_right.setBackgroundResource(R.drawable.img_alarm_02_right);
                                    } else {
                                        mivImpact_right.setBackgroundResource(R.drawable.img_alarm_03_right);
                                    }
                                    mtvImpactPosition.setText(R.string.event_pos_right);
                                    mtvImpactPositionUnit.setVisibility(View.VISIBLE);
                                    mtvImpactPositionUnit.setText("(쪽)");
                                    mivImpact_right.setVisibility(View.VISIBLE);
                                    break;

                                case 5:      // 뒤 오른쪽
                                    if(impactStrength == 1) {
                                        mivImpact_rr.setBackgroundResource(R.drawable.img_alarm_01_rr);
                                    } else if(impactStrength == 2) {
                                        mivImpact_rr.setBackgroundResource(R.drawable.img_alarm_02_rr);
                                    } else {
                                        mivImpact_rr.setBackgroundResource(R.drawable.img_alarm_03_rr);
                                    }
                                    mtvImpactPosition.setText(R.string.event_pos_rear);
                                    mtvImpactPositionUnit.setVisibility(View.VISIBLE);
                                    mtvImpactPositionUnit.setText("(R)");
                                    mivImpact_rr.setVisibility(View.VISIBLE);
                                    break;

                                case 6:      // 뒤
                                    if(impactStrength == 1) {
                                        mivImpact_rear.setBackgroundResource(R.drawable.img_alarm_01_rear);
                                    } else if(impactStrength == 2) {
                                        mivImpact_rear.setBackgroundResource(R.drawable.img_alarm_02_rear);
                                    } else {
                                        mivImpact_rear.setBackgroundResource(R.drawable.img_alarm_03_rear);
                                    }
                                    mtvImpactPosition.setText(R.string.event_pos_rear);
                                    mivImpact_rear.setVisibility(View.VISIBLE);
                                    break;

                                case 7:      // 뒤 왼쪽
                                    if(impactStrength == 1) {
                                        mivImpact_rl.setBackgroundResource(R.drawable.img_alarm_01_rl);
                                    } else if(impactStrength == 2) {
                                        mivImpact_rl.setBackgroundResource(R.drawable.img_alarm_02_rl);
                                    } else {
                                        mivImpact_rl.setBackgroundResource(R.drawable.img_alarm_03_rl);
                                    }
                                    mtvImpactPosition.setText(R.string.event_pos_rear);
                                    mtvImpactPositionUnit.setVisibility(View.VISIBLE);
                                    mtvImpactPositionUnit.setText("(L)");
                                    mivImpact_rl.setVisibility(View.VISIBLE);
                                    break;

                                case 8:      // 좌
                                    if(impactStrength == 1) {
                                        mivImpact_left.setBackgroundResource(R.drawable.img_alarm_01_left);
                                    } else if(impactStrength == 2) {
                                        mivImpact_left.setBackgroundResource(R.drawable.img_alarm_02_left);
                                    } else {
                                        mivImpact_left.setBackgroundResource(R.drawable.img_alarm_03_left);
                                    }
                                    mtvImpactPosition.setText(R.string.event_pos_left);
                                    mtvImpactPositionUnit.setVisibility(View.VISIBLE);
                                    mtvImpactPositionUnit.setText("(쪽)");
                                    mivImpact_left.setVisibility(View.VISIBLE);
                                    break;

                                // Positions outside 1 to 8 leave only the plain background and the
                                // none text.
                                default:
                                    break;
                            }
                        }

                        // Strength 1 and 2 each have their own colour; 3 and any other value share
                        // the colour used for the highest level.
                        if(impactStrength == 1) {
                            mtvImpactCount.setTextColor(Color.parseColor("#f6d000"));
                            mtvImpactCountUnit.setTextColor(Color.parseColor("#f6d000"));
                            mtvImpactPosition.setTextColor(Color.parseColor("#f6d000"));
                            mtvImpactPositionUnit.setTextColor(Color.parseColor("#f6d000"));
                        } else if(impactStrength == 2) {
                            mtvImpactCount.setTextColor(Color.parseColor("#fd9715"));
                            mtvImpactCountUnit.setTextColor(Color.parseColor("#fd9715"));
                            mtvImpactPosition.setTextColor(Color.parseColor("#fd9715"));
                            mtvImpactPositionUnit.setTextColor(Color.parseColor("#fd9715"));
                        } else {
                            mtvImpactCount.setTextColor(Color.parseColor("#ea2e4d"));
                            mtvImpactCountUnit.setTextColor(Color.parseColor("#ea2e4d"));
                            mtvImpactPosition.setTextColor(Color.parseColor("#ea2e4d"));
                            mtvImpactPositionUnit.setTextColor(Color.parseColor("#ea2e4d"));
                        }

                        if(impactCount >= 1) {
                            mtvCurState.setText(HomeActivity.this.getString(R.string.lte_state_parking_impact));
                        }

                        // The shown count has two digits: 100 or more prints 99. Because the cap
                        // rewrites impactCount itself, the multi-impact pass below reads at most
                        // the first 99 stored events.
                        if(impactCount >= 100) impactCount = 99;    // 100개 이상이면 99개로 표시

                        mtvImpactCount.setText(String.format(Locale.getDefault(), "%02d", impactCount));
                        mtvImpactCountUnit.setVisibility(View.VISIBLE);
                    } else {
                        Logger.e(TAG, "# 인지 이벤트 조회 결과 없음");
                    }
                }
            }

            int errorCount = 0;
            // Several impacts: restart from the plain car and the multi label, then find the
            // strongest impact and count those with install error 20 or less.
            if(impactCount > 1) {
                // 다중 충격 대응
                mivImpactBg.setBackgroundResource(R.drawable.img_alarm_car_2);
                mtvImpactPosition.setText("다중");

                int maxStrength = 0;
                for (int k = 0; k < impactCount; k++) {
                    // Example: strengths 1, 3, 2 give maxStrength 3.
                    if (maxStrength <= arrayImpactStrength.get(k)) {
                        maxStrength = arrayImpactStrength.get(k);
                    }

                    if(arrayImpactInstallError.get(k) <= 20) {
                        errorCount++;
                    }
                }

                // If every impact had an install error of 20 or less, the position text becomes
                // "--" and the background shows the strongest strength.
                if(errorCount == impactCount) {
                    mtvImpactPosition.setText("--");
                    if (maxStrength == 1) {
                        mivImpactBg.setBackgroundResource(R.drawable.img_alarm_car_3_1);
                    } else if (maxStrength == 2) {
                        mivImpactBg.setBackgroundResource(R.drawable.img_alarm_car_3_2);
                    } else {
                        mivImpactBg.setBackgroundResource(R.drawable.img_alarm_car_3_3);
                    }
                }

                // Colours follow the strongest impact, e.g. strengths 1 and 2 colour everything as
                // strength 2.
                if (maxStrength == 1) {
                    mtvImpactCount.setTextColor(Color.parseColor("#f6d000"));
                    mtvImpactCountUnit.setTextColor(Color.parseColor("#f6d000"));
                    mtvImpactPosition.setTextColor(Color.parseColor("#f6d000"));
                    mtvImpactPositionUnit.setTextColor(Color.parseColor("#f6d000"));
                } else if (maxStrength == 2) {
                    mtvImpactCount.setTextColor(Color.parseColor("#fd9715"));
                    mtvImpactCountUnit.setTextColor(Color.parseColor("#fd9715"));
                    mtvImpactPosition.setTextColor(Color.parseColor("#fd9715"));
                    mtvImpactPositionUnit.setTextColor(Color.parseColor("#fd9715"));
                } else {
                    mtvImpactCount.setTextColor(Color.parseColor("#ea2e4d"));
                    mtvImpactCountUnit.setTextColor(Color.parseColor("#ea2e4d"));
                    mtvImpactPosition.setTextColor(Color.parseColor("#ea2e4d"));
                    mtvImpactPositionUnit.setTextColor(Color.parseColor("#ea2e4d"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks only the GPS provider, so a device with network location alone counts as off; a
     * missing LocationManager or any exception also returns false.
     */
    public boolean isGpsOn() {
        LocationManager locationManager;
        try {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if(null == locationManager) {
                return false;
            }
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static FirebaseAnalytics getmFirebaseAnalytics() {
        return mFirebaseAnalytics;
    }

    /**
     * Redraws the Bluetooth part of the status area from the bound service and does nothing until
     * the service is bound. States 0 and 2 clear mbIsBtConnected and, for non-LTE models, show the
     * search animation; state 3 sets it, stops the animation and shows the Bluetooth-only or
     * combined connected icon depending on the modem flag. Other states change nothing.
     */
    private void updateConnectionState() {
        if(null == mBluetoothService) {
            return;
        }

        int state = mBluetoothService.getState();
        // The search animation is read back into mConnectingAnimation so a later state 3 can stop
        // it.
        if(state == 0 ||  state == 2) {
            if(!prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)) {
                mivStatusIcon.setBackgroundResource(R.drawable.search_animation);
                mConnectingAnimation = (AnimationDrawable) mivStatusIcon.getBackground();
                mConnectingAnimation.start();
                mbIsBtConnected = false;
                mlayoutStatus.setBackgroundResource(R.drawable.info_bg_g);
                mtvConnectionState.setText(R.string.lte_rpc_connecting);
            }
        } else if(state == 3) {
            mbIsBtConnected = true;
            if(mConnectingAnimation.isRunning()) {
                mConnectingAnimation.stop();
            }

            Logger.e(TAG, "## --------------- 2");
            if(FinevuApp.mbModemConnected) {
                mivStatusIcon.setBackgroundResource(R.drawable.info_all_connect);
            }else{
                mivStatusIcon.setBackgroundResource(R.drawable.info_bt_connect);
            }
            mlayoutStatus.setBackgroundResource(R.drawable.info_bg_b);
            mtvConnectionState.setText(R.string.lte_rpc_connected);
        }
    }

    /**
     * Stores the Wi-Fi state before anything else, then handles Bluetooth for models that use it,
     * and always creates the Wi-Fi manager that onDestroy releases.
     */
    private void init_Network() {
        wifiOrgStateSave();

        //Check BT is support
        if(!prefManager.isLteOnlyModel())
        {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Without a Bluetooth adapter the screen closes after a toast; finish does not return
            // from onCreate, which still runs to its end.
            if (mBluetoothAdapter == null) {
                Toast.makeText(mContext, R.string.noti_not_support_bt, Toast.LENGTH_SHORT).show();
                finish();
            }

            // enable turns Bluetooth on directly, without a user prompt.
            if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                // BT ON
                mBluetoothAdapter.enable();
            }
        }

        mFineWifiManager = new FineWifiManager(this);
    }

    /**
     * Inflates the layout, finds the views and wires the click handlers. Tiles are shown or hidden
     * by PREF_KEY_LTE_MODEL and the stored model name at this point, so a change of model only
     * shows after the activity is created again. It also starts the status animation and stores it
     * in mConnectingAnimation, which later state methods use without a null check.
     */
    private void init_UI() {
        setContentView(R.layout.activity_home);

        mBackPressCloseHandler = new BackPressCloseHandler(this);

        mbtnRefresh = findViewById(R.id.btn_refresh);
        // The refresh button exists only for LTE models; it reruns fineServerLogin behind a
        // cancelable progress dialog, and mbBtnBlock ignores further taps for 3 s.
        if (prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)) {
            mbtnRefresh.setVisibility(View.VISIBLE);
            mbtnRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.e(TAG, "++++++++++++++++++ mbBtnBlock : " + mbBtnBlock);
                    if (mbBtnBlock) {
                        mbBtnBlock = false;
                        showProgressDlg("잠시만 기다려 주세요.", true);
                        fineServerLogin();
                        // new Handler with no argument binds to the current thread's looper, which
                        // is the main thread here because init_UI runs there.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mbBtnBlock = true;
                            }
                        }, 3000);
                    }
                }
            });
        }

        mivRemocon = findViewById(R.id.iv_remocon);
        mtvRemocon = findViewById(R.id.tv_remocon);
        mrlAiImpactCnt = findViewById(R.id.layout_ai_impact_count);
        mrlAiImpactPos = findViewById(R.id.layout_ai_impact_pos);

        mbtnSetting = (Button) findViewById(R.id.btn_setting);
        // Uses mContext, which onCreate sets before calling init_UI.
        mFileManager = new FileManager(mContext);
        mParkingImgPath = mFileManager.getNewistFilePathName(FileManager.PARKING_IMG_PATH);
        mbtnSetting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_MAIN_SETTING");
                Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
                startActivity(intent);
            }
        });
        mivScore = (ImageView) findViewById(R.id.ivScore);

        eventBtn = (View) findViewById(R.id.layout_parking_alert);
        mlayoutDrivingHistory = (LinearLayout) findViewById(R.id.layout_driving_history);
        mlayoutPlayer = (LinearLayout) findViewById(R.id.layout_player);
        mlayoutRemocon = (RelativeLayout) findViewById(R.id.layout_remocon);
        mlayoutECall = (LinearLayout) findViewById(R.id.layout_emergen_btn);
        mrlState = (RelativeLayout) findViewById(R.id.layout_impact_img);
        mrlBattery = (RelativeLayout) findViewById(R.id.layout_battery);

        mlayoutDrivingScore = (LinearLayout) findViewById(R.id.driving_home_btn_view);

        mflAlarm = (FrameLayout) findViewById(R.id.layout_btn_alarm);
        // Tapping the alarm tile clears the badge, then opens history on tab 0.
        mflAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearBadge();
                openHistoryView(0);
            }
        });

        if (prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)) {
            mflAlarm.setVisibility(View.VISIBLE);
            mrlBattery.setVisibility(View.VISIBLE);
        } else {
            mflAlarm.setVisibility(View.GONE);
            mrlBattery.setVisibility(View.INVISIBLE);
        }

        mlayoutStatus = (LinearLayout) findViewById(R.id.layout_status_bg);
        mivStatusIcon = (ImageView) findViewById(R.id.iv_status);
        mtvConnectionState = (TextView) findViewById(R.id.tvConnectionState);
        mtvCurState = (TextView) findViewById(R.id.tv_status);
        mbtnCurVolt = (TextView) findViewById(R.id.tv_cur_volt);
        mbtnCurVolt.setText(" - v");
        mbtnSettingVolt = (TextView) findViewById(R.id.tv_setting_volt);
        mbtnSettingVolt.setText(getString(R.string.lte_home_setting_volt) + " : - v");
        mivCurState = (ImageView) findViewById(R.id.iv_state);
        // LTE models open history; other models forward the tap to the parking-alert tile's
        // handler.
        mivCurState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)) {
                    openHistoryView(0);
                } else {
                    eventBtn.performClick();
                }
            }
        });

        // Non-LTE models show the mode stored by the parking-mode broadcast: 0 is driving,
        // anything else parking.
        if(!prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)) {
            if (prefManager.getInt("PREF_KEY_PARKING_MODE", 0) == 0) {
                mivCurState.setVisibility(View.VISIBLE);
                mivCurState.setBackgroundResource(R.drawable.img_driving);
                mtvCurState.setText(getString(R.string.lte_state_driving));
            } else {
                mivCurState.setVisibility(View.VISIBLE);
                mivCurState.setBackgroundResource(R.drawable.img_parking);
                mtvCurState.setText(getString(R.string.lte_state_parking));
            }
        }
        accidentCount = (TextView) findViewById(R.id.accident_number_text);
        parkingLocTV = (TextView) findViewById(R.id.parking_loc_text);
        mivParkingImg = (ImageView) findViewById(R.id.parking_loc_img);

        mrlParkingPos = (RelativeLayout) findViewById(R.id.layout_parking_pos);
        mrlParkingPos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_MAIN_MYCAR_POS");
                Intent intent = new Intent(getApplicationContext(), ParkingLocationActivity.class);
                intent.putExtra("parent", "HomeActivity");
                startActivity(intent);
            }
        });

        // The alert screen depends on model type and AI version; non-LTE models use the generic
        // alarm screen.
        eventBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = null;
                if (prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)) {
                    FirebaseEventAPI.sendFirebaseLog("BTN_MAIN_LTE_IMPACT");
                    if (prefManager.isSupportAi2()) {
                        intent = new Intent(getApplicationContext(), EventAlarmLteActivityAi2.class);
                    } else {
                        intent = new Intent(getApplicationContext(), EventAlarmLteActivity.class);
                    }
                } else {
                    FirebaseEventAPI.sendFirebaseLog("BTN_MAIN_PARKING_IMPACT_ALARM");
                    intent = new Intent(getApplicationContext(), EventAlarmActivity.class);
                }
                startActivity(intent);
            }
        });

        mrlState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state tile opens event history only after server login; before that the tap
                // does nothing.
                if (FinevuApp.mbServerLogin) {
                    FirebaseEventAPI.sendFirebaseLog("BTN_MAIN_LTE_STATE");
                    Intent intent = new Intent(getApplicationContext(), MyCarEventActivity.class);
                    startActivity(intent);
                }
            }
        });

        if (prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)) {
            mrlAiImpactCnt.setVisibility(View.VISIBLE);
            mrlAiImpactPos.setVisibility(View.VISIBLE);
        } else {
            mrlAiImpactCnt.setVisibility(View.INVISIBLE);
            mrlAiImpactPos.setVisibility(View.INVISIBLE);
        }

        // For the four listed model names the player tile replaces the driving-history tile.
        if (prefManager.getString("model", "").equals("GX2000") ||
                prefManager.getString("model", "").equals("X2000") ||
                prefManager.getString("model", "").equals("GX200") ||
                prefManager.getString("model", "").equals("GX2000new")) {
            mlayoutDrivingHistory.setVisibility(View.GONE);
            mlayoutPlayer.setVisibility(View.VISIBLE);
        } else {
            mlayoutDrivingHistory.setVisibility(View.VISIBLE);
            mlayoutPlayer.setVisibility(View.GONE);
        }
        mlayoutDrivingHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHistoryView(1);
            }
        });

        mlayoutPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlayerView();
            }
        });

        // The remote tile shares mbBtnBlock with the refresh button and releases it after 500 ms.
        mlayoutRemocon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mbBtnBlock) {
                    mbBtnBlock = false;
                    openRemoconView();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mbBtnBlock = true;
                        }
                    }, 500);
                }
            }
        });

        mlayoutECall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEmergenView();
            }
        });

        mlayoutDrivingScore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_MAIN_LTE_DRIVE_SCORE");
                Intent intent = new Intent(getApplicationContext(), DrivingScoreActivity.class);
                startActivity(intent);
            }
        });

        // An SN equal to its default selects the connecting animation and any stored serial the
        // search animation; both must be AnimationDrawables for the cast below.
        if (prefManager.getString("SN", "00000000").equals("00000000")) {
            mivStatusIcon.setBackgroundResource(R.drawable.connecting_animation);
        } else {
            mivStatusIcon.setBackgroundResource(R.drawable.search_animation);
        }
        // This assignment is what later stop and start calls on mConnectingAnimation rely on.
        mConnectingAnimation = (AnimationDrawable) mivStatusIcon.getBackground();

        mConnectingAnimation.start();

        mivImpactBg = (ImageView) findViewById(R.id.ivImpactTypeBg);
        mivImpact_fl = (ImageView) findViewById(R.id.iv_car_fl);
        mivImpact_front = (ImageView) findViewById(R.id.iv_car_front);
        mivImpact_fr = (ImageView) findViewById(R.id.iv_car_fr);
        mivImpact_left = (ImageView) findViewById(R.id.iv_car_left);
        mivImpact_right = (ImageView) findViewById(R.id.iv_car_right);
        mivImpact_rl = (ImageView) findViewById(R.id.iv_car_rl);
        mivImpact_rear = (ImageView) findViewById(R.id.iv_car_rear);
        mivImpact_rr = (ImageView) findViewById(R.id.iv_car_rr);
        mtvImpactCount = (TextView) findViewById(R.id.tv_impact_count);
        mtvImpactCountUnit = (TextView) findViewById(R.id.tv_impact_count_unit);
        mtvImpactPosition = (TextView) findViewById(R.id.tv_impact_pos);
        mtvImpactPositionUnit = (TextView) findViewById(R.id.tv_impact_pos_unit);
        ivBtnAI = (ImageView) findViewById(R.id.btn_AI);
        ivBtnAI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_MAIN_AI");

                Intent intent = new Intent(getApplicationContext(), VideoFileListActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * Only changes clickability and colours; the tile's click listener stays attached, and a
     * non-clickable view does not deliver clicks to it.
     */
    private void enableRemocon(boolean bEnable) {
        if (bEnable) {
            mlayoutRemocon.setClickable(true);
            mivRemocon.setBackgroundResource(R.drawable.img_remote_n);
            mtvRemocon.setTextColor(Color.parseColor("#333333"));
        } else {
            mlayoutRemocon.setClickable(false);
            mivRemocon.setBackgroundResource(R.drawable.img_remote_d);
            mtvRemocon.setTextColor(Color.parseColor("#c0c4cb"));
        }
    }

    /**
     * Opens the parking image. LTE models pass the stored front image path and, when a file with
     * _F replaced by _R exists, that rear path too to SlidingImageActivity. Other models open
     * mParkingImgPath in an external image viewer. It returns false on every path, including after
     * an activity has been started.
     */
    private boolean openParkingImg() {
        if (prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)) {
            FirebaseEventAPI.sendFirebaseLog("BTN_MAIN_LTE_PARKING_IMG");

            String filePath1 = prefManager.getString("PREF_KEY_PARKING_IMG_NAME", "");
            ArrayList<String> malCaptureImg = new ArrayList<String>();

            Logger.d(TAG, "[openParkingImg] frontFileName : " + filePath1);

            try {
                if (filePath1.length() > 0) {
                    malCaptureImg.add(filePath1);
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The rear path is added only when a file exists at it.
                String filePath2 = filePath1.replace("_F", "_R");
                if (filePath2.length() > 0) {
                    File file = new File(filePath2);
                    if (file.isFile()) {
                        malCaptureImg.add(filePath2);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            for (int i = 0; i < malCaptureImg.size(); i++) {
                Logger.d(TAG, "[openParkingImg] malCaptureImg["+ i +"] : " + malCaptureImg.get(i));
            }

            if (malCaptureImg.size() <= 0) {
                Logger.e(TAG, "[openParkingImg] malCaptureImg.size() : " + malCaptureImg.size());
                return false;
            }

            Intent intent = new Intent(mContext, SlidingImageActivity.class);
            intent.putStringArrayListExtra("path", malCaptureImg);
            startActivity(intent);
        } else {
            FirebaseEventAPI.sendFirebaseLog("BTN_MAIN_PARKING_IMG");

            try {
                if (mParkingImgPath == null) {
                    Logger.e(TAG, "[openParkingImg] Parking image path is null");
                    return false;
                } else if (mParkingImgPath.length() == 0) {
                    Logger.e(TAG, "[openParkingImg] Parking image path is empty");
                    return false;
                }

                Logger.d(TAG, "# mParkingImgPath : " + mParkingImgPath);
                Intent myIntent = new Intent();
                myIntent.setAction(Intent.ACTION_VIEW);

                // From Android 7 a file URI shared with another app throws
                // FileUriExposedException, so a FileProvider content URI with a temporary read
                // grant is used instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    myIntent.setDataAndType(FileProvider.getUriForFile(mContext,
                            "com.solronix.finevu2.FinevuApp.fileprovider",
                            new File(mParkingImgPath)), "image/*");
                } else {
                    myIntent.setDataAndType(Uri.parse("file://" + mParkingImgPath), "image/*");

                }
                startActivity(myIntent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        return false;
    }

    /**
     * tabPos picks the starting tab: 0 from the alarm and state taps, 1 from the driving-history
     * tile.
     */
    private void openHistoryView(int tabPos) {
        FirebaseEventAPI.sendFirebaseLog("BTN_MAIN_HISTORY");
        Intent intent = new Intent(getApplicationContext(), MyCarEventActivity.class);
        intent.putExtra("tabnumber", tabPos);
        startActivity(intent);
    }

    /**
     * With Bluetooth connected the player needs GPS; without it a three-button popup offers
     * settings or local files. Without Bluetooth only local files are offered, and from Android 10
     * not even that, so a toast is shown instead.
     */
    private void openPlayerView() {
        FirebaseEventAPI.sendFirebaseLog("BTN_MAIN_VIDEO");
        if (isBTConnected()) {
            // GPS 상태 확인
            if (!isGpsOn()) {
                showPlayerLocalNoGpsPopup();
            } else {
                showRecordingStopWarnPopup(false);
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                showPlayerLocalOnlyPopup(R.string.bbx_show_local_file);
            } else {
                Toast.makeText(mContext, getString(R.string.toast_smartphone_err), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows the ad dialog on first run or when a week has passed since the stored check time.
     * Example: a stored time of 1000 ms shows it again after 1000 + 604800000 ms. The window
     * settings below are applied whether or not the dialog was shown.
     */
    private void openAdView() {
        AdDialog dialog = new AdDialog(this);
        String adTime = prefManager.getString("PREF_KEY_AD_TIME", "");
        long systemTime = System.currentTimeMillis();
        Logger.d(TAG, "# [openAdView] AD Checked Time : " + adTime + ", Current Time : " + systemTime);
        if (adTime.length() > 0) {
            // 알림창을 보고 기간이 지났을 경우 다시 보여주기 위함
            // 기간 = 저장된 확인 시간 + 24시간(86400000ms) * 7
            long ad = Long.parseLong(adTime) + 86400000L * 7;
            if (systemTime > ad) {
                dialog.show();
            }
        } else {
            dialog.show();
        }
        // Full-screen size and a custom window animation for the dialog.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    /* 리모콘 하나로 통합 */
    private void openRemoconView(){
        // Picks a remote-control dialog. With a positive mDday and Bluetooth connected the
        // Bluetooth remote opens at once. Otherwise LTE models need Bluetooth or the modem link
        // and open the LTE remote only in states 0 to 8; state 13 shows a warning and other states
        // a toast. Non-LTE models need Bluetooth.
        Logger.d(TAG, "isBTConnected() : " + isBTConnected() + ", FinevuApp.mbModemConnected : "+ FinevuApp.mbModemConnected);
        if(mDday>0 && isBTConnected()) {
            FirebaseEventAPI.sendFirebaseLog("BTN_MAIN_REMOCON");
            RemoconDialog dialog = new RemoconDialog(this);
            dialog.show();
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            // -1 is MATCH_PARENT, so the dialog fills the screen.
            dialog.getWindow().setLayout(-1, -1);
        } else {
            if(prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)){
                FirebaseEventAPI.sendFirebaseLog("BTN_MAIN_LTE_REMOCON");
                // Neither link up means no way to reach the blackbox, so an info dialog explains
                // and nothing opens.
                if(!isBTConnected() && !FinevuApp.mbModemConnected) {   //블루투스 또는 와이파이로 직접 연결이 안되어있으면
                    showInfoDialog(R.string.lte_connection_err);
                    return;
                } else {
                    // The state is the last value stored by polling or the RPC query; -1 after a
                    // failure falls into the toast branch.
                    int bbxState = prefManager.getInt("PREF_KEY_BBX_STATE", 0);
                    //LTE리모콘 사용 가능한 상태
                    if(bbxState == 0 || bbxState == 1 || bbxState == 2 || bbxState == 3 || bbxState == 4 ||
                        bbxState == 5 || bbxState == 6 || bbxState == 7 || bbxState == 8) {
                        RemoconLteDialog dialog = new RemoconLteDialog(this);
                        dialog.show();
                        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                        dialog.getWindow().setLayout(-1, -1);
                    } else if(bbxState == 13) {
                        // The only wired button closes the dialog; the second callback is empty.
                        showConfirmDialog(R.string.dialog_remocon_warn_title, R.string.dialog_remocon_warn_sub, new FineVuDialogFragment.OnDialogButtonClick() {
                            @Override
                            public void firstBtnClick(String strTag) {
                                closeDialog();
                            }
                            @Override
                            public void secondBtnClick(String strTag) {
                            }
                        }, 3, R.string.btn_ok, 0, 0, "");
                    }else{
                        showToast(getString(R.string.lte_state_err));
                    }
                }
            } else {
                FirebaseEventAPI.sendFirebaseLog("BTN_MAIN_REMOCON");
                if(isBTConnected()) {
                    RemoconDialog dialog = new RemoconDialog(this);
                    dialog.show();
                    dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                    dialog.getWindow().setLayout(-1, -1);
                } else {
                    showInfoDialog(R.string.connect_alalrm_dialog);
                }
            }
        }
    }

    /**
     * Logs the tap, then opens the emergency-number dialog.
     */
    private void openEmergenView(){
        FirebaseEventAPI.sendFirebaseLog("BTN_MAIN_ECALL");
        emergencyCall();
    }

    /* 현재 국가 긴급전화번호 보여주기 */
    private void emergencyCall() {
        // Builds an AlertDialog listing emergency numbers for PREF_KEY_SET_REGION, default 8.
        // Outside region 8 a tap dials the number; in region 8 the first list shows categories
        // from callArray, and a tap replaces them with one of four sub-lists before the next tap
        // dials.
        inflater = getLayoutInflater();
        convertView = inflater.inflate(R.layout.dialog_list_notice, null);
        builder = new AlertDialog.Builder(this);
        builder.setView(convertView);

        titleTV = convertView.findViewById(R.id.dialog_title_tv);
        closeBtn = convertView.findViewById(R.id.dialog_close_btn);
        dialogList = convertView.findViewById(R.id.dialog_list);

        titleTV.setText(getString(R.string.emergency_call));
        callDialogMode = 0;
        callAdapter = new CallAdapter();

        // Regions 0 to 7 and 9 to 12 list fixed numbers; any other value leaves the list empty.
        switch(prefManager.getInt("PREF_KEY_SET_REGION", 8)){
            case 0:
                callAdapter.addItem("911");
                break;
            case 1:
                callAdapter.addItem("112");
                break;
            case 2:
                callAdapter.addItem("999");
                break;
            case 3:
                callAdapter.addItem("110");
                callAdapter.addItem("120");
                callAdapter.addItem("119");
                callAdapter.addItem("122");
                break;
            case 4:
                callAdapter.addItem("999");
                break;
            case 5:
                callAdapter.addItem("110");
                callAdapter.addItem("119");
                callAdapter.addItem("118");
                break;
            case 6:
                callAdapter.addItem("999");
                callAdapter.addItem("994");
                break;
            case 7:
                callAdapter.addItem("999");
                callAdapter.addItem("995");
                break;
            case 8: {
                String []pushList = getResources().getStringArray(R.array.callArray);
                for (int ii = 0; ii < pushList.length; ii++) {
                    android.util.Log.d("PushAlarmActivity", "Push Alarm List : " + pushList[ii]);
                    callAdapter.addItem(pushList[ii]);
                }
                break;
            }
            case 9:
                callAdapter.addItem("110");
                callAdapter.addItem("119");
                break;
            case 10:
                callAdapter.addItem("113");
                callAdapter.addItem("115");
                callAdapter.addItem("114");
                break;
            case 11:
                callAdapter.addItem("000");
                break;
            case 12:
                callAdapter.addItem("111");
                break;
            default:
                break;
        }

        dialogList.setAdapter(callAdapter);

        final AlertDialog dialog = builder.create();

        dialog.show();
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                String phoneNum = (String) parent.getAdapter().getItem(position);
                // The region is read again at tap time, so the pref decides each tap.
                if(prefManager.getInt("PREF_KEY_SET_REGION", 8) != 8){
                    call(phoneNum);
                } else {
                    if(callDialogMode == 0){
                        titleTV.setText(phoneNum);

                        String []pushList = new String[0];

                        // Positions beyond 3 leave the sub-list empty but still switch to mode 1.
                        switch(position){
                            case 0:
                                pushList = getResources().getStringArray(R.array.callArray_position1);
                                break;
                            case 1:
                                pushList = getResources().getStringArray(R.array.callArray_position2);
                                break;
                            case 2:
                                pushList = getResources().getStringArray(R.array.callArray_position3);
                                break;
                            case 3:
                                pushList = getResources().getStringArray(R.array.callArray_position4);
                                // This adapter is created but not attached; callAdapter remains
                                // the list's adapter.
                                new ArrayAdapter<String> (HomeActivity.this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.callArray_position4));
                                break;
                        }

                        // The same adapter is cleared and refilled, then set again so the list
                        // redraws with the sub-list.
                        callAdapter.removeAll();
                        for (int ii = 0; ii < pushList.length; ii++) {
                            android.util.Log.d("PushAlarmActivity", "Push Alarm List : " + pushList[ii]);
                            callAdapter.addItem(pushList[ii]);
                        }

                        dialogList.setAdapter(callAdapter);
                        callDialogMode = 1;
                    } else if(callDialogMode == 1){
                        call(phoneNum);
                    }
                }
            }
        });
    }

    /**
     * If the entry has parentheses, only the text between them is dialled, e.g. "Police (112)"
     * dials 112. ACTION_DIAL opens the dialer with the number filled in and does not place the
     * call, so no call permission is needed.
     */
    private void call(String phoneNum){
        int start = phoneNum.indexOf("(");
        int end = phoneNum.indexOf(")");
        if(start != -1 && end != -1){
            phoneNum = phoneNum.substring(start+1, end);
        }
        Log.d("HomeActivity", "전화번호 !! : " + phoneNum);
        String cmd = "tel:" + phoneNum;
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(cmd));
        startActivity(callIntent);
    }

    /**
     * Request 1000 is the login screen, 1001 the player and 1002 the device list; other codes are
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.d(TAG, "[onActivityResult] resultCode : " + resultCode);
        switch (requestCode) {
            case 1000:
                // A result other than RESULT_OK (-1) with auto-login off closes this screen;
                // otherwise the online chain restarts through enableOnlineService.
                if(resultCode != -1 && !prefManager.getBoolean("PREF_KEY_AUTO_LOGIN", false))
                    this.finish();
                else
                    enableOnlineService();
                break;

            case 1001:
                // Player result 2001 shows a disconnection message chosen by whether Bluetooth is
                // still connected.
                if(resultCode == 2001) {
                    if(isBTConnected())
                        showMessageDialog(R.string.noti_ftp_disconnected_1);
                    else
                        showMessageDialog(R.string.noti_ftp_disconnected_2);
                }
                break;
            case 1002:
                // DeviceListActivity 로 부터의 활동 결과
                if (resultCode == -1) {
                    // RESULT_OK from the device list connects to the chosen device; any failure
                    // text is passed to Util.sendLocalBroadcast.
                    try {
                        this.connectBtDevice(data, true);
                    } catch(Exception e){
                        e.printStackTrace();
                        Util.sendLocalBroadcast(mContext, null, e.toString());
                    }
                }
                break;
            default:
                break;
        }

    }

    /* 블루투스 기기 연결 */
    private void connectBtDevice(Intent data, boolean secure) {
        // 디바이스 MAC 주소 얻기
        String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        // Reads the address chosen in the device list and asks the bound service's manager to
        // connect, passing secure through. If the service is not bound yet, the resulting
        // exception is caught and nothing happens.
        if(address == null)
            return;
        // BLuetoothDevice 객체 얻기
        try {
            // getRemoteDevice throws IllegalArgumentException for an invalid address, which the
            // catch absorbs.
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            // 접속시도
            mBluetoothService.mBtMgr.connect(device, secure);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores in wifi_org_state whether Wi-Fi was on or turning on when the screen started, before
     * anything in this class touches Wi-Fi.
     */
    protected void wifiOrgStateSave(){
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int wifiState = wifiManager.getWifiState();

        if((wifiState == WifiManager.WIFI_STATE_ENABLING) || (wifiState == WifiManager.WIFI_STATE_ENABLED)){
            prefManager.setBoolean("wifi_org_state", true);
            Logger.d("wifiOrgStateSave", "Wifi original state : true");
        } else {
            prefManager.setBoolean("wifi_org_state", false);
            Logger.d("wifiOrgStateSave", "Wifi original state : false");
        }
    }

    /**
     * Fetches the latest car position from the server on a worker thread, taking the last element
     * of payload. The position overwrites the lastPark fields in memory only, not the prefs, and
     * the address is looked up only while an LTE blackbox is driving.
     */
    private void getCarPos() {
        Logger.d(TAG, "# 차량의 현재 위치 조회");
        Thread th = new Thread() {
            public void run() {
                RequestData.getInstance().getCurrentLocation(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.e(TAG, "get current location failed");
                    }

                    @Override
                    public void onResponse(okhttp3.Call call, Response response) throws IOException {
                        if (response.body() == null) {
                            Logger.e(TAG, "response body is null");
                            return;
                        }
                        String strBody = response.body().string();
                        try {
                            // A body without a payload array throws here and is caught; an empty
                            // array changes nothing.
                            JSONArray jary = new JSONObject(strBody).getJSONArray("payload");

                            if(jary.length() > 0) {
                                JSONObject jobj = jary.getJSONObject(jary.length() - 1);

                                if (jobj.has("lat") && jobj.has("lon")) {
                                    double latitude = jobj.getDouble("lat");
                                    double longitude = jobj.getDouble("lon");

                                    //서버로부터 GPS 정보 수신시 전역변수로 사용
                                    lastParkLat = Double.toString(latitude);
                                    lastParkLon = Double.toString(longitude);
                                    // The LatLng is rebuilt from the just-formatted strings so all
                                    // three fields agree.
                                    lastParkPosition = new LatLng(Double.parseDouble(lastParkLat), Double.parseDouble(lastParkLon));

                                    Logger.d(TAG, "[getCurPos] " + latitude + ", " + longitude);

                                    // The address lookup runs only in state 0, matching the
                                    // driving branch of drawAddress.
                                    if (prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)) {
                                        // 카카오 맵을 이용하여 위도, 경도 값으로 주소 획득
                                        if(prefManager.getInt("PREF_KEY_BBX_STATE", 0) == 0){
                                            getAddressKakao();
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };

        th.start();
    }

    /**
     * 마지막 주차 위치 데이터 불러오기
     */
    private void reloadParkingLocation(){
        // Rebuilds the parking card from prefs: location state, thumbnail and address text. It
        // also starts location updates so drawAddress can show a distance later. An image, if
        // found, is drawn with 20 px rounded corners over the placeholder.
        mbHasLocation = getlastParkingData();

        Logger.e(TAG, "# [reloadParkingLocation] mbHasLocation : " + mbHasLocation);
        if(mbHasLocation) {
            mivParkingImg.setImageDrawable(null);
            mivParkingImg.setBackgroundResource(R.drawable.img_thumb);
        } else {
            parkingLocTV.setText(R.string.carpos_none);
        }

        // Loading the image also refreshes mParkingImgPath below Android 10.
        Bitmap bmpParkingImg = getParkingImg();
        getCurrentLocation();
        if(bmpParkingImg != null) {
            Bitmap roundBitmap = getRoundedCornerBitmap(bmpParkingImg, 20);
            mivParkingImg.setImageBitmap(roundBitmap);
        } else {
            // no image
            Logger.e(TAG, "# [reloadParkingLocation] bmpParkingImg is null");
        }
    }

    /**
     * Draws a rounded rectangle, then draws the source with SRC_IN so only pixels inside that
     * shape remain; the corners become transparent in a new ARGB_8888 bitmap of the same size.
     * pixels is the corner radius in px on both axes.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;

        paint.setAntiAlias(true);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps source pixels only where the rounded rectangle was already drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Loads position, parking start time and camera from prefs. "0.000000" in either coordinate
     * means no stored position and returns false; otherwise the address lookup starts and true is
     * returned before it finishes.
     */
    private boolean getlastParkingData(){
        //GPS 정보 불러오기
        lastParkLat = prefManager.getString("PREF_KEY_PARK_LAT", "0.000000");
        lastParkLon = prefManager.getString("PREF_KEY_PARK_LON", "0.000000");
        lastParkPosition = new LatLng(Double.parseDouble(lastParkLat), Double.parseDouble(lastParkLon));
        //주차모드 시작 시간 불러오기
        lastParkTime = prefManager.getString("PREF_KEY_PARK_START", "2018.4.5 13:30:25");
        //주차모드 시작 카메라 채널 불러오기
        parkCam = prefManager.getString("PREF_KEY_PARK_CAM", "0");
        Logger.e(TAG, "# [getlastParkingData] lastParkLon : " + lastParkLon + ", lastParkLat : " + lastParkLat);

        if(lastParkLat.equals("0.000000") || lastParkLon.equals("0.000000")) {
            return false;
        } else {
            getAddressKakao();
            return true;
        }
    }

	// 카카오 주소
	private void getAddressKakao() {
		// Reverse-geocodes lastParkLon and lastParkLat through the Kakao Local REST API on a
		// worker thread, with the key from resources in a KakaoAK authorization header. The first
		// document of the response gives road and region names. lastParkName becomes the
		// third-level region, the no-information text when the address part is missing, or empty
		// on failure; drawAddress runs on the UI thread only on success.
		Thread kakao = new Thread() {
			public void run() {
				String strKakaoApi = getString(R.string.kakao_rest_api_key);
				String authKey = "KakaoAK " + strKakaoApi;

				try {
					Logger.e(TAG, "########## 2 lastParkLon : " + lastParkLon + ", lastParkLat : " + lastParkLat);
					// x is longitude and y latitude, both in WGS84.
					String apiURL = HttpManager.KAKAO_API_URL + "/v2/local/geo/coord2address.json?x="+lastParkLon+"&y="+lastParkLat+"&input_coord=WGS84";

					HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(apiURL).openConnection());
					urlConnection.setRequestMethod("GET");
					urlConnection.setRequestProperty("X-Requested-With", "curl"); // REST API
					urlConnection.setRequestProperty("Authorization", authKey);

					int responseCode = urlConnection.getResponseCode();
					BufferedReader br;
					// Error bodies are read too, so the JSON handling below decides what happens
					// on a non-200 response.
					if (responseCode == 200) { // 정상 응답
						br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
					} else { // 에러
						br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
					}

					StringBuffer response = new StringBuffer();

					String inputLine;
					try {
						while ((inputLine = br.readLine()) != null) {
							response.append(inputLine);
						}
					} finally {
						br.close();
						urlConnection.disconnect();
					}

					JsonParser parse = new JsonParser();
					JsonObject object = (JsonObject) parse.parse(response.toString());
					JsonArray array = (JsonArray) object.get("documents");
					// An empty or missing documents array throws here, sending the thread to the
					// outer catch.
					JsonObject item = (JsonObject) array.get(0);
					JsonObject addressInfo = null;
					JsonObject roadAddrInfo = null;

					// If road_address is JSON null, Gson returns a JsonNull, the cast throws and
					// roadAddrInfo stays null; a missing key returns null directly.
					try{
						roadAddrInfo = (JsonObject) item.get("road_address");
						Logger.d(TAG, "# [getAddressKakao] road_address : " + roadAddrInfo);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (roadAddrInfo != null) {
						// JsonElement.toString returns JSON text, so a string abc prints with its
						// quote marks, which replace then removes.
						road_1depth_name = roadAddrInfo.get("region_1depth_name").toString().replace("\"", "");
						road_2depth_name = roadAddrInfo.get("region_2depth_name").toString().replace("\"", "");
						road_3depth_name = roadAddrInfo.get("region_3depth_name").toString().replace("\"", "");
						road_name = roadAddrInfo.get("road_name").toString().replace("\"", "");
					}

					try{
						addressInfo = (JsonObject) item.get("address");
					} catch (Exception e) {
						e.printStackTrace();
					}
					Logger.d(TAG, "# [getAddressKakao] response : " + response.toString());

					// Without an address object only the no-information text is set, and
					// drawAddress still runs.
					if (addressInfo != null) {
						region_1depth_name = addressInfo.get("region_1depth_name").toString().replace("\"", "");
						region_2depth_name = addressInfo.get("region_2depth_name").toString().replace("\"", "");
						region_3depth_name = addressInfo.get("region_3depth_name").toString().replace("\"", "");
						lastParkName = region_3depth_name;
						Logger.d(TAG, "# [getAddressKakao] lastParkName : " + lastParkName);
					} else{
						lastParkName = "정보 없음";
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							drawAddress();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					// On failure the name is emptied and drawAddress is not called, so the card
					// keeps its previous text.
					lastParkName = "";
				}
			}
		};
		kakao.start(); // 주소 조회 스레드 시작
	}

	/**
	 * Great-circle distance by the spherical law of cosines: the central angle in degrees times 60
	 * nautical miles per degree times 1.1515 gives statute miles, then K converts to kilometres
	 * and N to nautical miles. Example: two identical points give a cosine of 1, an angle of 0 and
	 * a distance of 0.
	 */
	private double distance(double lat1, double lon1, double lat2, double lon2, String unit) {
		double theta = lon1 - lon2;
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));

		dist = Math.acos(dist);
		dist = rad2deg(dist);

		// 60 × 1.1515 is about 69.09 statute miles per degree of arc.
		dist = dist * 60 * 1.1515;

		if (unit == "K") {
			dist = dist * 1.609344;
		} else if (unit == "N") {
			dist = dist * 0.8684;
		}

		return dist;
	}

	/**
	 * While an LTE blackbox is driving, shows the three region names, or the no-information text,
	 * with the driving thumbnail. Otherwise it builds a localized parked-near line for Korean,
	 * Japanese or other languages, adding the distance from the phone when a location is known.
	 */
	private void drawAddress() {
		String strPlace = "";
		if (prefManager.getBoolean("PREF_KEY_LTE_MODEL", false) && prefManager.getInt("PREF_KEY_BBX_STATE", 0) == 0) {
			mivParkingImg.setImageDrawable(null);
			mivParkingImg.setBackgroundResource(R.drawable.img_thumb_d);

			if (lastParkName.equals("정보 없음")) {
				parkingLocTV.setText(lastParkName);
			} else {
				strPlace = region_1depth_name + " " + region_2depth_name + " " + region_3depth_name;
				parkingLocTV.setText(strPlace);
			}
			Logger.d(TAG, "# [drawAddress] " + strPlace);
			return;
		}

		// lastParkPosition comes from getlastParkingData or getCarPos and is the point measured
		// against.
		if (mCurrentLocation != null) {
			double distance = distance(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), lastParkPosition.latitude, lastParkPosition.longitude, "K");
			// Distances under 1 km are shown in whole metres, truncated: 0.4567 km becomes 456 m;
			// from 1 km two decimals with grouping, e.g. 1.234 shows 1.23.
			if (Locale.getDefault().getLanguage().equals("ko")) {
				if(distance >= 1)
					strPlace = lastParkName + " 근처, " + String.format("%,.2f", distance) + "Km 거리에 있음";
				else
					strPlace = lastParkName + " 근처, " + ((int)(distance * 1000)) + "m 거리에 있음";
			} else if (Locale.getDefault().getLanguage().equals("ja")) {
				if(distance >= 1)
					strPlace = lastParkName + " の近くに, " + String.format("%,.2f", distance) + "Km 距離にある";
				else
					strPlace = lastParkName + " の近くに, " + ((int)(distance * 1000)) + "m 距離にある";
			} else {
				if(distance >= 1)
					strPlace = "Your car is parked near " + lastParkName + "\n" + String.format("%,.2f", distance) + "Km away from your location.";
				else
					strPlace = "Your car is parked near " + lastParkName + "\n" + ((int)(distance * 1000)) + "m away from your location.";
			}
		} else {
			Logger.e(TAG, "# [drawAddress] mCurrentLocation is null");
			if (Locale.getDefault().getLanguage().equals("ko")) {
				strPlace = lastParkName + " 근처";
			} else if (Locale.getDefault().getLanguage().equals("ja")) {
				strPlace = lastParkName + " の近くに";
			} else {
				strPlace = "Your car is parked near " + lastParkName;
			}
		}

		Logger.d(TAG, "# [drawAddress] " + strPlace);
		parkingLocTV.setText(strPlace);
	}

	/**
	 * Returns a 239×239 scaled parking image or null. Below Android 10 it decodes a file path,
	 * which for LTE models is the stored image name and otherwise the newest file in the parking
	 * folder, and stores that path in mParkingImgPath. From Android 10 it resolves the file name
	 * through FileManager.getImagesUri and reads it with the content resolver, as scoped storage
	 * expects.
	 */
	private Bitmap getParkingImg() {
		Bitmap parkingImg = null;

		try {
			String imgPath = prefManager.getString("PREF_KEY_PARKING_IMG_NAME", "");
			String uriFileName;		//#유니크 파일명
			InputStream in = null;

			// Below Android 10 an LTE model without a stored image name clears mParkingImgPath and
			// returns null.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				if (prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)) {
					if (imgPath != null && imgPath.length() > 0) {
						mParkingImgPath = imgPath;
					} else {
						mParkingImgPath = "";
						return null;
					}
				} else {
					mParkingImgPath = new FileManager(mContext).getNewistFilePathName(FileManager.PARKING_IMG_PATH);
				}
				Logger.d(TAG, "# [getParkingImg] mParkingImgPath : " + mParkingImgPath);

				// If decoding fails, decodeFile returns null and createScaledBitmap throws, which
				// the outer catch turns into a null result.
				Bitmap myBitmap = BitmapFactory.decodeFile(mParkingImgPath);
				// filter false scales by nearest neighbour, without smoothing.
				parkingImg = Bitmap.createScaledBitmap(myBitmap, 239, 239, false);
			} else {
				if (imgPath.length() > 0) {
					// Only the part after the last slash is used, e.g. "/a/b/img.jpg" gives
					// "img.jpg".
					uriFileName = imgPath.substring(imgPath.lastIndexOf("/") + 1);
					Uri photoUri = FileManager.getImagesUri(mContext, uriFileName);
					Logger.d(TAG, "# [getParkingImg] uriFileName : " + uriFileName);
					try {
						in = getContentResolver().openInputStream(photoUri);
						Bitmap myBitmap = BitmapFactory.decodeStream(in);
						parkingImg = Bitmap.createScaledBitmap(myBitmap, 239, 239, false);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (in != null) {
							try {
								in.close();
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					}
				} else {
					Logger.e(TAG, "# [getParkingImg] filename length : 0");
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return parkingImg;
	}

	/**
	 * Keeps only the last location of each delivered batch in mCurrentLocation; drawAddress reads
	 * it for the distance text.
	 */
	private void createLocationCallback() {
		mLocationCallback = new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult locationResult) {
				super.onLocationResult(locationResult);
				mCurrentLocation = locationResult.getLastLocation();
			}
		};
	}

	/**
	 * Updates every 15 s, no more often than every 5 s, at high accuracy.
	 */
	private void createLocationRequest() {
		mLocationRequest = LocationRequest.create();
		mLocationRequest.setInterval(15000);
		mLocationRequest.setFastestInterval(5000);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	/**
	 * Starts location updates delivered on the calling thread's looper, which is the main thread
	 * for each caller here. Without location permission the request throws SecurityException,
	 * which is caught, and mbLocationRequested is set either way.
	 */
	@SuppressWarnings({"MissingPermission"})
	private void getCurrentLocation() {
		try {
			mbLocationRequested = true;
			mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removing updates for a callback that is not registered is harmless; any exception is caught.
	 */
	private void stopLocationUpdates() {
		try {
			mFusedLocationClient.removeLocationUpdates(mLocationCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Back presses go to BackPressCloseHandler instead of the default finish.
	 */
	@Override
	public void onBackPressed() {
		mBackPressCloseHandler.onBackPressed();
	}

	/**
	 * Only marks the screen as hidden; the polling thread keeps running but stops sending
	 * requests.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		mbIsBackground = true;
	}

	/**
	 * Stops location updates, ends the polling loop, clears the server and modem flags,
	 * unregisters both receivers, stops the Bluetooth service only when it is idle and running,
	 * unbinds, and releases the Wi-Fi manager. Each step has its own try, so one failure does not
	 * skip the rest. The process is killed at the end when FinevuApp.mbNeedPsKill is set.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.e(TAG, "# onDestroy");
		stopLocationUpdates();

		// Clearing mbStateChecking makes the polling loop exit after its current sleep.
		mbStateChecking = mbStateRequesting = false;

		FinevuApp.mbServerLogin = false;
		FinevuApp.mbModemConnected = false;

		try {
			LocalBroadcastManager.getInstance(HomeActivity.this).unregisterReceiver(btReadReceiver);
			LocalBroadcastManager.getInstance(HomeActivity.this).unregisterReceiver(lteCmdReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (mBluetoothService == null)
				Logger.e(TAG, "### mBluetoothService is null");
			else
				Logger.e(TAG, "### mBluetoothService.getState() : " + mBluetoothService.getState());

			// A service that still has a live Bluetooth link keeps running after this screen is
			// gone.
			if (mBluetoothService != null && mBluetoothService.getState() == BluetoothService.STATE_NONE
					&& Util.isServiceRunning(getApplicationContext(), BluetoothService.class.getName()))
				stopService(new Intent(this, BluetoothService.class));
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (mBtService != null)
				unbindService(mBtService);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (mFineWifiManager != null)
				mFineWifiManager.deinit();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// killProcess ends the whole app process right after this screen is destroyed.
		if (FinevuApp.mbNeedPsKill) {
			Logger.e(TAG, "##### Kill Process #####");
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * Turns a dotted firmware version into a number by removing the dots, e.g. "10.00.09" becomes
	 * 100009, then compares it with a per-model minimum: one model needs 100009, another 100006,
	 * and others pass with any positive number. Empty or non-numeric versions throw and return
	 * false.
	 */
	private boolean isSupportWiFiKeepAlive(String strVersion) {
		try {
			int ifw_ver;
			boolean bSupport = false;
			String sModelName = prefManager.getString("model", "");

			String strTemp = strVersion.replace(".", "");
			ifw_ver = Integer.parseInt(strTemp);
			Logger.d(TAG, "[isSupportWiFiKeepAlive] ifw_ver : " + ifw_ver);

			if (ifw_ver > 0) {
				if (sModelName.equals("GX2000")) {
					if (ifw_ver >= 100009)
						bSupport = true;
				} else if(sModelName.equals("X2000")){
					if (ifw_ver >= 100006)
						bSupport = true;
				} else {
					bSupport = true;
				}
			} else {
				Logger.e(TAG, "F/W version info load fail");
			}

			return bSupport;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Resets the stored count and sends the BADGE_COUNT_UPDATE broadcast with count 0 for the
	 * intro activity, which launchers that support it use to clear the icon badge.
	 */
	private void clearBadge() {
		// 뱃지카운트 삭제
		prefManager.setInt("PREF_KEY_BADGE_COUNT", 0);
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count_package_name", getPackageName());
		intent.putExtra("badge_count_class_name", "com.solronix.finevu2.IntroActivity");
		intent.putExtra("badge_count", 0);
		sendBroadcast(intent);
	}

	/**
	 * Adds the storage read and write permissions to the wanted list, collects those not granted,
	 * and if any remain shows an alert whose OK button requests them with RESULT_EXTERNAL_STORAGE.
	 * Returns true only when none are missing.
	 */
	private boolean checkStoragePermission() {
		permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		permissionsToRequest = findUnAskedPermissions(permissions);

		if (permissionsToRequest.size() > 0) {
			String msg = "충격 사진 저장을 위해 저장공간 권한이 필요 합니다.\n접근 권한 변경 방법 : 설정 > 애플리케이션 > 파인뷰 > 권한";
			showAlert(this, getString(R.string.permission_notice_title), msg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), RESULT_EXTERNAL_STORAGE); //request. callback is onRequestPermissionsResult
				}
			}, true);

			return false;
		} else {
			return true;
		}
	}

	//ASK Request 요청
	private ArrayList findUnAskedPermissions(ArrayList<String> wanted) {
		// Returns every wanted permission that is not currently granted, whether or not it was
		// asked for before.
		ArrayList results = new ArrayList();

		for (String perm : wanted) {
			if (!hasPermission(perm)) {
				results.add(perm);
			}
		}
		return results;
	}

	/**
	 * Below Android 6 permissions are granted at install time, so it reports true; from Android 6
	 * on it asks checkSelfPermission.
	 */
	private boolean hasPermission(String permission) {
		boolean han = true;

		if (canAskPermission()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				han = (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
				Logger.e(TAG, "## " + permission + " : " + checkSelfPermission(permission));
			}
		}

		return han;
	}

	/**
	 * True from API level 23, where runtime permissions start.
	 */
	private boolean canAskPermission() {
		return (Build.VERSION.SDK_INT > 22);
	}

    /**
     * A single-button alert; cancelable decides whether back or an outside tap can close it
     * without choosing.
     */
    protected void showAlert(final Context context, String title, String msg, DialogInterface.OnClickListener okClickListener, boolean cancelable) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setPositiveButton(getString(R.string.txt_confirm), okClickListener);
        alert.setCancelable(cancelable);
        alert.setTitle(title);
        alert.setMessage(msg);
        alert.show();
    }

    /**
     * True only when the bound service reports STATE_CONNECTED; an unbound service or any other
     * state gives false.
     */
    public boolean isBTConnected() {
        try {
            if (mBluetoothService != null) {
                // state 3: connected
                if (mBluetoothService.getState() == BluetoothService.STATE_CONNECTED) {
                    return true;
                } else {
                    Logger.e(TAG, "isBTConnected : " + mBluetoothService.getState());
                }
            } else {
                Logger.e(TAG,"isBTConnected : mBluetoothService is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public FineWifiManager getmFineWifiManager() {
        return mFineWifiManager;
    }

    public static HomeActivity getInstance() {
        return mActivity;
    }

    /**
     * One OK button that only closes the dialog.
     */
    private void showMessageDialog(int msgId){
        showConfirmDialog(msgId,0, new FineVuDialogFragment.OnDialogButtonClick() {
            @Override
            public void firstBtnClick(String tag) {
                closeDialog();
            }

            @Override
            public void secondBtnClick(String tag) {
            }
        },0,R.string.btn_ok,0,0,"");
    }

    /**
     * ConnectedExpireDialog covers both warning ranges in showConnectedExpirePopup.
     */
    private void showConnectedExpireWarnPopup() {
        ConnectedExpireDialog connectedExpireDialog = new ConnectedExpireDialog(mContext);
        connectedExpireDialog.show();
    }

    private void showConnectedExpiredWarnPopup() {
        ConnectedExpiredDialog connectedExpiredDialog = new ConnectedExpiredDialog(mContext);
        connectedExpiredDialog.show();
    }

    /**
     * Two buttons: cancel closes, settings opens the system location settings.
     */
    private void showGpsWarnPopup() {
        showConfirmDialog(R.string.noti_gps_off,0, new FineVuDialogFragment.OnDialogButtonClick() {
            @Override
            public void firstBtnClick(String tag) {
                closeDialog();
            }

            @Override
            public void secondBtnClick(String tag) {
                Intent intent = new Intent( Settings. ACTION_LOCATION_SOURCE_SETTINGS ) ;
                startActivity(intent);
                closeDialog();
            }
        }, 1, R.string.btn_cancel, R.string.btn_setting, 0, "");
    }

    /**
     * Three buttons: cancel, location settings, and local files, which from Android 10 only shows
     * a toast.
     */
    private void showPlayerLocalNoGpsPopup() {
        showConfirmDialog(R.string.bbx_gps_off_player,0, new FineVuDialogFragment.OnDialogButtonClickTriple() {
            @Override
            public void firstBtnClick(String tag) {
                closeDialog();
            }

            @Override
            public void secondBtnClick(String tag) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
                closeDialog();
            }

            @Override
            public void thirdBtnClick(String tag) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    Intent intent = new Intent(getApplicationContext(), FineVuPlayerActivity.class);
                    intent.setAction("FineVuPlayerActivity.ACTION_LOCAL_MODE");
                    startActivity(intent);
                    closeDialog();
                } else {
                    Toast.makeText(mContext, getString(R.string.toast_smartphone_err), Toast.LENGTH_SHORT).show();
                }
            }
        }, 2, R.string.btn_cancel, R.string.btn_setting, R.string.btn_show_local_file, "");
    }

    /**
     * showLocal true opens the player in local mode; false checks the stored firmware for Wi-Fi
     * keep-alive support, warns with a long toast if unsupported, and opens the player with
     * request 1001.
     */
    private void showRecordingStopWarnPopup(final boolean showLocal) {
        showConfirmDialog(R.string.noti_recording_stop_warn,0, new FineVuDialogFragment.OnDialogButtonClick() {
            @Override
            public void firstBtnClick(String tag) {
                closeDialog();
            }

            @Override
            public void secondBtnClick(String tag) {
                if (showLocal) {
                    Intent intent = new Intent(getApplicationContext(), FineVuPlayerActivity.class);
                    intent.setAction("FineVuPlayerActivity.ACTION_LOCAL_MODE");
                    startActivity(intent);
                } else {
                    //parking mode 일때 업데이트후에도 미지원 F/W일때 toast message
                    Logger.d(TAG,"SupportWifiKeepAlive : " + FinevuApp.mbSupportWifiKeepAlive );
                    String strFwVersion = prefManager.getString("PREF_KEY_FW_VER", "");
                    if (!isSupportWiFiKeepAlive(strFwVersion)) {
                        showToast(getString(R.string.toast_parking_mode_warn), Toast.LENGTH_LONG);
                    }
                    Intent intent = new Intent(getApplicationContext(), FineVuPlayerActivity.class);
                    startActivityForResult(intent, 1001);
                }
                closeDialog();
            }
        }, 1, R.string.btn_cancel, R.string.btn_ok, 0, "");
    }

    /**
     * stringid is the message resource; the second button opens the player in local mode.
     */
    private void showPlayerLocalOnlyPopup(int stringid) {
        showConfirmDialog(stringid,0, new FineVuDialogFragment.OnDialogButtonClick() {
            @Override
            public void firstBtnClick(String tag) {
                closeDialog();
            }

            @Override
            public void secondBtnClick(String tag) {
                Intent intent = new Intent(getApplicationContext(), FineVuPlayerActivity.class);
                intent.setAction("FineVuPlayerActivity.ACTION_LOCAL_MODE");
                startActivity(intent);
                closeDialog();
            }
        }, 1, R.string.btn_cancel, R.string.btn_show_local_file, 0,"");
    }

    /**
     * One OK button that only closes the dialog; used for connection errors in openRemoconView.
     */
    public void showInfoDialog(int msgId) {
        showConfirmDialog(msgId,0, new FineVuDialogFragment.OnDialogButtonClick() {
            @Override
            public void firstBtnClick(String tag) {
                closeDialog();
            }

            @Override
            public void secondBtnClick(String tag) {
            }
        }, 0,R.string.btn_ok, 0,0,"");
    }

    /**
     * Same single-OK form as showInfoDialog, with a fixed parking-alarm message.
     */
    private void showParkingModeDialog() {
        showConfirmDialog(R.string.parking_alalrm_dialog,0, new FineVuDialogFragment.OnDialogButtonClick() {
            @Override
            public void firstBtnClick(String tag) {
                closeDialog();
            }

            @Override
            public void secondBtnClick(String tag) {
            }
        }, 0,R.string.btn_ok, 0,0,"");
    }

    /**
     * OK opens the login screen before closing the dialog.
     */
    private void showLoginErrDialog(int msgId) {
        showConfirmDialog(msgId,0, new FineVuDialogFragment.OnDialogButtonClick() {
            @Override
            public void firstBtnClick(String tag) {
                moveToLoginActivity();
                closeDialog();
            }

            @Override
            public void secondBtnClick(String tag) {
            }
        }, 0,R.string.btn_ok, 0,0,"");
    }

    /**
     * Skipped for LTE models and once the user ticks the checkbox, which stores
     * PREF_KEY_OREO_POPUP false; unticking stores true again. OK opens the Bluetooth device list
     * with request 1002.
     */
    public void showOverOreoDialog() {
        if(prefManager.getBoolean("PREF_KEY_LTE_MODEL", false))
            return;
        if(prefManager.getBoolean("PREF_KEY_OREO_POPUP", true)) {
            showConfirmDialog(R.string.oreo_alalrm_dialog, 0, new FineVuDialogFragment.OnDialogButtonCbClick() {
                @Override
                public void firstBtnClick(String tag) {
                    closeDialog();
                }

                @Override
                public void secondBtnClick(String tag) {
                    Intent intent = new Intent(getApplicationContext(), BTDeviceListActivity.class);
                    startActivityForResult(intent, 1002);
                    closeDialog();
                }

                @Override
                public void checkBtnClick(String tag, boolean isCheck) {
                    if (isCheck) {
                        prefManager.setBoolean("PREF_KEY_OREO_POPUP", false);
                    } else {
                        prefManager.setBoolean("PREF_KEY_OREO_POPUP", true);
                    }
                }
            }, 5, R.string.btn_cancel, R.string.btn_ok, 0, "");
        }
    }

    /**
     * Shown only for region 8 and until its checkbox is ticked; OK opens the update screen.
     */
    public void showUpdateNotiDialog() {
        if(prefManager.getInt("PREF_KEY_SET_REGION",8) != 8)
            return;
        if(prefManager.getBoolean("PREF_KEY_1901_NOTI", true)) {
            showConfirmDialog(R.string.update_alalrm_1901, 0, new FineVuDialogFragment.OnDialogButtonCbClick() {
                @Override
                public void firstBtnClick(String tag) {
                    closeDialog();
                }

                @Override
                public void secondBtnClick(String tag) {
                    Intent intent = new Intent(getApplicationContext(), UpdateVersionActivity.class);
                    startActivity(intent);
                    closeDialog();
                }

                @Override
                public void checkBtnClick(String tag, boolean isCheck) {
                    if (isCheck) {
                        prefManager.setBoolean("PREF_KEY_1901_NOTI", false);
                    } else {
                        prefManager.setBoolean("PREF_KEY_1901_NOTI", true);
                    }
                }
            }, 5, R.string.btn_later, R.string.btn_ok, 0, "");
        }
    }

    /**
     * Skipped when the activity is finishing, since showing a dialog on a finishing activity can
     * fail with a bad window token.
     */
    public void showServerNotiDialog(String msg) {
        try {
            if(!isFinishing()) {
                ServerNotiDialog serverNotiDialog =
                new ServerNotiDialog(HomeActivity.this, msg);
                serverNotiDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The three overloads differ only in the listener type. Each closes the current dialog first
     * so at most one exists under mTagDialog, and catches IllegalStateException, which
     * FragmentManager throws when a fragment is shown after the state was saved.
     */
    public void showConfirmDialog(int headerResId, int messageResId, final FineVuDialogFragment.OnDialogButtonClickTriple onDialogButtonClickTriple, int buttonLayoutResId,
                                  int btResourceLeft, int btResourceCenter, int btResourceRight, String tag) {
        try {
            closeDialog();
            FineVuDialogFragment instance = FineVuDialogFragment.newInstance(headerResId, messageResId, buttonLayoutResId, btResourceLeft, btResourceCenter, btResourceRight);
            instance.setOnDialogButtonTripleClick(onDialogButtonClickTriple);
            if(!TextUtils.isEmpty(tag)){
                mTagDialog = tag;
            }
            instance.show(getSupportFragmentManager(), mTagDialog);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Two-button listener variant; same close-first and tag rules as the overload above.
     */
    public void showConfirmDialog(int headerResId, int messageResId, final FineVuDialogFragment.OnDialogButtonClick onDialogButtonClick, int buttonLayoutResId,
                                  int btResourceLeft, int btResourceCenter, int btResourceRight, String tag) {
        try {
            closeDialog();
            FineVuDialogFragment instance = FineVuDialogFragment.newInstance(headerResId, messageResId, buttonLayoutResId, btResourceLeft, btResourceCenter, btResourceRight);
            instance.setOnDialogButtonClick(onDialogButtonClick);
            if(!TextUtils.isEmpty(tag)){
                mTagDialog = tag;
            }
            instance.show(getSupportFragmentManager(), mTagDialog);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checkbox listener variant, used by the popups that can be turned off.
     */
    public void showConfirmDialog(int headerResId, int messageResId, final FineVuDialogFragment.OnDialogButtonCbClick onDialogButtonCbClick, int buttonLayoutResId,
                                  int btResourceLeft, int btResourceCenter, int btResourceRight, String tag) {
        try {
            closeDialog();
            FineVuDialogFragment instance = FineVuDialogFragment.newInstance(headerResId, messageResId, buttonLayoutResId, btResourceLeft, btResourceCenter, btResourceRight);
            instance.setOnDialogButtonCbClick(onDialogButtonCbClick);
            if(!TextUtils.isEmpty(tag)){
                mTagDialog = tag;
            }
            instance.show(getSupportFragmentManager(), mTagDialog);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the dialog by the current mTagDialog, so a dialog shown under an earlier tag is not
     * found once the tag has changed.
     */
    protected void closeDialog() {
        try {
            DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(mTagDialog);
            if(dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Not cancelable is the ProgressDialog default for this form.
     */
    public void showProgressDlg(String msg) {
        dismissProgressDlg();
        progDlg = ProgressDialog.show(this, "", msg,
                true);
    }

    /**
     * The cancelable flag lets the user close the dialog with back.
     */
    public void showProgressDlg(String msg, boolean cancelable) {
        dismissProgressDlg();
        progDlg = ProgressDialog.show(this, "", msg,
                true);
        progDlg.setCancelable(cancelable);
    }

    /**
     * Does nothing when no dialog is open.
     */
    public void setProgressDlgMessage(String msg) {
        if (progDlg != null)
            progDlg.setMessage(msg);
    }

    /**
     * Non-null means showing, since dismissProgressDlg nulls the field after dismissing.
     */
    public boolean isProgressDlgShowing() {
        return progDlg != null;
    }

    /**
     * dismiss throws IllegalArgumentException when the dialog's window is no longer attached; it
     * is caught, and progDlg then stays set.
     */
    public void dismissProgressDlg() {
        try {
            if (progDlg != null) {
                progDlg.dismiss();
                progDlg = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts to the UI thread, so worker-thread callbacks can call it directly.
     */
    public void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * mode is the Toast duration, LENGTH_SHORT or LENGTH_LONG.
     */
    public void showToast(final String msg, final int mode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(getApplicationContext(), msg, mode).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Degrees to radians, e.g. 180 gives π.
     */
    private double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    /**
     * Radians to degrees, the inverse of deg2rad.
     */
    private double rad2deg(double rad) {
        return rad * 180.0 / Math.PI;
    }

    /**
     * Buckets a level into five 20-wide bands from 0 to 100, each with its own colour; the top
     * band includes 100, and anything outside 0 to 100 gets a sixth colour. Example: 45 falls in
     * the third band.
     */
    private String setColor(int level) {

        if (level >= 0 && level < 20) {
            return "#f4423e";
        } else if (level >= 20 && level < 40) {
            return "#f8872b";
        } else if (level >= 40 && level < 60) {
            return "#f0c715";
        } else if (level >= 60 && level < 80) {
            return "#9edd1c";
        } else if (level >= 80 && level <= 100) {
            return  "#2ecf9d";
        } else {
            return "#e4e6e7";
        }
    }
}
