/*
 * Shows the installed and server versions of the dashcam firmware, the safe drive file and the
 * phone app, and lets the user start each update. onCreate builds the views with every update
 * button disabled, then checkUpdate fetches versions on a background thread, and updateUi fills
 * the texts and enables each button from static fields of UpdateManager. A firmware or safe drive
 * press must pass a Bluetooth check, a GPS check, a recording-stop warning, a parking-mode check
 * and a final confirmation before FileUpdateActivity is started for a result. onActivityResult
 * turns that result code into a saved version and a toast, or into an error dialog.
 */
package com.solronix.finevu2.ui;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solronix.finevu2.FinevuApp;
import com.solronix.finevu2.IntroActivity;
import com.solronix.finevu2.R;
import com.solronix.finevu2.util.FineVuDialogFragment;
import com.solronix.finevu2.util.FirebaseEventAPI;
import com.solronix.finevu2.util.UpdateManager;

public class UpdateVersionActivity extends BaseActivity {

    private final static String TAG = UpdateVersionActivity.class.getSimpleName();

    //업데이트 서버로 부터 받아온 결과값을 표시해주는 TextView
    private TextView tvModelName;
    /**
     * The "current" texts show UpdateManager's device-side values and the "recent" texts its
     * server values; both stay at their layout defaults until updateUi runs.
     */
    private TextView tvCurrentFirmwareVersion;
    private TextView tvCurrentSafedriveVersion;
    private TextView tvCurrentAppVersion;

    private TextView tvRecentFirmwareVersion;
    private TextView tvRecentSafedriveVersion;
    private TextView tvGoogleplayAppVersion;

    // 업데이트 버튼들
    private Button btnUpdateFirmware;
    private Button btnUpdateSafedrive;
    private Button btnUpdateApp;
    private Button btnModelChange;

    //업데이트 결과값을 저장 및 서버 접속등의 기능을 수행해주는 UpdateManager
    private UpdateManager mUpdateManager;
    /**
     * These two views are looked up only when the region is not 8, so otherwise they stay null.
     */
    private LinearLayout mllSafeDrive;
    private ImageView mivSafeDrive;
    private TextView mtvSafeDriveTitle;
    private TextView mtvSwUpdateTitle;

    /**
     * The request codes tell onActivityResult which download returned; firmware sends updateType 1
     * and safe drive sends updateType 2 to FileUpdateActivity.
     */
    private static final int SAFEDRIVE_REQUEST_COCE = 0x02;
    private static final int FIRMWARE_DOWN_REQUEST_CODE = 0x01;

