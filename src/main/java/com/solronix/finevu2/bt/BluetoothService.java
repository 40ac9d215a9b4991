/*
 * Keeps a background serial link to the blackbox, turning command broadcasts into JSON lines and
 * the blackbox's lines into preferences, shared setting objects and local broadcasts.
 * ConnectionManager starts a connect thread that opens the socket, then a read thread that posts
 * each received line to mHandler, so handleCameraMessage and all state it touches run on the main
 * thread. Once a link is up, the device address is saved so that onStartCommand can reconnect
 * later, a GpsManager is created whose fixes come back through the same handler and are forwarded,
 * and device info is requested. Threads left over from an older attempt are detected by comparing
 * them with the current mConnectThread or mReadThread under the ConnectionManager lock, and their
 * results are ignored. Commands that arrive while not connected are dropped, not queued.
 */
package com.solronix.finevu2.bt;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solronix.finevu2.Constants;
import com.solronix.finevu2.FinevuApp;
import com.solronix.finevu2.data.SettingData;
import com.solronix.finevu2.gps.GpsManager;
import com.solronix.finevu2.ui.BbxSettingActivity;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.PrefManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * <b>BluetoothService</b>
 * <p>
 * Keeps the Bluetooth link to the blackbox: an RFCOMM socket on the serial port profile. Every
 * message in either direction is one JSON object on one line, ended by '\n'. "msg_id" holds the
 * ProtocolCmd code (single-byte codes as 0..255), a reply repeats the request's msg_id and carries
 * "rval" (0 = OK), and the camera's own notices (push, event notice) carry their msg_id too.
 * <p>
 * Commands come in as the package-limited "com.solronix.finevu2.br_send_cmd" broadcast with the
 * Constants.CMD_* index in "cmd" (Util.sendCmd, and the remote-control screens which add "hotkey"
 * and "param"). Replies go out as local broadcasts with the reply line in the "string" extra.
 */
public class BluetoothService extends Service {
    private static final String TAG = "BluetoothService";

    // Serial port profile
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Callers compare the raw numbers: 0 none, 2 connecting, 3 connected. 1 is not used.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    /**
     * This is the only action the command receiver's filter accepts.
     */
    private static final String ACTION_SEND_CMD = "com.solronix.finevu2.br_send_cmd";
    // address of the last blackbox connected, used again when the service starts
    private static final String PREF_KEY_BT_ADDRESS = "PREF_KEY_BT_ADDRESS";

    /**
     * The channel is created on every start command, before startForeground needs it.
     */
    private static final String NOTI_CHANNEL_ID = "bt_service";
    /**
     * startForeground requires a nonzero id, and this value is passed to it.
     */
    private static final int NOTI_ID_BT_SERVICE = 30;

    /**
     * Created in onCreate and never replaced, so it is null only before onCreate runs; the
     * handler, the receiver and bound clients all use it.
     */
    public ConnectionManager mBtMgr;

    /**
     * Returned from onBind, so clients in the same process can call getService and reach getState
     * or mBtMgr directly.
     */
    private final IBinder mBinder = new Binder();
    private PrefManager mPrefManager;
    /**
     * Created and torn down only inside runnables posted to mHandler, so it is touched only on the
     * main thread.
     */
    private GpsManager mGpsManager;

