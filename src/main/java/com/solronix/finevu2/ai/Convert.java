/*
 * Runs one on-device conversion of a trimmed video. It reads the source path, sizes, trim range
 * and expected output size from the launching intent, and shows progress while native code
 * decodes. A GLESJNIView renders, and its surface callback calls startPlay, so the native player
 * and the VideoThread only start once a GL surface exists. A background loop posts to the main
 * handler once a second to read native progress. At 100% it stops rendering, enables sharing and
 * moves the output into public storage. onDestroy tears this down in a fixed order so native state
 * is freed only after the video thread has exited.
 */
package com.solronix.finevu2.ai;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.solronix.finevu2.R;
import com.solronix.finevu2.ui.HomeActivity;
import com.solronix.finevu2.util.FileManager;
import com.solronix.finevu2.util.FirebaseEventAPI;
import com.solronix.finevu2.util.Logger;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * The top bar fields used in init_UI (mllTopBtn, topBarLBtn, topBarCBtn, topBarRBtn) come from
 * BaseBtnActivity.
 */
public class Convert extends BaseBtnActivity {

    private static final String TAG = "Convert";

    private GLESJNIView mGLView1;
    public Tensorflow mTensorflow;

    /**
     * Holds the last value read from getProgress by the polling runnable. A value of 100 or more
     * is treated as completion.
     */
    public static int mPercent = 0;
    private TextView mPercentTextView;
    private TextView mPercentCompleteTextView;
    private Button mbtnShare, mbtnRestart;
    private Animation maniLoading;
    private ImageView mivLoading;

    Handler mHandler;
    public static final int CREATE_PLAYER_FAIL = 1;

    public static native void setPlayingStreamingMediaPlayer(boolean isPlaying);

    public static native void stop();

    public static native int nativeAudioStopWait();

    public static native int nativeAudioWait(ByteBuffer buf);

    public static native void nativeSetAudioThreadAlive(boolean alive);

    public static native void nativeSetVideoThreadAlive(boolean alive);

    public static native int nativeVideoWait();

    public static native int nativeVideoStopWait();

    public static native int getSampleRate();

    /**
     * Returns false when the source cannot be opened. startPlay turns that into mConvertFail, and
     * the polling loop then shows the unsupported-video message.
     */
    public static native boolean createStreamingMediaPlayer(String fName, long seekStartTime, long seekEndTime, int width, int height);

    public static native void shutdown();

    public static native int getFrameCount();

    /**
     * Polled once a second by updateText; the caller compares it against 100 to decide completion.
     */
    public static native int getProgress();

    public static native int getFrameRate();

    public static native int getChannels();

    private String mSourceString = null;
    private boolean mIsPlaying = false;
    private int mWidth;
    private int mHeight;
    private int mConvertedWidth;
    private int mConvertedHeight;
    private Thread mAudioThread;
    private Thread mVideoThread;
    private VideoThread mConvertVideoThread;
    private AudioThread mConvertAudioThread;
    /**
     * These three are derived from the source path in init_UI. For "/sdcard/ai_rec01.mp4" they
     * become "ai_rec01_converted.mp4", "/sdcard/ai_rec01_converted.mp4" and "/sdcard".
     */
    public static String mOutput_Name;
    public static String mOutput_PathName;
    public static String mOutput_Path;
    private long mSeekStartTime;
    private long mSeekEndTime;
    private long mConvertedFileSizeKB;

    private TextView mFileName;
    private TextView mConvertedFileSizeTextView;
    private TextView mConvertedFileTime;
    private TextView mConvertedFilePath;


    /**
     * Volatile because the polling thread reads it while the main-thread runnable and onDestroy
     * clear it.
     */
    volatile boolean mUpdateflag = true;
    private int mOriginalFrameRate;
    /**
     * Set from startPlay when native player creation fails. Each poll checks it regardless of the
     * progress value.
     */
    private boolean mConvertFail;
    /**
     * True only after createStreamingMediaPlayer succeeds. It makes player creation one-time
     * across repeated surface changes, and it gates the thread join and media scan in onDestroy.
     */
    private boolean mCreated;

    static {
        // Loaded in the static initializer so the native methods above are bound before onCreate
        // or any view calls them.
        System.loadLibrary("codec-jni");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.native_codec);