    /**
     * Holds this activity so the anonymous click listeners can build intents with it.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        context = this;

        //버전 체크 서버로 접속해서 서버 버전 정보를 가져오는 UpdateManager
        mUpdateManager = new UpdateManager(this);

        // The top bar views come from BaseActivity; the right button and image title are hidden
        // and a text title is shown instead.
        topBarRBtn.setVisibility(View.INVISIBLE);
        titleImg.setVisibility(View.GONE);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(getString(R.string.setting_main_row4));

        // back 키 처리
        topBarLBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The saved model code is expanded into a display name for a few known codes, for example
        // "X900PWR" shows as "X900 POWER"; any other code, including the empty default, is shown
        // as stored.
        String nm = prefManager.getString("model", "");
        if (nm.equals("GX3000PLA")) {
            nm = "GX3000PLATINUM";
        } else if (nm.equals("X900PWR")) {
            nm = "X900 POWER";
        } else if (nm.equals("LX5000PWR")) {
            nm = "LX5000 POWER";
        } else if (nm.equals("LX7000PWR")) {
            nm = "LX7000 POWER";
        }

        tvModelName = (TextView) findViewById(R.id.model_name_tv);
        tvModelName.setText(getString(R.string.update_model) + " " + nm);
        btnModelChange = (Button) findViewById(R.id.model_change_btn);
        // Reopens IntroActivity with model_change set to true and finishes this screen, so Back
        // does not return to it.
        btnModelChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_SET_MODEL_CHANGE");
                Intent intentModelChange = new Intent(context, IntroActivity.class);
                intentModelChange.putExtra("model_change", true);
                startActivity(intentModelChange);

                finish();
            }
        });

        tvCurrentFirmwareVersion = (TextView) findViewById(R.id.current_firmware_version_tv);
        tvRecentFirmwareVersion = (TextView) findViewById(R.id.recent_firmware_version_tv);
        btnUpdateFirmware = (Button) findViewById(R.id.update_firmware_btn);
        // The checks run in order: Bluetooth connection, then GPS, then the recording-stop
        // warning; the "firmware" string is matched again in showRecordingStopWarnPopup and
        // showDialog.
        btnUpdateFirmware.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_SET_UPDATE_SW");
                if (FinevuApp.mbBtConnected) {
                    if (!isGpsOn()) {
                        showGpsWarnPopup();
                    } else {            //녹화 중지 컨텍스트
                        showRecordingStopWarnPopup("firmware");
                    }
                } else {
                    showDisconnectPopup();
                }
            }
        });
        // Starts disabled and dimmed until updateUi sets it from the server check; the enabled
        // state and the background are set separately, so both calls are needed together.
        btnUpdateFirmware.setEnabled(false);
        btnUpdateFirmware.setBackgroundResource(R.drawable.btn_large_dim);

        tvCurrentSafedriveVersion = (TextView) findViewById(R.id.current_safedrive_version_tv);
        tvRecentSafedriveVersion = (TextView) findViewById(R.id.recent_safedrive_version_tv);
        btnUpdateSafedrive = (Button) findViewById(R.id.update_speedcam_btn);
        // Same check chain as the firmware button, passing "safedrive" as the type.
        btnUpdateSafedrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_SET_UPDATE_SAFE_DRIVE");
                if (FinevuApp.mbBtConnected) {
                    if (!isGpsOn()) {
                        showGpsWarnPopup();
                    } else {            //녹화 중지 컨텍스트
                        showRecordingStopWarnPopup("safedrive");
                    }
                } else {
                    showDisconnectPopup();
                }
            }
        });
        btnUpdateSafedrive.setEnabled(false);
        btnUpdateSafedrive.setBackgroundResource(R.drawable.btn_large_dim);

        tvCurrentAppVersion = (TextView) findViewById(R.id.current_app_version_tv);
        tvGoogleplayAppVersion = (TextView) findViewById(R.id.googplay_app_version_tv);

        btnUpdateApp = (Button) findViewById(R.id.update_app_btn);
        btnUpdateApp.setEnabled(false);
        // Opens the Play Store details page for the app's package through an ACTION_VIEW intent on
        // the https link.
        btnUpdateApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventAPI.sendFirebaseLog("BTN_SET_UPDATE_APP");
                //구글 플레이 스토어를 실행시킨다.
                final String PACKAGE_NAME = "com.solronix.finevu2";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + PACKAGE_NAME));
                startActivity(intent);
            }
        });
        btnUpdateApp.setEnabled(false);
        btnUpdateApp.setBackgroundResource(R.drawable.btn_large_dim);

        // The region defaults to 8; any other stored region hides the safe drive section and its
        // divider bar.
        int currentRegion = prefManager.getInt("PREF_KEY_SET_REGION", 8);
        if (currentRegion != 8) {
            mllSafeDrive = (LinearLayout) findViewById(R.id.layout_safedrive);
            mllSafeDrive.setVisibility(View.GONE);
            mivSafeDrive = (ImageView) findViewById(R.id.iv_safedrive_bar);

            mivSafeDrive.setVisibility(View.GONE);
        }

        mtvSafeDriveTitle = (TextView) findViewById(R.id.tvSafeDriveTitle);
        mtvSwUpdateTitle = (TextView) findViewById(R.id.tvSwUpdateTitle);

        // LTE모델인 경우 펌웨어 및 세이프드라이브 업데이트 deactive 처리
        if (prefManager.getBoolean("PREF_KEY_LTE_ONLY", false)) {
            mtvSafeDriveTitle.setText(R.string.update_safedrive_lte);
            mtvSwUpdateTitle.setText(R.string.update_sw_lte);
            btnUpdateSafedrive.setVisibility(View.GONE);
            btnUpdateFirmware.setVisibility(View.GONE);
        } else {
            mtvSafeDriveTitle.setText(R.string.update_safedrive);
            mtvSwUpdateTitle.setText(R.string.update_sw);
            btnUpdateSafedrive.setVisibility(View.VISIBLE);
            btnUpdateFirmware.setVisibility(View.VISIBLE);
        }

        // 각 항목의 버전 체크 수행
        checkUpdate();
    }

    /**
     * Shown instead of the update confirmation when parking mode is on and Wi-Fi keep alive is not
     * supported; it has only an OK button, which closes it.
     */
    private void showParkingModeDialog() {
        showConfirmDialog(R.string.parking_alalrm_dialog, 0, new FineVuDialogFragment.OnDialogButtonClick() {
            @Override
            public void firstBtnClick(String tag) {
                closeDialog();
            }

            @Override
            public void secondBtnClick(String tag) {

            }
        }, 0, R.string.btn_ok, 0, 0, "");
    }

