/*
 * Shows recorded video files grouped by date under six category tabs, taken either from the
 * dashcam through the shared FineVuConnectionMgr or from the phone's Downloads/FineVu/<category>
 * folder. Each category's entries are cached in mapFIlelist. The loader methods either request a
 * device listing with fv_fileList, whose answer arrives in onFileList, or scan local storage; both
 * routes post DataSetRunnable so SetFileData hands the visible category's list to the
 * PlayerAdapter on the UI thread. fileType names the visible category and mbOnlineView picks
 * device or local source, and both are shared by the tab buttons, the source toggle and the
 * callbacks. A once-per-second Timer watches for inactivity, a local broadcast receiver handles
 * delete, share, refresh, Wi-Fi and error events, and onDestroy tears down listeners, Wi-Fi, timer
 * and session.
 */
package com.solronix.finevu2.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solronix.finevu2.FinevuApp;
import com.solronix.finevu2.R;
import com.solronix.finevu2.adapter.PlayerAdapter;
import com.solronix.finevu2.data.VideoFileData;
import com.solronix.finevu2.util.FileManager;
import com.solronix.finevu2.util.FineVuDialogFragment;
import com.solronix.finevu2.util.FirebaseEventAPI;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.PrefManager;
import com.solronix.finevu2.util.Util;
import com.solronix.finevu2.wifi.FineVuConnectionMgr;
import com.solronix.finevu2.wifi.IFineVuConnectionListener;
import com.solronix.finevu2.wifi.IFineVuFileListListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * startWifi registers this activity as both connection listener and file-list listener on the
 * shared FineVuConnectionMgr, so the session callbacks and onFileList below are driven by that
 * manager; onDestroy clears both registrations.
 */
public class FineVuPlayerActivity extends BaseActivity implements IFineVuConnectionListener, IFineVuFileListListener{
    /**
     * Intent action that opens the screen on the local Downloads list alone; onCreate then skips
     * Wi-Fi start-up, the loading dialog and the inactivity timer.
     */
    public static final String ACTION_LOCAL_MODE = "FineVuPlayerActivity.ACTION_LOCAL_MODE";
    private static final String TAG = "FineVuPlayerActivity";
    /**
     * Request code for the DisconnectActivity launched by the inactivity timer; onActivityResult
     * acts only on this code.
     */
    private static final int REQUEST_STOP_WIFI = 1;

    /**
     * These values equal the codes each category's loader passes to fv_fileList: normal 0, event
     * 1, parking 2, motion 3, camcorder 4, myfolder 5.
     */
    private final int NORMAL = 0;
    private final int EVENT = 1;
    private final int PARKING = 2;
    private final int MOTION = 3;
    private final int CAMCORDER = 4;
    private final int MYFOLDER = 5;


    private BroadcastReceiver receiver;

    private Button normalBtn;
    private Button eventBtn;
    private Button parkingBtn;
    private Button motionBtn;
    private Button camBtn;
    private Button myfolderBtn;

    private ListView fileListView;
    private PlayerAdapter fileListAdapter = null;
    /**
     * Cache key of the visible category; every loader sets it, and the source toggle, getFileList
     * and deleteListItem read it.
     */
    private String fileType;
    /**
     * Per-category cache keyed by normal, parking, event, motion, camcorder and myfolder.
     * initFileList seeds an empty list for each key, and lists hold both file entries and inserted
     * date-header entries.
     */
    private Map<String, ArrayList<VideoFileData>> mapFIlelist = new HashMap<>();
    private int nCameraType = 0;
    private String blackbox_ip;

    /**
     * Created in onCreate on the UI thread, so runnables posted to it run on that thread whichever
     * thread posts them.
     */
    private Handler handler;
    private DataSetRunnable dataSetRunnable;
    private Context mContext;
    /**
     * Non-null only between startTimer and stopTimer; startTimer builds a Timer only when this is
     * null, so a repeated call just resets startTime and time.
     */
    private Timer timer = null;
    /**
     * While true the timer task logs and skips the inactivity check; pauseTimer sets it and
     * resumeTimer clears it.
     */
    private boolean pauseTimer = false;

    /**
     * Current loading dialog, or null after hideLoading has dismissed it.
     */
    private WifiLoadingDialog loadingDialog;
    /**
     * True when lists should come from the dashcam, false for the local folder; loadLocalFileList
     * clears it, while onFileList and the device side of the toggle set it.
     */
    private boolean mbOnlineView = true;

