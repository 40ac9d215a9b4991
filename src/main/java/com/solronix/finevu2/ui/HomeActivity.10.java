package com.solronix.finevu2.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.solronix.finevu2.FinevuApp;
import com.solronix.finevu2.R;
import com.solronix.finevu2.bt.BTDeviceListActivity;
import com.solronix.finevu2.bt.BluetoothService;
import com.solronix.finevu2.ui.dialog.ConnectedExpireDialog;
import com.solronix.finevu2.ui.dialog.ConnectedExpiredDialog;
import com.solronix.finevu2.ui.dialog.ServerNotiDialog;
import com.solronix.finevu2.util.FineVuDialogFragment;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.PrefManager;
import com.solronix.finevu2.wifi.FineWifiManager;

public class HomeActivity extends AppCompatActivity {
    private static final String TAG;

    public ProgressDialog progDlg = null;

    protected PrefManager prefManager;

    /**
     * Tag under which the current confirm dialog is added and later looked up by closeDialog. A
     * non-empty tag passed to showConfirmDialog replaces it, and nothing sets it back to "dialog".
     */
    private String mTagDialog = "dialog";

    private FineWifiManager mFineWifiManager;

    private static HomeActivity mActivity;

    public static Context mContext;

    public BluetoothService mBluetoothService = null;

