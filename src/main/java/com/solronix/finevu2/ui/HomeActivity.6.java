package com.solronix.finevu2.ui;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.solronix.finevu2.FinevuApp;
import com.solronix.finevu2.R;
import com.solronix.finevu2.bt.BluetoothService;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.PrefManager;
import com.solronix.finevu2.wifi.FineWifiManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home screen that shows the device connection status and a summary of parking impact events.
 */
public class HomeActivity extends AppCompatActivity {
    private static final String TAG;

    //Local Bluetooth
    public BluetoothService mBluetoothService = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private FineWifiManager mFineWifiManager;

    private LinearLayout mlayoutStatus;
    private ImageView mivStatusIcon, mivImpactBg, mivImpact_fl, mivImpact_front, mivImpact_fr, mivImpact_left,
            mivImpact_right, mivImpact_rl, mivImpact_rear, mivImpact_rr;
    private TextView mtvConnectionState, mtvImpactPosition, mtvImpactPositionUnit, mtvImpactCount, mtvImpactCountUnit, mtvCurState;

    private AnimationDrawable mConnectingAnimation;

    //Firebase Analystics
    private static FirebaseAnalytics mFirebaseAnalytics;

    protected PrefManager prefManager;
    /**
     * Static context used for the toast in init_Network.
     */
    public static Context mContext = null;
    /**
     * Written by updateConnectionState. It is static so it can be read without an instance.
     */
    public static boolean mbIsBtConnected = false;