    /**
     * Order matters: the receiver is registered and the handler and runnable exist before any load
     * posts to them, and initFileList seeds the cache before a loader calls getFileListCount.
     * Outside local mode, a Bluetooth link starts Wi-Fi and shows the loading dialog while
     * onEventStartSession later requests the first listing, no link falls back to local files, and
     * a missing HomeActivity instance loads nothing; the idle limit of 60 starts in all three
     * cases.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        // Keeps the screen on and turns it on while this window is shown; idle sessions are ended
        // by the inactivity timer instead of screen timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_finevuplayer);

        // Read from preferences under clientIP, with a fixed fallback when nothing is stored.
        blackbox_ip = new PrefManager(getApplicationContext()).getString("clientIP", "192.168.42.1");

        registerReceiver();

        handler = new Handler();
        dataSetRunnable = new DataSetRunnable();

        init_ui();

        initFileList();

        if(getIntent().getAction() != null && getIntent().getAction().equals(ACTION_LOCAL_MODE)){
            loadLocalFileList("normal");
        }else{
            if (HomeActivity.getInstance() != null) {
                if (HomeActivity.getInstance().isBTConnected()) {
                    // WiFi 연결 및 소켓 연결
                    startWifi();
                    showLoading();
                } else {
                    loadLocalFileList("normal");
                }
            }
            startTimer(60);
        }
    }

    /**
     * Wraps SetFileData so it can be posted to handler; the single instance made in onCreate is
     * reused for every post.
     */
    public class DataSetRunnable implements Runnable{
        @Override
        public void run() {
            SetFileData();
        }
    }

