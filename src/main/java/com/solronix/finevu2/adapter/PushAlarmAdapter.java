/*
 * Backs the push notification settings list. Each row is a title string, and what the row does
 * comes from mapping that title to a preference key through getPrefId. getView shapes each row
 * either as a toggle whose state is read from and written to PrefManager, or as a value row whose
 * text comes from a resource array indexed by a stored int. Taps on value rows and some toggle
 * changes are forwarded to the static handler on PushAlarmActivity as messages carrying a
 * "viewcode". The stored region setting decides both the row layout by position and the key
 * mapping.
 */
package com.solronix.finevu2.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.solronix.finevu2.R;
import com.solronix.finevu2.ui.PushAlarmActivity;
import com.solronix.finevu2.util.PrefManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PushAlarmAdapter extends BaseAdapter {
    /**
     * Row titles in display order; getView picks a row's layout by position, so items must be
     * added with addItem in the order those position cases expect.
     */
    private ArrayList<String> pushAlarmList = null;
    private LayoutInflater inflater = null;
    private String mCurTitle = "";
    private Context mContext;
    protected PrefManager prefManager;
    /**
     * msg and data are shared by every row listener. data is replaced with a new Bundle on each
     * getView call, so a listener puts its viewcode into whichever Bundle was created last.
     */
    private Message msg;
    private Bundle data;

    public PushAlarmAdapter(Context context) {
        pushAlarmList = new ArrayList<String>();
        mContext = context;
        prefManager = new PrefManager(context.getApplicationContext());
    }

    @Override
    public int getCount() {
        Log.d("PushAlarmAdapter", "getCount");
        return pushAlarmList.size();
    }

    @Override
    public Object getItem(int position) {
        return pushAlarmList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();

            // The inflater is fetched from the parent's context only when a new row is inflated;
            // recycled rows reuse the holder stored in the view's tag.
            inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_pushalarm, null);

            viewHolder.pushLayout = (LinearLayout) convertView.findViewById(R.id.pushLayout);
            viewHolder.pushTitle = (TextView) convertView.findViewById(R.id.push_alarm_title);
            viewHolder.pushValue = (TextView) convertView.findViewById(R.id.push_setting_value);
            viewHolder.pushSetLayout = (LinearLayout) convertView.findViewById(R.id.push_setting_layout);
            viewHolder.onOffBtn = (ToggleButton) convertView.findViewById(R.id.push_toggle);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.pushTitle.setText(pushAlarmList.get(position));

        // When the stored region is 8, which is also the default when none is stored, positions 2
        // and 4 are value rows and every other position is a toggle.
        if (prefManager.getInt("PREF_KEY_SET_REGION", 8) == 8) {
            if (position == 2 || position == 4) {
                viewHolder.pushValue.setText(getPrefText(pushAlarmList.get(position)));
                viewHolder.pushSetLayout.setVisibility(View.VISIBLE);
                viewHolder.onOffBtn.setVisibility(View.GONE);
                viewHolder.pushLayout.setBackgroundResource(R.drawable.btn_pressed);
            } else {
                viewHolder.pushSetLayout.setVisibility(View.GONE);
                viewHolder.onOffBtn.setVisibility(View.VISIBLE);
                viewHolder.onOffBtn.setChecked(getPrefState(pushAlarmList.get(position)));
                viewHolder.pushLayout.setBackgroundResource(R.drawable.view_non_pressed);
            }
        } else {
            // For any other region the value rows move to positions 1 and 3, and positions 0, 2,
            // 4, 5 and 6 are toggles.
            switch(position) {
                case 0:
                case 2:
                case 4:
                case 5:
                case 6:
                    viewHolder.pushSetLayout.setVisibility(View.GONE);
                    viewHolder.onOffBtn.setVisibility(View.VISIBLE);
                    viewHolder.onOffBtn.setChecked(getPrefState(pushAlarmList.get(position)));
                    viewHolder.pushLayout.setBackgroundResource(R.drawable.view_non_pressed);
                    break;
                case 1:
                case 3:
                    viewHolder.pushValue.setText(getPrefText(pushAlarmList.get(position)));
                    viewHolder.pushSetLayout.setVisibility(View.VISIBLE);
                    viewHolder.onOffBtn.setVisibility(View.GONE);
                    viewHolder.pushLayout.setBackgroundResource(R.drawable.btn_pressed);
                    break;
            }
        }

        // A new listener is attached on every bind so that it captures the current position and
        // holder of a possibly recycled view.
        viewHolder.onOffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key is looked up at click time, so it follows whatever region setting is in
                // force when the user taps.
                final String command = getPrefId(pushAlarmList.get(position));
                Log.d("=======", "pushAlarmList.get(position) : " + pushAlarmList.get(position));
                Log.d("=======", "command : " + command);
                Log.d("=======", "isChecked : " + viewHolder.onOffBtn.isChecked());
                if (viewHolder.onOffBtn.isChecked()) {
                    // On models flagged as LTE, turning on picture saving also turns on car
                    // position and sends viewcode 3 so the activity can refresh; the tapped key
                    // itself is then stored as on.
                    if (prefManager.getBoolean("PREF_KEY_LTE_MODEL", false) && command.equals("PREF_KEY_SET_PUSH_SAVE_PIC")) {
                        prefManager.setBoolean("PREF_KEY_SET_PUSH_CAR_POS", true);

                        msg = PushAlarmActivity.pushAlarmViewHandler.obtainMessage();
                        data.putInt("viewcode", 3);
                        msg.setData(data);
                        PushAlarmActivity.pushAlarmViewHandler.sendMessage(msg);
                    }
                    prefManager.setBoolean(command, true);
                } else {
                    // The reverse dependency: turning off car position on an LTE model also turns
                    // off picture saving, again followed by viewcode 3.
                    if (prefManager.getBoolean("PREF_KEY_LTE_MODEL", false) && command.equals("PREF_KEY_SET_PUSH_CAR_POS")) {
                        prefManager.setBoolean("PREF_KEY_SET_PUSH_SAVE_PIC", false);

                        msg = PushAlarmActivity.pushAlarmViewHandler.obtainMessage();
                        data.putInt("viewcode", 3);
                        msg.setData(data);
                        PushAlarmActivity.pushAlarmViewHandler.sendMessage(msg);
                    }
                    prefManager.setBoolean(command, false);
                }
            }
        });

        // Created after the toggle listener is attached but before any click can run, so both
        // listeners find a non-null Bundle in the field.
        data = new Bundle();

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the rows titled push_menu_row3 and push_menu_row5 react to a row tap,
                // sending viewcode 1 and 2 respectively; other rows ignore the tap.
                if (pushAlarmList.get(position).equals(mContext.getResources().getString(R.string.push_menu_row3))) {
                    msg = PushAlarmActivity.pushAlarmViewHandler.obtainMessage();
                    data.putInt("viewcode", 1);
                    msg.setData(data);
                    PushAlarmActivity.pushAlarmViewHandler.sendMessage(msg);
                } else if (pushAlarmList.get(position).equals(mContext.getResources().getString(R.string.push_menu_row5))) {
                    msg = PushAlarmActivity.pushAlarmViewHandler.obtainMessage();
                    data.putInt("viewcode", 2);
                    msg.setData(data);
                    PushAlarmActivity.pushAlarmViewHandler.sendMessage(msg);
                }

            }
        });

        return convertView;
    }

    public void addItem(String addData) {
        pushAlarmList.add(addData);
    }

    public void removeAll() {
        // Removing the list from itself empties it; the adapter is not notified here, so the
        // caller has to refresh the view.
        pushAlarmList.removeAll(pushAlarmList);
    }

    public void remove(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list.
        pushAlarmList.remove(position);
    }

    /**
     * Reads the on/off state for a title's key. The departure key defaults to off when unset and
     * all other keys default to on; any exception is printed and yields false.
     */
    private Boolean getPrefState(String title) {
        Boolean pushState = false;
        try {
            String prefId = getPrefId(title);
            if (prefId.equals("PREF_KEY_SET_PUSH_DEPART")) {
                pushState = prefManager.getBoolean(prefId, false);
            } else {
                pushState = prefManager.getBoolean(prefId, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pushState;
    }

    /**
     * Builds the value text for the two selectable rows. The stored int, 4 when unset, indexes a
     * string array, so stored values must stay within that array's bounds. Titles other than rows
     * 3 and 5 give an empty string.
     */
    private String getPrefText(String title) {
        String prefText = "";
        String prefId = getPrefId(title);
        int prefIndex = prefManager.getInt(prefId, 4);

        if (title.equals(mContext.getResources().getString(R.string.push_menu_row3))) {
            String[] getArrays = mContext.getResources().getStringArray(R.array.parkingTimeArray);
            List<String> sArrayList = Arrays.asList(getArrays);

            prefText = sArrayList.get(prefIndex);
        } else if (title.equals(mContext.getResources().getString(R.string.push_menu_row5))) {
            String[] getArrays;
            // Outside region 8, getPrefId maps row 5 to PREF_KEY_SET_REGION itself, so the region
            // number read at the top of this method is also the index into ecall_region.
            if (prefManager.getInt("PREF_KEY_SET_REGION", 8) == 8) {
                getArrays = mContext.getResources().getStringArray(R.array.PushcallArray);
            } else {
                getArrays = mContext.getResources().getStringArray(R.array.ecall_region);
            }
            List<String> sArrayList = Arrays.asList(getArrays);

            // Keep only the text before the first "("
            String[] split = sArrayList.get(prefIndex).split("\\(");
            // An entry with no "(" comes back whole as split[0]; for an entry "A (B)" the result
            // is "A " with its trailing space kept.
            prefText = split[0];
        }

        return prefText;
    }

    /**
     * Maps a visible title to its preference key by comparing it against string resources. With
     * region 8, fifteen titles are mapped; otherwise only seven are. A title matching none returns
     * an empty string.
     */
    private String getPrefId(String title) {
        String prefId = "";

        if (prefManager.getInt("PREF_KEY_SET_REGION", 8) == 8) {
            if (mContext.getResources().getString(R.string.push_menu_row1).equals(title)) {
                prefId = "PREF_KEY_SET_PUSH_CAR_POS";
            } else if (mContext.getResources().getString(R.string.push_menu_row2).equals(title)) {
                prefId = "PREF_KEY_SET_PUSH_CAM";
            } else if (mContext.getResources().getString(R.string.push_menu_row3).equals(title)) {
                prefId = "PREF_KEY_SET_PUSH_PARKING_TIME";
            } else if (mContext.getResources().getString(R.string.push_menu_row4).equals(title)) {
                prefId = "PREF_KEY_SET_PUSH_SAVE_PIC";
            } else if (mContext.getResources().getString(R.string.push_menu_row5).equals(title)) {
                prefId = "PREF_KEY_SET_PUSH_E_CALL";
            } else if (mContext.getResources().getString(R.string.push_menu_row6).equals(title)) {
                prefId = "PREF_KEY_SET_PUSH_DEPART";
            } else if (mContext.getResources().getString(R.string.push_menu_row7).equals(title)) {
                prefId = "PREF_KEY_SET_PUSH_PARKING_EVENT";
            } else if (mContext.getResources().getString(R.string.push_menu_row8).equals(title)) {
                prefId = "PREF_KEY_SET_PUSH_UPDATE";
            } else if (mContext.getResources().getString(R.string.push_menu_row15).equals(title)) {
                prefId = "PREF_KEY_SET_PUST_PARKING_IMPACT";
            } else if (mContext.getResources().getString(R.string.push_menu_row9).equals(title)) {
                prefId = "PREF_KEY_SET_PUSH_BATTERY";
            } else if (mContext.getResources().getString(R.string.push_menu_row10).equals(title)) {
                prefId = "PREF_KEY_SET_PUSH_TOW";
            } else if (mContext.getResources().getString(R.string.push_menu_row11).equals(title)) {
                prefId = "PREF_KEY_SET_PUSH_LOW_BATT";
            } else if (mContext.getResources().getString(R.string.push_menu_row12).equals(title)) {
                prefId = "PREF_KEY_SET_PUSH_LOW_BATT_OFF";
            } else if (mContext.getResources().getString(R.string.push_menu_row13).equals(title)) {
                prefId = "PREF_KEY_SET_PUSH_HIGH_TEMP_OFF";
            } else if (mContext.getResources().getString(R.string.push_menu_row14).equals(title)) {
                prefId = "PREF_KEY_SET_PUSH_POWER_OFF";
            }
        } else {
            if (mContext.getResources().getString(R.string.push_menu_row1).equals(title)) {
                prefId = "PREF_KEY_SET_PUSH_CAR_POS";
            } else if (mContext.getResources().getString(R.string.push_menu_row3).equals(title)) {
                prefId = "PREF_KEY_SET_PUSH_PARKING_TIME";
            } else if (mContext.getResources().getString(R.string.push_menu_row4).equals(title)) {
                prefId = "PREF_KEY_SET_PUSH_SAVE_PIC";
            } else if (mContext.getResources().getString(R.string.push_menu_row5).equals(title)) {
                prefId = "PREF_KEY_SET_REGION";
            } else if (mContext.getResources().getString(R.string.push_menu_row6).equals(title)) {
                prefId = "PREF_KEY_SET_PUSH_DEPART";
            } else if (mContext.getResources().getString(R.string.push_menu_row7).equals(title)) {
                prefId = "PREF_KEY_SET_PUSH_PARKING_EVENT";
            } else if (mContext.getResources().getString(R.string.push_menu_row8).equals(title)) {
                prefId = "PREF_KEY_SET_PUSH_UPDATE";
            }
        }

        return prefId;
    }

    /**
     * Caches a row's child views in the inflated view's tag so recycled rows skip findViewById.
     */
    private class ViewHolder {
        public LinearLayout pushLayout;
        public TextView pushTitle;
        public TextView pushValue;
        public LinearLayout pushSetLayout;
        public ToggleButton onOffBtn;
    }
}
