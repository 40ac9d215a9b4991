/*
 * Shows a list of impact events fetched from the server one 28-day window at a time, with a
 * thumbnail for each loaded from local storage. onCreate wires the views, starts the first request
 * ending now and clears the launcher badge. Reaching the bottom of the list requests the next
 * older window. getHistory runs the request and hands the returned JSON array to updateList, which
 * adds items to the adapter. The scroll lock and reload-fail flags are shared between these steps,
 * so only one request runs at a time and a failed window is retried instead of skipped.
 */
package com.solronix.finevu2.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solronix.finevu2.IntroActivity;
import com.solronix.finevu2.R;
import com.solronix.finevu2.adapter.EventAlarmListAdapter;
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

public class EventAlarmLteActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = EventAlarmLteActivity.class.getSimpleName();

    private RecyclerView mlvHistory;
    private LinearLayout mlayoutEmpty;

    /**
     * Static, so the adapter and its items are reachable at class level; onCreate replaces it with
     * a new, empty adapter each time the activity is created.
     */
    public static EventAlarmListAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * True after a failed request or parse error. The scroll listener then keeps the same window
     * index, so the next bottom-scroll retries that window instead of moving past it.
     */
    private boolean mbReloadFail;
    /**
     * Number of windows stepped back from mlCurTime; 0 is the first window, which ends at the time
     * the activity was created.
     */
    private long mnScrollIdx = 0;
    /**
     * 28 days, not a calendar month: 1000*60*60*24*28 = 2,419,200,000 ms.
     */
    private final long ONE_MONTH = 1000L * 60 * 60 * 24 * 28;

    /**
     * Set while a request is in flight so repeated bottom-scroll events don't start parallel
     * requests; cleared on every failure and completion path in getHistory.
     */
    private boolean mbScrollLock = false;

    private long mlCurTime;
    private long mlStartTime;
    private long mlEndTime;

    private RelativeLayout mtvInfo;
    private Button mbtnInfoClose;
    private Handler mInfoHandler;
    private Handler mAutoShowHandler;
    private Runnable mInfoRunnable;
    private Runnable mAutoShowRunnable;


    /**
     * Holds the tim value of the first kind-1 event parsed and stays 0 until one is seen.
     */
    private long mFirstThumbnailTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_alarm_history);

        mlayoutEmpty = findViewById(R.id.layoutEmpty);

        titleText.setText(R.string.event_notice_title);

        topBarLBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mtvInfo = (RelativeLayout) findViewById(R.id.layout_info);
        mbtnInfoClose = (Button) findViewById(R.id.btn_info_close);
        // These listeners use mInfoHandler and mAutoShowHandler, which are assigned further down
        // in onCreate; that works only because clicks can't arrive before onCreate returns.
        mbtnInfoClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInfoHandler.removeCallbacks(mInfoRunnable);
                mAutoShowHandler.removeCallbacks(mAutoShowRunnable);
                mtvInfo.setVisibility(View.GONE);
            }
        });

        mAutoShowHandler = new Handler();
        // Hides the info panel when run. The close button and onStop cancel any pending post of
        // it.
        mAutoShowRunnable =  new Runnable() {
            public void run() {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(mtvInfo != null){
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
            public void onClick(View view) {
                mInfoHandler.removeCallbacks(mInfoRunnable);
                mAutoShowHandler.removeCallbacks(mAutoShowRunnable);
                // Toggles the panel. Showing it schedules an auto-hide 10 seconds later, and both
                // pending hides are cancelled first so an earlier timer can't close the newly
                // shown panel early.
                if(mtvInfo.getVisibility() == View.GONE) {
                    mtvInfo.setVisibility(View.VISIBLE);
                    mInfoHandler.postDelayed(mInfoRunnable, 10*1000);
                } else {
                    mtvInfo.setVisibility(View.GONE);
                }
            }
        });

        mInfoHandler = new Handler();
        mInfoRunnable =  new Runnable() {
            public void run() {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(mtvInfo != null){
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


        // Each row click opens the detail screen with that row's time fields, coordinates, URL and
        // list position.
        mAdapter = new EventAlarmListAdapter();
        mAdapter.setItemClick(new EventAlarmListAdapter.ItemClick() {
            @Override
            public void onClick(View view, int position) {
                Intent intent = new Intent(EventAlarmLteActivity.this, EventAlarmLteDetailActivity.class);
                intent.putExtra("time", mAdapter.getItem(position).getTime());
                intent.putExtra("tm", mAdapter.getItem(position).getTm());
                intent.putExtra("lat", mAdapter.getItem(position).getLat());
                intent.putExtra("lon", mAdapter.getItem(position).getLon());
                intent.putExtra("url", mAdapter.getItem(position).getUrl());
                intent.putExtra("index", position);
                startActivity(intent);
            }
        });

        mlvHistory = findViewById(R.id.lvList);
        mLayoutManager = new LinearLayoutManager(this);
        mlvHistory.setLayoutManager(mLayoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                mlvHistory.getContext(), ((LinearLayoutManager) mLayoutManager).getOrientation());
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.recyclerview_divider));
        mlvHistory.addItemDecoration(dividerItemDecoration);

        mlvHistory.setAdapter(mAdapter);
        mlvHistory.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // reached the bottom: load the previous month
                if (!recyclerView.canScrollVertically(1) && !mbScrollLock) {
                    // Each reload window steps back ONE_MONTH + 1 ms. With index 1 the request
                    // ends at mlCurTime - 2,419,200,001 and starts at mlCurTime - 4,838,400,001,
                    // one millisecond before the first window's start at mlCurTime -
                    // 2,419,200,000.
                    if(!mbReloadFail)mnScrollIdx++;
                    long start = (mnScrollIdx * (ONE_MONTH + 1));
                    getHistory(mlCurTime - start);
                }
            }
        });
        showProgressDlg("알림 내역을 불러오고 있습니다.", true);
        // Fixed once here, so every later window is measured from the same moment and doesn't
        // drift with the clock.
        mlCurTime = Calendar.getInstance().getTimeInMillis();
        getHistory(mlCurTime);
        clearBadge();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including a return from the detail screen, and fills only rows
        // whose bitmap is still null, so an image that was missing at load time is picked up once
        // the file exists.
        updateThumbnail();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_info:
                mInfoHandler.removeCallbacks(mInfoRunnable);
                mtvInfo.setVisibility(View.GONE);
                break;
        }
    }

    private void updateThumbnail() {
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            if(mAdapter.getItem(i).getBitmap() == null){
                mAdapter.setThumbnail(i, getThumbnail(mAdapter.getItem(i).getTm()));
            }
        }
    }

    /**
     * Adds one row per entry whose ty is 111 and whose payload kind is 1; other entries are
     * skipped. A JSONException inside one payload marks the load as failed but keeps parsing the
     * remaining entries. A failure outside that, such as an entry with no ty, ends the loop in the
     * outer catch. The progress dialog is dismissed in all cases.
     */
    private void updateList(JSONArray jsonArray){
        try{
            for(int i=0; i<jsonArray.length(); i++){
                JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                int ty = jsonObject1.getInt("ty");
                if(ty == 111){
                    try {
                        JSONObject jpl = jsonArray.getJSONObject(i).getJSONObject("payload");
                        if(jpl.has("kind")){
                            int kind = jpl.getInt("kind");
                            if(kind == 1) {
                                double lon = jpl.getDouble("lon");
                                double lat = jpl.getDouble("lat");
                                long time = jpl.getLong("tim");
                                String url = jpl.getString("url");
                                if(mFirstThumbnailTime == 0){
                                    mFirstThumbnailTime = time;
                                    Logger.d(TAG, "mFirstThumbnailTime : " + mFirstThumbnailTime);
                                }
                                Logger.d(TAG, "[updateList] lon:"+lon+", lat:"+lat+", time:"+time+", url:"+url);
                                // The thumbnail is read synchronously while the row is added, so
                                // each added row costs one image decode on the UI thread.
                                mAdapter.addItem(url, lon, lat, Util.millisecondToDate(time), time, getThumbnail(time));
                            }
                        }
                    } catch (JSONException e) {
                        mbReloadFail = true;
                        e.printStackTrace();
                    }
                }
            }
            // Empty means no rows at all across every window loaded so far, not just this
            // response, because rows are appended and never cleared here.
            if(mAdapter.getItemCount() == 0){
                mlayoutEmpty.setVisibility(View.VISIBLE);
                Toast.makeText(getApplicationContext(), getString(R.string.lte_state_loading_none), Toast.LENGTH_SHORT).show();
            }else {
                mlayoutEmpty.setVisibility(View.GONE);
            }
            mAdapter.notifyDataSetChanged();
        }catch (Exception e){
            mlayoutEmpty.setVisibility(View.VISIBLE);
            mbReloadFail = true;
            e.printStackTrace();
        } finally {
            dismissProgressDlg();
        }
    }


    /**
     * Returns a 230x130 bitmap of the locally stored image for this event time, or null if it
     * can't be read. Below API 29 it reads the file by path; from API 29 it asks FileManager for a
     * content URI by file name alone. If decodeStream returns null, createScaledBitmap throws, the
     * catch swallows it, and null is returned.
     */
    private Bitmap getThumbnail(long miliSec) {
        Bitmap bitmap = null;
        String fileName = getImageFileNameFromMiliSec(miliSec);
        String folderPath = getFolderNameFromMiliSec(miliSec);
        try {
            if (Build.VERSION.SDK_INT < 29) {
                String filePath = folderPath + "/" + fileName;
                Logger.d(TAG, "Thumbnail file : " + filePath);
                File fileSrc = new File(filePath);
                if (fileSrc.isFile()) {
                    // Decoded at 1/8 scale first, then resized. For example, a 1920x1080 image
                    // decodes to 240x135, which is then scaled to 230x130. The aspect ratio is not
                    // preserved.
                    bitmap = getBitmapFromFile(filePath);
                }else Logger.e(TAG, "Thumbnail file not exist");
                if(bitmap != null) {
                    int nWidth = 230;
                    int nHeight = 130;
                    bitmap = Bitmap.createScaledBitmap(bitmap, nWidth, nHeight, true);
                }else Logger.e(TAG, "bitmap is null");
            } else {
                Uri uriImage = FileManager.getImagesUri(getApplicationContext(), fileName);
                InputStream in = null;
                try {
                    in = getContentResolver().openInputStream(uriImage);
                    bitmap = BitmapFactory.decodeStream(in);
                    int nWidth = 230;
                    int nHeight = 130;
                    bitmap = Bitmap.createScaledBitmap(bitmap, nWidth, nHeight, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    try {
                        if(in != null) in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private String getImageFileNameFromMiliSec(long miliSec) {
        // The quoted parts are literal, so the name is the date digits, a hyphen, then hour,
        // minute and second each followed by h, m or s, then _F.jpg. It is formatted in the
        // device's default time zone, so it matches only if the files were named in the same zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd-HH'h'mm'm'ss's_F.jpg'", Locale.KOREA);
        String strDate = simpleDateFormat.format(new Date(miliSec));
        return strDate;
    }

    private String getFolderNameFromMiliSec(long miliSec) {
        // The same stamp as the file name without the _F.jpg suffix, so the image sits inside a
        // folder named after its own event time under PARKING_IMPACT_IMG_PATH.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd-HH'h'mm'm'ss's'", Locale.KOREA);
        String strDate = simpleDateFormat.format(new Date(miliSec));
        return FileManager.PARKING_IMPACT_IMG_PATH +"/"+ strDate;
    }

    private Bitmap getBitmapFromFile(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads every 8th pixel in each direction, 1/64 of the pixels, which keeps memory low
        // before the final resize.
        options.inSampleSize = 8;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Requests events from endTime - ONE_MONTH to endTime. The lock is set before the thread
     * starts so a scroll event arriving before the thread runs can't start a second request.
     * OkHttp callbacks don't run on the UI thread, so every view and flag update is posted with
     * runOnUiThread.
     */
    private void getHistory(final long endTime){
        mbScrollLock = true;
        Thread thread = new Thread(){
            @Override
            public void run() {
                mbScrollLock = true;
                long reqStartTime = endTime - ONE_MONTH;
                long reqEndTime = endTime;
                Logger.d(TAG, "### start : " + reqStartTime + ", end : " + reqEndTime);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(reqStartTime);
                Logger.d(TAG,"### start : " + calendar.getTime());
                calendar.setTimeInMillis(reqEndTime);
                Logger.d(TAG,"### end : " + calendar.getTime());
                RequestData.getInstance().getImpactEventHistory(reqStartTime, reqEndTime, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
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
                        // With no body the progress dialog is left open here; updateList or the
                        // other failure paths dismiss it.
                        if(response.body() == null){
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
                        // The body is read on the callback thread, because string() does network
                        // I/O and can be consumed only once.
                        final String body = response.body().string();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject json = new JSONObject(body);
                                    if(json.has("status") && json.getInt("status") == 401){
                                        // session expired: restart the app from the intro screen
                                        Toast.makeText(getApplicationContext(), R.string.toast_logout, Toast.LENGTH_SHORT).show();
                                        // Waits 1.5 s so the toast can show, then schedules
                                        // IntroActivity 100 ms ahead through AlarmManager and ends
                                        // the process, so the app starts again from the intro
                                        // screen. FLAG_CANCEL_CURRENT with the fixed request code
                                        // replaces any earlier pending intent with that code.
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent i = new Intent(getApplicationContext(), IntroActivity.class);
                                                PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 123456, i, PendingIntent.FLAG_CANCEL_CURRENT);
                                                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                                                am.set(AlarmManager.RTC, System.currentTimeMillis()+100, pi);
                                                System.exit(0);
                                            }
                                        }, 1500);
                                        dismissProgressDlg();
                                    }else{
                                        JSONArray jsonArray = json.getJSONArray("data");
                                        // Cleared before parsing so a successful response moves
                                        // the next scroll on to an older window; updateList sets
                                        // it again if parsing fails.
                                        mbReloadFail = false;
                                        updateList(jsonArray);
                                        Logger.d(TAG, "Body:"+body);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    mbReloadFail = true;
                                    showToast(getString(R.string.lte_state_loading_fail));
                                    mlayoutEmpty.setVisibility(View.VISIBLE);
                                } finally {
                                    // Runs for the 401 path too, so the list is unlocked even
                                    // while the restart is pending.
                                    mbScrollLock = false;
                                    dismissProgressDlg();
                                }
                            }
                        });

                    }
                });
            }
        };
        thread.start();
    }

    private void clearBadge() {
        // Resets the stored count and broadcasts a zero badge count for this package. The class
        // name string has to match the launcher entry class for the badge to be cleared.
        prefManager.setInt("PREF_KEY_BADGE_COUNT", 0);

        Intent intentBadge = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intentBadge.putExtra("badge_count_package_name", getPackageName());
        intentBadge.putExtra("badge_count_class_name", "com.solronix.finevu2.IntroActivity");
        intentBadge.putExtra("badge_count", 0);
        sendBroadcast(intentBadge);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels both pending hides and hides the panel, so it is closed when the activity comes
        // back and no hide runs while stopped.
        mInfoHandler.removeCallbacks(mInfoRunnable);
        mAutoShowHandler.removeCallbacks(mAutoShowRunnable);
        mtvInfo.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Clears the click listener only if this view still uses the current static adapter; if a
        // newer instance has replaced it, that instance's listener is left alone. Detaching the
        // adapter then releases the list's hold on it.
        if (mlvHistory.getAdapter() == mAdapter) {
            mAdapter.setItemClick(null);
        }
        mlvHistory.setAdapter(null);
        super.onDestroy();
    }
}
