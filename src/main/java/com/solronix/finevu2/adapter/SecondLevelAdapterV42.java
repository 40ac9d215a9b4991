/*
 * Renders the second and third levels of a device settings list and writes the user's choices
 * straight into the shared static BbxSettingActivity.userSettingData. Each group row is shown as
 * one of four kinds: an expandable header, an on/off toggle, a format button or a read-only
 * recording status. The kind is chosen by comparing the group title with string resources. Child
 * rows are either checkable text options or, for the bbx_slider child, a seek bar. Reads and
 * writes are routed by title through paired lookup methods, and speed and battery values are
 * translated to and from list positions by the resync and sync pairs.
 */
package com.solronix.finevu2.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.solronix.finevu2.R;
import com.solronix.finevu2.ui.BbxSettingActivity;
import com.solronix.finevu2.util.Util;

import java.util.List;
import java.util.Map;

/**
 * The getChild and getGroup lookups and the mContext, mCurTitle and selectedIndex fields used here
 * are not declared in this class; they come from SecondLevelAdapter.
 */
public class SecondLevelAdapterV42 extends SecondLevelAdapter {

    public SecondLevelAdapterV42(Context mContext, List<String> listDataHeader, Map<String, List<String>> listChildData) {
        super(mContext, listDataHeader, listChildData);
    }

    /**
     * Binds one option row. It reuses a recycled view, switches between the slider and text
     * layouts, marks the child whose position matches the stored setting, and attaches fresh
     * listeners that capture this row's group title and position.
     */
    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        final String childText = (String) getChild(groupPosition, childPosition);
        final String groupText = (String) getGroup(groupPosition);

        final ChildViewHolder childViewHolder;

        int layout = R.layout.drawer_list_item;
        // A row is inflated only when no view can be recycled. Its child views are looked up once
        // and kept in the tag, so later binds skip findViewById.
        if(convertView == null) {
            childViewHolder = new ChildViewHolder();

            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(layout, parent, false);

            childViewHolder.seekLayout = (LinearLayout)convertView.findViewById(R.id.seekbar_layout);
            childViewHolder.textLayout = (LinearLayout)convertView.findViewById(R.id.text_layout);
            childViewHolder.seekTV = (TextView)convertView.findViewById(R.id.seekbar_tv);
            childViewHolder.thirdTitle = (TextView)convertView.findViewById(R.id.third_title);
            childViewHolder.settingseekBar = (SeekBar)convertView.findViewById(R.id.setting_seekbar);
            childViewHolder.checkImg = (ImageView)convertView.findViewById(R.id.third_title_img);
            convertView.setTag(childViewHolder);
        } else {
            childViewHolder = (ChildViewHolder) convertView.getTag();
        }


        // 바비엑스 리스트 종류에 따라 셋팅 변경
        if(childText.equals(mContext.getResources().getString(R.string.bbx_slider))) {
            childViewHolder.seekLayout.setVisibility(View.VISIBLE);
            childViewHolder.textLayout.setVisibility(View.GONE);

            final String curGroup = (String) getGroup(groupPosition);
            // Only these four groups get a slider. Parking impact allows positions 0 to 2 and the
            // other three allow 0 to 3.
            if(curGroup.equals(mContext.getResources().getString(R.string.bbx_rec_parking_impact))) {
                // mCurTitle is set before setProgress. If the listener left from this view's
                // previous bind fires for the progress change, its group check fails unless that
                // bind was for this same group, so it cannot overwrite another group's value.
                mCurTitle = mContext.getResources().getString(R.string.bbx_rec_parking_impact);
                childViewHolder.settingseekBar.setMax(2);
                childViewHolder.settingseekBar.setProgress(BbxSettingActivity.userSettingData.getSens_parking());
                childViewHolder.seekTV.setText(setSeekBarText(curGroup, BbxSettingActivity.userSettingData.getSens_parking()));
            } else if(curGroup.equals(mContext.getResources().getString(R.string.bbx_rec_drive_impact))) {
                childViewHolder.settingseekBar.setMax(3);
                mCurTitle = mContext.getResources().getString(R.string.bbx_rec_drive_impact);
                childViewHolder.settingseekBar.setProgress(BbxSettingActivity.userSettingData.getSens_normal());
                childViewHolder.seekTV.setText(setSeekBarText(curGroup, BbxSettingActivity.userSettingData.getSens_normal()));
            } else if(curGroup.equals(mContext.getResources().getString(R.string.bbx_rec_parking_mortion))) {
                childViewHolder.settingseekBar.setMax(3);
                mCurTitle = mContext.getResources().getString(R.string.bbx_rec_parking_mortion);
                childViewHolder.settingseekBar.setProgress(BbxSettingActivity.userSettingData.getSens_motion());
                childViewHolder.seekTV.setText(setSeekBarText(curGroup, BbxSettingActivity.userSettingData.getSens_motion()));
            } else if(curGroup.equals(mContext.getResources().getString(R.string.bbx_rec_parking_mortion_rear))) {
                childViewHolder.settingseekBar.setMax(3);
                mCurTitle = mContext.getResources().getString(R.string.bbx_rec_parking_mortion_rear);
                childViewHolder.settingseekBar.setProgress(BbxSettingActivity.userSettingData.getSens_motion_rear());
                childViewHolder.seekTV.setText(setSeekBarText(curGroup, BbxSettingActivity.userSettingData.getSens_motion_rear()));
            }
        } else {
            // Both layouts are set on every bind because a recycled row may still carry the other
            // visibility.
            childViewHolder.seekLayout.setVisibility(View.GONE);
            childViewHolder.textLayout.setVisibility(View.VISIBLE);
        }

