/*
 * Hosts the video trimmer screen. On create it asks for storage write access, wires the top bar
 * and builds a wake lock. Each onStart loads the shared static mUriVideo into the K4LVideoTrimmer
 * view and acquires the lock, and onStop releases it. The mbInit flag links onStart, onResume and
 * the Next button so the trimmer is reloaded when needed, and the button is ignored for two
 * seconds after creation. getInstance and the public static fields expose this screen's state to
 * other code.
 */
package com.solronix.finevu2.ai;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.solronix.finevu2.R;
import com.solronix.finevu2.util.FirebaseEventAPI;
import com.solronix.finevu2.util.Logger;

public class AiBaseActivity extends BaseBtnActivity
{
    private static final String TAG = "AiBaseActivity";
    private static AiBaseActivity mActivity;

    static final String EXTRA_VIDEO_PATH = "EXTRA_VIDEO_PATH";
    static final String EXTRA_VIDEO_SEEK_START_TIME = "EXTRA_VIDEO_SEEK_START_TIME";
    static final String EXTRA_VIDEO_SEEK_END_TIME = "EXTRA_VIDEO_SEEK_END_TIME";

    static final String EXTRA_VIDEO_WIDTH = "EXTRA_VIDEO_WIDTH";
    /**
     * The key string differs from the constant name, as it does for the converted height key, so
     * both sides of an intent must use these constants rather than spell the key from the name.
     */
    static final String EXTRA_VIDEO_HEIGHT = "EXTRA_VIDEO_HEIGH";

    static final String EXTRA_VIDEO_CONVERTED_WIDTH = "EXTRA_VIDEO_CONVERTED_WIDTH";
    static final String EXTRA_VIDEO_CONVERTED_HEIGHT = "EXTRA_VIDEO_CONVERTED_HEIGH";
    static final String EXTRA_VIDEO_CONVERTED_FILE_SIZE = "EXTRA_VIDEO_CONVERTED_FILE_SIZE";

    //멀티미디어 선택을 위한 request
    private static final int REQUEST_VIDEO_TRIMMER = 0x01;

    //퍼미션 체크.
    private static final int REQUEST_STORAGE_READ_ACCESS_PERMISSION = 101;
    public static final int REQUEST_STORAGE_WRITE_ACCESS_PERMISSION = 102;

    /**
     * Set by VideoInit and cleared by the Next button before startAI; while it is false, the next
     * onResume reloads the trimmer from mUriVideo.
     */
    public boolean mbInit;

    public static String mVideoPathName;
    /**
     * Nothing in this class assigns it; onStart and onResume read it, and while it is null the
     * trimmer is never loaded.
     */
    public static Uri mUriVideo;  // 선택된 파일 uri

    private K4LVideoTrimmer mVideoTrimmer;
    /**
     * Stays false until two seconds after onCreate; until then the Next button does nothing.
     */
    private boolean mbBtnRelease;

    //power 관련
    public static PowerManager mPowerManager;
    public static PowerManager.WakeLock mWakeLock;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Logger.d(TAG, "onCreate");
        setContentView(R.layout.activity_trimmer);

        // Recorded before any setup so getInstance returns this screen; it is overwritten each
        // time another instance is created.
        mActivity = this;

        requestPermission();
        init_UI();

