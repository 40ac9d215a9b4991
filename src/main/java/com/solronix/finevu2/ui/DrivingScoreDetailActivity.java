/*
 * Shows a month-by-month driving score bar graph with a matching row of month labels, built from a
 * DriveScore list and a month-string list passed in the launching Intent. Both lists are reversed
 * on arrival and read by the same index, so graph bar i, month label i and the score, distance and
 * count texts all describe one entry. A tap on either horizontal list goes through
 * RecyclerTouchListener to a ClickListener. That listener highlights the position in both
 * adapters, scrolls the other list, and fills the summary from that entry, or with "-" when its
 * data flag is false.
 */
package com.solronix.finevu2.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solronix.finevu2.R;
import com.solronix.finevu2.data.DriveScore;
import com.solronix.finevu2.ui.custom.MonthGraph_Recycle_Adapter;
import com.solronix.finevu2.ui.custom.MonthText_Recycle_Adapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class DrivingScoreDetailActivity extends BaseActivity {
    private TextView selected_score_tv;
    private String todayMonth;

    private RecyclerView graph_Recycle_layout;
    private RecyclerView month_header_layout;

    /**
     * Score of each entry as text, in all_data_array order after the reverse, so it can be handed
     * straight to the graph adapter and the large score view.
     */
    private ArrayList<String> graph_score_array = new ArrayList<String>();
    private ArrayList<String> month_header_array = new ArrayList<String>();
    /**
     * Per-entry data flag. False means that month is shown with "-" in every summary field instead
     * of its values.
     */
    private ArrayList<Boolean> month_isdata_array = new ArrayList<Boolean>();
    /**
     * The initial empty list is replaced in onCreate by the "sortedList" extra.
     */
    private ArrayList<DriveScore> all_data_array = new ArrayList<DriveScore>();
    private TextView drive_distance_tv;
    private TextView drive_count_vt;

    private View drive_distance_count_View;
    private TextView mtvInfo;

    /**
     * Callback that RecyclerTouchListener calls with the touched child and its adapter position.
     * Both listeners here leave onLongClick empty.
     */
    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actlvity_driving_score_detail);
        // Both extras are required: a missing one leaves a null list, and Collections.reverse
        // below throws on it.
        all_data_array = (ArrayList<DriveScore>) getIntent().getSerializableExtra("sortedList");
        month_header_array = getIntent().getStringArrayListExtra("monthList");

        // Reversing both lists in place keeps them index-aligned. The last index after this is the
        // entry that settingUI selects and scrolls to at start.
        Collections.reverse(all_data_array);
        Collections.reverse(month_header_array);

        titleText.setText(R.string.detail_drive_title);

        topBarLBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mtvInfo = findViewById(R.id.tv_info);
        topBarRBtn.setVisibility(View.INVISIBLE);
        topBarRBtn.setBackgroundResource(R.drawable.btn_info);
        topBarRBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is shown and a hide is scheduled only when it is hidden, so a tap while
                // it is visible neither extends the timer nor queues a second hide.
                if (mtvInfo.getVisibility() == View.GONE) {
                    mtvInfo.setVisibility(View.VISIBLE);
                    // create a Handler on the UI thread
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                                             @Override
                                             public void run() {
                                                 try {
                                                     DrivingScoreDetailActivity.this.runOnUiThread(new Runnable() {
                                                         @Override
                                                         public void run() {
                                                                 // Here we can update the UI from the UI thread.
                                                             if (mtvInfo != null) {
                                                                 mtvInfo.setVisibility(View.GONE);
                                                             }
                                                         }
                                                     });
                                                 } catch (Exception e) {
                                                     e.printStackTrace();
                                                 }
                                             }
                                         }
                            // hide the info text again after 10 seconds
                            , 10000);
                }
            }
        });

        settingUI();
    }

    private void settingUI() {
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM");
        todayMonth = dateformat.format(Calendar.getInstance().getTime());

        //그래프설정
        boolean isdata;
        // Fills the score and flag lists in the same order as all_data_array, so any index means
        // the same entry in all three.
        for (int i = 0; i < all_data_array.size(); i++) {
            graph_score_array.add(String.valueOf(all_data_array.get(i).getScore()));
            isdata = all_data_array.get(i).getData();
            month_isdata_array.add(isdata);
        }

        drive_distance_tv = findViewById(R.id.detail_distance_value);
        drive_count_vt = findViewById(R.id.detail_count_value);
        selected_score_tv = (TextView) findViewById(R.id.selected_score_large);

        // With no entries, the summary texts keep their layout defaults until a month is
        // tapped. A last month without data shows "-" in all three fields, as a tap on it does.
        if (all_data_array.size() > 0 && !month_isdata_array.get(month_isdata_array.size() - 1)) {
            selected_score_tv.setText("-");
            drive_distance_tv.setText("-");
            drive_count_vt.setText("-");
        } else if (all_data_array.size() > 0) {
            // The distance is divided by 1000 and shown with one decimal: a dist of 12345 becomes
            // 12.345 and is shown as "12.3". String.format uses the default locale, so the
            // separator may be a comma.
            double last_dist = (double) all_data_array.get(all_data_array.size() - 1).getDist() / 1000;
            drive_distance_tv.setText(String.format("%.1f", last_dist));
            drive_count_vt.setText(String.valueOf(all_data_array.get(all_data_array.size() - 1).getCount()));
            selected_score_tv.setText(graph_score_array.get(graph_score_array.size() - 1));
        }

        //그래프 리사이클러뷰 설정
        final LinearLayoutManager graphManager
                = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        graph_Recycle_layout = (RecyclerView) findViewById(R.id.recycle_graph);
        graph_Recycle_layout.setLayoutManager(graphManager);
        // The graph adapter gets scores, labels and flags. The month adapter below gets only the
        // labels. Both receive the activity's own lists, so later index lookups here match what
        // they display.
        final MonthGraph_Recycle_Adapter graph_adapter = new MonthGraph_Recycle_Adapter(this, graph_score_array, month_header_array, month_isdata_array);
        graph_Recycle_layout.setAdapter(graph_adapter);

        //달력 텍스트 리사이클러뷰 설정
        final LinearLayoutManager monthManager
                = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        month_header_layout = (RecyclerView) findViewById(R.id.recycle_month);
        month_header_layout.setLayoutManager(monthManager);
        final MonthText_Recycle_Adapter month_adapter = new MonthText_Recycle_Adapter(this, month_header_array);
        month_header_layout.setAdapter(month_adapter);

        //그래프 터치시 이번달 설정
        graph_Recycle_layout.addOnItemTouchListener(new RecyclerTouchListener(getApplication(), graph_Recycle_layout, new ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Marks the position as selected in both adapters and redraws them fully, then
                // scrolls the label row so the matching month stays visible.
                month_adapter.changeItem(position);
                month_adapter.notifyDataSetChanged();
                month_header_layout.getLayoutManager().scrollToPosition(position);

                graph_adapter.changeItem(position);
                graph_adapter.notifyDataSetChanged();

                // A position of -1 (a child with no adapter position) throws here.
                // RecyclerTouchListener catches and prints it, so the tap is dropped.
                boolean ischecked = month_isdata_array.get(position);
                if (ischecked) {

                    selected_score_tv.setText(graph_score_array.get(position));
                    double dist = (double) all_data_array.get(position).getDist() / 1000;
                    drive_distance_tv.setText(String.format("%.1f", dist));
                    drive_count_vt.setText(String.valueOf(all_data_array.get(position).getCount()));

                } else {
                    selected_score_tv.setText("-");
                    drive_distance_tv.setText("-");
                    drive_count_vt.setText("-");
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        //달력 터치시 이번달 설정
        month_header_layout.addOnItemTouchListener(new RecyclerTouchListener(getApplication(), month_header_layout, new ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Mirrors the graph handler, but scrolls the graph instead of the label row that
                // was tapped.
                month_adapter.changeItem(position);
                month_adapter.notifyDataSetChanged();

                graph_Recycle_layout.getLayoutManager().scrollToPosition(position);

                graph_adapter.changeItem(position);
                graph_adapter.notifyDataSetChanged();

                boolean ischecked = month_isdata_array.get(position);
                if (ischecked) {

                    selected_score_tv.setText(graph_score_array.get(position));
                    double dist = (double) all_data_array.get(position).getDist() / 1000;
                    drive_distance_tv.setText(String.format("%.1f", dist));
                    drive_count_vt.setText(String.valueOf(all_data_array.get(position).getCount()));
                } else {
                    selected_score_tv.setText("-");
                    drive_distance_tv.setText("-");
                    drive_count_vt.setText("-");
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        // Starts both rows at their last index, matching the entry whose values were put in the
        // summary above.
        graph_Recycle_layout.getLayoutManager().scrollToPosition(graph_score_array.size() - 1);
        month_header_layout.getLayoutManager().scrollToPosition(month_header_array.size() - 1);

        //바 클릭시 - 안되게
        drive_distance_count_View = findViewById(R.id.drive_distance_count_View);
        // Setting a listener makes the view clickable, so it consumes taps instead of letting them
        // reach views beneath it.
        drive_distance_count_View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //여기는 비워두세요 ^^;;
            }
        });
    }

    //월 텍스트
    public String getmonthText(String input) {
        // Returns the second dash-separated part without leading zeros: a second part of "07"
        // gives "7". Input with no dash throws ArrayIndexOutOfBoundsException, and a non-numeric
        // part throws NumberFormatException.
        String[] temp = input.split("-");
        return String.valueOf(Integer.parseInt(temp[1]));
    }

    /**
     * Watches touches on a RecyclerView without consuming them. It reports single taps from
     * onInterceptTouchEvent and long presses from the GestureDetector callback.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        private GestureDetector gestureDetector;
        private DrivingScoreDetailActivity.ClickListener clickListener;

        public RecyclerTouchListener(Context context, final RecyclerView recycleView, final DrivingScoreDetailActivity.ClickListener clickListener) {
            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes gestureDetector.onTouchEvent return true on the up
                    // event of a single tap, which is the signal onInterceptTouchEvent uses to
                    // fire onClick.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Finds the child under the press point, because the gesture callback only
                    // receives the event, not the view.
                    View child = recycleView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onLongClick(child, recycleView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Because of the short-circuit, events that land outside any child are not passed to
            // the detector. A click fires only on the event for which the detector reports a
            // completed tap.
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                try {
                    // Exceptions from the callback, such as an index lookup with position -1, are
                    // printed and swallowed so touch dispatch continues.
                    clickListener.onClick(child, rv.getChildAdapterPosition(child));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Returning false leaves scrolling and child touches to the RecyclerView, and it means
            // onTouchEvent below is not called for this listener.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }
}
