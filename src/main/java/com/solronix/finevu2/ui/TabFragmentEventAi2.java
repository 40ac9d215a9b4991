/*
 * Shows a list of vehicle events fetched from the server for a chosen date range and lets the user
 * filter them by kind with a spinner. The view is built, and a first request covering the last 14
 * days is made. getHistory runs the request off the main thread and posts the result back to the
 * UI thread. The raw "data" array is kept in mJsonArrData so that updateList can rebuild the
 * adapter for each spinner choice without fetching again. Picking a range in the calendar dialog
 * calls onDataSelected, which updates the date label and calls getHistory again. refreshEmptyImg
 * shows the empty layout whenever the adapter ends up with no rows.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
 * Implements the calendar dialog callback so that showDatePicker can pass this fragment to the
 * dialog and receive the picked range in onDataSelected.
 */
public class TabFragmentEventAi2 extends Fragment implements SlyCalendarDialog.Callback {
    public ProgressDialog progDlg = null;
    private static final String TAG = "TabFragmentEventAi2";

    private long mdStartDate, mdEndDate;
    private Button mbtnCalendar;
    private TextView mtvDate;
    private ListView mlvHistory;

    private LinearLayout mlayoutEmpty;

    private String[] marSpinnerItem;
    private Spinner mSpinner;

    /**
     * Spinner positions. They must stay in the same order as the labels in marSpinnerItem, because
     * updateList and the selection listener compare getSelectedItemPosition() against these
     * values.
     */
    private final static int SPINNER_ALL = 0;
    private final static int SPINNER_PARKING_IMPACT = 1;
    private final static int SPINNER_POWER_OFF = 2;
    private final static int SPINNER_TEMP_OFF = 3;
    private final static int SPINNER_LOW_BATT_OFF = 4;
    private final static int SPINNER_TOW = 5;
    private final static int SPINNER_MODEM_LOW_OFF = 6;

    //wid value
    private final static int WID_PARKING_IMPACT = 0;
    /**
     * Values of the "wid" field in the payload of type-112 records. updateList uses each one to
     * choose a label, an event type id and the spinner filter that shows the record.
     */
    private final static int WID_LOW_BATT_OFF = 6;
    private final static int WID_TEMP_OFF = 7;
    private final static int WID_TIME_OFF = 8;
    private final static int WID_PWR_KEY_OFF = 10;
    private final static int WID_TOW = 23;
    private final static int WID_REMOCON_OFF = 9;
    private final static int WID_MODEM_LOW_OFF = 18;

    /**
     * Taken from the container in onCreateView. It is used for the spinner adapter, intents,
     * toasts and string lookups in the network callbacks.
     */
    private Context mContext;
    /**
     * Set only in onAttach, when the attaching context is an Activity. The network callbacks
     * return early while it is null, so they never post to the UI without it.
     */
    private Activity mActivity;
    private AlarmHistoryListAdapter mAdapter;

    /**
     * Holds the last successfully parsed "data" array. It stays null until the first response
     * arrives, and a failed parse leaves the previous value in place.
     */
    private JSONArray mJsonArrData;

    /**
     * Read in the list click handler to choose which event detail screen to open.
     */
    protected PrefManager prefManager;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // The container is annotated non-null here, and its context serves as mContext for the
        // rest of the fragment.
        mContext = container.getContext();
        View v = inflater.inflate(R.layout.tab_fragment_event_ai2, container, false);

        prefManager = new PrefManager(mContext);

        mlayoutEmpty = v.findViewById(R.id.layoutEmpty);