    /**
     * Rebuilds the impact summary from a list of events. Every view is reset before the input is
     * checked, so a null or empty array leaves the neutral "none" display instead of the last
     * result.
     */
    private void parseAi2Value(JSONArray jsonArray) {
        try {
            ArrayList<Integer> arrayImpactStrength = new ArrayList<Integer>();
            ArrayList<Integer> arrayImpactLocation = new ArrayList<Integer>();
            ArrayList<Integer> arrayImpactInstallError = new ArrayList<Integer>();
            int impactStrength;
            int impactLocation;
            int impactInstallError;

            mivImpactBg.setBackgroundResource(R.drawable.img_alarm_car_2);

            mtvImpactPosition.setText(R.string.event_pos_none);
            mtvImpactCount.setText(R.string.event_pos_none);
            mtvImpactCountUnit.setVisibility(View.GONE);
            mtvImpactPositionUnit.setVisibility(View.GONE);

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

            if(jsonArray == null) {
                return;
            }

            if(jsonArray.length() == 0) {
                return;
            }

            Logger.d(TAG,"# Array length : " + jsonArray.length());
            int impactCount = 0;
            int ldws = 0, fcws = 0;
            for(int k=0; k<jsonArray.length(); k++) {
                // An entry counts only when it has "ty" equal to 112 and a payload with both
                // "ldws" and "fcws". Any other entry is skipped silently.
                if (jsonArray.getJSONObject(k).has("ty")) {
                    if (jsonArray.getJSONObject(k).getInt("ty") != 112) {
                        continue;
                    }

                    if (!jsonArray.getJSONObject(k).has("payload")) {
                        continue;
                    }

                    JSONObject payloadObj = jsonArray.getJSONObject(k).getJSONObject("payload");
                    if(!payloadObj.has("ldws") || !payloadObj.has("fcws")) {
                        continue;
                    }

                    ldws = payloadObj.getInt("ldws");
                    fcws = payloadObj.getInt("fcws");
                    Logger.d(TAG, "# ldws : " + ldws + ", fcws : " + fcws);

                    //# 충격량 0  :  정상,  이외는 발생
                    if (ldws > 0) {
                        impactCount++;
                        // Bits 16-23 of ldws give the strength, and bits 24-31 and 16-23 of fcws
                        // give the location and install error. For example, ldws 0x00020000 gives
                        // strength 2, and fcws 0x03150000 gives location 3 with install error 0x15
                        // = 21.
                        impactStrength = (ldws >> 16) & 0xFF;       // 충격량
                        impactLocation = (fcws >> 24) & 0xFF;       // 충격 위치 값
                        impactInstallError = (fcws >> 16) & 0xFF;   // 장착오류

                        arrayImpactStrength.add(impactStrength);
                        arrayImpactLocation.add(impactLocation);
                        arrayImpactInstallError.add(impactInstallError);

                        Logger.d(TAG,"# AI Impact : ImpactStrength = " + impactStrength + ", Position : " + impactLocation + ", Reliability = " + impactInstallError);

                        //# 장착 오류
                        if(impactInstallError <= 20) {
                            // Any strength other than 1 or 2, including 0 or values above 2, uses
                            // the third tier.
                            if (impactStrength == 1) {
                                mivImpactBg.setBackgroundResource(R.drawable.img_alarm_car_3_1);
                            } else if (impactStrength == 2) {
                                mivImpactBg.setBackgroundResource(R.drawable.img_alarm_car_3_2);
                            } else {
                                mivImpactBg.setBackgroundResource(R.drawable.img_alarm_car_3_3);
                            }
                        } else {
                            mivImpactBg.setBackgroundResource(R.drawable.img_alarm_car_2);
                            switch (impactLocation) {
                                case 1:      // 앞 왼쪽
                                    if(impactStrength == 1) {
                                        mivImpact_fl.setBackgroundResource(R.drawable.img_alarm_01_fl);
                                    } else if(impactStrength == 2) {
                                        mivImpact_fl.setBackgroundResource(R.drawable.img_alarm_02_fl);
                                    } else {
                                        mivImpact_fl.setBackgroundResource(R.drawable.img_alarm_03_fl);
                                    }
                                    mtvImpactPosition.setText(R.string.event_pos_front);
                                    mtvImpactPositionUnit.setVisibility(View.VISIBLE);
                                    mtvImpactPositionUnit.setText("(L)");
                                    mivImpact_fl.setVisibility(View.VISIBLE);
                                    break;

                                case 2:       // 앞
                                    if(impactStrength == 1) {
                                        mivImpact_front.setBackgroundResource(R.drawable.img_alarm_01_front);
                                    } else if(impactStrength == 2) {
                                        mivImpact_front.setBackgroundResource(R.drawable.img_alarm_02_front);
                                    } else {
                                        mivImpact_front.setBackgroundResource(R.drawable.img_alarm_03_front);
                                    }
                                    mtvImpactPosition.setText(R.string.event_pos_front);
                                    mtvImpactPositionUnit.setVisibility(View.GONE);
                                    mivImpact_front.setVisibility(View.VISIBLE);
                                    break;

                                case 3:      // 앞 오른쪽
                                    if(impactStrength == 1) {
                                        mivImpact_fr.setBackgroundResource(R.drawable.img_alarm_01_fr);
                                    } else if(impactStrength == 2) {
                                        mivImpact_fr.setBackgroundResource(R.drawable.img_alarm_02_fr);
                                    } else {
                                        mivImpact_fr.setBackgroundResource(R.drawable.img_alarm_03_fr);
                                    }
                                    mtvImpactPosition.setText(R.string.event_pos_front);
                                    mtvImpactPositionUnit.setVisibility(View.VISIBLE);
                                    mtvImpactPositionUnit.setText("(R)");
                                    mivImpact_fr.setVisibility(View.VISIBLE);
                                    break;

                                case 4:       // 우
                                    if(impactStrength == 1) {
                                        mivImpact_right.setBackgroundResource(R.drawable.img_alarm_01_right);
                                    } else if(impactStrength == 2) {
                                        mivImpact_right.setBackgroundResource(R.drawable.img_alarm_02_right);
                                    } else {
                                        mivImpact_right.setBackgroundResource(R.drawable.img_alarm_03_right);
                                    }
                                    mtvImpactPosition.setText(R.string.event_pos_right);
                                    mtvImpactPositionUnit.setVisibility(View.VISIBLE);
                                    mtvImpactPositionUnit.setText("(쪽)");
                                    mivImpact_right.setVisibility(View.VISIBLE);
                                    break;

                                case 5:      // 뒤 오른쪽
                                    if(impactStrength == 1) {
                                        mivImpact_rr.setBackgroundResource(R.drawable.img_alarm_01_rr);
                                    } else if(impactStrength == 2) {
                                        mivImpact_rr.setBackgroundResource(R.drawable.img_alarm_02_rr);
                                    } else {
                                        mivImpact_rr.setBackgroundResource(R.drawable.img_alarm_03_rr);
                                    }
                                    mtvImpactPosition.setText(R.string.event_pos_rear);
                                    mtvImpactPositionUnit.setVisibility(View.VISIBLE);
                                    mtvImpactPositionUnit.setText("(R)");
                                    mivImpact_rr.setVisibility(View.VISIBLE);
                                    break;

                                case 6:      // 뒤
                                    if(impactStrength == 1) {
                                        mivImpact_rear.setBackgroundResource(R.drawable.img_alarm_01_rear);
                                    } else if(impactStrength == 2) {
                                        mivImpact_rear.setBackgroundResource(R.drawable.img_alarm_02_rear);
                                    } else {
                                        mivImpact_rear.setBackgroundResource(R.drawable.img_alarm_03_rear);
                                    }
                                    mtvImpactPosition.setText(R.string.event_pos_rear);
                                    mivImpact_rear.setVisibility(View.VISIBLE);
                                    break;

                                case 7:      // 뒤 왼쪽
                                    if(impactStrength == 1) {
                                        mivImpact_rl.setBackgroundResource(R.drawable.img_alarm_01_rl);
                                    } else if(impactStrength == 2) {
                                        mivImpact_rl.setBackgroundResource(R.drawable.img_alarm_02_rl);
                                    } else {
                                        mivImpact_rl.setBackgroundResource(R.drawable.img_alarm_03_rl);
                                    }
                                    mtvImpactPosition.setText(R.string.event_pos_rear);
                                    mtvImpactPositionUnit.setVisibility(View.VISIBLE);
                                    mtvImpactPositionUnit.setText("(L)");
                                    mivImpact_rl.setVisibility(View.VISIBLE);
                                    break;

                                case 8:      // 좌
                                    if(impactStrength == 1) {
                                        mivImpact_left.setBackgroundResource(R.drawable.img_alarm_01_left);
                                    } else if(impactStrength == 2) {
                                        mivImpact_left.setBackgroundResource(R.drawable.img_alarm_02_left);
                                    } else {
                                        mivImpact_left.setBackgroundResource(R.drawable.img_alarm_03_left);
                                    }
                                    mtvImpactPosition.setText(R.string.event_pos_left);
                                    mtvImpactPositionUnit.setVisibility(View.VISIBLE);
                                    mtvImpactPositionUnit.setText("(쪽)");
                                    mivImpact_left.setVisibility(View.VISIBLE);
                                    break;

                                // A location outside 1-8 draws no arrow and leaves the position
                                // text as set by earlier entries or the reset.
                                default:
                                    break;
                            }
                        }

                        if(impactStrength == 1) {
                            mtvImpactCount.setTextColor(Color.parseColor("#f6d000"));
                            mtvImpactCountUnit.setTextColor(Color.parseColor("#f6d000"));
                            mtvImpactPosition.setTextColor(Color.parseColor("#f6d000"));
                            mtvImpactPositionUnit.setTextColor(Color.parseColor("#f6d000"));
                        } else if(impactStrength == 2) {
                            mtvImpactCount.setTextColor(Color.parseColor("#fd9715"));
                            mtvImpactCountUnit.setTextColor(Color.parseColor("#fd9715"));
                            mtvImpactPosition.setTextColor(Color.parseColor("#fd9715"));
                            mtvImpactPositionUnit.setTextColor(Color.parseColor("#fd9715"));
                        } else {
                            mtvImpactCount.setTextColor(Color.parseColor("#ea2e4d"));
                            mtvImpactCountUnit.setTextColor(Color.parseColor("#ea2e4d"));
                            mtvImpactPosition.setTextColor(Color.parseColor("#ea2e4d"));
                            mtvImpactPositionUnit.setTextColor(Color.parseColor("#ea2e4d"));
                        }

                        // The current-state text is set on the first impact, but this method never
                        // clears it.
                        if(impactCount >= 1) {
                            mtvCurState.setText(HomeActivity.this.getString(R.string.lte_state_parking_impact));
                        }

                        // The clamp writes back into impactCount, so once the counter reaches 99
                        // it stays there. The multi-impact pass below then reads only the first 99
                        // entries of the lists.
                        if(impactCount >= 100) impactCount = 99;    // 100개 이상이면 99개로 표시

                        // Two-digit zero padding, e.g. 5 shows as "05".
                        mtvImpactCount.setText(String.format(Locale.getDefault(), "%02d", impactCount));
                        mtvImpactCountUnit.setVisibility(View.VISIBLE);
                    } else {
                        Logger.e(TAG, "# 인지 이벤트 조회 결과 없음");
                    }
                }
            }

            int errorCount = 0;
            // With more than one impact, the display follows the strongest impact rather than the
            // last one. This overrides the colors and position that the loop set for the final
            // entry.
            if(impactCount > 1) {
                // 다중 충격 대응
                mivImpactBg.setBackgroundResource(R.drawable.img_alarm_car_2);
                mtvImpactPosition.setText("다중");

                int maxStrength = 0;
                for (int k = 0; k < impactCount; k++) {
                    // Using <= means a tie still updates maxStrength. With every strength 0,
                    // maxStrength stays 0 and falls through to the third color tier.
                    if (maxStrength <= arrayImpactStrength.get(k)) {
                        maxStrength = arrayImpactStrength.get(k);
                    }

                    if(arrayImpactInstallError.get(k) <= 20) {
                        errorCount++;
                    }
                }

                // The car is tinted and the position shown as "--" only when every impact has an
                // install error of 20 or less. A single entry above 20 keeps the plain background.
                if(errorCount == impactCount) {
                    mtvImpactPosition.setText("--");
                    if (maxStrength == 1) {
                        mivImpactBg.setBackgroundResource(R.drawable.img_alarm_car_3_1);
                    } else if (maxStrength == 2) {
                        mivImpactBg.setBackgroundResource(R.drawable.img_alarm_car_3_2);
                    } else {
                        mivImpactBg.setBackgroundResource(R.drawable.img_alarm_car_3_3);
                    }
                }

                if (maxStrength == 1) {
                    mtvImpactCount.setTextColor(Color.parseColor("#f6d000"));
                    mtvImpactCountUnit.setTextColor(Color.parseColor("#f6d000"));
                    mtvImpactPosition.setTextColor(Color.parseColor("#f6d000"));
                    mtvImpactPositionUnit.setTextColor(Color.parseColor("#f6d000"));
                } else if (maxStrength == 2) {
                    mtvImpactCount.setTextColor(Color.parseColor("#fd9715"));
                    mtvImpactCountUnit.setTextColor(Color.parseColor("#fd9715"));
                    mtvImpactPosition.setTextColor(Color.parseColor("#fd9715"));
                    mtvImpactPositionUnit.setTextColor(Color.parseColor("#fd9715"));
                } else {
                    mtvImpactCount.setTextColor(Color.parseColor("#ea2e4d"));
                    mtvImpactCountUnit.setTextColor(Color.parseColor("#ea2e4d"));
                    mtvImpactPosition.setTextColor(Color.parseColor("#ea2e4d"));
                    mtvImpactPositionUnit.setTextColor(Color.parseColor("#ea2e4d"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isGpsOn() {
        LocationManager locationManager;
        try {
            // Returns false rather than throwing when the service is missing or the query fails.
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if(null == locationManager) {
                return false;
            }
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static FirebaseAnalytics getmFirebaseAnalytics() {
        return mFirebaseAnalytics;
    }

    private void updateConnectionState() {
        if(null == mBluetoothService) {
            return;
        }

        int state = mBluetoothService.getState();
        // States 0 and 2 show the searching animation and state 3 the connected look. Any other
        // state leaves the display unchanged.
        if(state == 0 ||  state == 2) {
            // LTE models skip the searching display entirely, so the icon and text from the
            // previous state remain.
            if(!prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)) {
                mivStatusIcon.setBackgroundResource(R.drawable.search_animation);
                // The background must be set from the animation resource before it is read back
                // and cast to AnimationDrawable.
                mConnectingAnimation = (AnimationDrawable) mivStatusIcon.getBackground();
                mConnectingAnimation.start();
                mbIsBtConnected = false;
                mlayoutStatus.setBackgroundResource(R.drawable.info_bg_g);
                mtvConnectionState.setText(R.string.lte_rpc_connecting);
            }
        } else if(state == 3) {
            mbIsBtConnected = true;
            // The animation is stopped only if it was started by an earlier searching state.
            if(mConnectingAnimation.isRunning()) {
                mConnectingAnimation.stop();
            }

            Logger.e(TAG, "## --------------- 2");
            // The connected icon also reflects the app-wide modem flag, so it can differ while
            // Bluetooth stays connected.
            if(FinevuApp.mbModemConnected) {
                mivStatusIcon.setBackgroundResource(R.drawable.info_all_connect);
            }else{
                mivStatusIcon.setBackgroundResource(R.drawable.info_bt_connect);
            }
            mlayoutStatus.setBackgroundResource(R.drawable.info_bg_b);
            mtvConnectionState.setText(R.string.lte_rpc_connected);
        }
    }

    private void init_Network() {
        // Runs before any Bluetooth or Wi-Fi setup in this method.
        wifiOrgStateSave();

        //Check BT is support
        if(!prefManager.isLteOnlyModel())
        {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                Toast.makeText(mContext, R.string.noti_not_support_bt, Toast.LENGTH_SHORT).show();
                // finish() does not return from this method, so execution continues. The null
                // check below is what keeps the adapter from being used.
                finish();
            }

            if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                // BT ON
                mBluetoothAdapter.enable();
            }
        }

        // The Wi-Fi manager is created for every model, including LTE-only ones and a device whose
        // activity is finishing.
        mFineWifiManager = new FineWifiManager(this);
    }
}
