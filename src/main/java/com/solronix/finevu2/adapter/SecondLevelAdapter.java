/*
 * Binds a two-level expandable settings list. Each group is a setting title, and its children are
 * either text choices or a single slider row; the choice is made by comparing strings with string
 * resources. Every row reads its state from BbxSettingActivity.userSettingData, a static object
 * shared with the activity, and every click, toggle or drag writes straight back into that object.
 * Stored values often differ from on-screen positions, so getBbxSettingValue and
 * setSelectedTextItem translate list rows, setSelectedItem and setSeekBarText handle sliders, and
 * syncProtocol holds the numeric tables both directions share. Branches depend on the "model"
 * preference, mostly tested against one long repeated list of model names (called the shared list
 * below), and for cutoff voltage also on the firmware version preference.
 */
package com.solronix.finevu2.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.solronix.finevu2.R;
import com.solronix.finevu2.ui.BbxSettingActivity;
import com.solronix.finevu2.util.PrefManager;
import com.solronix.finevu2.util.Util;

import java.util.List;
import java.util.Map;

/**
 * Dispatch throughout is by text equality between a group title and a resource string. A title
 * that matches no resource gets the plain expand arrow, gets position 0 from getBbxSettingValue
 * and causes no write on click. The read and write mappings for one setting live in separate
 * methods. A change to how a setting is read must therefore be mirrored in the matching writer, or
 * the check mark lands on a different row than the one just clicked.
 */
public class SecondLevelAdapter extends BaseExpandableListAdapter {
  /**
   * Group titles in display order. A group position indexes this list, and the title found there
   * is also the key into mListDataChild and the selector for every setting branch in this class.
   */
  private final List<String> mListDataHeader;
  /**
   * Child texts per group title. A child text equal to the bbx_slider resource turns that child
   * into a slider row. A title with no entry here makes getChildrenCount report 0.
   */
  private final Map<String, List<String>> mListDataChild;
  protected final Context mContext;
  /**
   * Starts at -1. It is overwritten with the bound group's stored position on every child bind and
   * with the clicked position on every text click. It therefore reflects whichever of those
   * happened last, not the state of any one group.
   */
  protected int selectedIndex = -1;
  /**
   * Title of the slider group bound most recently. Each slider branch in getChildView assigns it
   * before calling setProgress, so the slider listener can tell its own group's programmatic
   * changes from ones left over from a recycled row. The empty start value matches no group title.
   */
  protected String mCurTitle = "";
  /**
   * Read afresh inside every bind and write method. A change of the stored model or firmware
   * version is therefore picked up the next time rows are bound or clicked, without building a new
   * adapter.
   */
  private PrefManager prefManager;


  /**
   * Keeps the given list and map references as they are, so later edits to them show once the list
   * is refreshed. The PrefManager built here is the only preference source this class reads.
   */
  public SecondLevelAdapter(Context context, List<String> listDataHeader,
                            Map<String, List<String>> listChildData) {
    this.mContext = context;
    this.mListDataHeader = listDataHeader;
    this.mListDataChild = listChildData;
    prefManager = new PrefManager(mContext);
  }

  /**
   * Resolves the group title first, then the child at that index within the title's list. Unlike
   * getChildrenCount there is no guard, so a title missing from the map makes this throw a
   * NullPointerException. getChildView calls it first and so relies on the counts given to the
   * list view being right.
   */
  @Override
  public Object getChild(int groupPosition, int childPosititon) {
    return this.mListDataChild.get(this.mListDataHeader.get(groupPosition)).get(childPosititon);
  }

  /**
   * Uses the position inside its group as the id, so child ids start again at 0 in every group.
   */
  @Override
  public long getChildId(int groupPosition, int childPosition) {
    return childPosition;
  }

