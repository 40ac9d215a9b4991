/*
 * Hosts a video preview played by a native codec library and lets the user pick a trim range, an
 * output size, a pattern and an accuracy level before launching the Convert activity. ReadyForPlay
 * opens the file named by setVideoURI in the native player, starts the audio and video worker
 * threads, and reads the size and duration. It then fills the range and position bars through
 * videoPrepared, or before Android O through onMeasure and videoPreparedFromFile. Range thumbs,
 * the position seek bar and playback all read and write mStartPosition, mEndPosition and
 * mCurrentPosition, while MessageHandler polls the native position every 10 ms during play and
 * feeds the progress listeners. Pattern and accuracy live in static Tensorflow fields, so they are
 * shared across the process. startAI tears the player down with stop and sends the range, sizes
 * and an estimated file size as intent extras.
 */
package com.solronix.finevu2.ai;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solronix.finevu2.R;
import com.solronix.finevu2.ai.interfaces.OnProgressVideoListener;
import com.solronix.finevu2.ai.interfaces.OnRangeSeekBarListener;
import com.solronix.finevu2.ai.utils.BackgroundExecutor;
import com.solronix.finevu2.ai.utils.TrimVideoUtils;
import com.solronix.finevu2.ai.utils.UiThreadExecutor;
import com.solronix.finevu2.ai.view.MainGLESJNIView;
import com.solronix.finevu2.ai.view.ProgressBarView;
import com.solronix.finevu2.ai.view.RangeSeekBarView;
import com.solronix.finevu2.ai.view.Thumb;
import com.solronix.finevu2.ai.view.TimeLineView;
import com.solronix.finevu2.util.FirebaseEventAPI;
import com.solronix.finevu2.util.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The Context must be an AiBaseActivity, because startAI casts mContext to it to start the next
 * screen; both constructors funnel into init(Context), which inflates the layout before any view
 * lookup.
 */
public class K4LVideoTrimmer extends FrameLayout {

    private static final String TAG = K4LVideoTrimmer.class.getSimpleName();
    private static final int MIN_TIME_FRAME = 1000000;
    
    /**
     * Message codes handled by MessageHandler; what 0 is handled exactly like SHOW_PROGRESS and is
     * the code the progress loop re-posts itself with.
     */
    private static final int SHOW_PROGRESS = 2;
    public static final int UPDATE_VIEW = 3;
    public static final int UPDATE_TEXT = 4;
    public static final int VIDEO_PREPARED = 5;

    /**
     * Position bar over the whole video, with progress from 0 to 1000; it stays hidden until
     * setVideoInformationVisibility shows it.
     */
    private SeekBar mHolderTopView;
    private RangeSeekBarView mRangeSeekBarView;
    private TimeLineView mTimeLineView;
    private ImageView mPlayView;
    private MainGLESJNIView mVideoView;
    private TextView mTextTimeFrame;
    private TextView mTextStartTime;
    private TextView mTextDurationTime;
    private ImageView mivTimeBar;

    private FrameLayout mLinearVideo;
    private View mTimeInfoContainer;
    private ProgressBarView mVideoProgressIndicator;

    private RelativeLayout mrlCut;
    private RelativeLayout mrlSize;
    private Button mbtnCut;
    private Button mbtnSize;
    private Button mbtnSizeOrg;
    private Button mbtnSizeMid;
    private Button mbtnSizeLarge;

    private RelativeLayout mrlPattern;
    private Button mbtnPattern;
    private Button mbtnPattern1;
    private Button mbtnPattern2;
    private Button mbtnPattern3;

    private RelativeLayout mrlSpeed;
    private Button mbtnSpeed;
    private Button mbtnSpeed1;
    private Button mbtnSpeed2;
    private Button mbtnSpeed3;

    /**
     * Selects the option panel; setViewMode keeps exactly one of the four panels visible and
     * highlights the matching tab.
     */
    private final int VIEW_CUT = 0;
    private final int VIEW_SIZE = 1;
    private final int VIEW_PATTERN = 2;
    private final int VIEW_SPEED = 3;
    private int mnViewMode = VIEW_CUT;

    private Context mContext;

    /**
     * Times below share the native player's unit, which updataConvertedFileSize and startAI treat
     * as milliseconds; mTimeVideo is recomputed as mEndPosition minus mStartPosition after each
     * range change. mMaxDuration stays 0 until setMaxDuration is called.
     */
    private long mMaxDuration;
    private long mDuration = 0;
    private long mTimeVideo = 0;
    private long mStartPosition = 0;
    private long mEndPosition = 0;
    private long mCurrentPosition = 0;
    /**
     * Position at the last pause from onClickVideoPlayPause; a different mCurrentPosition on the
     * next play triggers a seek first.
     */
    private long mPrevPosition = 0;
    /**
     * Byte length of the source file, read by setVideoURI only while this is still 0.
     */
    private long mOriginSizeFile;
    private long mConvertedFileSizeInKB;
    /**
     * ReadyForPlay sets the start to 0 and seeks to it plus one after opening the file; the end
     * comes from the native getEndTime.
     */
    private long mSeekStartTime;
    private long mSeekEndTime;
    /**
     * Source dimensions from the native player; both stay 0 until ReadyForPlay has opened the
     * file.
     */
    private int mWidth;
    private int mHeight;
    /**
     * Output dimensions chosen by updateBtn from mnSize and sent to Convert.
     */
    private int mConvertedWidth;
    private int mConvertedHeight;
    /**
     * Lets onMeasure apply mLayoutParam and run videoPreparedFromFile only once per view before
     * Android O.
     */
    private boolean mFirstSetLayout;
    /**
     * Worker threads built in init and started by ReadyForPlay; stop joins and nulls them, after
     * which isReady returns false.
     */
    public Thread mAudioThread;
    public Thread mVideoThread;
    /**
     * Index 0 is the listener that forwards to updateVideoProgress and index 1 is
     * mVideoProgressIndicator; notifyProgressUpdate(false) depends on this order.
     */
    private List<OnProgressVideoListener> mListeners;
    /**
     * True once ReadyForPlay has opened the native player; stop sets it back to false.
     */
    private boolean mCreated;
    /**
     * Fitted video size computed by videoViewChanged on devices before Android O, applied later in
     * onMeasure.
     */
    ViewGroup.LayoutParams mLayoutParam;
    private String mFinalPath;
    /**
     * 0 keeps the source size, 1 selects 960x540 and 2 selects 1280x720; 2 is the starting choice.
     */
    private int mnSize = 2;

