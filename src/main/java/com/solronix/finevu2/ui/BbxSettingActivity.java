/*
 * Shows an expandable settings menu for a device reached either over Bluetooth or, for LTE models,
 * over RPC requests, and keeps two shared SettingData objects: bbxSettingData for values read from
 * the device and userSettingData for the copy the menu edits. On create, a Bluetooth connection
 * issues Util.sendCmd with 4 and copies the device values into the user copy. Otherwise, when the
 * LTE preference is set, getSettingLTE fetches the values on a worker thread, fills bbxSettingData
 * and then copies it. Leaving the screen runs isDataModified, which opens an apply dialog when the
 * two objects differ; confirming it issues Util.sendCmd with 5 or calls setSettingLTE. Menu events
 * arrive as local broadcasts on "setting_broadcast" and device reads on the bt_read action; both
 * receivers are registered in onCreate and unregistered in onDestroy.
 */
package com.solronix.finevu2.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solronix.finevu2.FinevuApp;
import com.solronix.finevu2.R;
import com.solronix.finevu2.adapter.ParentLevelAdapter;
import com.solronix.finevu2.data.SettingData;
import com.solronix.finevu2.fineServer.RequestData;
import com.solronix.finevu2.util.FineVuDialogFragment;
import com.solronix.finevu2.util.FirebaseEventAPI;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.Util;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * <b>BbxSettingActivity</b>
 * <p>
 * Mobile menu setting activity class
 */


public class BbxSettingActivity extends BaseActivity {

    /**
     * Assigned both in onCreate and in reloadList, each time from the same layout id, so it always
     * refers to the list that currently holds the adapter.
     */
    private ExpandableListView mExpandableListView;
    /**
     * Tag passed to Logger for the response bodies and the RPC results logged below.
     */
    private static final String TAG = BbxSettingActivity.class.getSimpleName();

    // settings read from the device, and the copy edited by the user
    public static SettingData bbxSettingData = new SettingData();
    /**
     * Both objects are static, so their values outlive any single instance of this activity and
     * are reachable from other classes through BbxSettingActivity. isDataModified compares the two
     * objects field by field, so an edit counts as a change only once it is written into
     * userSettingData.
     */
    public static SettingData userSettingData = new SettingData();
    Handler runnableHandler = new Handler();

    private String mTagDialog = "dialog";