        childViewHolder.thirdTitle.setText(childText);

        // selectedIndex is re-derived from the shared settings on every bind, so the check mark
        // follows the stored value rather than the last click. For example, an LDWS speed of 80
        // gives index 2, which marks the third child. Slider rows go through this too.
        selectedIndex = getBbxSettingValue(groupText);
        // Both branches set the icon, colour and style, because a recycled row may still show the
        // other state.
        if(childPosition == selectedIndex ) {
            childViewHolder.checkImg.setVisibility(View.VISIBLE);
            childViewHolder.thirdTitle.setTextColor(Color.parseColor("#ff6f00"));
            childViewHolder.thirdTitle.setTypeface(childViewHolder.thirdTitle.getTypeface(), Typeface.BOLD);
        } else {
            childViewHolder.checkImg.setVisibility(View.INVISIBLE);
            childViewHolder.thirdTitle.setTextColor(Color.parseColor("#333333"));
            childViewHolder.thirdTitle.setTypeface(childViewHolder.thirdTitle.getTypeface(), Typeface.NORMAL);
        }

        // The listener is replaced on each bind so the captured groupText and childPosition match
        // the row now on screen.
        childViewHolder.textLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The value is stored before the redraw, and the redraw reads it back through
                // getBbxSettingValue. Where setSelectedTextItem writes nothing, such as low
                // battery while cutoff voltage is 5, the check mark returns to the stored
                // position.
                selectedIndex = childPosition;
                Log.d("select Index", "IndexNum : " + selectedIndex);

                // 해당 값 라이브러리에 셋팅
                setSelectedTextItem(groupText, selectedIndex);

