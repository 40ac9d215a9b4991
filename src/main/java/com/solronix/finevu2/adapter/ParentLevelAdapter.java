/*
 * Builds a three-level settings tree for an expandable list and draws its top rows. The
 * constructor copies the header titles, reads the stored model through PrefManager, then fills two
 * maps. The first map holds each header's subgroup titles, picked by model, region, firmware
 * version and card size. The second holds each subgroup title's item list. Each header has one
 * child, a nested CustomExpListView whose SecondLevelAdapter gets that header's subgroups plus the
 * whole item map. Top rows show an arrow or an apply/reset label that sends a local broadcast when
 * tapped, and opening a memory subgroup sends a broadcast too.
 */
package com.solronix.finevu2.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solronix.finevu2.R;
import com.solronix.finevu2.ui.BbxSettingActivity;
import com.solronix.finevu2.util.PrefManager;
import com.solronix.finevu2.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Group views and child views both depend on the two maps, so both maps must be filled before the
 * list asks for any view; the constructor does this.
 */
public class ParentLevelAdapter extends BaseExpandableListAdapter {
	protected Context mContext;
	protected List<String> mListDataHeader; // header titles
	// Map에 자식 리스트 저장
	protected Map<String, List<String>> mListData_SecondLevel_Map;
	/**
	 * Keyed by subgroup title, not by header, so one subgroup title shared by two headers maps to
	 * a single item list. setSecondLevel overwrites such a key with whichever entry the HashMap
	 * visits last, and that order is unspecified.
	 */
	protected Map<String, List<String>> mListData_ThirdLevel_Map;

	/**
	 * The setup code and getGroupView read the "model" key here on each check. An unset model
	 * reads as the empty string, and that falls into every "other model" branch.
	 */
	private PrefManager prefManager;

	public ParentLevelAdapter(Context context, List<String> listDataHeader) {
		// The header list is copied, so later changes to the caller's list do not reach the
		// adapter. Group positions here must match the apply/reset positions checked in
		// getGroupView.
		this.mContext = context;
		// ArrayList 객채를 생성한다.
		this.mListDataHeader = new ArrayList<>();
		// ArrayList 객채에 모든 값들을 추가한다.
		this.mListDataHeader.addAll(listDataHeader);

		// This must be created before setChildLevel, because both level builders read the model,
		// region and firmware values from it.
		prefManager = new PrefManager(context);
		setChildLevel();
	}

	// A subclass with its own lists builds them here; the constructor calls it.
	public void setChildLevel() {
		// The order matters: setThirdLevel walks the map that setSecondLevel builds, so swapping
		// the two calls would dereference a null map.
		setSecondLevel();
		setThirdLevel();
	}

	/**
	 * There is one top group per copied header title.
	 */
	@Override
	public int getGroupCount() { //총몇개의 그룹인지 반환하는 함수
		return mListDataHeader.size();
	}

	/**
	 * The second-level list for a group is a single child view, so every group reports one child
	 * whatever its subgroup count.
	 */
	@Override
	public int getChildrenCount(int groupPosition) { // 각 그룹의 차일드는 2레벨 리스트뷰 하나
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mListDataHeader.get(groupPosition);
	}