    /**
     * Sets up the top bar, starts loading the settings over whichever link is available, builds
     * the menu list for the stored model and registers both broadcast receivers. The receivers are
     * registered last, so broadcasts sent before setup finishes are not received.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bbxsetting);

        // Both top bar buttons run the same check. When nothing changed, the screen closes.
        // Otherwise isDataModified has already opened the apply dialog, and the activity stays
        // open until the user picks a button there.
        topBarLBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isDataModified()) {
                    finish();
                }
            }
        });

        topBarRBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isDataModified()) {
                    finish();
                }
            }
        });
        // Passing 0 to setBackgroundResource clears the button's background drawable, so the right
        // button shows only as orange text reading "apply".
        topBarRBtn.setBackgroundResource(0);
        topBarRBtn.setTextColor(Color.parseColor("#f37121"));
        topBarRBtn.setText(getString(R.string.apply));

        titleImg.setVisibility(View.GONE);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(getString(R.string.setting_main_row1));

        // The Bluetooth link takes priority. The LTE path is tried only when Bluetooth is not
        // connected and the LTE preference is true. When neither holds, no settings are loaded,
        // but the menu is still built.
        if (FinevuApp.mbBtConnected) {
            // settingUserData runs right after the command is sent and copies whatever
            // bbxSettingData holds at that moment. The two objects therefore match, and
            // isDataModified reports no change until the menu edits userSettingData.
            Util.sendCmd(getApplicationContext(), 4);
            settingUserData();
        } else {
            if (prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)) {
                getSettingLTE();
            }
        }

        // Holds the group titles handed to ParentLevelAdapter. Each array entry becomes one
        // expandable group.
        ArrayList<String> selectItem = new ArrayList<String>();

        final String[] menulist;
        menulist = getResources().getStringArray(R.array.bbx_setting_array);

        // The stored "model" preference is compared against each listed value. Any match selects
        // bbx_setting_array_gx2000new; otherwise bbx_setting_array is used. For example, an unset
        // model reads as "" through the default, matches none of the values, and gets the default
        // array. The same condition is repeated in reloadList, so a change here must be made in
        // both places.
        Collections.addAll(selectItem, prefManager.getString("model", "").equals("GX2000new")
                || prefManager.getString("model", "").equals("GX200")
                || prefManager.getString("model", "").equals("X500NEW")
                || prefManager.getString("model", "").equals("LX2000PRE")
                || prefManager.getString("model", "").equals("X3000")
                || prefManager.getString("model", "").equals("LX3000")
                || prefManager.getString("model", "").equals("X700")
                || prefManager.getString("model", "").equals("GX3000")
                || prefManager.getString("model", "").equals("X2020")
                || prefManager.getString("model", "").equals("X3000UP")
                || prefManager.getString("model", "").equals("GX3000PLA")
                || prefManager.getString("model", "").equals("LX3000Pro")
                || prefManager.getString("model", "").equals("LX5000")
                || prefManager.getString("model", "").equals("LX7000PWR")
                || prefManager.getString("model", "").equals("LXQ1000")
                || prefManager.getString("model", "").equals("X2200")
                || prefManager.getString("model", "").equals("LXQ300")
                || prefManager.getString("model", "").equals("X3000NEW")
                || prefManager.getString("model", "").equals("X900")
                || prefManager.getString("model", "").equals("X900PWR")
                || prefManager.getString("model", "").equals("LX5000PWR")
                ? getResources().getStringArray(R.array.bbx_setting_array_gx2000new) : menulist);

        // The view is looked up and assigned inside the condition. If the layout has no such view,
        // no adapter or listener is set and the screen shows no menu.
        if ((mExpandableListView = (ExpandableListView) findViewById(R.id.expandableListView_Parent)) != null) {
            final ParentLevelAdapter adapter = new ParentLevelAdapter(this, selectItem);
            mExpandableListView.setAdapter(adapter);

            mExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                // Kept inside the anonymous listener, so each new listener (onCreate and every
                // reloadList call) starts again at -1, which means no group has been expanded yet.
                int previousGroup = -1;
                @Override
                public void onGroupExpand(int groupPosition) {
                    // Keeps at most one group open. For example, expanding group 2 and then group
                    // 5 collapses 2 and records 5. Expanding 5 again after it was closed skips the
                    // collapse, because it matches the recorded group.
                    if (groupPosition != previousGroup) {
                        mExpandableListView.collapseGroup(previousGroup);
                    }
                    previousGroup = groupPosition;
                }
            });
        }
        // register local broadcast receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(settingFinishReceiver, new IntentFilter("setting_broadcast"));
        // This receiver listens for device read results; only command index 2 is acted on, in
        // btReadReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(btReadReceiver, new IntentFilter("com.solronix.finevu2.bt_read"));
    }

    /**
     * Back press follows the same rule as the top bar buttons: if edits exist, the apply dialog
     * appears instead of closing.
     */
    @Override
    public void onBackPressed() {
        if (!isDataModified()) {
            finish();
        }
    }