    /**
     * retrieveVersions must come before isRequiredUpdate because the comparison needs the fetched
     * server versions. Both run off the UI thread because they reach the server, and updateUi is
     * posted back with runOnUiThread since it touches views.
     */
    private void checkUpdate() {
        Thread retrieveThread = new Thread() {
            public void run() {
                // 서버 연결 및 결과 수신
                mUpdateManager.retrieveVersions();
                // 카메라 Firmware 버전이 서버 버전보다 낮은지 체크
                mUpdateManager.isRequiredUpdate();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUi();
                    }
                });
            }
        };
        retrieveThread.start();
    }

    /**
     * 업데이트 결과를 각 항목별 텍스트뷰에 적용
     */
    private void updateUi() {
        // With no HomeActivity instance the screen keeps its disabled buttons and default texts.
        if (HomeActivity.getInstance() == null) {
            return;
        }

        // 펌웨어 버전
        tvCurrentFirmwareVersion.setText(getString(R.string.update_cur_ver) + " " + UpdateManager.devFWver);
        // Each row follows the same pattern: device value, server value, then the button's enabled
        // state and background from one flag; for example, a false bIsNewVersionAvailableFirmware
        // leaves the button disabled with btn_large_dim.
        tvRecentFirmwareVersion.setText(getString(R.string.update_new_ver) + " " + UpdateManager.firmwareServerVersion);
        btnUpdateFirmware.setEnabled(UpdateManager.bIsNewVersionAvailableFirmware);
        btnUpdateFirmware.setBackgroundResource(UpdateManager.bIsNewVersionAvailableFirmware ? R.drawable.btn_large : R.drawable.btn_large_dim);
        // 세이프 드라이브
        tvCurrentSafedriveVersion.setText(getString(R.string.update_cur_ver) + " " + UpdateManager.devSafeDriveVer);
        tvRecentSafedriveVersion.setText(getString(R.string.update_new_ver) + " " + UpdateManager.safedriveServerVersion);
        btnUpdateSafedrive.setEnabled(UpdateManager.bIsNewVersionAvailableSafedrive);
        btnUpdateSafedrive.setBackgroundResource(UpdateManager.bIsNewVersionAvailableSafedrive ? R.drawable.btn_large : R.drawable.btn_large_dim);
        // 스마트폰 버전
        tvCurrentAppVersion.setText(getString(R.string.update_cur_ver) + " " + UpdateManager.devAppVer);
        tvGoogleplayAppVersion.setText(getString(R.string.update_new_ver) + " " + UpdateManager.googleplayAppVersion);
        btnUpdateApp.setEnabled(UpdateManager.bIsNewVersionAvailableApp);
        btnUpdateApp.setBackgroundResource(UpdateManager.bIsNewVersionAvailableApp ? R.drawable.btn_large : R.drawable.btn_large_dim);
    }

    /**
     * 펌웨어 파일 다운로드
     */
    private void downloadFirmware() {
        // Sends the firmware link and CRC fetched by UpdateManager; the request code lets
        // onActivityResult store the firmware version on success.
        Intent intent = new Intent(UpdateVersionActivity.this, FileUpdateActivity.class);
        intent.putExtra("updateType", 1);
        intent.putExtra("downUrl", UpdateManager.firmwareFileLink);
        intent.putExtra("crc", UpdateManager.firmwareCRC);
        startActivityForResult(intent, FIRMWARE_DOWN_REQUEST_CODE);
    }

    /**
     * 안전운전 실행파일 다운로드
     */
    private void downloadSafedrive() {
        // Same as downloadFirmware but for the safe drive file, with type 2 and its own link, CRC
        // and request code.
        Intent intent = new Intent(UpdateVersionActivity.this, FileUpdateActivity.class);
        intent.putExtra("updateType", 2);
        intent.putExtra("downUrl", UpdateManager.safedriveFileLink);
        intent.putExtra("crc", UpdateManager.safedriveCRC);
        startActivityForResult(intent, SAFEDRIVE_REQUEST_COCE);
    }

    /**
     * Returns false when no LocationManager is available or the check throws, so the update press
     * then shows the GPS warning.
     */
    public boolean isGpsOn() {
        boolean isGpsOn = false;
        try {
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) {
                isGpsOn = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
        } catch (Exception e) {
            e.printStackTrace();
            isGpsOn = false;
        }
        return isGpsOn;
    }

    /**
     * 업데이트 결과 처리 및 Toast 메시지 표시
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // The result code comes from FileUpdateActivity. RESULT_OK is -1; 0 equals
        // RESULT_CANCELED, which is also what a child returns if it finishes without setting a
        // result.
        super.onActivityResult(requestCode, resultCode, data);
        Intent intent = new Intent();
        switch (resultCode) {
            case RESULT_OK:
                // Passes success on to whoever started this screen, with an empty intent.
                setResult(RESULT_OK, intent);
                Toast.makeText(getApplicationContext(), "업데이트가 완료되었습니다.", Toast.LENGTH_SHORT).show();
                if (requestCode == FIRMWARE_DOWN_REQUEST_CODE) {
                    // Copies the saved server version into the installed-version key, so the
                    // stored installed version matches the server without another query; safe
                    // drive writes to PREF_KEY_PARKINGCAM_VER.
                    String serverFirmwareVer = prefManager.getString("PREF_KEY_FW_SERVER_VER", "");
                    prefManager.setString("PREF_KEY_FW_VER", serverFirmwareVer);
                } else if (requestCode == SAFEDRIVE_REQUEST_COCE) {
                    String serverSafedriveVer = prefManager.getString("PREF_KEY_SAFEDRIVE_SERVER_VER", "");
                    prefManager.setString("PREF_KEY_PARKINGCAM_VER", serverSafedriveVer);
                }

                // 주차모드일때는 블루투스를 끄지 않는다
                if (prefManager.getInt("PREF_KEY_PARKING_MODE", 0) == 0) {
                    try {
                        if (HomeActivity.getInstance().mBluetoothService.mBtMgr != null) {
                            HomeActivity.getInstance().mBluetoothService.mBtMgr.stop();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                finish();
                break;
            // Codes 1 and 2 report download and CRC errors; codes 3 and 5 pick a message by the
            // current Bluetooth state. A code not listed here, such as 4, shows nothing and leaves
            // the screen open.
            case 1:
                showMessageDialog(R.string.noti_update_server_file_download_err);
                break;
            case 2:
                showMessageDialog(R.string.noti_update_server_file_crc_err);
                break;
            case 3:
            case 5:
                if (FinevuApp.mbBtConnected) {
                    showMessageDialog(R.string.noti_ftp_disconnected_1);
                } else {
                    showMessageDialog(R.string.noti_ftp_disconnected_2);
                }
                break;
            // Shows a failure dialog matching the request code; an unknown request code shows
            // nothing.
            case 0:
                if (requestCode == FIRMWARE_DOWN_REQUEST_CODE) {
                    showConfirmDialog(R.string.firmware_update_failed_dialog, 0, new FineVuDialogFragment.OnDialogButtonClick() {
                        @Override
                        public void firstBtnClick(String tag) {
                            closeDialog();
                        }

                        @Override
                        public void secondBtnClick(String tag) {

                        }
                    }, 0, R.string.btn_ok, 0, 0, "");
                } else if (requestCode == SAFEDRIVE_REQUEST_COCE) {
                    showConfirmDialog(R.string.safedrive_update_failed_dialog, 0, new FineVuDialogFragment.OnDialogButtonClick() {
                        @Override
                        public void firstBtnClick(String tag) {
                            closeDialog();
                        }

                        @Override
                        public void secondBtnClick(String tag) {

                        }
                    }, 0, R.string.btn_ok, 0, 0, "");
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * One-button OK dialog used by onActivityResult for its error messages.
     */
    private void showMessageDialog(int msgId) {
        showConfirmDialog(msgId, 0, new FineVuDialogFragment.OnDialogButtonClick() {
            @Override
            public void firstBtnClick(String tag) {
                closeDialog();
            }

            @Override
            public void secondBtnClick(String tag) {

            }
        }, 0, R.string.btn_ok, 0, 0, "");
    }

    /**
     * 녹화 중 업데이트를 위해 녹화 중지 알리고 업데이트 선택창 표시
     *
     * @param type 파일종류(펌웨어, 세이프 드라이브)
     */
    private void showRecordingStopWarnPopup(final String type) {
        // Cancel only closes. OK goes on to the final confirmation when Wi-Fi keep alive is
        // supported or parking mode is 0, otherwise to the parking-mode dialog; both types take
        // the same path, and any other type string only closes.
        showConfirmDialog(R.string.noti_recording_stop_warn, 0, new FineVuDialogFragment.OnDialogButtonClick() {
            @Override
            public void firstBtnClick(String tag) {
                closeDialog();
            }

            @Override
            public void secondBtnClick(String tag) {
                if (type.equals("firmware")) {
                    if (FinevuApp.mbSupportWifiKeepAlive) {
                        // WIFI KEEP ALIVE 지원 시 주차모드와 관계없이 업데이트 진행
                        showDialog(type);
                    } else if (prefManager.getInt("PREF_KEY_PARKING_MODE", 0) == 0) {
                        // 주차모드 꺼져있으면 업데이트 다이얼로그를 보여준다
                        showDialog(type);
                    } else {
                        showParkingModeDialog();
                    }
                } else if (type.equals("safedrive")) {
                    if (FinevuApp.mbSupportWifiKeepAlive) {
                        // WIFI KEEP ALIVE 지원 시 주차모드와 관계없이 업데이트 진행
                        showDialog(type);
                    } else if (prefManager.getInt("PREF_KEY_PARKING_MODE", 0) == 0) {
                        // 주차모드 꺼져있으면 업데이트 다이얼로그를 보여준다
                        showDialog(type);
                    } else {
                        showParkingModeDialog();
                    }
                }
                closeDialog();
            }
        }, 1, R.string.btn_cancel, R.string.btn_ok, 0, "");
    }

    /**
     * Final confirmation; OK starts the download matching index, which must be "firmware" or
     * "safedrive", and any other value starts nothing.
     */
    private void showDialog(final String index) {
        showConfirmDialog(R.string.update_alarm_pop, R.string.update_alarm_sub_pop, new FineVuDialogFragment.OnDialogButtonClick() {
            @Override
            public void firstBtnClick(String tag) {
                closeDialog();
            }

            @Override
            public void secondBtnClick(String tag) {
                if (index.equals("firmware")) {
                    downloadFirmware();
                } else if (index.equals("safedrive")) {
                    downloadSafedrive();
                }
                closeDialog();
            }
        }, 1, R.string.btn_cancel, R.string.btn_ok, 0, "");
    }

    /**
     * 블랙박스와 Bluetooth 연결이 안된 상태에서 업데이트 버튼 눌렀을 때 뜬다.
     */
    private void showDisconnectPopup() {
        // Shown when an update button is pressed while Bluetooth is not connected.
        showConfirmDialog(R.string.toast_update_not_connected, 0, new FineVuDialogFragment.OnDialogButtonClick() {
            @Override
            public void firstBtnClick(String tag) {
                closeDialog();
            }

            @Override
            public void secondBtnClick(String tag) {

            }
        }, 0, R.string.btn_ok, 0, 0, "");
    }

    private void showGpsWarnPopup() {
        // The second button opens the system location settings; nothing re-checks on return, so
        // the user must press the update button again.
        showConfirmDialog(R.string.noti_gps_off, 0, new FineVuDialogFragment.OnDialogButtonClick() {
            @Override
            public void firstBtnClick(String tag) {
                closeDialog();
            }

            @Override
            public void secondBtnClick(String tag) {
                Intent intentGpsSetting = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intentGpsSetting);
                closeDialog();
            }
        }, 1, R.string.btn_cancel, R.string.btn_setting, 0, "");
    }
}
