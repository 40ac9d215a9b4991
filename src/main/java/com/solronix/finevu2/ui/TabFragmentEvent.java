/*
 * A fragment that shows a filterable list of vehicle event history for a chosen date range. On
 * creation it builds a spinner of event categories and a list view, then requests the last
 * fourteen days of events. getHistory runs the request through RequestData, and the callbacks hand
 * UI work to the main thread through mActivity. A successful response keeps its "data" array in
 * mJsonArrData and passes it to updateList. updateList rebuilds the adapter from that array using
 * the current spinner position, so changing the spinner re-filters the stored array without a new
 * request, while choosing dates in the calendar dialog fetches a new range.
 */
package com.solronix.finevu2.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.solronix.finevu2.R;
import com.solronix.finevu2.adapter.AlarmHistoryListAdapter;
import com.solronix.finevu2.fineServer.RequestData;
import com.solronix.finevu2.util.FirebaseEventAPI;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.PrefManager;
import com.solronix.finevu2.util.Util;

import java.io.IOException;
import java.text.SimpleDateFormat;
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
 * Implements SlyCalendarDialog.Callback so that a date range picked in the calendar dialog arrives
 * in onDataSelected, which relabels the date text and reloads the history.
 */
public class TabFragmentEvent extends Fragment implements SlyCalendarDialog.Callback {

    private static final String TAG = TabFragmentEvent.class.getSimpleName();

    /**
     * Values of the "wid" field in the payload of type 112 entries; updateList matches them to
     * decide which category, if any, an entry is listed under.
     */
    private static final int WID_PARKING_IMPACT = 0;
    private static final int WID_REMOCON_OFF = 9;
    private static final int WID_PWR_KEY_OFF = 10;
    private static final int WID_TIME_OFF = 8;
    private static final int WID_TEMP_OFF = 7;
    private static final int WID_LOW_BATT_OFF = 6;
    private static final int WID_TOW = 23;
    private static final int WID_MODEM_LOW_OFF = 18;

    /**
     * Positions in the spinner; each must equal the index of the matching label in marSpinnerItem,
     * because updateList compares getSelectedItemPosition() against these values.
     */
    private static final int SPINNER_ALL = 0;
    private static final int SPINNER_PARKING_IMPACT = 1;
    private static final int SPINNER_POWER_OFF = 2;
    private static final int SPINNER_TEMP_OFF = 3;
    private static final int SPINNER_LOW_BATT_OFF = 4;
    private static final int SPINNER_TOW = 5;
    private static final int SPINNER_MODEM_LOW_OFF = 6;

    private Context mContext;
    private Activity mActivity;

    /**
     * Spinner labels, built in onCreateView in the same order as the SPINNER_* positions.
     */
    private String[] marSpinnerItem;
    private Spinner mSpinner;

    private TextView mtvDate;
    private Button mbtnCalendar;
    private AlarmHistoryListAdapter mAdapter;
    private LinearLayout mlayoutEmpty;
    private ListView mlvHistory;

    private long mdStartDate;
    private long mdEndDate;
    public ProgressDialog progDlg = null;

    protected PrefManager prefManager;
    /**
     * Last "data" array received from the server; the spinner listener passes it back to
     * updateList, and it stays null until the first successful response.
     */
    private JSONArray mJsonArrData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The context comes from the container, so this assumes the fragment is inflated into a
        // parent view; a null container would throw here.
        mContext = container.getContext();
        View view = inflater.inflate(R.layout.tab_fragment_event, container, false);
        prefManager = new PrefManager(mContext);
        mlayoutEmpty = (LinearLayout) view.findViewById(R.id.layoutEmpty);
        TextView tvEmpty = (TextView) view.findViewById(R.id.tvEmpty);
        tvEmpty.setText(R.string.lte_event_empty_list);

