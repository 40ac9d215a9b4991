/*
 * Shows a driving-score screen: it fetches per-trip score records from the server, groups them by
 * month, draws a six-month bar graph and animates a score gauge. onCreate builds the views and
 * month list through settingUI, then getDriveScore requests data; its callback hands the JSON to
 * updateScore on the UI thread. updateScore fills dataList, then runs settingMonthlyData,
 * settingMonthlyGraph and settingScore in that order, each building on the previous one's lists. A
 * background thread raises pStatus step by step and posts messages that myHandler turns into gauge
 * updates. An info popup and an emergency-dial dialog are also driven from this screen.
 */
package com.solronix.finevu2.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solronix.finevu2.R;
import com.solronix.finevu2.adapter.CallAdapter;
import com.solronix.finevu2.data.DriveScore;
import com.solronix.finevu2.fineServer.RequestData;
import com.solronix.finevu2.util.FirebaseEventAPI;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.Util;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity for the driving-score screen; the top bar views and prefManager it uses come from
 * BaseActivity.
 */
public class DrivingScoreActivity extends BaseActivity {

    private static final String TAG = "DrivingScoreActivity";

    // 팝업 안내
    private RelativeLayout mlayoutInfo;
    /**
     * Hides the info popup and cancels both pending auto-hide tasks.
     */
    private Button mbtnInfoClose;
    /**
     * Each handler posts a runnable that hides the info popup; the info-button listener cancels
     * and re-posts them.
     */
    private Handler mInfoHandler, mAutoShowHandler;
    private Runnable mInfoRunnable, mAutoShowRunnable;

    /**
     * Animated gauge value. It is raised by a worker thread and read by myHandler, starts at 0 and
     * is never reset, so a later animation only runs if its target score is higher.
     */
    int pStatus = 0;
    private Handler handler = new Handler();
    private ProgressArcView progress_score;
    private TextView progress_scoreText, drive_distance_tv, drive_count_tv;
    private ImageView score_arrow_image;

    private LayoutInflater inflater;
    private View convertView;
    private AlertDialog.Builder builder;
    private TextView titleTV;
    private Button closeBtn;
    private ListView dialogList;
    private RelativeLayout clickSosLayout; // 긴급 전화 레이아웃
    private int callDialogMode = 0; // CallDialog 움직임 모드

    private RelativeLayout graph_monthly_layout; // 월별 그래프 레이아웃
    private ImageView graph_score1, graph_score2, graph_score3, graph_score4, graph_score5, graph_score6;
    private TextView graph_score1_tv, graph_score2_tv, graph_score3_tv, graph_score4_tv, graph_score5_tv, graph_score6_tv;
    private TextView month_text1, month_text2, month_text3, month_text4, month_text5, month_text6;
    /**
     * Color for the gauge track and for bars of months that have no data.
     */
    private String getColor_gray = "#e5e5e5";

    private CallAdapter callAdapter;

