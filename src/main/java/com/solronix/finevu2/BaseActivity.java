/*
 * Base activity that gives each screen a full-screen window, an inactivity timer that ends the
 * blackbox connection, a local "finish" broadcast that closes it, and helpers for alert and
 * progress dialogs. Each user interaction and each onResume re-arms a one-shot alarm
 * DISCONNECT_TIMEOUT ms ahead through a static AlarmManager fetched in the first onCreate. When
 * that alarm's broadcast reaches timeOutReceiver, disconnectCallback stops the session, waits up
 * to 5 s on a worker thread for the link to drop, then closes the manager through runnableHandler.
 * The static fields are shared by every subclass instance.
 */
package com.solronix.finevu2;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.PrefManager;
import com.solronix.finevu2.wifi.FineVuConnectionMgr;

import java.io.IOException;
import java.net.InetAddress;
import java.util.EnumSet;

public class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";

    /**
     * 180000 ms is 3 minutes of no interaction before the connection is dropped.
     */
    public final static long DISCONNECT_TIMEOUT = 180000; // 180초..

    /**
     * Static and set only in onCreate, so resetDisconnectTimer throws a NullPointerException if it
     * runs before any BaseActivity has been created.
     */
    private static AlarmManager alarmManager;
    private static PendingIntent pendingIntent;

    public static boolean isBBXReachable = false;

    /**
     * Set true only after disconnectCallback has asked the session to stop, and cleared on every
     * timer reset.
     */
    protected static boolean isTimeoutUserAction = false; // 사용자의 timeout에 의한 블랙박스 연결 종료인 경우가 true.

    public void resetDisconnectTimer() {
        isTimeoutUserAction = false;
        Logger.e(TAG, "resetDisconnectTimer");
        // Request code 0 and the same action give an equal PendingIntent, so the cancel below
        // removes the alarm armed by the previous reset before a new one is set.
        pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
                    new Intent("com.solronix.finevudev.action_timeout"),
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);

        // From API 19 set() may be deferred or batched, so setExact keeps the deadline; a reset at
        // time t fires at t + 180000.
        if (Build.VERSION.SDK_INT >= 19)
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + DISCONNECT_TIMEOUT, pendingIntent);
        else
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + DISCONNECT_TIMEOUT, pendingIntent);
    }

    private AlertDialog mAlertDialog;

    private void dissmissDialog() {
        if (mAlertDialog != null)
            mAlertDialog.dismiss();
    }

    @Override
    public void onUserInteraction() {
        // Every touch or key event restarts the 3-minute countdown.
        resetDisconnectTimer();
    }

    protected PrefManager prefManager;

    ProgressDialog progDlg = null;

    private BroadcastReceiver appFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.solronix.finevudev.action_finish")) {
                Logger.e(TAG, "App Finish");
                BaseActivity.this.finish();
            }

        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the status bar for every subclass screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        prefManager = new PrefManager(getApplicationContext());

        if (alarmManager == null)
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);


        // Registered on the application-wide LocalBroadcastManager, so one local action_finish
        // broadcast finishes every BaseActivity still registered; the matching unregister is in
        // onDestroy.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(appFinishReceiver,
                new IntentFilter("com.solronix.finevudev.action_finish"));
    }

    @Override
    protected void onResume() {
        super.onResume();

        resetDisconnectTimer();
        isStopped = false;
    }

    private boolean isStopped = false;
    private boolean isShownDisconnectedDlg = false;

    @Override
    protected void onStop() {
        super.onStop();
        isStopped = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(appFinishReceiver);
    }

    /**
     * Show a dialog message with an OK button
     */
    protected void showAlert(Context context, String message, DialogInterface.OnClickListener listener, boolean cancelable) {
        // The dialog is built on the passed context, but the OK label comes from this activity's
        // resources.
        AlertDialog.Builder builder = new AlertDialog.Builder( context);
        builder.setPositiveButton(getString(R.string.btn_ok),listener);
        builder.setCancelable(cancelable);
        builder.setMessage(message);
        builder.show();
    }

    protected void showAlert(Context context, String title, String message, DialogInterface.OnClickListener listener, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder( context);
        builder.setPositiveButton(getString(R.string.btn_ok),listener);
        builder.setCancelable(cancelable);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.show();
    }

    private String mTagDialog = "dialog";

    protected void closeDialog() {

        // Only the fragment tagged "dialog" is removed; commitAllowingStateLoss lets this run
        // after onSaveInstanceState, accepting that the removal may not be restored.
        Fragment dialog = getSupportFragmentManager().findFragmentByTag(mTagDialog);
        if (dialog != null) {
            getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
        }

    }

    protected enum ReceivedState {
        INFO_RECEIVED,
        REGISTER_RESULT_RECEIVED
    }

    /**
     * Starts empty; holds which of the two responses have arrived.
     */
    protected EnumSet<ReceivedState> receivedStates = EnumSet.noneOf(ReceivedState.class);

    /**
     * Created without a Looper, so it binds to the thread building the activity, normally the main
     * thread, and work posted to it runs there.
     */
    Handler runnableHandler = new Handler();
    private Runnable disconnectCallback = new Runnable() {
        @Override
        public void run() {
            final FineVuConnectionMgr mgr = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();
            // If the manager is already disconnected nothing happens, and isTimeoutUserAction
            // stays false.
            if(mgr.isConnected()) {
                Logger.e(TAG, "request stop session");
                mgr.stopSession();
                isTimeoutUserAction = true;

                new Thread(new Runnable() {
                    public void run() {
                        final long startTime = System.currentTimeMillis();
                        // Polls every 100 ms and leaves on disconnect or after 5000 ms; if it is
                        // still connected at 5100 ms the loop breaks, and close() is posted either
                        // way.
                        while (mgr.isConnected()) { // 연결 여부를 확인하고, 연결이 끊길때 까지 대기.
                            Logger.e(TAG, "waiting disconnected");

                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            if(startTime + 5000 < System.currentTimeMillis()) {
                                Logger.e(TAG, "cancel waiting disconnected by timeout");
                                // Timeout 5sec
                                break;
                            }
                        }

                        Logger.e(TAG, "reset connection manager");

                        // close() is posted back to the handler's thread instead of running on
                        // this worker thread.
                        runnableHandler.post(new Runnable() { // 반드시 handler를 사용하기 이전 생성된 handler에 전달해야 함.
                            public void run() {
                                mgr.close();
                            }
                        });
                    }
                }).start();
            }
        }
    };



    protected BroadcastReceiver timeOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.solronix.finevudev.action_timeout")) {
                // Runs the disconnect directly on the receiver's thread.
                disconnectCallback.run();
            }
        }
    };


    protected void wifiOrgStateSave() {
                /* 1. Wifi 기존 상태 저장 */
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // WiFi 활성화 상태 확인
        int wifiState = wifi.getWifiState();

        // ENABLING counts as on; DISABLING, DISABLED and UNKNOWN are saved as false.
        if (wifiState == WifiManager.WIFI_STATE_ENABLING || wifiState == WifiManager.WIFI_STATE_ENABLED) {
            prefManager.setBoolean("wifi_org_state",true);
            Logger.d("wifiOrgStateSave", "Wifi original state : true");
        } else {
            prefManager.setBoolean("wifi_org_state",false);
            Logger.d("wifiOrgStateSave", "Wifi original state : false");
        }
    }

    public boolean checkBlackboxConnection(){

        String clientIP = prefManager.getString("clientIP", "");

        // An empty saved address returns false without any network probe.
        if(clientIP.equals(""))
            return false;

        boolean reachable = false;

        InetAddress ip;
        try {

            // An unresolvable name throws UnknownHostException, an IOException, so the method
            // returns false.
            ip = InetAddress.getByName(clientIP);
            // Blocks the calling thread for up to about one second.
            reachable = ip.isReachable(1000);   // 1초 timeout


        } catch (IOException e) {
            e.printStackTrace();
        }

        return reachable;

    }


    public void showProgressDlg() {
        showProgressDlg("잠시만 기다려 주세요.");
    }

    public void showProgressDlg(String msg) {
        // Any earlier dialog is closed first, so progDlg refers to at most one shown dialog.
        dismissProgressDlg();
        // Empty title, indeterminate progress.
        progDlg = ProgressDialog.show(this, "", msg, true);
    }

    public void showProgressDlg(String msg, boolean isCancelable) {
        dismissProgressDlg();

        progDlg = ProgressDialog.show(this, "", msg, true);
        progDlg.setCancelable(isCancelable);
    }

    public void dismissProgressDlg() {
        try {
            if (progDlg != null) {
                // dismiss can throw IllegalArgumentException when the dialog's window is no longer
                // attached; it is logged and progDlg keeps its value.
                progDlg.dismiss();
                progDlg = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void showProgressDlgOnMainThread(final String msg) {
        // Posting to the UI thread lets worker threads request the dialog.
        runOnUiThread(new Runnable() {
            public void run() {
                showProgressDlg(msg);
            }
        });
    }

    private void hideProgressDlgOnMainThread() {
        // Same as above for hiding the dialog.
        runOnUiThread(new Runnable() {
            public void run() {
                dismissProgressDlg();
            }
        });
    }
}
