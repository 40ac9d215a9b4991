package com.solronix.finevu2.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.solronix.finevu2.FinevuApp;
import com.solronix.finevu2.R;
import com.solronix.finevu2.ai.VideoFileListActivity;
import com.solronix.finevu2.ui.dialog.AdDialog;
import com.solronix.finevu2.util.BackPressCloseHandler;
import com.solronix.finevu2.util.FileManager;
import com.solronix.finevu2.util.FirebaseEventAPI;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.PrefManager;
import java.io.File;
import java.util.ArrayList;

/**
 * 홈 화면 Activity
 */
public class HomeActivity extends AppCompatActivity {
    private static final String TAG;

    private View eventBtn;

    public static Context mContext;
    private TextView accidentCount;
    private TextView parkingLocTV;
    private ImageView mivParkingImg;
    private String mParkingImgPath;
    private RelativeLayout mrlParkingPos;

    private TextView mbtnCurVolt;
    private TextView mbtnSettingVolt;
    private LinearLayout mlayoutECall;
    private LinearLayout mlayoutDrivingHistory;
    private LinearLayout mlayoutPlayer;
    private RelativeLayout mlayoutRemocon;
    private LinearLayout mlayoutStatus;
    private ImageView mivStatusIcon;
    private ImageView mivScore;
    private TextView mtvConnectionState;
    private TextView mtvCurState;
    private Button mbtnSetting;
    protected PrefManager prefManager;
    private BackPressCloseHandler mBackPressCloseHandler;
    private LinearLayout mlayoutDrivingScore;
    private FrameLayout mflAlarm;
    private boolean mbBtnBlock = true;
    private FileManager mFileManager;
    private RelativeLayout mrlState;
    private RelativeLayout mrlBattery;
    private TextView mtvRemocon;
    private ImageView mivRemocon;
    private RelativeLayout mrlAiImpactCnt;
    private RelativeLayout mrlAiImpactPos;
    private ImageView mivCurState;
    private ImageView mivImpactBg;
    private ImageView mivImpact_fl;
    private ImageView mivImpact_front;
    private ImageView mivImpact_fr;
    private ImageView mivImpact_left;
    private ImageView mivImpact_right;
    private ImageView mivImpact_rl;
    private ImageView mivImpact_rear;
    private ImageView mivImpact_rr;
    private TextView mtvImpactCount;
    private TextView mtvImpactCountUnit;
    private TextView mtvImpactPosition;
    private TextView mtvImpactPositionUnit;
    private Button mbtnRefresh;
    private AnimationDrawable mConnectingAnimation;
    private ImageView ivBtnAI;