    /**
     * Runs on the main thread: lines read from the camera are posted here, and GpsManager sends its
     * sentence here every second.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The "& 0xff" keeps the low eight bits, so a negative byte constant such as -1
                // goes out as 255.
                case Constants.MESSAGE_UPDATE_GPRMC: {
                    String gprmc = msg.getData().getString("gprmc");
                    // write checks the state again under the lock, because the link can drop
                    // between the two checks; this check only avoids building the JSON while
                    // disconnected.
                    if (mBtMgr.getState() == STATE_CONNECTED) {
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("msg_id", ProtocolCmd.CMD_GPS & 0xff);
                            obj.put("gprmc", gprmc);
                            mBtMgr.write(obj.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                // This case only logs and sends nothing to the blackbox.
                case Constants.MESSAGE_NOTI_GPS_ERR:
                    Logger.d(TAG, "GPS and network location are off");
                    break;
            }
        }
    };

    /**
     * A local binder, usable only by clients in the same process.
     */
    public class Binder extends android.os.Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    /**
     * Runs on the main thread. A missing "cmd" gives -1, and hotkey and param default to 0, which
     * only the remote-control command reads.
     */
    private BroadcastReceiver mSendCmdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int cmd = intent.getIntExtra("cmd", -1);
            Logger.d(TAG, "[br_send_cmd] cmd : " + cmd);
            // A dropped command gets no reply broadcast, so callers waiting for one hear nothing.
            if (mBtMgr.getState() != STATE_CONNECTED) {
                Logger.e(TAG, "not connected, cmd " + cmd + " dropped");
                return;
            }
            try {
                sendCommand(cmd, intent.getIntExtra("hotkey", 0), intent.getIntExtra("param", 0));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d(TAG, "onCreate");

        mPrefManager = new PrefManager(getApplicationContext());
        // The manager must exist before the receiver is registered, because onReceive dereferences
        // mBtMgr immediately.
        mBtMgr = new ConnectionManager();

        IntentFilter filter = new IntentFilter(ACTION_SEND_CMD);
        // From Android 13 the flag keeps other apps from reaching the receiver. Before that, only
        // senders that hold the package's SEND_CMD permission are delivered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mSendCmdReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mSendCmdReceiver, filter, getPackageName() + ".permission.SEND_CMD", null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // HomeActivity starts this with startForegroundService from Android O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notiManager.createNotificationChannel(new NotificationChannel(NOTI_CHANNEL_ID, "Bluetooth", NotificationManager.IMPORTANCE_LOW));
            Notification notification = new Notification.Builder(this, NOTI_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                    .setContentTitle("Bluetooth")
                    .build();
            // This runs on every start command, not only the first, and it must follow
            // startForegroundService promptly or the system stops the app.
            startForeground(NOTI_ID_BT_SERVICE, notification);
        }

        // Reconnects to the blackbox chosen last time.
        String address = mPrefManager.getString(PREF_KEY_BT_ADDRESS, "");
        // A reconnect starts only when the manager is idle and an address was saved earlier. The
        // "" default means nothing has connected yet. A repeated start while connecting or
        // connected leaves the link alone.
        if (mBtMgr.getState() == STATE_NONE && !address.equals("")) {
            try {
                // The broad catch covers getRemoteDevice rejecting a malformed address and a null
                // default adapter on hardware without Bluetooth.
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
                mBtMgr.connect(device, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // If the process is killed, the system does not recreate the service until something
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");
        // stop closes the socket, so the read thread ends with an error. Because close clears
        // mReadThread first, that thread's connectionLost returns early, and the "2" command is
        // not broadcast on a deliberate shutdown.
        mBtMgr.stop();
        try {
            // unregisterReceiver throws if the receiver is not registered, and that is caught
            // here.
            unregisterReceiver(mSendCmdReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public int getState() {
        return mBtMgr.getState();
    }

    // builds the line for a Constants.CMD_* index and writes it
    private void sendCommand(int cmd, int hotkey, int param) throws JSONException {
        // Maps a Constants.CMD_* index to a protocol msg_id. Only the remote-control command adds
        // hotkey and param. An unknown index is logged and nothing is written.
        JSONObject obj = new JSONObject();
        switch (cmd) {
            case Constants.CMD_GET_REMOTE_CONTROLLER_SETTING:
                obj.put("msg_id", ProtocolCmd.CMD_BT_GET_REMOCON_SETTING);
                break;
            case Constants.CMD_SEND_REMOCON:
                obj.put("msg_id", ProtocolCmd.CMD_BT_REMOCON);
                obj.put("hotkey", hotkey);
                obj.put("param", param);
                break;
            case Constants.CMD_SEND_START_WIFI:
                obj.put("msg_id", ProtocolCmd.AMBA_START_WIFI);
                break;
            case Constants.CMD_SEND_STOP_WIFI:
                obj.put("msg_id", ProtocolCmd.AMBA_STOP_WIFI);
                break;
            case Constants.CMD_SEND_GET_BBX_SETTING:
                obj.put("msg_id", ProtocolCmd.CMD_BT_GET_SETTING);
                break;
            case Constants.CMD_SEND_SET_BBX_SETTING:
                obj.put("msg_id", ProtocolCmd.CMD_BT_SET_SETTING);
                // The values come from the static userSettingData at send time, so the settings
                // screen must fill it before it broadcasts this command.
                putSettings(obj, BbxSettingActivity.userSettingData);
                break;
            case Constants.CMD_SEND_RESET_BBX_SETTING:
                obj.put("msg_id", ProtocolCmd.CMD_BT_RESET_SETTING);
                break;
            case Constants.CMD_SEND_MEM_FORMAT:
                obj.put("msg_id", ProtocolCmd.CMD_BT_MEM_FORMAT);
                break;
            default:
                Logger.e(TAG, "unknown cmd : " + cmd);
                return;
        }
        mBtMgr.write(obj.toString());
    }

    // handles one line from the blackbox, on the main thread
    private void handleCameraMessage(String line) {
        Logger.d(TAG, "[read] " + line);
        try {
            // A line that is not a JSON object or has no integer msg_id throws here; the exception
            // is printed and the line is dropped. A field missing inside a case also throws, which
            // stops that case partway, for example after some event preferences have already been
            // saved.
            JSONObject obj = new JSONObject(line);
            int msgId = obj.getInt("msg_id");
            switch (msgId) {
                // These three replies are passed on unparsed, with the raw line in the "string"
                // extra.
                case ProtocolCmd.CMD_BT_GET_REMOCON_SETTING:
                    sendLocalBroadcast(Constants.ACTION_SMARTCONTROL_SETTING, line);
                    break;
                case ProtocolCmd.CMD_BT_REMOCON:
                    sendLocalBroadcast(Constants.ACTION_SMARTCONTROL, line);
                    break;
                case ProtocolCmd.AMBA_START_WIFI:
                    sendLocalBroadcast("ACTION_START_WIFI", line);
                    break;
                case ProtocolCmd.CMD_BT_GET_SETTING:
                    // BbxSettingActivity copies its user data as soon as sendCmd returns, before
                    // this reply is in, so both copies are filled here.
                    if (obj.getInt("rval") == 0) {
                        // readSettings keeps any field the reply leaves out, so after this the two
                        // copies still differ in those fields if they differed before. A nonzero
                        // rval leaves both copies untouched and broadcasts nothing.
                        readSettings(obj, BbxSettingActivity.bbxSettingData);
                        readSettings(obj, BbxSettingActivity.userSettingData);
                    }
                    break;
                // All three replies end in the same "setting_finish" broadcast. A nonzero rval
                // sends nothing, so listeners get no failure notice.
                case ProtocolCmd.CMD_BT_SET_SETTING:
                case ProtocolCmd.CMD_BT_RESET_SETTING:
                case ProtocolCmd.CMD_BT_MEM_FORMAT:
                    // The blackbox restarts after each of these.
                    if (obj.getInt("rval") == 0) {
                        sendLocalBroadcast("setting_broadcast", "setting_finish");
                    }
                    break;
                // This reply answers the request sent by connected() on each new link. If
                // "version" is missing, nothing is saved; if only "safedrive" is missing, the
                // version is saved and the other key is not.
                case ProtocolCmd.CMD_BT_GET_INFO:
                    if (obj.getInt("rval") == 0) {
                        mPrefManager.setString(Constants.PREF_KEY_FW_VER, obj.getString("version"));
                        mPrefManager.setString(Constants.PREF_KEY_PARKINGCAM_VER, obj.getString("safedrive"));
                    }
                    break;
                case ProtocolCmd.CMD_BT_PUSH:
                    onPush(obj.getInt("type"));
                    break;
                // msg_id arrives in 0..255 form, so the constant is masked the same way. The mask
                // is applied to constants, so the label stays a compile-time constant.
                case ProtocolCmd.CMD_EVENT_NOTI & 0xff:
                    // parking summary shown by EventAlarmActivity
                    mPrefManager.setString("PREF_KEY_IMPACT_EVENT", String.valueOf(obj.getInt("impact")));
                    mPrefManager.setString("PREF_KEY_MOTION_EVENT", String.valueOf(obj.getInt("motion")));
                    mPrefManager.setString("PREF_KEY_REC_START_TIME", obj.getString("rec_start"));
                    mPrefManager.setString("PREF_KEY_REC_STOP_TIME", obj.getString("rec_stop"));
                    mPrefManager.setString("PREF_KEY_IMPACT_EVENT_LIST", obj.getJSONArray("impact_list").toString());
                    // The null string means the intent carries no "string" extra; receivers read
                    // the values from the preferences saved above.
                    sendLocalBroadcast(Constants.BR_PARIKING_IMPACT, null);
                    break;
                default:
                    // Unknown ids, including replies to commands that have no case here, are only
                    // logged.
                    Logger.d(TAG, "no handler for msg_id " + msgId);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * ACC on stores parking mode 0 and ACC off stores 1, and both announce the change with read
     * command 3. Other push types are logged and ignored.
     */
    private void onPush(int type) {
        Logger.d(TAG, "[push] type : " + type);
        switch (type) {
            case ProtocolCmd.CMD_BT_PUSH_TYPE_ACC_ON:
                mPrefManager.setInt("PREF_KEY_PARKING_MODE", 0);
                sendBtReadCmd(3);
                break;
            case ProtocolCmd.CMD_BT_PUSH_TYPE_ACC_OFF:
                mPrefManager.setInt("PREF_KEY_PARKING_MODE", 1);
                sendBtReadCmd(3);
                break;
        }
    }

    /**
     * Setting names are the SettingData field names; the ones the Wi-Fi settings reply also has
     * (spk_vol, sens_normal, sens_parking, sens_motion, memory, cutoff_voltage, cutoff_time) are
     * spelt the same there.
     */
    private void putSettings(JSONObject obj, SettingData data) throws JSONException {
        // Every field is sent on each set, changed or not. These 26 names must stay in step with
        // the ones readSettings reads.
        obj.put("auto_night_vision", data.getAuto_night_vision());
        obj.put("take_photo_andgle", data.getTake_photo_andgle());
        obj.put("picture_quality", data.getPicture_quality());
        obj.put("rear_connect_alarm", data.getRear_connect_alarm());
        obj.put("ldws_speed", data.getLdws_speed());
        obj.put("fcws_speed", data.getFcws_speed());
        obj.put("fvma", data.getFvma());
        obj.put("safedrive_assist_radius", data.getSafedrive_assist_radius());
        obj.put("vehicle_type", data.getVehicle_type());
        obj.put("spk_vol", data.getSpk_vol());
        obj.put("adas_vol", data.getAdas_vol());
        obj.put("memory", data.getMemory());
        obj.put("sens_normal", data.getSens_normal());
        obj.put("sens_parking", data.getSens_parking());
        obj.put("sens_motion", data.getSens_motion());
        obj.put("sens_motion_rear", data.getSens_motion_rear());
        obj.put("park_rear_rec", data.getPark_rear_rec());
        obj.put("cutoff_voltage", data.getCutoff_voltage());
        obj.put("cutoff_time", data.getCutoff_time());
        obj.put("winter_time", data.getWinter_time());
        obj.put("lcd_light", data.getLcd_light());
        obj.put("lcd_light_level", data.getLcd_light_level());
        obj.put("menu_display", data.getMenu_display());
        obj.put("led_security", data.getLed_security());
        obj.put("fqual", data.getFqual());
        obj.put("rqual", data.getRqual());
    }

    // A name the reply leaves out keeps the value held before.
    private void readSettings(JSONObject obj, SettingData data) {
        // optInt returns the fallback both when a name is absent and when its value cannot be read
        // as a number. A numeric string is converted, so "2" and "2.7" both give 2.
        data.setAuto_night_vision(obj.optInt("auto_night_vision", data.getAuto_night_vision()));
        data.setTake_photo_andgle(obj.optInt("take_photo_andgle", data.getTake_photo_andgle()));
        data.setPicture_quality(obj.optInt("picture_quality", data.getPicture_quality()));
        data.setRear_connect_alarm(obj.optInt("rear_connect_alarm", data.getRear_connect_alarm()));
        data.setLdws_speed(obj.optInt("ldws_speed", data.getLdws_speed()));
        data.setFcws_speed(obj.optInt("fcws_speed", data.getFcws_speed()));
        data.setFvma(obj.optInt("fvma", data.getFvma()));
        data.setSafedrive_assist_radius(obj.optInt("safedrive_assist_radius", data.getSafedrive_assist_radius()));
        data.setVehicle_type(obj.optInt("vehicle_type", data.getVehicle_type()));
        data.setSpk_vol(obj.optInt("spk_vol", data.getSpk_vol()));
        data.setAdas_vol(obj.optInt("adas_vol", data.getAdas_vol()));
        data.setMemory(obj.optInt("memory", data.getMemory()));
        data.setSens_normal(obj.optInt("sens_normal", data.getSens_normal()));
        data.setSens_parking(obj.optInt("sens_parking", data.getSens_parking()));
        data.setSens_motion(obj.optInt("sens_motion", data.getSens_motion()));
        data.setSens_motion_rear(obj.optInt("sens_motion_rear", data.getSens_motion_rear()));
        data.setPark_rear_rec(obj.optInt("park_rear_rec", data.getPark_rear_rec()));
        data.setCutoff_voltage(obj.optInt("cutoff_voltage", data.getCutoff_voltage()));
        data.setCutoff_time(obj.optInt("cutoff_time", data.getCutoff_time()));
        data.setWinter_time(obj.optInt("winter_time", data.getWinter_time()));
        data.setLcd_light(obj.optInt("lcd_light", data.getLcd_light()));
        data.setLcd_light_level(obj.optInt("lcd_light_level", data.getLcd_light_level()));
        data.setMenu_display(obj.optInt("menu_display", data.getMenu_display()));
        data.setLed_security(obj.optInt("led_security", data.getLed_security()));
        data.setFqual(obj.optInt("fqual", data.getFqual()));
        data.setRqual(obj.optInt("rqual", data.getRqual()));
    }

    /**
     * With a null str the intent carries no "string" extra.
     */
    private void sendLocalBroadcast(String action, String str) {
        Intent intent = new Intent(action);
        if (str != null) {
            intent.putExtra("string", str);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * This uses the same action as the state broadcasts from setState, but carries an int "cmd"
     * extra instead of a "string" extra.
     */
    private void sendBtReadCmd(int cmd) {
        Intent intent = new Intent(Constants.BR_BT_READ_CMD);
        intent.putExtra("cmd", cmd);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * <b>ConnectionManager</b>
     * <p>
     * One connection at a time: a connect thread opens the socket, then a read thread hands each
     * line to the main thread. Writes are made on the caller's thread.
     */
    public class ConnectionManager {
        /**
         * Every field is read and written under this manager's lock. The one exception is write,
         * which copies mOutStream and mReadThread under the lock and then writes outside it.
         */
        private int mState = STATE_NONE;
        private ConnectThread mConnectThread;
        private ReadThread mReadThread;
        private BluetoothSocket mSocket;
        private OutputStream mOutStream;

        public synchronized int getState() {
            return mState;
        }

        /**
         * Runs on whichever thread changed the state, including the connect thread. It also
         * mirrors the result into the static FinevuApp.mbBtConnected. Each call broadcasts, even
         * when the state does not change; for example, stop while already NONE sends "BT State :
         * NONE" again.
         */
        private synchronized void setState(int state) {
            Logger.d(TAG, "setState() " + mState + " -> " + state);
            mState = state;
            FinevuApp.mbBtConnected = (state == STATE_CONNECTED);

            String name;
            switch (state) {
                case STATE_CONNECTED:
                    name = "CONNECTED";
                    break;
                case STATE_CONNECTING:
                    name = "CONNECTING";
                    break;
                default:
                    name = "NONE";
                    break;
            }
            sendLocalBroadcast(Constants.BR_BT_READ_CMD, "BT State : " + name);
        }

        /**
         * close makes any earlier connect thread stale, so when that thread finishes, connected()
         * closes its socket. connected() needs this same lock, so it cannot run until this method
         * has set CONNECTING, which means CONNECTING always comes before CONNECTED.
         */
        public synchronized void connect(BluetoothDevice device, boolean secure) {
            Logger.d(TAG, "connect to: " + device.getAddress());
            close();
            mConnectThread = new ConnectThread(device, secure);
            mConnectThread.start();
            setState(STATE_CONNECTING);
        }

        public synchronized void stop() {
            Logger.d(TAG, "stop");
            close();
            setState(STATE_NONE);
        }

        /**
         * Called from the main thread by the handler and the receiver. While the state is
         * CONNECTED, mOutStream and mReadThread are non-null, because connected() sets both before
         * it sets the state.
         */
        public void write(String line) {
            OutputStream out;
            ReadThread reader;
            synchronized (this) {
                if (mState != STATE_CONNECTED) {
                    return;
                }
                out = mOutStream;
                reader = mReadThread;
            }
            Logger.d(TAG, "[write] " + line);
            try {
                // Locking on the stream keeps lines written from different threads from mixing.
                // The blocking write runs outside the manager lock, so getState is not held up
                // while it waits.
                synchronized (out) {
                    // JSONObject.toString escapes newlines inside values, so the appended '\n' is
                    // the only line break, and it ends the message.
                    out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            } catch (IOException e) {
                Logger.e(TAG, "write failed : " + e);
                // The snapshot of the reader is passed on, so that if the link was replaced since
                // the snapshot, connectionLost ignores this failure.
                connectionLost(reader);
            }
        }

        // drops the threads and the socket without a state change
        private void close() {
            // Callers always hold the lock here. Clearing both thread fields marks any running
            // thread as stale, and closing the socket makes a blocked readLine fail.
            mConnectThread = null;
            mReadThread = null;
            mOutStream = null;
            if (mSocket != null) {
                try {
                    mSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mSocket = null;
            }
            // The GPS teardown is posted because mGpsManager lives on the main thread. Posts run
            // in order, so when connect replaces a live link, this teardown runs before the new
            // link's GpsManager is created.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mGpsManager != null) {
                        mGpsManager.deinit();
                        mGpsManager = null;
                    }
                }
            });
        }

        /**
         * Runs on the connect thread. A socket from a stale attempt is closed and not used.
         * IOException from the stream getters propagates to the caller's catch block.
         */
        private synchronized void connected(ConnectThread thread, BluetoothSocket socket, BluetoothDevice device) throws IOException {
            if (thread != mConnectThread) {
                socket.close();
                return;
            }
            mConnectThread = null;
            mSocket = socket;
            mOutStream = socket.getOutputStream();
            mReadThread = new ReadThread(socket.getInputStream());
            mReadThread.start();

            // The address is saved only after a link actually opens, so onStartCommand reconnects
            // to the last device that did connect.
            mPrefManager.setString(PREF_KEY_BT_ADDRESS, device.getAddress());
            setState(STATE_CONNECTED);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The link may have dropped before this runnable runs, so a GpsManager is
                    // created only if the state is still connected.
                    if (mGpsManager == null && getState() == STATE_CONNECTED) {
                        mGpsManager = new GpsManager(BluetoothService.this, mHandler);
                    }
                    // The reply is handled in the CMD_BT_GET_INFO case. If the link is already
                    // down, write does nothing.
                    write("{\"msg_id\":" + ProtocolCmd.CMD_BT_GET_INFO + "}");
                }
            });
        }

        /**
         * A stale thread's failure is ignored so that it cannot reset a newer attempt to NONE.
         * There is no retry.
         */
        private synchronized void connectionFailed(ConnectThread thread) {
            if (thread != mConnectThread) {
                return;
            }
            mConnectThread = null;
            setState(STATE_NONE);
        }

        /**
         * This is reached from the end of the read thread and from a failed write. The first
         * caller clears mReadThread through close, so a second caller for the same link returns
         * early, and command 2 is broadcast once per lost link.
         */
        private void connectionLost(ReadThread thread) {
            synchronized (this) {
                if (thread == null || thread != mReadThread) {
                    return;
                }
                close();
                setState(STATE_NONE);
            }
            // HomeActivity stops and unbinds this service on this command.
            sendBtReadCmd(2);
        }

        private class ConnectThread extends Thread {
            private final BluetoothDevice mDevice;
            private final boolean mSecure;

            ConnectThread(BluetoothDevice device, boolean secure) {
                mDevice = device;
                mSecure = secure;
            }

            @Override
            public void run() {
                BluetoothSocket socket = null;
                try {
                    // A secure socket needs an authenticated, encrypted link and an insecure one
                    // does not. onStartCommand always passes true.
                    if (mSecure) {
                        socket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                    } else {
                        socket = mDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                    }
                    // Discovery slows the connection down.
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                    // This blocks until the link opens or fails. SecurityException, for example a
                    // missing Bluetooth permission, is handled like an I/O failure.
                    socket.connect();
                    connected(this, socket, mDevice);
                } catch (IOException | SecurityException e) {
                    Logger.e(TAG, "connect failed : " + e);
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                    }
                    connectionFailed(this);
                }
            }
        }

        private class ReadThread extends Thread {
            private final InputStream mInStream;

            ReadThread(InputStream in) {
                mInStream = in;
            }

            @Override
            public void run() {
                try {
                    // readLine splits on '\n', '\r' or "\r\n", so a CRLF ending arrives without
                    // its '\r'. Empty lines are skipped. A null return means the blackbox closed
                    // the stream.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(mInStream, StandardCharsets.UTF_8));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.length() == 0) {
                            continue;
                        }
                        final String msg = line;
                        // Posting each line keeps all handling on the main thread, in arrival
                        // order.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handleCameraMessage(msg);
                            }
                        });
                    }
                    Logger.e(TAG, "stream closed by the blackbox");
                } catch (IOException e) {
                    Logger.e(TAG, "read failed : " + e);
                }
                // Every way out of the loop ends here, including an error caused by close().
                // connectionLost acts only if this thread is still the current reader.
                connectionLost(this);
            }
        }
    }
}