    /**
     * Reference bytes per second that updataConvertedFileSize scales by the output bitrate.
     */
    private long mBaseFileSizePerOneSec;
    private int mFPS;
    private Uri mSrc;
    private String mVideoPath;
    public static String mSavePath;
    /**
     * Set by startAI to the trimmed length in whole seconds, as text.
     */
    public static String mPlayTime;

    public MainAudioThread mMainAudioThread;

    public MainVideoThread mMainVideoThread;

    /**
     * True only when both runnables and both thread objects exist; it does not tell whether the
     * threads were started or are still running.
     */
    public boolean isReady(){
        if(mMainAudioThread != null && mAudioThread != null && mMainVideoThread != null && mVideoThread != null){
            return true;
        }
        return false;
    }

    /**
     * Created during field initialisation, so it binds to the Looper of the thread that constructs
     * the view; its WeakReference lets the view be collected while messages are still queued.
     */
    private final MessageHandler mMessageHandler = new MessageHandler(this);

    public K4LVideoTrimmer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    static {
        // Loads the library behind the static native methods when the class is first initialised;
        // if the library is missing, class loading fails.
        System.loadLibrary("main-codec-jni");
    }

    private void init(Context context) {
        mContext = context;
        // Inflates into this view itself, so every id looked up in init() is a child of this
        // layout.
        LayoutInflater.from(context).inflate(R.layout.view_time_line, this, true);
        init();
    }