    /**
     * UI 초기화
     */
    private void init_ui() {
        // Uses titleImg, titleText, topBarRBtn, topBarLBtn and prefManager inherited from
        // BaseActivity; onCreate calls this after setContentView so the findViewById lookups below
        // resolve.
        titleImg.setVisibility(View.GONE);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(getString(R.string.play_file));

        // Hides the right top button when FinevuApp.mbSupportWifiKeepAlive is false and
        // PREF_KEY_PARKING_MODE is 1; nothing below makes it visible again, so in that case the
        // toggle stays hidden even if the next branch attaches a listener.
        if(!FinevuApp.mbSupportWifiKeepAlive && prefManager.getInt("PREF_KEY_PARKING_MODE", 0) == 1){
            topBarRBtn.setVisibility(View.INVISIBLE);
        }

        // The device/local toggle is offered only when the Bluetooth flag is set and location
        // services are enabled; otherwise the button is hidden.
        if(FinevuApp.mbBtConnected && Util.checkLocationServiceEnabled(mContext)) {
            topBarRBtn.setBackgroundResource(R.drawable.btn_bbx_view);
            topBarRBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing every category's cache first forces a fresh read after switching,
                    // so going back to the device finds an empty cache and the loader calls
                    // fv_fileList again instead of showing old entries.
                    initFileList();
                    if(mbOnlineView) {
                        topBarRBtn.setBackgroundResource(R.drawable.btn_local_view);
                        mbOnlineView = false;
                        loadLocalFileList(fileType);
                    } else {
                        topBarRBtn.setBackgroundResource(R.drawable.btn_bbx_view);
                        mbOnlineView = true;
                        // Reloads the current category from the device; the loader still falls
                        // back to local files when the connection manager reports no connection.
                        if(fileType.equals("normal")){
                            loadBlackboxNormalFileList();
                        } else if(fileType.equals("parking")){
                            loadBlackboxParkingFileList();
                        } else if(fileType.equals("event")){
                            loadBlackboxEventFileList();
                        } else if(fileType.equals("motion")){
                            loadBlackboxMotionFileList();
                        } else if(fileType.equals("camcorder")){
                            loadBlackboxCamcorderFileList();
                        } else if(fileType.equals("myfolder")){
                            loadBlackboxMyFolderFileList();
                        }
                    }
                }
            });
        } else{
            topBarRBtn.setVisibility(View.INVISIBLE);
        }

        topBarLBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing through the top-left button finishes without setting a result, unlike
                // onBackPressed which sets 2000.
                finish();
            }
        });

        normalBtn = (Button)findViewById(R.id.normalBtn);
        eventBtn = (Button)findViewById(R.id.eventBtn);
        parkingBtn = (Button)findViewById(R.id.parkingBtn);
        motionBtn = (Button)findViewById(R.id.motionBtn);
        camBtn = (Button)findViewById(R.id.camBtn);
        myfolderBtn = (Button)findViewById(R.id.myfolderBtn);

        fileListView = (ListView)findViewById(R.id.videoListView);
        fileListAdapter = new PlayerAdapter(this);
        fileListView.setAdapter(fileListAdapter);


        // Normal starts highlighted, matching the normal list that onCreate loads.
        normalBtn.setBackgroundResource(R.drawable.video_tap_sel);
        eventBtn.setBackgroundResource(0);
        parkingBtn.setBackgroundResource(0);
        motionBtn.setBackgroundResource(0);
        camBtn.setBackgroundResource(0);
        myfolderBtn.setBackgroundResource(0);

        // Each tab handler logs its analytics event, loads its category through the matching
        // loader, then highlights only its own button; the six handlers differ only in those three
        // values.
        normalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_VIDEO_NORMAL");

                loadBlackboxNormalFileList();

                normalBtn.setBackgroundResource(R.drawable.video_tap_sel);
                eventBtn.setBackgroundResource(0);
                parkingBtn.setBackgroundResource(0);
                motionBtn.setBackgroundResource(0);
                camBtn.setBackgroundResource(0);
                myfolderBtn.setBackgroundResource(0);
            }
        });

        eventBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_VIDEO_DRIVING_IMPACT");

                loadBlackboxEventFileList();

                normalBtn.setBackgroundResource(0);
                eventBtn.setBackgroundResource(R.drawable.video_tap_sel);
                parkingBtn.setBackgroundResource(0);
                motionBtn.setBackgroundResource(0);
                camBtn.setBackgroundResource(0);
                myfolderBtn.setBackgroundResource(0);
            }
        });

        parkingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_VIDEO_PARKING_IMPACT");

                loadBlackboxParkingFileList();

                normalBtn.setBackgroundResource(0);
                eventBtn.setBackgroundResource(0);
                parkingBtn.setBackgroundResource(R.drawable.video_tap_sel);
                motionBtn.setBackgroundResource(0);
                camBtn.setBackgroundResource(0);
                myfolderBtn.setBackgroundResource(0);
            }
        });

        motionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_VIDEO_PARKING_MOTION");

                loadBlackboxMotionFileList();

                normalBtn.setBackgroundResource(0);
                eventBtn.setBackgroundResource(0);
                parkingBtn.setBackgroundResource(0);
                motionBtn.setBackgroundResource(R.drawable.video_tap_sel);
                camBtn.setBackgroundResource(0);
                myfolderBtn.setBackgroundResource(0);
            }
        });

        camBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_VIDEO_EMERGENCY_RECORDING");

                loadBlackboxCamcorderFileList();

                normalBtn.setBackgroundResource(0);
                eventBtn.setBackgroundResource(0);
                parkingBtn.setBackgroundResource(0);
                motionBtn.setBackgroundResource(0);
                camBtn.setBackgroundResource(R.drawable.video_tap_sel);
                myfolderBtn.setBackgroundResource(0);
            }
        });

        myfolderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_VIDEO_MY_FOLDER");

                loadBlackboxMyFolderFileList();

                normalBtn.setBackgroundResource(0);
                eventBtn.setBackgroundResource(0);
                parkingBtn.setBackgroundResource(0);
                motionBtn.setBackgroundResource(0);
                camBtn.setBackgroundResource(0);
                myfolderBtn.setBackgroundResource(R.drawable.video_tap_sel);
            }
        });
    }

    /**
     * Returns true only when an active network exists and reports connected; no active network
     * gives false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Inactivity state read by the timer task: startTime is the last reset moment in milliseconds
     * and time is the limit compared against Util.getElapsedTime(startTime).
     */
    long startTime = 0;
    int time = 120;

    /**
     * Resets the idle start and limit, then creates and schedules a Timer only if none exists,
     * first run at once and then every 1000 ms.
     */
    private void startTimer(final int _time){
        Log.d("TIMER", "start timer");

        startTime = System.currentTimeMillis();
        time = _time;

        if(timer == null) {
            timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // This task runs on the Timer's own thread, checking once per second unless
                    // paused.
                    if (!pauseTimer) {
                        // Once the elapsed value exceeds the limit, DisconnectActivity is opened
                        // and the check paused so the prompt launches once; resumeTimer, for
                        // example from onResume, arms it again with a fresh start time.
                        if (Util.getElapsedTime(startTime) > time) {
                            Intent intent = new Intent(FineVuPlayerActivity.this, DisconnectActivity.class);
                            startActivityForResult(intent, REQUEST_STOP_WIFI);
                            pauseTimer();
                        }
                    }else{
                        Log.d("TIMER", "timer paused");
                    }
                }
            };

            timer.schedule(task, 0, 1000);
        }
    }

    private void pauseTimer(){
        pauseTimer = true;
    }

    /**
     * Also resets startTime, so the idle period restarts now instead of counting the paused span.
     */
    private void resumeTimer(){
        startTime = System.currentTimeMillis();
        pauseTimer = false;
    }

    /**
     * Cancelling and nulling lets a later startTimer build a new Timer; startTimer is called only
     * from onCreate, so after this the inactivity prompt no longer appears for this screen.
     */
    private void stopTimer(){
        Log.d("TIMER", "stop timer");

        if(timer != null){
            Log.d("TIMER", "timer cancel #0");

            timer.cancel();
            timer = null;
        }
    }

    /**
     * DisconnectActivity answers the idle prompt: RESULT_OK stops Wi-Fi and closes this screen,
     * and any other result stops the timer so the prompt does not return while the screen stays
     * open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_STOP_WIFI) {
            if (resultCode == RESULT_OK) {
                stopWifi();
                finish();
            }else{
                stopTimer();
            }
        }
    }

    /**
     * Sets this activity as current activity, connection listener and file-list listener on the
     * shared manager before sending command 2 through Util.sendCmd, so later callbacks reach this
     * instance.
     */
    private void startWifi(){
        FineVuConnectionMgr mFineVuconnectionMgr = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();
        mFineVuconnectionMgr.setCurrentActivity(this);
        mFineVuconnectionMgr.setConnectionListener(this);
        mFineVuconnectionMgr.setFileListListener(this);
        Util.sendCmd(getApplicationContext(), 2);
    }

    /**
     * HomeActivity's Wi-Fi manager is reached through the static HomeActivity.mContext; any
     * exception from the cast or the calls is printed and skipped, and command 3 is sent either
     * way.
     */
    private void stopWifi(){
        try {
            ((HomeActivity) HomeActivity.mContext).getmFineWifiManager().stopCheckClientsThread();
            ((HomeActivity) HomeActivity.mContext).getmFineWifiManager().deinit();
        }catch(Exception e){
            e.printStackTrace();
        }
        Util.sendCmd(getApplicationContext(), 3);
    }

    /**
     * First requires a name ending in mp4 or MP4, then the full pattern: eight digits, a dash, two
     * digits each before h, m and s, an underscore, one character from [F|R], an underscore, an
     * uppercase letter or my plus an uppercase letter, and the extension. For example
     * 12345678-11h22m33s_F_N.mp4 and 12345678-11h22m33s_R_myA.MP4 pass, ..._F_NN.mp4 fails, and a
     * name ending in Mp4 is rejected by the first check though the pattern alone would accept it.
     */
    boolean isValidFilename(String filename){
        if((!filename.endsWith("mp4") && !filename.endsWith("MP4")))
            return false;

        String pattern = "\\d\\d\\d\\d\\d\\d\\d\\d-\\d\\dh\\d\\dm\\d\\ds_[F|R]_([A-Z]|my[A-Z])\\.[m|M][p|P]4";
        return filename.matches(pattern);
    }

    /**
     * Scans Downloads/FineVu/<listType>, replaces that category's cache with the valid names in
     * descending order with date headers, and switches the screen to local view. When the folder
     * is missing or unreadable, listFiles returns null and the old cache entry is kept, yet the
     * redraw below is still posted.
     */
    private void loadLocalFileList(String listType){
        mbOnlineView = false;
        fileType = listType;
        ArrayList<VideoFileData> list = new ArrayList<>();

        String localFullPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/FineVu/" + listType;

        File root = new File(localFullPath);
        File[] files = root.listFiles();

        if(files != null) {
            for(int i=0;i<files.length;i++) {
                String fileName = files[i].getName();
                VideoFileData fileData = new VideoFileData();
                fileData.setFileType(listType);

                fileData.setIsRemoteFile(false);

                // Names failing the pattern are skipped, and the VideoFileData built for them
                // above is dropped.
                if(isValidFilename(fileName)==false)
                    continue;

                // _F_ gives camera type 0 and _R_ gives 1; a valid name carries one camera
                // character, so at most one of these matches.
                if(fileName.contains("_F_")){
                    fileData.setCameraType(0);
                }
                if(fileName.contains("_R_")){
                    fileData.setCameraType(1);
                }

                fileData.setFileName(fileName);
                fileData.setFileSize(files[i].length());
                list.add(fileData);

            }
            // Descending string order of names; with the fixed-width digit prefix, larger leading
            // digits sort first.
            Collections.sort(list, new Comparator<VideoFileData>() {
                @Override
                public int compare(VideoFileData o1, VideoFileData o2) {
                    return o2.getFileName().compareTo(o1.getFileName());
                }
            });

            // 날짜가 바뀌는 위치마다 그룹 헤더 항목을 삽입
            String prevDate = "";
            // Inserting at i shifts the file just checked to i+1, whose date then equals prevDate,
            // so each date gets exactly one header. E.g. sorted 12345679-X, 12345678-A, 12345678-B
            // becomes [1234.56.79, 12345679-X, 1234.56.78, 12345678-A, 12345678-B]; substring(0,
            // 8) holds because valid names start with eight digits.
            for(int i=0;i<list.size();i++){
                String fileName = list.get(i).getFileName();
                String curDate = fileName.substring(0, 8);

                if(curDate.compareTo(prevDate) != 0){
                    VideoFileData fileData = new VideoFileData();
                    fileData.setIsGroup(true);
                    fileName = String.format("%s.%s.%s", fileName.substring(0, 4), fileName.substring(4, 6), fileName.substring(6, 8));
                    fileData.setFileName(fileName);
                    list.add(i, fileData);
                    prevDate = curDate;
                }

            }

            mapFIlelist.put(listType, list);
        }

        // Posted even when no folder was found, so the adapter gets whatever the category's cache
        // entry currently holds.
        handler.post(dataSetRunnable);
    }

    /**
     * Replaces all six cache lists with new empty ones; called at creation and on every source
     * toggle.
     */
    private void initFileList(){
        mapFIlelist.put("normal", new ArrayList<>());
        mapFIlelist.put("parking", new ArrayList<>());

        mapFIlelist.put("event", new ArrayList<>());

        mapFIlelist.put("motion", new ArrayList<>());

        mapFIlelist.put("camcorder", new ArrayList<>());

        mapFIlelist.put("myfolder", new ArrayList<>());
    }

    /**
     * Precondition: fileType must be one of the six keys seeded by initFileList, or the map lookup
     * returns null before size is called.
     */
    private int getFileListCount(){
        return mapFIlelist.get(fileType).size();
    }

    /**
     * Shows the normal category: with a live connection in device view it requests listing code 0
     * when the cache is empty and otherwise redraws the cached list; without a connection or in
     * local view it reads the local folder instead.
     */
    private void loadBlackboxNormalFileList() {
        fileType = "normal";

        if(FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected() && mbOnlineView) {
            if (getFileListCount() == 0) {
                FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().fv_fileList(0);
            } else {
                handler.post(dataSetRunnable);
            }
        }else{
            loadLocalFileList(fileType);
        }
    }

    /**
     * Same shape as loadBlackboxNormalFileList, with key parking and listing code 2.
     */
    private void loadBlackboxParkingFileList(){
        fileType = "parking";

        if(FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected() && mbOnlineView) {
            if (getFileListCount() == 0) {
                FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().fv_fileList(2);
            } else {
                handler.post(dataSetRunnable);
            }
        }else{
            loadLocalFileList(fileType);
        }
    }

    /**
     * Same shape as loadBlackboxNormalFileList, with key event and listing code 1.
     */
    private void loadBlackboxEventFileList(){
        fileType = "event";

        if(FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected() && mbOnlineView) {
            if (getFileListCount() == 0) {
                FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().fv_fileList(1);
            } else {
                handler.post(dataSetRunnable);
            }
        }else{
            loadLocalFileList(fileType);
        }
    }

    /**
     * Same shape as loadBlackboxNormalFileList, with key motion and listing code 3.
     */
    private void loadBlackboxMotionFileList(){
        fileType = "motion";

        if(FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected() && mbOnlineView) {
            if (getFileListCount() == 0) {
                FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().fv_fileList(3);
            } else {
                handler.post(dataSetRunnable);
            }
        }else{
            loadLocalFileList(fileType);
        }
    }

    /**
     * Same shape as loadBlackboxNormalFileList, with key camcorder and listing code 4.
     */
    private void loadBlackboxCamcorderFileList(){
        fileType = "camcorder";

        if(FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected() && mbOnlineView) {
            if (getFileListCount() == 0) {
                FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().fv_fileList(4);
            } else {
                handler.post(dataSetRunnable);
            }
        }else{
            loadLocalFileList(fileType);
        }
    }

    /**
     * Same shape as loadBlackboxNormalFileList, with key myfolder and listing code 5.
     */
    private void loadBlackboxMyFolderFileList(){
        fileType = "myfolder";

        if(FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected() && mbOnlineView) {
            if (getFileListCount() == 0) {
                FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().fv_fileList(5);
            } else {
                handler.post(dataSetRunnable);
            }
        }else{
            loadLocalFileList(fileType);
        }
    }

    /**
     * Returns the cached list object itself, so callers such as deleteListItem edit the cache
     * directly.
     */
    private ArrayList<VideoFileData> getFileList(){
        return mapFIlelist.get(fileType);
    }

    /**
     * Gives the adapter the visible category's list and reattaches the adapter to the ListView; in
     * this class it runs only through DataSetRunnable posted on handler.
     */
    public void SetFileData() {
        ArrayList<VideoFileData> list = getFileList();
        fileListAdapter.setData(list);
        fileListView.setAdapter(fileListAdapter);
    }

    /**
     * Method     : onEventStartSession
     * @Params    : int sessionId
     */
    @Override
    public void onEventStartSession(int sessionId) {
    	// A new session triggers the first device listing through the normal loader; with an empty
    	// cache and device view this ends in fv_fileList(0) and later onFileList.
    	Logger.d(TAG, "# onEventStartSession : "+sessionId);
        loadBlackboxNormalFileList();
    }
   
    /**
     * Method     : onEventStopSession
     * @Params    : int sessionId
     */
    @Override
    public void onEventStopSession(int sessionId) {
    	// Session end is only logged; the lists and timer are left as they are.
    	Logger.d(TAG, "onEventStopSession : "+sessionId);
    }
    
    @Override
    public void onFvInfo(Object param) {
        Logger.d(TAG, "onFvInfo");
    }

    /**
     * A broken channel closes the screen with result 2001 after stopping Wi-Fi and the timer; the
     * receiver's CONNECTION_EVENT_BROKEN_CHANNEL action runs this same path.
     */
    @Override
    public void onErrorBrokenChannel() {
        Logger.e(TAG, "onErrorBrokenChannel");
        
        setResult(2001);
        stopWifi();
        stopTimer();
        finish();
    }
    
    /**
     * onBusyTime, onErrorTimeout, onReboot, onStartFtp and onStopFtp only log here; no list, timer
     * or connection state changes.
     */
    @Override
    public void onBusyTime(int cmd_code, int time) {
        Logger.e(TAG, "onBusyTime : cmd_code = "+cmd_code+", time = "+time);
    }
    
	@Override
	public void onErrorTimeout() {
		Logger.e(TAG, "onErrorTimeout");
	}

	@Override
	public void onReboot(int reboot) {
		Logger.d(TAG, "onReboot : "+reboot);
	}
	
	@Override
	public void onStartFtp(int time) {
		Logger.d(TAG, "onStartFtp : "+time);
	}
	
	@Override
	public void onStopFtp(int time, int reboot) {
		Logger.e(TAG, "onStopFtp : time = "+time+", reboot = "+reboot);
		
	}
    /**
     * Maps the listing's param text to a cache key by the first substring match in the order
     * normal, parking, event, motion, camcorder, myfolder, so a param containing both parking and
     * event gives parking. No match returns an empty string, which is not a cache key.
     */
    private String getListType(String param){

        if(param.contains("normal")){
            return "normal";
        }else if(param.contains("parking")){
            return "parking";
        }else if(param.contains("event")){
            return "event";
        }else if(param.contains("motion")){
            return "motion";
        }else if(param.contains("camcorder")){
            return "camcorder";
        }else if(param.contains("myfolder")){
            return "myfolder";
        }

        return "";
    }
    /**
     * Rebuilds one category from a device listing: derives the category from param, refills its
     * cache list, merges local copies below Android Q, sorts, inserts date headers and posts a
     * redraw. Any exception, such as a missing param, an unknown category or a malformed entry, is
     * printed and leaves the list as built so far with no redraw; the loading dialog is hidden and
     * the idle timer restarted in every case.
     */
    @Override
    public void onFileList(JSONObject object) {
        try{
            mbOnlineView = true;

            if(object.has("param")){
                // The raw param string is handed to the adapter before the category key is derived
                // from it.
                fileListAdapter.setContainPath(object.getString("param"));
            }

            String listType = getListType(object.getString("param"));
            ArrayList<VideoFileData> list = mapFIlelist.get(listType);
            // The cached list is cleared and refilled in place, so the later put stores the same
            // object back.
            list.clear();

            JSONArray jsonArr = object.getJSONArray("listing");
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject json = jsonArr.getJSONObject(i);
                // Each listing element is an object whose first key is the file name and whose
                // value is a size text; elements with no keys are skipped.
                JSONArray keys = json.names();
                if(keys.length() > 0) {
                    VideoFileData fileData = new VideoFileData();
                    fileData.setFileType(listType);

                    String key = keys.getString(0);
                    String fileName = key;

                    if(isValidFilename(fileName)==false) {
                        Logger.e(TAG, fileName + " [Invalid]");
                        continue;
                    }

                    if(fileName.contains("_F_")){
                        fileData.setCameraType(0);
                    }
                    if(fileName.contains("_R_")){
                        fileData.setCameraType(1);
                    }

                    fileData.setFileName(fileName);
                    String value = json.getString(key);
                    // Size is the number before " bytes", e.g. "1048576 bytes" gives 1048576; a
                    // value without that suffix makes substring throw, which the outer catch
                    // handles.
                    long size = Long.parseLong(value.substring(0,value.indexOf(" bytes")));
                    fileData.setFileSize(size);

                    list.add(fileData);
                }
            }

            // Below Android Q, local copies from Downloads/FineVu/<category> are merged into the
            // device listing.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                String localFullPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/FineVu/" + listType;
                File root = new File(localFullPath);
                File[] files = root.listFiles();

                if(files != null) {
                    for (int i = 0; i < files.length; i++) {
                        String fileName = files[i].getName();
                        VideoFileData fileData = new VideoFileData();
                        fileData.setFileType(listType);

                        fileData.setIsRemoteFile(false);

                        if (isValidFilename(fileName) == false)
                            continue;


                        if (fileName.contains("_F_")) {
                            fileData.setCameraType(0);
                        }
                        if (fileName.contains("_R_")) {
                            fileData.setCameraType(1);
                        }

                        fileData.setFileName(fileName);
                        fileData.setFileSize(files[i].length());

                        // BBX에 있는 파일은 remove하고 bRemoteFile을 true로 수정한다.
                        boolean hasInList = false;
                        // A local file equal to a listed entry replaces it and is flagged remote
                        // true, leaving one entry built from the local file; local-only files are
                        // flagged false. The removal inside the for-each is followed at once by
                        // break, so iteration stops before touching the changed list.
                        for (VideoFileData curData : list) {
                            if (curData.equals(fileData)) {
                                list.remove(curData);
                                hasInList = true;
                                break;
                            }
                        }

                        if (hasInList) {
                            fileData.setIsRemoteFile(true);
                        } else {
                            fileData.setIsRemoteFile(false);
                        }

                        list.add(fileData);
                    }
                }
            }


            // Sorts descending by getFileNameForSort, while loadLocalFileList sorts by
            // getFileName.
            Collections.sort(list, new Comparator<VideoFileData>() {
                @Override
                public int compare(VideoFileData o1, VideoFileData o2) {
                    return o2.getFileNameForSort().compareTo(o1.getFileNameForSort());
                }
            });

            // 날짜가 바뀌는 위치마다 그룹 헤더 항목을 삽입
            String prevDate = "";
            // Same header insertion as loadLocalFileList; each header name comes from the first
            // eight characters, so 12345678-... yields 1234.56.78.
            for(int i=0;i<list.size();i++){
                String fileName = list.get(i).getFileName();
                String curDate = fileName.substring(0, 8);

                if(curDate.compareTo(prevDate) != 0){
                    VideoFileData fileData = new VideoFileData();
                    fileData.setIsGroup(true);
                    fileName = String.format("%s.%s.%s", fileName.substring(0, 4), fileName.substring(4, 6), fileName.substring(6, 8));
                    fileData.setFileName(fileName);
                    list.add(i, fileData);
                    prevDate = curDate;
                }
            }

            mapFIlelist.put(listType, list);
            handler.post(dataSetRunnable);
        }catch (Exception e){
            e.printStackTrace();
        }

        hideLoading();
        // After a listing the idle limit becomes 120 instead of onCreate's 60, and resumeTimer
        // restarts the count from now.
        time = 120;
        resumeTimer();
    }

    /**
     * Removes the first entry in the visible category whose name matches and whose remote flag is
     * false, then notifies the adapter; entries flagged remote stay, and with no match only the
     * refresh happens.
     */
    private void deleteListItem(String filename){
        ArrayList<VideoFileData> list = getFileList();
        for(int i=0;i<list.size();i++){
            VideoFileData data = list.get(i);
            if(data.getFileName().equals(filename) && data.getIsRemoteFile() == false){
                list.remove(i);
                break;
            }
        }

        mapFIlelist.put(fileType, list);
        refreshList();
    }
    private void refreshList(){
        fileListAdapter.notifyDataSetChanged();
    }


    /**
     * Registers through LocalBroadcastManager, so only broadcasts sent inside this app process
     * arrive; the null check keeps a second call from adding a duplicate receiver.
     */
    private void registerReceiver(){
        if(receiver != null)
            return;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("INSUFFICIENT_SPACE_BROADCAST_MSG");
        intentFilter.addAction("ACTION_DOWNLOAD_FILE_LIST_ITEM_DELETE");
        intentFilter.addAction("ACTION_DOWNLOAD_FILE_LIST_ITEM_REFRESH");
        intentFilter.addAction("ACTION_VIDEO_FILE_SHARE");
        intentFilter.addAction("ACTION_START_WIFI");
        intentFilter.addAction("CONNECTION_EVENT_BROKEN_CHANNEL");
        intentFilter.addAction("DOWNLOAD_EVENT_DOWNLOAD_FAILED");
        intentFilter.addAction("ACTION_RECV_ERR");

        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The string extra is JSON with an rval field: 0 calls connectApBBX on
                // HomeActivity's Wi-Fi manager, any other value closes this screen, and
                // unparseable JSON is printed and ignored.
                if (intent.getAction().equals("ACTION_START_WIFI")) {
                    String receiveData = intent.getStringExtra("string");
                    try {
                        JSONObject jObj = new JSONObject(receiveData);
                        int rval = jObj.getInt("rval");

                        if(rval == 0){
                            ((HomeActivity)HomeActivity.mContext).getmFineWifiManager().connectApBBX();
                        }else{
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if(intent.getAction().equals("INSUFFICIENT_SPACE_BROADCAST_MSG")){
                    Toast.makeText(getApplicationContext(), getString(R.string.txt_filedownload_insufficient_space), Toast.LENGTH_SHORT).show();
                } else if(intent.getAction().equals("ACTION_DOWNLOAD_FILE_LIST_ITEM_DELETE")){
                    final String filepath = intent.getStringExtra("filepath");
                    final String fileName = intent.getStringExtra("file_name");

                    // Asks for confirmation first; on the first button, Android Q and later delete
                    // through the content resolver with a Uri looked up by file name, older
                    // versions delete the file at filepath, and then the entry is removed from the
                    // visible category.
                    showConfirmDialog(R.string.video_delete_msg, 0, new FineVuDialogFragment.OnDialogButtonClick() {
                        @Override
                        public void firstBtnClick(String tag) {
                            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
                                final Uri deleteUri = FileManager.getVideoFileUri(mContext, fileName);
                                getContentResolver().delete(deleteUri, null, null);
                            }else {
                                File file = new File(filepath);
                                file.delete();
                            }
                            ArrayList<VideoFileData> list = mapFIlelist.get(fileType);
                            deleteListItem(fileName);
                            refreshList();

                            closeDialog();
                        }

                        @Override
                        public void secondBtnClick(String tag) {
                            closeDialog();
                        }
                    }, 1, R.string.btn_ok, R.string.btn_cancel, 0, "");
                }else if(intent.getAction().equals("ACTION_VIDEO_FILE_SHARE")){
                    FirebaseEventAPI.sendFirebaseLog("BTN_VIDEO_SHARE");
                    String fullFileName = intent.getStringExtra("filename");
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);   //intent를 전송
                    share.setType("video/mp4");    // 확장자가 mp4인 경우, 문자열 전달 시에는 text/plain 로 설정

                    share.putExtra(Intent.EXTRA_SUBJECT, "Subject"); //제목과 TITLE은 특정 어플 선택시(블루투스/블로그 등에 글 작성시) 사용됨
                    share.putExtra(Intent.EXTRA_TITLE, "Title");

                    // Q and later share a content Uri found by bare file name; N to P wrap the
                    // path with FileProvider under this app's authority, since from N handing a
                    // file Uri to another app throws; older versions pass a plain file Uri. The
                    // read-grant flag lets the chosen app open the content Uri.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
                        final String shareFileName = fullFileName.substring(fullFileName.lastIndexOf("/")+1);
                        final Uri localFileUri = FileManager.getVideoFileUri(mContext, shareFileName);
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        share.putExtra(Intent.EXTRA_STREAM, localFileUri);
                    }else {
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            final Uri imageUri = FileProvider.getUriForFile(mContext, "com.solronix.finevu2.FinevuApp.fileprovider", new File(fullFileName));
                            share.putExtra(Intent.EXTRA_STREAM, imageUri);
                        }else{
                            share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+fullFileName));
                        }
                    }
                    // Opens the system chooser so the user picks which app receives the video.
                    startActivity(Intent.createChooser(share,"\ud30c\uc77c \uacf5\uc720"));

                }else if(intent.getAction().equals("ACTION_DOWNLOAD_FILE_LIST_ITEM_REFRESH")){
                    refreshList();
                }
                else if(intent.getAction().equals("CONNECTION_EVENT_BROKEN_CHANNEL")){
                    onErrorBrokenChannel();
                }
                else if(intent.getAction().equals("DOWNLOAD_EVENT_DOWNLOAD_FAILED")){
                    // UNEXPECTED closes the screen with result 2001; NOT_EXIST_FILE_IN_REMOTE
                    // removes the non-remote entry with that name from the visible category and
                    // then falls through into the empty default.
                    FtpFileDownloadActivity.DOWN_ERROR_CODE code = (FtpFileDownloadActivity.DOWN_ERROR_CODE)intent.getSerializableExtra("down_error_code");
                    String filename = intent.getStringExtra("file_name");

                    switch (code){
                        case UNEXPECTED:{
                            FineVuPlayerActivity.this.setResult(2001);
                            finish();
                            break;
                        }
                        case NOT_EXIST_FILE_IN_REMOTE:{
                            deleteListItem(filename);
                        }
                        default:
                            break;
                    }
                }else if(intent.getAction().equals("ACTION_RECV_ERR")){
                    try {
                        // Only error code 0 is handled, by stopping Wi-Fi, hiding the loading
                        // dialog and finishing; a missing extra reads as -1 and is ignored.
                        int errCode = intent.getIntExtra("error_code", -1);
                        Logger.d(TAG, "## CMD_BT_RECV_ERR : receive " + errCode);
                        
                        switch(errCode){
	                        case 0:
	                        	stopWifi();
	                        	hideLoading();
	                            finish();
	                        	break;
                        }
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }

            }
        };

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, intentFilter);

    }

    /**
     * Clearing the field lets registerReceiver register again later.
     */
    private void unregisterReceiver(){
        if(receiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
            receiver = null;
        }
    }
    
    
    /**
     * Leaving the foreground pauses the idle check so background time never opens the disconnect
     * prompt.
     */
    @Override
    protected void onPause() {
    	super.onPause();
    	pauseTimer();
    }
    
    /**
     * Returning restarts the idle count from zero; in local mode no Timer exists, so only the
     * fields change.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	resumeTimer();
    }
    
    /**
     * Clears both listener slots on the shared manager so it stops calling back into this
     * activity, then unregisters the receiver, stops Wi-Fi and the timer, and ends the session if
     * still connected; stopWifi runs here even when an earlier path already called it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().setConnectionListener(null); // unregister
        FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().setFileListListener(null); // unregister
        
        unregisterReceiver();
        stopWifi();
        stopTimer();
        
        if (FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected()) {
        	FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().stopSession();
        }
        
    }

    /**
     * Back sets result 2000 before finishing, distinct from the 2001 used for broken channels and
     * unexpected download failures.
     */
    @Override
    public void onBackPressed() {
        setResult(2000);
        finish();
    }

    /**
     * Every touch anywhere on the screen resets the idle start, so only untouched time counts
     * toward the limit.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        startTime = System.currentTimeMillis();
        return super.dispatchTouchEvent(event);
    }

    /**
     * Builds a new WifiLoadingDialog on each call; cancelling it stops Wi-Fi, dismisses it and
     * closes the screen, and a failure to show is logged instead of thrown.
     */
    private void showLoading() {

        loadingDialog = new WifiLoadingDialog(
                FineVuPlayerActivity.this,
                getResources().getString(R.string.connect_wifi_video),
                new WifiLoadingDialog.IWifiLoadingDialogEventListener() {
            @Override
            public void onCancel() {
                stopWifi();
                hideLoading();
                finish();
            }

            @Override
            public void dismissed() {
            }
        });

        try {
            loadingDialog.show();
        } catch (Exception e) {
            Log.e("SHOW ERROR", e.toString());
        }
    }

    /**
     * Dismisses once and nulls the field, so later calls do nothing until showLoading creates a
     * new dialog.
     */
    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