    // dataList 는 서버에서 가져온 날짜별 점수 목록
    // monthlist 는 기준 월을 기준으로 한 월 단위 데이터 목록
    // sortedDataList 는 monthlist의 데이터를 토대로 월 별 데이터 목록
    private ArrayList<DriveScore> dataList = new ArrayList<>();
    /**
     * Month keys in "yyyy-MM" form, newest first, built once in settingUI.
     */
    private ArrayList<String> monthList = new ArrayList<>();
    /**
     * The first six entries of monthList, filled when the graph is drawn.
     */
    private ArrayList<String> sixMonthList = new ArrayList<>();
    /**
     * One aggregated DriveScore per monthList entry, in the same newest-first order.
     */
    private ArrayList<DriveScore> sortedDataList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driving_habits);

        titleText.setText(R.string.driving_title);
        topBarRBtn.setVisibility(View.INVISIBLE);
        // Finishes the activity to go back.
        topBarLBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mlayoutInfo = findViewById(R.id.layout_info);
        mbtnInfoClose = findViewById(R.id.btn_info_close);
        // These listeners use mInfoHandler and mAutoShowHandler, which are created further down;
        // this works because clicks are only delivered after onCreate returns.
        mbtnInfoClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInfoHandler.removeCallbacks(mInfoRunnable);
                mAutoShowHandler.removeCallbacks(mAutoShowRunnable);
                mlayoutInfo.setVisibility(View.GONE);
            }
        });

        mAutoShowHandler = new Handler();
        // Hides the info popup when it runs. The runnable only posts the hide to the UI thread, so
        // it works whichever thread runs it.
        mAutoShowRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(mlayoutInfo != null) {
                                Logger.d(TAG, "# mAutoShowRunnable - mtvInfo gone");
                                mlayoutInfo.setVisibility(View.GONE);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        topBarRBtn.setVisibility(View.VISIBLE);
        topBarRBtn.setBackgroundResource(R.drawable.btn_info);
        // Toggles the info popup. Opening it schedules an automatic hide after 10 seconds; closing
        // it, or opening it again, first cancels any pending hide.
        topBarRBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mInfoHandler.removeCallbacks(mInfoRunnable);
                mAutoShowHandler.removeCallbacks(mAutoShowRunnable);

                if(mlayoutInfo.getVisibility() == View.GONE) {
                    mlayoutInfo.setVisibility(View.VISIBLE);
                    // 10 * 1000 ms gives the 10-second display time.
                    mInfoHandler.postDelayed(mInfoRunnable, 10 * 1000);
                }
                else {
                    mlayoutInfo.setVisibility(View.GONE);
                }
            }
        });

        mInfoHandler = new Handler();
        // Hides the popup when the 10-second delay posted by the info button runs out.
        mInfoRunnable = new Runnable() {

            @Override
            public void run() {
                try {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if(mlayoutInfo != null) {
                                Logger.d(TAG, "# mInfoRunnable - mtvInfo gone");
                                mlayoutInfo.setVisibility(View.GONE);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // The progress dialog stays up until the request fails or its response is handled.
        showProgressDlg("데이터를 불러오고 있습니다.", true);
        settingUI();
        // settingUI must run first, because the response handling reads the month list and views
        // it prepares.
        getDriveScore(); // API 호출하는 곳
    }

    /**
     * Created with the activity on the main thread, so its messages are handled there and it can
     * touch views the worker thread may not.
     */
    Handler myHandler = new Handler() {
        // 2.핸들러를 정의한다.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // The thread below counts pStatus up; each message draws the count it reached.
                if (pStatus <= 100) {
                    // 3.화면 진행바에 진행 상태를 표시한다.
                    progress_score.setProgress(pStatus);
                    // The gauge sweep is 270 degrees over 100 points, so each point turns the
                    // arrow 2.7 degrees; a score of 50 turns it 135 degrees.
                    score_arrow_image.setRotation(2.7f * pStatus);
                }
            }

        }
    };

    /**
     * 화면 View 참조 및 클릭 이벤트 Setting
     * 긴급전화 버튼
     * 월 목록 생성
     */
    private void settingUI() {
        //뷰의 id를 참조
        progress_score = (ProgressArcView) findViewById(R.id.circle_progress_view);
        // Together with the 270-degree sweep, the -225 start angle sets the arc the gauge fills.
        progress_score.setStartAngle(-225f);
        progress_score.setSweepAngle(270f);

        // The gauge and the monthly graph both open the detail screen with the month keys and the
        // per-month aggregates.
        progress_score.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent showDriveDetail = new Intent(getApplicationContext(), DrivingScoreDetailActivity.class);
                showDriveDetail.putExtra("monthList", monthList);
                showDriveDetail.putExtra("sortedList", sortedDataList);
                startActivity(showDriveDetail);
            }
        });

        score_arrow_image = (ImageView) findViewById(R.id.driving_arrow);
        progress_scoreText = (TextView) findViewById(R.id.score_number_text);

        clickSosLayout = (RelativeLayout) findViewById(R.id.sos_box);
        clickSosLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEmergenView();
            }
        });

        graph_monthly_layout = (RelativeLayout) findViewById(R.id.graph_monthly);
        graph_monthly_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent showDriveDetail = new Intent(getApplicationContext(), DrivingScoreDetailActivity.class);
                showDriveDetail.putExtra("monthList", monthList);
                showDriveDetail.putExtra("sortedList", sortedDataList);
                startActivity(showDriveDetail);
            }
        });
        graph_score1_tv = (TextView) findViewById(R.id.graph_score1_text);
        graph_score2_tv = (TextView) findViewById(R.id.graph_score2_text);
        graph_score3_tv = (TextView) findViewById(R.id.graph_score3_text);
        graph_score4_tv = (TextView) findViewById(R.id.graph_score4_text);
        graph_score5_tv = (TextView) findViewById(R.id.graph_score5_text);
        graph_score6_tv = (TextView) findViewById(R.id.graph_score6_text);

        graph_score1 = (ImageView) findViewById(R.id.graph_score1);
        graph_score2 = (ImageView) findViewById(R.id.graph_score2);
        graph_score3 = (ImageView) findViewById(R.id.graph_score3);
        graph_score4 = (ImageView) findViewById(R.id.graph_score4);
        graph_score5 = (ImageView) findViewById(R.id.graph_score5);
        graph_score6 = (ImageView) findViewById(R.id.graph_score6);

        month_text1 = (TextView) findViewById(R.id.month_text1);
        month_text2 = (TextView) findViewById(R.id.month_text2);
        month_text3 = (TextView) findViewById(R.id.month_text3);
        month_text4 = (TextView) findViewById(R.id.month_text4);
        month_text5 = (TextView) findViewById(R.id.month_text5);
        month_text6 = (TextView) findViewById(R.id.month_text6);

        drive_distance_tv = (TextView) findViewById(R.id.drive_distance_value);
        drive_count_tv = (TextView) findViewById(R.id.drive_count_value);


        // Month List 만들기
        SimpleDateFormat format_date = new SimpleDateFormat("yyyy-MM"); // 데이터 만들기 위한 format
        Calendar cal = Calendar.getInstance();

        // Walks back from the current month, one month per pass, adding "yyyy-MM" keys. It stops
        // at a fixed cutoff month or after 24 entries.
        for(int i=0; i<24; i++) {
            format_date.format(cal.getTime());
            String beforeDate = format_date.format(cal.getTime());
            Logger.d(TAG, beforeDate);
            monthList.add(beforeDate);

            // 2019-08 까지만 목록에 넣고, 6개월이 안 되면 이전 달로 채운다.
            if (beforeDate.equals("2019-08")) {
                if (monthList.size() < 6) {
                    int listSize = monthList.size();
                    for(int j=listSize; j<6; j++) {
                        cal.add(Calendar.MONTH, -1);
                        format_date.format(cal.getTime());
                        String beforeDate6 = format_date.format(cal.getTime());
                        Logger.d(TAG, beforeDate6);
                        monthList.add(beforeDate6);
                    }
                }
                break;
            }
            // Steps the calendar back one month for the next pass.
            cal.add(Calendar.MONTH, -1);
        }

    }

    /**
     * 메인의 점수 정보 Setting
     */
    private void settingScore() {
        // Reads the score, distance and count stored in preferences as strings, then parses the
        // score and distance as numbers.
        String getDrivingScore = prefManager.getString("PREFKEY_DRIVING_HABBIT_SCORE", "");
        final int drivingScore = Integer.parseInt(getDrivingScore);
        String getDrivingDis = prefManager.getString("PREFKEY_DRIVING_HABBIT_DISTANCE", "");
        double drivingDis = Double.valueOf(getDrivingDis);
        String getDrivingCnt = prefManager.getString("PREFKEY_DRIVING_HABBIT_COUNT", "");

        progress_scoreText.setText(getDrivingScore);
        // Distance is divided by 1000 and shown with one decimal; 12345 becomes "12.3".
        drive_distance_tv.setText(String.format("%.1f", (drivingDis / 1000d)));
        drive_count_tv.setText(getDrivingCnt);

        // Animates the gauge off the UI thread: pStatus goes up by one every 40 ms until it
        // reaches the score, and each step posts message 0 to myHandler. A score of 80 takes about
        // 3.2 seconds.
        new Thread(new Runnable() {
            // 1.Thread의 run()으로 핸들러를 실행한다.
            @Override
            public void run() {
                // The gauge gets the gray track color, and setColor's band color for the score as
                // both fill colors.
                progress_score.setColor(Color.parseColor(getColor_gray), Color.parseColor(setColor(drivingScore)), Color.parseColor(setColor(drivingScore)));

                while (pStatus < drivingScore) {
                    pStatus++;
                    try {
                        Thread.sleep(40); // 프로그레스 속도 조절
                        myHandler.sendEmptyMessage(0); // 2.핸들러를 호출한다.
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Requests summary statistics; absent keys count as 0, and the values go to the three-argument
     * settingScore. Failures and empty bodies only end the request, with nothing changed on
     * screen.
     */
    private void getDriveScoreStat() {
        RequestData.getInstance().sendGetDriveScoreStat(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.body() == null) {
                        Logger.e(TAG, "[GetStateThread] onResponse : empty body");
                        return;
                    }

                    // The body can only be read once, so it is kept as a string before parsing.
                    String body = response.body().string();

                    JSONObject obj = new JSONObject(body);

                    int score = (obj.has("score") ? obj.getInt("score") : 0);
                    double distance = (obj.has("distance") ? obj.getDouble("distance") : 0);
                    int count = (obj.has("count") ? obj.getInt("count") : 0);

                    settingScore(score, distance, count);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

        });
    }

    /**
     * 메인의 점수 정보 Setting
     */
    private void settingScore(final int drivingScore, final double drivingDis, final int drivingCnt) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress_scoreText.setText(String.valueOf(drivingScore));
                // Unlike the other overload, distance is printed unformatted; 12345.0 becomes
                // "12.345".
                drive_distance_tv.setText(String.valueOf(drivingDis / 1000d));
                drive_count_tv.setText(String.valueOf(drivingCnt));
            }
        });

        // Shares pStatus with the other overload, so the animation resumes from wherever an
        // earlier run stopped.
        new Thread(new Runnable() {
            // 1.Thread의 run()으로 핸들러를 실행한다.
            @Override
            public void run() {
                progress_score.setColor(Color.parseColor(getColor_gray), Color.parseColor(setColor(drivingScore)), Color.parseColor(setColor(drivingScore)));

                while (pStatus < drivingScore) {
                    pStatus++;
                    try {
                        Thread.sleep(40); // 프로그레스 속도 조절
                        myHandler.sendEmptyMessage(0); // 2.핸들러를 호출한다.
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * 날짜, 점수, 급가속, 급감속, 거리, 과속 Data
     */
    private void getDriveScore() {
        // OkHttp calls back on a background thread: the body is read there, and parsing and view
        // updates are posted to the UI thread.
        RequestData.getInstance().sendGetDriveScore(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The progress dialog is dismissed on failure. When the body is null, the method
                // returns without dismissing it.
                dismissProgressDlg();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.body() == null) {
                    // TODO 여기서 서버에서 제대로 오지 않았을 때 대처 코드 넣어 주아야 함.
                    return;
                }

                final String body = response.body().string();

                // updateScore changes views, so it must run on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                                JSONObject obj = new JSONObject(body);
                                // Expects an object with a "data" array; a missing key throws and
                                // is only logged, then the finally block closes the dialog.
                                JSONArray arr = obj.getJSONArray("data");
                                updateScore(arr);

                            Logger.d(TAG, "Body:" + body);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        finally{
                            dismissProgressDlg();
                        }
                    }
                });

            }

        });
    }

    /**
     * JSON 에서 받은 데이터, dataList에 저장
     */
    private void updateScore(JSONArray arr) {
        // Turns each array item into a DriveScore and adds it to dataList. Fields absent from an
        // item keep the DriveScore defaults, and createdTime milliseconds become a date string
        // through Util.
        try {
            final int size = arr.length();

            try {
                for (int i = 0; i < size; i++) {
                    JSONObject item = arr.getJSONObject(i);
                    DriveScore driveScore = new DriveScore();

                    if (item.has("createdTime"))
                        driveScore.setDate(Util.millisecondToDate(item.getLong("createdTime")));

                    if (item.has("score"))
                        driveScore.setScore(item.getInt("score"));

                    if (item.has("accel"))
                        driveScore.setAccel(item.getInt("accel"));

                    if (item.has("deAccel"))
                        driveScore.setDeaccel(item.getInt("deAccel"));

                    if (item.has("dist"))
                        driveScore.setDist(item.getInt("dist"));

                    if (item.has("overSpeed"))
                        driveScore.setOverSpeed(item.getInt("overSpeed"));

                    Logger.d(TAG, "[updateScore] createdTime:" + driveScore.getDate() + ", score:" + driveScore.getScore()
                            + ", accel:" + driveScore.getAccel() + ", deAccel:" + driveScore.getDeaccel()
                            + ", dist:" + driveScore.getDist() + ", overSpeed:" + driveScore.getOverSpeed());

                    dataList.add(driveScore);
                }

                // The order matters: the graph reads sortedDataList built by settingMonthlyData,
                // and settingScore starts the gauge after both.
                settingMonthlyData(); // MonthList 에 대한 DriveScore 만들기
                settingMonthlyGraph(); // 생성된 MonthList 그래프 그리기
                settingScore(); // 상단점수

            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        finally{
            dismissProgressDlg();
        }
    }

    /**
     * 점수 데이터가 있는 달, 없는 달 구분
     */
    private void settingMonthlyData() {
        // For each month key, adds up every record whose date string contains that key, then
        // stores one DriveScore holding the totals. Records that match no key are left out.
        for(int j=0; j<monthList.size(); j++) {

            int totalDataCnt = 0;
            int total_score = 0; // 총 점수
            int total_dist = 0;
            int total_overSpeed = 0;
            int total_accel = 0;
            int total_deaccel = 0;

            for (int i = 0; i < dataList.size(); i++) {
                if(dataList.get(i).getDate().contains(monthList.get(j))) {
                    total_score += dataList.get(i).getScore();
                    total_dist += dataList.get(i).getDist();
                    total_overSpeed += dataList.get(i).getOverSpeed();
                    total_accel += dataList.get(i).getAccel();
                    total_deaccel += dataList.get(i).getDeaccel();
                    totalDataCnt += 1;
                }
            }

            // Month 기준으로 Data 만들기
            int monthScore = 0;
            DriveScore savingDriveData = new DriveScore();
            if (totalDataCnt != 0) {
                // The monthly score is the rounded mean: scores 70 and 85 give 77.5, which rounds
                // to 78. Distance and event counts are summed, not averaged.
                double mScore = ((double)total_score) / ((double) totalDataCnt);
                monthScore = (int) Math.round(mScore);
                // The data flag marks months that had records, so a month with a real score of 0
                // can be told apart from an empty one.
                savingDriveData.setData(true);
            }

            // A month with no records is still added, with score 0 and the flag unset, so
            // sortedDataList stays aligned with monthList.
            savingDriveData.setDate(monthList.get(j));
            savingDriveData.setScore(monthScore);
            savingDriveData.setOverSpeed(total_overSpeed);
            savingDriveData.setAccel(total_accel);
            savingDriveData.setDeaccel(total_deaccel);
            savingDriveData.setCount(totalDataCnt);
            savingDriveData.setDist(total_dist);
            sortedDataList.add(savingDriveData);

            // 점수가 없을 때
            // 지금 총 점수가 0일 경우, 거리로 확인하는 식인데, 거리가 0 인 경우에도 점수가 나올 수 있으므로,
            // Data 가 있는지 없는지 하는 Data로 체크하는 항목을 추가한다.
        }
    }

    /**
     * Monthly Graph 설정
     * 최근 6개월 막대 그래프 및 월 표현
     */
    private void settingMonthlyGraph() {
        ArrayList<Integer> scoreList = new ArrayList<>();
        ArrayList<Boolean> dataCheckList = new ArrayList<>();

        // Takes the six newest month keys, or all of them if there are fewer.
        if (monthList.size() > 6) {
            for(int k=0; k<6; k++) {
                sixMonthList.add(monthList.get(k));
            }
        } else {
            for(int k=0; k<monthList.size(); k++) {
                sixMonthList.add(monthList.get(k));
            }
        }

        // 만들어진 List 를 6개월 고려해서 설정
        for(int i=0; i<sixMonthList.size(); i++) {
            // Collects each month's score and data flag from sortedDataList by matching its key,
            // so scoreList and dataCheckList follow sixMonthList's newest-first order.
            for(int j=0; j<sortedDataList.size(); j++) {
                if(sortedDataList.get(j).getDate().contains(sixMonthList.get(i))) {
                    scoreList.add(sortedDataList.get(j).getScore());
                    dataCheckList.add(sortedDataList.get(j).getData());
                }
            }
        }

        for(int i=0; i<sixMonthList.size(); i++) {
            // k runs backward, so the oldest month goes into slot 1 and the newest into slot 6.
            int k = sixMonthList.size() -i -1;
            // Characters 5 to 7 of "yyyy-MM" give the month number; "2020-03" gives 3.
            int month = Integer.parseInt(sixMonthList.get(k).substring(5,7));
            String color = setColor(scoreList.get(k));
            Logger.d(TAG, "점수와 색깔 : " + (scoreList.get(k)) + " ,  // " + color);


            switch (i) {
                case 0 :
                    month_text1.setText(month + "월");
                    // Months with data get a score label, a bar scaled by the score and the band
                    // color. Integer division happens first, so a 250-pixel bar with score 80
                    // becomes 250/100*80 = 160 pixels. Months without data get no label, a
                    // half-width bar and the gray color.
                    if (dataCheckList.get(k)) {
                        graph_score1_tv.setText(String.valueOf(scoreList.get(k)));
                        int graph_height = graph_score1.getLayoutParams().height;
                        graph_score1.getLayoutParams().height = graph_height/100 * scoreList.get(k);
                        graph_score1.setBackgroundColor(Color.parseColor(color));
                    } else {
                        graph_score1_tv.setText("");
                        int graph_width = graph_score1.getLayoutParams().width;
                        graph_score1.getLayoutParams().width = graph_width/2;
                        graph_score1.setBackgroundColor(Color.parseColor(getColor_gray));
                    }
                    // requestLayout is needed so the changed layout params take effect.
                    graph_score1.requestLayout();
                    graph_score1.setVisibility(View.VISIBLE);
                    break;

                case 1 :
                    month_text2.setText(month + "월");
                    if (dataCheckList.get(k)) {
                        graph_score2_tv.setText(String.valueOf(scoreList.get(k)));
                        int graph_height = graph_score2.getLayoutParams().height;
                        graph_score2.getLayoutParams().height = graph_height/100 * scoreList.get(k);
                        graph_score2.setBackgroundColor(Color.parseColor(color));
                    } else {
                        graph_score2_tv.setText("");
                        int graph_width = graph_score2.getLayoutParams().width;
                        graph_score2.getLayoutParams().width = graph_width/2;
                        graph_score2.setBackgroundColor(Color.parseColor(getColor_gray));
                    }
                    graph_score2.requestLayout();
                    graph_score2.setVisibility(View.VISIBLE);
                    break;

                case 2 :
                    month_text3.setText(month + "월");
                    if (dataCheckList.get(k)) {
                        graph_score3_tv.setText(String.valueOf(scoreList.get(k)));
                        int graph_height = graph_score3.getLayoutParams().height;
                        graph_score3.getLayoutParams().height = graph_height/100 * scoreList.get(k);
                        graph_score3.setBackgroundColor(Color.parseColor(color));
                    } else {
                        graph_score3_tv.setText("");
                        int graph_width = graph_score3.getLayoutParams().width;
                        graph_score3.getLayoutParams().width = graph_width/2;
                        graph_score3.setBackgroundColor(Color.parseColor(getColor_gray));
                    }
                    graph_score3.requestLayout();
                    graph_score3.setVisibility(View.VISIBLE);
                    break;

                case 3 :
                    month_text4.setText(month + "월");
                    if (dataCheckList.get(k)) {
                        graph_score4_tv.setText(String.valueOf(scoreList.get(k)));
                        int graph_height = graph_score4.getLayoutParams().height;
                        graph_score4.getLayoutParams().height = graph_height/100 * scoreList.get(k);
                        graph_score4.setBackgroundColor(Color.parseColor(color));
                    } else {
                        graph_score4_tv.setText("");
                        int graph_width = graph_score4.getLayoutParams().width;
                        graph_score4.getLayoutParams().width = graph_width/2;
                        graph_score4.setBackgroundColor(Color.parseColor(getColor_gray));
                    }
                    graph_score4.requestLayout();
                    graph_score4.setVisibility(View.VISIBLE);
                    break;

                case 4 :
                    month_text5.setText(month + "월");
                    if (dataCheckList.get(k)) {
                        graph_score5_tv.setText(String.valueOf(scoreList.get(k)));
                        int graph_height = graph_score5.getLayoutParams().height;
                        graph_score5.getLayoutParams().height = graph_height/100 * scoreList.get(k);
                        graph_score5.setBackgroundColor(Color.parseColor(color));
                    } else {
                        graph_score5_tv.setText("");
                        int graph_width = graph_score5.getLayoutParams().width;
                        graph_score5.getLayoutParams().width = graph_width/2;
                        graph_score5.setBackgroundColor(Color.parseColor(getColor_gray));
                    }
                    graph_score5.setVisibility(View.VISIBLE);
                    graph_score5.requestLayout();
                    break;

                case 5 :
                    month_text6.setText(month + "월");
                    if (dataCheckList.get(k)) {
                        graph_score6_tv.setText(String.valueOf(scoreList.get(k)));
                        int graph_height = graph_score6.getLayoutParams().height;
                        graph_score6.getLayoutParams().height = graph_height/100 * scoreList.get(k);
                        graph_score6.setBackgroundColor(Color.parseColor(color));
                    } else {
                        graph_score6_tv.setText("");
                        int graph_width = graph_score6.getLayoutParams().width;
                        graph_score6.getLayoutParams().width = graph_width/2;
                        graph_score6.setBackgroundColor(Color.parseColor(getColor_gray));
                    }
                    graph_score6.requestLayout();
                    graph_score6.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Logs a Firebase event before opening the emergency-call dialog.
     */
    private void openEmergenView() { // 긴급전화 클릭 이벤트
        FirebaseEventAPI.sendFirebaseLog("BTN_MAIN_ECALL");
        emergencyCall();
    }

    /**
     * Builds a dialog listing dial strings for the stored region index (default 8). Most regions
     * list fixed numbers that dial straight away. Region 8 lists categories from a resource array
     * first, and picking one replaces the list with that category's entries.
     */
    private void emergencyCall() {
        inflater = this.getLayoutInflater();
        convertView = inflater.inflate(R.layout.dialog_list_notice, null);
        builder = new AlertDialog.Builder(this);
        builder.setView(convertView);

        titleTV = convertView.findViewById(R.id.dialog_title_tv);
        closeBtn = convertView.findViewById(R.id.dialog_close_btn);
        dialogList = convertView.findViewById(R.id.dialog_list);
        titleTV.setText(getString(R.string.emergency_call));
        // Mode 0 means the list shows top-level entries; mode 1 means a region-8 subcategory list
        // is shown.
        callDialogMode = 0;
        callAdapter = new CallAdapter();

        // An index with no matching case leaves the list empty.
        int region = prefManager.getInt("PREF_KEY_SET_REGION", 8);
        switch (region){
            case 0 :
                callAdapter.addItem("911");
                break;
            case 1 :
                callAdapter.addItem("112");
                break;
            case 2 :
                callAdapter.addItem("999");
                break;
            case 3 :
                callAdapter.addItem("110");
                callAdapter.addItem("120");
                callAdapter.addItem("119");
                callAdapter.addItem("122");
                break;
            case 4 :
                callAdapter.addItem("999");
                break;
            case 5 :
                callAdapter.addItem("110");
                callAdapter.addItem("119");
                callAdapter.addItem("118");
                break;
            case 6 :
                callAdapter.addItem("999");
                callAdapter.addItem("994");
                break;
            case 7 :
                callAdapter.addItem("999");
                callAdapter.addItem("995");
                break;
            case 8 :
                // Region 8 shows category names from resources instead of numbers, so a tap opens
                // a second list rather than dialing.
                String[] nameList = getResources().getStringArray(R.array.callArray);
                for (int i = 0; i < nameList.length; i++) {
                    Log.d("PushAlarmActivity", "Push Alarm List : " + nameList[i]);
                    callAdapter.addItem(nameList[i]);
                }
                break;
            case 9 :
                callAdapter.addItem("110");
                callAdapter.addItem("119");
                break;
            case 10 :
                callAdapter.addItem("113");
                callAdapter.addItem("115");
                callAdapter.addItem("114");
                break;
            case 11 :
                callAdapter.addItem("000");
                break;
            case 12 :
                callAdapter.addItem("111");
                break;
        }


        dialogList.setAdapter(callAdapter);
        final AlertDialog dialog = builder.create();
        dialog.show();

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String item = (String) parent.getAdapter().getItem(position);
                // The region is read again at tap time to decide between the two-level menu and
                // dialing directly.
                if ( prefManager.getInt("PREF_KEY_SET_REGION", 8) == 8 ) {
                    if (callDialogMode == 0) {
                        titleTV.setText(item);
                        String[] resultArray = {};
                        // Positions 0 to 3 pick a sub-array; any other position leaves resultArray
                        // empty, which clears the list.
                        switch (position) {
                            case 0:
                                resultArray = getResources().getStringArray(R.array.callArray_position1);
                                break;
                            case 1:
                                resultArray = getResources().getStringArray(R.array.callArray_position2);
                                break;
                            case 2:
                                resultArray = getResources().getStringArray(R.array.callArray_position3);
                                break;
                            case 3:
                                resultArray = getResources().getStringArray(R.array.callArray_position4);
                                new ArrayAdapter<String>(DrivingScoreActivity.this, android.R.layout.simple_list_item_1,
                                        getResources().getStringArray(R.array.callArray_position4));
                                break;
                        }

                        callAdapter.removeAll();
                        for (int i = 0; i < resultArray.length; i++) {
                            Log.d("PushAlarmActivity", "Push Alarm List : " + resultArray[i]);
                            callAdapter.addItem(resultArray[i]);
                        }

                        dialogList.setAdapter(callAdapter);
                        // From now on a tap in this dialog dials the chosen entry.
                        callDialogMode = 1;
                    } else if (callDialogMode == 1) {
                        call(item);
                    }
                } else {
                    call(item);
                }
            }
        });
    }

    /**
     * Opens the dialer, without placing the call, for the entry. If the text holds parentheses,
     * only what is inside them is dialed, so "Name (123)" dials "123"; otherwise the whole text is
     * used.
     */
    private void call(String item) {
        int index = item.indexOf("(");
        int index1 = item.indexOf(")");
        String no = item;
        // 괄호 안에 번호가 있으면 그 번호만 사용
        if (index != -1 && index1 != -1) {
            no = item.substring(index + 1, index1);
        }
        Log.d("HomeActivity", "전화번호 !! : " + no);
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + no));
        startActivity(intent);
    }


    /**
     * Maps a score to a color string in five bands of 20 points: 0–19, 20–39, 40–59, 60–79 and
     * 80–100. A score outside 0–100 keeps the default color.
     */
    private String setColor(int driveScore) {
        String color = "#e4e6e7";

        if (driveScore >= 0 && driveScore < 20) {
            color = "#f4423e";
        } else if (driveScore >= 20 && driveScore < 40) {
            color = "#f8872b";
        } else if (driveScore >= 40 && driveScore < 60) {
            color = "#f0c715";
        } else if (driveScore >= 60 && driveScore < 80) {
            color = "#9edd1c";
        } else if (driveScore >= 80 && driveScore <= 100) {
            color = "#2ecf9d";
        }
        return color;
    }
}
