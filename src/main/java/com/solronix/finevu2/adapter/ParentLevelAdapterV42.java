/*
 * Builds a three-level expandable settings list. The top level is the header list handed to the
 * constructor. Each header's second-level rows, and each row's third-level options, are
 * string-resource arrays, and some of the choices depend on current values in
 * BbxSettingActivity.userSettingData. setChildLevel fills the second-level map first and then
 * derives the third-level map from it. getChildView nests a fresh CustomExpListView driven by a
 * SecondLevelAdapterV42 under each header. getGroupView draws the header rows. User actions go out
 * as local broadcasts on "setting_broadcast".
 */
package com.solronix.finevu2.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solronix.finevu2.R;
import com.solronix.finevu2.ui.BbxSettingActivity;
import com.solronix.finevu2.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParentLevelAdapterV42 extends ParentLevelAdapter {

    public ParentLevelAdapterV42(Context mContext, List<String> mListDataHeader) {
        super(mContext, mListDataHeader);
    }

    @Override
    public void setChildLevel() {
        // setThirdLevel walks mListData_SecondLevel_Map, so it must run after setSecondLevel; if
        // the order were swapped, it would read a map not yet built for the current headers.
        setSecondLevel();
        setThirdLevel();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call builds a new nested list and adapter rather than
        // reusing an earlier child view.
        final CustomExpListView secondLevelExpListView = new CustomExpListView(mContext);

        String headerTitle = (String) getGroup(groupPosition);
        // The nested adapter gets only this header's second-level rows, looked up by header text,
        // but it gets the whole third-level map, which is keyed by row text.
        final SecondLevelAdapterV42 secondLevelAdapter = new SecondLevelAdapterV42(
                mContext, mListData_SecondLevel_Map.get(headerTitle), mListData_ThirdLevel_Map);
        secondLevelExpListView.setAdapter(secondLevelAdapter);
        secondLevelExpListView.setGroupIndicator(null);
        secondLevelExpListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            // Each nested list's listener keeps its own last expanded row, so expanding a
            // different row collapses the previous one. For example, expanding row 2 after row 0
            // collapses row 0, and expanding the same row again collapses nothing.
            int previousGroup = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                if (groupPosition != previousGroup)
                    secondLevelExpListView.collapseGroup(previousGroup);
                previousGroup = groupPosition;

                // The row is identified by its displayed title, not its position. Expanding the
                // memory allocation row sends "memory_setting" each time it opens.
                if (secondLevelAdapter.getGroup(groupPosition).equals(mContext.getResources().getString(R.string.bbx_memory_alloc))) {
                    Util.sendLoaclBroadcast("setting_broadcast", mContext, "memory_setting");
                }
            }
        });
        return secondLevelExpListView;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);

        final ViewHolder viewHolder;
        // This is the ViewHolder pattern: the three child views are looked up once per inflated
        // row, stored in the tag, and read back when the view is recycled.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater infalInflater = (LayoutInflater) this.mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.drawer_list_group, parent, false);
            viewHolder.firstTitle = (TextView) convertView.findViewById(R.id.first_title);
            viewHolder.firstImg = (ImageView) convertView.findViewById(R.id.first_arrow_img);
            viewHolder.firstValue = (TextView) convertView.findViewById(R.id.first_value);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        viewHolder.firstTitle.setText(headerTitle);


        // The arrow icon follows the expand state on every bind: the close icon when expanded and
        // the open icon when collapsed.
        if (isExpanded) {
            viewHolder.firstImg.setImageResource(R.drawable.btn_close_cell);
        } else {
            viewHolder.firstImg.setImageResource(R.drawable.btn_open);
        }

        Log.d("ParentLevelAdapter", "groupPosition : " + groupPosition);
        // Groups 5 and 6 are the apply / reset action rows
        if (groupPosition == 5 || groupPosition == 6) {
            // Both branches set visibility explicitly because a recycled view may come from the
            // other kind of row. Without the else branch, a normal header could show apply/reset
            // text instead of its arrow.
            viewHolder.firstImg.setVisibility(View.GONE);
            viewHolder.firstValue.setVisibility(View.VISIBLE);

            if (groupPosition == 5) {
                viewHolder.firstValue.setText(mContext.getString(R.string.apply));
            } else if (groupPosition == 6){
                viewHolder.firstValue.setText(mContext.getString(R.string.reset));
            }
        } else {
            viewHolder.firstImg.setVisibility(View.VISIBLE);
            viewHolder.firstValue.setVisibility(View.GONE);
        }


        // The listener is replaced on every bind. It decides what to send from the text currently
        // shown, so "apply" sends "setting_apply" and "reset" sends "setting_reset". For other
        // rows the text view is GONE and so gets no clicks.
        viewHolder.firstValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("적용/초기화", "클릭");
                if (viewHolder.firstValue.getText().equals(mContext.getString(R.string.apply))) {
                    Util.sendLoaclBroadcast("setting_broadcast", mContext, "setting_apply");
                } else if (viewHolder.firstValue.getText().equals(mContext.getString(R.string.reset))) {
                    Util.sendLoaclBroadcast("setting_broadcast", mContext, "setting_reset");
                }
            }
        });
        return convertView;
    }

    /**
     * Picks each header's second-level rows by comparing the header text with known resource
     * strings. A header that matches none gets an empty list. Entries are keyed by header text, so
     * two identical headers end up sharing one entry, and the last one written wins.
     */
    private void setSecondLevel() {
        mListData_SecondLevel_Map = new HashMap<>();
        int size = mListDataHeader.size();
        for (int i = 0 ; i < size ; i++){
            String s = mListDataHeader.get(i);
            // This empty array is the fallback for headers that match no known section.
            String[] temp = new String[0];
            if (mContext.getResources().getString(R.string.bbxsetting_main_adas).equals(s)) {
                // When drive_safety is 0, the ADAS section uses the nodrive_safety row set; any
                // other value uses the full set.
                if (BbxSettingActivity.userSettingData.getDrive_safety() == 0) {
                    temp = mContext.getResources().getStringArray(R.array.adas_setting_group_array_nodrive_safety_v42);
                } else {
                    temp = mContext.getResources().getStringArray(R.array.adas_setting_group_array_v42);
                }
            } else if (mContext.getResources().getString(R.string.bbxsetting_main_memory).equals(s)) {
                temp = mContext.getResources().getStringArray(R.array.memory_setting_group_array_v42);
            } else if (mContext.getResources().getString(R.string.bbxsetting_main_record).equals(s)) {
                // If memory is 3 or recordPariking is 3, the record section uses the noparking row
                // set; otherwise it uses the full one.
                if (BbxSettingActivity.userSettingData.getMemory() == 3
                        || BbxSettingActivity.userSettingData.getRecordPariking() == 3) {
                    temp = mContext.getResources().getStringArray(R.array.rec_setting_group_array_noparking_v42);
                } else {
                    temp = mContext.getResources().getStringArray(R.array.rec_setting_group_array_v42);
                }
            } else if (mContext.getResources().getString(R.string.bbxsetting_main_system).equals(s)) {
                temp = mContext.getResources().getStringArray(R.array.system_setting_group_array_v42);
            } else if (mContext.getResources().getString(R.string.bbxsetting_main_power).equals(s)) {
                temp = mContext.getResources().getStringArray(R.array.power_setting_group_array_v42);
            }
            // Arrays.asList gives a fixed-size list backed by the resource array, so callers can't
            // add or remove rows from it.
            mListData_SecondLevel_Map.put(mListDataHeader.get(i), Arrays.asList(temp));
        }
    }

    /**
     * Maps every second-level row, across all headers, to its third-level option strings by
     * matching the row text. Rows that match nothing get an empty list. Because keys are row text,
     * the same text under two headers maps to one entry, and the header visited last in HashMap
     * order wins.
     */
    private void setThirdLevel() {
        mListData_ThirdLevel_Map = new HashMap<>();
        String[] temp;
        for (Map.Entry<String, List<String>> entry : mListData_SecondLevel_Map.entrySet()) {
            Object value = entry.getValue();
            // Given the map's type, this check fails only for a null value, and setSecondLevel
            // never stores one.
            if (value instanceof List) {
                List<String> val = (List<String>) value;
                List<String> list = new ArrayList<>();
                // The rows are copied into a new ArrayList, and the loop runs over the copy
                // instead of the fixed-size list.
                Collections.addAll(list, (val.toArray(new String[0])));

                for (int i = 0; i < list.size(); i++) {
                    String s = list.get(i);
                    if (mContext.getResources().getString(R.string.bbx_memory_alloc).equals(s)) {
                            temp = mContext.getResources().getStringArray(R.array.memory_setting_item_array1_v42);
                    } else if (mContext.getResources().getString(R.string.bbx_rec_drive_impact).equals(s)) {
                        // The drive impact, parking impact and both parking motion rows all share
                        // the setting_slider option array.
                        temp = mContext.getResources().getStringArray(R.array.setting_slider);
                    } else if (mContext.getResources().getString(R.string.bbx_rec_parking_impact).equals(s)) {
                        temp = mContext.getResources().getStringArray(R.array.setting_slider);
                    } else if (mContext.getResources().getString(R.string.bbx_rec_parking_mortion).equals(s)) {
                        temp = mContext.getResources().getStringArray(R.array.setting_slider);
                    } else if (mContext.getResources().getString(R.string.bbx_rec_parking_mortion_rear).equals(s)) {
                        temp = mContext.getResources().getStringArray(R.array.setting_slider);
                    } else if (mContext.getResources().getString(R.string.bbx_adas_ldws).equals(s)) {
                        temp = mContext.getResources().getStringArray(R.array.adas_setting_item_array_ldws);
                    } else if (mContext.getResources().getString(R.string.bbx_adas_fcws).equals(s)) {
                        temp = mContext.getResources().getStringArray(R.array.adas_setting_item_array_fcws);
                    } else if (mContext.getResources().getString(R.string.bbx_adas_pedestrian).equals(s)) {
                        temp = mContext.getResources().getStringArray(R.array.adas_setting_item_pedestrian);
                    } else if (mContext.getResources().getString(R.string.bbx_adas_speeker).equals(s)) {
                        temp = mContext.getResources().getStringArray(R.array.adas_setting_item_speeker);
                    } else if (mContext.getResources().getString(R.string.bbx_power_low_battery).equals(s)) {
                        // A cutoff_voltage of 5 limits the low-battery row to the only_85 option
                        // list; any other value offers the full list.
                        if(BbxSettingActivity.userSettingData.getCutoff_voltage()==5){
                            temp = mContext.getResources().getStringArray(R.array.power_setting_item_low_battery_only_85);
                        }else{
                            temp = mContext.getResources().getStringArray(R.array.power_setting_item_low_battery);
                        }
                    } else if (mContext.getResources().getString(R.string.bbx_rec_row9).equals(s)) {
                        // When recordPariking is 2, the cutoff-time row offers only the unlimited
                        // option set; otherwise it gets the full cutoff-time list.
                        if(BbxSettingActivity.userSettingData.getRecordPariking()==2){
                            temp = mContext.getResources().getStringArray(R.array.power_setting_item_cutoff_time_only_unlimited);
                        }else{
                            temp = mContext.getResources().getStringArray(R.array.power_setting_item_cutoff_time);
                        }
                    } else if (mContext.getResources().getString(R.string.bbx_rec_row10).equals(s)) {
                        temp = mContext.getResources().getStringArray(R.array.power_setting_item_winter);
                    } else if (mContext.getResources().getString(R.string.bbx_system_security_led).equals(s)) {
                        temp = mContext.getResources().getStringArray(R.array.system_setting_item_led);
                    } else {
                        // Every row with no known options gets an empty list here, so each
                        // second-level row has a third-level entry.
                        temp = new String[0];
                    }
                    mListData_ThirdLevel_Map.put(list.get(i), Arrays.asList(temp));
                }
            }
        }
    }

}