        mbtnCalendar = v.findViewById(R.id.btnCalendar);
        mbtnCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_EVENT_TAB_CALENDAR");
                showDatePicker();
            }
        });

        // spinner
        marSpinnerItem = new String[]{getString(R.string.lte_car_event_spinner_all),
                getString(R.string.lte_car_event_spinner_parking_impact),
                getString(R.string.lte_car_event_spinner_pwr_off),
                getString(R.string.lte_car_event_spinner_temp_off),
                getString(R.string.lte_car_event_spinner_low_batt_off),
                getString(R.string.lte_car_event_spinner_tow),
                getString(R.string.lte_car_event_spinner_modem_low_off)};
        mSpinner = v.findViewById(R.id.spMenu);
        ArrayAdapter<String> adapterSpinner = new ArrayAdapter<>(mContext,
                R.layout.text_spinner_event, marSpinnerItem);
        mSpinner.setAdapter(adapterSpinner);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Logs an analytics event for the chosen filter. The list is then rebuilt from the
                // cached array, with no new request.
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
                        FirebaseEventAPI
                                .sendFirebaseLog("BTN_EVENT_TAB_MODEM_LOW_OFF");
                        break;
                }
                // Before the first response arrives, mJsonArrData is null, so updateList only
                // clears the list and the empty layout appears.
                updateList(mJsonArrData);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        mtvDate = v.findViewById(R.id.tv_date);

        //default date
        long currentTime = Calendar.getInstance().getTimeInMillis();

        // The same "yyyy.MM.dd" pattern is used in onDataSelected, so the label keeps one format
        // whether it shows the default or a picked range.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA);
        // 60*60*24*14*1000 is 1,209,600,000 ms, which is 14 days. It is computed in int arithmetic
        // and stays below the int maximum of 2,147,483,647 before it is subtracted from the long.
        String strStartDate = sdf.format(new Date(currentTime - (60 * 60 * 24 * 14 * 1000)));
        String strEndDate = sdf.format(new Date(currentTime));
        mtvDate.setText(strStartDate + "~" + strEndDate);

        // ListView
        mAdapter = new AlarmHistoryListAdapter();
        mlvHistory = v.findViewById(R.id.lvList);
        mlvHistory.setAdapter(mAdapter);
        mlvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.d(TAG, "selected : " +
                        mAdapter.getItem(position).getTime());
                // parking impact event types
                switch (mAdapter.getItem(position).getEventTypeId()) {
                    // Only event type ids 5 to 8 react to a tap. updateList gives these ids to
                    // parking impacts of strength 0 to 3. Rows with other ids have already been
                    // logged above and do nothing more.
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        FirebaseEventAPI.sendFirebaseLog("BTN_EVENT_TAB_LIST_IMPACT");
                        // The Ai2 flag from preferences decides which of the two event screens
                        // opens. Neither intent carries the row's data.
                        if (prefManager.isSupportAi2()) {
                            startActivity(new Intent(mContext, EventAlarmLteActivityAi2.class));
                        } else {
                            startActivity(new Intent(mContext, EventAlarmLteActivity.class));
                        }
                        break;
                }
            }
        });

        Calendar today = Calendar.getInstance();
        // 1,209,600,000 ms is the same 14-day window shown in the label, so the first request
        // matches the default date text.
        getHistory(today.getTimeInMillis() - 1209600000, today.getTimeInMillis());

        return v;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Other context types leave mActivity null, and getHistory's callbacks then skip every UI
        // update.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    private void showDatePicker() {
        try {
            // If getActivity() returns null or the dialog fails to show, the exception is caught
            // and printed, and no picker appears.
            FragmentManager fragManager = getActivity().getSupportFragmentManager();
            // setSingle(false) asks the dialog for a range, so onDataSelected can receive two
            // dates. The week starts on Sunday, with a white background and yellow selected text.
            SlyCalendarDialog dialog = new SlyCalendarDialog()
                    .setSingle(false)
                    .setCallback(this)
                    .setFirstMonday(false)
                    .setBackgroundColor(Color.parseColor("#ffffff"))
                    .setSelectedTextColor(Color.parseColor("#ffff00"));
            dialog.show(fragManager, "TAG_SLYCALENDAR");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onDataSelected(Calendar firstDate, Calendar secondDate, int hours, int minutes) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA);
            if (firstDate != null) {
                // The dialog may return only one date. That date is treated as a single-day range.
                if (secondDate == null) {
                    String strDate = sdf.format(firstDate.getTime());
                    mtvDate.setText(strDate + "~" + strDate);
                    getHistory(firstDate.getTimeInMillis(),
                            firstDate.getTimeInMillis() + (60 * 60 * 24 * 1000 - 1));
                } else if (firstDate.getTimeInMillis() == secondDate.getTimeInMillis()) {
                    String strDate = sdf.format(firstDate.getTime());
                    mtvDate.setText(strDate + "~" + strDate);
                    getHistory(firstDate.getTimeInMillis(),
                            firstDate.getTimeInMillis() + (60 * 60 * 24 * 1000 - 1));
                } else {
                    String strStartDate = sdf.format(firstDate.getTime());
                    String strEndDate = sdf.format(secondDate.getTime());
                    mtvDate.setText(strStartDate + "~" + strEndDate);
                    // For a real range, the end is secondDate plus one day minus 1 ms, so the
                    // whole last day is included.
                    getHistory(firstDate.getTimeInMillis(),
                            secondDate.getTimeInMillis() + (60 * 60 * 24 * 1000 - 1));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the adapter from the server's event array, keeping only records that match the
     * current spinner position. Records with "ty" 109 or 112 can produce rows. Each row gets a
     * formatted time, a label, an event type id and coordinates. The finally block always updates
     * the empty layout, even after an exception.
     */
    private void updateList(JSONArray json) {
        try {
            String eventName = "";

            // The adapter is cleared first, so each call replaces the list rather than appending
            // to it. A null or empty array therefore leaves the list empty.
            mAdapter.removeAll();

            if (json == null || json.length() == 0) {
                mAdapter.notifyDataSetChanged();
                Logger.e(TAG, "[updateList] array is null");
                return;
            }
            Logger.d(TAG, "[updateLIst] array size : " + json.length());

            for (int i = 0; i < json.length(); i++) {
                // Entries without "ty" are skipped. Entries whose "ty" is neither 109 nor 112 are
                // read but add nothing.
                if (json.getJSONObject(i).has("ty")) {
                    int type = json.getJSONObject(i).getInt("ty");
                    // A missing "payload" or missing payload field throws and ends the whole loop
                    // in the catch block. Rows added before that stay in the adapter, but
                    // notifyDataSetChanged below is skipped.
                    JSONObject jPayload = json.getJSONObject(i).getJSONObject("payload");
                    // A type-109 record adds a row only when "mod" is 2 and the filter is All or
                    // Power off. It is shown with the power-off label and event type id 0.
                    if (type == 109) {
                        int mode = jPayload.getInt("mod");
                        double lon = jPayload.getDouble("lon");
                        double lat = jPayload.getDouble("lat");

                        long time = jPayload.getLong("tim");

                        int curSpinnerPos = mSpinner.getSelectedItemPosition();
                        if (curSpinnerPos == SPINNER_ALL || curSpinnerPos == SPINNER_POWER_OFF) {
                            if (mode == 2) {
                                eventName = getString(R.string.lte_car_event_spinner_pwr_off);
                                mAdapter.addItem(Util.millisecondToDate(time),
                                        eventName, 0, lat, lon);
                            }
                        }
                    } else if (type == 112) {
                        // A type-112 record requires "wid", "lon", "lat", "tim", "ldws" and "fcws"
                        // in its payload. A missing field throws and ends processing.
                        Logger.d(TAG, "#112# : " + jPayload.toString());
                        int wid = jPayload.getInt("wid");
                        double lon = jPayload.getDouble("lon");
                        double lat = jPayload.getDouble("lat");
                        long time = jPayload.getLong("tim");
                        int ldwsValue = jPayload.getInt("ldws");
                        int fcwsValue = jPayload.getInt("fcws");

                        int impactStrength = 0;
                        int aiImpactPosition = 0;
                        int aiReliability = 0;
                        // Bit fields are read only when ldws is positive. For example, ldws
                        // 0x00020000 gives strength 2, and fcws 0x03500000 gives position 3 and
                        // reliability 80. A zero or negative ldws keeps strength 0, so the record
                        // is handled as a normal impact.
                        if (ldwsValue > 0) {
                            impactStrength = (ldwsValue >> 16) & 0xFF;
                            aiImpactPosition = (fcwsValue >> 24) & 0xFF;
                            aiReliability = (fcwsValue >> 16) & 0xFF;

                            Logger.d(TAG,
                                    "# AI Impact : ImpactStrength = " + impactStrength + ", "
                                            + "Position : " +
                                            aiImpactPosition + ", " + "Reliability = " +
                                            aiReliability);
                        } else {
                            Logger.d(TAG, "# Normal Impact");
                        }

                        // The filter is applied per record, so switching the spinner only changes
                        // which cached records pass. It never changes how a record is decoded.
                        switch (mSpinner.getSelectedItemPosition()) {
                            case SPINNER_ALL:
                                switch (wid) {
                                    case WID_PARKING_IMPACT:
                                        eventName =
                                                getString(R.string.lte_car_event_spinner_parking_impact);
                                        // Strengths 0 to 3 become event type ids 5 to 8, which the
                                        // list click handler opens. Any other strength, for
                                        // example 4, adds no row.
                                        if (impactStrength == 0) {
                                            mAdapter.addItem(Util.millisecondToDate(time),
                                                    eventName, 5, lat, lon);
                                        } else if (impactStrength == 1) {
                                            mAdapter.addItem(Util.millisecondToDate(time),
                                                    eventName, 6, lat, lon);
                                        } else if (impactStrength == 2) {
                                            mAdapter.addItem(Util.millisecondToDate(time),
                                                    eventName, 7, lat, lon);
                                        } else if (impactStrength == 3) {
                                            mAdapter.addItem(Util.millisecondToDate(time),
                                                    eventName, 8, lat, lon);
                                        }

                                        break;
                                    case WID_LOW_BATT_OFF:
                                        eventName = getString(R.string.lte_car_event_spinner_low_batt_off);
                                        mAdapter.addItem(Util.millisecondToDate(time),
                                                eventName, 3, lat, lon);

                                        break;
                                    // Three wid values share the power-off label and event type id
                                    // 0. This matches the id used for type-109 mode-2 records, so
                                    // these rows look alike in the list.
                                    case WID_REMOCON_OFF:
                                    case WID_TIME_OFF:
                                    case WID_PWR_KEY_OFF:
                                        eventName = getString(R.string.lte_car_event_spinner_pwr_off);
                                        mAdapter.addItem(Util.millisecondToDate(time),
                                                eventName, 0, lat, lon);

                                        break;
                                    case WID_TEMP_OFF:
                                        eventName = getString(R.string.lte_car_event_spinner_temp_off);
                                        mAdapter.addItem(Util.millisecondToDate(time),
                                                eventName, 1, lat, lon);

                                        break;
                                    case WID_TOW:
                                        eventName = getString(R.string.lte_car_event_spinner_tow);
                                        mAdapter.addItem(Util.millisecondToDate(time),
                                                eventName, 4, lat, lon);

                                        break;
                                    case WID_MODEM_LOW_OFF:
                                        eventName =
                                                getString(R.string.lte_car_event_spinner_modem_low_off);
                                        mAdapter.addItem(Util.millisecondToDate(time),
                                                eventName, 9, lat, lon);

                                        break;
                                }
                                break;
                            // This repeats the All branch's strength-to-id mapping for parking
                            // impacts alone. The two copies must be kept in step.
                            case SPINNER_PARKING_IMPACT:
                                if (wid == WID_PARKING_IMPACT) {
                                    eventName =
                                            getString(R.string.lte_car_event_spinner_parking_impact);
                                    if (impactStrength == 0) {
                                        mAdapter.addItem(Util.millisecondToDate(time),
                                                eventName, 5, lat, lon);
                                    } else if (impactStrength == 1) {
                                        mAdapter.addItem(Util.millisecondToDate(time),
                                                eventName, 6, lat, lon);
                                    } else if (impactStrength == 2) {
                                        mAdapter.addItem(Util.millisecondToDate(time),
                                                eventName, 7, lat, lon);
                                    } else if (impactStrength == 3) {
                                        mAdapter.addItem(Util.millisecondToDate(time),
                                                eventName, 8, lat, lon);
                                    }
                                }

                                break;
                            // This accepts the same three wid values that the All branch groups
                            // under power off.
                            case SPINNER_POWER_OFF:
                                if (wid == WID_REMOCON_OFF || wid == WID_TIME_OFF
                                        || wid == WID_PWR_KEY_OFF) {
                                    eventName = getString(R.string.lte_car_event_spinner_pwr_off);
                                    mAdapter.addItem(Util.millisecondToDate(time),
                                            eventName, 0, lat, lon);
                                }

                                break;
                            case SPINNER_TEMP_OFF:
                                if (wid == WID_TEMP_OFF) {
                                    eventName = getString(R.string.lte_car_event_spinner_temp_off);
                                    mAdapter.addItem(Util.millisecondToDate(time),
                                            eventName, 1, lat, lon);
                                }

                                break;
                            case SPINNER_LOW_BATT_OFF:
                                if (wid == WID_LOW_BATT_OFF) {
                                    eventName = getString(R.string.lte_car_event_spinner_low_batt_off);
                                    mAdapter.addItem(Util.millisecondToDate(time),
                                            eventName, 3, lat, lon);
                                }
                                break;
                            case SPINNER_MODEM_LOW_OFF:
                                if (wid == WID_MODEM_LOW_OFF) {
                                    eventName =
                                            getString(R.string.lte_car_event_spinner_modem_low_off);
                                    mAdapter.addItem(Util.millisecondToDate(time),
                                            eventName, 9, lat, lon);
                                }
                                break;
                            case SPINNER_TOW:
                                if (wid == WID_TOW) {
                                    eventName = getString(R.string.lte_car_event_spinner_tow);
                                    mAdapter.addItem(Util.millisecondToDate(time),
                                            eventName, 4, lat, lon);
                                }
                                break;
                        }
                    }
                }
            }
            // This is reached only when the loop finishes without an exception. After an
            // exception, the adapter may hold rows that the ListView has not yet been told about.
            mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The empty layout is updated on every exit path, including the early return for an
            // empty array and the catch path.
            refreshEmptyImg();
        }
    }

    /**
     * Requests events between startTime and endTime in epoch milliseconds. A loading broadcast is
     * sent, the request runs on a new thread, and each callback posts its UI work to the
     * activity's main thread.
     */
    private void getHistory(long startTime, long endTime) {
        Logger.d(TAG, "# getHistory : " + startTime + " ~ "
                + endTime);

        // Every callback path that posts to the UI thread sends BR_HIDE_LOADING. Paths that return
        // early because mActivity is null never send it.
        Util.sendLoaclBroadcast(mActivity, "BR_SHOW_LOADING");
        new Thread() {
            @Override
            public void run() {
                // The server gets endTime as passed. For a picked day, endTime is
                // start + 86,399,999, so the request ends at start + 86,399,999.
                RequestData.getInstance().getEventHistory(startTime, endTime,
                        new Callback() {
                            @Override
                            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                                // On failure, the list and mJsonArrData keep their previous
                                // contents. Only a toast is shown and the empty layout is updated.
                                if (mActivity == null) {
                                    //mActivity 객체가 없을 경우 무시
                                    return;
                                }
                                // Views, toasts and the adapter are touched only through
                                // runOnUiThread, because Android requires UI changes on the main
                                // thread.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Util.sendLoaclBroadcast(mActivity,
                                                    "BR_HIDE_LOADING");
                                            Toast.makeText(mContext,
                                                    mContext.getString(R.string.lte_state_loading_fail),
                                                    Toast.LENGTH_SHORT).show();
                                            refreshEmptyImg();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onResponse(@NonNull Call call,
                                    @NonNull final Response response) throws IOException {
                                // A null body is handled like a failure: the loading indicator is
                                // hidden, a toast is shown, and the old list stays.
                                if (response.body() == null) {
                                    if (mActivity == null) {
                                        Logger.e(TAG, "mActivity is null - 1");
                                        //mActivity 객체가 없을 경우 무시
                                        return;
                                    }
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Util.sendLoaclBroadcast(mActivity,
                                                    "BR_HIDE_LOADING");
                                            Toast.makeText(mContext,
                                                    mContext.getString(R.string.lte_state_loading_fail),
                                                    Toast.LENGTH_SHORT).show();
                                            refreshEmptyImg();
                                        }
                                    });

                                    return;
                                }

                                // string() reads the whole body here, off the main thread.
                                // Carriage returns and newlines are removed before the text is
                                // handed to the UI thread for parsing.
                                final String body =
                                        response.body().string().replaceAll("(?:\\n|\\r)", "");

                                if (mActivity == null) {
                                    Logger.e(TAG, "mActivity is null - 2");
                                    //mActivity 객체가 없을 경우 무시
                                    return;
                                }
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The body must be a JSON object with a "data" array.
                                            // Anything else throws, shows the failure toast, and
                                            // leaves both the list and the cache unchanged.
                                            JSONArray jsonArray =
                                                    (new JSONObject(body)).getJSONArray("data");
                                            // The array is cached before updateList runs, so later
                                            // spinner changes filter this response instead of an
                                            // older one.
                                            mJsonArrData = jsonArray;
                                            updateList(jsonArray);
                                            Logger.d(TAG, "Body:" + body);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Toast.makeText(mContext,
                                                    mContext.getString(R.string.lte_state_loading_fail),
                                                    Toast.LENGTH_SHORT).show();
                                        } finally {
                                            // This sits in finally so the loading indicator is
                                            // hidden whether parsing succeeds or throws.
                                            Util.sendLoaclBroadcast(mActivity,
                                                    "BR_HIDE_LOADING");
                                        }
                                    }
                                });
                            }
                        });
            }
        }.start();
    }

    /**
     * The empty layout is shown when the adapter is missing or has no rows, and hidden otherwise.
     * Any exception, such as one thrown before the views exist, is caught and printed.
     */
    private void refreshEmptyImg() {
        try {
            if (mAdapter == null) {
                mlayoutEmpty.setVisibility(View.VISIBLE);
                Logger.e(TAG, "mAdapter is empty");
            } else {
                if (mAdapter.getCount() == 0) {
                    mlayoutEmpty.setVisibility(View.VISIBLE);
                } else {
                    mlayoutEmpty.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