  /**
   * Binds one choice row. A recycled view keeps its holder and its old listeners, so everything
   * visible is set again on each call: layout visibility, slider range, progress, label, check
   * mark, color and typeface. Both listeners are replaced at the end with ones that capture this
   * row's group and position. Slider rows show stored values through setSeekBarText. Text rows
   * compare their position with getBbxSettingValue to decide whether they carry the check mark.
   */
  @Override
  public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
      View convertView, ViewGroup parent) {
    // Both are final because the click and slider listeners created below capture them. group is
    // the title that every write method dispatches on.
    final String childText = (String) getChild(groupPosition, childPosition);
    final String group = (String) getGroup(groupPosition);

    final ChildViewHolder childViewHolder;
    View view;

    // Inflates a new row only when nothing is recycled. The holder stored with setTag saves the
    // findViewById lookups on reuse, and the else branch depends on every recycled view carrying
    // that tag.
    if (convertView == null) {
      childViewHolder = new ChildViewHolder();

      LayoutInflater infalInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      view = infalInflater.inflate(R.layout.drawer_list_item, parent, false);

      childViewHolder.seekLayout = (LinearLayout) view.findViewById(R.id.seekbar_layout);
      childViewHolder.textLayout = (LinearLayout) view.findViewById(R.id.text_layout);
      childViewHolder.seekTV = (TextView) view.findViewById(R.id.seekbar_tv);
      childViewHolder.thirdTitle = (TextView) view.findViewById(R.id.third_title);
      childViewHolder.settingseekBar = (SeekBar) view.findViewById(R.id.setting_seekbar);
      childViewHolder.checkImg = (ImageView) view.findViewById(R.id.third_title_img);

      view.setTag(childViewHolder);
    } else {
      view = convertView;
      childViewHolder = (ChildViewHolder) view.getTag();
    }

    // seekbar
    if (childText.equals(mContext.getResources().getString(R.string.bbx_slider))) {
      childViewHolder.seekLayout.setVisibility(View.VISIBLE);
      childViewHolder.textLayout.setVisibility(View.GONE);

      String seekGroup = (String) getGroup(groupPosition);

      // In each slider group below, mCurTitle is assigned before progress is touched. The view may
      // be recycled and still hold the listener of its previous group, and setProgress can call
      // that listener. The listener then compares its own group with this new title and drops the
      // change.
      if (seekGroup.equals(mContext.getResources().getString(R.string.bbx_adas_row6))) {
        //----------------- 경고음 설정 -----------------------//

        mCurTitle = mContext.getResources().getString(R.string.bbx_adas_row6);
        // Five positions, 0 to 4. The stored warning volume is used as progress with no
        // conversion, and setSeekBarText labels 0 as OFF and 1 to 4 with their digits. The group
        // toggle writes only 0 or 1 into this same field.
        childViewHolder.settingseekBar.setMax(4);
        childViewHolder.settingseekBar.setProgress(BbxSettingActivity.userSettingData.getAdas_vol());
        childViewHolder.seekTV.setText(setSeekBarText(seekGroup, BbxSettingActivity.userSettingData.getAdas_vol()));

      } else if (seekGroup.equals(mContext.getResources().getString(R.string.bbx_rec_row4))) {
        //----------------- 주차 영상 설정 -----------------------//

        mCurTitle = mContext.getResources().getString(R.string.bbx_rec_row4);

        // Models in the shared list get three parking positions (max 2), and others get five (max
        // 4). The stored sens_parking value becomes the progress unchanged either way; only the
        // labels differ. For example, progress 0 reads as rec_sense2 for a listed model but as
        // rec_sense1 otherwise.
        if (prefManager.getString("model", "").equals("X500NEW") || prefManager.getString("model", "").equals("LX2000PRE")
                || prefManager.getString("model", "").equals("X3000")
                || prefManager.getString("model", "").equals("LX3000")
                || prefManager.getString("model", "").equals("X700")
                || prefManager.getString("model", "").equals("GX3000")
                || prefManager.getString("model", "").equals("X2020")
                || prefManager.getString("model", "").equals("X3000UP")
                || prefManager.getString("model", "").equals("GX3000PLA")
                || prefManager.getString("model", "").equals("LX3000Pro")
                || prefManager.getString("model", "").equals("LX5000") || prefManager.getString("model", "").equals("LX7000PWR")
                || prefManager.getString("model", "").equals("LXQ1000") || prefManager.getString("model", "").equals("X2200")
                || prefManager.getString("model", "").equals("LXQ300")
                || prefManager.getString("model", "").equals("X3000NEW")
                || prefManager.getString("model", "").equals("X900")|| prefManager.getString("model", "").equals("X900PWR")
                || prefManager.getString("model", "").equals("LX5000PWR")
        ) {
          childViewHolder.settingseekBar.setMax(2);
        } else {
          childViewHolder.settingseekBar.setMax(4);
        }
        childViewHolder.settingseekBar.setProgress(BbxSettingActivity.userSettingData.getSens_parking());
        childViewHolder.seekTV.setText(setSeekBarText(seekGroup, BbxSettingActivity.userSettingData.getSens_parking()));


      } else if (seekGroup.equals(mContext.getResources().getString(R.string.bbx_rec_row3))
          || seekGroup.equals(mContext.getResources().getString(R.string.bbx_rec_row5))
          || seekGroup.equals(mContext.getResources().getString(R.string.bbx_rec_row6))) {
        //----------------- 주행 영상 ,모션 디텍션, 후방 모션 디텍션 설정 -----------------------//

        if (prefManager.getString("model", "").equals("X500NEW") || prefManager.getString("model", "").equals("LX2000PRE")
                || prefManager.getString("model", "").equals("X3000")
                || prefManager.getString("model", "").equals("LX3000")
                || prefManager.getString("model", "").equals("X700")
                || prefManager.getString("model", "").equals("GX3000")
                || prefManager.getString("model", "").equals("X2020")
                || prefManager.getString("model", "").equals("X3000UP")
                || prefManager.getString("model", "").equals("GX3000PLA")
                || prefManager.getString("model", "").equals("LX3000Pro")
                || prefManager.getString("model", "").equals("LX5000") || prefManager.getString("model", "").equals("LX7000PWR")
                || prefManager.getString("model", "").equals("LXQ1000") || prefManager.getString("model", "").equals("X2200")
                || prefManager.getString("model", "").equals("LXQ300")
                || prefManager.getString("model", "").equals("X3000NEW")
                || prefManager.getString("model", "").equals("X900")|| prefManager.getString("model", "").equals("X900PWR")
                || prefManager.getString("model", "").equals("LX5000PWR")
        ) {
          // Models in the shared list get four positions (0 to 3), and others get six (0 to 5).
          // This range is shared by the driving, motion and rear-motion sliders. The progress set
          // next must fit it, since a SeekBar clamps progress above its max.
          childViewHolder.settingseekBar.setMax(3);
        } else {
          childViewHolder.settingseekBar.setMax(5);
        }

        if (seekGroup.equals(mContext.getResources().getString(R.string.bbx_rec_row3))) {

          mCurTitle = mContext.getResources().getString(R.string.bbx_rec_row3);

          // For models in the shared list, the stored sens_normal is the progress itself. For
          // other models it is a device code that syncProtocol type 1 turns into a slider
          // position. Type 1 is the inverse of type 0, which setSelectedItem uses when writing.
          if (prefManager.getString("model", "").equals("X500NEW") || prefManager.getString("model", "").equals("LX2000PRE")
                  || prefManager.getString("model", "").equals("X3000")
                  || prefManager.getString("model", "").equals("LX3000")
                  || prefManager.getString("model", "").equals("X700")
                  || prefManager.getString("model", "").equals("GX3000")
                  || prefManager.getString("model", "").equals("X2020")
                  || prefManager.getString("model", "").equals("X3000UP")
                  || prefManager.getString("model", "").equals("GX3000PLA")
                  || prefManager.getString("model", "").equals("LX3000Pro")
                  || prefManager.getString("model", "").equals("LX5000") || prefManager.getString("model", "").equals("LX7000PWR")
                  || prefManager.getString("model", "").equals("LXQ1000") || prefManager.getString("model", "").equals("X2200")
                  || prefManager.getString("model", "").equals("LXQ300")
                  || prefManager.getString("model", "").equals("X3000NEW")
                  || prefManager.getString("model", "").equals("X900")|| prefManager.getString("model", "").equals("X900PWR")
                  || prefManager.getString("model", "").equals("LX5000PWR")
          ) {
            childViewHolder.settingseekBar.setProgress(BbxSettingActivity.userSettingData.getSens_normal());
            childViewHolder.seekTV.setText(setSeekBarText(seekGroup, BbxSettingActivity.userSettingData.getSens_normal()));
          } else {
            // Example: stored 0 gives progress 1, stored 9 gives 0, and stored 4 gives 5. A stored
            // value outside the table, such as 6, falls to the default progress 2.
            int progerss = syncProtocol(1, BbxSettingActivity.userSettingData.getSens_normal());
            childViewHolder.settingseekBar.setProgress(progerss);
            childViewHolder.seekTV.setText(setSeekBarText(seekGroup, progerss));
          }
        } else if (seekGroup.equals(mContext.getResources().getString(R.string.bbx_rec_row5))) {
          mCurTitle = mContext.getResources().getString(R.string.bbx_rec_row5);

          // Motion sensitivity follows the same rule as driving sensitivity: direct for the shared
          // list, converted through syncProtocol type 1 for other models, and written back through
          // type 0.
          if (prefManager.getString("model", "").equals("X500NEW") || prefManager.getString("model", "").equals("LX2000PRE")
                  || prefManager.getString("model", "").equals("X3000")
                  || prefManager.getString("model", "").equals("LX3000")
                  || prefManager.getString("model", "").equals("X700")
                  || prefManager.getString("model", "").equals("GX3000")
                  || prefManager.getString("model", "").equals("X2020")
                  || prefManager.getString("model", "").equals("X3000UP")
                  || prefManager.getString("model", "").equals("GX3000PLA")
                  || prefManager.getString("model", "").equals("LX3000Pro")
                  || prefManager.getString("model", "").equals("LX5000") || prefManager.getString("model", "").equals("LX7000PWR")
                  || prefManager.getString("model", "").equals("LXQ1000") || prefManager.getString("model", "").equals("X2200")
                  || prefManager.getString("model", "").equals("LXQ300")
                  || prefManager.getString("model", "").equals("X3000NEW")
                  || prefManager.getString("model", "").equals("X900")|| prefManager.getString("model", "").equals("X900PWR")
                  || prefManager.getString("model", "").equals("LX5000PWR")
          ) {
            childViewHolder.settingseekBar.setProgress(BbxSettingActivity.userSettingData.getSens_motion());
            childViewHolder.seekTV.setText(setSeekBarText(seekGroup, BbxSettingActivity.userSettingData.getSens_motion()));
          } else {
            // Example: stored sens_motion 2 shows as progress 3. Dragging to 3 later stores
            // syncProtocol(0, 3) = 2 again, so the round trip returns the same stored value.
            int motion_progress = syncProtocol(1, BbxSettingActivity.userSettingData.getSens_motion());
            childViewHolder.settingseekBar.setProgress(motion_progress);
            childViewHolder.seekTV.setText(setSeekBarText(seekGroup, motion_progress));
          }

        } else if (seekGroup.equals(mContext.getResources().getString(R.string.bbx_rec_row6))) {

          mCurTitle = mContext.getResources().getString(R.string.bbx_rec_row6);

          // Rear motion is never converted for any model. The stored value and the progress are
          // the same number, within the 0 to 3 or 0 to 5 range set above.
          childViewHolder.settingseekBar.setProgress(BbxSettingActivity.userSettingData.getSens_motion_rear());
          childViewHolder.seekTV.setText(setSeekBarText(seekGroup, BbxSettingActivity.userSettingData.getSens_motion_rear()));

        }
      }
    } else {
      // Plain choice row: the slider block is hidden and the text block with its check mark is
      // shown.
      childViewHolder.seekLayout.setVisibility(View.GONE);
      childViewHolder.textLayout.setVisibility(View.VISIBLE);
    }

    childViewHolder.thirdTitle.setText(childText);

    // selected check
    final int bbxValue = getBbxSettingValue((String) getGroup(groupPosition));
    // Overwrites the shared selectedIndex with this group's stored position on each bind. After a
    // full redraw it therefore holds the value of the last group bound, not of the row last
    // clicked.
    selectedIndex = bbxValue;

    // The row whose position equals the stored position is highlighted. For example, a group whose
    // getBbxSettingValue returns 2 highlights only its third child. Both branches set visibility,
    // color and typeface, because a recycled row may arrive still styled as selected.
    if (childPosition == bbxValue) {
      childViewHolder.checkImg.setVisibility(View.VISIBLE);
      childViewHolder.thirdTitle.setTextColor(Color.parseColor("#ff6f00"));
      childViewHolder.thirdTitle.setTypeface(childViewHolder.thirdTitle.getTypeface(), Typeface.BOLD);

    } else {
      childViewHolder.checkImg.setVisibility(View.INVISIBLE);
      childViewHolder.thirdTitle.setTextColor(Color.parseColor("#333333"));
      childViewHolder.thirdTitle.setTypeface(childViewHolder.thirdTitle.getTypeface(), Typeface.NORMAL);
    }
    // Replaced on every bind, so the captured group and position are always the current ones. A
    // click stores the new position through setSelectedTextItem, which converts it per model and
    // title.
    childViewHolder.textLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectedIndex = childPosition;
        Log.d("select Index", "IndexNum : " + selectedIndex);
        setSelectedTextItem(group, selectedIndex);

        // Rebinds the visible rows, so the check mark moves to whatever position
        // getBbxSettingValue now derives from the value just written.
        notifyDataSetChanged();
      }
    });
    // Only onProgressChanged does work. Start and stop tracking are empty, so every step of a drag
    // writes a value, not just its end. This listener replaces the one left by an earlier bind,
    // but only after the setProgress calls above have already run with the old listener attached.
    // That order is why mCurTitle is consulted inside.
    childViewHolder.settingseekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // A seek bar writes when the user moves it, or otherwise only if its group is the one bound
        // last. Progress changes caused by
        // rebinding a recycled row for a different group are ignored. A change from the same group
        // is written through setSelectedItem, and for the converted models the value goes through
        // syncProtocol again.
        if (fromUser || mCurTitle.equals(group)) {
          // The label and the write both use the raw progress; any conversion happens inside
          // setSelectedItem. Example: for a model outside the shared list, the driving slider at 5
          // shows rec_sense5 and stores syncProtocol(0, 5) = 4.
          String progressText = setSeekBarText(group, progress);

          childViewHolder.seekTV.setText(progressText);

          setSelectedItem(group, progress);
          Log.d("======", "==SETSETTING : groupText : " + group);
          Log.d("======", "==SETSETTING : progress : " + progress);
        }
      }
    });

    return view;
  }

  /**
   * Returns 0 instead of throwing when the group index is out of range or its title has no child
   * list. In the second case the lookup gives null and .size() fails. Any exception from the
   * lookup is swallowed here.
   */
  @Override
  public int getChildrenCount(int groupPosition) {
    try {
      return this.mListDataChild.get(this.mListDataHeader.get(groupPosition)).size();
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * The group object is the title string itself, which the bind methods cast back to String.
   */
  @Override
  public Object getGroup(int groupPosition) {
    return this.mListDataHeader.get(groupPosition);
  }

  @Override
  public int getGroupCount() {
    return this.mListDataHeader.size();
  }

  /**
   * Groups use their position as their id.
   */
  @Override
  public long getGroupId(int groupPosition) {
    return groupPosition;
  }

  /**
   * Binds a setting title row. Depending on model and title, it shows exactly one of three
   * controls: an on/off toggle, the expand arrow, or a button. The toggle's checked state comes
   * from checkSettingValue, and its click writes 1 or 0 through the listener set below; the button
   * starts the memory action. As with child rows, visibility and checked state are set on every
   * call because views are recycled.
   */
  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
      ViewGroup parent) {

    final String headerTitle = (String) getGroup(groupPosition);
    final GroupViewHolder groupViewHolder;
    View view;

    if (convertView == null) {
      groupViewHolder = new GroupViewHolder();

      LayoutInflater infalInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      view = infalInflater.inflate(R.layout.drawer_list_group_second, parent, false);

      groupViewHolder.secondLayout = (LinearLayout) view.findViewById(R.id.second_group_layout);
      groupViewHolder.secondTitle = (TextView) view.findViewById(R.id.second_group_title);
      groupViewHolder.secondImg = (ImageView) view.findViewById(R.id.second_group_img);
      groupViewHolder.onoffToggle = (ToggleButton) view.findViewById(R.id.second_group_toggle);
      groupViewHolder.secondBtn = (Button) view.findViewById(R.id.second_group_btn);

      view.setTag(groupViewHolder);
    } else {
      view = convertView;
      groupViewHolder = (GroupViewHolder) view.getTag();
    }

    // The arrow image follows expansion state. For rows that show a toggle or button the image is
    // hidden further down, but its resource is still set here.
    if (isExpanded) {
      groupViewHolder.secondImg.setImageResource(R.drawable.btn_close_cell);
    } else {
      groupViewHolder.secondImg.setImageResource(R.drawable.btn_open);
    }

    groupViewHolder.secondTitle.setText(headerTitle);

    // For models in the shared list, the toggle set also includes the warning volume title. It
    // also includes the LED security title, except for the one model excluded by name in the
    // condition.
    if (prefManager.getString("model", "").equals("X500NEW") || prefManager.getString("model", "").equals("LX2000PRE")
            || prefManager.getString("model", "").equals("X3000")
            || prefManager.getString("model", "").equals("LX3000")
            || prefManager.getString("model", "").equals("X700")
            || prefManager.getString("model", "").equals("GX3000")
            || prefManager.getString("model", "").equals("X2020")
            || prefManager.getString("model", "").equals("X3000UP")
            || prefManager.getString("model", "").equals("GX3000PLA")
            || prefManager.getString("model", "").equals("LX3000Pro")
            || prefManager.getString("model", "").equals("LX5000") || prefManager.getString("model", "").equals("LX7000PWR")
            || prefManager.getString("model", "").equals("LXQ1000") || prefManager.getString("model", "").equals("X2200")
            || prefManager.getString("model", "").equals("LXQ300")
            || prefManager.getString("model", "").equals("X3000NEW")
            || prefManager.getString("model", "").equals("X900")|| prefManager.getString("model", "").equals("X900PWR")
            || prefManager.getString("model", "").equals("LX5000PWR")
    ) {
      // toggle style
      if (headerTitle.equals(mContext.getResources().getString(R.string.bbx_camera_row1))
              || headerTitle.equals(mContext.getResources().getString(R.string.bbx_camera_row4))
              || headerTitle.equals(mContext.getResources().getString(R.string.bbx_adas_row3))
              || headerTitle.equals(mContext.getResources().getString(R.string.bbx_adas_row6))
              || headerTitle.equals(mContext.getResources().getString(R.string.bbx_rec_row7))
              || (headerTitle.equals(mContext.getResources().getString(R.string.bbx_system_row4))
                  && !prefManager.getString("model", "").equals("LX7000PWR"))
      ) {
        groupViewHolder.onoffToggle.setVisibility(View.VISIBLE);
        groupViewHolder.secondImg.setVisibility(View.GONE);
        groupViewHolder.secondBtn.setVisibility(View.GONE);

        // Any non-zero stored value counts as on, since the warning volume keeps a 0 to 4 level.
        // For example, volume 3 shows checked. Turning the toggle off then writes 0, and turning
        // it back on writes 1.
        if (checkSettingValue(headerTitle) >= 1) {
          groupViewHolder.onoffToggle.setChecked(true);
        } else {
          groupViewHolder.onoffToggle.setChecked(false);
        }
      } else if (headerTitle.equals(
              mContext.getResources().getString(R.string.bbx_memory_row2))) {
        // Memory row 2 shows only the button, whose click handler is attached after this branch.
        groupViewHolder.onoffToggle.setVisibility(View.GONE);
        groupViewHolder.secondImg.setVisibility(View.GONE);
        groupViewHolder.secondBtn.setVisibility(View.VISIBLE);
      } else {
        groupViewHolder.onoffToggle.setVisibility(View.GONE);
        groupViewHolder.secondImg.setVisibility(View.VISIBLE);
        groupViewHolder.secondBtn.setVisibility(View.GONE);
      }

    } else {
      // toggle style
      if (headerTitle.equals(mContext.getResources().getString(R.string.bbx_camera_row1))
              || headerTitle.equals(mContext.getResources().getString(R.string.bbx_camera_row4))
              || headerTitle.equals(mContext.getResources().getString(R.string.bbx_adas_row3))
              || headerTitle.equals(
              mContext.getResources().getString(R.string.bbx_rec_row7))) {
        // Other models use four toggle titles, without the warning volume and LED security rows.
        groupViewHolder.onoffToggle.setVisibility(View.VISIBLE);
        groupViewHolder.secondImg.setVisibility(View.GONE);
        groupViewHolder.secondBtn.setVisibility(View.GONE);

        // Only exactly 1 counts as on for these models, so a stored 2 shows unchecked.
        if (checkSettingValue(headerTitle) == 1) {
          groupViewHolder.onoffToggle.setChecked(true);
        } else {
          groupViewHolder.onoffToggle.setChecked(false);
        }
      } else if (headerTitle.equals(
              mContext.getResources().getString(R.string.bbx_memory_row2))) {
        groupViewHolder.onoffToggle.setVisibility(View.GONE);
        groupViewHolder.secondImg.setVisibility(View.GONE);
        groupViewHolder.secondBtn.setVisibility(View.VISIBLE);
      } else {
        groupViewHolder.onoffToggle.setVisibility(View.GONE);
        groupViewHolder.secondImg.setVisibility(View.VISIBLE);
        groupViewHolder.secondBtn.setVisibility(View.GONE);
      }

      if (headerTitle.equals(mContext.getResources().getString(R.string.bbx_system_row4))) {
        if (prefManager.getString("model", "").equals("LX7000PWR")) {
          groupViewHolder.onoffToggle.setVisibility(View.GONE);
          groupViewHolder.secondImg.setVisibility(View.VISIBLE);
          groupViewHolder.secondBtn.setVisibility(View.GONE);
        }
      }
    }

    // Attached to every group row, even when the toggle is hidden; a title not in the chain below
    // makes a click do nothing. The listener only writes userSettingData and does not refresh the
    // list. Other rows that show the same field update on their next bind.
    groupViewHolder.onoffToggle.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {

        // By the time onClick runs, the ToggleButton has already flipped, so isChecked is the new
        // state: checked writes 1 and unchecked writes 0.
        if (groupViewHolder.onoffToggle.isChecked()) {
          if (mContext.getResources().getString(R.string.bbx_camera_row1).equals(
              headerTitle)) {
            BbxSettingActivity.userSettingData.setAuto_night_vision(1);
          } else if (mContext.getResources().getString(R.string.bbx_camera_row4).equals(
              headerTitle)) {
            BbxSettingActivity.userSettingData.setRear_connect_alarm(1);
          } else if (mContext.getResources().getString(R.string.bbx_adas_row3).equals(
              headerTitle)) {
            BbxSettingActivity.userSettingData.setFvma(1);
          } else if (mContext.getResources().getString(R.string.bbx_adas_row6).equals(
                  headerTitle)) {
            // For the warning volume title, the toggle writes level 1 or 0 into adas_vol. This is
            // the same field that the 0 to 4 slider child edits.
            BbxSettingActivity.userSettingData.setAdas_vol(1);
          }  else if (mContext.getResources().getString(R.string.bbx_rec_row7).equals(
              headerTitle)) {
            BbxSettingActivity.userSettingData.setPark_rear_rec(1);
          } else if (mContext.getResources().getString(R.string.bbx_system_row4).equals(
                  headerTitle)) {
            // setSelectedTextItem writes nothing for this title on most shared-list models, so
            // this listener is the only writer of led_security for them.
            BbxSettingActivity.userSettingData.setLed_security(1);
          }

        } else {
          if (mContext.getResources().getString(R.string.bbx_camera_row1).equals(
              headerTitle)) {
            BbxSettingActivity.userSettingData.setAuto_night_vision(0);
          } else if (mContext.getResources().getString(R.string.bbx_camera_row4).equals(
              headerTitle)) {
            BbxSettingActivity.userSettingData.setRear_connect_alarm(0);
          } else if (mContext.getResources().getString(R.string.bbx_adas_row3).equals(
              headerTitle)) {
            BbxSettingActivity.userSettingData.setFvma(0);
          } else if (mContext.getResources().getString(R.string.bbx_adas_row6).equals(
                  headerTitle)) {
            BbxSettingActivity.userSettingData.setAdas_vol(0);
          } else if (mContext.getResources().getString(R.string.bbx_rec_row7).equals(
              headerTitle)) {
            BbxSettingActivity.userSettingData.setPark_rear_rec(0);
          } else if (mContext.getResources().getString(R.string.bbx_system_row4).equals(
                  headerTitle)) {
            BbxSettingActivity.userSettingData.setLed_security(0);
          }
        }
      }
    });

    // Hands the action memory_format to Util.sendLoaclBroadcast under the name setting_broadcast.
    // Nothing in userSettingData changes here.
    groupViewHolder.secondBtn.setOnClickListener(new Button.OnClickListener() {
      @Override
      public void onClick(View v) {
        //------------- 메모리 초기화 ----------//
        Util.sendLoaclBroadcast("setting_broadcast", mContext, "memory_format");
      }
    });

    return view;
  }

  /**
   * Views of one group row, looked up once when the row is inflated and kept as the view's tag.
   */
  protected class GroupViewHolder {

    public LinearLayout secondLayout;
    public TextView secondTitle;
    public ImageView secondImg;
    public ToggleButton onoffToggle;
    public Button secondBtn;
  }

  /**
   * Views of one child row. The slider block and the text block are both present, and one of them
   * is hidden on each bind.
   */
  protected class ChildViewHolder {

    public LinearLayout seekLayout;
    public LinearLayout textLayout;
    public TextView seekTV;
    public TextView thirdTitle;
    public SeekBar settingseekBar;
    public ImageView checkImg;
  }

  /**
   * The ids reported are the positions from getGroupId and getChildId.
   */
  @Override
  public boolean hasStableIds() {
    return true;
  }

  /**
   * Every child reports itself selectable. The setting writes come from the listeners attached in
   * getChildView, not from list selection.
   */
  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }

  // ----------bbx setting value -----------//

  private int checkSettingValue(String title) {

    // Looks up the stored value behind a toggle title, starting from 0 so an unmatched title reads
    // as off. Values are returned raw; getGroupView decides whether a value counts as on.
    int progress = 0;
    if (mContext.getResources().getString(R.string.bbx_camera_row1).equals(title)) {
      progress = BbxSettingActivity.userSettingData.getAuto_night_vision();
    } else if (mContext.getResources().getString(R.string.bbx_camera_row4).equals(title)) {
      progress = BbxSettingActivity.userSettingData.getRear_connect_alarm();
    } else if (mContext.getResources().getString(R.string.bbx_adas_row3).equals(title)) {
      progress = BbxSettingActivity.userSettingData.getFvma();
    } else if (mContext.getResources().getString(R.string.bbx_adas_row6).equals(title)) {
      progress = BbxSettingActivity.userSettingData.getAdas_vol();
    } else if (mContext.getResources().getString(R.string.bbx_rec_row7).equals(title)) {
      progress = BbxSettingActivity.userSettingData.getPark_rear_rec();
    } else if (mContext.getResources().getString(R.string.bbx_system_row4).equals(title)) {
      progress = BbxSettingActivity.userSettingData.getLed_security();
    }

    return progress;
  }

  /**
   * Slider writer, called on every accepted progress change. The warning volume is stored raw.
   * Driving and motion sensitivity go through syncProtocol type 0 for models outside the shared
   * list. Parking and rear motion are stored raw in both model branches. A title not matched
   * writes nothing.
   */
  private void setSelectedItem(String title, int selectedNum) {
    if (mContext.getResources().getString(R.string.bbx_adas_row6).equals(title)) {
      BbxSettingActivity.userSettingData.setAdas_vol(selectedNum);
    } else if (mContext.getResources().getString(R.string.bbx_rec_row3).equals(title)) {
      if (prefManager.getString("model", "").equals("X500NEW") || prefManager.getString("model", "").equals("LX2000PRE")
              || prefManager.getString("model", "").equals("X3000")
              || prefManager.getString("model", "").equals("LX3000")
              || prefManager.getString("model", "").equals("X700")
              || prefManager.getString("model", "").equals("GX3000")
              || prefManager.getString("model", "").equals("X2020")
              || prefManager.getString("model", "").equals("X3000UP")
              || prefManager.getString("model", "").equals("GX3000PLA")
              || prefManager.getString("model", "").equals("LX3000Pro")
              || prefManager.getString("model", "").equals("LX5000") || prefManager.getString("model", "").equals("LX7000PWR")
              || prefManager.getString("model", "").equals("LXQ1000") || prefManager.getString("model", "").equals("X2200")
              || prefManager.getString("model", "").equals("LXQ300")
              || prefManager.getString("model", "").equals("X3000NEW")
              || prefManager.getString("model", "").equals("X900")|| prefManager.getString("model", "").equals("X900PWR")
              || prefManager.getString("model", "").equals("LX5000PWR")
      ) {
        BbxSettingActivity.userSettingData
                .setSens_normal(selectedNum);
      } else {
        // Type 0 example: progress 0 stores 9, progresses 1 to 3 store 0 to 2, 4 falls to the
        // default 3, and 5 stores 4. syncProtocol type 1 reverses each of these.
        int sens_normal = syncProtocol(0, selectedNum);
        BbxSettingActivity.userSettingData.setSens_normal(sens_normal);
      }

    } else if (mContext.getResources().getString(R.string.bbx_rec_row4).equals(title)) {
      // Both branches write the same raw progress. Models differ only in the slider range and
      // labels set in getChildView and setSeekBarText.
      if (prefManager.getString("model", "").equals("X500NEW") || prefManager.getString("model", "").equals("LX2000PRE")
              || prefManager.getString("model", "").equals("X3000")
              || prefManager.getString("model", "").equals("LX3000")
              || prefManager.getString("model", "").equals("X700")
              || prefManager.getString("model", "").equals("GX3000")
              || prefManager.getString("model", "").equals("X2020")
              || prefManager.getString("model", "").equals("X3000UP")
              || prefManager.getString("model", "").equals("GX3000PLA")
              || prefManager.getString("model", "").equals("LX3000Pro")
              || prefManager.getString("model", "").equals("LX5000") || prefManager.getString("model", "").equals("LX7000PWR")
              || prefManager.getString("model", "").equals("LXQ1000") || prefManager.getString("model", "").equals("X2200")
              || prefManager.getString("model", "").equals("LXQ300")
              || prefManager.getString("model", "").equals("X3000NEW")
              || prefManager.getString("model", "").equals("X900")|| prefManager.getString("model", "").equals("X900PWR")
              || prefManager.getString("model", "").equals("LX5000PWR")
      ) {
        BbxSettingActivity.userSettingData
                .setSens_parking(selectedNum);
      } else {
        BbxSettingActivity.userSettingData
                .setSens_parking(selectedNum);
      }

    } else if (mContext.getResources().getString(R.string.bbx_rec_row5).equals(title)) {
      if (prefManager.getString("model", "").equals("X500NEW") || prefManager.getString("model", "").equals("LX2000PRE")
              || prefManager.getString("model", "").equals("X3000")
              || prefManager.getString("model", "").equals("LX3000")
              || prefManager.getString("model", "").equals("X700")
              || prefManager.getString("model", "").equals("GX3000")
              || prefManager.getString("model", "").equals("X2020")
              || prefManager.getString("model", "").equals("X3000UP")
              || prefManager.getString("model", "").equals("GX3000PLA")
              || prefManager.getString("model", "").equals("LX3000Pro")
              || prefManager.getString("model", "").equals("LX5000") || prefManager.getString("model", "").equals("LX7000PWR")
              || prefManager.getString("model", "").equals("LXQ1000") || prefManager.getString("model", "").equals("X2200")
              || prefManager.getString("model", "").equals("LXQ300")
              || prefManager.getString("model", "").equals("X3000NEW")
              || prefManager.getString("model", "").equals("X900")|| prefManager.getString("model", "").equals("X900PWR")
              || prefManager.getString("model", "").equals("LX5000PWR")
      ) {
        BbxSettingActivity.userSettingData
                .setSens_motion(selectedNum);
      } else {
        int sens_motion = syncProtocol(0, selectedNum);
        BbxSettingActivity.userSettingData.setSens_motion(sens_motion);
      }

    } else if (mContext.getResources().getString(R.string.bbx_rec_row6).equals(title)) {
      // As with parking, both branches store the rear-motion progress unchanged.
      if (prefManager.getString("model", "").equals("X500NEW") || prefManager.getString("model", "").equals("LX2000PRE")
              || prefManager.getString("model", "").equals("X3000")
              || prefManager.getString("model", "").equals("LX3000")
              || prefManager.getString("model", "").equals("X700")
              || prefManager.getString("model", "").equals("GX3000")
              || prefManager.getString("model", "").equals("X2020")
              || prefManager.getString("model", "").equals("X3000UP")
              || prefManager.getString("model", "").equals("GX3000PLA")
              || prefManager.getString("model", "").equals("LX3000Pro")
              || prefManager.getString("model", "").equals("LX5000") || prefManager.getString("model", "").equals("LX7000PWR")
              || prefManager.getString("model", "").equals("LXQ1000") || prefManager.getString("model", "").equals("X2200")
              || prefManager.getString("model", "").equals("LXQ300")
              || prefManager.getString("model", "").equals("X3000NEW")
              || prefManager.getString("model", "").equals("X900")|| prefManager.getString("model", "").equals("X900PWR")
              || prefManager.getString("model", "").equals("LX5000PWR")
      ) {
        BbxSettingActivity.userSettingData
                .setSens_motion_rear(selectedNum);
      } else {
        BbxSettingActivity.userSettingData.setSens_motion_rear(selectedNum);
      }

    }
  }

  /**
   * Builds the label shown next to a slider from its position; the parameter hides the
   * selectedIndex field. Any position outside the cases below, or a title not listed, leaves the
   * empty string.
   */
  private String setSeekBarText(String title, int selectedIndex) {
    String progressText = "";

    // Warning volume labels are the same for every model: 0 shows OFF, and 1 to 4 show their
    // digits.
    if (mContext.getResources().getString(R.string.bbx_adas_row6).equals(title)) {
      switch (selectedIndex) {
        case 0:
          progressText = "OFF";
          break;

        case 1:
          progressText = "1";
          break;

        case 2:
          progressText = "2";
          break;

        case 3:
          progressText = "3";
          break;
        case 4:
          progressText = "4";
          break;
      }
    } else if (!(prefManager.getString("model", "").equals("X500NEW") || prefManager.getString("model", "").equals("LX2000PRE")
            || prefManager.getString("model", "").equals("X3000")
            || prefManager.getString("model", "").equals("LX3000")
            || prefManager.getString("model", "").equals("X700")
            || prefManager.getString("model", "").equals("GX3000")
            || prefManager.getString("model", "").equals("X2020")
            || prefManager.getString("model", "").equals("X3000UP")
            || prefManager.getString("model", "").equals("GX3000PLA")
            || prefManager.getString("model", "").equals("LX3000Pro")
            || prefManager.getString("model", "").equals("LX5000") || prefManager.getString("model", "").equals("LX7000PWR")
            || prefManager.getString("model", "").equals("LXQ1000") || prefManager.getString("model", "").equals("X2200")
            || prefManager.getString("model", "").equals("LXQ300")
            || prefManager.getString("model", "").equals("X3000NEW")
            || prefManager.getString("model", "").equals("X900")|| prefManager.getString("model", "").equals("X900PWR")
            || prefManager.getString("model", "").equals("LX5000PWR")
    )) {
      // Models outside the shared list: the sensitivity sliders label 0 as OFF and 1 to 5 as
      // rec_sense1 to rec_sense5, matching their 0 to 5 range.
      if (mContext.getResources().getString(R.string.bbx_rec_row3).equals(title)
          || mContext.getResources().getString(R.string.bbx_rec_row5).equals(title)
          || mContext.getResources().getString(R.string.bbx_rec_row6).equals(title)) {
        switch (selectedIndex) {
          case 0:
            progressText = "OFF";
            break;

          case 1:
            progressText = mContext.getString(R.string.rec_sense1);
            break;

          case 2:
            progressText = mContext.getString(R.string.rec_sense2);
            break;

          case 3:
            progressText = mContext.getString(R.string.rec_sense3);
            break;

          case 4:
            progressText = mContext.getString(R.string.rec_sense4);
            break;

          case 5:
            progressText = mContext.getString(R.string.rec_sense5);
            break;
        }
      } else if (mContext.getResources().getString(R.string.bbx_rec_row4).equals(title)) {
        // Parking on these models has no OFF label; positions 0 to 4 map to rec_sense1 to
        // rec_sense5.
        switch (selectedIndex) {
          case 0:
            progressText = mContext.getString(R.string.rec_sense1);
            break;

          case 1:
            progressText = mContext.getString(R.string.rec_sense2);
            break;

          case 2:
            progressText = mContext.getString(R.string.rec_sense3);
            break;

          case 3:
            progressText = mContext.getString(R.string.rec_sense4);
            break;

          case 4:
            progressText = mContext.getString(R.string.rec_sense5);
            break;
        }
      }
    } else {
      // -----------------------바디 캠 ~ 주행 영상 모션 ----------------//
      if (mContext.getResources().getString(R.string.bbx_rec_row3).equals(title)
          || mContext.getResources().getString(R.string.bbx_rec_row5).equals(title)
          || mContext.getResources().getString(R.string.bbx_rec_row6).equals(title)) {
        // Models in the shared list: the four positions read OFF, rec_sense2, rec_sense3 and
        // rec_sense4, so the lowest and highest sense labels never appear. Positions 4 and 5 would
        // give an empty label.
        switch (selectedIndex) {
          case 0:
            progressText = "OFF";
            break;

          case 1:
            progressText = mContext.getString(R.string.rec_sense2);
            break;

          case 2:
            progressText = mContext.getString(R.string.rec_sense3);
            break;

          case 3:
            progressText = mContext.getString(R.string.rec_sense4);
            break;
        }

      } // -----------------------주차 영상 ----------------//
      else if (mContext.getResources().getString(R.string.bbx_rec_row4).equals(title)) {
        // Parking on shared-list models uses the middle three labels: 0 shows rec_sense2, 1 shows
        // rec_sense3, and 2 shows rec_sense4.
        switch (selectedIndex) {
          case 0:
            progressText = mContext.getString(R.string.rec_sense2);
            break;

          case 1:
            progressText = mContext.getString(R.string.rec_sense3);
            break;

          case 2:
            progressText = mContext.getString(R.string.rec_sense4);
            break;
        }
      }
    }
    return progressText;
  }

  /**
   * Turns the stored value of a list group into the child position to highlight. Each title either
   * returns the stored value directly, converts it with syncProtocol, or maps it with a switch. A
   * stored value with no matching case leaves value at 0, which highlights the first child. Titles
   * not matched, including slider groups, also give 0.
   */
  private int getBbxSettingValue(String title) {
    int value = 0;

    // The firmware version is read as text, its dots are removed, and it is parsed as one integer;
    // for example "10.00.03" becomes 100003. A value that does not parse leaves version_int at 0
    // and only prints the stack trace. That sends the cutoff voltage branches below to their
    // six-position tables.
    String fv_version = prefManager.getString("PREF_KEY_FW_VER", "0");
    int version_int = 0;
    try {
      fv_version = fv_version.replace(".", "");
      version_int = Integer.parseInt(fv_version);

    } catch (Exception exception) {
      exception.printStackTrace();
    }

    if (mContext.getResources().getString(R.string.bbx_camera_row2).equals(title)) {
      value = BbxSettingActivity.userSettingData.getTake_photo_andgle();
    } else if (mContext.getResources().getString(R.string.bbx_camera_row3).equals(title)) {
      value = BbxSettingActivity.userSettingData.getPicture_quality();
    } else if (mContext.getResources().getString(R.string.bbx_adas_row1).equals(title)) {

      if (prefManager.getString("model", "").equals("X500NEW") || prefManager.getString("model", "").equals("LX2000PRE")
              || prefManager.getString("model", "").equals("X3000")
              || prefManager.getString("model", "").equals("LX3000")
              || prefManager.getString("model", "").equals("X700")
              || prefManager.getString("model", "").equals("GX3000")
              || prefManager.getString("model", "").equals("X2020")
              || prefManager.getString("model", "").equals("X3000UP")
              || prefManager.getString("model", "").equals("GX3000PLA")
              || prefManager.getString("model", "").equals("LX3000Pro")
              || prefManager.getString("model", "").equals("LX5000") || prefManager.getString("model", "").equals("LX7000PWR")
              || prefManager.getString("model", "").equals("LXQ1000") || prefManager.getString("model", "").equals("X2200")
              || prefManager.getString("model", "").equals("LXQ300")
              || prefManager.getString("model", "").equals("X3000NEW")
              || prefManager.getString("model", "").equals("X900")|| prefManager.getString("model", "").equals("X900PWR")
              || prefManager.getString("model", "").equals("LX5000PWR")
      ) {
        value = BbxSettingActivity.userSettingData.getLdws_speed();
      } else  {
        // Models outside the shared list store the LDWS speed itself. Type 3 turns it into a
        // position: 0 to 0, 60 to 1, 80 to 2, 100 to 3, and any other speed to 1.
        value = syncProtocol(3, BbxSettingActivity.userSettingData.getLdws_speed());
      }

    } else if (mContext.getResources().getString(R.string.bbx_adas_row2).equals(title)) {
        // FCWS speed is converted for every model. Stored 0, 10, 30, 60 and 90 give positions 0 to
        // 4, and anything else gives 1. The writer uses type 4, the reverse table.
        value = syncProtocol(5, BbxSettingActivity.userSettingData.getFcws_speed());
    } else if (mContext.getResources().getString(R.string.bbx_adas_row4).equals(title)) {
      if (prefManager.getString("model", "").equals("X500NEW") || prefManager.getString("model", "").equals("LX2000PRE")
              || prefManager.getString("model", "").equals("X3000")
              || prefManager.getString("model", "").equals("LX3000")
              || prefManager.getString("model", "").equals("X700")
              || prefManager.getString("model", "").equals("GX3000")
              || prefManager.getString("model", "").equals("X2020")
              || prefManager.getString("model", "").equals("X3000UP")
              || prefManager.getString("model", "").equals("GX3000PLA")
              || prefManager.getString("model", "").equals("LX3000Pro")
              || prefManager.getString("model", "").equals("LX5000") || prefManager.getString("model", "").equals("LX7000PWR")
              || prefManager.getString("model", "").equals("LXQ1000") || prefManager.getString("model", "").equals("X2200")
              || prefManager.getString("model", "").equals("LXQ300")
              || prefManager.getString("model", "").equals("X3000NEW")
              || prefManager.getString("model", "").equals("X900")|| prefManager.getString("model", "").equals("X900PWR")
              || prefManager.getString("model", "").equals("LX5000PWR")
      ) {
        value = BbxSettingActivity.userSettingData.getSafedrive_assist_radius();
      } else {
        // Radius for models outside the shared list: stored 0, 300, 400 and 500 give positions 0
        // to 3, and any other value gives 1.
        value = syncProtocol(7, BbxSettingActivity.userSettingData.getSafedrive_assist_radius());
      }

    } else if (mContext.getResources().getString(R.string.bbx_adas_row5).equals(title)) {

      value = BbxSettingActivity.userSettingData.getVehicle_type();
    } else if (mContext.getResources().getString(R.string.bbx_memory_row1).equals(title)) {
      if (prefManager.getString("model", "").equals("GX2000new") || prefManager.getString("model", "").equals("GX200")) {

        // For the two models in this check, the stored memory value is a code. Codes 0, 5, 6 and 8
        // become positions 0 to 3, and setSelectedTextItem writes the same codes back. Any other
        // stored code leaves position 0.
        int memory = BbxSettingActivity.userSettingData.getMemory();
        switch (memory) {
          case 0:
            value = 0;
            break;
          case 5:
            value = 1;
            break;
          case 6:

            value = 2;
            break;
          case 8:

            value = 3;
            break;
        }

      } else {
        // Every other model stores the memory position itself.
        value = BbxSettingActivity.userSettingData.getMemory();
      }
    }else if (mContext.getResources().getString(R.string.bbx_memory_row1_1).equals(title)) {

      if (prefManager.getString("model", "").equals("X500NEW") || prefManager.getString("model", "").equals("LX2000PRE")
              || prefManager.getString("model", "").equals("X3000")
              || prefManager.getString("model", "").equals("LX3000")
              || prefManager.getString("model", "").equals("X700")
              || prefManager.getString("model", "").equals("GX3000")
              || prefManager.getString("model", "").equals("X2020")
              || prefManager.getString("model", "").equals("X3000UP")
              || prefManager.getString("model", "").equals("GX3000PLA")
              || prefManager.getString("model", "").equals("LX3000Pro")
              || prefManager.getString("model", "").equals("LX5000") || prefManager.getString("model", "").equals("LX7000PWR")
              || prefManager.getString("model", "").equals("LXQ1000") || prefManager.getString("model", "").equals("X2200")
              || prefManager.getString("model", "").equals("LXQ300")
              || prefManager.getString("model", "").equals("X3000NEW")
              || prefManager.getString("model", "").equals("X900")|| prefManager.getString("model", "").equals("X900PWR")
              || prefManager.getString("model", "").equals("LX5000PWR")
      ) {

        // Both branches read the stored memory value unchanged.
        value = BbxSettingActivity.userSettingData.getMemory();
      } else {

        value = BbxSettingActivity.userSettingData.getMemory();
      }
    } else if (mContext.getResources().getString(R.string.bbx_rec_row8).equals(title)) {
      // Cutoff voltage uses several model groups, each a subset of the shared list. In every
      // table, stored 0 to 3 show as positions 1 to 4 and stored 5 as position 5, while stored 4
      // has no case and leaves position 0. The writer stores 4 for position 0, so each pair of
      // tables round-trips.
      if (prefManager.getString("model", "").equals("X500NEW") || prefManager.getString("model", "").equals("LX2000PRE")
              || prefManager.getString("model", "").equals("X3000")
              || prefManager.getString("model", "").equals("GX3000")
              || prefManager.getString("model", "").equals("X2020")
              || prefManager.getString("model", "").equals("X3000UP")
              || prefManager.getString("model", "").equals("GX3000PLA")
      ) {
        // cutoff_voltage
        switch (BbxSettingActivity.userSettingData.getCutoff_voltage()) {
          case 0:
            value = 1;
            break;
          case 1:
            value = 2;

            break;
          case 2:
            value = 3;

            break;

          case 3:
            value = 4;
            break;
          case 5:
            value = 5;

            break;
        }
      } else if (prefManager.getString("model", "").equals("LX5000") || prefManager.getString("model", "").equals("LX7000PWR")
              || prefManager.getString("model", "").equals("LXQ1000")
              || prefManager.getString("model", "").equals("LX3000Pro")
              || prefManager.getString("model", "").equals("X3000NEW")
      ) {
        // Models in this group read the six-position table only when firmware is at most 100000
        // and the model is not one of the two excluded by name. Otherwise stored 6 to 9 also map
        // to positions 6 to 9. setSelectedTextItem tests the same condition, so reader and writer
        // agree on the table size.
        if (version_int <= 100000 && !prefManager.getString("model", "").equals("X3000NEW") &&
                !prefManager.getString("model", "").equals("LX7000PWR")) {

          switch (BbxSettingActivity.userSettingData.getCutoff_voltage()) {
            case 0:
              value = 1;
              break;
            case 1:
              value = 2;
              break;
            case 2:
              value = 3;
              break;
            case 3:
              value = 4;
              break;
            case 5:
              value = 5;
              break;
          }

        } else {

          // Ten-position table: the first six entries as above, then stored 6, 7, 8 and 9 map to
          // the same positions.
          switch (BbxSettingActivity.userSettingData.getCutoff_voltage()) {
            case 0:
              value = 1;
              break;
            case 1:
              value = 2;
              break;
            case 2:
              value = 3;
              break;
            case 3:
              value = 4;
              break;
            case 5:
              value = 5;
              break;
            case 6:
              value = 6;
              break;
            case 7:
              value = 7;
              break;
            case 8:
              value = 8;
              break;
            case 9:
              value = 9;
              break;
          }



        }

      } else if (prefManager.getString("model", "").equals("LX3000")
              || prefManager.getString("model", "").equals("X700")) {
        //-------------------------------------LX3000 / X700--------------------------------------

        if (version_int > 100002) {

          // For this group the larger table needs firmware above 100002, for example 100003.
          // Exactly 100002, or an unparsed version, uses the six-position table below.
          switch (BbxSettingActivity.userSettingData.getCutoff_voltage()) {
            case 0:
              value = 1;
              break;
            case 1:
              value = 2;
              break;
            case 2:
              value = 3;
              break;
            case 3:
              value = 4;
              break;
            case 5:
              value = 5;
              break;
            case 6:
              value = 6;
              break;
            case 7:
              value = 7;
              break;
            case 8:
              value = 8;
              break;
            case 9:
              value = 9;
              break;
          }

        } else {
          switch (BbxSettingActivity.userSettingData.getCutoff_voltage()) {
            case 0:
              value = 1;
              break;
            case 1:
              value = 2;
              break;
            case 2:
              value = 3;
              break;
            case 3:
              value = 4;
              break;
            // Stored 4 is listed but sets nothing, giving position 0 as in the other tables.
            case 4:
              break;
            case 5:
              value = 5;
              break;

          }

        }

      } else if (prefManager.getString("model", "").equals("X900") || prefManager.getString("model", "").equals("X900PWR")
              || prefManager.getString("model", "").equals("LX5000PWR") || prefManager.getString("model", "").equals("X2200")
              || prefManager.getString("model", "").equals("LXQ300")
      ) {//--------------------------------------------------------X900--------------------------------//
        // This group always uses the ten-position table, whatever the firmware version.
        switch (BbxSettingActivity.userSettingData.getCutoff_voltage()) {
          case 0:
            value = 1;
            break;
          case 1:
            value = 2;
            break;
          case 2:
            value = 3;
            break;
          case 3:
            value = 4;
            break;
          case 5:
            value = 5;
            break;
          case 6:
            value = 6;
            break;
          case 7:
            value = 7;
            break;
          case 8:
            value = 8;
            break;
          case 9:
            value = 9;
            break;
        }

      } else {
        // Models outside every cutoff group store the position itself.
        value = BbxSettingActivity.userSettingData.getCutoff_voltage();
      }
    }
    else if (mContext.getResources().getString(R.string.bbx_rec_row9).equals(title)) {
      // Cutoff time and winter time are stored as positions for every model.
      value = BbxSettingActivity.userSettingData.getCutoff_time();
    } else if (mContext.getResources().getString(R.string.bbx_rec_row10).equals(title)) {
      value = BbxSettingActivity.userSettingData.getWinter_time();
    } else if (mContext.getResources().getString(R.string.bbx_system_row1).equals(title)) {
      //-------------------------------------lcd 밝기 설정 --------------------------------------

      if (prefManager.getString("model", "").equals("X500NEW") || prefManager.getString("model", "").equals("LX2000PRE")
              || prefManager.getString("model", "").equals("X3000")
              || prefManager.getString("model", "").equals("LX3000")
              || prefManager.getString("model", "").equals("X700")
              || prefManager.getString("model", "").equals("GX3000")
              || prefManager.getString("model", "").equals("X2020")
              || prefManager.getString("model", "").equals("X3000UP")
              || prefManager.getString("model", "").equals("GX3000PLA")
              || prefManager.getString("model", "").equals("LX3000Pro")
              || prefManager.getString("model", "").equals("LX5000") || prefManager.getString("model", "").equals("LX7000PWR")
              || prefManager.getString("model", "").equals("LXQ1000") || prefManager.getString("model", "").equals("X2200")
              || prefManager.getString("model", "").equals("LXQ300")
              || prefManager.getString("model", "").equals("X3000NEW")
              || prefManager.getString("model", "").equals("X900")|| prefManager.getString("model", "").equals("X900PWR")
              || prefManager.getString("model", "").equals("LX5000PWR")
      ) {

        // Shared list: stored LCD light 0 shows position 1 and 1 shows position 2. Any other value
        // shows position 0; the writer uses 2 for that position.
        int lcd = BbxSettingActivity.userSettingData.getLcd_light();
        switch (lcd) {
          case 0:
            value = 1;
            break;
          case 1:
            value = 2;
            break;
        }
      } else {
        // Other models store the LCD light position itself.
        value = BbxSettingActivity.userSettingData.getLcd_light();
      }
    } else if (mContext.getResources().getString(R.string.bbx_system_row2).equals(title)) {
      //-------------------------------------lcd밝기 상세 설정 --------------------------------------
      if (prefManager.getString("model", "").equals("X500NEW") || prefManager.getString("model", "").equals("LX2000PRE")
              || prefManager.getString("model", "").equals("X3000")
              || prefManager.getString("model", "").equals("LX3000")
              || prefManager.getString("model", "").equals("X700")
              || prefManager.getString("model", "").equals("GX3000")
              || prefManager.getString("model", "").equals("X2020")
              || prefManager.getString("model", "").equals("X3000UP")
              || prefManager.getString("model", "").equals("GX3000PLA")
              || prefManager.getString("model", "").equals("LX3000Pro")
              || prefManager.getString("model", "").equals("LX5000") || prefManager.getString("model", "").equals("LX7000PWR")
              || prefManager.getString("model", "").equals("LXQ1000") || prefManager.getString("model", "").equals("X2200")
              || prefManager.getString("model", "").equals("LXQ300")
              || prefManager.getString("model", "").equals("X3000NEW")
              || prefManager.getString("model", "").equals("X900")|| prefManager.getString("model", "").equals("X900PWR")
              || prefManager.getString("model", "").equals("LX5000PWR")
      ) {

        // Shared list: stored levels 0, 1 and 2 show positions 1, 2 and 3. The writer stores 3 for
        // position 0, and 3 has no case here, so it falls back to position 0.
        int lcd_level = BbxSettingActivity.userSettingData.getLcd_light_level();
        switch (lcd_level) {
          case 0:
            value = 1;
            break;
          case 1:
            value = 2;
            break;
          case 2:
            value = 3;
            break;
        }
      } else {
        // Other models convert with type 11: stored 0 shows position 3, 1 shows 2, 2 shows 1, and
        // anything else shows 0. Type 10 is the reverse, used when writing.
        value = syncProtocol(11, BbxSettingActivity.userSettingData.getLcd_light_level());
      }

    } else if (mContext.getResources().getString(R.string.bbx_system_row3).equals(title)) {
      //-------------------------------------메뉴 화면 설정 --------------------------------------
      if (prefManager.getString("model", "").equals("X500NEW") || prefManager.getString("model", "").equals("LX2000PRE")
              || prefManager.getString("model", "").equals("X3000")
              || prefManager.getString("model", "").equals("LX3000")
              || prefManager.getString("model", "").equals("X700")
              || prefManager.getString("model", "").equals("GX3000")
              || prefManager.getString("model", "").equals("X2020")
              || prefManager.getString("model", "").equals("X3000UP")
              || prefManager.getString("model", "").equals("GX3000PLA")
              || prefManager.getString("model", "").equals("LX3000Pro")
              || prefManager.getString("model", "").equals("LX5000") || prefManager.getString("model", "").equals("LX7000PWR")
              || prefManager.getString("model", "").equals("LXQ1000") || prefManager.getString("model", "").equals("X2200")
              || prefManager.getString("model", "").equals("LXQ300")
              || prefManager.getString("model", "").equals("X3000NEW")
              || prefManager.getString("model", "").equals("X900")|| prefManager.getString("model", "").equals("X900PWR")
              || prefManager.getString("model", "").equals("LX5000PWR")
      ) {
        // Shared-list models invert the stored flag: menu 0 highlights position 1, and any other
        // value highlights position 0.
        int menu = BbxSettingActivity.userSettingData.getMenu_display();
        if (menu == 0) {
          value = 1;
        } else {
          value = 0;
        }
      } else {
        // Other models store the menu position itself.
        value = BbxSettingActivity.userSettingData.getMenu_display();
      }
    } else if (mContext.getResources().getString(R.string.bbx_system_row4).equals(title)) {
      //-------------------------------------LED 보안 설정 --------------------------------------
      value = BbxSettingActivity.userSettingData.getLed_security();
    }
    // Stays 0 when no title or case above matched.
    return value;
  }


  // -------------------get Childview listener --------------------//
  private void setSelectedTextItem(String title, int selectedNum) {

    // setSelectedTextItem is the list-row writer called from a child click. It converts the
    // clicked position into the stored value, mirroring getBbxSettingValue branch by branch. The
    // version is parsed exactly as in the reader, so both choose the same cutoff voltage table.
    String fv_version = prefManager.getString("PREF_KEY_FW_VER", "0");
    int version_int = 0;
    try {
      fv_version = fv_version.replace(".", "");
      version_int = Integer.parseInt(fv_version);

    } catch (Exception exception) {
      exception.printStackTrace();
    }

    // ----------------------- 카메라 설정 ----------------//
    if (mContext.getResources().getString(R.string.bbx_camera_row2).equals(title)) {
      // Camera angle and picture quality store the clicked position itself.
      BbxSettingActivity.userSettingData.setTake_photo_andgle(selectedNum);
    } else if (mContext.getResources().getString(R.string.bbx_camera_row3).equals(title)) {
      BbxSettingActivity.userSettingData.setPicture_quality(selectedNum);
    }

    // ----------------------- 주행 보조 ----------------//
    else if (mContext.getResources().getString(R.string.bbx_adas_row1).equals(title)) {
      if (prefManager.getString("model", "").equals("X500NEW") || prefManager.getString("model", "").equals("LX2000PRE")
              || prefManager.getString("model", "").equals("X3000")
              || prefManager.getString("model", "").equals("LX3000")
              || prefManager.getString("model", "").equals("X700")
              || prefManager.getString("model", "").equals("GX3000")
              || prefManager.getString("model", "").equals("X2020")
              || prefManager.getString("model", "").equals("X3000UP")
              || prefManager.getString("model", "").equals("GX3000PLA")
              || prefManager.getString("model", "").equals("LX3000Pro")
              || prefManager.getString("model", "").equals("LX5000") || prefManager.getString("model", "").equals("LX7000PWR")
              || prefManager.getString("model", "").equals("LXQ1000") || prefManager.getString("model", "").equals("X2200")
              || prefManager.getString("model", "").equals("LXQ300")
              || prefManager.getString("model", "").equals("X3000NEW")
              || prefManager.getString("model", "").equals("X900")|| prefManager.getString("model", "").equals("X900PWR")
              || prefManager.getString("model", "").equals("LX5000PWR")
      ) {

        BbxSettingActivity.userSettingData.setLdws_speed(selectedNum);
      } else {
        // Example: position 2 stores speed 80, and any position beyond 3 stores 60.
        int progress = syncProtocol(2, selectedNum);
        BbxSettingActivity.userSettingData.setLdws_speed(progress);

      }
    } else if (mContext.getResources().getString(R.string.bbx_adas_row2).equals(title)) {
      // Every model converts here: position 3 stores 60, position 4 stores 90, and an unknown
      // position stores 10.
      int progress = syncProtocol(4, selectedNum);
      BbxSettingActivity.userSettingData.setFcws_speed(progress);
    } else if (mContext.getResources().getString(R.string.bbx_adas_row4).equals(title)) {
      if (prefManager.getString("model", "").equals("X500NEW") || prefManager.getString("model", "").equals("LX2000PRE")
              || prefManager.getString("model", "").equals("X3000")
              || prefManager.getString("model", "").equals("LX3000")
              || prefManager.getString("model", "").equals("X700")
              || prefManager.getString("model", "").equals("GX3000")
              || prefManager.getString("model", "").equals("X2020")
              || prefManager.getString("model", "").equals("X3000UP")
              || prefManager.getString("model", "").equals("GX3000PLA")
              || prefManager.getString("model", "").equals("LX3000Pro")
              || prefManager.getString("model", "").equals("LX5000") || prefManager.getString("model", "").equals("LX7000PWR")
              || prefManager.getString("model", "").equals("LXQ1000") || prefManager.getString("model", "").equals("X2200")
              || prefManager.getString("model", "").equals("LXQ300")
              || prefManager.getString("model", "").equals("X3000NEW")
              || prefManager.getString("model", "").equals("X900")|| prefManager.getString("model", "").equals("X900PWR")
              || prefManager.getString("model", "").equals("LX5000PWR")
      ) {

        BbxSettingActivity.userSettingData.setSafedrive_assist_radius(selectedNum);
      } else {
        // Example: position 1 stores 300 and position 3 stores 500; an unknown position stores
        // 400.
        int progress = syncProtocol(6, selectedNum);
        BbxSettingActivity.userSettingData.setSafedrive_assist_radius(progress);
      }

    } else if (mContext.getResources().getString(R.string.bbx_adas_row5).equals(title)) {
      BbxSettingActivity.userSettingData.setVehicle_type(selectedNum);
    }
    // ----------------------- 저장 공간 ----------------//
    else if (mContext.getResources().getString(R.string.bbx_memory_row1).equals(title)) {
      // The memory_changed action is sent for every model, and before the value is written.
      Util.sendLoaclBroadcast("setting_broadcast", mContext, "memory_changed");
      if (prefManager.getString("model", "").equals("GX2000new") || prefManager.getString("model", "").equals("GX200")) {

        // Reverse of the reader's code table: positions 0 to 3 store 0, 5, 6 and 8. A position
        // beyond 3 writes nothing.
        switch (selectedNum) {
          case 0:
            BbxSettingActivity.userSettingData.setMemory(0);
            break;
          case 1:
            BbxSettingActivity.userSettingData.setMemory(5);
            break;
          case 2:
            BbxSettingActivity.userSettingData.setMemory(6);
            break;
          case 3:
            BbxSettingActivity.userSettingData.setMemory(8);
            break;
        }
      } else {
        BbxSettingActivity.userSettingData.setMemory(selectedNum);
      }
    } else if (mContext.getResources().getString(R.string.bbx_memory_row1_1).equals(title)) {
      Util.sendLoaclBroadcast("setting_broadcast", mContext, "memory_changed");
      if (prefManager.getString("model", "").equals("X500NEW") || prefManager.getString("model", "").equals("LX2000PRE")
              || prefManager.getString("model", "").equals("X3000")
              || prefManager.getString("model", "").equals("LX3000")
              || prefManager.getString("model", "").equals("X700")
              || prefManager.getString("model", "").equals("GX3000")
              || prefManager.getString("model", "").equals("X2020")
              || prefManager.getString("model", "").equals("X3000UP")
              || prefManager.getString("model", "").equals("GX3000PLA")
              || prefManager.getString("model", "").equals("LX3000Pro")
              || prefManager.getString("model", "").equals("LX5000") || prefManager.getString("model", "").equals("LX7000PWR")
              || prefManager.getString("model", "").equals("LXQ1000") || prefManager.getString("model", "").equals("X2200")
              || prefManager.getString("model", "").equals("LXQ300")
              || prefManager.getString("model", "").equals("X3000NEW")
              || prefManager.getString("model", "").equals("X900")|| prefManager.getString("model", "").equals("X900PWR")
              || prefManager.getString("model", "").equals("LX5000PWR")
      ) {
        // Both branches store the position itself.
        BbxSettingActivity.userSettingData.setMemory(selectedNum);
      } else {
        BbxSettingActivity.userSettingData.setMemory(selectedNum);
      }
    }
    // ----------------------- 전원 부 설정 ----------------//
    else if (mContext.getResources().getString(R.string.bbx_rec_row8).equals(title)) {
      if (prefManager.getString("model", "").equals("X500NEW") || prefManager.getString("model", "").equals("LX2000PRE")
              || prefManager.getString("model", "").equals("X3000")
              || prefManager.getString("model", "").equals("GX3000")
              || prefManager.getString("model", "").equals("X2020")
              || prefManager.getString("model", "").equals("X3000UP")
              || prefManager.getString("model", "").equals("GX3000PLA")) {

        // Position 0 stores 4, positions 1 to 4 store 0 to 3, and position 5 stores 5. Example:
        // clicking the third row (position 2) stores 1, and getBbxSettingValue turns 1 back into
        // position 2.
        switch (selectedNum) {
          case 0:
            BbxSettingActivity.userSettingData
                    .setCutoff_voltage(4);
            break;
          case 1:
            BbxSettingActivity.userSettingData
                    .setCutoff_voltage(0);
            break;
          case 2:
            BbxSettingActivity.userSettingData
                    .setCutoff_voltage(1);
            break;
          case 3:
            BbxSettingActivity.userSettingData
                    .setCutoff_voltage(2);
            break;

          case 4:
            BbxSettingActivity.userSettingData
                    .setCutoff_voltage(3);
            break;
          case 5:
            BbxSettingActivity.userSettingData
                    .setCutoff_voltage(5);

            break;
        }
      } else if (prefManager.getString("model", "").equals("LX5000") || prefManager.getString("model", "").equals("LX7000PWR")
              || prefManager.getString("model", "").equals("LXQ1000")
              || prefManager.getString("model", "").equals("LX3000Pro")
              || prefManager.getString("model", "").equals("X3000NEW")
      ) {
        // Same condition as in getBbxSettingValue, so the six- or ten-position table chosen here
        // matches the one used to draw the check mark.
        if (version_int <= 100000 && !prefManager.getString("model", "").equals("X3000NEW") &&
                !prefManager.getString("model", "").equals("LX7000PWR")) {
          switch (selectedNum) {
            case 0:
              BbxSettingActivity.userSettingData
                      .setCutoff_voltage(4);
              break;
            case 1:
              BbxSettingActivity.userSettingData
                      .setCutoff_voltage(0);
              break;
            case 2:
              BbxSettingActivity.userSettingData
                      .setCutoff_voltage(1);
              break;

            case 3:
              BbxSettingActivity.userSettingData
                      .setCutoff_voltage(2);
              break;

            case 4:
              BbxSettingActivity.userSettingData
                      .setCutoff_voltage(3);

              break;
            case 5:
              BbxSettingActivity.userSettingData
                      .setCutoff_voltage(5);

              break;

          }
        } else {

          // Ten positions: the six above, plus positions 6 to 9 stored unchanged.
          switch (selectedNum) {
            case 0:
              BbxSettingActivity.userSettingData
                      .setCutoff_voltage(4);
              break;
            case 1:
              BbxSettingActivity.userSettingData
                      .setCutoff_voltage(0);
              break;
            case 2:
              BbxSettingActivity.userSettingData
                      .setCutoff_voltage(1);
              break;
            case 3:
              BbxSettingActivity.userSettingData
                      .setCutoff_voltage(2);
              break;

            case 4:
              BbxSettingActivity.userSettingData
                      .setCutoff_voltage(3);

              break;
            case 5:
              BbxSettingActivity.userSettingData
                      .setCutoff_voltage(5);

              break;
            case 6:
              BbxSettingActivity.userSettingData
                      .setCutoff_voltage(6);
              break;
            case 7:
              BbxSettingActivity.userSettingData
                      .setCutoff_voltage(7);
              break;
            case 8:
              BbxSettingActivity.userSettingData
                      .setCutoff_voltage(8);
              break;
            case 9:
              BbxSettingActivity.userSettingData
                      .setCutoff_voltage(9);


              break;

          }

        }

      } else if (prefManager.getString("model", "").equals("LX3000")
              || prefManager.getString("model", "").equals("X700")) {
        //-------------------------------------LX3000 / X700--------------------------------------

        if (version_int > 100002) {
          // Firmware above 100002 allows all ten positions; otherwise positions 6 to 9 write
          // nothing.
          switch (selectedNum) {
            case 0:
              BbxSettingActivity.userSettingData
                      .setCutoff_voltage(4);
              break;
            case 1:
              BbxSettingActivity.userSettingData
                      .setCutoff_voltage(0);
              break;
            case 2:
              BbxSettingActivity.userSettingData
                      .setCutoff_voltage(1);
              break;
            case 3:
              BbxSettingActivity.userSettingData
                      .setCutoff_voltage(2);
              break;

            case 4:
              BbxSettingActivity.userSettingData
                      .setCutoff_voltage(3);

              break;
            case 5:
              BbxSettingActivity.userSettingData
                      .setCutoff_voltage(5);

              break;
            case 6:
              BbxSettingActivity.userSettingData
                      .setCutoff_voltage(6);
              break;
            case 7:
              BbxSettingActivity.userSettingData
                      .setCutoff_voltage(7);
              break;
            case 8:
              BbxSettingActivity.userSettingData
                      .setCutoff_voltage(8);
              break;
            case 9:
              BbxSettingActivity.userSettingData
                      .setCutoff_voltage(9);


              break;

          }
        } else {
          switch (selectedNum) {
            case 0:
              BbxSettingActivity.userSettingData
                      .setCutoff_voltage(4);
              break;
            case 1:
              BbxSettingActivity.userSettingData
                      .setCutoff_voltage(0);
              break;
            case 2:
              BbxSettingActivity.userSettingData
                      .setCutoff_voltage(1);
              break;

            case 3:
              BbxSettingActivity.userSettingData
                      .setCutoff_voltage(2);
              break;

            case 4:
              BbxSettingActivity.userSettingData
                      .setCutoff_voltage(3);

              break;
            case 5:
              BbxSettingActivity.userSettingData
                      .setCutoff_voltage(5);

              break;
          }
        }

      } else if (prefManager.getString("model", "").equals("X900") || prefManager.getString("model", "").equals("X900PWR")
              || prefManager.getString("model", "").equals("LX5000PWR") || prefManager.getString("model", "").equals("X2200")
              || prefManager.getString("model", "").equals("LXQ300")
      ) {//--------------------------------------------------------X900--------------------------------//

        // Ten positions, regardless of firmware version.
        switch (selectedNum) {
          case 0:
            BbxSettingActivity.userSettingData
                    .setCutoff_voltage(4);
            break;
          case 1:
            BbxSettingActivity.userSettingData
                    .setCutoff_voltage(0);
            break;
          case 2:
            BbxSettingActivity.userSettingData
                    .setCutoff_voltage(1);

            break;

          case 3:
            BbxSettingActivity.userSettingData
                    .setCutoff_voltage(2);

            break;

          case 4:
            BbxSettingActivity.userSettingData
                    .setCutoff_voltage(3);


            break;
          case 5:
            BbxSettingActivity.userSettingData
                    .setCutoff_voltage(5);


            break;
          case 6:
            BbxSettingActivity.userSettingData
                    .setCutoff_voltage(6);
            break;
          case 7:
            BbxSettingActivity.userSettingData
                    .setCutoff_voltage(7);
            break;
          case 8:
            BbxSettingActivity.userSettingData
                    .setCutoff_voltage(8);
            break;
          case 9:
            BbxSettingActivity.userSettingData
                    .setCutoff_voltage(9);


            break;

        }
      } else {
        // Other models store the position unchanged.
        BbxSettingActivity.userSettingData.setCutoff_voltage(selectedNum);
      }
    } else if (mContext.getResources().getString(R.string.bbx_rec_row9).equals(title)) {
      // Cutoff time and winter time store the position for every model.
      BbxSettingActivity.userSettingData.setCutoff_time(selectedNum);
    } else if (mContext.getResources().getString(R.string.bbx_rec_row10).equals(title)) {
      BbxSettingActivity.userSettingData.setWinter_time(selectedNum);
    } else if (mContext.getResources().getString(R.string.bbx_system_row1).equals(title)) {
      //-------------------------------------lcd 밝기 설정 --------------------------------------

      if (selectedNum == 0) {
        // Position 0 and position 2 each send their own popup action before the value is written;
        // position 1 sends none.
        Util.sendLoaclBroadcast("setting_broadcast", mContext, "show_lcd_popup_2");
      } else if (selectedNum == 2) {
        Util.sendLoaclBroadcast("setting_broadcast", mContext, "show_lcd_popup_1");
      }
      if (prefManager.getString("model", "").equals("X500NEW") || prefManager.getString("model", "").equals("LX2000PRE")
              || prefManager.getString("model", "").equals("X3000")
              || prefManager.getString("model", "").equals("LX3000")
              || prefManager.getString("model", "").equals("X700")
              || prefManager.getString("model", "").equals("GX3000")
              || prefManager.getString("model", "").equals("X2020")
              || prefManager.getString("model", "").equals("X3000UP")
              || prefManager.getString("model", "").equals("GX3000PLA")
              || prefManager.getString("model", "").equals("LX3000Pro")
              || prefManager.getString("model", "").equals("LX5000") || prefManager.getString("model", "").equals("LX7000PWR")
              || prefManager.getString("model", "").equals("LXQ1000") || prefManager.getString("model", "").equals("X2200")
              || prefManager.getString("model", "").equals("LXQ300")
              || prefManager.getString("model", "").equals("X3000NEW")
              || prefManager.getString("model", "").equals("X900")|| prefManager.getString("model", "").equals("X900PWR")
              || prefManager.getString("model", "").equals("LX5000PWR")
      ) {
        // Shared list: position 0 stores 2, 1 stores 0, and 2 stores 1. This is the reverse of the
        // reader, so the clicked row stays highlighted after the rebind.
        switch (selectedNum) {
          case 0:
            BbxSettingActivity.userSettingData
                    .setLcd_light(2);
            break;
          case 1:
            BbxSettingActivity.userSettingData
                    .setLcd_light(0);
            break;

          case 2:
            BbxSettingActivity.userSettingData
                    .setLcd_light(1);
            break;
        }
      } else {
        // Other models store the LCD light position itself.
        BbxSettingActivity.userSettingData.setLcd_light(selectedNum);
      }
    } else if (mContext.getResources().getString(R.string.bbx_system_row2).equals(title)) {
      //-------------------------------------lcd밝기 상세 설정 --------------------------------------
      if (prefManager.getString("model", "").equals("X500NEW") || prefManager.getString("model", "").equals("LX2000PRE")
              || prefManager.getString("model", "").equals("X3000")
              || prefManager.getString("model", "").equals("LX3000")
              || prefManager.getString("model", "").equals("X700")
              || prefManager.getString("model", "").equals("GX3000")
              || prefManager.getString("model", "").equals("X2020")
              || prefManager.getString("model", "").equals("X3000UP")
              || prefManager.getString("model", "").equals("GX3000PLA")
              || prefManager.getString("model", "").equals("LX3000Pro")
              || prefManager.getString("model", "").equals("LX5000") || prefManager.getString("model", "").equals("LX7000PWR")
              || prefManager.getString("model", "").equals("LXQ1000") || prefManager.getString("model", "").equals("X2200")
              || prefManager.getString("model", "").equals("LXQ300")
              || prefManager.getString("model", "").equals("X3000NEW")
              || prefManager.getString("model", "").equals("X900")|| prefManager.getString("model", "").equals("X900PWR")
              || prefManager.getString("model", "").equals("LX5000PWR")
      ) {
        // Position 0 stores 3, and positions 1 to 3 store 0 to 2; a position above 3 writes
        // nothing.
        switch (selectedNum) {
          case 0:
            BbxSettingActivity.userSettingData.setLcd_light_level(3);
            break;
          case 1:
            BbxSettingActivity.userSettingData.setLcd_light_level(0);
            break;
          case 2:
            BbxSettingActivity.userSettingData.setLcd_light_level(1);
            break;
          case 3:
            BbxSettingActivity.userSettingData.setLcd_light_level(2);
            break;
        }
      } else {

        // Example: position 0 stores 3, position 1 stores 2, and position 3 stores 0; an unknown
        // position stores 3.
        int progress = syncProtocol(10, selectedNum);
        BbxSettingActivity.userSettingData
                .setLcd_light_level(progress);
      }

    } else if (mContext.getResources().getString(R.string.bbx_system_row3).equals(title)) {
      //-------------------------------------메뉴 화면 설정 --------------------------------------
      if (prefManager.getString("model", "").equals("X500NEW") || prefManager.getString("model", "").equals("LX2000PRE")
              || prefManager.getString("model", "").equals("X3000")
              || prefManager.getString("model", "").equals("LX3000")
              || prefManager.getString("model", "").equals("X700")
              || prefManager.getString("model", "").equals("GX3000")
              || prefManager.getString("model", "").equals("X2020")
              || prefManager.getString("model", "").equals("X3000UP")
              || prefManager.getString("model", "").equals("GX3000PLA")
              || prefManager.getString("model", "").equals("LX3000Pro")
              || prefManager.getString("model", "").equals("LX5000") || prefManager.getString("model", "").equals("LX7000PWR")
              || prefManager.getString("model", "").equals("LXQ1000") || prefManager.getString("model", "").equals("X2200")
              || prefManager.getString("model", "").equals("LXQ300")
              || prefManager.getString("model", "").equals("X3000NEW")
              || prefManager.getString("model", "").equals("X900")|| prefManager.getString("model", "").equals("X900PWR")
              || prefManager.getString("model", "").equals("LX5000PWR")
      ) {
        // Position 0 stores 1 and any other position stores 0, the inverse of what the reader
        // uses.
        BbxSettingActivity.userSettingData.setMenu_display(selectedNum == 0 ? 1 : 0);
      } else {
        BbxSettingActivity.userSettingData.setMenu_display(selectedNum);
      }
    } else if (mContext.getResources().getString(R.string.bbx_system_row4).equals(title)) {
      //-------------------------------------LED 보안 설정 --------------------------------------
      if (prefManager.getString("model", "").equals("X500NEW") || prefManager.getString("model", "").equals("LX2000PRE")
              || prefManager.getString("model", "").equals("X3000")
              || prefManager.getString("model", "").equals("LX3000")
              || prefManager.getString("model", "").equals("X700")
              || prefManager.getString("model", "").equals("GX3000")
              || prefManager.getString("model", "").equals("X2020")
              || prefManager.getString("model", "").equals("X3000UP")
              || prefManager.getString("model", "").equals("GX3000PLA")
              || prefManager.getString("model", "").equals("LX3000Pro")
              || prefManager.getString("model", "").equals("LX5000")
              || prefManager.getString("model", "").equals("LXQ1000") || prefManager.getString("model", "").equals("X2200")
              || prefManager.getString("model", "").equals("LXQ300")
              || prefManager.getString("model", "").equals("X3000NEW")
              || prefManager.getString("model", "").equals("X900")|| prefManager.getString("model", "").equals("X900PWR")
              || prefManager.getString("model", "").equals("LX5000PWR")
      ) {
      } else {
        // Only models outside this check write led_security from a list click. The check is the
        // shared list minus one model, so that model also reaches this write. For the rest, the
        // group toggle listener writes the field.
        BbxSettingActivity.userSettingData.setLed_security(selectedNum);
      }
    }

  }

  // Maps values between seekbar/list positions and device setting values
  private int syncProtocol(int type, int seekbarNum) {

    // Numeric tables between on-screen positions and stored device values, chosen by type. Types 0
    // to 11 come in pairs: the even type turns a position into a stored value, and the next odd
    // type turns it back, for example type 2 and type 3 for LDWS speed. Each table ends in a
    // default, so unexpected input yields a fixed value rather than failing.
    switch (type) {
      case 0:
        // Type 0, position to stored sensitivity: 0 stores 9, 1 to 3 store 0 to 2, 5 stores 4, and
        // 4 or any other value stores 3.
        switch (seekbarNum) {
          case 0:
            return 9;
          case 1:
            return 0;
          case 2:
            return 1;
          case 3:
            return 2;
          case 5:
            return 4;
          default:
            return 3;
        }
      // Type 1 undoes type 0: stored 9 gives position 0, stored 0 to 4 give positions 1 to 5, and
      // anything else gives 2.
      case 1:
        //----------------- motion / regular_rec ----------------//
        switch (seekbarNum) {
          case 0:
            return 1;

          case 1:
            return 2;


          case 2:
            return 3;

          case 3:
            return 4;
          case 4:
            return 5;
          case 9:
            return 0;
          default:
            return 2;
        }

      // An unknown position stores 60, the same as position 1.
      case 2:
        //----------------- ldws Seekbac Setting ----------------//
        // 0 / 1(60)/ 2(80)/ 3(100)
        switch (seekbarNum) {
          case 0:
            return 0;

          case 1:
            return 60;

          case 2:
            return 80;
          case 3:
            return 100;
          default:
            return 60;

        }
      // Reverse of type 2. A speed not in the table reads as position 1.
      case 3:
        //----------------- LDWS Seekbac Setting ----------------//
        switch (seekbarNum) {
          case 0:
            return 0;

          case 60:
            return 1;


          case 80:
            return 2;
          case 100:
            return 3;
          default:
            return 1;

        }
      // An unknown position stores 10, which type 5 reads back as position 1.
      case 4:
        //----------------- FCWS Seekbac Setting ----------------//
        // 0 / 1(10)/ 2(30)/ 3(60)/ 4(90)
        switch (seekbarNum){
          case 0:
            return 0;

          case 1:
            return 10;

          case 2:
            return 30;


          case 3:
            return 60;

          case 4:
            return 90;
          default:
            return 10;
        }
      // Reverse of type 4: speeds 0, 10, 30, 60 and 90 give positions 0 to 4, and anything else
      // gives position 1.
      case 5:
        switch (seekbarNum){
          case 0:
            return 0;

          case 10:
            return 1;

          case 30:
            return 2;


          case 60:
            return 3;

          case 90:
            return 4;
          default:
            return 1;
        }
      // An unknown position stores 400, which type 7 reads back as position 2.
      case 6:
        //----------------- safedrive_assist_radius Seekbac Setting ----------------//
        // 0 / 1(300)/ 2(400)/ 3(500)
        switch (seekbarNum) {
          case 0:
            return 0;

          case 1:
            return 300;

          case 2:
            return 400;

          case 3:
            return 500;
          default:
            return 400;

        }
      // Reverse of type 6. An unknown radius reads as position 1.
      case 7:
        switch (seekbarNum) {
          case 0:
            return 0;

          case 300:
            return 1;


          case 400:
            return 2;


          case 500:
            return 3;
          default:
            return 1;

        }
      case 8:
        //----------------- cutoff voltage Seekbac Setting ----------------//
        switch (seekbarNum) {
          case 0:
            return 4;
          case 1:
            return 7;
          case 2:
            return 0;
          case 3:
            return 8;
          default:
            return 4;
        }
      case 9:
        switch (seekbarNum) {
          case 7:
            return 1;
          case 8:
            return 3;
          case 0:
            return 2;
          case 4:
            return 0;
          default:
            return 0;
        }
      // Type 10, LCD level position to stored value: 0 stores 3, 1 stores 2, 2 stores 1, 3 stores
      // 0, and anything else stores 3.
      case 10:
        switch (seekbarNum) {
          case 3:
            return 0;
          case 0:
            return 3;
          case 2:
            return 1;
          case 1:
            return 2;
          default:
            return 3;
        }
      // Type 11 reverses type 10. Stored 3 and any unknown value both give position 0, which type
      // 10 writes back as 3.
      case 11:
        switch (seekbarNum) {
          case 0:
            return 3;
          case 1:
            return 2;
          case 2:
            return 1;
          default:
            return 0;
        }
      case 12:
        switch (seekbarNum) {
          case 1:
            return 4;
          default:
            return 0;
        }
      case 13:
        switch (seekbarNum) {
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
            return 1;
          default:
            return 0;
        }
    }
    // A type with no table returns 0.
    return 0;
  }
}
