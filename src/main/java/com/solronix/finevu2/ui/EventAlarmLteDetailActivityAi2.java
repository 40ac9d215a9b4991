/*
 * Shows the detail screen for one event alarm and lets the user step to the previous or next event
 * held in EventAlarmLteActivityAi2.mAdapter. Each event start three independent background jobs:
 * an address lookup for the coordinates, an event-history query whose matching record drives the
 * impact strength and position views, and an image load. The image load reads front and back
 * pictures from local storage, or asks the server for a tar link, downloads it and extracts it.
 * Decoded bitmaps go into mEventAlarmDetailData and are redrawn once per second by a Timer, with
 * mnPageIdx as the 1-based page. Callbacks compare mUrl or the data object's identity with the
 * current event so that late answers for an earlier event do not fill the screen.
 */
package com.solronix.finevu2.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solronix.finevu2.R;
import com.solronix.finevu2.data.EventAlarmDetailData;
import com.solronix.finevu2.fineServer.RequestData;
import com.solronix.finevu2.network.HttpManager;
import com.solronix.finevu2.util.FileManager;
import com.solronix.finevu2.util.FineVuDialogFragment;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.TarUtils;
import com.solronix.finevu2.util.Util;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends BaseActivity, which supplies titleText, topBarLBtn, topBarRBtn, the progress and confirm
 * dialogs and closeDialog, since none of these are declared here.
 */
public class EventAlarmLteDetailActivityAi2 extends BaseActivity {

    private static final String TAG = "EventAlarmLteDetailActivityAi2";

    //권한
    private final static int RESULT_EXTERNAL_STORAGE = 100;

    /**
     * Front and back picture views. A click opens SlidingImageActivity with the matching path
     * list, but only when that list holds at least one path.
     */
    private ImageView mivFront, mivBack;
    /**
     * The views' original backgrounds, captured in onCreate so updateEvent can restore them after
     * updateImg swapped in the low-power background.
     */
    private Drawable mFrontBg, mBackBg;

    private TextView mtvAddr;
    private Button mbtnPrev, mbtnNext;
    private RelativeLayout mtvInfo;
    private Button mbtnInfoClose;

    /**
     * The handler and runnable together hide the info panel 10000 ms after the top-right button
     * shows it. Both close paths remove the pending runnable first.
     */
    private Handler mInfoHandler;
    private Runnable mInfoRunnable;

    /**
     * mUrl is the key sent to getImageUrl_fixed, and the callback compares it with the current
     * value to drop answers for an event the user has already left.
     */
    private String mUrl,mTime, mParkingAddress;
    /**
     * Event time in milliseconds. It sets the history window, gives the local file and folder
     * names, and must equal a payload "tim" in parseAiValue for the impact views to change.
     */
    private long mTm;
    private double mLat, mLon;

    /**
     * Position of the shown event in EventAlarmLteActivityAi2.mAdapter. showNextImage and
     * showPrevImg keep it within 0 to item count minus 1.
     */
    private int mIndex;
    private JSONArray mJsonArrData;
    /**
     * Set only by parseAiValue for strength 2, position 1 and reliability 10. It is read on each
     * updateImg and cleared in updateEvent.
     */
    private boolean mbLowPowerImpact;

    private Context mContext;

    private final int MAX_IMG_IDX = 3;

    /**
     * Absolute paths of the front and back images, filled by setImageArray in the same order as
     * the bitmaps. updateEvent replaces them with new lists, and onDestroy sets them to null.
     */
    private ArrayList<String> malFrontImg, malBackImg;
    private Timer mSlidingTimer;
    private TimerTask mSlidingTimerTask;
    /**
     * 1-based page shared by the front and back views. updateImg reads bitmap mnPageIdx - 1, so it
     * must never be 0 when a list is non-empty.
     */
    private int mnPageIdx = 1;
    private ImageView mivImpactBg, mivImpactStrength,
            mivImpact_fl, mivImpact_front, mivImpact_fr, mivImpact_left, mivImpact_right, mivImpact_rl, mivImpact_rear, mivImpact_rr;
    private TextView mtvImpactPosition, mtvImpactPositionUnit;
    

    /**
     * Holds the time, address and decoded bitmaps of the shown event. updateEvent replaces the
     * whole object, which is how downloadTar notices that the event changed while it ran.
     */
    private EventAlarmDetailData mEventAlarmDetailData = new EventAlarmDetailData();

    /**
     * Half-width of the history window in milliseconds. For mTm = 1,000,000 the query covers
     * 850,000 to 1,150,000, and getHistory sends 1,149,999 as the end.
     */
    private final int TIME_MARGIN = 150000;
    /**
     * Counts empty answers from getImageJsonLink; it is incremented, compared with MAX_RETRY
     * and set back to 0 in updateEvent for each new event.
     */
    private int miRetryCnt;
    /**
     * Bound for miRetryCnt. Empty answers 1 to 9 each trigger another request after 2000 ms, and
     * the 10th empty answer stops the retries and closes the progress dialog.
     */
    private final int MAX_RETRY = 10;

    /**
     * checkStoragePermission appends the storage permissions to the first list on each call, and
     * appends the ones not granted to the second list, which is what gets requested.
     */
    private ArrayList<String> permissions = new ArrayList<>();
    private ArrayList<String> permissionsToRequest = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or every view lookup returns null.
        setContentView(R.layout.activity_event_alarm_history_detail_ai2);
        mContext = this;

        // A first task is created here. startImageSliding cancels any previous timer and task and
        // schedules a new task on a new Timer, and stopTimer cancels them and clears the fields.
        mSlidingTimer = new Timer();
        mSlidingTimerTask = new TimerTask() {
            @Override
            public void run() {
                slideImage();
            }
        };

        malFrontImg = new ArrayList<>();
        malBackImg = new ArrayList<>();

        mivImpactStrength = findViewById(R.id.iv_impact_level);
        mtvImpactPosition = findViewById(R.id.tv_impact_pos);
        mtvImpactPositionUnit = findViewById(R.id.tv_impact_pos_unit);