    /**
     * Reads prefManager and mContext (for FileManager), so both must be set before this runs.
     * Calling it again inflates a new layout and rebuilds every listener.
     */
    private void init_UI() {
        setContentView(R.layout.activity_home);

        mBackPressCloseHandler = new BackPressCloseHandler(this);

        mbtnRefresh = findViewById(R.id.btn_refresh);
        if (prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)) {
            mbtnRefresh.setVisibility(View.VISIBLE);
            mbtnRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.e(TAG, "++++++++++++++++++ mbBtnBlock : " + mbBtnBlock);
                    // Debounce: mbBtnBlock drops to false here and a Handler on the calling (main)
                    // thread restores it 3000 ms later, so repeated taps in that window trigger no
                    // second login. The flag is shared with the remote-control button, so a
                    // refresh also blocks that button for those 3 seconds.
                    if (mbBtnBlock) {
                        mbBtnBlock = false;
                        showProgressDlg("잠시만 기다려 주세요.", true);
                        fineServerLogin();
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
        mFileManager = new FileManager(mContext);
        // The newest parking image path is read once here. openParkingImg uses this cached value,
        // so files added later are not seen until init_UI runs again.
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
        mflAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearBadge();
                openHistoryView(0);
            }
        });

        // On non-LTE models the alarm button is GONE and gives up its space, while the battery
        // block is INVISIBLE and keeps its space in the layout.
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
        // Both voltage fields start with "-" as the initial value.
        mbtnCurVolt.setText(" - v");
        mbtnSettingVolt = (TextView) findViewById(R.id.tv_setting_volt);
        mbtnSettingVolt.setText(getString(R.string.lte_home_setting_volt) + " : - v");
        mivCurState = (ImageView) findViewById(R.id.iv_state);
        mivCurState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On LTE models the status image opens history tab 0. On other models it forwards
                // the tap to eventBtn's listener.
                if (prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)) {
                    openHistoryView(0);
                } else {
                    eventBtn.performClick();
                }
            }
        });

        // Non-LTE models show the driving or parking image based on PREF_KEY_PARKING_MODE, where 0
        // means driving and any other value means parking.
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

        eventBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The target depends on the LTE flag and, for LTE, on isSupportAi2. Both are read
                // at tap time, not at init.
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
                // Taps are ignored until FinevuApp.mbServerLogin is true.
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

        // These model strings show the player entry instead of driving history. Matching is exact
        // and case-sensitive.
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

        mlayoutRemocon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same shared flag as the refresh button, held for 500 ms. A pending 3000 ms
                // refresh timer also keeps this button blocked until it fires.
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

        // "00000000" is the default when no SN is stored, so an unset serial gets the connecting
        // animation and a stored one gets the search animation.
        if (prefManager.getString("SN", "00000000").equals("00000000")) {
            mivStatusIcon.setBackgroundResource(R.drawable.connecting_animation);
        } else {
            mivStatusIcon.setBackgroundResource(R.drawable.search_animation);
        }
        // The cast only holds if both drawables above are animation lists. Any other drawable type
        // throws ClassCastException here.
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
     * setOnClickListener makes a view clickable, so a listener set on mlayoutRemocon after a
     * disable call would make it tappable again. The listener itself stays attached either way.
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

    private boolean openParkingImg() {
        if (prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)) {
            FirebaseEventAPI.sendFirebaseLog("BTN_MAIN_LTE_PARKING_IMG");

            String filePath1 = prefManager.getString("PREF_KEY_PARKING_IMG_NAME", "");
            ArrayList<String> malCaptureImg = new ArrayList<String>();

            Logger.d(TAG, "[openParkingImg] frontFileName : " + filePath1);

            try {
                // An empty stored name means there is no front image, so nothing is opened.
                if (filePath1.length() > 0) {
                    malCaptureImg.add(filePath1);
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The rear image path comes from the front one by swapping "_F" for "_R", e.g.
                // "cap_F.jpg" becomes "cap_R.jpg". String.replace swaps every "_F" in the path,
                // not just the last. The rear image is added only if that file exists, while the
                // front path is not checked on disk.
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

            // The slider gets the front path first and then the rear path, if one was found.
            Intent intent = new Intent(mContext, SlidingImageActivity.class);
            intent.putStringArrayListExtra("path", malCaptureImg);
            startActivity(intent);
        } else {
            FirebaseEventAPI.sendFirebaseLog("BTN_MAIN_PARKING_IMG");

            try {
                // Null and empty paths are checked separately so the log shows which case
                // occurred.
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

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    myIntent.setDataAndType(FileProvider.getUriForFile(mContext,
                            "com.solronix.finevu2.FinevuApp.fileprovider",
                            new File(mParkingImgPath)), "image/*");
                } else {
                    // Before N, a plain file URI works for ACTION_VIEW.
                    myIntent.setDataAndType(Uri.parse("file://" + mParkingImgPath), "image/*");

                }
                // ActivityNotFoundException from a device with no image viewer falls into the
                // catch below.
                startActivity(myIntent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        return false;
    }

    /**
     * tabPos selects the opening tab of MyCarEventActivity. The alarm button and status image pass
     * 0, and driving history passes 1.
     */
    private void openHistoryView(int tabPos) {
        FirebaseEventAPI.sendFirebaseLog("BTN_MAIN_HISTORY");
        Intent intent = new Intent(getApplicationContext(), MyCarEventActivity.class);
        intent.putExtra("tabnumber", tabPos);
        startActivity(intent);
    }

    /**
     * With Bluetooth connected, the GPS state decides which popup appears. Without Bluetooth, the
     * local-file popup is offered only below Android Q, and Q and later get a toast instead.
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
     * The dialog is shown when no check time is stored or when more than 7 days have passed since
     * the stored time.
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
            // No stored check time means the ad has not been confirmed yet, so it is shown.
            dialog.show();
        }
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

}
