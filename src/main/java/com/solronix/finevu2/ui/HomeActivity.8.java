package com.solronix.finevu2.ui;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solronix.finevu2.FinevuApp;
import com.solronix.finevu2.R;
import com.solronix.finevu2.adapter.CallAdapter;
import com.solronix.finevu2.bt.BluetoothService;
import com.solronix.finevu2.bt.DeviceListActivity;
import com.solronix.finevu2.fineServer.RequestData;
import com.solronix.finevu2.util.FineVuDialogFragment;
import com.solronix.finevu2.util.FirebaseEventAPI;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.PrefManager;
import com.solronix.finevu2.util.Util;
import com.google.android.gms.maps.model.LatLng;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity{
    private static final String TAG;
    protected PrefManager prefManager;

    private View convertView;
    private ListView dialogList;
    private AlertDialog.Builder builder;
    private LayoutInflater inflater;
    private Button closeBtn;
    private TextView titleTV;
    private int callDialogMode = 0;

    private String lastParkLat;
    private String lastParkLon;
    private LatLng lastParkPosition;
    private String lastParkTime;
    private String parkCam;

    private ImageView mivParkingImg;
    private TextView parkingLocTV;

    private int mDday;
    public static Context mContext;
    private boolean mbHasLocation = false;

    /*블루투스 서비스*/
    public BluetoothService mBluetoothService = null;

    private BluetoothAdapter mBluetoothAdapter = null;

    /* 리모콘 하나로 통합 */
    private void openRemoconView(){
        Logger.d(TAG, "isBTConnected() : " + isBTConnected() + ", FinevuApp.mbModemConnected : "+ FinevuApp.mbModemConnected);
        // A positive mDday with a Bluetooth link always opens the regular remote, even on an LTE
        // model, so the LTE state checks below run only when this fails.
        if(mDday>0 && isBTConnected()) {
            FirebaseEventAPI.sendFirebaseLog("BTN_MAIN_REMOCON");
            RemoconDialog dialog = new RemoconDialog(this);
            dialog.show();
            // Window attributes are changed after show(). -1 is MATCH_PARENT, so the dialog fills
            // the screen in both directions.
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialog.getWindow().setLayout(-1, -1);
        } else {
            if(prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)){
                FirebaseEventAPI.sendFirebaseLog("BTN_MAIN_LTE_REMOCON");
                // The LTE remote still needs a direct link, either Bluetooth or the modem
                // connection. Without one the user only gets an info dialog.
                if(!isBTConnected() && !FinevuApp.mbModemConnected) {   //블루투스 또는 와이파이로 직접 연결이 안되어있으면
                    showInfoDialog(R.string.lte_connection_err);
                    return;
                } else {
                    // If the state key was never stored it reads as 0, which counts as a usable
                    // state and opens the LTE remote.
                    int bbxState = prefManager.getInt("PREF_KEY_BBX_STATE", 0);
                    //LTE리모콘 사용 가능한 상태
                    if(bbxState == 0 || bbxState == 1 || bbxState == 2 || bbxState == 3 || bbxState == 4 ||
                        bbxState == 5 || bbxState == 6 || bbxState == 7 || bbxState == 8) {
                        RemoconLteDialog dialog = new RemoconLteDialog(this);
                        dialog.show();
                        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                        dialog.getWindow().setLayout(-1, -1);
                    } else if(bbxState == 13) {
                        showConfirmDialog(R.string.dialog_remocon_warn_title, R.string.dialog_remocon_warn_sub, new FineVuDialogFragment.OnDialogButtonClick() {
                            @Override
                            public void firstBtnClick(String strTag) {
                                closeDialog();
                            }
                            @Override
                            public void secondBtnClick(String strTag) {
                            }
                        }, 3, R.string.btn_ok, 0, 0, "");
                    }else{
                        showToast(getString(R.string.lte_state_err));
                    }
                }
            } else {
                FirebaseEventAPI.sendFirebaseLog("BTN_MAIN_REMOCON");
                if(isBTConnected()) {
                    RemoconDialog dialog = new RemoconDialog(this);
                    dialog.show();
                    dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                    dialog.getWindow().setLayout(-1, -1);
                } else {
                    showInfoDialog(R.string.connect_alalrm_dialog);
                }
            }
        }
    }

    private void openEmergenView(){
        FirebaseEventAPI.sendFirebaseLog("BTN_MAIN_ECALL");
        emergencyCall();
    }

    /* 현재 국가 긴급전화번호 보여주기 */
    private void emergencyCall() {
        inflater = getLayoutInflater();
        convertView = inflater.inflate(R.layout.dialog_list_notice, null);
        builder = new AlertDialog.Builder(this);
        builder.setView(convertView);

        titleTV = convertView.findViewById(R.id.dialog_title_tv);
        closeBtn = convertView.findViewById(R.id.dialog_close_btn);
        dialogList = convertView.findViewById(R.id.dialog_list);

        titleTV.setText(getString(R.string.emergency_call));
        // Reset on every open so that, in region 8, the first tap always picks a category instead
        // of dialing.
        callDialogMode = 0;
        callAdapter = new CallAdapter();

        // Region defaults to 8 when unset. Only region 8 builds a two-level list from resources. A
        // value outside 0 to 12 leaves the list empty.
        switch(prefManager.getInt("PREF_KEY_SET_REGION", 8)){
            case 0:
                callAdapter.addItem("911");
                break;
            case 1:
                callAdapter.addItem("112");
                break;
            case 2:
                callAdapter.addItem("999");
                break;
            case 3:
                callAdapter.addItem("110");
                callAdapter.addItem("120");
                callAdapter.addItem("119");
                callAdapter.addItem("122");
                break;
            case 4:
                callAdapter.addItem("999");
                break;
            case 5:
                callAdapter.addItem("110");
                callAdapter.addItem("119");
                callAdapter.addItem("118");
                break;
            case 6:
                callAdapter.addItem("999");
                callAdapter.addItem("994");
                break;
            case 7:
                callAdapter.addItem("999");
                callAdapter.addItem("995");
                break;
            case 8: {
                String []pushList = getResources().getStringArray(R.array.callArray);
                for (int ii = 0; ii < pushList.length; ii++) {
                    android.util.Log.d("PushAlarmActivity", "Push Alarm List : " + pushList[ii]);
                    callAdapter.addItem(pushList[ii]);
                }
                break;
            }
            case 9:
                callAdapter.addItem("110");
                callAdapter.addItem("119");
                break;
            case 10:
                callAdapter.addItem("113");
                callAdapter.addItem("115");
                callAdapter.addItem("114");
                break;
            case 11:
                callAdapter.addItem("000");
                break;
            case 12:
                callAdapter.addItem("111");
                break;
            default:
                break;
        }

        dialogList.setAdapter(callAdapter);

        final AlertDialog dialog = builder.create();

        dialog.show();
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                String phoneNum = (String) parent.getAdapter().getItem(position);
                // Outside region 8 one tap dials. In region 8 the first tap replaces the list with
                // the chosen category's numbers and sets mode 1, and the second tap dials.
                if(prefManager.getInt("PREF_KEY_SET_REGION", 8) != 8){
                    call(phoneNum);
                } else {
                    if(callDialogMode == 0){
                        titleTV.setText(phoneNum);

                        String []pushList = new String[0];

                        // Tap index 0 maps to callArray_position1 and so on. A tap past index 3
                        // leaves pushList empty, so the list is cleared.
                        switch(position){
                            case 0:
                                pushList = getResources().getStringArray(R.array.callArray_position1);
                                break;
                            case 1:
                                pushList = getResources().getStringArray(R.array.callArray_position2);
                                break;
                            case 2:
                                pushList = getResources().getStringArray(R.array.callArray_position3);
                                break;
                            case 3:
                                pushList = getResources().getStringArray(R.array.callArray_position4);
                                new ArrayAdapter<String> (HomeActivity.this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.callArray_position4));
                                break;
                        }

                        // The same adapter object is reused. It is emptied and refilled rather
                        // than replaced.
                        callAdapter.removeAll();
                        for (int ii = 0; ii < pushList.length; ii++) {
                            android.util.Log.d("PushAlarmActivity", "Push Alarm List : " + pushList[ii]);
                            callAdapter.addItem(pushList[ii]);
                        }

                        dialogList.setAdapter(callAdapter);
                        callDialogMode = 1;
                    } else if(callDialogMode == 1){
                        call(phoneNum);
                    }
                }
            }
        });
    }

    private void call(String phoneNum){
        // Only the text between the first "(" and the first ")" is dialed. For example, "Police
        // (112)" becomes "112". Without both brackets the whole string is used.
        int start = phoneNum.indexOf("(");
        int end = phoneNum.indexOf(")");
        if(start != -1 && end != -1){
            phoneNum = phoneNum.substring(start+1, end);
        }
        Log.d("HomeActivity", "전화번호 !! : " + phoneNum);
        String cmd = "tel:" + phoneNum;
        // ACTION_DIAL only opens the dialer with the number filled in. The user still has to press
        // call.
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(cmd));
        startActivity(callIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.d(TAG, "[onActivityResult] resultCode : " + resultCode);
        switch (requestCode) {
            // -1 is RESULT_OK. Any other result closes the activity unless auto-login is on, in
            // which case online service is enabled anyway.
            case 1000:
                if(resultCode != -1 && !prefManager.getBoolean("PREF_KEY_AUTO_LOGIN", false))
                    this.finish();
                else
                    enableOnlineService();
                break;

            case 1001:
                // 2001 is a custom result code. All other results from request 1001 are ignored.
                if(resultCode == 2001) {
                    if(isBTConnected())
                        showMessageDialog(R.string.noti_ftp_disconnected_1);
                    else
                        showMessageDialog(R.string.noti_ftp_disconnected_2);
                }
                break;
            case 1002:
                // DeviceListActivity 로 부터의 활동 결과
                if (resultCode == -1) {
                    try {
                        this.connectBtDevice(data, true);
                    } catch(Exception e){
                        e.printStackTrace();
                        Util.sendLocalBroadcast(mContext, null, e.toString());
                    }
                }
                break;
            default:
                break;
        }

    }

    /* 블루투스 기기 연결 */
    private void connectBtDevice(Intent data, boolean secure) {
        // 디바이스 MAC 주소 얻기
        String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        // With no address extra, nothing is connected and nothing is reported.
        if(address == null)
            return;
        // BLuetoothDevice 객체 얻기
        try {
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            // 접속시도
            mBluetoothService.mBtMgr.connect(device, secure);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    protected void wifiOrgStateSave(){
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int wifiState = wifiManager.getWifiState();

        // A radio that is still turning on is recorded as on, so only disabling, disabled and
        // unknown states store false.
        if((wifiState == WifiManager.WIFI_STATE_ENABLING) || (wifiState == WifiManager.WIFI_STATE_ENABLED)){
            prefManager.setBoolean("wifi_org_state", true);
            Logger.d("wifiOrgStateSave", "Wifi original state : true");
        } else {
            prefManager.setBoolean("wifi_org_state", false);
            Logger.d("wifiOrgStateSave", "Wifi original state : false");
        }
    }

    private void getCarPos() {
        Logger.d(TAG, "# 차량의 현재 위치 조회");
        // The location request is started from a separate thread rather than the UI thread.
        Thread th = new Thread() {
            public void run() {
                RequestData.getInstance().getCurrentLocation(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.e(TAG, "get current location failed");
                    }

                    @Override
                    public void onResponse(okhttp3.Call call, Response response) throws IOException {
                        // A missing body is logged and the stored park position stays unchanged.
                        if (response.body() == null) {
                            Logger.e(TAG, "response body is null");
                            return;
                        }
                        String strBody = response.body().string();
                        try {
                            JSONArray jary = new JSONObject(strBody).getJSONArray("payload");

                            if(jary.length() > 0) {
                                // The last entry of payload is taken as the car's position. An
                                // empty payload changes nothing.
                                JSONObject jobj = jary.getJSONObject(jary.length() - 1);

                                if (jobj.has("lat") && jobj.has("lon")) {
                                    double latitude = jobj.getDouble("lat");
                                    double longitude = jobj.getDouble("lon");

                                    //서버로부터 GPS 정보 수신시 전역변수로 사용
                                    lastParkLat = Double.toString(latitude);
                                    lastParkLon = Double.toString(longitude);
                                    // The coordinates go through strings so the two string fields
                                    // and the LatLng hold the same values.
                                    lastParkPosition = new LatLng(Double.parseDouble(lastParkLat), Double.parseDouble(lastParkLon));

                                    Logger.d(TAG, "[getCurPos] " + latitude + ", " + longitude);

                                    // The address lookup runs only for LTE models whose stored
                                    // state is 0.
                                    if (prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)) {
                                        // 카카오 맵을 이용하여 위도, 경도 값으로 주소 획득
                                        if(prefManager.getInt("PREF_KEY_BBX_STATE", 0) == 0){
                                            getAddressKakao();
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };

        th.start();
    }

    /**
     * 마지막 주차 위치 데이터 불러오기
     */
    private void reloadParkingLocation(){
        // Without stored coordinates the placeholder text is shown. The stored image is still
        // loaded, and the current location is still requested either way.
        mbHasLocation = getlastParkingData();

        Logger.e(TAG, "# [reloadParkingLocation] mbHasLocation : " + mbHasLocation);
        if(mbHasLocation) {
            mivParkingImg.setImageDrawable(null);
            mivParkingImg.setBackgroundResource(R.drawable.img_thumb);
        } else {
            parkingLocTV.setText(R.string.carpos_none);
        }

        Bitmap bmpParkingImg = getParkingImg();
        getCurrentLocation();
        if(bmpParkingImg != null) {
            // Rounded with a 20 px corner radius in bitmap pixels, not dp.
            Bitmap roundBitmap = getRoundedCornerBitmap(bmpParkingImg, 20);
            mivParkingImg.setImageBitmap(roundBitmap);
        } else {
            // no image
            Logger.e(TAG, "# [reloadParkingLocation] bmpParkingImg is null");
        }
    }

    /**
     * Returns a new ARGB_8888 bitmap the same size as the input, so the cut corners can be
     * transparent. First an opaque rounded rectangle is drawn. Then SRC_IN keeps the source pixels
     * only where that rectangle has alpha. For a 100x60 image with pixels = 20, each corner is
     * clipped along a 20 px radius. The input bitmap is not changed.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;

        paint.setAntiAlias(true);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Loads the last parking position, start time and camera channel from preferences. Returns
     * true only when both coordinates were stored.
     */
    private boolean getlastParkingData(){
        //GPS 정보 불러오기
        lastParkLat = prefManager.getString("PREF_KEY_PARK_LAT", "0.000000");
        lastParkLon = prefManager.getString("PREF_KEY_PARK_LON", "0.000000");
        lastParkPosition = new LatLng(Double.parseDouble(lastParkLat), Double.parseDouble(lastParkLon));
        //주차모드 시작 시간 불러오기
        lastParkTime = prefManager.getString("PREF_KEY_PARK_START", "2018.4.5 13:30:25");
        //주차모드 시작 카메라 채널 불러오기
        parkCam = prefManager.getString("PREF_KEY_PARK_CAM", "0");
        Logger.e(TAG, "# [getlastParkingData] lastParkLon : " + lastParkLon + ", lastParkLat : " + lastParkLat);

        // If either coordinate still equals the default, the location counts as missing, and no
        // address lookup is made.
        if(lastParkLat.equals("0.000000") || lastParkLon.equals("0.000000")) {
            return false;
        } else {
            getAddressKakao();
            return true;
        }
    }

    private CallAdapter callAdapter;
}