    /**
     * Each receiver is unregistered in its own try block, so an exception from the first call does
     * not keep the second receiver registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(settingFinishReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(btReadReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // shows the apply dialog and returns true when the user changed any setting
    private boolean isDataModified() {
        // Compares 24 settings with != and stops at the first difference. A true result has a side
        // effect: the apply dialog is opened before the method returns. Callers only call finish()
        // on false, so the dialog becomes the only way out while edits exist.
        if (bbxSettingData.getAuto_night_vision() != userSettingData.getAuto_night_vision()
                || bbxSettingData.getTake_photo_andgle() != userSettingData.getTake_photo_andgle()
                || bbxSettingData.getPicture_quality() != userSettingData.getPicture_quality()
                || bbxSettingData.getRear_connect_alarm() != userSettingData.getRear_connect_alarm()
                || bbxSettingData.getLdws_speed() != userSettingData.getLdws_speed()
                || bbxSettingData.getFcws_speed() != userSettingData.getFcws_speed()
                || bbxSettingData.getFvma() != userSettingData.getFvma()
                || bbxSettingData.getSafedrive_assist_radius() != userSettingData.getSafedrive_assist_radius()
                || bbxSettingData.getVehicle_type() != userSettingData.getVehicle_type()
                || bbxSettingData.getSpk_vol() != userSettingData.getSpk_vol()
                || bbxSettingData.getAdas_vol() != userSettingData.getAdas_vol()
                || bbxSettingData.getMemory() != userSettingData.getMemory()
                || bbxSettingData.getSens_normal() != userSettingData.getSens_normal()
                || bbxSettingData.getSens_parking() != userSettingData.getSens_parking()
                || bbxSettingData.getSens_motion() != userSettingData.getSens_motion()
                || bbxSettingData.getSens_motion_rear() != userSettingData.getSens_motion_rear()
                || bbxSettingData.getPark_rear_rec() != userSettingData.getPark_rear_rec()
                || bbxSettingData.getCutoff_voltage() != userSettingData.getCutoff_voltage()
                || bbxSettingData.getCutoff_time() != userSettingData.getCutoff_time()
                || bbxSettingData.getLcd_light() != userSettingData.getLcd_light()
                || bbxSettingData.getLcd_light_level() != userSettingData.getLcd_light_level()
                || bbxSettingData.getMenu_display() != userSettingData.getMenu_display()
                || bbxSettingData.getLed_security() != userSettingData.getLed_security()
                || bbxSettingData.getWinter_time() != userSettingData.getWinter_time()
        ) {
            // Returning true after opening the dialog stops the caller from finishing, so the
            // dialog stays on screen.
            onMenuSetting(false);
            return true;
        }
        return false;
    }

    /**
     * Only a false argument opens the apply dialog. With true, the method does nothing.
     */
    public void onMenuSetting(boolean isExit) {
            if (!isExit) {
                showDialog();
            }
    }

    // copies the device settings into the user's editable copy
    private void settingUserData() {
        // Copies the same 24 settings that isDataModified compares, so right after this call
        // isDataModified returns false. It runs after each device read and again after a
        // successful LTE apply.
        userSettingData.setAuto_night_vision(bbxSettingData.getAuto_night_vision());
        userSettingData.setTake_photo_andgle(bbxSettingData.getTake_photo_andgle());
        userSettingData.setPicture_quality(bbxSettingData.getPicture_quality());
        userSettingData.setRear_connect_alarm(bbxSettingData.getRear_connect_alarm());
        userSettingData.setLdws_speed(bbxSettingData.getLdws_speed());
        userSettingData.setFcws_speed(bbxSettingData.getFcws_speed());
        userSettingData.setFvma(bbxSettingData.getFvma());
        userSettingData.setSafedrive_assist_radius(bbxSettingData.getSafedrive_assist_radius());
        userSettingData.setVehicle_type(bbxSettingData.getVehicle_type());
        userSettingData.setSpk_vol(bbxSettingData.getSpk_vol());
        userSettingData.setAdas_vol(bbxSettingData.getAdas_vol());
        userSettingData.setMemory(bbxSettingData.getMemory());
        userSettingData.setSens_normal(bbxSettingData.getSens_normal());
        userSettingData.setSens_parking(bbxSettingData.getSens_parking());
        userSettingData.setSens_motion(bbxSettingData.getSens_motion());
        userSettingData.setSens_motion_rear(bbxSettingData.getSens_motion_rear());
        userSettingData.setPark_rear_rec(bbxSettingData.getPark_rear_rec());
        userSettingData.setCutoff_voltage(bbxSettingData.getCutoff_voltage());
        userSettingData.setCutoff_time(bbxSettingData.getCutoff_time());
        userSettingData.setWinter_time(bbxSettingData.getWinter_time());
        userSettingData.setLcd_light(bbxSettingData.getLcd_light());
        userSettingData.setLcd_light_level(bbxSettingData.getLcd_light_level());
        userSettingData.setMenu_display(bbxSettingData.getMenu_display());
        userSettingData.setLed_security(bbxSettingData.getLed_security());
    }