                // 화면 체크 표시 다시
                notifyDataSetChanged();
            }
        });

        // This listener is attached after setProgress above, so any change that setProgress causes
        // is heard by the listener from the previous bind, not by this one.
        childViewHolder.settingseekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean b) {
                // A move by the user, or otherwise only the slider of the group bound last, updates
                // its label and the stored value.
                if(b || mCurTitle.equals(groupText)) {
                    // setSelectedItem stores the raw progress, from 0 up to the max set above,
                    // with no translation.
                    String seekText = setSeekBarText(groupText, progressValue);
                    childViewHolder.seekTV.setText(seekText);

                    setSelectedItem(groupText, progressValue);

                    Log.d("======", "==SETSETTING : groupText : " + groupText);
                    Log.d("======", "==SETSETTING : progress : " + progressValue);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        return convertView;
    }

    /**
     * Binds a header row. The title picks its look, and toggle and record values are read from the
     * shared settings.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final String headerTitle = (String) getGroup(groupPosition);

        final GroupViewHolder groupViewHolder;

        if(convertView == null) {
            groupViewHolder = new GroupViewHolder();

            int layout = R.layout.drawer_list_group_second;
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layout, parent, false);
            groupViewHolder.secondLayout = (LinearLayout)convertView.findViewById(R.id.second_group_layout);
            groupViewHolder.secondTitle = (TextView)convertView.findViewById(R.id.second_group_title);
            groupViewHolder.secondImg = (ImageView)convertView.findViewById(R.id.second_group_img);
            groupViewHolder.onoffToggle = (ToggleButton)convertView.findViewById(R.id.second_group_toggle);
            groupViewHolder.secondBtn = (Button)convertView.findViewById(R.id.second_group_btn);
            convertView.setTag(groupViewHolder);

        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }

        // The open and close image is only visible in the last branch below, but it is set for
        // every row.
        if (isExpanded) {
            groupViewHolder.secondImg.setImageResource(R.drawable.btn_close_cell);
        } else {
            groupViewHolder.secondImg.setImageResource(R.drawable.btn_open);
        }
        // The title and alpha are reset first because the record branch below changes both, and
        // views are recycled across groups.
        groupViewHolder.secondTitle.setText(headerTitle);

        groupViewHolder.secondTitle.setAlpha(1f);

        // These six titles show a toggle instead of the expand image. The toggle is checked when
        // checkSettingValue gives 1 or more, so any positive stored value counts as on.
        if(headerTitle.equals(mContext.getResources().getString(R.string.bbx_adas_adas)) ||
                headerTitle.equals(mContext.getResources().getString(R.string.bbx_adas_drivesafety)) ||
                headerTitle.equals(mContext.getResources().getString(R.string.bbx_adas_rcws)) ||
                headerTitle.equals(mContext.getResources().getString(R.string.bbx_adas_fvma)) ||
                headerTitle.equals(mContext.getResources().getString(R.string.bbx_adas_daw)) ||
                headerTitle.equals(mContext.getResources().getString(R.string.bbx_power_auxilary))) {

            groupViewHolder.onoffToggle.setVisibility(View.VISIBLE);
            groupViewHolder.secondImg.setVisibility(View.GONE);
            groupViewHolder.secondBtn.setVisibility(View.GONE);

            if(checkSettingValue(headerTitle) >= 1) {
                groupViewHolder.onoffToggle.setChecked(true);
            } else {
                groupViewHolder.onoffToggle.setChecked(false);
            }
        } else if(headerTitle.equals(mContext.getResources().getString(R.string.bbx_memory_format))) {
            // The memory format group shows only the button, which has no stored setting.
            groupViewHolder.onoffToggle.setVisibility(View.GONE);
            groupViewHolder.secondImg.setVisibility(View.GONE);
            groupViewHolder.secondBtn.setVisibility(View.VISIBLE);
        } else if(headerTitle.equals(mContext.getResources().getString(R.string.bbx_rec_drive)) ||
                headerTitle.equals(mContext.getResources().getString(R.string.bbx_rec_parking))) {
            groupViewHolder.onoffToggle.setVisibility(View.GONE);
            groupViewHolder.secondImg.setVisibility(View.GONE);
            groupViewHolder.secondBtn.setVisibility(View.GONE);
            // Drive and parking recording show their mode after the title and are dimmed, with no
            // control. For example, a stored value of 1 appends " : " and the
            // bbx_rec_type_timelaps string.
            groupViewHolder.secondTitle.setText(headerTitle + " : " + getRecordStatusString(headerTitle));
            groupViewHolder.secondTitle.setAlpha(0.6f);
        } else {
            groupViewHolder.onoffToggle.setVisibility(View.GONE);
            groupViewHolder.secondImg.setVisibility(View.VISIBLE);
            groupViewHolder.secondBtn.setVisibility(View.GONE);
        }

        // onClick fires after ToggleButton has flipped itself, so isChecked already holds the new
        // state. Each title writes 1 or 0, except auxiliary power.
        groupViewHolder.onoffToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mContext.getResources().getString(R.string.bbx_adas_adas).equals(headerTitle)) {
                    BbxSettingActivity.userSettingData.setSpeedcam(groupViewHolder.onoffToggle.isChecked() ? 1 : 0);
                } else if(mContext.getResources().getString(R.string.bbx_adas_drivesafety).equals(headerTitle)) {
                    BbxSettingActivity.userSettingData.setDrive_safety(groupViewHolder.onoffToggle.isChecked() ? 1 : 0);
                    // Drive safety and auxiliary power also pass "reloadList" to
                    // Util.sendLoaclBroadcast on "setting_broadcast".
                    Util.sendLoaclBroadcast("setting_broadcast", mContext, "reloadList");
                } else if(mContext.getResources().getString(R.string.bbx_adas_fvma).equals(headerTitle)) {
                    BbxSettingActivity.userSettingData.setFvma(groupViewHolder.onoffToggle.isChecked() ? 1 : 0);
                } else if(mContext.getResources().getString(R.string.bbx_adas_rcws).equals(headerTitle)) {
                    BbxSettingActivity.userSettingData.setRcws(groupViewHolder.onoffToggle.isChecked() ? 1 : 0);
                } else if(mContext.getResources().getString(R.string.bbx_adas_daw).equals(headerTitle)) {
                    BbxSettingActivity.userSettingData.setDaw_alert(groupViewHolder.onoffToggle.isChecked() ? 1 : 0);
                } else if(mContext.getResources().getString(R.string.bbx_power_auxilary).equals(headerTitle)) {
                    // Auxiliary power writes cutoff voltage 5 when on and 2 when off. While it is
                    // 5, setSelectedTextItem ignores low-battery picks. When it is 2,
                    // resyncLowBattery shows it as position 2.
                    BbxSettingActivity.userSettingData.setCutoff_voltage(groupViewHolder.onoffToggle.isChecked() ? 5 : 2);
                    Util.sendLoaclBroadcast("setting_broadcast", mContext, "reloadList");
                }
            }
        });

        // The button is visible only for the memory format group. It passes "memory_format" to
        // Util.sendLoaclBroadcast and changes no setting here.
        groupViewHolder.secondBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.sendLoaclBroadcast("setting_broadcast", mContext, "memory_format");
            }
        });


        return convertView;
    }

    /**
     * Reads the on/off value for a toggle title, and any unlisted title gives 0. Auxiliary power
     * is derived rather than read: a cutoff voltage of 5 gives 1 and any other value gives 0, so
     * the toggle reflects only that one value.
     */
    private int checkSettingValue(final String curTitle) {
        int result = 0;

        if(mContext.getResources().getString(R.string.bbx_adas_adas).equals(curTitle)) {
            result = BbxSettingActivity.userSettingData.getSpeedcam();
        } else if(mContext.getResources().getString(R.string.bbx_adas_drivesafety).equals(curTitle)) {
            result = BbxSettingActivity.userSettingData.getDrive_safety();
        } else if(mContext.getResources().getString(R.string.bbx_adas_fvma).equals(curTitle)) {
            result = BbxSettingActivity.userSettingData.getFvma();
        } else if(mContext.getResources().getString(R.string.bbx_adas_rcws).equals(curTitle)) {
            result = BbxSettingActivity.userSettingData.getRcws();
        } else if(mContext.getResources().getString(R.string.bbx_adas_daw).equals(curTitle)) {
            result = BbxSettingActivity.userSettingData.getDaw_alert();
        } else if(mContext.getResources().getString(R.string.bbx_power_auxilary).equals(curTitle)) {
            if(BbxSettingActivity.userSettingData.getCutoff_voltage() == 5) {
                result = 1;
            } else {
                result = 0;
            }
        }

        return result;
    }

    /**
     * Used only for the drive and parking record groups.
     */
    private String getRecordStatusString(final String curTitle) {
        int resultNum = 0;

        if(curTitle.equals(mContext.getResources().getString(R.string.bbx_rec_drive))) {
            resultNum = BbxSettingActivity.userSettingData.getRecordDriving();
        } else if(curTitle.equals(mContext.getResources().getString(R.string.bbx_rec_parking))) {
            resultNum = BbxSettingActivity.userSettingData.getRecordPariking();
        }

        // A title that matches neither group leaves resultNum at 0 and returns the standard
        // string. Stored values outside 0 to 3 give an empty suffix, leaving just "title : ".
        switch (resultNum) {
            case 0 :
                return mContext.getResources().getString(R.string.bbx_rec_type_standard);

            case 1 :
                return mContext.getResources().getString(R.string.bbx_rec_type_timelaps);

            case 2 :
                return mContext.getResources().getString(R.string.bbx_rec_type_lowbattery);

            case 3 :
                return  mContext.getResources().getString(R.string.bbx_rec_type_off);

            default:
                return "";
        }
    }

    /**
     * Writes a slider position into the matching sensitivity field. Any other title is ignored.
     */
    private void setSelectedItem(final String curTitle, final int selectedNum) {
        if(mContext.getResources().getString(R.string.bbx_rec_drive_impact).equals(curTitle)) {
            BbxSettingActivity.userSettingData.setSens_normal(selectedNum);
        } else if(mContext.getResources().getString(R.string.bbx_rec_parking_impact).equals(curTitle)) {
            BbxSettingActivity.userSettingData.setSens_parking(selectedNum);
        } else if(mContext.getResources().getString(R.string.bbx_rec_parking_mortion).equals(curTitle)) {
            BbxSettingActivity.userSettingData.setSens_motion(selectedNum);
        } else if(mContext.getResources().getString(R.string.bbx_rec_parking_mortion_rear).equals(curTitle)) {
            BbxSettingActivity.userSettingData.setSens_motion_rear(selectedNum);
        }
    }

    /**
     * Builds the label for a slider position.
     */
    private String setSeekBarText(final String curTitle, final int selectedNum) {
        String resultStr = "";

        if(mContext.getResources().getString(R.string.bbx_rec_drive_impact).equals(curTitle) ||
           mContext.getResources().getString(R.string.bbx_rec_parking_mortion).equals(curTitle) ||
           mContext.getResources().getString(R.string.bbx_rec_parking_mortion_rear).equals(curTitle)) {
            // In these three groups, 0 is off and 1, 2 and 3 map to rec_sense2, rec_sense3 and
            // rec_sense4.
            switch (selectedNum) {
                case 0 :
                    resultStr = mContext.getString(R.string.rec_sense_off);
                    break;

                case 1 :
                    resultStr = mContext.getString(R.string.rec_sense2);
                    break;

                case 2 :
                    resultStr = mContext.getString(R.string.rec_sense3);
                    break;

                case 3 :
                    resultStr = mContext.getString(R.string.rec_sense4);
                    break;
            }
        } else if(mContext.getResources().getString(R.string.bbx_rec_row4).equals(curTitle)) {
            // In the bbx_rec_row4 group the same labels start at 0, so position 1 there reads
            // rec_sense3. Titles or positions outside both tables give an empty string.
            switch (selectedNum) {
                case 0 :
                    resultStr = mContext.getString(R.string.rec_sense2);
                    break;

                case 1 :
                    resultStr = mContext.getString(R.string.rec_sense3);
                    break;

                case 2 :
                    resultStr = mContext.getString(R.string.rec_sense4);
                    break;
            }
        }
        return resultStr;
    }

    // 바비엑스 종류에 따라 현재 설정값을 반환
    private int getBbxSettingValue(String curTitle) {
        // The result is a child position rather than always the raw value. LDWS, FCWS and low
        // battery go through the resync tables, while the other settings are used exactly as
        // stored. Any unlisted title gives 0, which marks the first child.
        if(mContext.getResources().getString(R.string.bbx_adas_ldws).equals(curTitle)) {
            return resyncLDWS(BbxSettingActivity.userSettingData.getLdws_speed());
        } else if(mContext.getResources().getString(R.string.bbx_adas_fcws).equals(curTitle)) {
            return resyncFCWS(BbxSettingActivity.userSettingData.getFcws_speed());
        } else if(mContext.getResources().getString(R.string.bbx_memory_alloc).equals(curTitle)) {
            return BbxSettingActivity.userSettingData.getMemory();
        } else if(mContext.getResources().getString(R.string.bbx_power_low_battery).equals(curTitle)) {
            return resyncLowBattery(BbxSettingActivity.userSettingData.getCutoff_voltage());
        } else if(mContext.getResources().getString(R.string.bbx_power_time).equals(curTitle)) {
            return BbxSettingActivity.userSettingData.getCutoff_time();
        } else if(mContext.getResources().getString(R.string.bbx_power_winter).equals(curTitle)) {
            return BbxSettingActivity.userSettingData.getWinter_time();
        } else if(mContext.getResources().getString(R.string.bbx_system_security_led).equals(curTitle)) {
            return BbxSettingActivity.userSettingData.getLed_security();
        } else if(mContext.getResources().getString(R.string.bbx_adas_pedestrian).equals(curTitle)) {
            return BbxSettingActivity.userSettingData.getPedestrian();
        } else if(mContext.getResources().getString(R.string.bbx_adas_speeker).equals(curTitle)) {
            return BbxSettingActivity.userSettingData.getAdasSpeeker();
        }
        return 0;
    }

    /**
     * The reverse of getBbxSettingValue for text options. A child position becomes a stored value,
     * converted through the sync tables wherever getBbxSettingValue uses resync. Unlisted titles
     * store nothing.
     */
    private void setSelectedTextItem(final String curTitle, final int selectedNum) {
        if(mContext.getResources().getString(R.string.bbx_memory_alloc).equals(curTitle)) {
            // For memory allocation, the broadcast is sent before setMemory stores the new index.
            Util.sendLoaclBroadcast("setting_broadcast", mContext, "memory_changed");
            BbxSettingActivity.userSettingData.setMemory(selectedNum);
        } else if(mContext.getResources().getString(R.string.bbx_adas_ldws).equals(curTitle)) {
            BbxSettingActivity.userSettingData.setLdws_speed(syncLDWS(selectedNum));
        } else if(mContext.getResources().getString(R.string.bbx_adas_fcws).equals(curTitle)) {
            BbxSettingActivity.userSettingData.setFcws_speed(syncFCWS(selectedNum));
        } else if(mContext.getResources().getString(R.string.bbx_power_low_battery).equals(curTitle)) {
            // Skipped while cutoff voltage is 5, the value the auxiliary power toggle writes when
            // it is on.
            if(BbxSettingActivity.userSettingData.getCutoff_voltage() != 5) {
                BbxSettingActivity.userSettingData.setCutoff_voltage(syncLowBattery(selectedNum));
            }
        } else if(mContext.getResources().getString(R.string.bbx_power_time).equals(curTitle)) {
            // Skipped while the parking record value is 2, the value getRecordStatusString labels
            // with bbx_rec_type_lowbattery.
            if(BbxSettingActivity.userSettingData.getRecordPariking() != 2) {
                BbxSettingActivity.userSettingData.setCutoff_time(selectedNum);
            }
        } else if(mContext.getResources().getString(R.string.bbx_power_winter).equals(curTitle)) {
            BbxSettingActivity.userSettingData.setWinter_time(selectedNum);
        } else if(mContext.getResources().getString(R.string.bbx_system_security_led).equals(curTitle)) {
            BbxSettingActivity.userSettingData.setLed_security(selectedNum);
        } else if(mContext.getResources().getString(R.string.bbx_adas_pedestrian).equals(curTitle)) {
            BbxSettingActivity.userSettingData.setPedestrian(selectedNum);
        } else if(mContext.getResources().getString(R.string.bbx_adas_speeker).equals(curTitle)) {
            BbxSettingActivity.userSettingData.setAdasSpeeker(selectedNum);
        }
    }

    // 속도값 -> 리스트 인덱스
    private int resyncFCWS(int curSpeed) {
        // Any speed other than 0, 60 or 90 falls to index 1. This covers the 30 that syncFCWS
        // stores for index 1, and also any unexpected value.
        switch (curSpeed) {
            case 0 :
                return 0;
            case 60 :
                return 2;
            case 90 :
                return 3;
            default:
                return 1;
        }
    }

    private int resyncLDWS(int curSpeed) {
        // Same scheme as resyncFCWS, with 80 and 100 as the higher steps. Anything else, including
        // the 60 that syncLDWS stores for index 1, gives index 1.
        switch (curSpeed) {
            case 0 :
                return 0;
            case 80 :
                return 2;
            case 100 :
                return 3;
            default:
                return 1;
        }
    }

    private int resyncLowBattery(int curBattery) {
        // Maps a stored cutoff voltage to a list position, and is the exact inverse of
        // syncLowBattery for positions 0 to 7. For example, 9 gives 4 and syncLowBattery(4) gives
        // 9. The values 2 and 5, and any other unlisted value, fall to position 2.
        switch(curBattery) {
            case 1 :
                return 3;

            case 3 :
                return 1;

            case 4:
                return 0 ;

            case 6 :
                return 7;

            case 7 :
                return 6;

            case 8:
                return 5;

            case 9:
                return 4;

            default:
                return 2;
        }
    }

    // 리스트 인덱스 -> 속도값
    private int syncFCWS(int index) {
        // Position 1, and any position outside 0 to 3, stores 30, which resyncFCWS maps back to 1.
        switch (index) {
            case 0 :
                return 0;
            case 2 :
                return 60;
            case 3 :
                return 90;
            default:
                return 30;
        }
    }

    private int syncLDWS(int index) {
        // Position 1, and any unlisted position, stores 60, which resyncLDWS maps back to 1.
        switch (index) {
            case 0 :
                return 0;
            case 2 :
                return 80;
            case 3 :
                return 100;
            default:
                return 60;
        }
    }

    private int syncLowBattery(int index) {
        // Position 2, and any position outside 0 to 7, stores 2, which resyncLowBattery maps back
        // to 2. A round trip therefore returns every in-range position unchanged; for example, 5
        // stores 8 and reads back as 5.
        switch (index) {
            case 0 :
                return 4;
            case 1 :
                return 3;
            case 3 :
                return 1;
            case 4:
                return 9;
            case 5:
                return 8;
            case 6 :
                return 7;
            case 7 :
                return 6;
            default:
                return 2;

        }
    }
}
