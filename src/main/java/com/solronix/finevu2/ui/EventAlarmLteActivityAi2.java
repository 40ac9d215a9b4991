/*
 * Lists impact event notifications fetched from the server one 28-day window at a time, each with
 * a thumbnail read from local storage. onCreate wires the info panel, the adapter and a scroll
 * listener, then requests the window ending now. getHistory issues each request from a worker
 * thread and hands the parsed JSON to updateList on the UI thread, which appends rows to the
 * static adapter. Reaching the list bottom requests the next older window. mbScrollLock blocks
 * overlapping requests, and mbReloadFail keeps the window index from advancing so a failed window
 * is requested again.
 */
package com.solronix.finevu2.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solronix.finevu2.IntroActivity;
import com.solronix.finevu2.R;
import com.solronix.finevu2.adapter.EventAlarmListAdapterAi2;
import com.solronix.finevu2.fineServer.RequestData;
import com.solronix.finevu2.util.FileManager;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The title, the top bar buttons, prefManager, the progress dialog and showToast are all inherited
 * from BaseActivity.
 */
public class EventAlarmLteActivityAi2 extends BaseActivity {
    private static final String TAG = EventAlarmLteActivityAi2.class.getSimpleName();

    /**
     * Static, so it persists after the activity is destroyed; onDestroy detaches it and clears its
     * click listener so it drops its reference to this instance.
     */
    public static EventAlarmListAdapterAi2 mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * mlCurTime is captured once before the first load, and every later window is measured back
     * from it.
     */
    private long mlStartTime, mlEndTime, mlCurTime;
    private RecyclerView mlvHistory;
    private LinearLayout mlayoutEmpty;
    /**
     * Number of windows already stepped back from mlCurTime; it grows by one per successful
     * bottom-of-list load.
     */
    private long mnScrollIdx = 0;
    /**
     * 28 days rather than a calendar month: 28*24*60*60 = 2,419,200 as an int, times 1000L gives
     * 2,419,200,000 ms as a long.
     */
    private final long ONE_MONTH = 28*24*60*60*1000L;
    /**
     * mbScrollLock is true while a request is in flight. mbReloadFail is true when the last load
     * or any entry in it failed to parse.
     */
    private boolean mbScrollLock = false, mbReloadFail;
    /**
     * Holds the event time of the first item added with a thumbnail; it is set only while still 0,
     * so later pages never change it.
     */
    private long mFirstThumbnailTime;