    /**
     * The first button closes the dialog and the screen without sending anything, which drops the
     * edits in userSettingData. The second button sends the edits over Bluetooth or LTE and leaves
     * the screen open.
     */
    public void showDialog() {
        showConfirmDialog(R.string.setting_apply_dialog, R.string.setting_apply_dialog2, new FineVuDialogFragment.OnDialogButtonClick() {
            @Override
            public void firstBtnClick(String tag) {
                closeDialog();
                finish();
            }

            @Override
            public void secondBtnClick(String tag) {
                try {
                    // The analytics event is sent before the apply command. If it throws, the
                    // catch block skips the send, but the dialog still closes through finally.
                    FirebaseEventAPI.sendFirebaseLog("BTN_SET_BBX_APPLY");
                    if (FinevuApp.mbBtConnected) {
                        // After this command the activity stays open. In the code here, it closes
                        // through the "setting_finish" broadcast handled by settingFinishReceiver.
                        Util.sendCmd(getApplicationContext(), 5);
                    } else {
                        if (prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)) {
                            // Runs asynchronously. It closes the screen only after the device
                            // returns result 2001.
                            setSettingLTE();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every path, so the dialog closes even when the send throws.
                    closeDialog();
                }
            }
        }, 4, R.string.btn_cancel, R.string.btn_ok, 0, "");
    }

    // LTE model: reads the settings from the device over RPC
    private void getSettingLTE() {
        // The progress dialog is shown on the UI thread before the worker thread starts. The
        // callbacks post all view and dialog work back through runOnUiThread, and every path ends
        // by dismissing this dialog or finishing the activity.
        showProgressDlg(getString(R.string.lte_state_loading));
        new Thread() {
            public void run() {
                // The Firebase Performance trace records a "success" metric: 0 on failure or an
                // empty body, and 1 when a body arrives. The trace is stopped in each branch
                // before any UI work is posted.
                final Trace traceSetting = FirebasePerformance.getInstance().newTrace("rpc_get_setting");
                traceSetting.start();

                RequestData.getInstance().sendRPC("bbxGetSetting", -1, 10, 10, 10, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // incrementMetric with 0 still creates the metric, so failed calls appear
                        // in the trace with a value of 0.
                        traceSetting.incrementMetric("success", 0);
                        traceSetting.stop();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissProgressDlg();
                                        showToast(getString(R.string.lte_state_loading_fail));
                                        // Without device values there is nothing to edit, so a
                                        // failed read closes the screen instead of showing
                                        // defaults.
                                        finish();
                                    }
                                });

                            }

                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        // A null body is handled like a network failure: the metric is recorded as
                        // 0, a failure toast is shown and the activity finishes.
                        if (response.body() == null) {
                            traceSetting.incrementMetric("success", 0);
                            traceSetting.stop();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showToast(getString(R.string.lte_state_loading_fail));
                                            finish();
                                        }
                                    });
                                }
                            });
                            return;
                        } else {
                            traceSetting.incrementMetric("success", 1);
                            traceSetting.stop();
                        }
                        // The body is read on the callback thread before posting to the UI.
                        // OkHttp's ResponseBody.string() consumes the stream, so it is read once
                        // and the resulting String is captured for the runnable.
                        final String body = response.body().string();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Parsing happens on the UI thread. Any missing or non-numeric
                                    // key makes getInt throw, and the catch block then shows the
                                    // failure toast and finishes.
                                    JSONObject jsonObjectResult = new JSONObject(body);
                                    int result = jsonObjectResult.getInt("result");
                                    // Only result 2001 fills bbxSettingData. Any other result code
                                    // shows the failure toast and closes the screen.
                                    if (result == 2001) {
                                        JSONObject jsonObject = jsonObjectResult.getJSONObject("addInfo");
                                        // Every key read in this block must be present and
                                        // numeric, whether its value is stored or only kept in a
                                        // local; otherwise getInt throws and the whole read fails.
                                        int fsharp = jsonObject.getInt("fsharp");
                                        int fntbr = jsonObject.getInt("fntbr");
                                        bbxSettingData.setAuto_night_vision(jsonObject.getInt("fnv"));
                                        int fmode = jsonObject.getInt("fmode");
                                        int fqual = jsonObject.getInt("fqual");
                                        int rqual = jsonObject.getInt("rqual");
                                        // fqual and rqual are stored only for the one model value
                                        // checked here. For other models, the static
                                        // bbxSettingData keeps whatever values it already held.
                                        if (prefManager.getString("model", "").equals("LX2000PRE")) {
                                            bbxSettingData.setFqual(fqual);
                                            bbxSettingData.setRqual(rqual);
                                        }
                                        int rntbr = jsonObject.getInt("rntbr");
                                        bbxSettingData.setPark_rear_rec(jsonObject.getInt("rprec"));
                                        bbxSettingData.setSens_normal(jsonObject.getInt("dcs"));
                                        bbxSettingData.setSens_parking(jsonObject.getInt("pcs"));
                                        bbxSettingData.setSens_motion(jsonObject.getInt("fms"));
                                        bbxSettingData.setSens_motion_rear(jsonObject.getInt("rms"));
                                        bbxSettingData.setSpk_vol(jsonObject.getInt("spk"));
                                        bbxSettingData.setAdas_vol(jsonObject.getInt("adasvol"));
                                        // The microphone value goes to a preference, not to
                                        // bbxSettingData, so it takes no part in isDataModified.
                                        // Any value above 0 is stored as true; for example, 2
                                        // becomes true and 0 becomes false.
                                        prefManager.setBoolean("PREF_KEY_MIC_ON_OFF", jsonObject.getInt("mic") > 0 ? true : false);
                                        // The "cutps" key is read only for this model. Other
                                        // models keep the previous static winter time, and the
                                        // response does not need to contain the key for them.
                                        if (prefManager.getString("model", "").equals("LX7000PWR")) {
                                            bbxSettingData.setWinter_time(jsonObject.getInt("cutps"));
                                        }
                                        int cutpl = jsonObject.getInt("cutpl");
                                        int parke = jsonObject.getInt("parke");
                                        bbxSettingData.setCutoff_voltage(jsonObject.getInt("cuv"));
                                        int cutm = jsonObject.getInt("cutm");
                                        bbxSettingData.setLcd_light(jsonObject.getInt("loff"));
                                        bbxSettingData.setLcd_light_level(jsonObject.getInt("lbr"));
                                        int boot = jsonObject.getInt("boot");
                                        bbxSettingData.setMenu_display(jsonObject.getInt("menu"));
                                        bbxSettingData.setLed_security(jsonObject.getInt("led"));
                                        int pet = jsonObject.getInt("pet");
                                        bbxSettingData.setCutoff_time(jsonObject.getInt("cutt"));
                                        bbxSettingData.setLdws_speed(jsonObject.getInt("ldws"));
                                        int ldsl = jsonObject.getInt("ldsl");
                                        int ldsr = jsonObject.getInt("ldsr");
                                        int ldwb = jsonObject.getInt("ldwb");
                                        bbxSettingData.setFcws_speed(jsonObject.getInt("fcws"));
                                        int fcwb = jsonObject.getInt("fcwb");
                                        bbxSettingData.setFvma(jsonObject.getInt("fvsa"));
                                        int fvs = jsonObject.getInt("fvs");
                                        int fvwb = jsonObject.getInt("fvwb");
                                        int tlds = jsonObject.getInt("tlds");
                                        bbxSettingData.setVehicle_type(jsonObject.getInt("mountcar"));
                                        bbxSettingData.setTake_photo_andgle(jsonObject.getInt("camrect"));
                                        bbxSettingData.setSafedrive_assist_radius(jsonObject.getInt("speedcamdist"));
                                        bbxSettingData.setMemory(jsonObject.getInt("memalloc"));

                                        // Copying after the fill keeps the user copy equal to the
                                        // device values, so the apply dialog does not appear until
                                        // the user edits something.
                                        settingUserData();
                                    } else {
                                        showToast(getString(R.string.lte_state_loading_fail));
                                        finish();
                                    }

                                    // Reached only when parsing succeeded, for both the 2001
                                    // branch and other result codes.
                                    Logger.d(TAG, "Body:" + body);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    showToast(getString(R.string.lte_state_loading_fail));
                                    finish();
                                } finally {

                                    // Runs for every parse outcome, including exceptions, so the
                                    // progress dialog never stays up after a response arrives.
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
     * Sends the whole userSettingData object through RequestData.setSetting on a worker thread. On
     * failure the screen stays open with the edits intact, so the user can apply again or leave.
     */
    private void setSettingLTE(){
        showProgressDlg(getString(R.string.lte_setting_applay));
        new Thread() {
            public void run() {
                // The progress dialog was shown on the UI thread before this call. Each callback
                // path below dismisses it.
                RequestData.getInstance().setSetting(userSettingData, getApplicationContext(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A network failure only dismisses the dialog and shows a toast. The
                        // activity stays open and userSettingData is left unchanged.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissProgressDlg();
                                        showToast(getString(R.string.lte_setting_applay_fail));
                                    }
                                });
                            }

                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        // A null body is handled the same way as a network failure.
                        if (response.body() == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissProgressDlg();
                                            showToast(getString(R.string.lte_setting_applay_fail));
                                        }
                                    });
                                }
                            });
                            return;
                        }
                        // Read once on the callback thread, because the body stream can be
                        // consumed only a single time.
                        final String body = response.body().string();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jsonObjectResult = new JSONObject(body);
                                    int result = jsonObjectResult.getInt("result");

                                    if(result == 2001){
                                        // On result 2001, settingUserData copies bbxSettingData
                                        // into userSettingData, so isDataModified returns false
                                        // before the screen closes.
                                        settingUserData();
                                        // The runnable passed here sets RESULT_OK and finishes, so
                                        // the calling screen can tell that an apply succeeded. The
                                        // 5000 value and the empty string are passed as they
                                        // stand.
                                        showTimedAlertDialog(R.string.bbx_restart, 5000, "", new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    setResult(RESULT_OK);
                                                    finish();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    } else {
                                        // Any other result code keeps the screen open with the
                                        // edits intact.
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
     * Rebuilds the menu with the same model rule as onCreate, then creates a new adapter and a new
     * expand listener, so any expanded group is dropped and previousGroup restarts at -1. It is
     * called when the "memory_changed" event arrives.
     */
    private void reloadList() {
        ArrayList<String> selectItem = new ArrayList<String>();
        final String[] menulist;
        menulist = getResources().getStringArray(R.array.bbx_setting_array);
        Collections.addAll(selectItem, prefManager.getString("model", "").equals("GX2000new")
                || prefManager.getString("model", "").equals("GX200")
                || prefManager.getString("model", "").equals("X500NEW")
                || prefManager.getString("model", "").equals("LX2000PRE")
                || prefManager.getString("model", "").equals("X3000")
                || prefManager.getString("model", "").equals("LX3000")
                || prefManager.getString("model", "").equals("X700")
                || prefManager.getString("model", "").equals("GX3000")
                || prefManager.getString("model", "").equals("X2020")
                || prefManager.getString("model", "").equals("X3000UP")
                || prefManager.getString("model", "").equals("GX3000PLA")
                || prefManager.getString("model", "").equals("LX3000Pro")
                || prefManager.getString("model", "").equals("LX5000")
                || prefManager.getString("model", "").equals("LX7000PWR")
                || prefManager.getString("model", "").equals("LXQ1000")
                || prefManager.getString("model", "").equals("X2200")
                || prefManager.getString("model", "").equals("LXQ300")
                || prefManager.getString("model", "").equals("X3000NEW")
                || prefManager.getString("model", "").equals("X900")
                || prefManager.getString("model", "").equals("X900PWR")
                || prefManager.getString("model", "").equals("LX5000PWR")
                ? getResources().getStringArray(R.array.bbx_setting_array_gx2000new) : menulist);

        if ((mExpandableListView = (ExpandableListView) findViewById(R.id.expandableListView_Parent)) != null) {
            final ParentLevelAdapter adapter = new ParentLevelAdapter(this, selectItem);
            mExpandableListView.setAdapter(adapter);

            mExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                int previousGroup = -1;

                @Override
                public void onGroupExpand(int groupPosition) {
                    if (groupPosition != previousGroup) {
                        mExpandableListView.collapseGroup(previousGroup);
                    }
                    previousGroup = groupPosition;
                }
            });
        }
    }

    // LTE model: sends a reset or format command to the device over RPC
    public void sendRPC(final String cmd) {
        // Shared by the reset and format events on the LTE path. The command name is the only
        // input; the numeric arguments to RequestData.sendRPC are the same as in getSettingLTE.
        showProgressDlg(getString(R.string.lte_setting_applay));
        new Thread() {
            public void run() {
                Callback callback = new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Failure and null-body replies close the progress dialog and show a toast.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDlg();
                            }
                        });
                        // The toast is posted in its own runnable, separately from the dialog
                        // dismissal above.
                        showToastOnUiThread(getString(R.string.try_again));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A null body follows the failure path: the progress dialog is dismissed
                        // and a retry toast is shown, but the screen stays open.
                        if (response.body() == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressDlg();
                                }
                            });
                            showToastOnUiThread(getString(R.string.try_again));
                            return;
                        }
                        // The body is read before posting, because ResponseBody.string() consumes
                        // the stream.
                        final String body = response.body().string();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jsonObjectResult = new JSONObject(body);
                                    int result = jsonObjectResult.getInt("result");

                                    // Only 2001 leads to the timed alert. Its runnable finishes
                                    // the screen for any command and sets RESULT_OK only for the
                                    // two names in the switch.
                                    if (result == 2001) {
                                        showTimedAlertDialog(R.string.bbx_restart, 5000, "", new Runnable() {
                                            @Override
                                            public void run() {
                                                try {

                                                    // This is a String switch. A command other than the
                                                    // two cases skips setResult but still reaches
                                                    // finish(). A null command would throw here, and the
                                                    // catch block would then skip finish().
                                                    switch (cmd) {
                                                        case "bbxFormat":
                                                            Logger.d(TAG, "RPC_FORMAT success");
                                                            setResult(RESULT_OK);
                                                            break;
                                                        case "bbxsettingReset":
                                                            Logger.d(TAG, "RPC_SETTING_RESET success");
                                                            setResult(RESULT_OK);
                                                            break;
                                                    }
                                                    finish();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    } else {
                                        // A non-2001 result is logged with its code, and the
                                        // screen closes after the retry toast is posted.
                                        Logger.e(TAG, "SendRPC fail : " + result);
                                        showToastOnUiThread(getString(R.string.try_again));
                                        finish();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // A parse error closes the screen without a toast.
                                    finish();
                                } finally {
                                    // Runs as soon as this runnable returns, right after
                                    // showTimedAlertDialog is called, not after the alert's
                                    // runnable has run.
                                    dismissProgressDlg();
                                }
                            }
                        });
                    }
                };

                RequestData.getInstance().sendRPC(cmd, -1, 10, 10, 10, callback);
            }
        }.start();
    }

    /**
     * Posts a short toast of R.string.try_again to the UI thread. This lets the OkHttp callbacks
     * call it directly, as the failure paths in sendRPC do.
     */
    private void showToastOnUiThread(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), getString(R.string.try_again), Toast.LENGTH_SHORT).show();
            }
        });
    }

    // handles the setting menu events (apply, reset, memory and LCD popups)
    private BroadcastReceiver settingFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Senders must put a non-null "string" extra, because equals is called on it. Each
            // known value selects one branch, and unknown values are ignored.
            String intentMsg = intent.getStringExtra("string");

            if(intentMsg.equals("setting_finish")) {

                // The runnable stops the Bluetooth manager held by HomeActivity's instance and
                // then finishes. Any exception from that lookup, including a missing instance, is
                // caught, so finish() is still reached.
                showTimedAlertDialog(R.string.bbx_restart, 5000, "", new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (HomeActivity.getInstance().mBluetoothService.mBtMgr != null) {

                                HomeActivity.getInstance().mBluetoothService.mBtMgr.stop();

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        finish();
                    }
                });

            } else if(intentMsg.equals("setting_reset")){
                // For a reset, the first button closes both the dialog and the screen. The second
                // sends command 6 over Bluetooth or "bbxsettingReset" over LTE.
                showConfirmDialog(R.string.bbx_reset, 0, new FineVuDialogFragment.OnDialogButtonClick() {
                    @Override
                    public void firstBtnClick(String tag) {
                        closeDialog();
                        finish();
                    }

                    @Override
                    public void secondBtnClick(String tag) {
                        // Logged before the reset is sent, outside the try block, so an exception
                        // from logging skips both the send and closeDialog.
                        FirebaseEventAPI.sendFirebaseLog("BTN_SET_BBX_RESET");
                        try {
                            if (FinevuApp.mbBtConnected) {
                                Util.sendCmd(getApplicationContext(), 6);
                            } else {
                                // LTE MODEL interworking
                                if (prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)) {
                                    sendRPC("bbxsettingReset");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Closes the dialog whether the send succeeded or threw. The LTE path
                            // keeps running on its own thread afterwards.
                            closeDialog();
                        }
                    }
                }, 1, R.string.btn_cancel, R.string.btn_ok, 0, "");
            } else if(intentMsg.equals("setting_apply")){
                // Handled like the top bar buttons: the screen closes only when userSettingData
                // matches bbxSettingData.
                if (!isDataModified()) {
                    finish();
                }
            } else if (intentMsg.equals("memory_setting")) {
                // Both buttons only close the dialog; nothing is sent to the device.
                showConfirmDialog(R.string.memory_setting, 0, new FineVuDialogFragment.OnDialogButtonClick() {
                    @Override
                    public void firstBtnClick(String tag) {
                        closeDialog();
                    }

                    @Override
                    public void secondBtnClick(String tag) {
                        closeDialog();
                    }
                }, 1, R.string.btn_cancel, R.string.btn_ok, 0, "");
            } else if (intentMsg.equals("memory_format")) {
                // Unlike the reset dialog, the first button here closes only the dialog and leaves
                // the screen open. The second sends command 7 over Bluetooth or "bbxFormat" over
                // LTE.
                showConfirmDialog(R.string.memory_reset, 0, new FineVuDialogFragment.OnDialogButtonClick() {
                    @Override
                    public void firstBtnClick(String tag) {
                        closeDialog();
                    }
                    @Override
                    public void secondBtnClick(String tag) {
                        try {
                            if (FinevuApp.mbBtConnected) {
                                Util.sendCmd(getApplicationContext(), 7);
                            } else {
                                // LTE MODEL interworking
                                if (prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)) {
                                    sendRPC("bbxFormat");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            closeDialog();
                        }
                    }
                }, 1, R.string.btn_cancel, R.string.btn_ok, 0, "");
            } else if (intentMsg.equals("memory_changed")) {
                // Rebuilds the menu groups so the list reflects the new state.
                reloadList();
            } else if (intentMsg.equals("show_lcd_popup_1")) {
                // The button order is the reverse of the other dialogs: the first button is OK and
                // closes the dialog, while the second button's handler does nothing.
                showConfirmDialog(R.string.dialog_lcd_setting_1, 0, new FineVuDialogFragment.OnDialogButtonClick() {
                    @Override
                    public void firstBtnClick(String tag) {
                        closeDialog();
                    }

                    @Override
                    public void secondBtnClick(String tag) {

                    }
                }, 0, R.string.btn_ok, R.string.btn_cancel, 0, "");
            } else if (intentMsg.equals("show_lcd_popup_2")) {
                // Built the same way as the first LCD popup, using the second message resource.
                showConfirmDialog(R.string.dialog_lcd_setting_2, 0, new FineVuDialogFragment.OnDialogButtonClick() {
                    @Override
                    public void firstBtnClick(String tag) {
                        closeDialog();
                    }

                    @Override
                    public void secondBtnClick(String tag) {

                    }
                }, 0, R.string.btn_ok, R.string.btn_cancel, 0, "");
            }



        }
    };

    // closes the settings when the device reports command 2 over bluetooth
    private BroadcastReceiver btReadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "cmd" extra reads as 0, which no case matches, so it is ignored like every
            // value other than 2.
            int cmdIdx = intent.getIntExtra("cmd", 0);

            switch (cmdIdx) {
                case 2:
                    // The toast uses the activity as its context and is shown before finish(). The
                    // activity closes whether or not any settings were edited.
                    Toast.makeText(BbxSettingActivity.this, R.string.connect_alalrm_dialog, Toast.LENGTH_SHORT).show();
                    finish();
                    break;
            }
        }
    };
}