        //WakeLock 정의
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Bright-screen lock that also turns the screen on when acquired and, through
        // ON_AFTER_RELEASE, keeps it lit for a while after release; it is only acquired in
        // onStart.
        mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "FINE:WAKELOCK");
        // onStart 에서 여러 번 acquire 되어도 release 한 번으로 해제
        mWakeLock.setReferenceCounted(false);

        // Posted on the main thread's looper; a tap on Next at, say, 1.5 s after creation is
        // ignored because mbBtnRelease is still false.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mbBtnRelease = true;
            }
        }, 2000);
    }

    private void init_UI()
    {
        mllTopBtn.setVisibility(View.VISIBLE);
        topBarCBtn.setText("파인뷰 AI");
        topBarLBtn.setVisibility(View.VISIBLE);
        topBarLBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        topBarRBtn.setText(R.string.next);
        topBarRBtn.setVisibility(View.VISIBLE);
        topBarRBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Both guards must pass: the two-second delay and a trimmer that reports ready.
                // Clearing mbInit first means that coming back to this screen reloads the video.
                if(mbBtnRelease)
                {
                    if (mVideoTrimmer != null && mVideoTrimmer.isReady())
                    {
                        FirebaseEventAPI.sendFirebaseLog("BTN_AI_EDIT_NEXT");
                        mbInit = false;
                        mVideoTrimmer.startAI();
                    }
                }
            }
        });
    }

    /**
     * Returns the most recently created instance, or null if none has been created yet.
     */
    public static AiBaseActivity getInstance()
    {
        return mActivity;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        Logger.d(TAG, "onPause");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Logger.d(TAG, "onResume");

        // onStart already ran VideoInit when mUriVideo was set, and that sets mbInit, so this
        // branch reloads only after Next cleared the flag or when the URI was still null at
        // onStart.
        if(!mbInit)
        {
            if(mUriVideo != null)
            {
                VideoInit(mUriVideo );
            }
            else
            {
                Logger.e(TAG, "onResume - mUriVideo is null");
            }
        }

        // mVideoTrimmer is still null when no URI was ever loaded, so the resulting exception is
        // caught here instead of crashing the resume.
        try
        {
            mVideoTrimmer.setUpMargins();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        Logger.d(TAG, "onStart - mUriVideo : " + mUriVideo);

        if(mUriVideo != null)
        {
            VideoInit(mUriVideo);
        }
        else
        {
            Logger.e(TAG, "onStart - mUriVideo is null");
        }

        // Acquired after loading so the screen stays on while the trimmer is visible.
        mWakeLock.acquire();
    }

    @Override
    protected void onStop()
    {
        // Released before super.onStop so the screen may turn off once this screen is hidden.
        mWakeLock.release();

        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        Logger.d(TAG, "onDestroy");

        mWakeLock.release();

        // Pause, stop, then destroy, after which the field is cleared so later callbacks see no
        // trimmer.
        if (mVideoTrimmer != null)
        {
            Logger.d(TAG, "destroy Video Trimmer");
            mVideoTrimmer.pause();
            mVideoTrimmer.stop();
            mVideoTrimmer.destroy();
            mVideoTrimmer = null;
        }

        super.onDestroy();
    }

    private void requestPermission()
    {
        //	파일 쓰기 권한 요청
        if (Build.VERSION.SDK_INT >= 23)
        {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // Asks for write access with REQUEST_VIDEO_TRIMMER as the request code; earlier API
            // levels grant it at install time.
            requestPermissions(permissions, REQUEST_VIDEO_TRIMMER);
        }
    }

    /* Video Trimmer init */
    private void VideoInit(Uri videoUri)
    {
        Logger.d(TAG, "VideoInit");
        // Stops any previous trimmer before the same view is looked up again; findViewById
        // searches only the inflated activity_trimmer content through BaseBtnActivity.
        if(mVideoTrimmer != null)
        {
            mVideoTrimmer.stop();
            mVideoTrimmer = null;
        }

        mVideoTrimmer = (K4LVideoTrimmer) findViewById(R.id.timeLine);

        if (mVideoTrimmer != null)
        {
            mVideoTrimmer.init();
            mVideoTrimmer.setMaxDuration(Integer.MAX_VALUE);
            mVideoTrimmer.setVideoURI(videoUri);
            mVideoTrimmer.setVideoInformationVisibility(true);       // 비디오 정보 유지
        }

        // Set even when the timeLine view was not found, so onResume will not retry in that case.
        mbInit = true;
    }

    /**
     * Without read permission it only requests it, possibly after a rationale dialog, and returns;
     * the picker opens on a later call once permission is granted. The chooser result arrives
     * under REQUEST_VIDEO_TRIMMER.
     */
    private void pickFromGallery()
    {
        //Check for the external storage permission
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                    getString(R.string.permission_read_storage_rationale),
                    REQUEST_STORAGE_READ_ACCESS_PERMISSION);
        } else {
            Intent intent = new Intent();
            intent.setTypeAndNormalize("video/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(
                    Intent.createChooser(intent, getString(R.string.label_select_video)),
                    REQUEST_VIDEO_TRIMMER);
        }
    }

    /**
     * Shows an explanation first when Android reports the user has already declined once. OK then
     * requests the permission, while Cancel just closes the dialog without requesting it.
     */
    private void requestPermission(final String permission, String rationale, final int requestCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.permission_title_rationale));
            builder.setMessage(rationale);
            builder.setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(AiBaseActivity.this, new String[]{permission}, requestCode);
                }
            });
            builder.setNegativeButton(getString(R.string.label_cancel), null);
            builder.show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }
}