	/**
	 * The returned value is the boxed position, not a data item. Nothing here reads child data
	 * through this method.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Ids are plain positions. That holds as long as the header list is not changed after
	 * construction.
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}

	// Child가 선택 가능 호출됨 !!
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	// 차일드 View를 생성하는 함수
	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
			final ViewGroup parent) {
		// Secondlevel의 Expandablelistview를 반환하는 함수
		final CustomExpListView secondLevelExpListView = new CustomExpListView(mContext);
		// The group title is the key into the second-level map, so the nested adapter gets exactly
		// the subgroups built for this header.
		String listString = (String) getGroup(groupPosition); // 현재 차일드뷰의 그룹문자값

		// 해당하는 차일드뷰의 문자값(1레벨 차일드뷰값 ei.졸음운전방지 ..)에 해당하는 모든 2레벨 차일드리스트 전달
		final SecondLevelAdapter secondLevelAdapter = new SecondLevelAdapter(mContext,
				mListData_SecondLevel_Map.get(listString), mListData_ThirdLevel_Map);
		// convertView is ignored, so each call builds a fresh nested list and adapter from the
		// maps.
		secondLevelExpListView.setAdapter(secondLevelAdapter); // 2레벨 엑스펜더블 어댑터 설정
		secondLevelExpListView.setGroupIndicator(null); //우측 화살표 표시 해제

		// previousGroup is shared across expansions of this one nested list. It records the last
		// expanded subgroup so that opening a different one collapses the old one.
		secondLevelExpListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			int previousGroup = -1;

			@Override
			public void onGroupExpand(int groupPosition) {
				//Expand 하려는 position이 열려있는 그룹이 아니면 열려있는 해당그룹을 접는다.
				if(groupPosition != previousGroup)
					secondLevelExpListView.collapseGroup(previousGroup);
				// The check compares the subgroup title with both memory-setting strings, because
				// the memory subgroup can carry either title.
				previousGroup = groupPosition;
				// 메모리 셋팅 그룹일 때만 브로드캐스트
				if (secondLevelAdapter.getGroup(groupPosition).equals(mContext.getResources().getString(R.string.bbx_memory_row1)) || secondLevelAdapter.getGroup(groupPosition).equals(mContext.getResources().getString(R.string.bbx_memory_row1_1))) {
					// Only the memory subgroup sends "memory_setting"; other subgroups expand
					// without notifying anyone.
					Util.sendLoaclBroadcast("setting_broadcast",mContext,"memory_setting");
				}
		}});
		return secondLevelExpListView;
	}

	/**
	 * A cached row's views are stored in the row's tag, so recycled convertViews skip
	 * findViewById.
	 */
	protected class ViewHolder {
		public TextView firstTitle;
		public ImageView firstImg;
		public TextView firstValue; // 적용/초기화
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// This is the same title used as the map key. Here it is only displayed.
		String listString = (String) getGroup(groupPosition); //그룹의 문자값 저장
		ViewHolder viewHolder; //뷰홀더방법
		if (convertView == null) { //컨버트뷰가 널값(즉 비어있다면)
			viewHolder = new ViewHolder();
			LayoutInflater infalInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); //레이아웃 부풀리기 서비스
			convertView = infalInflater.inflate(R.layout.drawer_list_group, parent, false); //레이아웃을 부풀린다.
			viewHolder.firstTitle = (TextView) convertView.findViewById(R.id.first_title); //그룹의 문자값을 담는 뷰
			viewHolder.firstImg = (ImageView) convertView.findViewById(R.id.first_arrow_img); // 그룹의 화살표모양 담고있는 이미지뷰
			viewHolder.firstValue = (TextView) convertView.findViewById(R.id.first_value); // 적용/초기화
			convertView.setTag(viewHolder);
		} else {
			// A recycled row must have been inflated by this method, or its tag would not be a
			// ViewHolder.
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.firstTitle.setText(listString); //그룹문자값 할당

		// The arrow drawable follows the expanded state on every bind, because recycled rows keep
		// the previous image.
		if (isExpanded) {
			viewHolder.firstImg.setImageResource(R.drawable.btn_close_cell);
		} else {
			viewHolder.firstImg.setImageResource(R.drawable.btn_open);
		}
		// The group position is logged on every bind, so this runs once per visible row per
		// redraw.
		Log.d("ParentLevelAdapter","groupPosition : "+groupPosition);

		// 적용 / 초기화 버튼 표시 위치는 모델에 따라 다름
		if (prefManager.getString("model", "").equals("GX2000new")
				|| prefManager.getString("model", "").equals("GX200") || prefManager.getString("model", "").equals("X500NEW")
				|| prefManager.getString("model", "").equals("LX2000PRE") || prefManager.getString("model", "").equals("X3000")
				|| prefManager.getString("model", "").equals("LX3000") || prefManager.getString("model", "").equals("X700")
				|| prefManager.getString("model", "").equals("GX3000") || prefManager.getString("model", "").equals("X2020")
				|| prefManager.getString("model", "").equals("X3000UP") || prefManager.getString("model", "").equals("GX3000PLA")
				|| prefManager.getString("model", "").equals("LX3000Pro") || prefManager.getString("model", "").equals("LX5000")
				|| prefManager.getString("model", "").equals("LX7000PWR") || prefManager.getString("model", "").equals("LXQ1000")
				|| prefManager.getString("model", "").equals("X2200") || prefManager.getString("model", "").equals("LXQ300")
				|| prefManager.getString("model", "").equals("X3000NEW") || prefManager.getString("model", "").equals("X900")
				|| prefManager.getString("model", "").equals("X900PWR") || prefManager.getString("model", "").equals("LX5000PWR")) {

			// For the models in the list above, the apply and reset rows sit at positions 4 and 5.
			// For every other model they sit at 5 and 6, as the else branch shows. A header list
			// for the listed models has one row less ahead of them.
			if (groupPosition == 4 || groupPosition == 5) {
				// A row shows either the arrow or the text label, never both. Both visibilities
				// are set in every branch, because recycled rows carry over the previous state.
				viewHolder.firstImg.setVisibility(View.GONE);
				viewHolder.firstValue.setVisibility(View.VISIBLE);
				if (groupPosition == 4) {
					viewHolder.firstValue.setText(mContext.getString(R.string.apply));
				} else if (groupPosition == 5) {
					viewHolder.firstValue.setText(mContext.getString(R.string.reset));
				}
			} else {
				viewHolder.firstImg.setVisibility(View.VISIBLE);
				viewHolder.firstValue.setVisibility(View.GONE);
			}
		} else {
			//Imgview 와 textview 둘중하나만 보이게
			if (groupPosition == 5 || groupPosition == 6) { //groupPosition 이 5 또는 6 일때 ImageView 숨기고 textView 보이게
				viewHolder.firstImg.setVisibility(View.GONE);
				viewHolder.firstValue.setVisibility(View.VISIBLE);
				if (groupPosition == 5) {
					viewHolder.firstValue.setText(mContext.getString(R.string.apply));
				} else if (groupPosition == 6) {
					viewHolder.firstValue.setText(mContext.getString(R.string.reset));
				}
			} else {
				viewHolder.firstImg.setVisibility(View.VISIBLE); //ImageViewer 보이게
				viewHolder.firstValue.setVisibility(View.GONE); //텍스트 뷰 사라지게
			}
		}

		// A new listener is attached on every bind. It picks the broadcast by comparing the
		// label's current text with the localized apply and reset strings, so it depends on the
		// text set above. Where the label is GONE it cannot be tapped.
		viewHolder.firstValue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("적용/초기화","클릭");
				if(viewHolder.firstValue.getText().equals(mContext.getString(R.string.apply))) {
					// Only "setting_apply" or "setting_reset" is sent. A label matching neither
					// string sends nothing.
					Util.sendLoaclBroadcast("setting_broadcast",mContext,"setting_apply");
				} else if(viewHolder.firstValue.getText().equals(mContext.getString(R.string.reset))) {
					Util.sendLoaclBroadcast("setting_broadcast",mContext,"setting_reset");
				}
			}
		});

		return convertView;
	}

	// 2Level 생성 함수
	private void setSecondLevel() {

		// The map is rebuilt from scratch, so calling this again drops earlier entries.
		mListData_SecondLevel_Map = new HashMap<String, List<String>>();

		// 카메라 셋팅, ADAS 설정, 주행기록 설정, 시스템 설정, 메모리 설정
		String[] mArray_SecondLevel = {};

		// Every branch below assigns mArray_SecondLevel, so no header inherits the previous
		// header's array.
		int listSize = mListDataHeader.size();

		for (int i = 0; i < listSize; i++) {
			String fineLevelTitle = mListDataHeader.get(i);
			// Headers are matched by their localized title strings, so a header whose text matches
			// none of the five titles gets an empty list.
			if (mContext.getResources().getString(R.string.bbxsetting_main_row1).equals(fineLevelTitle)) {
				if(prefManager.getString("model", "").equals("X2000")) {
					mArray_SecondLevel = mContext.getResources().getStringArray(R.array.camera_setting_group_array_x2000);
				} else {
					mArray_SecondLevel = mContext.getResources().getStringArray(R.array.camera_setting_group_array_gx2000);
				}
			}
			else if (mContext.getResources().getString(R.string.bbxsetting_main_row2).equals(fineLevelTitle)) {
			    // Region 8 is also the default when the key is unset, so an unset region takes the
			    // model-based branch. Any other region gets the single array used below.
			    if(prefManager.getInt("PREF_KEY_SET_REGION", 8) == 8) {
                    String model = prefManager.getString("model", "");
                    if (model.equals("LX3000Pro") || model.equals("LX5000PWR") || model.equals("X900PWR") ||
                            model.equals("X900") || model.equals("LX5000") || model.equals("LX7000PWR") ||
                            model.equals("LXQ1000") || model.equals("X2200") ||
                            model.equals("LXQ300") || model.equals("X3000NEW") || model.equals("X500NEW") ||
                            model.equals("LX2000PRE") || model.equals("X3000") || model.equals("LX3000") ||
                            model.equals("X700") || model.equals("GX3000") || model.equals("X2020") ||
                            model.equals("X3000UP") || model.equals("GX3000PLA")) {
                        mArray_SecondLevel = mContext.getResources().getStringArray(R.array.adas_setting_group_array_x500new);
                    } else {
                        mArray_SecondLevel = mContext.getResources().getStringArray(R.array.adas_setting_group_array);
                    }
                } else {
			        mArray_SecondLevel = mContext.getResources().getStringArray(R.array.adas_setting_group_array_en);
                }
			}
			else if (mContext.getResources().getString(R.string.bbxsetting_main_row3).equals(fineLevelTitle)) {
				if (prefManager.getString("model", "").equals("X500NEW") || prefManager.getString("model", "").equals("LX2000PRE")
						|| prefManager.getString("model", "").equals("X3000") || prefManager.getString("model", "").equals("LX3000")
						|| prefManager.getString("model", "").equals("X700") || prefManager.getString("model", "").equals("GX3000")
						|| prefManager.getString("model", "").equals("X2020") || prefManager.getString("model", "").equals("X3000UP")
						|| prefManager.getString("model", "").equals("GX3000PLA") || prefManager.getString("model", "").equals("LX3000Pro")
						|| prefManager.getString("model", "").equals("LX5000") || prefManager.getString("model", "").equals("LX7000PWR")
						|| prefManager.getString("model", "").equals("LXQ1000") || prefManager.getString("model", "").equals("X2200")
						|| prefManager.getString("model", "").equals("LXQ300") || prefManager.getString("model", "").equals("X3000NEW")
						|| prefManager.getString("model", "").equals("X900") || prefManager.getString("model", "").equals("X900PWR")
						|| prefManager.getString("model", "").equals("LX5000PWR") ) {
					mArray_SecondLevel = mContext.getResources().getStringArray(R.array.memory_setting_group_array_x500new);
				} else {
					mArray_SecondLevel = mContext.getResources().getStringArray(R.array.memory_setting_group_array);
				}
			} else if (mContext.getResources().getString(R.string.bbxsetting_main_row4).equals(fineLevelTitle)) {
				if(prefManager.getString("model",  "").equals("GX2000new") || prefManager.getString("model","").equals("GX200")) {
					// BbxSettingActivity.userSettingData is read from a static field, so it must
					// already be loaded when the adapter is built or this line fails.
					if (BbxSettingActivity.userSettingData.getMemory() >= 8) { /*주행기록에서 SD 카드 용량이 8GB이상이면 주차 녹화모드 제외함*/
						mArray_SecondLevel = mContext.getResources().getStringArray(R.array.rec_setting_group_array_gx2000_new_no_parking_mode);
					} else {
						mArray_SecondLevel = mContext.getResources().getStringArray(R.array.rec_setting_group_array_gx2000_new);

					}
				} else if (prefManager.getString("model", "").equals("X500NEW") || prefManager.getString("model", "").equals("LX2000PRE")
						|| prefManager.getString("model", "").equals("X3000") || prefManager.getString("model", "").equals("LX3000")
						|| prefManager.getString("model", "").equals("X700") || prefManager.getString("model", "").equals("GX3000")
						|| prefManager.getString("model", "").equals("X2020") || prefManager.getString("model", "").equals("X3000UP")
						|| prefManager.getString("model", "").equals("GX3000PLA") || prefManager.getString("model", "").equals("LX3000Pro")
						|| prefManager.getString("model", "").equals("LX5000") || prefManager.getString("model", "").equals("LX7000PWR")
						|| prefManager.getString("model", "").equals("LXQ1000") || prefManager.getString("model", "").equals("X2200")
						|| prefManager.getString("model", "").equals("LXQ300") || prefManager.getString("model", "").equals("X3000NEW")
						|| prefManager.getString("model", "").equals("X900") || prefManager.getString("model", "").equals("X900PWR")
						|| prefManager.getString("model", "").equals("LX5000PWR")) {
					// Among the listed models only LX7000PWR gets its own recording array; the
					// rest share the common one.
					if(prefManager.getString("model","").equals("LX7000PWR")) {
						mArray_SecondLevel = mContext.getResources().getStringArray(R.array.rec_setting_group_array_lx7000pwr);
					} else {
						mArray_SecondLevel = mContext.getResources().getStringArray(R.array.rec_setting_group_array);
					}
				} else {
					if (BbxSettingActivity.userSettingData.getMemory() >= 8) {
						mArray_SecondLevel = mContext.getResources().getStringArray(R.array.rec_setting_group_array_gx2000_no_parking_mode);

					} else {
						mArray_SecondLevel = mContext.getResources().getStringArray(R.array.rec_setting_group_array_gx2000);
					}
				}
			} else if (mContext.getResources().getString(R.string.bbxsetting_main_row5).equals(fineLevelTitle)) {
				try {
					String model = prefManager.getString("model", "");
					String ver = prefManager.getString("PREF_KEY_FW_VER", "0");
					// Dots are stripped before parsing. For example "1.00.004" becomes 100004,
					// which takes the default array for GX2000, while "1.00.003" becomes 100003
					// and takes the GX2000 array. A non-numeric version throws and lands in the
					// catch.
					int intVer = Integer.parseInt(ver.replace(".", ""));
					if (model.equals("GX2000")) {
						if (intVer >= 100004) {
							mArray_SecondLevel = mContext.getResources().getStringArray(R.array.system_setting_group_array_default);
						} else {
							mArray_SecondLevel = mContext.getResources().getStringArray(R.array.system_setting_group_array_gx2000);
						}
					} else {
						mArray_SecondLevel = mContext.getResources().getStringArray(R.array.system_setting_group_array_default);
					}
					// Region 5 overrides whatever the model and version picked, for every model.
					if (prefManager.getInt("PREF_KEY_SET_REGION", 8) == 5) {
						mArray_SecondLevel = mContext.getResources().getStringArray(R.array.system_setting_group_array_gx2000);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// On a parse failure the GX2000 array is used, the same array as for old
					// GX2000 firmware.
					mArray_SecondLevel = mContext.getResources().getStringArray(R.array.system_setting_group_array_gx2000);
				}

			}
			else {
				mArray_SecondLevel = new String[]{};
			}
			// Arrays.asList gives a fixed-size list backed by the resource array, so callers
			// cannot add or remove entries.
			List<String> strList = Arrays.asList(mArray_SecondLevel);
			// HashMap mListData_SecondLevel_Map의 key 값에 해당되는 List value 값으로 추가
			mListData_SecondLevel_Map.put(mListDataHeader.get(i), strList);
		}
	}

	// 함수 3Level 함수
	private void setThirdLevel() {

		// As with the second level, the map is rebuilt from scratch. Keys are subgroup titles
		// gathered across all headers.
		mListData_ThirdLevel_Map = new HashMap<>();

		// HashMap iteration order is unspecified. This only matters when two headers share a
		// subgroup title, since the later put replaces the earlier one.
		for (Iterator<Map.Entry<String, List<String>>> it = mListData_SecondLevel_Map.entrySet().iterator(); it.hasNext();) {

			Map.Entry<String, List<String>> entry = it.next();
			Object obj = entry.getValue();
			if (obj instanceof List<?>) {
				List<?> listDataString = new ArrayList<>();
				// The values are copied into a new list before indexing, so the loop reads a
				// snapshot of each header's subgroup titles.
				Collections.addAll((List<Object>)listDataString, ((List<?>) obj).toArray());

			    for (int i = 0; i < listDataString.size(); i++) {
					// Each subgroup title is matched against localized strings in turn. The first
					// match decides the item list, and the final else covers all the rest.
					String fineData = (String) listDataString.get(i);
					String[] mListData_ThirdLevel_Map_Array;
					if (mContext.getResources().getString(R.string.bbx_camera_row2).equals(fineData)) {
						mListData_ThirdLevel_Map_Array = mContext.getResources().getStringArray(R.array.camera_setting_item_array1);
					}
					else if (mContext.getResources().getString(R.string.bbx_camera_row3).equals(fineData)) {
						mListData_ThirdLevel_Map_Array = mContext.getResources().getStringArray(R.array.camera_setting_item_array2);
					}
					else if (mContext.getResources().getString(R.string.bbx_adas_row1).equals(fineData)) {
						mListData_ThirdLevel_Map_Array = mContext.getResources().getStringArray(R.array.adas_setting_item_array1);
					}
					else if (mContext.getResources().getString(R.string.bbx_adas_row2).equals(fineData)) {
						mListData_ThirdLevel_Map_Array = mContext.getResources().getStringArray(R.array.adas_setting_item_array2);
					}
					else if (mContext.getResources().getString(R.string.bbx_adas_row4).equals(fineData)) {
						mListData_ThirdLevel_Map_Array = mContext.getResources().getStringArray(R.array.adas_setting_item_array3);
					}
					else if (mContext.getResources().getString(R.string.bbx_adas_row5).equals(fineData)) {
						mListData_ThirdLevel_Map_Array = mContext.getResources().getStringArray(R.array.adas_setting_item_array4);
					}
					//메모리 셋팅
					else if (mContext.getResources().getString(R.string.bbx_memory_row1).equals(fineData) || mContext.getResources().getString(R.string.bbx_memory_row1_1).equals(fineData)) {
						if (prefManager.getString("model", "").equals("GX2000new") || prefManager.getString("model", "").equals("GX200")) {
							mListData_ThirdLevel_Map_Array = mContext.getResources().getStringArray(R.array.memory_setting_item_array1_gx2000new);
						} else if (prefManager.getString("model", "").equals("X500NEW") || prefManager.getString("model", "").equals("LX2000PRE")
								|| prefManager.getString("model", "").equals("X3000") || prefManager.getString("model", "").equals("LX3000")
								|| prefManager.getString("model", "").equals("X700") || prefManager.getString("model", "").equals("GX3000")
								|| prefManager.getString("model", "").equals("X2020") || prefManager.getString("model", "").equals("X3000UP")
								|| prefManager.getString("model", "").equals("GX3000PLA") || prefManager.getString("model", "").equals("LX3000Pro")
								|| prefManager.getString("model", "").equals("LX5000") || prefManager.getString("model", "").equals("LX7000PWR")
								|| prefManager.getString("model", "").equals("LXQ1000") || prefManager.getString("model", "").equals("X2200")
								|| prefManager.getString("model", "").equals("LXQ300") || prefManager.getString("model", "").equals("X3000NEW")
								|| prefManager.getString("model", "").equals("X900") || prefManager.getString("model", "").equals("X900PWR")
								|| prefManager.getString("model", "").equals("LX5000PWR") ) {
							mListData_ThirdLevel_Map_Array = mContext.getResources().getStringArray(R.array.memory_setting_item_array1_x500new);
						} else {
							mListData_ThirdLevel_Map_Array = mContext.getResources().getStringArray(R.array.memory_setting_item_array1);
						}
					}
					// 펌웨어 버전과 모델에 따라 항목이 다름
					else if (mContext.getResources().getString(R.string.bbx_rec_row8).equals(fineData)) {
						String ver = prefManager.getString("PREF_KEY_FW_VER", "0");
						int nVer = 0;
						try {
							// This uses the same dot-stripping as setSecondLevel, but a parse
							// failure leaves nVer at 0. Version-gated models then get the older
							// array instead of a fallback by exception.
							nVer = Integer.parseInt(ver.replace(".", ""));
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (prefManager.getString("model", "").equals("LX5000") ||
								prefManager.getString("model", "").equals("LXQ1000") ||
								prefManager.getString("model", "").equals("LX3000Pro")) {
							// For example, firmware "1.00.001" gives 100001, which is above
							// 100000, so these three models get the ehv items. Any version of
							// 100000 or less gets the plain list.
							if (nVer > 100000) {
								mListData_ThirdLevel_Map_Array = mContext.getResources().getStringArray(R.array.rec_setting_item_array3_ehv);
							} else {
								mListData_ThirdLevel_Map_Array = mContext.getResources().getStringArray(R.array.rec_setting_item_array3);
							}
						} else if (prefManager.getString("model", "").equals("X3000NEW")) {
							mListData_ThirdLevel_Map_Array = mContext.getResources().getStringArray(R.array.rec_setting_item_array3_ehv);
						} else if (prefManager.getString("model", "").equals("LX7000PWR")) {
							mListData_ThirdLevel_Map_Array = mContext.getResources().getStringArray(R.array.rec_setting_item_array3_ehv_lx7000);
                        } else if (prefManager.getString("model", "").equals("LX3000") ||
                                prefManager.getString("model", "").equals("X700")) {
                            // Here the threshold is 100002: "1.00.003" (100003) gets the ehv
                            // items, while "1.00.002" gets the plain list.
                            if (nVer > 100002) {
                                mListData_ThirdLevel_Map_Array = mContext.getResources().getStringArray(R.array.rec_setting_item_array3_ehv);
                            } else {
                                mListData_ThirdLevel_Map_Array = mContext.getResources().getStringArray(R.array.rec_setting_item_array3);
                            }
                        } else if (prefManager.getString("model", "").equals("X900") || prefManager.getString("model", "").equals("X900PWR") ||
                                prefManager.getString("model", "").equals("LX5000PWR") || prefManager.getString("model", "").equals("X2200") ||
                                prefManager.getString("model", "").equals("LXQ300")) {
                            // These models get the ehv items whatever their firmware version.
                            mListData_ThirdLevel_Map_Array = mContext.getResources().getStringArray(R.array.rec_setting_item_array3_ehv);
                        } else {
                            mListData_ThirdLevel_Map_Array = mContext.getResources().getStringArray(R.array.rec_setting_item_array3);
                        }
					}
					else if (mContext.getResources().getString(R.string.bbx_rec_row9).equals(fineData)) {
						if (prefManager.getString("model", "").equals("LX3000Pro")
								|| prefManager.getString("model", "").equals("LX5000")
								|| prefManager.getString("model", "").equals("LX7000PWR")
								|| prefManager.getString("model", "").equals("LXQ1000")
								|| prefManager.getString("model", "").equals("X2200")
								|| prefManager.getString("model", "").equals("LXQ300")
								|| prefManager.getString("model", "").equals("X3000NEW")
								|| prefManager.getString("model", "").equals("X900")
								|| prefManager.getString("model", "").equals("X900PWR")
								|| prefManager.getString("model", "").equals("LX5000PWR")) {
							mListData_ThirdLevel_Map_Array = mContext.getResources().getStringArray(R.array.rec_setting_item_array_lx3000pro);
						} else {
							mListData_ThirdLevel_Map_Array = mContext.getResources().getStringArray(R.array.rec_setting_item_array4);
						}
					}
					else if (mContext.getResources().getString(R.string.bbx_rec_row10).equals(fineData)) {
						mListData_ThirdLevel_Map_Array = mContext.getResources().getStringArray(R.array.rec_winter_setting_item_array);
					}
					else if (mContext.getResources().getString(R.string.bbx_system_row1).equals(fineData)) {
						mListData_ThirdLevel_Map_Array = mContext.getResources().getStringArray(R.array.system_setting_item_array1);
					}
					else if (mContext.getResources().getString(R.string.bbx_system_row2).equals(fineData)) {
						mListData_ThirdLevel_Map_Array = mContext.getResources().getStringArray(R.array.system_setting_item_array2);
					}
					else if (mContext.getResources().getString(R.string.bbx_system_row3).equals(fineData)) {
						mListData_ThirdLevel_Map_Array = mContext.getResources().getStringArray(R.array.system_setting_item_array3);
					}
					else if (mContext.getResources().getString(R.string.bbx_system_row4).equals(fineData)) {
						String model = prefManager.getString("model", "");
						// Only two models have their own item array; every other model, including
						// an unset one, gets the GX2000 array.
						if(model.equals("X2000")) {
							mListData_ThirdLevel_Map_Array = mContext.getResources().getStringArray(R.array.system_setting_item_array4_x2000);
						} else if(model.equals("LX7000PWR")) {
						    mListData_ThirdLevel_Map_Array = mContext.getResources().getStringArray(R.array.system_setting_item_array4_lx7000);
						} else {
							mListData_ThirdLevel_Map_Array = mContext.getResources().getStringArray(R.array.system_setting_item_array4_gx2000);
						}

					}
					// 해당 모델만 슬라이더 표시
					else if (mContext.getResources().getString(R.string.bbx_adas_row6).equals(fineData)) {
						// Only the listed models get slider items for this subgroup. The rest get
						// an empty item list.
						if (prefManager.getString("model", "").equals("X500NEW") || prefManager.getString("model", "").equals("LX2000PRE")
								|| prefManager.getString("model", "").equals("X3000") || prefManager.getString("model", "").equals("LX3000")
								|| prefManager.getString("model", "").equals("X700") || prefManager.getString("model", "").equals("GX3000")
								|| prefManager.getString("model", "").equals("X2020") || prefManager.getString("model", "").equals("X3000UP")
								|| prefManager.getString("model", "").equals("GX3000PLA") || prefManager.getString("model", "").equals("LX3000Pro")
								|| prefManager.getString("model", "").equals("LX5000") || prefManager.getString("model", "").equals("LX7000PWR")
								|| prefManager.getString("model", "").equals("LXQ1000") || prefManager.getString("model", "").equals("X2200")
								|| prefManager.getString("model", "").equals("LXQ300") || prefManager.getString("model", "").equals("X3000NEW")
								|| prefManager.getString("model", "").equals("X900") || prefManager.getString("model", "").equals("X900PWR")
								|| prefManager.getString("model", "").equals("LX5000PWR")) {
							mListData_ThirdLevel_Map_Array = mContext.getResources().getStringArray(R.array.setting_slider);
						} else {
							mListData_ThirdLevel_Map_Array = new String[]{};
						}
					} else {
						// Recording rows 3 to 6 also get slider items. Any other unmatched
						// subgroup title gets an empty item list, so every subgroup still has an
						// entry.
						if (mContext.getResources().getString(R.string.bbx_rec_row3).equals(fineData) || mContext.getResources().getString(R.string.bbx_rec_row4).equals(fineData)
								|| mContext.getResources().getString(R.string.bbx_rec_row5).equals(fineData) || mContext.getResources().getString(R.string.bbx_rec_row6).equals(fineData)) {
							mListData_ThirdLevel_Map_Array = mContext.getResources().getStringArray(R.array.setting_slider);
						} else {
							mListData_ThirdLevel_Map_Array = new String[]{};
						}
					}
					List<String> thrList = Arrays.asList(mListData_ThirdLevel_Map_Array);
					// The key is the subgroup title itself, which is how SecondLevelAdapter can
					// look up items from the whole map it receives.
					mListData_ThirdLevel_Map.put((String) listDataString.get(i),thrList);
				}
			} // if

		} // for
	}

}