    protected void showAlert(final Context context, String title, String msg, DialogInterface.OnClickListener okClickListener, boolean cancelable) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setPositiveButton(getString(R.string.txt_confirm), okClickListener);
        alert.setCancelable(cancelable);
        alert.setTitle(title);
        alert.setMessage(msg);
        alert.show();
    }

    /**
     * Any exception from the service is swallowed and reported as not connected.
     */
    public boolean isBTConnected() {
        try {
            if (mBluetoothService != null) {
                // state 3: connected
                if (mBluetoothService.getState() == 3) {
                    return true;
                } else {
                    Logger.e(TAG, "isBTConnected : " + mBluetoothService.getState());
                }
            } else {
                Logger.e(TAG,"isBTConnected : mBluetoothService is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public FineWifiManager getmFineWifiManager() {
        return mFineWifiManager;
    }

    /**
     * Returns null until mActivity is assigned.
     */
    public static HomeActivity getInstance() {
        return mActivity;
    }

    /**
     * Single-button dialog, so the second-button callback is never reached and stays empty.
     */
    private void showMessageDialog(int msgId){
        showConfirmDialog(msgId,0, new FineVuDialogFragment.OnDialogButtonClick() {
            @Override
            public void firstBtnClick(String tag) {
                closeDialog();
            }

            @Override
            public void secondBtnClick(String tag) {
            }
        },0,R.string.btn_ok,0,0,"");
    }

    private void showConnectedExpireWarnPopup() {
        ConnectedExpireDialog connectedExpireDialog = new ConnectedExpireDialog(mContext);
        connectedExpireDialog.show();
    }

    private void showConnectedExpiredWarnPopup() {
        ConnectedExpiredDialog connectedExpiredDialog = new ConnectedExpiredDialog(mContext);
        connectedExpiredDialog.show();
    }

    private void showGpsWarnPopup() {
        showConfirmDialog(R.string.noti_gps_off,0, new FineVuDialogFragment.OnDialogButtonClick() {
            @Override
            public void firstBtnClick(String tag) {
                closeDialog();
            }

            @Override
            public void secondBtnClick(String tag) {
                Intent intent = new Intent( Settings. ACTION_LOCATION_SOURCE_SETTINGS ) ;
                startActivity(intent);
                closeDialog();
            }
        }, 1, R.string.btn_cancel, R.string.btn_setting, 0, "");
    }

    private void showPlayerLocalNoGpsPopup() {
        showConfirmDialog(R.string.bbx_gps_off_player,0, new FineVuDialogFragment.OnDialogButtonClickTriple() {
            @Override
            public void firstBtnClick(String tag) {
                closeDialog();
            }

            @Override
            public void secondBtnClick(String tag) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
                closeDialog();
            }

            @Override
            public void thirdBtnClick(String tag) {
                // Below Android Q (API 29) this opens the player in local mode. On Q and later it
                // only shows a toast, and the dialog stays open.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    Intent intent = new Intent(getApplicationContext(), FineVuPlayerActivity.class);
                    intent.setAction("FineVuPlayerActivity.ACTION_LOCAL_MODE");
                    startActivity(intent);
                    closeDialog();
                } else {
                    Toast.makeText(mContext, getString(R.string.toast_smartphone_err), Toast.LENGTH_SHORT).show();
                }
            }
        }, 2, R.string.btn_cancel, R.string.btn_setting, R.string.btn_show_local_file, "");
    }

    private void showRecordingStopWarnPopup(final boolean showLocal) {
        showConfirmDialog(R.string.noti_recording_stop_warn,0, new FineVuDialogFragment.OnDialogButtonClick() {
            @Override
            public void firstBtnClick(String tag) {
                closeDialog();
            }

            @Override
            public void secondBtnClick(String tag) {
                // When showLocal is true the player opens in local mode, and no firmware check or
                // result is involved.
                if (showLocal) {
                    Intent intent = new Intent(getApplicationContext(), FineVuPlayerActivity.class);
                    intent.setAction("FineVuPlayerActivity.ACTION_LOCAL_MODE");
                    startActivity(intent);
                } else {
                    //parking mode 일때 업데이트후에도 미지원 F/W일때 toast message
                    Logger.d(TAG,"SupportWifiKeepAlive : " + FinevuApp.mbSupportWifiKeepAlive );
                    // An unset firmware version reaches the check as an empty string. The toast is
                    // only a warning, so the player is still started.
                    String strFwVersion = prefManager.getString("PREF_KEY_FW_VER", "");
                    if (!isSupportWiFiKeepAlive(strFwVersion)) {
                        showToast(getString(R.string.toast_parking_mode_warn), Toast.LENGTH_LONG);
                    }
                    Intent intent = new Intent(getApplicationContext(), FineVuPlayerActivity.class);
                    // Request code 1001 lets the result of this player launch be told apart in
                    // onActivityResult.
                    startActivityForResult(intent, 1001);
                }
                closeDialog();
            }
        }, 1, R.string.btn_cancel, R.string.btn_ok, 0, "");
    }

    private void showPlayerLocalOnlyPopup(int stringid) {
        showConfirmDialog(stringid,0, new FineVuDialogFragment.OnDialogButtonClick() {
            @Override
            public void firstBtnClick(String tag) {
                closeDialog();
            }

            @Override
            public void secondBtnClick(String tag) {
                Intent intent = new Intent(getApplicationContext(), FineVuPlayerActivity.class);
                intent.setAction("FineVuPlayerActivity.ACTION_LOCAL_MODE");
                startActivity(intent);
                closeDialog();
            }
        }, 1, R.string.btn_cancel, R.string.btn_show_local_file, 0,"");
    }

    public void showInfoDialog(int msgId) {
        showConfirmDialog(msgId,0, new FineVuDialogFragment.OnDialogButtonClick() {
            @Override
            public void firstBtnClick(String tag) {
                closeDialog();
            }

            @Override
            public void secondBtnClick(String tag) {
            }
        }, 0,R.string.btn_ok, 0,0,"");
    }

    private void showParkingModeDialog() {
        showConfirmDialog(R.string.parking_alalrm_dialog,0, new FineVuDialogFragment.OnDialogButtonClick() {
            @Override
            public void firstBtnClick(String tag) {
                closeDialog();
            }

            @Override
            public void secondBtnClick(String tag) {
            }
        }, 0,R.string.btn_ok, 0,0,"");
    }

    private void showLoginErrDialog(int msgId) {
        showConfirmDialog(msgId,0, new FineVuDialogFragment.OnDialogButtonClick() {
            @Override
            public void firstBtnClick(String tag) {
                // The login screen is started before this dialog is dismissed.
                moveToLoginActivity();
                closeDialog();
            }

            @Override
            public void secondBtnClick(String tag) {
            }
        }, 0,R.string.btn_ok, 0,0,"");
    }

    public void showOverOreoDialog() {
        // LTE models never see this popup.
        if(prefManager.getBoolean("PREF_KEY_LTE_MODEL", false))
            return;
        // Shown until the user ticks the checkbox. Unticking it stores true again, so the last
        // checkbox state before closing decides whether it appears next time.
        if(prefManager.getBoolean("PREF_KEY_OREO_POPUP", true)) {
            // Layout 5 is used with the checkbox listener, both here and in showUpdateNotiDialog.
            showConfirmDialog(R.string.oreo_alalrm_dialog, 0, new FineVuDialogFragment.OnDialogButtonCbClick() {
                @Override
                public void firstBtnClick(String tag) {
                    closeDialog();
                }

                @Override
                public void secondBtnClick(String tag) {
                    Intent intent = new Intent(getApplicationContext(), BTDeviceListActivity.class);
                    startActivity(intent);
                    closeDialog();
                }

                @Override
                public void checkBtnClick(String tag, boolean isCheck) {
                    if (isCheck) {
                        prefManager.setBoolean("PREF_KEY_OREO_POPUP", false);
                    } else {
                        prefManager.setBoolean("PREF_KEY_OREO_POPUP", true);
                    }
                }
            }, 5, R.string.btn_cancel, R.string.btn_ok, 0, "");
        }
    }

    public void showUpdateNotiDialog() {
        // Shown only for region 8; an unset region defaults to 8 and so also qualifies.
        if(prefManager.getInt("PREF_KEY_SET_REGION",8) != 8)
            return;
        // Same checkbox rule as the Oreo popup, stored under its own key.
        if(prefManager.getBoolean("PREF_KEY_1901_NOTI", true)) {
            showConfirmDialog(R.string.update_alalrm_1901, 0, new FineVuDialogFragment.OnDialogButtonCbClick() {
                @Override
                public void firstBtnClick(String tag) {
                    closeDialog();
                }

                @Override
                public void secondBtnClick(String tag) {
                    Intent intent = new Intent(getApplicationContext(), UpdateVersionActivity.class);
                    startActivity(intent);
                    closeDialog();
                }

                @Override
                public void checkBtnClick(String tag, boolean isCheck) {
                    if (isCheck) {
                        prefManager.setBoolean("PREF_KEY_1901_NOTI", false);
                    } else {
                        prefManager.setBoolean("PREF_KEY_1901_NOTI", true);
                    }
                }
            }, 5, R.string.btn_later, R.string.btn_ok, 0, "");
        }
    }

    public void showServerNotiDialog(String msg) {
        try {
            // Skips showing a dialog on an activity that is finishing; any other failure is only
            // logged.
            if(!isFinishing()) {
                ServerNotiDialog serverNotiDialog =
                new ServerNotiDialog(HomeActivity.this, msg);
                serverNotiDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The three overloads differ only in listener type. Each dismisses the dialog under the
     * current tag first, so at most one of these dialogs is tracked at a time.
     */
    public void showConfirmDialog(int headerResId, int messageResId, final FineVuDialogFragment.OnDialogButtonClickTriple onDialogButtonClickTriple, int buttonLayoutResId,
                                  int btResourceLeft, int btResourceCenter, int btResourceRight, String tag) {
        try {
            closeDialog();
            FineVuDialogFragment instance = FineVuDialogFragment.newInstance(headerResId, messageResId, buttonLayoutResId, btResourceLeft, btResourceCenter, btResourceRight);
            instance.setOnDialogButtonTripleClick(onDialogButtonClickTriple);
            if(!TextUtils.isEmpty(tag)){
                mTagDialog = tag;
            }
            // FragmentManager throws IllegalStateException when showing after the activity state
            // is saved. In that case the dialog is silently not shown.
            instance.show(getSupportFragmentManager(), mTagDialog);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void showConfirmDialog(int headerResId, int messageResId, final FineVuDialogFragment.OnDialogButtonClick onDialogButtonClick, int buttonLayoutResId,
                                  int btResourceLeft, int btResourceCenter, int btResourceRight, String tag) {
        try {
            closeDialog();
            FineVuDialogFragment instance = FineVuDialogFragment.newInstance(headerResId, messageResId, buttonLayoutResId, btResourceLeft, btResourceCenter, btResourceRight);
            instance.setOnDialogButtonClick(onDialogButtonClick);
            if(!TextUtils.isEmpty(tag)){
                mTagDialog = tag;
            }
            instance.show(getSupportFragmentManager(), mTagDialog);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void showConfirmDialog(int headerResId, int messageResId, final FineVuDialogFragment.OnDialogButtonCbClick onDialogButtonCbClick, int buttonLayoutResId,
                                  int btResourceLeft, int btResourceCenter, int btResourceRight, String tag) {
        try {
            closeDialog();
            FineVuDialogFragment instance = FineVuDialogFragment.newInstance(headerResId, messageResId, buttonLayoutResId, btResourceLeft, btResourceCenter, btResourceRight);
            instance.setOnDialogButtonCbClick(onDialogButtonCbClick);
            if(!TextUtils.isEmpty(tag)){
                mTagDialog = tag;
            }
            instance.show(getSupportFragmentManager(), mTagDialog);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    protected void closeDialog() {
        try {
            // Only the dialog under the most recent tag is found. One shown earlier under a
            // different tag is not dismissed here.
            DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(mTagDialog);
            if(dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showProgressDlg(String msg) {
        // Dismisses any earlier progress dialog first, so progDlg always refers to the one on
        // screen.
        dismissProgressDlg();
        progDlg = ProgressDialog.show(this, "", msg,
                true);
    }

    /**
     * Same as above, but the caller decides whether back/outside touches may cancel it.
     */
    public void showProgressDlg(String msg, boolean cancelable) {
        dismissProgressDlg();
        progDlg = ProgressDialog.show(this, "", msg,
                true);
        progDlg.setCancelable(cancelable);
    }

    public void setProgressDlgMessage(String msg) {
        if (progDlg != null)
            progDlg.setMessage(msg);
    }

    public boolean isProgressDlgShowing() {
        // True while a reference is held. A dialog the user cancelled still counts until
        // dismissProgressDlg runs.
        return progDlg != null;
    }

    public void dismissProgressDlg() {
        try {
            if (progDlg != null) {
                // If dismiss throws, progDlg is not cleared and keeps its old reference.
                progDlg.dismiss();
                progDlg = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void showToast(final String msg) {
        // Posted to the UI thread so this can be called from any thread. The application context
        // is used so the toast does not depend on this activity's window.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * mode is passed to Toast as the duration, for example Toast.LENGTH_LONG.
     */
    public void showToast(final String msg, final int mode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(getApplicationContext(), msg, mode).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Example: 180 becomes π and 90 becomes π/2.
     */
    private double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private double rad2deg(double rad) {
        return rad * 180.0 / Math.PI;
    }

    /**
     * Maps a 0–100 level to a colour in bands of 20; each lower bound is inclusive and 100 falls
     * in the top band. Example: 45 returns "#f0c715", while 100 returns "#2ecf9d". Negative values
     * or values above 100 fall through to "#e4e6e7".
     */
    private String setColor(int level) {

        if (level >= 0 && level < 20) {
            return "#f4423e";
        } else if (level >= 20 && level < 40) {
            return "#f8872b";
        } else if (level >= 40 && level < 60) {
            return "#f0c715";
        } else if (level >= 60 && level < 80) {
            return "#9edd1c";
        } else if (level >= 80 && level <= 100) {
            return  "#2ecf9d";
        } else {
            return "#e4e6e7";
        }
    }
}