        mbtnCalendar = (Button) view.findViewById(R.id.btnCalendar);
        mbtnCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_EVENT_TAB_CALENDAR");
                showDatePicker();
            }
        });

        // The order of these seven strings defines the spinner positions, so inserting or
        // reordering one shifts every SPINNER_* mapping used in updateList.
        marSpinnerItem = new String[] {
                getString(R.string.lte_car_event_spinner_all),
                getString(R.string.lte_car_event_spinner_parking_impact),
                getString(R.string.lte_car_event_spinner_pwr_off),
                getString(R.string.lte_car_event_spinner_temp_off),
                getString(R.string.lte_car_event_spinner_low_batt_off),
                getString(R.string.lte_car_event_spinner_tow),
                getString(R.string.lte_car_event_spinner_modem_low_off)};
        mSpinner = view.findViewById(R.id.spMenu);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(mContext, R.layout.text_spinner_event, marSpinnerItem);
        mSpinner.setAdapter(spinnerAdapter);
        // Each selection logs an analytics event and then re-filters the stored array; if it fires
        // before any response, mJsonArrData is null and updateList just clears the list and shows
        // the empty view.
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (mSpinner.getSelectedItemPosition()) {
                    case SPINNER_ALL:
                        FirebaseEventAPI.sendFirebaseLog("BTN_EVENT_TAB_SHOW_ALL");
                        break;
                    case SPINNER_PARKING_IMPACT:
                        FirebaseEventAPI.sendFirebaseLog("BTN_EVENT_TAB_P_IMPACT");
                        break;
                    case SPINNER_POWER_OFF:
                        FirebaseEventAPI.sendFirebaseLog("BTN_EVENT_TAB_PWR_OFF");
                        break;
                    case SPINNER_TEMP_OFF:
                        FirebaseEventAPI.sendFirebaseLog("BTN_EVENT_TAB_TEMP_OFF");
                        break;
                    case SPINNER_LOW_BATT_OFF:
                        FirebaseEventAPI.sendFirebaseLog("BTN_EVENT_TAB_BATT_OFF");
                        break;
                    case SPINNER_TOW:
                        FirebaseEventAPI.sendFirebaseLog("BTN_EVENT_TAB_TOW");
                        break;
                    case SPINNER_MODEM_LOW_OFF:
                        FirebaseEventAPI.sendFirebaseLog("BTN_EVENT_TAB_MODEM_LOW_OFF");
                        break;
                }
                updateList(mJsonArrData);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mtvDate = (TextView) view.findViewById(R.id.tv_date);
        long now = Calendar.getInstance().getTimeInMillis();
        // 14 days × 86,400,000 ms per day = 1,209,600,000 ms; this fits in an int literal, and the
        // same value sets both the label and the initial request.
        long fourteenDays = 1209600000;
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA);
        String fourteenDaysAgo = format.format(new Date(now - fourteenDays));
        String nowTime = format.format(new Date(now));

        // The label shows the start and end dates joined by "~", matching the format
        // onDataSelected uses after a dialog choice.
        mtvDate.setText(fourteenDaysAgo + "~" + nowTime);


        mAdapter = new AlarmHistoryListAdapter();
        mlvHistory = (ListView) view.findViewById(R.id.lvList);
        mlvHistory.setAdapter(mAdapter);
        mlvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.d(TAG, "selected : " + mAdapter.getItem(position).getTime());
                // Only entries with event type id 5 react to a tap, and 5 is the number updateList
                // passes to addItem for parking impacts; taps on other categories only log.
                if (mAdapter.getItem(position).getEventTypeId() == 5) {
                    FirebaseEventAPI.sendFirebaseLog("BTN_EVENT_TAB_LIST_IMPACT");
                    // The preference chooses which of the two impact alarm screens opens.
                    if (prefManager.isSupportAi2())
                        startActivity(new Intent(mContext, EventAlarmLteActivityAi2.class));
                    else
                        startActivity(new Intent(mContext, EventAlarmLteActivity.class));

                }
            }
        });

        Calendar calendar = Calendar.getInstance();
        // The first load covers the fourteen days up to now; a fresh Calendar is read here, so its
        // times are a few milliseconds later than those used for the label.
        getHistory(calendar.getTimeInMillis() - fourteenDays, calendar.getTimeInMillis());

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mActivity is kept only when the host is an Activity; getHistory and its callbacks post
        // broadcasts and UI work through it and bail out when it is null.
        if (context instanceof Activity) {
            mActivity = ((Activity) context);
        }
    }

    private void showDatePicker() {
        try {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            // setSingle(false) puts the dialog in range mode, so onDataSelected may receive one or
            // two dates; this fragment is the callback, and any exception, such as getActivity()
            // returning null, is only printed.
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

    @Override
    public void onCancelled() {

    }

    @Override
    public void onDataSelected(Calendar firstDate, Calendar secondDate, int hours, int minutes) {
        // The hours and minutes from the dialog are ignored; only the dates set the request range,
        // and every branch extends the end by 86,399,999 ms (24 × 60 × 60 × 1000 − 1) past the
        // last chosen date's timestamp.
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA);
            // With no first date, nothing changes: the label stays and no request is made.
            if (firstDate != null) {
                if (secondDate == null) {
                    String first = format.format(firstDate.getTime());
                    mtvDate.setText(first + "~" + first);
                    // Example: a single date with timestamp T requests T through T + 86,399,999,
                    // one full day when T is the start of that day.
                    getHistory(firstDate.getTimeInMillis(), firstDate.getTimeInMillis() + 24 * 60 * 60 * 1000 - 1);
                } else {
                    // Two equal timestamps are treated like a single date, so the label shows that
                    // date twice rather than a range.
                    if (firstDate.getTimeInMillis() == secondDate.getTimeInMillis()) {
                        String first = format.format(firstDate.getTime());
                        mtvDate.setText(first + "~" + first);
                        getHistory(firstDate.getTimeInMillis(), firstDate.getTimeInMillis() + 24 * 60 * 60 * 1000 - 1);
                    } else {
                        String first = format.format(firstDate.getTime());
                        String second = format.format(secondDate.getTime());
                        mtvDate.setText(first + "~" + second);
                        // For a range F to S, the request ends at S + 86,399,999, so events during
                        // the second date itself are included.
                        getHistory(firstDate.getTimeInMillis(), secondDate.getTimeInMillis() + 24 * 60 * 60 * 1000 - 1);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the adapter and refills it from the array, keeping only entries that match the
     * current spinner position; the finally block always refreshes the empty view, whether the
     * array is empty, filled, or parsing throws.
     */
    private void updateList(JSONArray arr) {
        try {

            // Clearing first means a null or empty array leaves the list empty instead of showing
            // the previous results.
            mAdapter.removeAll();

            if (arr == null || arr.length() == 0) {
                mAdapter.notifyDataSetChanged();
                Logger.e(TAG, "[updateList] array is null");
                return;
            }

            Logger.d(TAG, "[updateLIst] array size : " + arr.length());
            for (int i = 0; i < arr.length(); i++) {
                // Entries without "ty" are skipped; an entry that has "ty" but lacks "payload" or
                // one of the payload fields throws, which ends the loop, and the catch below
                // handles it.
                if (arr.getJSONObject(i).has("ty")) {
                    int type = arr.getJSONObject(i).getInt("ty");
                    JSONObject payload = arr.getJSONObject(i).getJSONObject("payload");
                    // type 109: mode change, type 112: wake-up / shutdown reason
                    if (type == 109) {
                        int mod = payload.getInt("mod");
                        double lon = payload.getDouble("lon");
                        double lat = payload.getDouble("lat");
                        long time = payload.getLong("tim");

                        // Type 109 entries appear only under "all" or "power off", and only when
                        // mod is 2; they are added with the same label and number 0 as key and
                        // remote power-offs.
                        int pos = mSpinner.getSelectedItemPosition();
                        if (pos == SPINNER_ALL || pos == SPINNER_POWER_OFF) {
                            // mode 2 is listed as power off
                            if (mod == 2) {
                                String type_text = getString(R.string.lte_car_event_spinner_pwr_off);
                                mAdapter.addItem(Util.millisecondToDate(time), type_text, 0, lat, lon);
                            }
                        }

                    } else if (type == 112) {
                        int wid = payload.getInt("wid");
                        double lon = payload.getDouble("lon");
                        double lat = payload.getDouble("lat");
                        long time = payload.getLong("tim");
                        // Each spinner position admits only its own wid values; under SPINNER_ALL
                        // every known wid is listed and unknown wid values are dropped. Example:
                        // wid 9 with "power off" selected adds a power-off item with number 0,
                        // while wid 9 with "tow" selected adds nothing.
                        switch (mSpinner.getSelectedItemPosition()) {
                            case SPINNER_ALL:
                                switch (wid) {
                                    case WID_PARKING_IMPACT: {
                                        String type_text = getString(R.string.lte_car_event_spinner_parking_impact);
                                        mAdapter.addItem(Util.millisecondToDate(time), type_text, 5, lat, lon);
                                        break;
                                    }
                                    // Remote, power key and time shutdowns share one label and
                                    // number 0, so the spinner has no separate entry for them.
                                    case WID_REMOCON_OFF:
                                    case WID_PWR_KEY_OFF:
                                    case WID_TIME_OFF: {
                                        String type_text = getString(R.string.lte_car_event_spinner_pwr_off);
                                        mAdapter.addItem(Util.millisecondToDate(time), type_text, 0, lat, lon);
                                        break;
                                    }
                                    case WID_TEMP_OFF: {
                                        String type_text = getString(R.string.lte_car_event_spinner_temp_off);
                                        mAdapter.addItem(Util.millisecondToDate(time), type_text, 1, lat, lon);
                                        break;
                                    }
                                    case WID_LOW_BATT_OFF: {
                                        String type_text = getString(R.string.lte_car_event_spinner_low_batt_off);
                                        mAdapter.addItem(Util.millisecondToDate(time), type_text, 3, lat, lon);
                                        break;
                                    }
                                    case WID_TOW: {
                                        String type_text = getString(R.string.lte_car_event_spinner_tow);
                                        mAdapter.addItem(Util.millisecondToDate(time), type_text, 4, lat, lon);
                                        break;
                                    }
                                    case WID_MODEM_LOW_OFF: {
                                        String type_text = getString(R.string.lte_car_event_spinner_modem_low_off);
                                        mAdapter.addItem(Util.millisecondToDate(time), type_text, 9, lat, lon);
                                        break;
                                    }
                                }
                                break;

                            case SPINNER_PARKING_IMPACT:
                                if (wid == WID_PARKING_IMPACT) {
                                    String type_text = getString(R.string.lte_car_event_spinner_parking_impact);
                                    mAdapter.addItem(Util.millisecondToDate(time), type_text, 5, lat, lon);
                                }
                                break;

                            case SPINNER_POWER_OFF: {
                                if (wid == WID_REMOCON_OFF || wid == WID_PWR_KEY_OFF || wid == WID_TIME_OFF) {
                                    String type_text = getString(R.string.lte_car_event_spinner_pwr_off);
                                    mAdapter.addItem(Util.millisecondToDate(time), type_text, 0, lat, lon);
                                }
                            }
                            break;

                            case SPINNER_TEMP_OFF:
                                if (wid == WID_TEMP_OFF) {
                                    String type_text = getString(R.string.lte_car_event_spinner_temp_off);
                                    mAdapter.addItem(Util.millisecondToDate(time), type_text, 1, lat, lon);
                                }
                                break;

                            case SPINNER_LOW_BATT_OFF:
                                if (wid == WID_LOW_BATT_OFF) {
                                    String type_text = getString(R.string.lte_car_event_spinner_low_batt_off);
                                    mAdapter.addItem(Util.millisecondToDate(time), type_text, 3, lat, lon);
                                }
                                break;

                            case SPINNER_TOW:
                                if (wid == WID_TOW) {
                                    String type_text = getString(R.string.lte_car_event_spinner_tow);
                                    mAdapter.addItem(Util.millisecondToDate(time), type_text, 4, lat, lon);
                                }
                                break;

                            case SPINNER_MODEM_LOW_OFF:
                                if (wid == WID_MODEM_LOW_OFF) {
                                    String type_text = getString(R.string.lte_car_event_spinner_modem_low_off);
                                    mAdapter.addItem(Util.millisecondToDate(time), type_text, 9, lat, lon);
                                }
                                break;
                        }
                    }

                }
            }

            mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            refreshEmptyImg();
        }
    }

    /**
     * Shows the loading indicator by broadcast, then issues the request from a new thread; both
     * callbacks move their UI work onto the main thread through mActivity and send BR_HIDE_LOADING
     * there.
     */
    private void getHistory(final long startTime, final long endTime) {
        Logger.d(TAG, "# getHistory : " + startTime + " ~ " + endTime);
        // The loading broadcast goes through mActivity, so this assumes onAttach has already run
        // with an Activity host.
        Util.sendLoaclBroadcast(mActivity, "BR_SHOW_LOADING");
        new Thread() {
            @Override
            public void run() {
                // The request end is endTime as passed. For a single chosen day starting at T,
                // the callers pass T + 86,399,999, so T + 86,399,999 is what is sent.
                RequestData.getInstance().getEventHistory(startTime, endTime, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A missing activity means there is nowhere to run UI work, so the failure
                        // is dropped without hiding the loading indicator or showing a toast.
                        if (mActivity == null)
                            return;
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Util.sendLoaclBroadcast(mActivity, "BR_HIDE_LOADING");
                                    Toast.makeText(mContext, mContext.getString(R.string.lte_state_loading_fail), Toast.LENGTH_SHORT).show();
                                    refreshEmptyImg();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        // A response without a body counts as a failure: hide the loading
                        // indicator, show the failure toast, and refresh the empty view while
                        // keeping whatever the list already holds.
                        if (response.body() == null) {
                            if (mActivity == null) {
                                Logger.e(TAG, "mActivity is null - 1");
                                return;
                            }
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Util.sendLoaclBroadcast(mActivity, "BR_HIDE_LOADING");
                                    Toast.makeText(mContext, mContext.getString(R.string.lte_state_loading_fail), Toast.LENGTH_SHORT).show();
                                    refreshEmptyImg();
                                }
                            });
                            return;
                        }
                        // The body is read on the callback thread before switching to the UI
                        // thread, and line breaks are removed before JSON parsing.
                        String body = response.body().string().replaceAll("(?:\\n|\\r)", "");
                        // If the activity is gone, the body has been read but nothing is shown and
                        // the loading indicator is not hidden.
                        if (mActivity == null) {
                            Logger.e(TAG, "mActivity is null - 2");
                            return;
                        }
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The body must be a JSON object with a "data" array;
                                    // otherwise getJSONArray throws, mJsonArrData keeps its
                                    // previous value, and the failure toast appears.
                                    JSONObject obj = new JSONObject(body);
                                    JSONArray array = obj.getJSONArray("data");
                                    // The array is stored before filtering so that later spinner
                                    // changes can re-filter it without another request.
                                    mJsonArrData = array;
                                    updateList(array);
                                    Logger.d(TAG, "Body:" + body);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(mContext, mContext.getString(R.string.lte_state_loading_fail), Toast.LENGTH_SHORT).show();
                                } finally {
                                    // In the finally block, the loading indicator is hidden after
                                    // both a successful parse and a parse failure.
                                    Util.sendLoaclBroadcast(mActivity, "BR_HIDE_LOADING");
                                }
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * The empty layout is shown when there is no adapter or it has no items, and hidden otherwise;
     * updateList and both failure paths call this so the view matches the adapter count.
     */
    private void refreshEmptyImg() {
        try {
            if (mAdapter == null) {
                mlayoutEmpty.setVisibility(View.VISIBLE);
                Logger.e(TAG, "mAdapter is empty");
                return;
            }
            if (mAdapter.getCount() == 0)
                mlayoutEmpty.setVisibility(View.VISIBLE);
            else
                mlayoutEmpty.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
