/*
 * Shows a tab listing the user's driving trips for a date range, defaulting to the last two weeks.
 * Each fetch runs through fineServer_GetHistory: the server request starts on a new thread, and
 * the JSON reply is parsed on the UI thread. Parsing keeps items whose try value is 1, merges
 * items that share a tid, drops merged entries under 100, and fills the adapter in the same order
 * as malDrivingHistory, so a row position indexes that list when a tap opens
 * HistoryDetailActivity. A fetch starts from the MyCarEventActivity.mbShowHistory flag at view
 * creation, from the BR_GET_HISTORY local broadcast, or from a range picked in the calendar
 * dialog. Each start broadcasts BR_SHOW_LOADING, and every path that reaches the UI thread ends
 * with BR_HIDE_LOADING and an empty-state refresh.
 */
package com.solronix.finevu2.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solronix.finevu2.R;
import com.solronix.finevu2.adapter.DrivingHistoryListAdapter;
import com.solronix.finevu2.fineServer.DrivingHistoryItem;
import com.solronix.finevu2.fineServer.DrivingHistoryItemExt;
import com.solronix.finevu2.fineServer.RequestData;
import com.solronix.finevu2.util.FirebaseEventAPI;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.Util;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.slybeaver.slycalendarview.SlyCalendarDialog;

/**
 * Passes itself as the calendar dialog's callback in showDatePicker, so picked dates come back to
 * onDataSelected on this same instance.
 */
public class TabFragmentHistory extends Fragment implements SlyCalendarDialog.Callback {

    private static final String TAG = TabFragmentHistory.class.getSimpleName();     // 로그출력용 테그

    /**
     * 86,400,000 ms. It ends a picked day at its last millisecond (start + 86,400,000 − 1), and
     * times 14 it gives the 1,209,600,000 ms look-back of getHistory.
     */
    private static final long MILLISECONDS_ONE_DAY = 1000 * 60 * 60 * 24L;
    private static final long MILLISECONDS_TWO_WEEKS = MILLISECONDS_ONE_DAY * 14L;

    /**
     * Holds only display strings; row i shows malDrivingHistory entry i, because rows are added in
     * that list's order after filtering.
     */
    private DrivingHistoryListAdapter mAdapter;

    // Activity 이벤트 & 역할:
	private Activity mActivity;
	/**
	 * Taken from the container in onCreateView and used for toasts and for registering and
	 * unregistering the receiver, so both calls reach the same LocalBroadcastManager.
	 */
	private Context mContext;

    /**
     * Its visibility is changed only by refreshEmptyImg, after each fetch attempt.
     */
    private LinearLayout mlayoutEmpty;
    private Button mbtnCalendar;

    // 달력
    private Spinner mSpinner;
    /**
     * Shows the requested range as "from~to" in yyyy.MM.dd form; it is set when a request starts,
     * not when data arrives, so a failed fetch still shows the new range over the old rows.
     */
    private TextView mtvDate;

    // 주행 이력 리스트 어댑터:
	private ListView mlvHistory;
    /**
     * Replaced on every successful parse. The item click reads it by row position, so its order
     * must match the rows added to mAdapter.
     */
    private ArrayList<DrivingHistoryItemExt> malDrivingHistory;     // 주행이력 리스트

    /**
     * Other components send this action through LocalBroadcastManager; the receiver reloads only
     * when the list has no rows.
     */
    public static final String BR_GET_HISTORY = "TabFragmentHistory.BR_GET_HISTORY";    // 주행이력 즉시 재요청 브로드캐스트