        // This title text is overwritten further down by the event time. Only the 16 sp text size
        // set here stays in effect.
        titleText.setText(R.string.event_notice_title);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mtvAddr = findViewById(R.id.tvAddr);

        mivFront = findViewById(R.id.ivFront);
        mFrontBg = mivFront.getBackground();
        // The listeners read malFrontImg and malBackImg at click time, so they always open the
        // lists of the event currently shown, even after prev/next replaced them.
        mivFront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(malFrontImg.size() > 0) {
                    Intent intent = new Intent(EventAlarmLteDetailActivityAi2.this, SlidingImageActivity.class);
                    intent.putStringArrayListExtra("path", malFrontImg);
                    startActivity(intent);
                }
            }
        });

        mivBack = findViewById(R.id.ivBack);
        mBackBg = mivBack.getBackground();
        mivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(malBackImg.size() > 0) {
                    Intent intent = new Intent(EventAlarmLteDetailActivityAi2.this, SlidingImageActivity.class);
                    intent.putStringArrayListExtra("path", malBackImg);
                    startActivity(intent);
                }
            }
        });

        mbtnPrev = findViewById(R.id.btnPrevImg);
        mbtnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrevImg();
            }
        });

        mbtnNext = findViewById(R.id.btnNextImg);
        mbtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextImage();
            }
        });

        // The top-left bar button closes the screen. onDestroy then stops the slide timer.
        topBarLBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mtvInfo = findViewById(R.id.layout_info);
        mbtnInfoClose = findViewById(R.id.btn_info_close);
        mbtnInfoClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the pending runnable first keeps an earlier auto-hide from firing after
                // the panel is opened again.
                mInfoHandler.removeCallbacks(mInfoRunnable);
                mtvInfo.setVisibility(View.GONE);
            }
        });

        topBarRBtn.setVisibility(View.VISIBLE);
        topBarRBtn.setBackgroundResource(R.drawable.btn_info);
        topBarRBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each show cancels the old timeout and posts a new one, so the panel always gets
                // the full 10000 ms. A second press hides it at once.
                mInfoHandler.removeCallbacks(mInfoRunnable);
                if (mtvInfo.getVisibility() == View.GONE) {
                    mtvInfo.setVisibility(View.VISIBLE);
                    mInfoHandler.postDelayed(mInfoRunnable, 10000);
                } else {
                    mtvInfo.setVisibility(View.GONE);
                }
            }
        });

        // The handler is created after the click listeners that use it. That order works only
        // because clicks can arrive after onCreate has returned.
        mInfoHandler = new Handler();
        mInfoRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The handler was created on the main thread, so this runnable already runs
                    // there and runOnUiThread executes the inner block immediately.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mtvInfo != null) {
                                Logger.d(TAG, "# mInfoRunnable - mtvInfo gone");
                                mtvInfo.setVisibility(View.GONE);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Missing extras fall back to 0 for tm, lat, lon and index, and to null for time and url.
        // A 0 tm gives a history window around the epoch.
        mTime = getIntent().getStringExtra("time");
        mTm = getIntent().getLongExtra("tm", 0);
        mUrl = getIntent().getStringExtra("url");
        mLat = getIntent().getDoubleExtra("lat", 0);
        mLon = getIntent().getDoubleExtra("lon", 0);
        mIndex = getIntent().getIntExtra("index", 0);

        Logger.d(TAG, "# mTime : " + mTime);
        Logger.d(TAG, "# mTm : " + mTm);
        Logger.d(TAG, "# mUrl : " + mUrl);
        Logger.d(TAG, "# mLat : " + mLat);
        Logger.d(TAG, "# mLon : " + mLon);
        Logger.d(TAG, "# mIndex : " + mIndex);

        mEventAlarmDetailData.setTime(mTime);

        // The address, history and image requests below run independently, and each fills its own
        // views whenever its answer arrives.
        getAddressKakao();

        titleText.setText(mEventAlarmDetailData.getTime());
        getHistory(mTm - TIME_MARGIN, mTm + TIME_MARGIN);

        setImpactImage();

        // The next button is shown only when the list screen's adapter exists and the index is not
        // the last one. The previous button is shown for any index above 0.
        if (EventAlarmLteActivityAi2.mAdapter != null) {
            if (mIndex < EventAlarmLteActivityAi2.mAdapter.getItemCount() - 1) {
                mbtnNext.setVisibility(View.VISIBLE);
            }
        }

        if (mIndex > 0) {
            mbtnPrev.setVisibility(View.VISIBLE);
        }


        // These impact views are used only by parseAiValue, which runs later on the UI thread once
        // the history answer arrives.
        mivImpactBg = findViewById(R.id.ivImpactTypeBg);
        mivImpact_fl = findViewById(R.id.iv_car_fl);
        mivImpact_front = findViewById(R.id.iv_car_front);
        mivImpact_fr = findViewById(R.id.iv_car_fr);
        mivImpact_left = findViewById(R.id.iv_car_left);
        mivImpact_right = findViewById(R.id.iv_car_right);
        mivImpact_rl = findViewById(R.id.iv_car_rl);
        mivImpact_rear = findViewById(R.id.iv_car_rear);
        mivImpact_rr = findViewById(R.id.iv_car_rr);
    }


    /**
     * Picks local images when they exist, otherwise the server path. Without storage permission,
     * updateImg only draws placeholders, because the bitmap lists are still empty.
     */
    private void setImpactImage() {
        if (checkStoragePermission()) {
            // Both names come from the same time stamp. For a time of 13:05:09, the folder ends in
            // "-13h05m09s" and the file ends in "-13h05m09s_F.jpg", so only the front picture's
            // presence is tested.
            String imgFileName = getImageFileNameFromMiliSec(mTm);
            String imgFolderName = getFolderNameFromMiliSec(mTm);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Android Q and later, the front image is looked up by file name through
                // FileManager. A null result means it is not stored on the device.
                String pathToDecompress = FileManager.getRealPathFromURI(mContext, imgFileName);

                if (pathToDecompress != null) {
                    Logger.d(TAG, "# pathToDecompress : " + pathToDecompress);
                    // Cuts the file name off the path, for example "/a/b/x_F.jpg" gives "/a/b", so
                    // that every image in that folder gets listed.
                    String imgFolder = pathToDecompress.substring(0, pathToDecompress.lastIndexOf("/"));
                    Logger.d(TAG, "# imgFolder : " + imgFolder);
                    List<String> listFiles = FileManager.getFileNames(imgFolder);

                    // The lists must be filled before updateImg draws page 1, and before the timer
                    // starts stepping through their sizes.
                    setImageArray(pathToDecompress, listFiles);
                    updateImg();
                    startImageSliding();
                } else {
                    Logger.d(TAG, "# Can't Find Local File");
                    // 못찾은 경우 서버에서 다시 받기
                    showProgressDlg("이미지를 불러오고 있습니다.", true);
                    getImageJsonLink(mUrl);
                }
            } else {

                if (FileManager.hasLocalFile(mContext, imgFolderName)) {
                    // 이미 한번 다운로드 한 파일이면 로컬에 저장 되어있음.
                    List<String> listFiles = FileManager.getFileNames(imgFolderName);

                    setImageArray(imgFolderName, listFiles);
                    updateImg();
                    startImageSliding();
                } else {
                    Logger.d(TAG, "# Can't Find Local File");
                    // 못찾은 경우 서버에서 다시 받기
                    showProgressDlg("이미지를 불러오고 있습니다.", true);
                    getImageJsonLink(mUrl);
                }
            }
        } else {
            updateImg();
        }
    }

    /**
     * Runs on the Timer thread every second. It advances the page until it has reached the size of
     * both lists, then wraps to 1. With 3 front and 2 back images, the pages go 1, 2, 3, 1, and on
     * page 3 the back view shows no_image.
     */
    private void slideImage() {
        boolean bStopSlide = false;
        try {
            if (mnPageIdx >= malFrontImg.size() && mnPageIdx >= malBackImg.size()) {
                mnPageIdx = 1;
            } else this.mnPageIdx++;

            // Any exception here, for example the lists being null after onDestroy, cancels the
            // timer instead of letting the next tick fail again.
            updateImg();
        } catch (Exception e) {
            e.printStackTrace();
            bStopSlide = true;
        }

        if (bStopSlide) stopTimer();
    }

    /**
     * Moves to the next event in the list screen's adapter. A null adapter throws inside the try
     * and is only logged.
     */
    private void showNextImage() {
        try {
            if (mIndex >= EventAlarmLteActivityAi2.mAdapter.getItemCount() - 1) return;
            mIndex++;
            // With 5 items, stepping from index 3 to 4 reaches the last item and hides the next
            // button.
            if (mIndex == EventAlarmLteActivityAi2.mAdapter.getItemCount() - 1) {
                mbtnNext.setVisibility(View.INVISIBLE);
            }
            if (mIndex > 0) {
                mbtnPrev.setVisibility(View.VISIBLE);
            }
            updateEvent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of showNextImage. Reaching index 0 hides the previous button, and any index below the
     * last item shows the next button again.
     */
    private void showPrevImg() {
        try {
            if (mIndex <= 0) return;
            mIndex--;
            if (mIndex == 0) {
                mbtnPrev.setVisibility(View.INVISIBLE);
            }
            if (mIndex < EventAlarmLteActivityAi2.mAdapter.getItemCount() - 1) {
                mbtnNext.setVisibility(View.VISIBLE);
            }
            updateEvent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets all per-event state before loading the event at mIndex. The reset must come first so
     * that late callbacks for the earlier event find new lists, a new mUrl and a new data object.
     * The same three requests as in onCreate then start again.
     */
    private void updateEvent() {
        malFrontImg = new ArrayList<>();
        malBackImg = new ArrayList<>();
        mivFront.setImageResource(R.drawable.no_image);
        mivBack.setImageResource(R.drawable.no_image);
        mbLowPowerImpact = false;
        mivFront.setBackground(mFrontBg);
        mivBack.setBackground(mBackBg);
        // Each event gets its own MAX_RETRY budget of empty answers.
        miRetryCnt = 0;
        mTime = EventAlarmLteActivityAi2.mAdapter.getItem(mIndex).getTime();
        mTm = EventAlarmLteActivityAi2.mAdapter.getItem(mIndex).getTm();
        mLat = EventAlarmLteActivityAi2.mAdapter.getItem(mIndex).getLat();
        mLon = EventAlarmLteActivityAi2.mAdapter.getItem(mIndex).getLon();
        mUrl = EventAlarmLteActivityAi2.mAdapter.getItem(mIndex).getUrl();
        // A new object, not a cleared one, so that downloadTar's identity check sees the change
        // and earlier bitmaps are not mixed into this event.
        mEventAlarmDetailData = new EventAlarmDetailData();
        mEventAlarmDetailData.setTime(mTime);
        getAddressKakao();
        titleText.setText(mEventAlarmDetailData.getTime());
        getHistory(mTm - TIME_MARGIN, mTm + TIME_MARGIN);

        setImpactImage();
    }


    /**
     * Looks up an address for mLon/mLat on a worker thread and shows it in mtvAddr. Any failure
     * shows "-", including an empty "documents" array, a body that is not JSON, or an error body
     * without "documents".
     */
    private void getAddressKakao() {
        new Thread() {
            public void run() {
                // The Authorization header is a fixed prefix plus the key from string resources.
                final String KAKAO_API_KEY = "KakaoAK " + getString(R.string.kakao_rest_api_key);
                HttpURLConnection conn = null;
                try {
                    StringBuilder urlBuilder = new StringBuilder(HttpManager.KAKAO_API_URL + "/v2/local/geo/coord2address.json?x=" + mLon + "&y=" + mLat + "&input_coord=WGS84");

                    URL url = new URL(urlBuilder.toString());
                    // The connection is wrapped by the Firebase performance library, and a plain
                    // HttpURLConnection is expected back.
                    conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("X-Requested-With", "curl");
                    conn.setRequestProperty("Authorization", KAKAO_API_KEY);

                    BufferedReader rd;
                    // For a status other than 200, the error body is read instead, so the parse
                    // that follows normally fails and lands in the catch.
                    if (conn.getResponseCode() == 200) {
                        rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    } else {
                        rd = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    }
                    StringBuffer sb = new StringBuffer();
                    String result;
                    while ((result = rd.readLine()) != null) {
                        sb.append(result);
                    }
                    rd.close();

                    JsonObject obj = (JsonObject) new JsonParser().parse(sb.toString());
                    JsonArray arr = (JsonArray) obj.get("documents");
                    // Only the first document is used.
                    JsonObject jso = (JsonObject) arr.get(0);

                    JsonObject joRoadAddress = null, joAddress = null;
                    // A road address is preferred over the lot address. A missing or JSON-null
                    // field counts as absent, and "-" is used when both are absent.
                    if (jso.has("road_address") && !jso.get("road_address").isJsonNull()) {
                        joRoadAddress = (JsonObject) jso.get("road_address");
                    }

                    if (jso.has("address") && !jso.get("address").isJsonNull()) {
                        joAddress = (JsonObject) jso.get("address");
                    }

                    if (joRoadAddress != null) {
                        // toString on a JsonElement returns JSON text with its quotes, so "\"X
                        // Road 1\"" is stored here, and the quotes are stripped on the UI thread
                        // below.
                        mParkingAddress = joRoadAddress.get("address_name").toString();
                    } else if (joAddress != null) {
                        mParkingAddress = joAddress.get("address_name").toString();
                    } else {
                        mParkingAddress = "-";
                    }

                    // The views and the data object are touched only on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mEventAlarmDetailData.setAddr(mParkingAddress.replace("\"", ""));
                            mtvAddr.setText(mEventAlarmDetailData.getAddr());
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mEventAlarmDetailData.setAddr("-");
                            mtvAddr.setText(mEventAlarmDetailData.getAddr());
                        }
                    });
                } finally {
                    // Runs on success and on failure, so the connection is released either way.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }.start();
    }

    /**
     * @brief      파일을 분석 하여 이미지 화면에 띄우기
     */
    private void updateImg() {
        // Can be called from the Timer thread and from network callbacks, so all drawing is posted
        // to the UI thread. The front and back views are handled independently: an empty list or a
        // page past the list's end shows no_image, and a null bitmap leaves the previous picture
        // in place.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mEventAlarmDetailData.getFrontImg().size() == 0) {
                        mivFront.setImageResource(R.drawable.no_image);
                    } else {
                        // With 2 back images and mnPageIdx 3, the back view falls to no_image
                        // while the front view can still show its third picture.
                        if (mnPageIdx <= mEventAlarmDetailData.getFrontImg().size()) {
                            Bitmap bmFly = mEventAlarmDetailData.getFrontImg().get(mnPageIdx - 1);
                            if (bmFly != null) {
                                mivFront.setImageBitmap(getRoundedCornerBitmap(bmFly, 30));
                            }
                        } else {
                            mivFront.setImageResource(R.drawable.no_image);
                        }
                    }

                    if (mEventAlarmDetailData.getBackImg().size() == 0) {
                        mivBack.setImageResource(R.drawable.no_image);
                    } else {
                        if (mnPageIdx <= mEventAlarmDetailData.getBackImg().size()) {
                            Bitmap bmFly = mEventAlarmDetailData.getBackImg().get(mnPageIdx - 1);
                            if (bmFly != null) {
                                mivBack.setImageBitmap(getRoundedCornerBitmap(bmFly, 30));
                            }
                        } else {
                            mivBack.setImageResource(R.drawable.no_image);
                        }
                    }

                    // Uses the flag as it is at draw time, so a flag set by parseAiValue after the
                    // first draw appears on the next timer tick.
                    if (mbLowPowerImpact) {
                        mivFront.setBackgroundResource(R.drawable.img_photo_low);
                        mivBack.setBackgroundResource(R.drawable.img_photo_low);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Every redraw closes the progress dialog, including the timer's redraws and
                    // the redraws after errors.
                    dismissProgressDlg();
                }
            }
        });
    }

    /**
     * Returns a new ARGB_8888 copy with corners of radius pixels on both axes. An opaque rounded
     * rectangle is painted first, and SRC_IN then draws the bitmap only where that mask has alpha,
     * which leaves the corners transparent. The source bitmap is not changed.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;

        paint.setAntiAlias(true);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }


    /**
     * Downloads the tar at fileUrl, saves it as saveFileName, extracts it and loads the images
     * into the current event. Only the request is started on this thread; the work happens in the
     * callback. data captures the event's object now, so the callback can tell whether prev/next
     * replaced it.
     */
    private void downloadTar(final String path, final String saveFileName, final String fileUrl) {
        final EventAlarmDetailData data = mEventAlarmDetailData;
        new Thread() {
            public void run() {
                try {
                    Logger.d(TAG, "Downloading : " + fileUrl);

                    RequestData.getInstance().getImage(fileUrl, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Logger.d(TAG, "Download fail : " + fileUrl);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            try {
                                int read = 0;
                                byte[] bytes = new byte[1024];
                                // The whole body is buffered in memory before saveTar writes it,
                                // so memory use grows with the tar size.
                                InputStream is = response.body().byteStream();
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                while ((read = is.read(bytes)) > -1) {
                                    baos.write(bytes, 0, read);
                                }
                                baos.flush();

                                InputStream fis = new ByteArrayInputStream(baos.toByteArray());

                                FileManager fm = new FileManager(getApplicationContext());
                                String finalPath = fm.saveTar(FileManager.PARKING_IMPACT_IMG_PATH, saveFileName, fis);

                                Logger.d(TAG, "# [downloadTar] Download success - " + finalPath);

                                ArrayList<String> arrFileNames = new ArrayList<>();

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    // Extracts into a folder beside the saved tar, named after
                                    // path's last segment. For example, finalPath "/x/y/fi_1.tar"
                                    // and path "p/q/D" give "/x/y/D".
                                    String extractDirPath = finalPath.substring(0, finalPath.lastIndexOf("/") + 1) + path.substring(path.lastIndexOf("/") + 1);
                                    Logger.d(TAG, "# [downloadTar] Extract to : " + extractDirPath);
                                    File extractDir = new File(extractDirPath);
                                    // On Q and later, each extracted file is moved to
                                    // "ParkingImpact/<folder>" and the temporary folder is
                                    // deleted. The returned name list is kept, because
                                    // setImageArray later resolves images by name.
                                    arrFileNames = TarUtils.decompress(finalPath, extractDir);

                                    if (arrFileNames != null) {

                                        String destPath = "ParkingImpact/" + path.substring(path.lastIndexOf("/") + 1);

                                        for (int i = 0; i < arrFileNames.size(); i++) {
                                            fm.moveFileToPictuesFolder(destPath, extractDirPath + "/" + arrFileNames.get(i));
                                        }

                                        Util.deleteDirectory(extractDirPath);
                                    }
                                } else {
                                    // Below Q, the tar is extracted straight into the target
                                    // folder, and the folder is listed again afterwards to find
                                    // the images.
                                    File extractDir = new File(path);
                                    TarUtils.decompress(finalPath, extractDir);

                                    Logger.d(TAG, "Decompress success - " + path);
                                }

                                // The tar itself is deleted once it has been extracted.
                                fm.deleteFile(new File(finalPath));

                                Logger.d(TAG, finalPath + " deleted");

                                // On an event change the files stay saved but are not loaded. The
                                // updateImg calls then redraw the current event.
                                if (data != mEventAlarmDetailData) {
                                    Logger.d(TAG, "# [downloadTar] event changed - " + path);
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    if (arrFileNames != null) {
                                        setImageArray(path, arrFileNames);
                                    }
                                } else {
                                    List<String> listFiles = FileManager.getFileNames(path);
                                    setImageArray(path, listFiles);
                                }

                                updateImg();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // The finally block redraws and closes the progress dialog even
                                // when saving or extracting threw. The success path has already
                                // redrawn once.
                                updateImg();
                                dismissProgressDlg();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Asks the server where the image tar for fileName lives, then either downloads it or loads a
     * copy already on the device. An empty answer is retried on the callback thread after a 2000
     * ms sleep, up to MAX_RETRY. A "removed" entry shows the expired popup instead.
     */
    private void getImageJsonLink(final String fileName) {
        new Thread() {
            public void run() {
                Logger.d(TAG, "getImageUrl : " + fileName);
                RequestData.getInstance().getImageUrl_fixed(fileName, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        dismissProgressDlg();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, getString(R.string.lte_state_loading_fail), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A missing body ends the callback with no change to the screen.
                        if (response.body() == null) return;

                        String result = response.body().string();
                        // The body is consumed before this check, and an answer for an event the
                        // user has left is then dropped.
                        if (!TextUtils.equals(fileName, mUrl)) return;

                        try {
                            JSONArray arr = new JSONArray(result);

                            if (arr.length() == 0) {
                                Logger.e(TAG, "# getImageJsonLink arr size is zero");
                                miRetryCnt++;
                                if (miRetryCnt < MAX_RETRY) {
                                    Thread.sleep(2000);
                                    // The retry is dropped when prev/next changed the event in
                                    // the meantime.
                                    if (TextUtils.equals(fileName, mUrl)) {
                                        getImageJsonLink(mUrl);
                                    }
                                    return;
                                } else {
                                    dismissProgressDlg();
                                }
                            } else {
                                // Only the first entry is used. A missing "link" or "name" throws
                                // into the catch, which closes the dialog.
                                JSONObject obj = arr.getJSONObject(0);
                                final String link = obj.getString("link");
                                obj.getString("type");
                                final String name = obj.getString("name");

                                // "removed" is compared as text, ignoring case, so both the string
                                // "true" and the JSON boolean true match.
                                if (obj.has("removed") && obj.getString("removed").equalsIgnoreCase("true")) {
                                    updateImg();
                                    showExpiredWarnPopup();
                                    return;
                                } else {
                                    final String url = RequestData.URL_BASE + link;
                                    // Turns the tar name into milliseconds: "fi_123.tar" becomes
                                    // "fi_123000", then "123000", which parses to 123000. This
                                    // assumes the name carries seconds.
                                    String tmp = name.replace(".tar", "000");
                                    tmp = tmp.replace("fi_", "");
                                    long newTm = Long.parseLong(tmp);
                                    String fileName = getImageFileNameFromMiliSec(newTm);
                                    String path = getFolderNameFromMiliSec(newTm);
                                    Logger.d(TAG, "# hasLocalFile : " + (path + "/" + fileName));
                                    // Tests for the front file under the folder made from the same
                                    // time. If it is missing, the download path is taken;
                                    // otherwise the existing folder is listed and drawn.
                                    if (!FileManager.hasLocalFile(mContext, path + "/" + fileName)) {
                                        downloadTar(path, name, url);
                                    } else {
                                        Logger.d(TAG, fileName + " is exist");
                                        List<String> listFiles = FileManager.getFileNames(path);
                                        setImageArray(path, listFiles);
                                        updateImg();
                                    }
                                }
                            }

                            // Also starts the timer when the download is still running. The views
                            // show no_image each second until setImageArray fills the lists.
                            startImageSliding();

                        } catch (Exception e) {
                            e.printStackTrace();
                            dismissProgressDlg();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * @param startTm
     * @param endTm
     * @brief      지정된 시간의 이벤트 정보 가져오기
     * @details api를 통해 받은 정보로 이벤트 설정
     */
    private void getHistory(final long startTm, final long endTm) {
        // Loads all history records between startTm and endTm - 1, keeps the "data" array and
        // hands it to parseAiValue on the UI thread. The loading broadcasts bracket the request on
        // both success and failure.
        Logger.d(TAG, "# getHistory : " + startTm + " ~ " + endTm);
        Util.sendLoaclBroadcast(mContext, "BR_SHOW_LOADING");

        new Thread() {
            @Override
            public void run() {
                RequestData.getInstance().getEventHistory(startTm, endTm - 1, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Util.sendLoaclBroadcast(mContext, "BR_HIDE_LOADING");
                        // Checked after the broadcast, so the hide broadcast is sent in any case.
                        if (mContext == null) return;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Toast.makeText(mContext, getString(R.string.lte_state_loading_fail), Toast.LENGTH_SHORT).show();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Util.sendLoaclBroadcast(mContext, "BR_HIDE_LOADING");

                        if (response.body() == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, getString(R.string.lte_state_loading_fail), Toast.LENGTH_SHORT).show();
                                }
                            });

                            return;
                        }

                        // Line breaks are removed from the body before it is parsed as JSON.
                        final String body = response.body().string().replaceAll("(?:\\n|\\r)", "");

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject obj = new JSONObject(body);
                                    JSONArray arr = obj.getJSONArray("data");

                                    // Stored before parsing, so the array stays available even if
                                    // parseAiValue finds no match.
                                    mJsonArrData = arr;

                                    Logger.d(TAG, "# Body:" + body);
                                    parseAiValue(mJsonArrData);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(mContext, getString(R.string.lte_state_loading_fail), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        }.start();
    }


    /**
     * First puts every impact view in its neutral state, then searches arr for a record with "ty"
     * 112 whose payload "tim" equals mTm. The last such match supplies ldws and fcws. "payload" is
     * read before the "ty" filter, so an entry with "ty" but no "payload" throws and ends the
     * whole parse in the catch, with the neutral state kept.
     */
    private void parseAiValue(JSONArray arr) {
        try {
            mivImpactBg.setBackgroundResource(R.drawable.img_alarm_car_1);
            mivImpactStrength.setBackgroundResource(R.drawable.img_event_02);
            mtvImpactPosition.setText(R.string.event_pos_none);
            mtvImpactPosition.setTextColor(Color.parseColor("#909397"));
            mtvImpactPositionUnit.setVisibility(View.GONE);
            mtvImpactPositionUnit.setTextColor(Color.parseColor("#909397"));

            mivImpact_fl.setVisibility(View.GONE);
            mivImpact_front.setVisibility(View.GONE);
            mivImpact_fr.setVisibility(View.GONE);
            mivImpact_left.setVisibility(View.GONE);
            mivImpact_right.setVisibility(View.GONE);
            mivImpact_rl.setVisibility(View.GONE);
            mivImpact_rear.setVisibility(View.GONE);
            mivImpact_rr.setVisibility(View.GONE);

            mtvImpactPositionUnit.setVisibility(View.GONE);

            // A null or empty array leaves the neutral state.
            if (arr == null || arr.length() == 0) {
                return;
            }

            Logger.d(TAG, "# Array length : " + arr.length());

            int nLdws = 0;
            int nFcws = 0;

            for (int i = 0; i < arr.length(); i++) {
                if (!arr.getJSONObject(i).has("ty")) continue;
                int ty = arr.getJSONObject(i).getInt("ty");
                JSONObject payload = arr.getJSONObject(i).getJSONObject("payload");
                Logger.d(TAG, "# ty : " + ty);
                if (ty != 112) continue;

                long tim = payload.getLong("tim");
                Logger.d(TAG, "# mTm : " + mTm + ", tim : " + tim);

                if (mTm != tim) continue;
                nLdws = payload.getInt("ldws");
                nFcws = payload.getInt("fcws");
                Logger.d(TAG, "# ldws : " + nLdws + ", fcws : " + nFcws);
            }

            // Takes single bytes out of the two fields. For ldws 0x00020000 and fcws 0x05190000:
            // strength = 2, position = 5, reliability = 0x19 = 25. A non-positive ldws, including
            // "no match", leaves the neutral state.
            if(nLdws > 0) {
                int nImpactStrength = (nLdws >> 16) & 0xff;
                int nImpactPos = (nFcws >> 24) & 0xff;
                int nImpactReliability = (nFcws >> 16) & 0xff;

                Logger.d(TAG, "# AI Impact : ImpactStrength = " + nImpactStrength + ", Position : " + nImpactPos + ", Reliability = " + nImpactReliability);

                // Strengths 1 to 3 choose the level image, the car background and the text colour.
                // Any other value keeps the neutral grey state.
                switch (nImpactStrength) {
                    case 1:
                        mivImpactStrength.setBackgroundResource(R.drawable.img_event_01);
                        mivImpactBg.setBackgroundResource(R.drawable.img_alarm_car_3_1);
                        mtvImpactPosition.setTextColor(Color.parseColor("#f6d000"));
                        mtvImpactPositionUnit.setTextColor(Color.parseColor("#f6d000"));
                        break;
                    case 2:
                        mivImpactStrength.setBackgroundResource(R.drawable.img_event_02);
                        mivImpactBg.setBackgroundResource(R.drawable.img_alarm_car_3_2);
                        mtvImpactPosition.setTextColor(Color.parseColor("#fd9715"));
                        mtvImpactPositionUnit.setTextColor(Color.parseColor("#fd9715"));

                        // This strength, position and reliability combination sets the low-power
                        // flag, which updateImg uses on its next draw to change the picture
                        // backgrounds.
                        if (nImpactPos == 1 && nImpactReliability == 10) {
                            Logger.d(TAG, "# Low power mode impact");
                            mbLowPowerImpact = true;
                            dismissProgressDlg();
                        }

                        break;
                    case 3:
                        mivImpactStrength.setBackgroundResource(R.drawable.img_event_03);
                        mivImpactBg.setBackgroundResource(R.drawable.img_alarm_car_3_3);
                        mtvImpactPosition.setTextColor(Color.parseColor("#ea2e4d"));
                        mtvImpactPositionUnit.setTextColor(Color.parseColor("#ea2e4d"));
                        break;
                }

                // Above 20, the car background is replaced and one directional overlay is shown.
                // Positions 1 to 3 are front (L, centre, R), 4 is right, 5 to 7 are rear (R,
                // centre, L) and 8 is left. An unknown position keeps the "none" text with no
                // overlay. Any strength other than 1 or 2 picks the level-3 overlay.
                if (nImpactReliability > 20) {
                    mivImpactBg.setBackgroundResource(R.drawable.img_alarm_car_2);

                    switch (nImpactPos) {
                        case 1:
                            if (nImpactStrength == 1) mivImpact_fl.setBackgroundResource(R.drawable.img_alarm_01_fl);
                            else if (nImpactStrength == 2) mivImpact_fl.setBackgroundResource(R.drawable.img_alarm_02_fl);
                            else mivImpact_fl.setBackgroundResource(R.drawable.img_alarm_03_fl);
                            mtvImpactPosition.setText(R.string.event_pos_front);
                            mtvImpactPositionUnit.setVisibility(View.VISIBLE);
                            mtvImpactPositionUnit.setText("(L)");
                            mivImpact_fl.setVisibility(View.VISIBLE);

                            break;
                        case 2:
                            if (nImpactStrength == 1) mivImpact_front.setBackgroundResource(R.drawable.img_alarm_01_front);
                            else if (nImpactStrength == 2) mivImpact_front.setBackgroundResource(R.drawable.img_alarm_02_front);
                            else mivImpact_front.setBackgroundResource(R.drawable.img_alarm_03_front);
                            mtvImpactPosition.setText(R.string.event_pos_front);
                            mivImpact_front.setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            if (nImpactStrength == 1) mivImpact_fr.setBackgroundResource(R.drawable.img_alarm_01_fr);
                            else if (nImpactStrength == 2) mivImpact_fr.setBackgroundResource(R.drawable.img_alarm_02_fr);
                            else mivImpact_fr.setBackgroundResource(R.drawable.img_alarm_03_fr);
                            mtvImpactPosition.setText(R.string.event_pos_front);
                            mtvImpactPositionUnit.setVisibility(View.VISIBLE);
                            mtvImpactPositionUnit.setText("(R)");
                            mivImpact_fr.setVisibility(View.VISIBLE);
                            break;
                        case 4:
                            if (nImpactStrength == 1) mivImpact_right.setBackgroundResource(R.drawable.img_alarm_01_right);
                            else if (nImpactStrength == 2)  mivImpact_right.setBackgroundResource(R.drawable.img_alarm_02_right);
                            else mivImpact_right.setBackgroundResource(R.drawable.img_alarm_03_right);
                            mtvImpactPosition.setText(R.string.event_pos_right);
                            mtvImpactPositionUnit.setVisibility(View.VISIBLE);
                            mtvImpactPositionUnit.setText("(쪽)");
                            mivImpact_right.setVisibility(View.VISIBLE);
                            break;
                        case 5:
                            if (nImpactStrength == 1) mivImpact_rr.setBackgroundResource(R.drawable.img_alarm_01_rr);
                            else if (nImpactStrength == 2) mivImpact_rr.setBackgroundResource(R.drawable.img_alarm_02_rr);
                            else mivImpact_rr.setBackgroundResource(R.drawable.img_alarm_03_rr);
                            mtvImpactPosition.setText(R.string.event_pos_rear);
                            mtvImpactPositionUnit.setVisibility(View.VISIBLE);
                            mtvImpactPositionUnit.setText("(R)");
                            mivImpact_rr.setVisibility(View.VISIBLE);
                            break;
                        case 6:
                            if (nImpactStrength == 1) mivImpact_rear.setBackgroundResource(R.drawable.img_alarm_01_rear);
                            else if (nImpactStrength == 2) mivImpact_rear.setBackgroundResource(R.drawable.img_alarm_02_rear);
                            else mivImpact_rear.setBackgroundResource(R.drawable.img_alarm_03_rear);
                            mtvImpactPosition.setText(R.string.event_pos_rear);
                            mivImpact_rear.setVisibility(View.VISIBLE);
                            break;
                        case 7:
                            if (nImpactStrength == 1) mivImpact_rl.setBackgroundResource(R.drawable.img_alarm_01_rl);
                            else if (nImpactStrength == 2) mivImpact_rl.setBackgroundResource(R.drawable.img_alarm_02_rl);
                            else mivImpact_rl.setBackgroundResource(R.drawable.img_alarm_03_rl);
                            mtvImpactPosition.setText(R.string.event_pos_rear);
                            mtvImpactPositionUnit.setVisibility(View.VISIBLE);
                            mtvImpactPositionUnit.setText("(L)");
                            mivImpact_rl.setVisibility(View.VISIBLE);
                            break;
                        case 8:
                            if (nImpactStrength == 1) mivImpact_left.setBackgroundResource(R.drawable.img_alarm_01_left);
                            else if(nImpactStrength == 2) mivImpact_left.setBackgroundResource(R.drawable.img_alarm_02_left);
                            else mivImpact_left.setBackgroundResource(R.drawable.img_alarm_03_left);
                            mtvImpactPosition.setText(R.string.event_pos_left);
                            mtvImpactPositionUnit.setVisibility(View.VISIBLE);
                            mtvImpactPositionUnit.setText("(쪽)");
                            mivImpact_left.setVisibility(View.VISIBLE);
                            break;
                    }
                } else {
                    // Reliability of 20 or less shows no position. Strengths 1 and 2 have their
                    // own car backgrounds, and every other value, 0 included, gets the level-3
                    // background.
                    if (nImpactStrength == 1) mivImpactBg.setBackgroundResource(R.drawable.img_alarm_car_3_1);
                    else if (nImpactStrength == 2) mivImpactBg.setBackgroundResource(R.drawable.img_alarm_car_3_2);
                    else mivImpactBg.setBackgroundResource(R.drawable.img_alarm_car_3_3);
                }
            } else {
                // Reached when no record matched, or when the matching record had a non-positive
                // ldws.
                Logger.e(TAG, "# 인지 이벤트 조회 결과 없음");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * A one-button notice that the event's images are no longer on the server. Either button only
     * closes the dialog.
     */
    private void showExpiredWarnPopup() {
        showConfirmDialog(R.string.noti_fi_expired, 0, new FineVuDialogFragment.OnDialogButtonClick() {
            @Override
            public void firstBtnClick(String TAG) {
                closeDialog();
            }

            @Override
            public void secondBtnClick(String TAG) {
                closeDialog();
            }
        }, 0, R.string.btn_ok, 0, 0, "");
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the old timer and task are stopped and
     * replaced each time. That also keeps only one slide task running. The first tick comes after
     * 1000 ms and then every 1000 ms. The lists are null only after onDestroy, and then the timer
     * is only stopped.
     */
    private void startImageSliding() {
        if (malFrontImg != null) {
            stopTimer();
            mSlidingTimer = new Timer();
            mSlidingTimerTask = new TimerTask() {
                @Override
                public void run() {
                    slideImage();
                }
            };
            mSlidingTimer.schedule(mSlidingTimerTask, 1000, 1000);
        } else {
            stopTimer();
        }
    }

    /**
     * Appends one decoded bitmap and one path per file name; it does not clear the lists, so
     * updateEvent must do that before each event. A name containing "_F" is a front image and any
     * other name is a back image. A failed decode still adds a null bitmap, which updateImg skips.
     */
    private void setImageArray(String path, List<String> listFiles) {
        for (int i = 0; i < listFiles.size(); i++) {
            String absPath = path + "/" + listFiles.get(i);
            Bitmap bImage = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Q and later, the image is found by file name alone through FileManager, and
                // path only builds the list entry.
                Uri fileUri = FileManager.getImagesUri(getApplicationContext(), listFiles.get(i));
                InputStream in = null;
                try {
                    in = getContentResolver().openInputStream(fileUri);
                    bImage = BitmapFactory.decodeStream(in);
                    // Every picture is scaled to 816 x 459, whatever its source size.
                    bImage = Bitmap.createScaledBitmap(bImage, 816, 459, true);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (in != null) in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                bImage = BitmapFactory.decodeFile(absPath);
                if (bImage != null) {
                    bImage = Bitmap.createScaledBitmap(bImage, 816, 459, true);
                    Logger.d(TAG, "setImageArray - " + listFiles.get(i));
                }
            }

            // For example, "...s_F.jpg" goes to the front lists and "...s_R.jpg" goes to the back
            // lists.
            if (listFiles.get(i).contains("_F")) {
                mEventAlarmDetailData.addFrontFileName(listFiles.get(i));
                mEventAlarmDetailData.addFrontImg(bImage);
                malFrontImg.add(path + "/" + listFiles.get(i));
            } else {
                mEventAlarmDetailData.addBackFileName(listFiles.get(i));
                mEventAlarmDetailData.addBackImg(bImage);
                malBackImg.add(path + "/" + listFiles.get(i));
            }
        }
    }


    private String getImageFileNameFromMiliSec(long time) {
        String fileNameFormat = "yyyyMMdd-HH'h'mm'm'ss's_F.jpg'";
        // Formatting uses the device's default time zone. Locale.KOREA sets the digits and
        // calendar used in the stamp.
        SimpleDateFormat fileNameSDF = new SimpleDateFormat(fileNameFormat, Locale.KOREA);
        Date date = new Date(time);
        return fileNameSDF.format(date);
    }

    private String getFolderNameFromMiliSec(long time) {
        String fileNameFormat = "yyyyMMdd-HH'h'mm'm'ss's'";
        SimpleDateFormat fileNameSDF = new SimpleDateFormat(fileNameFormat, Locale.KOREA);
        Date date = new Date(time);
        String tmp = fileNameSDF.format(date);
        // The folder name is the same stamp without "_F.jpg", placed under
        // PARKING_IMPACT_IMG_PATH.
        return FileManager.PARKING_IMPACT_IMG_PATH + "/" + tmp;
    }

    /**
     * Cancels the task, then the timer, purges it and clears both fields. A second call finds both
     * fields null and does nothing.
     */
    private void stopTimer() {
        if (mSlidingTimerTask != null) {
            mSlidingTimerTask.cancel();
            mSlidingTimerTask = null;
        }

        if (mSlidingTimer != null) {
            mSlidingTimer.cancel();
            mSlidingTimer.purge();
            mSlidingTimer = null;
        }
    }

    /**
     * From Android Q on, the check passes at once. Below Q, it shows an explanation dialog when
     * read or write storage is not granted, asks for the permissions only when the user confirms,
     * and returns false at once without waiting for the answer.
     */
    private boolean checkStoragePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return true;

        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        for (String perm : permissions) {
            if (!hasPermission(perm)) {
                permissionsToRequest.add(perm);
            }
        }

        if (permissionsToRequest.size() > 0) {
            showAlert(EventAlarmLteDetailActivityAi2.this, getString(R.string.permission_notice_title), "충격 사진 저장을 위해 저장공간 권한이 필요 합니다.\n접근 권한 변경 방법 : 설정 > 애플리케이션 > 파인뷰 > 권한",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
                                    RESULT_EXTERNAL_STORAGE);
                        }
                    }, true);

            return false;
        } else {
            return true; // 모든 권한 있음
        }
    }

    /**
     * Runtime checks exist only from Android M on. Below that, permissions are granted at install,
     * so true is returned.
     */
    private boolean hasPermission(String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Logger.e(TAG, "## " + permission + " : " + checkSelfPermission(permission));
            return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        // 낮은 버전에서
        return true;
    }

    /**
     * Builds a dialog with only a confirm button. The cancelable flag decides whether back or an
     * outside touch can close it without running positiveListener.
     */
    protected void showAlert(Context context, String title, String msg, DialogInterface.OnClickListener positiveListener, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setPositiveButton(getString(R.string.txt_confirm), positiveListener);

        builder.setCancelable(cancelable);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.show();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The lists are set to null before the timer stops, so a tick that runs in between throws
        // in slideImage, which then stops the timer itself. startImageSliding also takes its stop
        // branch from now on.
        malFrontImg = null;
        malBackImg = null;
        stopTimer();

    }
}