    /**
     * Finds the child views, resets positions and the static Tensorflow choices, builds the
     * unstarted worker threads and wires every button; calling it again repeats all of that.
     */
    public void init() {

        // Defaults of accuracy 3 and pattern 0 match the first speed and first pattern buttons
        // that updateBtn highlights below.
        Tensorflow.mnAccuracy = 3;
        Tensorflow.mnPattern = 0;

        mHolderTopView = findViewById(R.id.handlerTop);
        mVideoProgressIndicator = findViewById(R.id.timeVideoView);
        mRangeSeekBarView = findViewById(R.id.timeLineBar);
        mLinearVideo = findViewById(R.id.layout_surface_view);
        mVideoView = findViewById(R.id.video_loader);
        mPlayView = findViewById(R.id.icon_video_play);

        mTimeInfoContainer = findViewById(R.id.timeText);
        mTextTimeFrame = findViewById(R.id.text_selected_time);
        mTextStartTime = findViewById(R.id.textStartTime);
        mTextDurationTime = findViewById(R.id.textDurationTime);
        mTimeLineView = findViewById(R.id.timeLineView);
        mivTimeBar = findViewById(R.id.iv_time_bar);

        // Gives the GL video view a reference back to this trimmer.
        mVideoView.SetParam(this);

        mHolderTopView.setVisibility(View.GONE);
        mRangeSeekBarView.setVisibility(View.GONE);
        mTimeLineView.setVisibility(View.GONE);

        mDuration = 0;
        mTimeVideo = 0;
        mStartPosition = 0;
        mEndPosition = 0;
        mCurrentPosition = 0;
        mOriginSizeFile = 0;
        mConvertedFileSizeInKB = 0;
        mSeekStartTime = 0;
        mSeekEndTime = 0;

        mCreated = false;

        // Threads are only constructed here; ReadyForPlay starts them after the native player
        // opens the file.
        mMainAudioThread = new MainAudioThread(this);
        mAudioThread = new Thread(mMainAudioThread);
        mMainVideoThread = new MainVideoThread(this);
        mVideoThread = new Thread(mMainVideoThread);

        Logger.e(TAG, "############ mVideoThread  created");
        if (mVideoThread == null) {
            Logger.e(TAG, "############ mVideoThread is null");
        }

        mLayoutParam = null;
        mFirstSetLayout = false;

        mBaseFileSizePerOneSec = 2394248;

        // Listener setup uses mVideoProgressIndicator, mRangeSeekBarView and mHolderTopView found
        // above, so it must come after those lookups.
        setUpListeners();
        setUpMargins();

        setupVideoSizeButton();

        mrlCut = findViewById(R.id.layout_cut);
        mrlSize = findViewById(R.id.layout_size);
        mbtnSizeOrg = findViewById(R.id.btn_size_org);
        // Each option button records its choice and calls updateBtn to redraw the highlights; for
        // the size buttons updateBtn also sets the output dimensions.
        mbtnSizeOrg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_AI_SIZE_ORG");
                mnSize = 0;
                updateBtn();
            }
        });
        mbtnSizeMid = findViewById(R.id.btn_size_mid);
        mbtnSizeMid.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_AI_SIZE_540");
                mnSize = 1;
                updateBtn();
            }
        });
        mbtnSizeLarge = findViewById(R.id.btn_size_large);
        mbtnSizeLarge.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_AI_SIZE_720");
                mnSize = 2;
                updateBtn();
            }
        });

        mrlPattern = findViewById(R.id.layout_pattern);
        mbtnPattern1 = findViewById(R.id.btn_pattern_1);
        // Pattern buttons write the static Tensorflow.mnPattern, so the choice is seen
        // process-wide rather than per view.
        mbtnPattern1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_AI_DESIGN_P1");
                Tensorflow.mnPattern = 0;
                updateBtn();
            }
        });
        mbtnPattern2 = findViewById(R.id.btn_pattern_2);
        mbtnPattern2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_AI_DESIGN_P2");
                Tensorflow.mnPattern = 1;
                updateBtn();
            }
        });
        mbtnPattern3 = findViewById(R.id.btn_pattern_3);
        mbtnPattern3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_AI_DESIGN_P3");
                Tensorflow.mnPattern = 2;
                updateBtn();
            }
        });

        mrlSpeed = findViewById(R.id.layout_speed);
        mbtnSpeed1 = findViewById(R.id.btn_speed_1);
        // Speed buttons map in reverse order: the first sets accuracy 3, the second 2 and the
        // third 1.
        mbtnSpeed1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_AI_SPEED_S1");
                Tensorflow.mnAccuracy = 3;
                updateBtn();
            }
        });
        mbtnSpeed2 = findViewById(R.id.btn_speed_2);
        mbtnSpeed2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_AI_SPEED_S2");
                Tensorflow.mnAccuracy = 2;
                updateBtn();
            }
        });
        mbtnSpeed3 = findViewById(R.id.btn_speed_3);
        mbtnSpeed3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_AI_SPEED_S3");
                Tensorflow.mnAccuracy = 1;
                updateBtn();
            }
        });

        mbtnCut = findViewById(R.id.btnCut);
        // Tab buttons only switch the visible option panel; they change no setting.
        mbtnCut.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_AI_CUT");
                setViewMode(VIEW_CUT);
            }
        });
        mbtnSize = findViewById(R.id.btnSize);
        mbtnSize.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_AI_SIZE");
                setViewMode(VIEW_SIZE);
            }
        });
        mbtnPattern = findViewById(R.id.btnPattern);
        mbtnPattern.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_AI_DESIGN");
                setViewMode(VIEW_PATTERN);
            }
        });
        mbtnSpeed = findViewById(R.id.btnSpeed);
        mbtnSpeed.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_AI_SPEED");
                setViewMode(VIEW_SPEED);
            }
        });
        // Draws the initial tab and option highlights; since mnSize starts at 2, this also sets
        // the output to 1280x720.
        setViewMode(VIEW_CUT);
        updateBtn();
    }

    /**
     * An unknown mode falls through the switch and leaves panels and tab backgrounds unchanged.
     */
    private void setViewMode(int mode) {

        switch (mode) {

            case VIEW_CUT:
                mrlCut.setVisibility(View.VISIBLE);
                mrlPattern.setVisibility(View.GONE);
                mrlSize.setVisibility(View.GONE);
                mrlSpeed.setVisibility(View.GONE);

                mbtnCut.setBackgroundResource(R.drawable.btn_ai_edit_cut_s);
                mbtnSize.setBackgroundResource(R.drawable.btn_ai_edit_size_n);
                mbtnPattern.setBackgroundResource(R.drawable.btn_ai_edit_design_n);
                mbtnSpeed.setBackgroundResource(R.drawable.btn_ai_edit_speed_n);
                break;

            case VIEW_PATTERN:
                mrlCut.setVisibility(View.GONE);
                mrlPattern.setVisibility(View.VISIBLE);
                mrlSize.setVisibility(View.GONE);
                mrlSpeed.setVisibility(View.GONE);

                mbtnCut.setBackgroundResource(R.drawable.btn_ai_edit_cut_n);
                mbtnSize.setBackgroundResource(R.drawable.btn_ai_edit_size_n);
                mbtnPattern.setBackgroundResource(R.drawable.btn_ai_edit_design_s);
                mbtnSpeed.setBackgroundResource(R.drawable.btn_ai_edit_speed_n);

                break;

            case VIEW_SIZE:
                mrlCut.setVisibility(View.GONE);
                mrlPattern.setVisibility(View.GONE);
                mrlSize.setVisibility(View.VISIBLE);
                mrlSpeed.setVisibility(View.GONE);

                mbtnCut.setBackgroundResource(R.drawable.btn_ai_edit_cut_n);
                mbtnSize.setBackgroundResource(R.drawable.btn_ai_edit_size_s);
                mbtnPattern.setBackgroundResource(R.drawable.btn_ai_edit_design_n);
                mbtnSpeed.setBackgroundResource(R.drawable.btn_ai_edit_speed_n);

                break;

            case VIEW_SPEED:
                mrlCut.setVisibility(View.GONE);
                mrlPattern.setVisibility(View.GONE);
                mrlSize.setVisibility(View.GONE);
                mrlSpeed.setVisibility(View.VISIBLE);

                mbtnCut.setBackgroundResource(R.drawable.btn_ai_edit_cut_n);
                mbtnSize.setBackgroundResource(R.drawable.btn_ai_edit_size_n);
                mbtnPattern.setBackgroundResource(R.drawable.btn_ai_edit_design_n);
                mbtnSpeed.setBackgroundResource(R.drawable.btn_ai_edit_speed_s);

                break;
        }
    }

    /**
     * Redraws the three option groups from mnPattern, mnSize and mnAccuracy; a value outside a
     * switch's cases leaves that group, and for size the output dimensions, unchanged.
     */
    private void updateBtn() {

        switch (Tensorflow.mnPattern) {
            case 0:
                mbtnPattern1.setBackgroundResource(R.drawable.btn_ai_pattern1_s);
                mbtnPattern2.setBackgroundResource(R.drawable.btn_ai_pattern2_n);
                mbtnPattern3.setBackgroundResource(R.drawable.btn_ai_pattern3_n);
                break;
            case 1:
                mbtnPattern1.setBackgroundResource(R.drawable.btn_ai_pattern1_n);
                mbtnPattern2.setBackgroundResource(R.drawable.btn_ai_pattern2_s);
                mbtnPattern3.setBackgroundResource(R.drawable.btn_ai_pattern3_n);
                break;
            case 2:
                mbtnPattern1.setBackgroundResource(R.drawable.btn_ai_pattern1_n);
                mbtnPattern2.setBackgroundResource(R.drawable.btn_ai_pattern2_n);
                mbtnPattern3.setBackgroundResource(R.drawable.btn_ai_pattern3_s);
                break;
        }

        switch (mnSize) {
            case 0:
                mbtnSizeOrg.setBackgroundResource(R.drawable.btn_ai_size_01_s);
                mbtnSizeMid.setBackgroundResource(R.drawable.btn_ai_size_02_n);
                mbtnSizeLarge.setBackgroundResource(R.drawable.btn_ai_size_03_n);
                // Original size copies mWidth and mHeight, which are 0 until ReadyForPlay reads
                // them, so this only gives real dimensions once updateBtn runs after that, as
                // ReadyForPlay does.
                mConvertedHeight = mHeight;
                mConvertedWidth = mWidth;
                break;
            case 1:
                mbtnSizeOrg.setBackgroundResource(R.drawable.btn_ai_size_01_n);
                mbtnSizeMid.setBackgroundResource(R.drawable.btn_ai_size_02_s);
                mbtnSizeLarge.setBackgroundResource(R.drawable.btn_ai_size_03_n);
                mConvertedHeight = 540;
                mConvertedWidth = 960;
                break;
            case 2:
                mbtnSizeOrg.setBackgroundResource(R.drawable.btn_ai_size_01_n);
                mbtnSizeMid.setBackgroundResource(R.drawable.btn_ai_size_02_n);
                mbtnSizeLarge.setBackgroundResource(R.drawable.btn_ai_size_03_s);
                mConvertedHeight = 720;
                mConvertedWidth = 1280;
                break;
        }

        switch (Tensorflow.mnAccuracy) {
            case 1:
                mbtnSpeed1.setBackgroundResource(R.drawable.btn_ai_speed_01_n);
                mbtnSpeed2.setBackgroundResource(R.drawable.btn_ai_speed_02_n);
                mbtnSpeed3.setBackgroundResource(R.drawable.btn_ai_speed_03_s);
                break;
            case 2:
                mbtnSpeed1.setBackgroundResource(R.drawable.btn_ai_speed_01_n);
                mbtnSpeed2.setBackgroundResource(R.drawable.btn_ai_speed_02_s);
                mbtnSpeed3.setBackgroundResource(R.drawable.btn_ai_speed_03_n);
                break;
            case 3:
                mbtnSpeed1.setBackgroundResource(R.drawable.btn_ai_speed_01_s);
                mbtnSpeed2.setBackgroundResource(R.drawable.btn_ai_speed_02_n);
                mbtnSpeed3.setBackgroundResource(R.drawable.btn_ai_speed_03_n);
                break;
        }

    }

    private void setupVideoSizeButton() {
        if (mSrc == null)
            return;
    }

    /**
     * Does nothing without a source; otherwise stops the player, refreshes the size estimate and
     * opens Convert with the current choices.
     */
    public void startAI() {

        if (mSrc == null) {
            Logger.e(TAG, "mSrc is null");
            return;
        }

        // stop() pauses, joins the worker threads and shuts down the native player before the next
        // screen starts.
        stop();

        // Recomputes the estimate from the current output size and trim length, since either may
        // have changed since the last estimate.
        updataConvertedFileSize();

        if(mTimeVideo > 0) {
            // Whole seconds as text: mTimeVideo 12345 gives "12"; an empty range leaves the
            // previous value in place.
            mPlayTime = Long.toString(mTimeVideo / 1000);
        }

        Log.i(TAG, "setupConvertButton : mSrc=" + mSrc);

        // The cast throws ClassCastException if the view was not created in an AiBaseActivity.
        Intent intent = new Intent((AiBaseActivity) mContext, Convert.class);
        intent.putExtra("EXTRA_VIDEO_PATH", mVideoPath);
        intent.putExtra("EXTRA_VIDEO_WIDTH", mWidth);
        intent.putExtra("EXTRA_VIDEO_HEIGH", mHeight);
        intent.putExtra("EXTRA_VIDEO_CONVERTED_WIDTH", mConvertedWidth);
        intent.putExtra("EXTRA_VIDEO_CONVERTED_HEIGH", mConvertedHeight);
        // Trim bounds are sent multiplied by 1000, so a start of 15000 is sent as 15000000. Extras
        // are matched by exact key string, including the HEIGH spelling.
        intent.putExtra("EXTRA_VIDEO_SEEK_START_TIME", mStartPosition * 1000);
        intent.putExtra("EXTRA_VIDEO_SEEK_END_TIME", mEndPosition * 1000);
        intent.putExtra("EXTRA_VIDEO_CONVERTED_FILE_SIZE", mConvertedFileSizeInKB);
        ((AiBaseActivity) mContext).startActivity(intent);
    }

    /**
     * Estimates the output size in KB from the output pixels per second, floored, relative to a
     * reference bitrate.
     */
    private void updataConvertedFileSize() {

        if (mSrc == null)
            return;

        // Asks the native player, so the file must already be open for a real frame rate.
        mFPS = getFrameRate();

        double multiFormatFactor = 0.17;
        double bitRate = mConvertedWidth * mConvertedHeight * mFPS * multiFormatFactor;
        // Floor of 16777216, so every small output gets the same per-second size.
        if (bitRate < 16777216) {
            bitRate = 16777216;
        }

        // Taken together, realSize is mBaseFileSizePerOneSec times bitRate divided by 18173952.
        final double comparisonFactor = 18173952 / bitRate;
        double realSize = mBaseFileSizePerOneSec / comparisonFactor;

        // Example: 1280x720 at 30 fps gives 4700160, raised to 16777216, so realSize is about
        // 2210241 bytes per second; a range of 10000 is 10 seconds, or about 21584 KB.
        double fSec = (double) mTimeVideo / 1000;
        mConvertedFileSizeInKB = (long) ((realSize * fSec) / 1024);
    }

    /**
     * Flips the native playing flag only when the player reports playing; the play icon is shown
     * either way.
     */
    public void pause() {
        Log.d(TAG, "pause nativeIsPlaying=" + nativeIsPlaying());
        mPlayView.setVisibility(VISIBLE);
        if (nativeIsPlaying()) {
            setPlayingStreamingMediaPlayer(false);
        }
    }


    /**
     * Pauses and rewinds to the range start, stops the GL view and the native player, then stops
     * and joins each worker before nativeShutdown, so the joined workers have ended before
     * shutdown. Exceptions while joining are swallowed.
     */
    public void stop() {
        Log.d(TAG, "stop nativeIsPlaying=" + nativeIsPlaying());

        nativePause();
        nativeSeekTo((int) mStartPosition, true);
        mPlayView.setVisibility(VISIBLE);
        mVideoView.stop();
        mPlayView.setVisibility(VISIBLE);

        if (nativeIsPlaying()) {
            nativePause();
        }

        nativeStop();
        mCreated = false;

        // The audio thread is only joined when the file has audio channels, which is also the only
        // case in which ReadyForPlay starts it.
        if ((mMainAudioThread != null) && (existAudioTrack())) {
            try {
                mMainAudioThread.stopThread();
                // join blocks the calling thread until the worker's run returns; for a thread that
                // was never started it returns at once.
                mAudioThread.join();
                nativeSetAudioThreadAlive(false);
                // Nulling the field makes isReady return false until init builds new threads.
                mAudioThread = null;
                Log.d(TAG, "mAudioThread join end");
            } catch (Exception e) {
            }
        }

        if (mMainVideoThread != null) {
            try {
                mMainVideoThread.stopThread();
                mVideoThread.join();
                nativeSetVideoThreadAlive(false);
                mVideoThread = null;
                Log.d(TAG, "mVideoThread join end");
            } catch (Exception e) {
            }
        }

        nativeShutdown();
    }


    /**
     * Hides the play icon; when the player was not playing it sets it playing and redraws the
     * range bar, and nativeResume runs in both cases.
     */
    public void resume() {
        Log.d(TAG, "resume nativeIsPlaying=" + nativeIsPlaying());
        mPlayView.setVisibility(GONE);
        if (!nativeIsPlaying()) {
            setPlayingStreamingMediaPlayer(true);
            mRangeSeekBarView.refresh();
        }
        nativeResume();
    }

    /**
     * Cancels queued executor tasks and releases the GL view; it leaves the native player alone,
     * which is stop's job.
     */
    public void destroy() {
        BackgroundExecutor.cancelAll("", true);
        UiThreadExecutor.cancelAll("");
        mVideoView.destroy();
    }

    /**
     * Run for UPDATE_VIEW: returns the position and the bar to the range start and leaves playback
     * paused after a flushing seek.
     */
    public void rewind() {
        mCurrentPosition = mStartPosition;
        setPlayingStreamingMediaPlayer(false);
        setProgressBarPosition(mStartPosition);
        nativePause();
        nativeSeekTo((int) mStartPosition, true);
        mPlayView.setVisibility(View.VISIBLE);
    }

    private void setUpListeners() {
        mListeners = new ArrayList<>();
        // Index 0 forwards each polled time to updateVideoProgress, which enforces the end of the
        // range.
        mListeners.add(new OnProgressVideoListener() {
            @Override
            public void updateProgress(int time, int max, float scale) {
                updateVideoProgress(time);
            }
        });
        mListeners.add(mVideoProgressIndicator);
        // Single taps on the video toggle play and pause; onTouch returns true so the detector
        // keeps receiving the rest of each gesture.
        final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onClickVideoPlayPause();
                return true;
            }
        });
        mVideoView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
        // onSeek fires while a thumb is dragged and onSeekStop on release; mVideoProgressIndicator
        // is registered on the range bar as well.
        mRangeSeekBarView.addOnRangeSeekBarListener(new OnRangeSeekBarListener() {
            @Override
            public void onCreate(RangeSeekBarView rangeSeekBarView, int index, float value) {

            }

            @Override
            public void onSeek(RangeSeekBarView rangeSeekBarView, int index, float value) {
                K4LVideoTrimmer.this.onSeekThumbs(index, value);
            }

            @Override
            public void onSeekStart(RangeSeekBarView rangeSeekBarView, int index, float value) {
            }

            @Override
            public void onSeekStop(RangeSeekBarView rangeSeekBarView, int index, float value) {
                K4LVideoTrimmer.this.onStopSeekThumbs();
            }
        });
        mRangeSeekBarView.addOnRangeSeekBarListener(mVideoProgressIndicator);
        // onProgressChanged also receives programmatic setProgress calls, which carry fromUser
        // false and are ignored by onPlayerIndicatorSeekChanged.
        mHolderTopView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                onPlayerIndicatorSeekChanged(progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                onPlayerIndicatorSeekStart();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onPlayerIndicatorSeekStop(seekBar);
            }
        });
    }

    /**
     * Insets the timeline and progress bars by the range thumb's bitmap width so their ends meet
     * the thumbs, and the seek bar by that width less half its own thumb. Example: a 40 px range
     * thumb and a 30 px seek thumb give margins of 40 and 25.
     */
    public void setUpMargins() {
        final int marge = ((Thumb) mRangeSeekBarView.getThumbs().get(0)).getWidthBitmap();
        final int widthSeek = mHolderTopView.getThumb().getMinimumWidth() / 2;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mHolderTopView.getLayoutParams();
        lp.setMargins(marge - widthSeek, 0, marge - widthSeek, 0);
        mHolderTopView.setLayoutParams(lp);

        lp = (FrameLayout.LayoutParams) mTimeLineView.getLayoutParams();
        lp.setMargins(marge, 0, marge, 0);
        mTimeLineView.setLayoutParams(lp);

        lp = (FrameLayout.LayoutParams) mVideoProgressIndicator.getLayoutParams();
        lp.setMargins(marge, 0, marge, 0);
        mVideoProgressIndicator.setLayoutParams(lp);

        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) mivTimeBar.getLayoutParams();
        // Labels are placed from mVideoProgressIndicator's current left edge, offset by half the
        // start label's width; the end label reuses the start label's width.
        lp2.setMargins(mVideoProgressIndicator.getLeft(), mHolderTopView.getThumb().getMinimumWidth(), mVideoProgressIndicator.getLeft(), 0);
        mivTimeBar.setLayoutParams(lp2);

        lp2 = (RelativeLayout.LayoutParams) mTextStartTime.getLayoutParams();
        lp2.setMargins(mVideoProgressIndicator.getLeft() - mTextStartTime.getWidth() / 2, 0, 0, 0);
        mTextStartTime.setLayoutParams(lp2);

        lp2 = (RelativeLayout.LayoutParams) mTextDurationTime.getLayoutParams();
        lp2.setMargins(0, 0, mVideoProgressIndicator.getLeft() - mTextStartTime.getWidth() / 2, 0);
        mTextDurationTime.setLayoutParams(lp2);
    }

    /**
     * Ignored until a video has been set.
     */
    private void onClickVideoPlayPause() {
        if (mSrc == null)
            return;

        Log.d(TAG, "K4LVideoTrimmer onClickVideoPlayPause nativeIsPlaying=" + nativeIsPlaying() + ", curtime=" + nativeGetCurrentPosition() + ", mCurrentPosition=" + mCurrentPosition);

        // Pausing clears the pending SHOW_PROGRESS and records where playback stopped.
        if (nativeIsPlaying()) {
            mPlayView.setVisibility(VISIBLE);
            mMessageHandler.removeMessages(SHOW_PROGRESS);
            setPlayingStreamingMediaPlayer(false);
            mPrevPosition = mCurrentPosition;
        } else {
            // On play, seek without flushing only if the position was moved while paused, such as
            // by the seek bar or thumbs; then restart the progress loop and the GL view.
            if (mPrevPosition != mCurrentPosition) {
                nativeSeekTo(mCurrentPosition, false);
            }
            mPlayView.setVisibility(GONE);
            setPlayingStreamingMediaPlayer(true);
            mMessageHandler.sendEmptyMessage(SHOW_PROGRESS);
            mVideoView.play();
        }
    }

    /**
     * Falls back to the external storage root with a trailing separator unless setDestinationPath
     * set a path first.
     */
    private String getDestinationPath() {
        if (mFinalPath == null) {
            File folder = Environment.getExternalStorageDirectory();
            mFinalPath = folder.getPath() + File.separator;
            Log.d(TAG, "Using default path " + mFinalPath);
        }
        return mFinalPath;
    }

    /**
     * progress is in thousandths of mDuration: with mDuration 60000, progress 250 gives 15000.
     * User moves are clamped to the trim range, and then the position, the bar and the player all
     * follow the clamped value.
     */
    private void onPlayerIndicatorSeekChanged(int progress, boolean fromUser) {

        long duration = (int) ((mDuration * progress) / 1000L);
        if (fromUser) {
            if (duration < mStartPosition) {
                setProgressBarPosition(mStartPosition);
                duration = mStartPosition;
            } else if (duration > mEndPosition) {
                setProgressBarPosition(mEndPosition);
                duration = mEndPosition;
            }
            mCurrentPosition = duration;
            setProgressBarPosition(duration);
            nativeSeekTo(duration, true);
        }
    }

    /**
     * Dragging the position bar pauses playback and stops polling; only mVideoProgressIndicator is
     * notified.
     */
    private void onPlayerIndicatorSeekStart() {
        mMessageHandler.removeMessages(SHOW_PROGRESS);
        nativePause();
        setPlayingStreamingMediaPlayer(false);
        mPlayView.setVisibility(View.VISIBLE);
        notifyProgressUpdate(false);
    }

    private void onPlayerIndicatorSeekStop(SeekBar seekBar) {
        mMessageHandler.removeMessages(SHOW_PROGRESS);
        // Reads the bar's final value, which onPlayerIndicatorSeekChanged already moved to a range
        // bound if the drag went past it.
        long duration = (int) ((mDuration * seekBar.getProgress()) / 1000L);
        mCurrentPosition = duration;
        nativePause();
        nativeSeekTo(duration, true);
        notifyProgressUpdate(false);
        mPlayView.setVisibility(View.VISIBLE);
    }

    /**
     * Before Android O, ReadyForPlay only computes mLayoutParam; the first measure pass after that
     * applies it to the video view and fills the bars and labels.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (mLayoutParam != null) {
                if (!mFirstSetLayout) {

                    mFirstSetLayout = true;
                    mVideoView.setLayoutParams(mLayoutParam);
                    videoPreparedFromFile();
                }
            }
        }
    }

    /**
     * Fills the duration label, the initial range, the length label and the size estimate; it
     * needs mDuration from ReadyForPlay. Before Android O it is reached from both onMeasure and
     * UPDATE_TEXT.
     */
    public void videoPreparedFromFile() {
        mTextDurationTime.setText(String.format("%s", TrimVideoUtils.stringForTime((int) mDuration)));
        setSeekBarPosition();
        setTimeFrames();
        updataConvertedFileSize();
    }

    /**
     * Fits the video inside mLinearVideo keeping its aspect ratio, but only stores the result;
     * onMeasure applies it. Example: a 1920x1080 video, ratio about 1.78, in a 1080x1200 box is
     * the wider one, so it becomes 1080 wide and 607 high.
     */
    public void videoViewChanged() {
        float videoProportion = (float) mWidth / (float) mHeight;

        int screenWidth = mLinearVideo.getWidth();
        int screenHeight = mLinearVideo.getHeight();
        float screenProportion = (float) screenWidth / (float) screenHeight;

        mLayoutParam = mVideoView.getLayoutParams();

        if (videoProportion > screenProportion) {
            mLayoutParam.width = screenWidth;
            mLayoutParam.height = (int) ((float) screenWidth / videoProportion);
        } else {
            mLayoutParam.width = (int) (videoProportion * (float) screenHeight);
            mLayoutParam.height = screenHeight;
        }
    }

    /**
     * Chooses the initial range: a centred window of mMaxDuration when the video is at least that
     * long, otherwise the whole video. Example: mDuration 60000 and mMaxDuration 20000 give 20000
     * to 40000, with thumbs at 33 and 66 percent by integer division. With mMaxDuration still 0,
     * start and end both land on the midpoint.
     */
    private void setSeekBarPosition() {
        if (mDuration == 0)
            return;

        if (mDuration >= mMaxDuration) {
            mStartPosition = (int) (mDuration / 2 - mMaxDuration / 2);
            mEndPosition = (int) (mDuration / 2 + mMaxDuration / 2);

            // Thumbs are moved only in this branch; for a shorter video they are left where they
            // are.
            mRangeSeekBarView.setThumbValue(0, (mStartPosition * 100) / mDuration);
            mRangeSeekBarView.setThumbValue(1, (mEndPosition * 100) / mDuration);

        } else {
            mStartPosition = 0;
            mEndPosition = (int) mDuration;

        }
        setProgressBarPosition(mStartPosition);
        // Seeks to the new start without flushing, and the length and current position follow the
        // new range.
        nativeSeekTo((int) mStartPosition, false);

        mTimeVideo = mEndPosition - mStartPosition;
        mCurrentPosition = mStartPosition;
    }

    private void setTimeFrames() {
        mTextTimeFrame.setText(String.format("%s", TrimVideoUtils.stringForTime((int) mTimeVideo)));
    }

    /**
     * value is a percentage of mDuration: with mDuration 60000, thumb 0 at 25.5 sets the start to
     * 15300. The player seeks with a flush to the dragged bound so the preview shows it, and the
     * native start or end is updated to match.
     */
    private void onSeekThumbs(int index, float value) {

        nativePause();
        mPlayView.setVisibility(View.VISIBLE);
        switch (index) {
            case 0: {
                mStartPosition = (int) ((mDuration * value) / 100L);
                nativeSeekTo((int) mStartPosition, true);
                setStartTime(mStartPosition);
                break;
            }
            case 1: {
                mEndPosition = (int) ((mDuration * value) / 100L);
                nativeSeekTo((int) mEndPosition, true);
                setEndTime(mEndPosition);
                break;
            }
        }
        // Keeps mCurrentPosition inside the new range, moving it and the bar to whichever bound it
        // passed.
        if (mCurrentPosition < mStartPosition) {
            mCurrentPosition = mStartPosition;
            setProgressBarPosition(mStartPosition);
        } else if (mCurrentPosition > mEndPosition) {
            mCurrentPosition = mEndPosition;
            setProgressBarPosition(mEndPosition);
        }
        mTimeVideo = mEndPosition - mStartPosition;
        setTimeFrames();
    }

    /**
     * Handles messages on the Looper it was created with, and drops them once the view is
     * collected or its video view is gone.
     */
    private static class MessageHandler extends Handler {

        private final WeakReference<K4LVideoTrimmer> mView;

        MessageHandler(K4LVideoTrimmer view) {
            mView = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            K4LVideoTrimmer view = mView.get();
            if (view == null || view.mVideoView == null) {
                return;
            }
            switch (msg.what) {
                // Each pass notifies all listeners and queues another pass 10 ms later with what 0
                // while the player reports playing, so the loop ends when playback stops.
                case 0:
                case SHOW_PROGRESS: {
                    view.notifyProgressUpdate(true);
                    if (nativeIsPlaying()) {
                        sendEmptyMessageDelayed(0, 10);
                    }
                    break;
                }
                // UPDATE_VIEW rewinds, UPDATE_TEXT runs videoPreparedFromFile and VIDEO_PREPARED
                // runs videoPrepared, all on the handler's thread.
                case UPDATE_VIEW: {
                    view.rewind();
                    break;
                }
                case UPDATE_TEXT: {
                    view.videoPreparedFromFile();
                    break;
                }
                case VIDEO_PREPARED: {
                    view.videoPrepared();
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * On thumb release the preview moves from the thumb back to mCurrentPosition, the size
     * estimate follows the new length, and one SHOW_PROGRESS refreshes the listeners, repeating
     * only if the player reports playing.
     */
    private void onStopSeekThumbs() {
        nativePause();
        nativeSeekTo((int) mCurrentPosition, true);
        setProgressBarPosition(mCurrentPosition);
        mPlayView.setVisibility(View.VISIBLE);
        nativePause();

        updataConvertedFileSize();
        mMessageHandler.sendEmptyMessage(SHOW_PROGRESS);
    }

    /**
     * Returns to the start of the range, both in the player and on the bar.
     */
    private void onVideoCompleted() {
        nativeSeekTo((int) mStartPosition, true);
        setProgressBarPosition(mStartPosition);
        mCurrentPosition = mStartPosition;
        mPlayView.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the native position and passes it with mDuration and a whole-number percent: 15000 of
     * 60000 gives 25. With all false only index 1 is told, so updateVideoProgress's end check is
     * skipped. Returns early while mDuration is 0, which also avoids dividing by zero.
     */
    private void notifyProgressUpdate(boolean all) {
        if (mDuration == 0) return;
        int position = (int) nativeGetCurrentPosition();
        if (all) {
            for (OnProgressVideoListener item : mListeners) {
                item.updateProgress(position, (int) mDuration, ((position * 100) / mDuration));
            }
        } else {
            mListeners.get(1).updateProgress(position, (int) mDuration, ((position * 100) / mDuration));
        }
    }

    /**
     * Reaching mEndPosition ends polling, pauses and returns to the range start; before that, the
     * position and the bar follow the player only while it reports playing.
     */
    private void updateVideoProgress(long time) {
        if (mVideoView == null) {
            return;
        }

        if (time >= mEndPosition) {
            mMessageHandler.removeMessages(SHOW_PROGRESS);
            nativePause();
            mPlayView.setVisibility(View.VISIBLE);
            onVideoCompleted();
        } else {
            if (mHolderTopView != null) {
                if (nativeIsPlaying()) {
                    setProgressBarPosition(time);
                    mCurrentPosition = time;
                }
            }
        }
    }

    // Seek bar progress runs from 0 to 1000 over mDuration
    private void setProgressBarPosition(long position) {
        if (mDuration > 0) {
            // Example: position 15000 of 60000 gives 250; with mDuration 0 the bar is left as it
            // is.
            long pos = 1000L * position / mDuration;
            mHolderTopView.setProgress((int) pos);
        }
    }

    /**
     * visible only toggles the time labels; the three bars are shown in every case.
     */
    public void setVideoInformationVisibility(boolean visible) {
        mTimeInfoContainer.setVisibility(visible ? VISIBLE : GONE);
        mHolderTopView.setVisibility(View.VISIBLE);
        mRangeSeekBarView.setVisibility(View.VISIBLE);
        mTimeLineView.setVisibility(View.VISIBLE);
    }

    public void setDestinationPath(final String path) {
        mFinalPath = path;
        Log.d(TAG, "Setting custom path " + mFinalPath);
    }

    /**
     * Read by setSeekBarPosition, so it has to be set before the video is prepared for the window
     * to apply.
     */
    public void setMaxDuration(int maxDuration) {
        mMaxDuration = maxDuration;
    }

    /**
     * The path and original size come from AiBaseActivity.mVideoPathName and are read only while
     * mOriginSizeFile is 0; a missing file has length 0, so the next call reads the path again.
     */
    public void setVideoURI(final Uri videoURI) {
        mSrc = videoURI;
        if (mOriginSizeFile == 0) {
            mVideoPath = AiBaseActivity.mVideoPathName;
            File file = new File(AiBaseActivity.mVideoPathName);
            mOriginSizeFile = file.length();
        }
        Log.d(TAG, "setVideoURI src=" + mSrc.getPath());
        mTimeLineView.setVideo(mSrc);
        mRangeSeekBarView.reset();
    }

    private boolean existAudioTrack() {
        if (K4LVideoTrimmer.getChannels() <= 0)
            return false;
        return true;
    }

    /**
     * Once the player is open, a call only pauses and seeks to mSeekStartTime plus one.
     */
    public void ReadyForPlay() {
        if (mCreated) {
            Log.d(TAG, "now Playing");
            nativePause();
            nativeSeekTo((int) mSeekStartTime + 1, true);
            mPlayView.setVisibility(View.VISIBLE);
            return;
        }

        // First call: open mVideoPath in the native player; on failure it returns with mCreated
        // still false.
        if (!mCreated && mSrc != null) {
            Log.d(TAG, "ReadyForPlay mVideoPath =" + mVideoPath);

            if (!createStreamingMediaPlayer(mVideoPath)) {
                Log.d(TAG, "K4LVideoTrimmer: createStreamingMediaPlayer failed");
                return;
            }

            // The audio thread starts only when the file reports audio channels, which matches the
            // check in stop that joins it.
            if (existAudioTrack())
                mAudioThread.start();
            mVideoThread.start();

            try {
                // Blocks the calling thread for one second after the workers start, before width,
                // height and duration are read.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            mWidth = nativeGetWidth();
            mHeight = nativeGetHeight();
            mSeekStartTime = 0;
            mSeekEndTime = getEndTime();
            mVideoView.setImageSize(mWidth, mHeight, 4.0f);

            // Output size follows the highlighted size button here; a size button press replaces
            // it through updateBtn.
            updateBtn();
            mDuration = nativeGetDuration();
            Log.d(TAG, "ReadyForPlay mWidth=" + mWidth + ",Height=" + mHeight + ", mSeekEndTime=" + mSeekEndTime);

            // Before Android O the fitted size is stored for onMeasure to apply; on O and later
            // VIDEO_PREPARED makes videoPrepared fit and fill the views on the handler's thread.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                videoViewChanged();
            } else {
                sendUIMessage(VIDEO_PREPARED);
            }

            mCreated = true;
        }

        if (mCreated) {
            // Sets playing and starts the GL view, then pauses at once at mSeekStartTime plus one,
            // leaving the player paused with the play icon shown.
            setPlayingStreamingMediaPlayer(true);

            mVideoView.play();

            nativePause();
            nativeSeekTo((int) mSeekStartTime + 1, true);
            mPlayView.setVisibility(View.VISIBLE);

            // Before Android O, UPDATE_TEXT runs videoPreparedFromFile on the handler's thread.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                sendUIMessage(UPDATE_TEXT);
        }
    }

    /**
     * Applies the same aspect fit as videoViewChanged at once, then does the same label, range and
     * estimate setup as videoPreparedFromFile.
     */
    public void videoPrepared() {
        float videoProportion = (float) mWidth / (float) mHeight;

        int screenWidth = mLinearVideo.getWidth();
        int screenHeight = mLinearVideo.getHeight();
        float screenProportion = (float) screenWidth / (float) screenHeight;

        ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();

        if (videoProportion > screenProportion) {
            lp.width = screenWidth;
            lp.height = (int) ((float) screenWidth / videoProportion);
        } else {
            lp.width = (int) (videoProportion * (float) screenHeight);
            lp.height = screenHeight;
        }
        mVideoView.setLayoutParams(lp);

        mPlayView.setVisibility(View.VISIBLE);
        mTextDurationTime.setText(String.format("%s", TrimVideoUtils.stringForTime((int) mDuration)));
        setSeekBarPosition();

        setTimeFrames();
        updataConvertedFileSize();
    }

    /**
     * Posts to MessageHandler, so the work runs on the handler's thread whichever thread calls
     * this.
     */
    public void sendUIMessage(int what) {
        mMessageHandler.sendEmptyMessage(what);
    }

    /**
     * Bindings into main-codec-jni; they are static and take no instance, so the native side
     * cannot tell trimmer instances apart.
     */
    public static native boolean createStreamingMediaPlayer(String filename);
    public static native void setPlayingStreamingMediaPlayer(boolean isPlaying);
    public static native int getFrameRate();
    public static native int getFrameCount();
    public static native int getChannels();
    public static native int getSampleRate();
    public static native void nativePause();
    public static native void nativeResume();
    public static native boolean nativeIsPlaying();
    public static native long nativeGetCurrentPosition();
    public static native long nativeGetDuration();
    public static native int nativeGetWidth();
    public static native int nativeGetHeight();
    public static native void nativeStop();
    public static native void nativeShutdown();
    public static native int getProgress();
    public static native void nativeSetAudioThreadAlive(boolean isAlive);
    public static native void nativeSetVideoThreadAlive(boolean isAlive);
    /**
     * Positions use the same unit as nativeGetDuration; callers pass flushBuffer true for
     * scrubbing, rewinds and stop, and false for the initial seek and for a seek on play.
     */
    public static native void nativeSeekTo(long position, boolean flushBuffer);
    public static native long getStartTime();
    /**
     * onSeekThumbs pushes thumb moves through setStartTime and setEndTime, and ReadyForPlay reads
     * getEndTime into mSeekEndTime.
     */
    public static native void setStartTime(long position);
    public static native long getEndTime();
    public static native void setEndTime(long position);
    public static native int nativeVideoWait();
    public static native int nativeVideoStopWait();
    public static native int nativeAudioWait(ByteBuffer buffer);
    public static native int nativeAudioStopWait();
}