    private Button mbtnInfoClose;
    private RelativeLayout mtvInfo;
    /**
     * Each handler posts a runnable that hides the info panel; the buttons and onStop cancel both
     * before changing the panel.
     */
    private Handler mInfoHandler,mAutoShowHandler;
    private Runnable mInfoRunnable,mAutoShowRunnable;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_alarm_history_ai2);
        mlayoutEmpty = findViewById(R.id.layoutEmpty);
        titleText.setText(R.string.event_notice_title);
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
                // Pending hide timers are cancelled first so they cannot fire later against a
                // panel the user has already closed.
                mInfoHandler.removeCallbacks(mInfoRunnable);
                mAutoShowHandler.removeCallbacks(mAutoShowRunnable);
                mtvInfo.setVisibility(View.GONE);
            }
        });

        mAutoShowHandler = new Handler();
        mAutoShowRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Both handlers are created on the main thread in onCreate, so this block
                    // already runs there and runOnUiThread executes it immediately.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(mtvInfo!=null){
                                Logger.d(TAG, "# mAutoShowRunnable - mtvInfo gone");
                                mtvInfo.setVisibility(View.GONE);
                            }
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        };

        topBarRBtn.setVisibility(View.VISIBLE);
        topBarRBtn.setBackgroundResource(R.drawable.btn_info);
        topBarRBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling first means a timer from an earlier tap cannot hide a panel that has
                // just been reopened.
                mInfoHandler.removeCallbacks(mInfoRunnable);
                mAutoShowHandler.removeCallbacks(mAutoShowRunnable);
                if(mtvInfo.getVisibility() == View.GONE){
                    mtvInfo.setVisibility(View.VISIBLE);
                    // The panel hides itself after 10,000 ms unless it is closed or toggled before
                    // then.
                    mInfoHandler.postDelayed(mInfoRunnable, 10000);
                }
                else {
                    mtvInfo.setVisibility(View.GONE);
                }
            }
        });

        // It is assigned after the click listeners are set, but those listeners read it only when
        // tapped, by which point onCreate has finished.
        mInfoHandler = new Handler();
        mInfoRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(mtvInfo!=null){
                                Logger.d(TAG, "# mInfoRunnable - mtvInfo gone");
                                mtvInfo.setVisibility(View.GONE);
                            }
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        };


        mAdapter = new EventAlarmListAdapterAi2();
        mAdapter.setItemClick(new EventAlarmListAdapterAi2.ItemClick() {

            @Override
            public void onClick(View view, int position) {
                // The detail screen receives the tapped row's fields, plus its adapter position as
                // "index".
                Intent intent = new Intent(EventAlarmLteActivityAi2.this,EventAlarmLteDetailActivityAi2.class);
                intent.putExtra("time", mAdapter.getItem(position).getTime());
                intent.putExtra("tm", mAdapter.getItem(position).getTm());
                intent.putExtra("lat",  mAdapter.getItem(position).getLat());
                intent.putExtra("lon",  mAdapter.getItem(position).getLon());
                intent.putExtra("url", mAdapter.getItem(position).getUrl());
                intent.putExtra("impact_type", mAdapter.getItem(position).getImpactType());
                intent.putExtra("impact_trust", mAdapter.getItem(position).getImpactTrust());
                intent.putExtra("index",position);
                startActivity(intent);
            }
        });

        mlvHistory = findViewById(R.id.lvList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mLayoutManager = layoutManager;


        mlvHistory.setLayoutManager(layoutManager);
        DividerItemDecoration decoration = new DividerItemDecoration(mlvHistory.getContext(), DividerItemDecoration.VERTICAL);
        decoration.setDrawable(getResources().getDrawable(R.drawable.recyclerview_divider));
        mlvHistory.addItemDecoration(decoration);
        mlvHistory.setAdapter(mAdapter);
        mlvHistory.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false once the list cannot move further down. It is
                // also false for a list shorter than the screen, so any scroll gesture then
                // triggers a load.
                if (!recyclerView.canScrollVertically(1)) {
                    if(mbScrollLock == false) {
                        // After a failure the index is left as is, so the same window is requested
                        // again. With start time T, the first bottom hit gives idx 1 and end = T -
                        // 2,419,200,001, exactly 1 ms before the first window began.
                        if(!mbReloadFail) mnScrollIdx++;
                        // load the next older month once the list end is reached
                        long end = mlCurTime - (mnScrollIdx * (ONE_MONTH + 1));
                        getHistory(end);
                    }
                }
            }
        });

        // The dialog is dismissed by updateList or by the request callbacks, whichever finishes
        // the load.
        showProgressDlg("알림 내역을 불러오고 있습니다.", true);
        mlCurTime = Calendar.getInstance().getTimeInMillis();
        getHistory(mlCurTime);

        // Opening this screen resets the notification badge count.
        clearBadge();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The first load is asynchronous, so on the first start the adapter is usually still
        // empty. On later starts, rows whose bitmap is still null get their thumbnail looked up
        // again.
        updateThumbnail();
    }

    private void updateThumbnail() {
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            if (mAdapter.getItem(i).getBitmap() == null) {
                // Decoding happens here on the calling thread, once per row that is missing its
                // bitmap.
                mAdapter.setThumbnail(i, getThumbnail(mAdapter.getItem(i).getTm()));
            }
        }

    }

    /**
     * Appends one row for each "ty" 111 entry whose payload "kind" is 1 or 10–37; other entries
     * are skipped. A parse error inside one payload flags mbReloadFail and the loop continues with
     * the next entry. An error outside the payloads, such as a missing "ty", stops the loop and
     * shows the empty view.
     */
    private void updateList(JSONArray data) {
        try {
            for (int i = 0; i < data.length(); i++) {
                int type = data.getJSONObject(i).getInt("ty");

                if(type==111) {
                    try {
                        JSONObject payload = data.getJSONObject(i).getJSONObject("payload");

                        if(payload.has("kind")) {
                            int kind = payload.getInt("kind");
                            if(kind == 1){
                                double lon = payload.getDouble("lon");
                                double lat = payload.getDouble("lat");
                                long time = payload.getLong("tim");
                                String url = payload.getString("url");

                                if (mFirstThumbnailTime == 0) {
                                    mFirstThumbnailTime = time;
                                    Logger.d(TAG, "mFirstThumbnailTime : " + mFirstThumbnailTime);
                                }
                                Logger.d(TAG, "[updateList] 1 lon:"+lon+", lat:"+lat+", time:"+time + ", url:"+url);
                                // Kind 1 rows get 0 for both impact type and trust.
                                mAdapter.addItem(url, lon, lat, Util.millisecondToDate(time), time, getThumbnail(time),0,0);

                            }
                            else if(kind >= 10 && kind <= 37){
                                double lon = payload.getDouble("lon");
                                double lat = payload.getDouble("lat");
                                long time = payload.getLong("tim");
                                String url = payload.getString("url");

                                if (mFirstThumbnailTime == 0) {
                                    mFirstThumbnailTime = time;
                                    Logger.d(TAG, "mFirstThumbnailTime : " + mFirstThumbnailTime);
                                }
                                Logger.d(TAG, "[updateList] 2 lon:"+lon+", lat:"+lat+", time:"+time + ", url:"+url);
                                // Rows of kind 10–37 store the kind as the impact type, with trust
                                // 100.
                                mAdapter.addItem(url, lon, lat, Util.millisecondToDate(time), time, getThumbnail(time),kind,100);
                            }
                        }
                    } catch (JSONException e) {
                        mbReloadFail = true;
                        e.printStackTrace();
                    }

                }
            }
            // Based on the adapter's total across all loaded windows, so an empty older window
            // does not hide rows already shown.
            if(mAdapter.getItemCount()==0) mlayoutEmpty.setVisibility(View.VISIBLE);
            else mlayoutEmpty.setVisibility(View.GONE);
            // Each append is followed by a full refresh, not by an item-range insertion notice.
            mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            mlayoutEmpty.setVisibility(View.VISIBLE);
            mbReloadFail = true;
            e.printStackTrace();
        } finally {
            // Runs on every path, so the dialog closes even when parsing fails partway.
            dismissProgressDlg();
        }
    }

    /**
     * The event time in ms gives both the file name and its folder. Returns a 230x130 bitmap, or
     * null when the file is absent or cannot be decoded.
     */
    private Bitmap getThumbnail(long thumbMillSec) {
        String filename = getImageFileNameFromMiliSec(thumbMillSec);
        String folderPath = getFolderNameFromMiliSec(thumbMillSec);

        Bitmap thumb = null;
        try {
            // Below API 29 the file is read straight from its folder path. From API 29 it is
            // resolved through FileManager by file name alone, and the folder path is not used.
            if (Build.VERSION.SDK_INT < 29) {
                String thumbfile = folderPath + "/" + filename;
                Logger.d(TAG, "Thumbnail file : " + thumbfile);
                File f = new File(thumbfile);
                if (f.isFile()) thumb = getBitmapFromFile(thumbfile);
                else Logger.e(TAG, "Thumbnail file not exist");
                if (thumb != null) {
                    thumb = Bitmap.createScaledBitmap(thumb, 230, 130, true);
                } else {
                    Logger.e(TAG, "bitmap is null");
                }
            } else {
                Uri imageExternalUri = FileManager.getImagesUri(this.getApplicationContext(), filename);
                InputStream inputStream = null;
                try {
                    inputStream = getContentResolver().openInputStream(imageExternalUri);
                    // If decoding yields null, createScaledBitmap throws and the catch below
                    // leaves thumb as null.
                    thumb = BitmapFactory.decodeStream(inputStream);
                    thumb = Bitmap.createScaledBitmap(thumb, 230, 130, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }  finally {
                    if(inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return thumb;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return thumb;
    }

    private String getImageFileNameFromMiliSec(long thumbMillSec){
        // Year, month and day digits, a dash, then hour 'h' minute 'm' second 's' and the literal
        // "_F.jpg". The time zone is the device default; Locale.KOREA affects only locale symbols.
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd-HH'h'mm'm'ss's_F.jpg'", Locale.KOREA);
        return timeStampFormat.format(new Date(thumbMillSec));
    }

    private String getFolderNameFromMiliSec(long thumbMillSec){
        // The same timestamp without the suffix, under PARKING_IMPACT_IMG_PATH, so each image sits
        // in a folder named after its own second.
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd-HH'h'mm'm'ss's'", Locale.KOREA);
        String folderTime = timeStampFormat.format(new Date(thumbMillSec));
        return FileManager.PARKING_IMPACT_IMG_PATH + "/" + folderTime;
    }

    private Bitmap getBitmapFromFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding at 1/8 of the width and height keeps memory low before the later scale to
        // 230x130.
        options.inSampleSize = 8;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Requests events in [endTime - ONE_MONTH, endTime]. The lock is set before the thread starts
     * so scroll events arriving meanwhile cannot start a second request. OkHttp runs the callbacks
     * off the UI thread, so every flag and view change is posted with runOnUiThread.
     */
    private void getHistory(final long endTime) {
        mbScrollLock = true;
        new Thread() {
            @Override
            public void run() {
                mbScrollLock = true;

                long startTime = endTime - ONE_MONTH; // 끝시간 기준 시작시간을 세팅 (한달)
                Logger.d(TAG, "### start : " + startTime + ", end : " + endTime);
                // These Calendar objects exist only to log the window in readable form.
                Calendar start = Calendar.getInstance();
                start.setTimeInMillis(startTime);
                Logger.d(TAG, "### start : " + start.getTime());
                Calendar end = Calendar.getInstance();
                end.setTimeInMillis(endTime);
                Logger.d(TAG, "### end : " + end.getTime());
                RequestData.getInstance().getImpactEventHistory(startTime, endTime, new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A network failure flags the window for retry and releases the
                                // lock, so the next bottom hit requests the same range again.
                                mbReloadFail = true;
                                mbScrollLock = false;
                                dismissProgressDlg();
                                showToast(getString(R.string.lte_state_loading_fail));
                                mlayoutEmpty.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.body() == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mbReloadFail = true;
                                    mbScrollLock = false;
                                    showToast(getString(R.string.lte_state_loading_fail));
                                    mlayoutEmpty.setVisibility(View.VISIBLE);
                                }
                            });
                            return;
                        }
                        // string() reads the whole body over the network, so it runs here on the
                        // callback thread rather than in the UI block below.
                        final String body = response.body().string();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject object = new JSONObject(body);
                                    // A 401 status shows a toast, then after 1500 ms sets an alarm
                                    // to open IntroActivity 100 ms later and ends the process, so
                                    // the app restarts from the intro screen.
                                    if( object.has("status") && object.getInt("status")==401 ) {
                                        Toast.makeText(getApplicationContext(), R.string.toast_logout, Toast.LENGTH_SHORT).show();
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent mStartActivity = new Intent(getApplicationContext(), IntroActivity.class);
                                                int mPendingIntentId = 123456;
                                                PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId,
                                                        mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                                                AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                                                System.exit(0);
                                            }
                                        }, 1500);
                                        dismissProgressDlg();
                                    }
                                    else {
                                        // A missing "data" array throws and falls to the catch
                                        // below, which flags the window for retry.
                                        JSONArray data = object.getJSONArray("data");
                                        // Cleared before updateList, which catches its own
                                        // exceptions and sets the flag to true.
                                        mbReloadFail = false;
                                        updateList(data);
                                        Logger.d(TAG, "Body:" + body);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    mbReloadFail = true;
                                    showToast(getString(R.string.lte_state_loading_fail));
                                    mlayoutEmpty.setVisibility(View.VISIBLE);
                                } finally {
                                    // The lock is released on every path, including 401, so
                                    // scrolling can trigger loads again.
                                    mbScrollLock = false;
                                    dismissProgressDlg();
                                }
                            }
                        });
                    }
                });
            }
        }.start();


    }

    private void clearBadge() {
        // Clear Badge
        prefManager.setInt("PREF_KEY_BADGE_COUNT", 0);
        // The count is stored as 0 and the BADGE_COUNT_UPDATE broadcast asks launchers that listen
        // for it to clear the icon badge for IntroActivity.
        Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badgeIntent.putExtra("badge_count_package_name", getPackageName());
        String launcherClassName = "com.solronix.finevu2.IntroActivity";
        badgeIntent.putExtra("badge_count_class_name", launcherClassName);
        badgeIntent.putExtra("badge_count", 0);
        this.sendBroadcast(badgeIntent);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pending hide timers are dropped and the panel is closed, so it is hidden when the screen
        // becomes visible again.
        mInfoHandler.removeCallbacks(mInfoRunnable);
        mAutoShowHandler.removeCallbacks(mAutoShowRunnable);
        mtvInfo.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // The static adapter would otherwise keep the click listener, and through it this
        // activity, alive.
        if (mlvHistory.getAdapter() == mAdapter) {
            mAdapter.setItemClick(null);
        }
        mlvHistory.setAdapter(null);
        super.onDestroy();
    }
}
