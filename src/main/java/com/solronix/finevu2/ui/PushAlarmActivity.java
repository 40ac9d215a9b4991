/*
 * Shows the push-alarm settings screen and, for LTE models, keeps those settings in step with a
 * server. A list shows either the main alarm rows or a detail option list. The detail list is
 * chosen by "viewcode" messages posted to the static handler, and leaving a detail list posts
 * VIEW_INIT to return to the main rows. For LTE models the first list build fetches the server's
 * alarm flags into preferences and into two PushSettingData snapshots. On exit, preferences are
 * compared with the fetched snapshot and a flag array is sent only when something differs. Network
 * work runs off the UI thread, and results are handled through runOnUiThread.
 */
package com.solronix.finevu2.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.solronix.finevu2.R;
import com.solronix.finevu2.adapter.PushAlarmAdapter;
import com.solronix.finevu2.adapter.SettingDetailAdapter;
import com.solronix.finevu2.data.PushSettingData;
import com.solronix.finevu2.fineServer.RequestData;
import com.solronix.finevu2.util.FineVuDialogFragment;
import com.solronix.finevu2.util.Logger;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushAlarmActivity extends BaseActivity {

    private final static String TAG = PushAlarmActivity.class.getSimpleName();

    private ListView pushAlarmLV;
    private PushAlarmAdapter pushAdapter;

    /**
     * Public and static, so code outside this activity can post "viewcode" messages to it; created
     * in onCreate and cleared in onDestroy.
     */
    public static Handler pushAlarmViewHandler;
    /**
     * Reused by sendBackView for each back-to-main message it posts.
     */
    private Message msg;
    private Bundle data;
    /**
     * Code of the screen shown now, set only by the handler; 0 (VIEW_INIT) until a message
     * arrives, so a fresh activity treats itself as on the main list.
     */
    private int viewNum;
    private SettingDetailAdapter settingDetailAdapter;

    /**
     * Values as fetched from the server, the baseline isSettingChanged compares against; written
     * only by saveOldValue.
     */
    private PushSettingData oldPushSettingData = new PushSettingData();
    /**
     * Values rebuilt from preferences by isSettingChanged; saveOldValue seeds it with the same
     * values as the baseline.
     */
    private PushSettingData newPushSettingData = new PushSettingData();
    /**
     * Flag array built by isSettingChanged and sent by fineServer_SetSetting; both send callbacks
     * replace it with an empty array so the next build starts from zero entries.
     */
    private JSONArray mjsonSettingValue = new JSONArray();
    /**
     * True only after a fetch answered with status "200"; it keeps initListView from fetching
     * again and allows the change check on exit.
     */
    private boolean mbGetSetting;

    public static final int VIEW_INIT = 0;
    public static final int VIEW_PARKING_TIME = 1;
    public static final int VIEW_ECALL = 2;
    public static final int VIEW_REFRESH = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pushalarm);

        topBarRBtn.setVisibility(View.INVISIBLE);
        titleImg.setVisibility(View.GONE);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(getString(R.string.setting_main_row2));
        // Only Korean and Japanese keep the layout's title size; every other language gets 14.
        if (!Locale.getDefault().getLanguage().equals("ko") && !Locale.getDefault().getLanguage().equals("ja"))
            titleText.setTextSize(14);
        // Left top-bar button and hardware back both go through exitPushSetting, so a detail list
        // returns to the main list instead of closing the screen.
        topBarLBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                exitPushSetting();
            }
        });


        initListView();
        // The no-argument Handler binds to the looper of the thread running onCreate, the main
        // thread, so changeViewItem always runs on the UI thread.
        pushAlarmViewHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle bdl = msg.getData();
                viewNum = bdl.getInt("viewcode");
                changeViewItem(viewNum);
            }
        };

        pushAlarmLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row tap only moves the highlighted option in the two detail lists; taps on the
                // main list rows are not handled here.
                if (viewNum == VIEW_PARKING_TIME || viewNum == VIEW_ECALL) {
                    settingDetailAdapter.setSelectedIndex(position);
                    settingDetailAdapter.notifyDataSetChanged();
                }
            }
        });
    }


    /**
     * Swaps the list's adapter to match a view code; an unknown code changes nothing. VIEW_REFRESH
     * only redraws the current main adapter and keeps its rows.
     */
    private void changeViewItem(int view) {
        Log.d(TAG, "View 다시 그리기");
        if (view == VIEW_INIT) {    /*-----  Init ----- */
            initListView();
        } else if (view == VIEW_PARKING_TIME) { /* ----- PARKING TIME  ------- */
            // The adapter gets the stored choice as its start selection (4 when unset) and the
            // preference key the list belongs to.
            int val = prefManager.getInt("PREF_KEY_SET_PUSH_PARKING_TIME", 4);
            settingDetailAdapter = new SettingDetailAdapter(val, "PREF_KEY_SET_PUSH_PARKING_TIME", this);
            pushAlarmLV.setAdapter(settingDetailAdapter);

            String[] settingOptionArray = getResources().getStringArray(R.array.parkingTimeArray);
            for (int i = 0; i < settingOptionArray.length; i++) {
                settingDetailAdapter.addItem(settingOptionArray[i]);
            }

            // The toast appears every time the parking-time list is opened.
            Toast.makeText(getApplicationContext(), R.string.toast_android_o, Toast.LENGTH_LONG).show();

        } else if (view == VIEW_ECALL) {  //e-call 지역 선택
            // An unset region reads as 8, so it takes this branch.
            if (prefManager.getInt("PREF_KEY_SET_REGION", 8) == 8) {  // 한국이면 e-call 만 나오게
                int val = prefManager.getInt("PREF_KEY_SET_PUSH_E_CALL", 4);
                settingDetailAdapter = new SettingDetailAdapter(val, "PREF_KEY_SET_PUSH_E_CALL", this);
                pushAlarmLV.setAdapter(settingDetailAdapter);

                String[] settingOptionArray = getResources().getStringArray(R.array.PushcallArray);
                for (int i = 0; i < settingOptionArray.length; i++) {
                    settingDetailAdapter.addItem(settingOptionArray[i]);
                }
            } else {  //영문모드인 경우
                // Outside region 8 the e-call screen becomes a region picker bound to
                // PREF_KEY_SET_REGION. Choosing 8 there makes the next e-call screen show the
                // e-call list.
                int val = prefManager.getInt("PREF_KEY_SET_REGION", 8);
                settingDetailAdapter = new SettingDetailAdapter(val, "PREF_KEY_SET_REGION", this);
                pushAlarmLV.setAdapter(settingDetailAdapter);

                String[] settingOptionArray = getResources().getStringArray(R.array.ecall_region);
                for (int i = 0; i < settingOptionArray.length; i++) {
                    settingDetailAdapter.addItem(settingOptionArray[i]);
                }
            }
        } else if (view == VIEW_REFRESH) {
            pushAdapter.notifyDataSetChanged();
        }

    }


    /**
     * 리스트 뷰 init
     */
    private void initListView() {
        String[] settingMainArray;

        // Looks up the list view and makes a new main adapter on every call, so returning from a
        // detail list rebuilds the rows from scratch.
        pushAlarmLV = (ListView) findViewById(R.id.push_alarm_list);
        pushAdapter = new PushAlarmAdapter(this);


        int regionVal = prefManager.getInt("PREF_KEY_SET_REGION", 8);
        if (regionVal == 8) {  // 한국-모델에 따라서
            // For LTE models no adapter is set here before the first successful fetch. The list
            // stays empty until the server fetch finishes and updateUI fills it; later it is
            // rebuilt from the local preferences without fetching again.
            if (prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)) {
                // Example: the first call after onCreate on an LTE model has mbGetSetting false
                // and fetches; after a 200 reply, a later VIEW_INIT rebuilds through updateUI with
                // no new request.
                if (mbGetSetting)
                    updateUI();
                else
                    fineServer_GetSetting();
            } else {
                settingMainArray = getResources().getStringArray(R.array.pushAlarmArray);
                for (int i = 0; i < settingMainArray.length; i++) {
                    pushAdapter.addItem(settingMainArray[i]);
                }
                pushAlarmLV.setAdapter(pushAdapter);
            }
        } else {
            settingMainArray = getResources().getStringArray(R.array.pushAlarmArrayEn);
            for (int i = 0; i < settingMainArray.length; i++) {
                pushAdapter.addItem(settingMainArray[i]);
            }
            pushAlarmLV.setAdapter(pushAdapter);
        }
    }

    /**
     * Posts VIEW_INIT instead of calling initListView directly; the rebuild runs on a later loop
     * pass, and viewNum is reset to 0 there.
     */
    private void sendBackView() {
        data = new Bundle();
        msg = pushAlarmViewHandler.obtainMessage();
        data.putInt("viewcode", VIEW_INIT);
        msg.setData(data);
        pushAlarmViewHandler.sendMessage(msg);
    }

    /**
     * Reads the server's alarm flags and copies them into both snapshots and preferences, then
     * builds the LTE list.
     */
    private void fineServer_GetSetting() {
        showProgressDlg("조회 중 입니다.");

        new Thread() {
            @Override
            public void run() {
                RequestData.getInstance().getPushSetting(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        dismissProgressDlg();
                        showToast("조회 실패");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The callback returns early when there is no body, and failure UI is
                        // shown via runOnUiThread.
                        if (response.body() == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressDlg();
                                    showToast("조회 실패 - empty response");
                                }
                            });
                            return;
                        }

                        // The body is read on the OkHttp callback thread; only parsing and UI work
                        // move to the main thread.
                        final String body = response.body().string();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    JSONObject state = new JSONObject(body);
                                    // The status is compared as the string "200"; any other value
                                    // shows a toast but still builds the list with the stored
                                    // preferences.
                                    if (state.getString("status").equals("200")) {
                                        mbGetSetting = true;
                                        JSONArray tempJson = state.getJSONArray("alarms");
                                        for (int i = 0; i < tempJson.length(); i++) {
                                            // Each entry becomes true only when it equals 1.
                                            // Example: alarms [1,0,...] sets the impact and
                                            // impact-image flags true and low battery false.
                                            saveOldValue(i, tempJson.getInt(i) == 1);
                                        }
                                    } else {
                                        showToast("조회 실패");
                                    }
                                    // updateUI also runs on a non-200 reply, so the LTE list
                                    // appears even though mbGetSetting stays false.
                                    updateUI();
                                    Logger.d(TAG, "Body:" + body);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    showToast("조회 실패");
                                } finally {
                                    dismissProgressDlg();
                                }
                            }
                        });
                    }
                });
            }
        }.start();

    }

    /**
     * Sends mjsonSettingValue and closes the screen only when the reply status is "200"; otherwise
     * it stays open with a failure toast.
     */
    private void fineServer_SetSetting() {
        showProgressDlg(getString(R.string.lte_setting_applay));

        new Thread() {
            @Override
            public void run() {
                RequestData.getInstance().setPushSetting(mjsonSettingValue, new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        mjsonSettingValue = new JSONArray();
                        dismissProgressDlg();
                        showToast(getString(R.string.lte_setting_applay_fail));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The array is emptied before the body check, so every outcome leaves it
                        // ready for a fresh build.
                        mjsonSettingValue = new JSONArray();
                        if (response.body() == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressDlg();
                                    showToast(getString(R.string.lte_setting_applay_fail));
                                }
                            });
                            return;
                        }

                        final String body = response.body().string();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    JSONObject state = new JSONObject(body);
                                    if (state.getString("status").equals("200")) {
                                        finish();
                                    } else {
                                        showToast(getString(R.string.lte_setting_applay_fail));
                                    }

                                    Logger.d(TAG, "Body:" + body);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    showToast(getString(R.string.lte_setting_applay_fail));
                                } finally {
                                    dismissProgressDlg();
                                }
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * Rebuilds newPushSettingData from preferences and returns true, after appending 15 flags to
     * mjsonSettingValue, only if a field differs from the fetched baseline.
     */
    private boolean isSettingChanged() {
        boolean isParkingImpact, isParkingLowBatt, isParkingTempOff, isParkingLowBattOff;
        boolean isParkingTimeOff, isPowerOff, isAccOff, isParkingImage;
        boolean isParkingImpactImg, isCam, isTow;

        isParkingImpact = prefManager.getBoolean("PREF_KEY_SET_PUST_PARKING_IMPACT", false);
        isParkingLowBatt = prefManager.getBoolean("PREF_KEY_SET_PUSH_LOW_BATT", false);
        isParkingTempOff = prefManager.getBoolean("PREF_KEY_SET_PUSH_HIGH_TEMP_OFF", false);
        isParkingLowBattOff = prefManager.getBoolean("PREF_KEY_SET_PUSH_LOW_BATT_OFF", false);
        // Parking-time-off and power-off both read PREF_KEY_SET_PUSH_POWER_OFF, which matches
        // saveOldValue setting both from one server index. The same pairing applies to
        // PREF_KEY_SET_PUSH_CAR_POS and to PREF_KEY_SET_PUST_PARKING_IMPACT.
        isParkingTimeOff = prefManager.getBoolean("PREF_KEY_SET_PUSH_POWER_OFF", false);
        isPowerOff = prefManager.getBoolean("PREF_KEY_SET_PUSH_POWER_OFF", false);
        isAccOff = prefManager.getBoolean("PREF_KEY_SET_PUSH_CAR_POS", false);
        isParkingImage = prefManager.getBoolean("PREF_KEY_SET_PUSH_CAR_POS", false);
        isParkingImpactImg = prefManager.getBoolean("PREF_KEY_SET_PUST_PARKING_IMPACT", false);
        isCam = prefManager.getBoolean("PREF_KEY_SET_PUSH_CAM", false);
        isTow = prefManager.getBoolean("PREF_KEY_SET_PUSH_TOW", false);

        newPushSettingData.setParking_impact(isParkingImpact);
        newPushSettingData.setParking_low_batt(isParkingLowBatt);
        newPushSettingData.setParking_temp_off(isParkingTempOff);
        newPushSettingData.setParking_low_batt_off(isParkingLowBattOff);
        newPushSettingData.setParking_time_off(isParkingTimeOff);
        newPushSettingData.setPower_off(isPowerOff);

        newPushSettingData.setAcc_off(isAccOff);
        newPushSettingData.setParking_image(isParkingImage);
        newPushSettingData.setParking_impact_img(isParkingImpactImg);
        newPushSettingData.setCam(isCam);
        newPushSettingData.setTow(isTow);

        // When every compared field matches, it returns false and leaves mjsonSettingValue
        // untouched.
        if (oldPushSettingData.isParking_impact() == newPushSettingData.isParking_impact()
                && oldPushSettingData.isParking_low_batt() == newPushSettingData.isParking_low_batt()
                && oldPushSettingData.isParking_temp_off() == newPushSettingData.isParking_temp_off()
                && oldPushSettingData.isParking_low_batt_off() == newPushSettingData.isParking_low_batt_off()
                && oldPushSettingData.isParking_time_off() == newPushSettingData.isParking_time_off()
                && oldPushSettingData.isPower_off() == newPushSettingData.isPower_off()
                && oldPushSettingData.isAcc_off() == newPushSettingData.isAcc_off()
                && oldPushSettingData.isParking_image() == newPushSettingData.isParking_image()
                && oldPushSettingData.isParking_impact_img() == newPushSettingData.isParking_impact_img()
                && oldPushSettingData.isCam() == newPushSettingData.isCam()
                && oldPushSettingData.isTow() == newPushSettingData.isTow())
            return false;

        // Array positions in order: 0 impact, 1–2 fixed 0, 3 temp off, 4 low battery off, 5
        // parking time off, 6 power off, 7 fixed 0, 8 acc off, 9 parking image, 10 impact image,
        // 11 fixed 1, 12 camera, 13 tow, 14 fixed 1.
        mjsonSettingValue.put(newPushSettingData.isParking_impact() ? 1 : 0);
        mjsonSettingValue.put(0);
        mjsonSettingValue.put(0);
        mjsonSettingValue.put(newPushSettingData.isParking_temp_off() ? 1 : 0);
        mjsonSettingValue.put(newPushSettingData.isParking_low_batt_off() ? 1 : 0);

        mjsonSettingValue.put(newPushSettingData.isParking_time_off() ? 1 : 0);
        mjsonSettingValue.put(newPushSettingData.isPower_off() ? 1 : 0);
        mjsonSettingValue.put(0);
        mjsonSettingValue.put(newPushSettingData.isAcc_off() ? 1 : 0);
        mjsonSettingValue.put(newPushSettingData.isParking_image() ? 1 : 0);

        mjsonSettingValue.put(newPushSettingData.isParking_impact_img() ? 1 : 0);
        mjsonSettingValue.put(1);
        mjsonSettingValue.put(newPushSettingData.isCam() ? 1 : 0);
        mjsonSettingValue.put(newPushSettingData.isTow() ? 1 : 0);
        mjsonSettingValue.put(1);

        return true;
    }

    /**
     * Maps one index of the server's alarms array onto the baseline, the working copy and the
     * matching preference. Indices without a case, such as 6, 9, 10 or anything above 13, are
     * ignored.
     */
    private void saveOldValue(int nSettingIdx, boolean isValue) {
        Logger.d(TAG, "saveOldValue idx : " + nSettingIdx + ", isSet : " + isValue);
        switch (nSettingIdx) {
            case 0: //충격
                oldPushSettingData.setParking_impact(isValue);
                newPushSettingData.setParking_impact(isValue);
                oldPushSettingData.setParking_impact_img(isValue);
                newPushSettingData.setParking_impact_img(isValue);

                prefManager.setBoolean("PREF_KEY_SET_PUST_PARKING_IMPACT", isValue);
                break;
            case 1: //배터리 알람
                oldPushSettingData.setParking_low_batt(isValue);
                newPushSettingData.setParking_low_batt(isValue);

                prefManager.setBoolean("PREF_KEY_SET_PUSH_LOW_BATT", isValue);
                break;
            case 2: //고온
                // Index 2 ignores the server value and stores false in both snapshots, without
                // writing a preference.
                oldPushSettingData.setParking_high_temp(false);
                newPushSettingData.setParking_high_temp(false);
                break;
            case 3: //고온 끄기
                oldPushSettingData.setParking_temp_off(isValue);
                newPushSettingData.setParking_temp_off(isValue);
                prefManager.setBoolean("PREF_KEY_SET_PUSH_HIGH_TEMP_OFF", isValue);
                break;
            case 4: //배터리 알람 끄기
                oldPushSettingData.setParking_low_batt_off(isValue);
                newPushSettingData.setParking_low_batt_off(isValue);

                prefManager.setBoolean("PREF_KEY_SET_PUSH_LOW_BATT_OFF", isValue);
                break;
            case 5: //전원 꺼짐
                oldPushSettingData.setParking_time_off(isValue);
                newPushSettingData.setParking_time_off(isValue);
                oldPushSettingData.setPower_off(isValue);
                newPushSettingData.setPower_off(isValue);

                prefManager.setBoolean("PREF_KEY_SET_PUSH_POWER_OFF", isValue);
                break;
            case 7: //e-call
                oldPushSettingData.setEcall(false);
                newPushSettingData.setEcall(false);
                break;
            case 8: //주박 위치
                oldPushSettingData.setAcc_off(isValue);
                newPushSettingData.setAcc_off(isValue);
                oldPushSettingData.setParking_image(isValue);
                newPushSettingData.setParking_image(isValue);
                prefManager.setBoolean("PREF_KEY_SET_PUSH_CAR_POS", isValue);
                break;
            case 11: //캡처 이미지
                // Index 11 always stores true in both snapshots, whatever the server sent.
                oldPushSettingData.setCapture_img(true);
                newPushSettingData.setCapture_img(true);
                break;
            case 12: //카메라
                oldPushSettingData.setCam(isValue);
                newPushSettingData.setCam(isValue);
                prefManager.setBoolean("PREF_KEY_SET_PUSH_CAM", isValue);
                break;
            case 13: //견인
                oldPushSettingData.setTow(isValue);
                newPushSettingData.setTow(isValue);
                prefManager.setBoolean("PREF_KEY_SET_PUSH_TOW", isValue);
                break;
        }
    }

    /**
     * Builds the LTE main list; LTE-only models get their own row set, other LTE models get the
     * shared LTE rows.
     */
    private void updateUI() {
        pushAlarmLV = (ListView) findViewById(R.id.push_alarm_list);
        pushAdapter = new PushAlarmAdapter(this);

        String[] settingMainArray;

        if (prefManager.isLteOnlyModel())
            settingMainArray = getResources().getStringArray(R.array.pushAlarmArrayLteOnly);
        else
            settingMainArray = getResources().getStringArray(R.array.pushAlarmArrayLte);
        for (int i = 0; i < settingMainArray.length; i++) {
            pushAdapter.addItem(settingMainArray[i]);
        }
        pushAlarmLV.setAdapter(pushAdapter);
    }

    private void exitPushSetting() {
        // From a detail list, the exit goes back to the main list and the screen stays open.
        if (viewNum == VIEW_PARKING_TIME || viewNum == VIEW_ECALL) {
            sendBackView();
        } else {
            // Only an LTE model with a successful fetch can send changes; a failed or skipped
            // fetch closes the screen directly. Example: the user turns tow on after a 200 fetch,
            // so isSettingChanged returns true and the screen closes only after the send returns
            // "200".
            if (prefManager.getBoolean("PREF_KEY_LTE_MODEL", false) && mbGetSetting)
                if (isSettingChanged())
                    fineServer_SetSetting();
                else
                    finish();
            else
                finish();
        }
    }

    /**
     * Asks before applying. The second button sends the current mjsonSettingValue on LTE models
     * and closes the dialog even if that throws; the first button discards and closes the screen.
     */
    public void showDialog() {
        showConfirmDialog(R.string.lte_setting_push, R.string.setting_apply_dialog, new FineVuDialogFragment.OnDialogButtonClick() {
            @Override
            public void secondBtnClick(String tag) {
                try {
                    if (prefManager.getBoolean("PREF_KEY_LTE_MODEL", false))
                        fineServer_SetSetting();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    closeDialog();
                }
            }

            @Override
            public void firstBtnClick(String tag) {
                closeDialog();
                finish();
            }
        }, 4, R.string.btn_cancel, R.string.btn_ok, 0, "");
    }

    public void onBackPressed() {
        Log.d(TAG, "Back btn 누름 , View 번호 : " + viewNum);
        exitPushSetting();
    }

    @Override
    protected void onDestroy() {
        if (pushAlarmViewHandler != null) {
            // Clears queued view-code messages so none reach changeViewItem after destruction, and
            // nulls the static reference.
            pushAlarmViewHandler.removeCallbacksAndMessages(null);
            pushAlarmViewHandler = null;
        }
        super.onDestroy();
    }

}