    public static final long START_MIN_TIME = 1586703600000L;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG, "# onCreateView");

        // mContext must be set before the receiver is registered below, because onDestroy
        // unregisters with the same context.
        mContext = container.getContext();

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.tab_fragment_event, container, false);

        mlayoutEmpty = v.findViewById(R.id.layoutEmpty);

        TextView tvEmpty = v.findViewById(R.id.tvEmpty);
        tvEmpty.setText(R.string.lte_event_empty_drive_history);

        mbtnCalendar = v.findViewById(R.id.btnCalendar);
        mbtnCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 파이어베이스 로그
                FirebaseEventAPI.sendFirebaseLog("BTN_EVENT_DRIVE_CALENDAR");

                // 주행 이력 달력 데이트 피커 띄우기
                showDatePicker();
            }
        });

        // INVISIBLE hides the menu but keeps its space in the layout, unlike GONE.
        mSpinner = v.findViewById(R.id.spMenu);
        mSpinner.setVisibility(View.INVISIBLE);

        mtvDate = v.findViewById(R.id.tv_date);

        mAdapter = new DrivingHistoryListAdapter();

        // 리스트뷰
        mlvHistory = v.findViewById(R.id.lvList);
        mlvHistory.setAdapter(mAdapter);
        // position indexes malDrivingHistory directly. This holds only while the adapter rows and
        // the list stay in the same order and length.
        mlvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 파이어베이스 로그
                FirebaseEventAPI.sendFirebaseLog("BTN_EVENT_DRIVE_LIST");

                Intent intent = new Intent(getActivity(), HistoryDetailActivity.class);
                // Passes the merged entry: the trip ids collected from every item with this tid,
                // the earliest start, the latest end and the summed distance.
                intent.putExtra("tripId", malDrivingHistory.get(position).getTripIds());
                intent.putExtra("startDt", malDrivingHistory.get(position).getStartTs());
                intent.putExtra("endDt", malDrivingHistory.get(position).getEndTs());
                intent.putExtra("dis", malDrivingHistory.get(position).getDis());

                startActivity(intent);
            }
        });
        // 주행 이력 데이터 다시 요청 브로드캐스트
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BR_GET_HISTORY);
        // Registered on each view creation; it is unregistered only in onDestroy.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mBroadcastReceiver, intentFilter);

        Logger.d(TAG, "# MyCarEventActivity.mbShowHistory : " + MyCarEventActivity.mbShowHistory);
        // The flag is consumed here, so only the first view creation after it is set starts a
        // fetch. mActivity is already set because onAttach runs before onCreateView.
        if(MyCarEventActivity.mbShowHistory) {
            MyCarEventActivity.mbShowHistory = false;

            // Rows that already exist are kept and no request is sent.
            if(mAdapter.getCount() == 0) {
                // 로딩 화면 보여주기
                Util.sendLoaclBroadcast(mActivity, "BR_SHOW_LOADING");

                getHistory();
            }
        }

        return v;
    }

    /**
     * Requests the 14 days up to now and shows that range in mtvDate before the response arrives.
     */
    public void getHistory() {
        Calendar cal = Calendar.getInstance();

        // 현재 시간 구하기
        long timeNow = cal.getTimeInMillis();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA);
        // The start is now minus 1,209,600,000 ms; both ends are formatted to day precision for
        // the label only, while the request below uses the exact millisecond values.
        String dateFrom = simpleDateFormat.format(new Date(timeNow - MILLISECONDS_TWO_WEEKS));
        String dateTo = simpleDateFormat.format(new Date(timeNow));

        mtvDate.setText(dateFrom + "~" + dateTo);

        Logger.d(TAG, "# getHistory " + dateFrom + " ~ " + dateTo);

        // 서버 연동 - 지난 2주치 데이터 요청
        fineServer_GetHistory(cal.getTimeInMillis() - MILLISECONDS_TWO_WEEKS, cal.getTimeInMillis());
    }
    // =============================================================================
    // Fragment 이벤트:
    // =============================================================================
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Logger.d(TAG, "# onAttach");
        // Activity 취득
        if(context instanceof Activity) {
            // mActivity stays null if the context is not an Activity; the network callbacks then
            // return early, and the loading overlay is never hidden.
            mActivity = (Activity)context;
        }
    }

    // 빈 화면 표시 여부 갱신
    private void refreshEmptyImg() {
        // Exceptions are printed and swallowed, so a failed visibility update never escapes into
        // the UI-thread runnables that call this.
        try {
            // A null adapter is shown as the empty state, the same as zero rows.
            if(mAdapter == null) {
                mlayoutEmpty.setVisibility(View.VISIBLE);
                Logger.e(TAG, "mAdapter is empty");
                return;
            }
            if(mAdapter.getCount() == 0) {
                mlayoutEmpty.setVisibility(View.VISIBLE);
            } else {
                mlayoutEmpty.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // region ===== 서버 연동:
    // =============================================================================
    private void fineServer_GetHistory(long startMillis, long endMillis) {

        // Copied into final locals so the anonymous Thread and Callback can capture them. The
        // range is inclusive start to end in epoch milliseconds, as built by getHistory and
        // onDataSelected.
        final long startTime = startMillis;
        final long endTime = endMillis;
        // The request is made from a new thread. The Callback methods run off the main thread, so
        // every UI change below is posted with runOnUiThread.
        new Thread(){
            public void run(){
                // 주행 이력 요청
                RequestData.getInstance().getDrivingHistory(startTime, endTime, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Without an Activity there is no UI thread handle, so the failure is
                        // dropped.
                        if(mActivity == null) {
                            return;
                        }
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 로딩 화면 감추기
                                Util.sendLoaclBroadcast(mActivity, "BR_HIDE_LOADING");

                                // A failure leaves malDrivingHistory and the adapter rows
                                // untouched; refreshEmptyImg then reflects whatever is still
                                // shown.
                                Toast.makeText(mContext, mContext.getString(R.string.lte_state_loading_fail), Toast.LENGTH_SHORT).show();

                                // 빈화면 여부 표시
                                refreshEmptyImg();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A missing body is handled exactly like a network failure.
                        if(response.body() == null) {
                            if(mActivity == null) {
                                return;
                            }
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 로딩 화면 감추기
                                    Util.sendLoaclBroadcast(mActivity, "BR_HIDE_LOADING");

                                    Toast.makeText(mContext, mContext.getString(R.string.lte_state_loading_fail), Toast.LENGTH_SHORT).show();

                                    // 빈화면 여부 표시
                                    refreshEmptyImg();
                                }
                            });
                            return;
                        }
                        // Read here on the callback thread, because OkHttp's string() does
                        // blocking I/O and consumes the body; it can be read only once.
                        final String body = response.body().string();
                        if(mActivity == null) {
                            return;
                        }
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Kept so that a parse error can put the old list back; the item
                                // click keeps matching the unchanged adapter rows.
                                ArrayList<DrivingHistoryItemExt> previous = malDrivingHistory;
                                try {
                                    JSONObject json = new JSONObject(body);

                                    // If "data" is missing or is not an array, this throws before
                                    // the list is replaced.
                                    JSONArray drivingDate = json.getJSONArray("data");
                                    // The list is replaced before parsing and restored if parsing
                                    // fails before the adapter is cleared.
                                    malDrivingHistory = new ArrayList<>();

                                    Gson gson = new Gson();
                                    // Gson maps each element of the "data" array to a
                                    // DrivingHistoryItem through the TypeToken's generic list
                                    // type.
                                    ArrayList<DrivingHistoryItem> drivingHistory = gson.fromJson(drivingDate.toString(), new TypeToken<ArrayList<DrivingHistoryItem>>() {}.getType());
                                    Logger.e(TAG, "# Array Size : " + drivingHistory.size());

                                    // TripID 조합해서 100 이상일때만 추가
                                    for(int i=0; i < drivingHistory.size(); i++) {
                                        // 주행거리가 숫자가 아니면 예외 발생
                                        Integer.parseInt(drivingHistory.get(i).getDis());
                                        // The parseInt just above discards its result but throws
                                        // on a null or non-numeric distance, which sends the whole
                                        // response to the catch block. After that check, only
                                        // items whose try value is 1 are merged; all others are
                                        // skipped.
                                        if(drivingHistory.get(i).getTry() == 1) {
                                            int nTry = (int)drivingHistory.get(i).getTry();
                                            long trackId = drivingHistory.get(i).getTid();
                                            long startdt = drivingHistory.get(i).getStartTs();
                                            long enddt = drivingHistory.get(i).getEndTs();
                                            long distance = 0;
                                            if(drivingHistory.get(i).getDis() != null) {
                                                distance = Long.parseLong(drivingHistory.get(i).getDis());
                                            }
                                            String tripId = drivingHistory.get(i).getTripid();

                                            // TripId 확인해서 합산
                                            int tripIdIdx = 0;
                                            boolean bAdd = false;
                                            // Finds the entry with the same tid. Since a tid is
                                            // added only when none matches, at most one entry can
                                            // match.
                                            for(int j=0; j < malDrivingHistory.size(); j++) {
                                                if(malDrivingHistory.get(j).getTid() == trackId) {
                                                    tripIdIdx = j;
                                                    bAdd = true;
                                                }
                                            }

                                            // 이미 존재하면
                                            if(bAdd) {

                                                // 리스트 시작시간, 끝시간 비교해서 변경, 주행거리 더하기, trip ID 추가
                                                if(startdt < malDrivingHistory.get(tripIdIdx).getStartTs()) {
                                                    // Merge example: an entry with start 1000, end 5000
                                                    // and dis 60 plus an item with start 800, end 4000
                                                    // and dis 50 becomes start 800, end 5000, dis 110,
                                                    // holding both trip ids.
                                                    malDrivingHistory.get(tripIdIdx).setStartTs(startdt);
                                                }
                                                if(enddt > malDrivingHistory.get(tripIdIdx).getEndTs()) {
                                                    malDrivingHistory.get(tripIdIdx).setEndTs(enddt);
                                                }
                                                malDrivingHistory.get(tripIdIdx).setDis(malDrivingHistory.get(tripIdIdx).getDis() + distance);
                                                malDrivingHistory.get(tripIdIdx).addTripIds(tripId);

                                            } else {
                                                // 리스트 새아이템 추가
                                                DrivingHistoryItemExt drivingHistoryItemExt = new DrivingHistoryItemExt();
                                                // The first item with a given tid creates the entry;
                                                // later items with that tid merge into it.
                                                drivingHistoryItemExt.setmTry(nTry);
                                                drivingHistoryItemExt.setTid(trackId);
                                                drivingHistoryItemExt.setStartTs(startdt);
                                                drivingHistoryItemExt.setEndTs(enddt);
                                                drivingHistoryItemExt.setDis(distance);
                                                drivingHistoryItemExt.addTripIds(tripId);
                                                malDrivingHistory.add(drivingHistoryItemExt);
                                            }
                                        }
                                    }
                                    // 100미만 제거
                                    int nMaxArr = malDrivingHistory.size();
                                    // After remove(i) the next element shifts into index i, so i--
                                    // re-checks that index and nMaxArr-- keeps the bound at the
                                    // new size. Example: distances [50, 120, 30] end as [120].
                                    for(int i=0; i < nMaxArr; i++) {
                                        // The limit applies to the merged sum, so several short
                                        // items with the same tid are kept when together they
                                        // reach 100.
                                        if(malDrivingHistory.get(i).getDis() < 100) {
                                            malDrivingHistory.remove(i);
                                            nMaxArr--;
                                            i--;
                                        }
                                    }

                                    // From here on the old rows are gone, so previous is cleared
                                    // and the catch keeps the new list. Any rows already added are
                                    // then a prefix of that list.
                                    mAdapter.removeAll();
                                    previous = null;

                                    for(int i=0; i < malDrivingHistory.size(); i++) {
                                        String time = Util.millisecondToDate(malDrivingHistory.get(i).getStartTs()) + " ~ "
                                                        + Util.millisecondToDate(malDrivingHistory.get(i).getEndTs());
                                        // A distance outside int range makes parseInt throw, and
                                        // the catch block handles it.
                                        int d = Integer.parseInt(Long.toString(malDrivingHistory.get(i).getDis()));
                                        // Treated as metres and shown in km with one decimal: 1234
                                        // becomes "1.2" and 100 becomes "0.1".
                                        String distance = String.format(Locale.KOREA,"%.1f", (double) d * 0.001);

                                        mAdapter.addItem(distance + "km 운행", time);
                                    }
                                    mAdapter.notifyDataSetChanged();

                                    Logger.d(TAG,"Body:" + body);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // previous is null only after the adapter was cleared; before
                                    // that, the old list goes back so it still matches the
                                    // displayed rows.
                                    if(previous != null) {
                                        malDrivingHistory = previous;
                                    }

                                    // The finally block below runs on success and on error alike,
                                    // hiding the overlay and updating the empty state.
                                    Toast.makeText(mContext, mContext.getString(R.string.lte_state_loading_fail),
                                            Toast.LENGTH_SHORT).show();
                                } finally {
                                    // 로딩 화면 감추기
                                    Util.sendLoaclBroadcast(mActivity, "BR_HIDE_LOADING");
                                    // 빈화면 여부 표시
                                    refreshEmptyImg();
                                }
                            }
                        });
                    }
                });
            }
        }.start();
    }
    // endregion -----------------------------------------------------------------
    // =============================================================================
    // region ===== Helpers & Callbacks:
    // =============================================================================
    // assets 내에 파일 문자열로 가져오기
    private String getStringFromAssets(String filename) {
        // Reads the asset as UTF-8 line by line and adds "\n" after each line, so the result ends
        // with a newline even when the file does not. Any open, encoding or read failure returns
        // "".
        StringBuilder returnString = new StringBuilder();
        InputStream fis = null;
        try {
            fis = mContext.getAssets().open(filename);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }

        try {
            String line = null;
            while (( line = reader.readLine()) != null) {
                returnString.append(line).append("\n");
            }
            reader.close();
        } catch(IOException e) {
            e.printStackTrace();
            return "";
        }
        return returnString.toString();
    }

    /**
     * Opens the calendar as a range picker; it returns without showing anything when the fragment
     * has no Activity.
     */
    private void showDatePicker() {
        try {
            if(getActivity() == null) {
                return;
            }
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            if(fragmentManager == null) {
                return;
            }
            // setSingle(false) lets the user pick a second date, which reaches onDataSelected as
            // date2; the tag names the dialog in the fragment manager.
            new SlyCalendarDialog()
                    .setSingle(false)
                    .setCallback(this)
                    .setFirstMonday(false)
                    .setBackgroundColor(Color.parseColor("#ffffff"))
                    .setSelectedTextColor(Color.parseColor("#ffff00"))
                    .show(fragmentManager, "TAG_SLYCALENDAR");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When date1 is null nothing happens; the hour and minute arguments are not used. Each branch
     * updates the label, shows the loading overlay and requests a range ending one millisecond
     * before a day boundary.
     */
    @Override
    public void onDataSelected(Calendar date1, Calendar date2, int hours1, int minutes1) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA);

            if (date1 != null) {
                // One date picked: the range runs from date1 to date1 + 86,399,999 ms, one full
                // day from date1's time.
                if (date2 == null) {
                    String date = simpleDateFormat.format(date1.getTime());
                    mtvDate.setText(date + "~" + date);

                    // 로딩 화면 보여주기
                    Util.sendLoaclBroadcast(mActivity, "BR_SHOW_LOADING");

                    fineServer_GetHistory(date1.getTimeInMillis(), date1.getTimeInMillis() + MILLISECONDS_ONE_DAY - 1);

                } else if(date1.getTimeInMillis() == date2.getTimeInMillis()) {
                    // The same date picked twice is treated as one day, as above.
                    String date = simpleDateFormat.format(date1.getTime());
                    mtvDate.setText(date + "~" + date);

                    // 로딩 화면 보여주기
                    Util.sendLoaclBroadcast(mActivity, "BR_SHOW_LOADING");

                    fineServer_GetHistory(date1.getTimeInMillis(), date1.getTimeInMillis() + MILLISECONDS_ONE_DAY - 1);

                } else {
                    // For a real range, the end is date2 + 86,400,000 − 1, so the last picked day
                    // is included in full.
                    String dateFrom = simpleDateFormat.format(date1.getTime());
                    String dateTo = simpleDateFormat.format(date2.getTime());
                    mtvDate.setText(dateFrom + "~" + dateTo);

                    // 로딩 화면 보여주기
                    Util.sendLoaclBroadcast(mActivity, "BR_SHOW_LOADING");

                    fineServer_GetHistory(date1.getTimeInMillis(), date2.getTimeInMillis() + MILLISECONDS_ONE_DAY - 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancelling the dialog leaves the current label, list and rows as they are.
     */
    @Override
    public void onCancelled() {
    }

    /**
     * Created with the fragment, so the same instance is registered in onCreateView and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(action.equals(BR_GET_HISTORY)) {
                Logger.d(TAG, "# action : " + action + ", mAdapter count : " + mAdapter.getCount());

                // A reload happens only when no rows are shown; a broadcast while data is listed
                // does nothing.
                if(mAdapter.getCount() == 0) {
                    // 로딩 화면 보여주기
                    Util.sendLoaclBroadcast(mActivity, "BR_SHOW_LOADING");

                    getHistory();
                }
            }
        }
    };
    // endregion -----------------------------------------------------------------

    // =============================================================================
    // 라이프 사이클:
    // =============================================================================
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {

            // Exceptions are swallowed, such as when the receiver was never registered because no
            // view was created.
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBroadcastReceiver);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