        Intent intent = getIntent();
        if (intent != null) {
            // The key strings must match the sender exactly. Missing ints and longs default to 0,
            // and a missing path leaves mSourceString null. init_UI needs a path containing both
            // "/" and "." to derive the output names.
            mSourceString = intent.getStringExtra("EXTRA_VIDEO_PATH");
            mWidth = intent.getIntExtra("EXTRA_VIDEO_WIDTH", 0);
            mHeight = intent.getIntExtra("EXTRA_VIDEO_HEIGH", 0);
            mConvertedWidth = intent.getIntExtra("EXTRA_VIDEO_CONVERTED_WIDTH", 0);
            mConvertedHeight = intent.getIntExtra("EXTRA_VIDEO_CONVERTED_HEIGH", 0);
            mSeekStartTime = intent.getLongExtra("EXTRA_VIDEO_SEEK_START_TIME", 0);
            mSeekEndTime = intent.getLongExtra("EXTRA_VIDEO_SEEK_END_TIME", 0);
            mConvertedFileSizeKB = intent.getLongExtra("EXTRA_VIDEO_CONVERTED_FILE_SIZE", 0);

            Logger.d(TAG, "# mSourceString : " + mSourceString);
            Logger.d(TAG, "# mWidth : " + mWidth + ", mHeight : " + mHeight);
            Logger.d(TAG, "# mConvertedWidth : " + mConvertedWidth + ", mConvertedHeight : " + mConvertedHeight);
            Logger.d(TAG, "# mSeekStartTime : " + mSeekStartTime + ", mSeekEndTime : " + mSeekEndTime);
            Logger.d(TAG, "# mConvertedFileSizeKB : " + mConvertedFileSizeKB);
        }

        mGLView1 = (GLESJNIView) findViewById(R.id.surfaceview1);
        // The size must be set before the GL surface is created, because onSurfaceCreated passes
        // these values to GLESJNILib.init.
        mGLView1.setImageSize(mConvertedWidth, mConvertedHeight, 4f);

        mPercentTextView = (TextView) findViewById(R.id.textPercent);
        mPercentCompleteTextView = (TextView) findViewById(R.id.textProcessing);

        mConvertedFileSizeTextView = (TextView) findViewById(R.id.textVideoSize);
        // Sizes above 1000 KB are shown in MB using integer division, so 1500 KB shows as 1 and
        // 2047 shows as 1. Exactly 1000 KB stays in KB.
        if (mConvertedFileSizeKB > 1000) {
            mConvertedFileSizeTextView.setText(String.format(" %s %s", mConvertedFileSizeKB / 1024, getString(R.string.megabyte)));
        } else {
            mConvertedFileSizeTextView.setText(String.format(" %s %s", mConvertedFileSizeKB, getString(R.string.kilobyte)));
        }

        mFileName = (TextView) findViewById(R.id.textFileName);
        mConvertedFileTime = (TextView) findViewById(R.id.textVideoTime);
        mConvertedFileTime.setText(" " + K4LVideoTrimmer.mPlayTime + " 초");

        mConvertedFilePath = (TextView) findViewById(R.id.textVideoPath);

        mbtnShare = (Button) findViewById(R.id.btn_ai_share);
        // Sharing stays dimmed and disabled until the polling runnable sees progress reach 100.
        mbtnShare.setAlpha(0.6f);
        mbtnShare.setEnabled(false);
        mbtnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_AI_SHARE");

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("video/mp4");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
                intent.putExtra(Intent.EXTRA_TITLE, "Title");

                // This is where the pre-API-29 completion branch moves the file, so the path is
                // only valid after conversion finishes.
                String selectedFilePath = FileManager.AI_PATH + "/" + mOutput_Name;

                Logger.d(TAG, "# [Share] " + selectedFilePath);

                Uri fileUri = FileManager.getVideoFileUri(HomeActivity.getInstance().getApplicationContext(), mOutput_Name);

