/*
 * Stand-in for the dash camera's Bluetooth side: the serial-port peer of the app's
 * bt.BluetoothService. It reads the app's lines (one JSON object each, "msg_id" = the ProtocolCmd
 * code) from one stream and writes its replies and notices to another, acting on the same
 * CameraState as the Wi-Fi side and the cloud stand-in.
 *
 * It takes plain streams. In a Robolectric test they are the two ends of the BluetoothSocket the
 * service connects (ShadowBluetoothSocket.getOutputStreamSink() = what the app writes,
 * getInputStreamFeeder() = what the app reads). Every write goes out from one long-lived thread:
 * a piped stream reports "write end dead" to its reader once the last thread that wrote has ended.
 */
package standin.camera;

import com.solronix.finevu2.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BluetoothSide {
    private static final String TAG = "BluetoothSide";

    // msg_id values (bt/ProtocolCmd)
    private static final int GPS = 0x10;
    private static final int EVENT_NOTI = 0x90;
    private static final int START_WIFI = 0x12C;
    private static final int STOP_WIFI = 0x12D;
    private static final int GET_SETTING = 4300;
    private static final int SET_SETTING = 4310;
    private static final int MEM_FORMAT = 4320;
    private static final int RESET_SETTING = 4330;
    private static final int GET_INFO = 4500;
    private static final int REMOCON = 4800;
    private static final int GET_REMOCON_SETTING = 4810;
    private static final int PUSH = 5000;

    /** Push types (ProtocolCmd.CMD_BT_PUSH_TYPE_*). */
    public static final int PUSH_ACC_ON = 1;
    public static final int PUSH_DEPART = 2;
    public static final int PUSH_IMPACT_DRIVE = 3;
    public static final int PUSH_ACC_OFF = 4;

    /** CameraState state codes. */
    public static final int STATE_DRIVING = 0;
    public static final int STATE_PARKING = 2;

    /** Size of the file an emergency recording leaves in the camcorder folder. */
    private static final int EMERGENCY_REC_SIZE = 64 * 1024;

    private final CameraState mState;
    private final InputStream mFromApp;
    private final OutputStream mToApp;
    private final ExecutorService mWriter = Executors.newSingleThreadExecutor();
    private Thread mReader;
    private String mLastGprmc;

    public BluetoothSide(CameraState state, InputStream fromApp, OutputStream toApp) {
        mState = state;
        mFromApp = fromApp;
        mToApp = toApp;
    }

    /** Starts reading the app's lines. */
    public void start() {
        mReader = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        }, "bt-standin");
        mReader.setDaemon(true);
        mReader.start();
    }

    /** Ends the link: the app reads the end of its stream and reports the connection lost. */
    public synchronized void close() {
        if (mWriter.isShutdown()) {
            return;
        }
        mWriter.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mToApp.close();
                } catch (IOException e) {
                    Logger.e(TAG, "close : " + e);
                }
            }
        });
        mWriter.shutdown();
        if (mReader != null) {
            mReader.interrupt();
        }
    }

    /** The last GPS sentence the app sent. */
    public synchronized String getLastGprmc() {
        return mLastGprmc;
    }

    /** Whether the app last asked for the Wi-Fi access point on (start Wi-Fi) or off. */
    public boolean isWifiOn() {
        return mState.isWifiOn();
    }

    /**
     * The car's ignition: off puts the camera in parking (state 2), on back to driving (state 0),
     * and the app is told with a push.
     */
    public void setAccOn(boolean on) {
        mState.setState(on ? STATE_DRIVING : STATE_PARKING);
        push(on ? PUSH_ACC_ON : PUSH_ACC_OFF);
    }

    /** Sends a push notice of the given type. */
    public void push(int type) {
        try {
            JSONObject o = new JSONObject();
            o.put("msg_id", PUSH);
            o.put("type", type);
            send(o);
        } catch (JSONException e) {
            Logger.e(TAG, "push : " + e);
        }
    }

    /**
     * Sends the parking summary from the memory card: the span of the parking recordings
     * (rec_start, rec_stop), and the event and motion recordings inside it (impact, motion, and
     * impact_list with the event recordings' times). Times are "yyyy-MM-dd HH:mm:ss".
     */
    public void sendEventNotice() {
        List<Long> parking = times(new File(mState.getRoot(), "parking"));
        List<Long> events = times(new File(mState.getRoot(), "event"));
        List<Long> motions = times(new File(mState.getRoot(), "motion"));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
        try {
            JSONObject o = new JSONObject();
            o.put("msg_id", EVENT_NOTI);
            JSONArray impactList = new JSONArray();
            int motion = 0;
            if (parking.isEmpty()) {
                o.put("rec_start", "");
                o.put("rec_stop", "");
            } else {
                long start = parking.get(0);
                long stop = parking.get(parking.size() - 1);
                o.put("rec_start", format.format(new Date(start)));
                o.put("rec_stop", format.format(new Date(stop)));
                for (long t : events) {
                    if (t >= start && t <= stop) {
                        impactList.put(format.format(new Date(t)));
                    }
                }
                for (long t : motions) {
                    if (t >= start && t <= stop) {
                        motion++;
                    }
                }
            }
            o.put("impact", impactList.length());
            o.put("motion", motion);
            o.put("impact_list", impactList);
            send(o);
        } catch (JSONException e) {
            Logger.e(TAG, "event notice : " + e);
        }
    }

    private static List<Long> times(File dir) {
        List<Long> list = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    list.add(file.lastModified());
                }
            }
        }
        Collections.sort(list);
        return list;
    }

    private void readLoop() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(mFromApp, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() == 0) {
                    continue;
                }
                try {
                    handle(new JSONObject(line));
                } catch (JSONException e) {
                    Logger.e(TAG, "bad line : " + line);
                }
            }
        } catch (IOException e) {
            Logger.d(TAG, "read ended : " + e);
        }
    }

    private void handle(JSONObject req) throws JSONException {
        int msgId = req.getInt("msg_id");
        if (msgId != GPS) {
            Logger.d(TAG, "[app] " + req);
        }
        JSONObject reply = new JSONObject();
        reply.put("msg_id", msgId);
        switch (msgId) {
            case GPS:
                synchronized (this) {
                    mLastGprmc = req.optString("gprmc", null);
                }
                return;
            case GET_REMOCON_SETTING:
                reply.put("rval", 0);
                reply.put("lcd", mState.getLcd());
                reply.put("led", mState.getLed());
                reply.put("mic", mState.getMic());
                reply.put("adas_spk", mState.getAdasSpk());
                break;
            case REMOCON: {
                int hotkey = req.getInt("hotkey");
                int param = req.getInt("param");
                reply.put("rval", remocon(hotkey, param));
                reply.put("hotkey", hotkey);
                reply.put("param", param);
                break;
            }
            case START_WIFI:
                mState.setWifiOn(mState.isPowerOn());
                reply.put("rval", mState.isPowerOn() ? 0 : -1);
                break;
            case STOP_WIFI:
                mState.setWifiOn(false);
                reply.put("rval", 0);
                break;
            case GET_INFO:
                reply.put("rval", 0);
                reply.put("model", mState.getModel());
                reply.put("version", mState.getVersion());
                reply.put("serial", mState.getSerial());
                reply.put("safedrive", mState.getSafeDrive());
                break;
            case GET_SETTING:
                reply.put("rval", 0);
                for (Map.Entry<String, Object> e : mState.getSettings().entrySet()) {
                    reply.put(e.getKey(), e.getValue());
                }
                break;
            case SET_SETTING:
                for (Iterator<String> it = req.keys(); it.hasNext(); ) {
                    String key = it.next();
                    if (!key.equals("msg_id")) {
                        mState.setSetting(key, req.get(key));
                    }
                }
                reply.put("rval", 0);
                reply.put("time", mState.getBusyTime(msgId));
                break;
            case RESET_SETTING:
                mState.resetSettings();
                reply.put("rval", 0);
                reply.put("time", mState.getBusyTime(msgId));
                break;
            case MEM_FORMAT:
                mState.formatMemory();
                reply.put("rval", 0);
                reply.put("time", mState.getBusyTime(msgId));
                break;
            default:
                Logger.e(TAG, "unknown msg_id " + msgId);
                reply.put("rval", -1);
                break;
        }
        send(reply);
    }

    // Remote-control index (ProtocolCmd.REMOCON_*): 0 LCD, 1 LED, 2 MIC, 3 ADAS speaker, 4
    // emergency recording, 5 parking mode off, 6 capture, 7 power.
    private int remocon(int hotkey, int param) {
        try {
            switch (hotkey) {
                case 0:
                    mState.setLcd(param);
                    return 0;
                case 1:
                    mState.setLed(param);
                    return 0;
                case 2:
                    mState.setMic(param);
                    return 0;
                case 3:
                    mState.setAdasSpk(param);
                    return 0;
                case 4:
                    mState.addRecording("camcorder", true, System.currentTimeMillis(), EMERGENCY_REC_SIZE);
                    return 0;
                case 5:
                    mState.setState(STATE_DRIVING);
                    return 0;
                case 6:
                    mState.capture();
                    return 0;
                case 7:
                    mState.setPowerOn(false);
                    return 0;
                default:
                    return -1;
            }
        } catch (IOException e) {
            Logger.e(TAG, "remocon " + hotkey + " : " + e);
            return -1;
        }
    }

    // after close the camera says nothing more
    private synchronized void send(final JSONObject o) {
        if (mWriter.isShutdown()) {
            return;
        }
        mWriter.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.d(TAG, "[camera] " + o);
                    mToApp.write((o.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                    mToApp.flush();
                } catch (IOException e) {
                    Logger.e(TAG, "write : " + e);
                }
            }
        });
    }
}
