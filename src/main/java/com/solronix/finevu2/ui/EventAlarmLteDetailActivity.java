/*
 * Shows one parking-impact event in detail: an address looked up from its coordinates, and a front
 * and a rear image set that advance together on a timer. Prev and Next step through the events
 * held by EventAlarmLteActivity's shared adapter. Images come from local storage when a file or
 * folder named from the event's timestamp exists. Otherwise the event URL is queried for a JSON
 * link, and a tar archive is downloaded, unpacked and decoded into EventAlarmDetailData. Network
 * work runs on background threads and OkHttp callbacks, and the volatile mEventSeq counter lets
 * each callback drop its result once the user has moved to another event.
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
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class EventAlarmLteDetailActivity extends BaseActivity {

    private static final String TAG = "EventAlarmLteDetailActivity";
    /**
     * Request code passed to requestPermissions when storage permissions are missing.
     */
    private static final int RESULT_EXTERNAL_STORAGE = 100;

    private final int MAX_IMG_IDX = 3;
    /**
     * One-based page shared by slideImage and updateImg, so page 1 reads element 0 of each image
     * list.
     */
    private int mnPageIdx = 1;

    private String mTime;
    private long mTm;
    private double mLat;
    private double mLon;
    private int mIndex;
    private String mUrl;
    private String mParkingAddress;

    /**
     * Holds the decoded bitmaps and file names of the event on screen; updateEvent replaces it so
     * images of different events never mix.
     */
    private EventAlarmDetailData mEventAlarmDetailData = new EventAlarmDetailData();
    /**
     * Full paths handed to SlidingImageActivity on tap; slideImage also uses the sizes of these
     * lists to decide when to wrap back to page 1.
     */
    private ArrayList<String> malFrontImg;
    private ArrayList<String> malBackImg;

    /**
     * Rebuilt by startImageSliding each time, because a cancelled java.util.Timer cannot schedule
     * new tasks.
     */
    private Timer mSlidingTimer;
    private TimerTask mSlidingTimerTask;

    private TextView mtvAddr;

    private RelativeLayout mtvInfo;
    private Button mbtnInfoClose;

    private ImageView mivFront;
    private ImageView mivBack;

    private Button mbtnPrev;
    private Button mbtnNext;
    private Context mContext;

    private final int MAX_RETRY = 10;
    /**
     * Counts empty link responses for the current event; updateEvent resets it so each event gets
     * its own retry budget.
     */
    private int miRetryCnt;
    /**
     * Bumped on every event change; async work captures the value at start and discards its result
     * if it no longer matches.
     */
    private volatile int mEventSeq;

    private ArrayList<String> permissions = new ArrayList<>();
    private ArrayList<String> permissionsToRequest = new ArrayList<>();

    /**
     * Posts the delayed auto-hide of the info panel; both click listeners cancel it first so only
     * one hide is ever pending.
     */
    private Handler mInfoHandler;
    private Runnable mInfoRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = EventAlarmLteDetailActivity.this;

        setContentView(R.layout.activity_event_alarm_history_detail);

        // This first task is never scheduled; startImageSliding cancels it and installs a fresh
        // timer once images are loaded.
        mSlidingTimer = new Timer();
        mSlidingTimerTask = new TimerTask() {
            @Override
            public void run() {
                slideImage();
            }
        };

        malFrontImg = new ArrayList<String>();
        malBackImg = new ArrayList<String>();

        titleText.setText(R.string.event_notice_title);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mtvAddr = findViewById(R.id.tvAddr);

        mivFront = findViewById(R.id.ivFront);
        mivFront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The slider opens only when front image paths exist, so tapping a placeholder
                // does nothing.
                if (malFrontImg.size() > 0) {
                    Intent intent = new Intent(EventAlarmLteDetailActivity.this, SlidingImageActivity.class);
                    intent.putStringArrayListExtra("path", malFrontImg);
                    startActivity(intent);
                }
            }
        });
        mivBack = findViewById(R.id.ivBack);
        mivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (malBackImg.size() > 0) {
                    Intent intent = new Intent(EventAlarmLteDetailActivity.this, SlidingImageActivity.class);
                    intent.putStringArrayListExtra("path", malBackImg);
                    startActivity(intent);
                }
            }
        });

        mbtnPrev = findViewById(R.id.btnPrevImg);
        mbtnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPrevImg();
            }
        });

        mbtnNext = findViewById(R.id.btnNextImg);
        mbtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNextImage();
            }
        });

        topBarLBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mtvInfo = findViewById(R.id.layout_info);
        mbtnInfoClose = findViewById(R.id.btn_info_close);
        mbtnInfoClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancels the pending auto-hide so it cannot fire after the panel was closed by
                // hand.
                mInfoHandler.removeCallbacks(mInfoRunnable);
                mtvInfo.setVisibility(View.GONE);
            }
        });

        topBarRBtn.setVisibility(View.VISIBLE);
        topBarRBtn.setBackgroundResource(R.drawable.btn_info);
        topBarRBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the info panel; when it is shown, it hides itself after 10 s (1000 * 10
                // ms) unless closed or toggled earlier.
                mInfoHandler.removeCallbacks(mInfoRunnable);
                if (mtvInfo.getVisibility() == View.GONE) {
                    mtvInfo.setVisibility(View.VISIBLE);
                    mInfoHandler.postDelayed(mInfoRunnable, 1000 * 10);
                } else {
                    mtvInfo.setVisibility(View.GONE);
                }
            }
        });

        // Created after the listeners that use it, which is fine because those listeners only run
        // on clicks after onCreate returns.
        mInfoHandler = new Handler();
        mInfoRunnable = new Runnable() {
            @Override
            public void run() {
                try {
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

        // Event data arrives as intent extras; a missing "tm" gives 0 and a missing "index" gives
        // the first adapter item.
        mTime = getIntent().getStringExtra("time");
        mTm = getIntent().getLongExtra("tm", 0);
        mUrl = getIntent().getStringExtra("url");
        mLat = getIntent().getDoubleExtra("lat", 0.0);
        mLon = getIntent().getDoubleExtra("lon", 0.0);
        mIndex = getIntent().getIntExtra("index", 0);
        Logger.d(TAG, "# mTime : " + mTime);
        Logger.d(TAG, "# mTm : " + mTm);
        Logger.d(TAG, "# mUrl : " + mUrl);
        Logger.d(TAG, "# mLat : " + mLat);
        Logger.d(TAG, "# mLon : " + mLon);
        Logger.d(TAG, "# mIndex : " + mIndex);

        mEventAlarmDetailData.setTime(mTime);
        // Starts the address lookup on its own thread; the address view is filled in later on the
        // UI thread.
        getAddressKakao();
        // Replaces the generic title set above with this event's time string.
        titleText.setText(mEventAlarmDetailData.getTime());

        setImpactImage();

        // Next is shown only when the shared adapter exists and this event is not the last item;
        // Prev only when it is not the first.
        if (EventAlarmLteActivity.mAdapter != null && mIndex < EventAlarmLteActivity.mAdapter.getItemCount() - 1) {
            mbtnNext.setVisibility(View.VISIBLE);
        }
        if (mIndex > 0) {
            mbtnPrev.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the current event's images. It tries local storage first, using names derived from
     * mTm. If nothing is found, it shows a progress dialog and asks the server through
     * getImageJsonLink. Without storage permission it only paints the placeholders.
     */
    private void setImpactImage() {
        String imgFileName = null;
        String imgFolder = null;
        // Below Android Q this may show the permission alert and return false, in which case only
        // placeholders are drawn.
        if (checkStoragePermission()) {
            imgFileName = getImageFileNameFromMiliSec(mTm);
            imgFolder = getFolderNameFromMiliSec(mTm);

            String pathToDecompress = null;
            final boolean hasLocalFile;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Q and later the front image is looked up by its file name alone, and its
                // parent directory becomes the folder to list.
                pathToDecompress = FileManager.getRealPathFromURI(mContext, imgFileName);

                if ( pathToDecompress != null) {
                    Logger.d(TAG, "# pathToDecompress : " + pathToDecompress);

                    // Cutting at the last slash keeps the parent directory of the found file, e.g.
                    // "a/b/x_F.jpg" gives "a/b".
                    int pos = pathToDecompress.lastIndexOf("/");
                    imgFolder = pathToDecompress.substring(0, pos);
                    Logger.d(TAG, "# imgFolder : " + imgFolder);

                    List<String> fileList = FileManager.getFileNames(imgFolder);

                    setImageArray(pathToDecompress, fileList);
                    updateImg();

                    startImageSliding();

                } else {
                    Logger.d(TAG, "# Can't Find Local File");
                    // The dialog stays up until updateImg or a failure path dismisses it.
                    showProgressDlg("이미지를 불러오고 있습니다.", true);
                    getImageJsonLink(mUrl);
                }

            } else {
                // Before Q the timestamp-named folder itself is checked, rather than the single
                // front image file.
                hasLocalFile = FileManager.hasLocalFile(mContext, imgFolder);

                if (hasLocalFile) {

                    List<String> fileList = FileManager.getFileNames(imgFolder);

                    setImageArray(imgFolder, fileList);
                    updateImg();

                    startImageSliding();

                } else {
                    Logger.d(TAG, "# Can't Find Local File");
                    showProgressDlg("이미지를 불러오고 있습니다.", true);
                    getImageJsonLink(mUrl);
                }
            }

        } else {
            // updateImg also dismisses the progress dialog, so this path leaves no dialog open.
            updateImg();
        }
    }

    /**
     * Runs on the Timer thread once a second. It advances the page and wraps to 1 once the page
     * has reached the size of both path lists. Any exception stops the timer so a broken state
     * does not repeat every second.
     */
    private void slideImage() {
        boolean isError = false;

        try {
            // With 3 front and 2 rear paths the pages go 1, 2, 3, 1; on page 3 the rear view shows
            // the placeholder.
            if (mnPageIdx >= malFrontImg.size() && mnPageIdx >= malBackImg.size()) {
                mnPageIdx = 1;
            } else {
                mnPageIdx++;
            }
            updateImg();

        } catch (Exception e) {
            e.printStackTrace();
            isError = true;
        }

        if (isError) {
            stopTimer();
        }
    }

    /**
     * Moves to the next adapter item and reloads everything for it. If the shared adapter is null,
     * the resulting exception is caught and nothing changes.
     */
    private void showNextImage() {
        try {
            if (mIndex >= EventAlarmLteActivity.mAdapter.getItemCount() - 1) {
                return;
            }

            mIndex++;
            // Reaching the last item hides Next, so the early return above is only hit on repeated
            // calls.
            if (mIndex == EventAlarmLteActivity.mAdapter.getItemCount() - 1) {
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
     * Mirror of showNextImage: steps back one item, hides Prev at index 0 and shows Next again.
     */
    private void showPrevImg() {
        try {
            if (mIndex <= 0) {
                return;
            }

            mIndex--;
            if (mIndex == 0) {
                mbtnPrev.setVisibility(View.INVISIBLE);
            }
            if (mIndex < EventAlarmLteActivity.mAdapter.getItemCount() - 1) {
                mbtnNext.setVisibility(View.VISIBLE);
            }

            updateEvent();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches the screen to the adapter item at mIndex. It bumps mEventSeq and resets the retry
     * count first, so callbacks still running for the previous event stop touching the screen. It
     * then reloads the fields from the item, restarts the address lookup and loads the images
     * again.
     */
    private void updateEvent() {
        mEventSeq++;
        miRetryCnt = 0;
        // Fresh lists and a fresh EventAlarmDetailData are needed because setImageArray only
        // appends.
        malFrontImg = new ArrayList<String>();
        malBackImg = new ArrayList<String>();

        mTime = EventAlarmLteActivity.mAdapter.getItem(mIndex).getTime();
        mTm = EventAlarmLteActivity.mAdapter.getItem(mIndex).getTm();
        mLat = EventAlarmLteActivity.mAdapter.getItem(mIndex).getLat();
        mLon = EventAlarmLteActivity.mAdapter.getItem(mIndex).getLon();
        mUrl = EventAlarmLteActivity.mAdapter.getItem(mIndex).getUrl();

        mEventAlarmDetailData = new EventAlarmDetailData();
        mEventAlarmDetailData.setTime(mTime);

        getAddressKakao();
        titleText.setText(mEventAlarmDetailData.getTime());
        setImpactImage();
    }

    /**
     * Reverse-geocodes mLat/mLon on a new thread with an HttpURLConnection instrumented by
     * Firebase Performance. It takes the first returned document and prefers its road address,
     * then its lot address, then "-". Any failure, such as an empty documents array or an
     * unparsable error body, also shows "-".
     */
    private void getAddressKakao() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                String kakaoKey = "KakaoAK " + getString(R.string.kakao_rest_api_key);

                HttpURLConnection urlConnection = null;
                StringBuffer response = null;
                String returnStr = "";

                try {
                    // The endpoint takes longitude as x and latitude as y.
                    String requestUrl = HttpManager.KAKAO_API_URL + "/v2/local/geo/coord2address.json?x=" + mLon + "&y=" + mLat + "&input_coord=WGS84";
                    URL url = new URL(requestUrl);
                    urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("X-Requested-With", "curl");
                    urlConnection.setRequestProperty("Authorization", kakaoKey);

                    BufferedReader br = null;

                    // A non-200 status reads the error stream instead; that body usually lacks
                    // "documents", so parsing throws and the catch shows "-".
                    int responseCode = urlConnection.getResponseCode();
                    if (responseCode == 200) {
                        br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    } else {
                        br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                    }
                    response = new StringBuffer();
                    String inputLine;
                    while ((inputLine = br.readLine()) != null) {
                        response.append(inputLine);
                    }
                    returnStr = response.toString();
                    br.close();

                    JsonParser jParser = new JsonParser();
                    JsonObject jObject = (JsonObject) jParser.parse(returnStr);
                    JsonArray documents = (JsonArray) jObject.get("documents");
                    // Only the first document is used; an empty array throws here and ends in the
                    // "-" branch.
                    JsonObject document = (JsonObject) documents.get(0);
                    JsonObject road_address = null;
                    JsonObject address_obj = null;

                    if (document.has("road_address") && !document.get("road_address").isJsonNull()) {
                        road_address = (JsonObject) document.get("road_address");
                    }
                    if (document.has("address") && !document.get("address").isJsonNull()) {
                        address_obj = (JsonObject) document.get("address");
                    }
                    if (road_address != null) {
                        // JsonElement.toString keeps the JSON quotes around the string, which is
                        // why they are stripped on the UI thread below.
                        mParkingAddress = road_address.get("address_name").toString();
                    } else if (address_obj != null) {
                        mParkingAddress = address_obj.get("address_name").toString();
                    } else {
                        mParkingAddress = "-";
                    }

                    // View updates must run on the UI thread, since this code runs on a background
                    // thread.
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
                    // The connection is released whether parsing succeeded or failed.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Paints the current page into both views on the UI thread. An empty list or a page beyond the
     * list shows the placeholder, so the front and rear sets may differ in length. It also
     * dismisses the progress dialog every time, including calls from the slide timer.
     */
    private void updateImg() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mEventAlarmDetailData.getFrontImg().size() == 0) {
                        mivFront.setImageResource(R.drawable.no_image);
                    } else if (mnPageIdx <= mEventAlarmDetailData.getFrontImg().size()) {

                        // The page is 1-based, so page 1 reads index 0.
                        Bitmap bmpSrc = mEventAlarmDetailData.getFrontImg().get(mnPageIdx - 1);
                        // setImageArray may store null when decoding failed; in that case the view
                        // keeps whatever it showed before.
                        if (bmpSrc != null) {
                            mivFront.setImageBitmap(getRoundedCornerBitmap(bmpSrc, 30));
                        }
                    } else {
                        mivFront.setImageResource(R.drawable.no_image);
                    }

                    if (mEventAlarmDetailData.getBackImg().size() == 0) {
                        mivBack.setImageResource(R.drawable.no_image);
                    } else if (mnPageIdx <= mEventAlarmDetailData.getBackImg().size()) {

                        Bitmap bmpSrc = mEventAlarmDetailData.getBackImg().get(mnPageIdx - 1);
                        if (bmpSrc != null) {
                            mivBack.setImageBitmap(getRoundedCornerBitmap(bmpSrc, 30));
                        }
                    } else {
                        mivBack.setImageResource(R.drawable.no_image);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // In finally so the dialog closes even if drawing throws.
                    dismissProgressDlg();
                }
            }
        });
    }

    /**
     * Returns a new ARGB_8888 copy with corners rounded by the given radius. It first draws an
     * opaque rounded rectangle. It then draws the source with SRC_IN, which keeps source pixels
     * only where that rectangle was painted, so the corners stay transparent.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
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
     * Downloads a tar archive for an event, saves it and unpacks it. On Q and later each extracted
     * file is moved into a "ParkingImpact/<folder>" pictures subfolder and the temporary
     * extraction directory is removed. Before Q the archive is unpacked straight into folderName.
     * The tar file itself is deleted afterwards on both paths.
     */
    private void downloadTar(final String folderName, final String fileName, final String url) {
        // Captured before the request so the callbacks can tell whether the user has moved to
        // another event meanwhile.
        final int eventSeq = mEventSeq;
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    Logger.d(TAG, "Downloading : " + url);
                    RequestData.getInstance().getImage(url, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Logger.d(TAG, "Download fail : " + url);
                            // A failure on a stale event is ignored; on the current one, updateImg
                            // shows the placeholders and closes the dialog.
                            if (eventSeq == mEventSeq) {
                                updateImg();
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            try {

                                // The whole body is buffered in memory before saveTar receives it
                                // as a stream.
                                InputStream inputStream = response.body().byteStream();
                                ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                                int read;
                                byte[] bytes = new byte[1024];

                                while ((read = inputStream.read(bytes)) > -1) {
                                    buffer.write(bytes, 0, read);
                                }

                                buffer.flush();

                                ByteArrayInputStream ins = new ByteArrayInputStream(buffer.toByteArray());
                                FileManager fileManager = new FileManager(getApplicationContext());

                                String filePath = fileManager.saveTar(FileManager.PARKING_IMPACT_IMG_PATH, fileName, ins);

                                Logger.d(TAG, "# [downloadTar] Download success - " + filePath);

                                List<String> fileList = new ArrayList<>();
                                String pathToDecompress = "";
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    int pos = filePath.lastIndexOf("/");
                                    // The extraction directory sits beside the saved tar and takes
                                    // the last path segment of folderName, e.g.
                                    // ".../Impact/20x.tar" with folder ".../Impact/X" gives
                                    // ".../Impact/X".
                                    pathToDecompress = filePath.substring(0, pos + 1) + folderName.substring(folderName.lastIndexOf("/") + 1);

                                    Logger.d(TAG, "# [downloadTar] Extract to : " + pathToDecompress);

                                    // Its return value is the list of extracted file names, used
                                    // both for moving the files and for decoding them below.
                                    fileList = TarUtils.decompress(filePath, new File(pathToDecompress));
                                    if (fileList != null) {
                                        String subPath = "ParkingImpact/" + folderName.substring(folderName.lastIndexOf("/") + 1);
                                        for (int i = 0; i < fileList.size(); i++) {
                                            fileManager.moveFileToPictuesFolder(subPath, pathToDecompress + "/" + fileList.get(i));
                                        }

                                        // The extraction directory is deleted only when extraction
                                        // returned a list; the moved copies stay in the pictures
                                        // folder.
                                        Util.deleteDirectory(pathToDecompress);
                                    }

                                } else {
                                    TarUtils.decompress(filePath, new File(folderName));
                                    Logger.d(TAG, "Decompress success - " + folderName);
                                }

                                fileManager.deleteFile(new File(filePath));
                                Logger.d(TAG, filePath + " deleted");

                                // The files are kept on disk, but a stale event does not load them
                                // into the screen state.
                                if (eventSeq != mEventSeq) {
                                    return;
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    if (fileList != null) {
                                        // On Q and later setImageArray resolves each image by file
                                        // name through the media store, so the decoded list comes
                                        // from the extraction result rather than a folder listing.
                                        setImageArray(folderName, fileList);
                                    }

                                } else {
                                    List<String> addedFileNames = FileManager.getFileNames(folderName);
                                    setImageArray(folderName, addedFileNames);
                                }
                                updateImg();

                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Runs after success, after an exception and after the stale-event
                                // return, but it only repaints and closes the dialog for the
                                // current event.
                                if (eventSeq == mEventSeq) {
                                    updateImg();
                                    dismissProgressDlg();
                                }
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
     * Asks the event URL for a JSON array describing the archive. An empty array is retried after
     * a short sleep, and a "removed" flag shows the expiry popup. Otherwise the images are loaded
     * from the archive's timestamp folder when present, or fetched with downloadTar.
     */
    private void getImageJsonLink(final String url) {
        final int eventSeq = mEventSeq;
        Thread thread = new Thread() {
            @Override
            public void run() {
                Logger.d(TAG, "getImageUrl : " + url);
                RequestData.getInstance().getImageUrl_fixed(url, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (eventSeq == mEventSeq) {
                            updateImg();
                            showToast(getString(R.string.lte_state_loading_fail));
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A stale response is dropped before its body is read.
                        if (eventSeq != mEventSeq) {
                            return;
                        }
                        if (response.body() == null) {
                            return;
                        }
                        String rec = response.body().string();

                        try {
                            JSONArray arr = new JSONArray(rec);
                            if (arr.length() == 0) {
                                Logger.e(TAG, "# getImageJsonLink arr size is zero");

                                // The count is checked after incrementing: the first empty
                                // response makes it 1, and the tenth reaches MAX_RETRY and gives
                                // up. That gives at most nine re-requests, each after a 2 s sleep
                                // on the callback thread.
                                miRetryCnt++;
                                if (miRetryCnt < MAX_RETRY) {
                                    Thread.sleep(2000);
                                    if (eventSeq == mEventSeq) {
                                        // The retry reads mUrl and checks the sequence again, so
                                        // no retry is sent once the user has moved to another
                                        // event.
                                        getImageJsonLink(mUrl);
                                    }
                                    return;
                                } else {
                                    // After the last retry the method falls through to
                                    // startImageSliding, which then cycles over empty lists.
                                    dismissProgressDlg();
                                }

                            } else {
                                // Only the first entry is used; a missing link, type or name
                                // throws a JSONException and the catch closes the dialog.
                                JSONObject parkingJson = arr.getJSONObject(0);
                                String link = parkingJson.getString("link");
                                String type = parkingJson.getString("type");
                                String name = parkingJson.getString("name");

                                // Check file removed.
                                if (parkingJson.has("removed") && parkingJson.getString("removed").equalsIgnoreCase("true")) {
                                    // A removed archive cannot be downloaded, so placeholders are
                                    // painted and the user is told it has expired.
                                    updateImg();
                                    showExpiredWarnPopup();
                                    return;
                                }

                                String fiUrl = RequestData.URL_BASE + link;
                                // The archive name holds seconds; replacing ".tar" with "000"
                                // turns them into milliseconds, e.g. "fi_123.tar" gives 123000.
                                long milisec = Long.parseLong(name.replace(".tar", "000").replace("fi_", ""));
                                String imgFileName = getImageFileNameFromMiliSec(milisec);
                                String imgFolder = getFolderNameFromMiliSec(milisec);

                                Logger.d(TAG, "# hasLocalFile : " + imgFolder + "/" + imgFileName);
                                // The timestamp from the archive name is checked again here,
                                // because it may differ from the mTm used for the earlier local
                                // check.
                                boolean hasLocalFile = FileManager.hasLocalFile(mContext, imgFolder + "/" + imgFileName);
                                if (!hasLocalFile) {
                                    downloadTar(imgFolder, name, fiUrl);

                                } else {
                                    Logger.d(TAG, imgFileName + " is exist");
                                    List<String> addedFileNames = FileManager.getFileNames(imgFolder);
                                    setImageArray(imgFolder, addedFileNames);
                                    updateImg();
                                }
                            }
                            // Reached after both the download and the local branch; a download in
                            // progress fills the lists later, and the timer simply repaints what
                            // exists.
                            startImageSliding();
                        } catch (Exception e) {
                            e.printStackTrace();
                            dismissProgressDlg();
                        }
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Single-button confirm dialog; both button callbacks just close it.
     */
    private void showExpiredWarnPopup() {
        showConfirmDialog(R.string.noti_fi_expired, 0,
                new FineVuDialogFragment.OnDialogButtonClick() {

                    @Override
                    public void firstBtnClick(String buttonText) {
                        closeDialog();
                    }

                    @Override
                    public void secondBtnClick(String buttonText) {
                        closeDialog();
                    }
                }, 0, R.string.btn_ok, 0, 0, "");
    }

    /**
     * Replaces any running timer with a new one that calls slideImage every second after a 1 s
     * delay, so only one slider is ever active.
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
     * Decodes each listed image, scales it to 816×459 and appends it to the front set when its
     * name contains "_F", otherwise to the rear set. The bitmap and file name go into
     * mEventAlarmDetailData and the full path into the path lists. Nothing is cleared here;
     * callers start from fresh lists.
     */
    private void setImageArray(String filePath, List<String> fileListToAdd) {

        for (int i = 0; i < fileListToAdd.size(); i++) {

            Bitmap bmpSrc = null;
            Bitmap bitmapOrigin = null;
            InputStream fileIs = null;

            String savePath = filePath + "/" + fileListToAdd.get(i);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Q and later the image is found by file name alone, and filePath only forms
                // the stored path string.
                Uri uri = FileManager.getImagesUri(getApplicationContext(), fileListToAdd.get(i));
                try {
                    fileIs = this.getContentResolver().openInputStream(uri);
                    bitmapOrigin = BitmapFactory.decodeStream(fileIs);
                    // If decoding returns null, createScaledBitmap throws and the catch leaves
                    // bmpSrc null. The entry is still appended, and updateImg skips null bitmaps.
                    bmpSrc = Bitmap.createScaledBitmap(bitmapOrigin, 816, 459, true);

                } catch (Exception e) {
                    e.printStackTrace();

                } finally {
                    if (fileIs != null) {
                        try {
                            fileIs.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else {
                // Before Q the file is decoded directly from filePath/name; a failed decode also
                // appends a null bitmap.
                bitmapOrigin = BitmapFactory.decodeFile(savePath);
                if (bitmapOrigin != null) {
                    bmpSrc = Bitmap.createScaledBitmap(bitmapOrigin, 816, 459, true);
                    Logger.d(TAG, "setImageArray - " + fileListToAdd.get(i));
                }
            }

            // Any name without "_F", not only rear-camera names, lands in the rear set.
            if (fileListToAdd.get(i).contains("_F")) {
                mEventAlarmDetailData.addFrontFileName(fileListToAdd.get(i));
                mEventAlarmDetailData.addFrontImg(bmpSrc);
                malFrontImg.add(filePath + "/" + fileListToAdd.get(i));
            } else {
                mEventAlarmDetailData.addBackFileName(fileListToAdd.get(i));
                mEventAlarmDetailData.addBackImg(bmpSrc);
                malBackImg.add(filePath + "/" + fileListToAdd.get(i));
            }
        }
    }

    /**
     * Builds the expected front image name from a timestamp. The quoted parts of the pattern are
     * literals, so the result is the time digits with h, m and s markers followed by "s_F.jpg".
     */
    private String getImageFileNameFromMiliSec(long milisec) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HH'h'mm'm'ss's_F.jpg'", Locale.KOREA);

        String result = sdf.format(new Date(milisec)); // 20210120-21h39m17s_F.jpg

        return result;
    }

    /**
     * Same timestamp format without the image suffix, placed under
     * FileManager.PARKING_IMPACT_IMG_PATH; setImpactImage and getImageJsonLink use it as the
     * event's image folder.
     */
    private String getFolderNameFromMiliSec(long milisec) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HH'h'mm'm'ss's'", Locale.KOREA);
        String result = sdf.format(new Date(milisec));
        String folderName = FileManager.PARKING_IMPACT_IMG_PATH + "/" + result;

        return folderName;
    }

    /**
     * Cancels and nulls both task and timer; nulling them makes repeated calls harmless and tells
     * startImageSliding to build new ones.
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

    private boolean checkStoragePermission() {
        // On Q and later no runtime storage permission is requested here; images go through the
        // media store instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }

        permissions.clear();
        permissionsToRequest.clear();
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        for (String perm : permissions) {
            if (!hasPermission(perm)) {
                permissionsToRequest.add(perm);
            }
        }

        // The request starts only when the user confirms the alert. This call still returns false,
        // so the current load shows placeholders.
        if (permissionsToRequest.size() > 0) {
            showAlert(this, getString(R.string.permission_notice_title),
                    "충격 사진 저장을 위해 저장공간 권한이 필요 합니다.\n접근 권한 변경 방법 : 설정 > 애플리케이션 > 파인뷰 > 권한",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface Dialog, int which) {
                            // Only the permissions still missing are requested, under
                            // RESULT_EXTERNAL_STORAGE.
                            requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), RESULT_EXTERNAL_STORAGE);
                        }
                    }, true);
            return false;
        } else {
            return true;
        }
    }

    private boolean hasPermission(String perm) {
        boolean hasPermission = true;
        // Before Android M permissions are granted at install time, so this returns true without
        // checking.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            Logger.e(TAG, "## " + perm + " : " + checkSelfPermission(perm));
            hasPermission = (checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED);
        }
        return hasPermission;
    }

    /**
     * Plain alert with a single confirm button; setCancelable controls whether back or an outside
     * tap dismisses it.
     */
    protected void showAlert(Context context, String title, String msg, DialogInterface.OnClickListener OkListener,
                             boolean setCancelable) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton(getString(R.string.txt_confirm), OkListener);
        builder.setCancelable(setCancelable);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The path lists are dropped before the timer is stopped.
        if (malFrontImg != null) {
            malFrontImg = null;
        }
        if (malBackImg != null) {
            malBackImg = null;
        }

        // Stops the slide timer, which otherwise keeps calling slideImage on its own thread after
        // the activity is gone.
        stopTimer();
    }
}