                if (Build.VERSION.SDK_INT >= 29) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                } else if (Build.VERSION.SDK_INT >= 24) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // gets uri from file provider
                    Uri fileProviderUri = FileProvider.getUriForFile(Convert.this.getApplicationContext(), "com.solronix.finevu2.FinevuApp.fileprovider", new File(selectedFilePath));
                    intent.putExtra(Intent.EXTRA_STREAM, fileProviderUri);
                } else {
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + selectedFilePath));
                }

                startActivity(Intent.createChooser(intent, "파일 공유"));
            }
        });
        mbtnRestart = (Button) findViewById(R.id.btn_ai_restart);
        mbtnRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_AI_RESTART");
                Intent intent = new Intent(getApplicationContext(), VideoFileListActivity.class);
                // SINGLE_TOP with CLEAR_TOP reuses an existing list activity and removes the
                // activities above it, this one included.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        mHandler = new Handler();
        // Polling starts here, before the surface callback has created the native player.
        updateText();

        // This is the baseline time for the per-poll timing in the polling runnable.
        startTime = System.currentTimeMillis();

        mOriginalFrameRate = 0;
        mConvertFail = false;

        // Only the video runnable is wrapped in a Thread here. startPlay starts it once, after
        // initialising Tensorflow.
        mTensorflow = new Tensorflow();

        mConvertAudioThread = new AudioThread(Convert.this);
        mConvertVideoThread = new VideoThread(Convert.this);

        mVideoThread = new Thread(mConvertVideoThread);

        init_UI();
        // Cleared so the first startPlay call attempts to create the native player.
        mCreated = false;
    }

    /**
     * Read and advanced only inside the runnable posted to the main thread.
     */
    long startTime;

    /**
     * Below API 29, broadcasts a media scan for the moved output in AI_PATH so it becomes visible
     * to other apps. On newer versions it does nothing. Any exception is printed and swallowed.
     */
    private void runScanner() {
        if (Build.VERSION.SDK_INT < 29) {
            try {
                String convertedName = FileManager.AI_PATH + "/" + mOutput_Name;
                File convertedFile = new File(convertedName);

                Intent videoResultName = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri file = Uri.fromFile(convertedFile);
                videoResultName.setData(file);

                sendBroadcast(videoResultName);

                Log.d(TAG, "# [runScanner] convertedName = " + convertedName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void init_UI() {
        // loading
        mivLoading = (ImageView) findViewById(R.id.iv_loading);
        maniLoading = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);
        mivLoading.setAnimation(maniLoading);

        // Takes the name after the last "/" and then drops everything from the last ".". For
        // example "dir/ai_a.b.mp4" gives "ai_a.b".
        String tempName = mSourceString.substring(mSourceString.lastIndexOf("/") + 1);
        String fileName = tempName.substring(0, tempName.lastIndexOf("."));

        mOutput_Name = fileName + "_converted.mp4";
        mOutput_PathName = mSourceString.substring(0, mSourceString.lastIndexOf("/") + 1) + mOutput_Name;
        mOutput_Path = mSourceString.substring(0, mSourceString.lastIndexOf("/"));

        // Only the displayed location differs by version. Above API 24 it is a fixed label; at 24
        // and below it is FileManager.AI_PATH.
        if (Build.VERSION.SDK_INT > 24) {
            mConvertedFilePath.setText("/Movies/FineVu");
        } else {
            mConvertedFilePath.setText(FileManager.AI_PATH);
        }

        mllTopBtn.setVisibility(View.VISIBLE);

        topBarCBtn.setTextSize(13);
        topBarCBtn.setSingleLine(true);
        // The "ai_" prefix is removed for display only. mOutput_Name keeps it, because the share
        // and move code use the real file name.
        topBarCBtn.setText(fileName.replace("ai_", ""));
        mFileName.setText(mOutput_Name.replace("ai_", ""));

        topBarLBtn.setVisibility(View.VISIBLE);
        topBarLBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), AiBaseActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        topBarRBtn.setText(R.string.close);
        topBarRBtn.setVisibility(View.VISIBLE);
        topBarRBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_AI_FINISH");
                Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }


    /**
     * A worker thread loops while mUpdateflag is true. Each pass posts one runnable to the main
     * handler and then sleeps 1000 ms, so all UI and file work happens on the main thread. The
     * runnable clears mUpdateflag on completion or failure, and the worker exits after its current
     * sleep.
     */
    private void updateText() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (mUpdateflag) {
                    try {
                        // Takes a local copy because onDestroy sets mHandler to null. The null
                        // check and the post then see the same reference.
                        Handler handler = mHandler;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mPercent = getProgress();
                                    int frameCount = getFrameCount();
                                    long endTime;

                                    endTime = System.currentTimeMillis();
                                    // Below 100 only the percentage text changes. At 100 or more
                                    // the completion steps run, and clearing mUpdateflag keeps
                                    // them from repeating.
                                    if (mPercent < 100) {
                                        long differenceTime = endTime - startTime;
                                        if (differenceTime > 0) {
                                            long fps = (frameCount * 1000L) / differenceTime;
                                            startTime = endTime;
                                        }

                                        mPercentTextView.setText(mPercent + "%");

                                    } else {
                                        // Stops the spinner and GL rendering before unlocking the
                                        // share button.
                                        mivLoading.clearAnimation();
                                        mivLoading.setVisibility(View.GONE);

                                        mGLView1.stop();
                                        mGLView1.onPause();
                                        mbtnShare.setAlpha(1f);
                                        mbtnShare.setEnabled(true);

                                        mUpdateflag = false;

                                        FileManager mFileManager = new FileManager(getApplicationContext());

                                        // API 29 and up moves the file by its full source path
                                        // into the movies collection. Older versions move it from
                                        // the source directory into AI_PATH and then request a
                                        // media scan twice: once through runScanner and once
                                        // directly.
                                        if (Build.VERSION.SDK_INT >= 29) {
                                            mFileManager.moveFileToMovie(mOutput_PathName);
                                        } else {
                                            mFileManager.moveFile(mOutput_Path, mOutput_Name, FileManager.AI_PATH);
                                            runScanner();

                                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(FileManager.AI_PATH + "/" + mOutput_Name))));
                                        }



                                        mPercentTextView.setText("100%");
                                        mPercentCompleteTextView.setText(getString(R.string.converted));
                                    }

                                    // This is checked on every poll independently of progress. It
                                    // shows 0 and the unsupported-video text, stops the GL view
                                    // and ends polling.
                                    if (mConvertFail) {
                                        mPercentTextView.setText("0");
                                        mPercentCompleteTextView.setText("기기에서 선택하신 영상을 지원하지 않습니다.");
                                        try {
                                            Thread.sleep(2000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        mGLView1.stop();
                                        mGLView1.onPause();
                                        mUpdateflag = false;
                                    }
                                }
                            });
                        }
                        // Sets the one-second poll interval. An interrupt is printed and the loop
                        // carries on.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Reached once either the completion or failure branch has cleared mUpdateflag.
                Log.i(TAG, "Convert : update text thread exit");
            }
        }).start();
    }


    protected void onPause() {
        super.onPause();

    }


    protected void onResume() {
        super.onResume();

    }

    /**
     * Finishing on stop means leaving the screen always runs the onDestroy teardown, and the
     * conversion is never resumed.
     */
    protected void onStop() {
        super.onStop();

        finish();
    }

    /**
     * Polling is stopped and the handler dropped first, so no further UI runnables get posted.
     * Then GL, native playback and Tensorflow are stopped, and Tensorflow is released.
     */
    protected void onDestroy() {
        Log.i(TAG, "Convert : onDestroy");

        mUpdateflag = false;
        mHandler = null;
        mGLView1.stop();
        stop();
        mTensorflow.stop();

        mTensorflow.release();

        try {
            // When a player exists, the video thread is asked to stop and joined. This way
            // shutdown below runs only after that thread has returned. Any exception here is
            // ignored.
            if (mCreated) {
                mConvertVideoThread.stopThread();
                mVideoThread.join();
                Log.d(TAG, "mConvertVideoThread join end");
            }
        } catch (Exception e) {
        }

        // Frees native decoder state after the join. Then the GL view's render loop is stopped and
        // the native GL side is finished.
        shutdown();
        mGLView1.destroy();

        if (mCreated) {
            runScanner();
        }
        mCreated = false;

        super.onDestroy();
    }

    /**
     * The home/up action just finishes, which runs the same onDestroy teardown.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called from GLESJNIView.onSurfaceChanged, which GLSurfaceView runs on its GL thread,
     * possibly more than once. mCreated makes native player creation happen at most once after it
     * succeeds. When creation fails, mConvertFail is set and nothing is started.
     */
    public void startPlay() {
        boolean created = mCreated;
        if (!created && mSourceString != null) {
            // Passes the trim range and the target size, not the source size.
            created = createStreamingMediaPlayer(mSourceString, mSeekStartTime, mSeekEndTime, mConvertedWidth, mConvertedHeight);
            mCreated = created;
            if (!created) {
                mConvertFail = true;
            }
            mOriginalFrameRate = getFrameRate();
        }
        Log.i(TAG, "Convert : mCreated=" + mCreated);
        if (mCreated) {
            mIsPlaying = true;
            // Marks native playback as running and resumes the GL view before the native GL side
            // is told to play.
            setPlayingStreamingMediaPlayer(true);
            mGLView1.onResume();
            GLESJNILib.play();

            // Thread.start throws if called twice, so the NEW-state check lets repeated surface
            // changes reach here safely. Tensorflow is initialised with source and target sizes
            // just before the thread first starts.
            if (mVideoThread.getState() == Thread.State.NEW) {
                mTensorflow.init(mWidth, mHeight, mConvertedWidth, mConvertedHeight);
                mVideoThread.start();
            }
        }
    }

}
