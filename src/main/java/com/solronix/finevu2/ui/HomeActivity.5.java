package com.solronix.finevu2.ui;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.solronix.finevu2.R;
import com.solronix.finevu2.fineServer.RequestData;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.PrefManager;
import com.solronix.finevu2.util.Util;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity {
	private static final String TAG;

	public static Context mContext;

	private ImageView mivScore, mivParkingImg, mivCurState, mivImpactBg;
	private ImageView mivStatusIcon;

	private ImageView mivImpact_fr, mivImpact_front, mivImpact_fl, mivImpact_right, mivImpact_left, mivImpact_rr, mivImpact_rear, mivImpact_rl;
	private TextView mtvCurState, mbtnCurVolt, mbtnSettingVolt, mtvImpactCount, mtvImpactCountUnit, mtvImpactPosition, mtvImpactPositionUnit;
	private TextView mtvConnectionState;
	private LinearLayout mlayoutDrivingScore, mlayoutECall, mlayoutStatus;

	private JSONArray mJsonArrData;

	private TextView accidentCount;

	protected PrefManager prefManager;

	/*
	 * Updates the status UI from the stored blackbox state (LTE models only).
	 */
	public void updateCurStateUi(boolean isBbxState) {
		// Preferences and views are touched only inside this Runnable, so callers on any thread
		// get the update on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Non-LTE models show the e-call panel instead of the driving score, and nothing
				// below runs for them.
				if (!prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)) {
					mlayoutECall.setVisibility(View.VISIBLE);
					mlayoutDrivingScore.setVisibility(View.GONE);
				} else {
					int state = prefManager.getInt("PREF_KEY_BBX_STATE", 0);
					String state_txt = "";
					Logger.d(TAG, "# [updateCurStateUi] 현재 상태 : " + state);

					// These two writes are defaults for every state. Driving resets parking mode
					// to 0, and the power-off and tow cases set power to false. Any other state
					// therefore counts as parking with power on.
					prefManager.setBoolean("PREF_KEY_POWER_ON_OFF", true);

					prefManager.setInt("PREF_KEY_PARKING_MODE", 1);

					String voltValue = prefManager.getString("PREF_KEY_BBX_VOLT", "0");
					mbtnCurVolt.setText(voltValue + "v");

					// The state image starts hidden. States 8 to 13 never show it again; they
					// change only the status panel or the text.
					mivCurState.setVisibility(View.GONE);
					switch (state) {
						case 0: // driving
							prefManager.setInt("PREF_KEY_PARKING_MODE", 0);
							prefManager.setString("PREF_KEY_PARK_CAM", "0");
							mivCurState.setVisibility(View.VISIBLE);
							mivCurState.setBackgroundResource(R.drawable.img_driving);
							mivParkingImg.setImageDrawable(null);
							mivParkingImg.setBackgroundResource(R.drawable.img_thumb_d);
							state_txt = getString(R.string.lte_state_driving);

							mtvImpactCount.setText(R.string.event_pos_none);
							mtvImpactCountUnit.setVisibility(View.GONE);
							mtvImpactPosition.setText(R.string.event_pos_none);
							mtvImpactPositionUnit.setVisibility(View.GONE);
							// The stored parking location and start time are wiped only when the
							// call comes from a blackbox state. Writing "-" here makes
							// updateAiParkingImpact skip its query until a new start time is
							// stored.
							if (isBbxState) {
								prefManager.setString("PREF_KEY_PARK_LAT", "0.000000");
								prefManager.setString("PREF_KEY_PARK_LON", "0.000000");
								prefManager.setString("PREF_KEY_PARK_CAM", "0");
								prefManager.setString("PREF_KEY_PARKING_IMG_NAME", "");
								prefManager.setString("PREF_KEY_PARK_START", "-");
							}

							mivImpactBg.setBackgroundResource(R.drawable.img_alarm_car_2);
							mivImpact_fl.setVisibility(View.GONE);
							mivImpact_front.setVisibility(View.GONE);
							mivImpact_fr.setVisibility(View.GONE);
							mivImpact_left.setVisibility(View.GONE);
							mivImpact_right.setVisibility(View.GONE);
							mivImpact_rl.setVisibility(View.GONE);
							mivImpact_rear.setVisibility(View.GONE);
							mivImpact_rr.setVisibility(View.GONE);
							mtvImpactCount.setTextColor(Color.parseColor("#909397"));
							mtvImpactCountUnit.setTextColor(Color.parseColor("#909397"));
							mtvImpactPosition.setTextColor(Color.parseColor("#909397"));
							mtvImpactPositionUnit.setTextColor(Color.parseColor("#909397"));

							// PREF_KEY_BBX_PREV_STATE is written only after the switch, so this
							// still reads the state from the previous call. The default -1 means
							// no state was stored yet.
							int prevState = prefManager.getInt("PREF_KEY_BBX_PREV_STATE", -1);
							Logger.d(TAG, "# [updateCurStateUi] 이전 상태 : " + prevState);
							// The car position is fetched only on a change into driving from a
							// known state, not on every refresh while driving.
							if (prevState >= 0 && prevState != state) {
								getCarPos();
							}
							break;
						case 1: // parking impact
							if (prefManager.isSupportAi2()) {
								mivCurState.setVisibility(View.VISIBLE);
								mivCurState.setBackgroundResource(R.drawable.img_parking);
							} else {
								mivCurState.setVisibility(View.VISIBLE);
								mivCurState.setBackgroundResource(R.drawable.img_alarm_car_1);
							}
							// The thumbnail placeholder is set only when no parking image is
							// available.
							Bitmap parkingmap = getParkingImg();
							if (parkingmap == null) {
								mivParkingImg.setImageDrawable(null);
								mivParkingImg.setBackgroundResource(R.drawable.img_thumb);
							}
							state_txt = getString(R.string.lte_state_parking_impact);
							break;
						case 2: // parking
							mivCurState.setVisibility(View.VISIBLE);
							mivCurState.setBackgroundResource(R.drawable.img_parking);
							Bitmap map = getParkingImg();
							if (map == null) {
								mivParkingImg.setImageDrawable(null);
								mivParkingImg.setBackgroundResource(R.drawable.img_thumb);
							}
							state_txt = getString(R.string.lte_state_parking);
							break;
						case 3: // low battery
							mivCurState.setVisibility(View.VISIBLE);
							mivCurState.setBackgroundResource(R.drawable.img_battery_low);
							state_txt = getString(R.string.lte_state_parking_low_batt);
							break;
						case 4:
						case 5:
						case 6: // power off
							mivCurState.setVisibility(View.VISIBLE);
							mivCurState.setBackgroundResource(R.drawable.img_power_off);
							prefManager.setBoolean("PREF_KEY_POWER_ON_OFF", false);
							state_txt = getString(R.string.lte_state_power_off);
							break;
						case 7: // tow
							mivCurState.setVisibility(View.VISIBLE);
							mivCurState.setBackgroundResource(R.drawable.img_tow);
							prefManager.setBoolean("PREF_KEY_POWER_ON_OFF", false);
							state_txt = getString(R.string.lte_state_tow);
							break;
						case 8: // cable error
							mlayoutStatus.setBackgroundResource(R.drawable.info_bg_g);
							mivStatusIcon.setBackgroundResource(R.drawable.info_img_fail);
							mtvConnectionState.setText(R.string.lte_state_cable_err);
							state_txt = "--";

							break;
						case 9:
						case 10: // checking
							mlayoutStatus.setBackgroundResource(R.drawable.info_bg_g);
							mivStatusIcon.setBackgroundResource(R.drawable.search_animation);
							mtvConnectionState.setText(R.string.lte_state_checking);
							state_txt = "--";
							break;
						case 11: // modem booting
							mlayoutStatus.setBackgroundResource(R.drawable.info_bg_g);
							mivStatusIcon.setBackgroundResource(R.drawable.search_animation);
							mtvConnectionState.setText(R.string.lte_state_modem_booting);
							state_txt = "--";
							break;
						case 12: // fleet disconnected
							mlayoutStatus.setBackgroundResource(R.drawable.info_bg_g);
							mivStatusIcon.setBackgroundResource(R.drawable.info_connect_1);
							mtvConnectionState.setText(getString(R.string.lte_state_fleet_disconnected));
							state_txt = "--";
							break;
						case 13: // low power mode
							state_txt = getString(R.string.lte_state_low_power_mode);
							break;
						// Unknown states also blank both voltage labels, overriding the value set
						// above.
						default:
							mbtnCurVolt.setText(" - v");
							mbtnSettingVolt.setText("- v");
							state_txt = "--";
							break;
					}
					mtvCurState.setText(state_txt);
					// This must stay after the switch so the driving case can compare against the
					// old value.
					prefManager.setInt("PREF_KEY_BBX_PREV_STATE", state);
				}
			}
		});
	}

	/**
	 * Failures are ignored, so the score image keeps whatever it showed before.
	 */
	private void getDriveScoreStat() {
		Logger.d(TAG, "# [getDriveScoreStat] 파인 서버에 운전 점수 요청");
		RequestData.getInstance().sendGetDriveScoreStat(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {

			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					if (response.body() == null) {
						Logger.e(TAG, "# [getDriveScoreStat] onResponse : empty body");
						return;
					}
					// The body is read once into a string because an OkHttp body can be consumed
					// only once.
					String result = response.body().string();
					JSONObject statObject = new JSONObject(result);
					double score = 0;
					String distance = "0";
					int count = 0;
					if (statObject.has("score")) {
						score = statObject.getDouble("score");
						// The score is stored rounded as a string, so 87.6 is stored as "88".
						prefManager.setString("PREFKEY_DRIVING_HABBIT_SCORE", String.valueOf(Math.round(score)));
					}
					if (statObject.has("distance")) {
						distance = statObject.getString("distance");
						prefManager.setString("PREFKEY_DRIVING_HABBIT_DISTANCE", distance);
					}
					if (statObject.has("count")) {
						count = statObject.getInt("count");
						prefManager.setString("PREFKEY_DRIVING_HABBIT_COUNT", String.valueOf(count));
					}
					Logger.d(TAG, "# [getDriveScoreStat] 운전 점수 수신 완료 - 점수 : " + score +", 거리 : " + distance + ", count : " + count);
					// The callback runs off the UI thread. The view is updated here from the
					// stored preference, so a response without "score" shows the previously stored
					// score.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							int score = -1;
							try {
								// A missing or non-numeric stored value leaves -1, which selects
								// img_score_000.
								score = Integer.parseInt(prefManager.getString("PREFKEY_DRIVING_HABBIT_SCORE", "-1"));
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}

							try {
								String score_img_name = "";

								if (score < 0) {
									score_img_name = "img_score_000";
								} else {
									// Zero-padded to three digits, so 88 maps to "img_score_088"
									// and 5 to "img_score_005".
									score_img_name = "img_score_" + String.format(Locale.getDefault(), "%03d", score);
									Logger.d(TAG, "# [getDriveScoreStat] Score : " + score);
									Logger.d(TAG, "# [getDriveScoreStat] Score resource name : " + score_img_name);
								}
								int img_code = Util.getResourceId(mContext, score_img_name, "drawable", getPackageName());
								mivScore.setBackgroundResource(img_code);
							} catch (Exception e) {
								e.printStackTrace();
								mivScore.setBackgroundResource(R.drawable.img_score_000);
							}

						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	private void updateAiParkingImpact(final int ver) {

		// Impacts are queried only while the blackbox is not in state 0 (driving).
		if (prefManager.getInt("PREF_KEY_BBX_STATE", 0) == 0) {
			Logger.e(TAG, "# [getAiImpact] Driving");

			return;
		}

		String strLastParkingTime = prefManager.getString("PREF_KEY_PARK_START", "-");
		if (strLastParkingTime.equals("-")) {
			Logger.e(TAG, "# [getAiImpact] Parking start time is -");

			return;
		}

		Logger.d(TAG, "# [getAiImpact] lastParkingTime : " + strLastParkingTime);

		Date date;
		long lastParkingTime, nowtime;

		// This pattern must match the text stored in PREF_KEY_PARK_START, for example "2020-01-02
		// 13:45:00".
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);

		try {
			date = dateFormat.parse(strLastParkingTime);
			if (date == null) {
				// The " - 1", " - 2" and " - 3" suffixes tell apart which step failed, since they
				// share one message.
				Toast.makeText(mContext, getString(R.string.lte_state_loading_fail) + " - 1", Toast.LENGTH_SHORT).show();
				return;
			}
			lastParkingTime = date.getTime();
			nowtime = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		Logger.d(TAG, "# getHistory : " + lastParkingTime + " ~ " + nowtime);
		if (lastParkingTime == 0L || nowtime == 0L) {
			Toast.makeText(mContext, getString(R.string.lte_state_loading_fail) +  " - 2", Toast.LENGTH_SHORT).show();
			return;
		}

		new Thread() {
			@Override
			public void run() {
				// The query covers the parking start up to one millisecond before now.
				RequestData.getInstance().getEventHistory(lastParkingTime, nowtime - 1L, new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						if (mContext == null) {
							return;
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									Toast.makeText(mContext, getString(R.string.lte_state_loading_fail) + " - 3",  Toast.LENGTH_SHORT).show();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						if (response.body() == null) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(mContext, getString(R.string.lte_state_loading_fail), Toast.LENGTH_SHORT).show();
								}
							});
							return;
						}
						String rBody = response.body().string();
						// CR and LF are removed from the body before it is parsed as JSON.
						final String body = rBody.replaceAll("(?:\\n|\\r)", "");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									JSONObject bodyObject = new JSONObject(body);
									// A response without a "data" array throws here and is only
									// logged, so the impact views keep their current values.
									mJsonArrData = bodyObject.getJSONArray("data");
									Logger.d(TAG, "# Body:" + body);

									// 100: AI version 1, 200: AI version 2
									if (ver == 100) {
										parseAi1Value(mJsonArrData);
									} else if (ver == 200) {
										parseAi2Value(mJsonArrData);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				});
			}
		}.start();
	}

	/**
	 * The badge is shown only on LTE models with a positive count.
	 */
	private void updateBadge() {
		if (prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)) {
			int count = prefManager.getInt("PREF_KEY_BADGE_COUNT", 0);
			Logger.d(TAG,"# [updateBadge] count : " + count);
			if (count > 0) {
				accidentCount.setText(String.format(Locale.getDefault(), "%d", count));
				accidentCount.setVisibility(View.VISIBLE);
			} else {
				accidentCount.setVisibility(View.GONE);
			}
		} else {
			accidentCount.setVisibility(View.GONE);
		}
	}

	private void parseAi1Value(JSONArray jArrData) {
		try {
			// The impact views are reset to the neutral "none" look first, so a null or empty
			// array leaves no stale count.
			mivImpactBg.setBackgroundResource(R.drawable.img_alarm_car_2);
			mtvImpactPosition.setText(R.string.event_pos_none);
			mtvImpactCount.setText(R.string.event_pos_none);
			mtvImpactCountUnit.setVisibility(View.GONE);
			mtvImpactPositionUnit.setVisibility(View.GONE);
			mtvImpactCount.setTextColor(Color.parseColor("#909397"));
			mtvImpactCountUnit.setTextColor(Color.parseColor("#909397"));
			mtvImpactPosition.setTextColor(Color.parseColor("#909397"));
			mtvImpactPositionUnit.setTextColor(Color.parseColor("#909397"));

			if (jArrData == null || jArrData.length() == 0) {
				return;
			}

			Logger.d(TAG, "# Array length : " + jArrData.length());
			int count = 0;

			// count impact events (type 0x70) whose payload has wid 0
			for (int i = 0; i < jArrData.length(); i++) {
				if (jArrData.getJSONObject(i).has("ty")) {
					if (jArrData.getJSONObject(i).getInt("ty") == 0x70) {
						if (jArrData.getJSONObject(i).has("payload")) {
							JSONObject jObj = jArrData.getJSONObject(i).getJSONObject("payload");
							if (jObj.has("wid") && jObj.getInt("wid") == 0) {
								count++;
							}
						}
					}
				}
			}

			// With hits, the count turns red and is padded to two digits, for example 3 shows as
			// "03".
			if (count > 0) {
				mtvImpactCount.setTextColor(Color.parseColor("#ea2e4d"));
				mtvImpactCount.setText(String.format(Locale.getDefault(), "%02d", count));
				mtvImpactCountUnit.setTextColor(Color.parseColor("#ea2e4d"));
				mtvImpactCountUnit.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
