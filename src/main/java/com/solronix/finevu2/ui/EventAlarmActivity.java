/*
 * Shows parking-event results stored in preferences: impact and motion counts as three-digit
 * numbers, recording start and stop times, and a bar with a marker for each impact placed between
 * those times. updateUi binds the views and the title bar, and updateData reads the preference
 * keys and fills the views. Both run at creation and again whenever the local "parking_impact"
 * broadcast arrives. The receiver is registered in onCreate and unregistered in onDestroy. The bar
 * is drawn once into a bitmap by ImpactBarView, using the percentages in marImpact, after the
 * marker image has been measured.
 */
package com.solronix.finevu2.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solronix.finevu2.R;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.Util;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public class EventAlarmActivity extends BaseActivity {

    private static final String TAG = "EventAlarmActivity";

    private Context mContext;

    private TextView mtvImpact, mtvMotion, mtvRecStartTime, mtvRecEndTime;
    private TextView mtvEa1, mtvEa2;
    private ImageView mivEvent;
    /**
     * Position of each impact as a whole percent from 0 to 100 of the recording span.
     * ImpactBarView reads it when it draws.
     */
    private ArrayList<Integer> marImpact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eventalarm);
        mContext = this;

        updateUi();
        updateData();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solronix.finevu2.parking_impact");
        // Registers on the application context's LocalBroadcastManager, the same instance
        // onDestroy unregisters from.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, intentFilter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateUi() {

        titleImg.setVisibility(View.GONE);
        topBarRBtn.setVisibility(View.INVISIBLE);
        titleText.setText(getString(R.string.event_notice_title));
        topBarLBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mtvImpact  = (TextView) findViewById(R.id.impactText);
        mtvMotion  = (TextView) findViewById(R.id.motionText);
        mtvRecStartTime = (TextView) findViewById(R.id.recStartTimeTV);
        mtvRecEndTime = (TextView) findViewById(R.id.recEndTimeTV);
        mtvEa1 = (TextView) findViewById(R.id.tvEa1);
        mtvEa2 = (TextView) findViewById(R.id.tvEa2);
        // For any language other than Korean these two labels are hidden but keep their layout
        // space.
        if(!Locale.getDefault().getLanguage().equals("ko")){
            mtvEa1.setVisibility(View.INVISIBLE);
            mtvEa2.setVisibility(View.INVISIBLE);
        }
    }

    private void updateData(){
        // A missing key yields "", which sends each field below to its default text.
        String ImpactEvent = prefManager.getString("PREF_KEY_IMPACT_EVENT", "");
        String MotionEvent = prefManager.getString("PREF_KEY_MOTION_EVENT", "");

        String RecStartTime = prefManager.getString("PREF_KEY_REC_START_TIME", "");
        String RecStopTime = prefManager.getString("PREF_KEY_REC_STOP_TIME", "");

        String ImpactEventList = prefManager.getString("PREF_KEY_IMPACT_EVENT_LIST", "");


        if(ImpactEvent.length() > 0){
            try
            {
                // "%03d" pads to three digits: "7" shows as "007". A non-numeric value shows
                // "000", and values above 999 keep all their digits.
                mtvImpact.setText(String.format(Locale.getDefault(), "%03d", Integer.parseInt(ImpactEvent)));
            }
            catch(Exception e)
            {
                mtvImpact.setText("000");
            }
        }else{
            mtvImpact.setText("000");
        }

        if(MotionEvent.length() > 0){
            try
            {
                    mtvMotion.setText(String.format(Locale.getDefault(), "%03d", Integer.parseInt(MotionEvent)));
                }
            catch(Exception e)
            {
                mtvMotion.setText("000");
            }
        }else{
            mtvMotion.setText("000");
        }


        if(RecStartTime.length() > 0){
            mtvRecStartTime.setText(RecStartTime);
        }else{
            mtvRecStartTime.setText(getString(R.string.carpos_none));
        }

        if(RecStopTime.length() > 0){
            mtvRecEndTime.setText(RecStopTime);
        }else{
            mtvRecEndTime.setText(getString(R.string.carpos_none));
        }

        // The impact bar is built only when both times are present. Otherwise the marker image is
        // left untouched.
        if(RecStartTime.length() != 0 && RecStopTime.length() != 0){
            try {
                long start = Util.getCurrentTime(RecStartTime);
                long end = Util.getCurrentTime(RecStopTime);
                // All times come from Util.getCurrentTime, so start, end and each impact share one
                // unit, and only their ratios matter.
                long total = end - start;
                long Impacttime = 0;

                JSONArray mimpactListArray = new JSONArray(ImpactEventList);
                marImpact = new ArrayList<>();
                for (int i = 0; i < mimpactListArray.length(); i++)
                {
                    Impacttime = Util.getCurrentTime(mimpactListArray.get(i).toString()) - start;
                    // Converts an impact into a percent of the span: with start 1000, end 3000 and
                    // an impact at 1500, the result is 500*100/2000 = 25. Impacts before start
                    // give negative values and impacts after end give values above 100. The range
                    // check below drops both.
                    int impactData = (int) (Impacttime * 100f / total);
                    Logger.e(TAG, "## impactTime string : " + Util.getCurrentTime(mimpactListArray.get(i).toString()));
                    Logger.e(TAG, "## start : " + start + ", end : " + end);
                    Logger.e(TAG, "## mimpactListArray.get(i).toString() : " + mimpactListArray.get(i).toString());
                    Logger.e(TAG, "## impactData : " + impactData + ", impactTime : " + Impacttime + ", timeTotal : " + total);
                    if(impactData >= 0 && impactData <= 100)
                        marImpact.add(impactData);
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            mivEvent = (ImageView)findViewById(R.id.iv_marker);
            // The pre-draw callback runs after layout, when getMeasuredWidth and getMeasuredHeight
            // of the image view are known.
            mivEvent.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            try {
                                // Remove after the first run so it doesn't fire forever
                                mivEvent.getViewTreeObserver().removeOnPreDrawListener(this);

                                // The bar view is never attached to a window. It is drawn straight
                                // into a bitmap sized from the image view's measurement, converted
                                // through Util.convertPixelsToDp.
                                ImpactBarView mPView = new ImpactBarView(getApplicationContext(), marImpact);

                                Bitmap bmp = Bitmap.createBitmap((int) Util.convertPixelsToDp(mivEvent.getMeasuredWidth(), mContext),
                                        (int) Util.convertPixelsToDp(mivEvent.getMeasuredHeight(), mContext), Bitmap.Config.ARGB_8888);


                                Canvas canvas = new Canvas(bmp);
                                mPView.draw(canvas);

                                mivEvent.setImageBitmap(bmp);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Returning true lets the current draw pass go ahead.
                            return true;
                        }
                    });
        }

    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solronix.finevu2.parking_impact".equals(action)) {
                // Rebuilds the views and reloads every preference. This also adds a new pre-draw
                // listener, so the bar is redrawn from the fresh marImpact.
                updateUi();
                updateData();
            }
        }
    };

    /**
     * An inner class so it can use the activity's getWindowManager and mContext while sizing
     * itself.
     */
    class ImpactBarView extends View {

        /**
         * Marker size in pixels. The marker bitmap is scaled to exactly this size, and half the
         * width is used to center it over its point.
         */
        private final static int MARKER_W = 24;
        private final static int MARKER_H = 35;

        private Context context;
        private Bitmap mbmMarker, mbmBackground;
        private ArrayList<Integer> mImpactList;

        private int mnBarW, mnBarH, mnScreenW, mnScreenH;
        private float mnSizeOfOne;

        public ImpactBarView(Context context, ArrayList<Integer> impactList) {
            super(context);
            this.context = context;
            this.mImpactList = impactList;

            init();
        }

        private void init() {

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            mnScreenW = displayMetrics.widthPixels;
            mnScreenH = displayMetrics.heightPixels;

            // The bar is 80% of the screen width, converted with the activity context.
            mnBarW = (int) Util.convertPixelsToDp(mnScreenW* 0.8f, mContext);

            Bitmap background;
            // Chooses the Korean, the _jp or the _en background by the default language, matching
            // the locale check in updateUi.
            if(Locale.getDefault().getLanguage().equals("ko")){
                background  = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_parking_event);
            }else if(Locale.getDefault().getLanguage().equals("ja")){
              background  = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_parking_event_jp);
            }else{
               background  = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_parking_event_en);
            }
            // Pixels per percent on the bar less a 10-pixel margin: a bar width of 410 gives 4.0
            // per percent.
            mnSizeOfOne = (float) (mnBarW - 10) / 100;

            // The background is stretched to the bar width and a fixed height of 30, without
            // filtering.
            mbmBackground = Bitmap.createScaledBitmap(background, mnBarW, 30, false);

            Bitmap marker = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_event);
            mbmMarker = Bitmap.createScaledBitmap(marker, MARKER_W, MARKER_H, false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // The bar starts 5% of the screen width in. It is drawn 16 down so the 35-high markers
            // at y 0 overlap its top.
            int nOffsetX = (int) Util.convertPixelsToDp(mnScreenW* 0.05f, mContext);
            canvas.drawBitmap(mbmBackground, nOffsetX, 16, null);
            for (int i = 0; i < mImpactList.size(); i++) {
                // Marker x is percent times mnSizeOfOne, plus 5, minus half the marker width, plus
                // the offset. With 4.0 per percent and 25%, this gives 100+5-12 = 93 past the
                // offset, so the marker's center sits at 105. The 5 is half of the 10 removed in
                // mnSizeOfOne, so 0% and 100% land 5 pixels inside each end of the bar.
                int impactIndex = (int) (mnSizeOfOne * mImpactList.get(i));
                canvas.drawBitmap(mbmMarker, impactIndex + 5 - MARKER_W/2 + nOffsetX, 0, null);
            }
        }
    }

}
