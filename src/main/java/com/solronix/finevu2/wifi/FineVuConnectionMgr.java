/*
 * Connects the app's screens to one RemoteCam link to the camera device. The public fv_* and
 * session methods build small JSON payloads and pass them to RemoteCam, which reports results back
 * through onChannelEvent. Each event is moved to the current activity's UI thread and routed by
 * its type bits to a command, data, stream or device-command handler. Those handlers update shared
 * state (session id, connected flag, DeviceInfo, ConfigData), show dialogs and notify whichever
 * listeners are registered. A saved "clientIP" preference, if present, overrides the camera
 * address at construction. After destory() nulls the RemoteCam, every call that would reach it
 * does nothing.
 */
package com.solronix.finevu2.wifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.solronix.finevu2.ambarella.IChannelListener;
import com.solronix.finevu2.ambarella.RemoteCam;
import com.solronix.finevu2.data.ConfigData;
import com.solronix.finevu2.data.ConfigValue;
import com.solronix.finevu2.data.DeviceInfo;
import com.solronix.finevu2.ui.HomeActivity;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.PrefManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as RemoteCam's channel listener in the constructor, so every camera reply and error
 * returns through onChannelEvent. At most one listener of each kind is held, and each setter
 * replaces the previous one.
 */
public class FineVuConnectionMgr implements IChannelListener {

    public static final String BBX_DISCONNECTED = "com.solronix.finevu.disconnected";

    private static final String TAG = "FineVuConnectionMgr";

    private Context cxt_;
    private Activity curActivity;
    /**
     * Sent to RemoteCam once in the constructor. setConnectivity changes RemoteCam directly and
     * leaves this field as it is.
     */
    private int mConnectivityType = 3;
    /**
     * The command and data ports are sent together with any IP given to setWifiIP, including the
     * saved IP applied in the constructor.
     */
    private int nCmdPort = 7878;
    private int nDataPort = 8787;

    private RemoteCam mRemoteCam;

    private IFineVuConnectionListener fineVuConnectionListener_;
    private IFineVuSettingsListener fineVuSettingsListener_;
    private IFineVuFileListListener fineVuFileListListener_;
    private IFineVuRegListener mRegListener;

    private ProgressDialog mProgressDialog;
    private AlertDialog mAlertDialog;

    private int busyTime;

    /**
     * When true, a finished download is opened in an image viewer instead of being reported in an
     * alert. It is cleared once the viewer is started.
     */
    private boolean mIsPreview;
    /**
     * Passed to cancelGetFile when Cancel is pressed on the download dialog. It is cleared after a
     * download that was not a preview finishes.
     */
    private String mGetFileName;
    /**
     * Set from the upload-start event and used both for cancelling and for the finish message,
     * then cleared when the upload ends.
     */
    private String mPutFileName;
    /**
     * Holds the last id reported by a session start or end event. Positive after a good start,
     * zero after a clean close.
     */
    private int mSessionId;

    /**
     * Counts timeouts since the last session start or end event. The timeout handler uses it to
     * decide when to give up on the channel.
     */
    private int timeoutCount = 0;

    /**
     * Set by session events and cleared by resetRemoteCamera and destory. It gates the
     * invalid-token handling and the FTP-disconnect echo.
     */
    private boolean mIsConncted = false;

    /**
     * Created on the first successful info reply and reused afterwards, so it stays null until
     * fv_info has succeeded once.
     */
    private DeviceInfo devInfo;
    /**
     * Created on the first settings reply and reused, so a value from an earlier reply stays if a
     * later reply leaves out that optional key.
     */
    private ConfigData configData;

    private PrefManager prefManager;
    /**
     * Defaults to false. Unless a caller sets it to true, the first command timeout resets the
     * link.
     */
    private boolean BBXReachable;

    public int getBusyTime() {
        return busyTime;
    }

    public DeviceInfo getDevInfo() {
        return devInfo;
    }

    public ConfigData getConfigData() {
        return configData;
    }

    public FineVuConnectionMgr(Context cxt) {

        cxt_ = cxt;
        WifiManager wifiManager = (WifiManager) cxt.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mRemoteCam = new RemoteCam(cxt);

        // Wi-Fi reports the SSID wrapped in double quotes, so they are stripped. If the lookup
        // throws, the empty SSID is used.
        String strSsid = "";
        try {
            strSsid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mRemoteCam != null) {
            // Registering this object here is what routes every RemoteCam event into
            // onChannelEvent. The local SSID and IP are passed along with it.
            mRemoteCam.setChannelListener(this)
                    .setConnectivity(mConnectivityType)
                    .setWifiInfo(strSsid, getWifiIpAddr());
            mRemoteCam.setQuerySessionFlag(true);
        }

        prefManager = new PrefManager(cxt);
        // An empty string means no address was saved. In that case RemoteCam keeps its own
        // default, and the getSavedBBX_IP fallback is not applied.
        String tmp = prefManager.getString("clientIP", "");
        if (!"".equals(tmp))
            setWifiIP(tmp);

    }

    public void setConnectivity(int connectivity) {
        if (mRemoteCam != null) {
            mRemoteCam.setConnectivity(connectivity);
        }
    }

    public String getSavedBBX_IP() {
        return prefManager.getString("clientIP", "192.168.42.1");
    }

    public void setWifiIP(String strIp) {
        if (mRemoteCam != null) {
            mRemoteCam.setWifiIP(strIp, nCmdPort, nDataPort);
        }
    }

    /**
     * Returns at once. The result arrives later as a session-start event, which sets the connected
     * flag and requests device info.
     */
    public void startSession() {

        if (mRemoteCam != null) {
            Logger.e(TAG, "##### BR_CONNECTING_BBX");
            mRemoteCam.startSession();
        }
    }

    public void stopSession() {
        if (mRemoteCam != null) {
            mRemoteCam.stopSession();
        }
    }

    public void sendFtpDisconnected() {
        if (mRemoteCam != null) {
            mRemoteCam.sendFtpDisconnected();
        }
    }

    /**
     * Resets the link and reports a broken channel, so listeners handle a local close the same way
     * they handle a dropped connection. This runs even when no listener is set for the reset part.
     */
    public void close() {

        resetRemoteCamera();

        if (fineVuConnectionListener_ != null) {
            fineVuConnectionListener_.onErrorBrokenChannel();
        }

    }

    /**
     * Unlike resetRemoteCamera, this drops the RemoteCam as well. Every later forwarding call
     * becomes a no-op, and this class has no way to create a new one.
     */
    public void destory() {
        mIsConncted = false;
        if (mRemoteCam != null) {
            mRemoteCam.reset();
            mRemoteCam = null;
        }
    }

    public void fv_info() {
        if (mRemoteCam != null) {
            mRemoteCam.fv_info();
        }
    }

    public void fv_getSettings() {
        if (mRemoteCam != null) {
            mRemoteCam.fv_getSettings();
        }
    }

    /**
     * Sends a local file to the device path "/firmware". Upload start, progress and finish come
     * back as data-channel events that drive the progress dialog.
     */
    public void fv_uploadFW(String strFilePath) {
        if (mRemoteCam != null) {
            mRemoteCam.putFile(strFilePath, "/firmware");
        }
    }

    /**
     * Same upload path as fv_uploadFW, but the target on the device is "/safedrive".
     */
    public void fv_uploadSafeDrive(String strFilePath) {
        if (mRemoteCam != null) {
            mRemoteCam.putFile(strFilePath, "/safedrive");
        }
    }

    public void fv_tbt(JSONObject tbtData) {
        if (mRemoteCam != null) {
            mRemoteCam.fv_tbt(tbtData);
        }
    }

    /**
     * Must be set before replies matter. While it is null, onChannelEvent drops every event and no
     * dialog can be shown.
     */
    public void setCurrentActivity(Activity activity) {
        curActivity = activity;
    }

    public void setConnectionListener(IFineVuConnectionListener connection) {
        fineVuConnectionListener_ = connection;
    }

    public void setSettingsListener(IFineVuSettingsListener settings) {
        fineVuSettingsListener_ = settings;
    }

    public void setFileListListener(IFineVuFileListListener fileList) {
        fineVuFileListListener_ = fileList;
    }

    public void setRegListener(IFineVuRegListener regListener) {
        mRegListener = regListener;
    }

    /**
     * WifiManager returns the IPv4 address with the first octet in the lowest byte. For example,
     * an address a.b.c.d is the int (d<<24)|(c<<16)|(b<<8)|a, and the shifts and masks below
     * pull a, b, c and d back out in that order.
     */
    private String getWifiIpAddr() {
        // Reads the current connection info each time, so the result follows the active Wi-Fi
        // network when it is called.
        WifiManager wifiManager=(WifiManager)cxt_.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip=wifiManager.getConnectionInfo().getIpAddress();
        String strIp = String.format("%d.%d.%d.%d",
                (ip & 0xff),
                (ip >> 8 & 0xff),
                (ip >> 16 & 0xff),
                (ip >> 24 & 0xff));
        return strIp;
    }

    @Override
    public void onChannelEvent(final int type, final Object param, final String... args) {
        // With no activity there is no UI thread to post to, so the event is lost, including
        // session and error events that would update state.
        if (curActivity == null)
            return;
        // Posting to the UI thread lets the handlers touch dialogs, fields and listeners no matter
        // which thread RemoteCam calls from.
        curActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // FTP disconnected (262) and register (4700) fall outside the masked groups
                if (FINEVU_CMD_FTP_DISCONNECTED == type ||
                        FINEVU_CMD_REGISTER == type) {
                    handleFineVuCmdChannelEvent(type, param, args);
                }
                else {
                    // The mask clears the low byte and the sign bit to get the event group. For
                    // example, 36 gives 0 (command), 513 (0x201) gives 0x200 (data) and 1026
                    // (0x402) gives 0x400 (stream). Any group not listed is ignored.
                    switch (type & 0x7FFFFF00) {
                        case 0:
                            handleCmdChannelEvent(type, param, args);
                            break;
                        case 0x200:
                            handleDataChannelEvent(type, param);
                            break;
                        case 0x400:
                            handleStreamChannelEvent(type, param);
                            break;
                        case 0xF00:
                        case 0x1000:
                        case 0x1100:
                            handleFineVuCmdChannelEvent(type, param, args);
                            break;
                    }
                }
            }
        });
    }

    /**
     * Gets command-channel events whose masked group is 0, so the type is between 0 and 255.
     * Values from 80 upward are errors and are passed on before logging.
     */
    private void handleCmdChannelEvent(int type, Object param, String... args) {
        /** ERROR Message **/
        if (type >= 80) {
            handleCmdChannelError(type, param);
            return;
        }

        Logger.i("handleCmdChannelEvent", "type:" + Integer.toString(type) + " param:" + param);
        switch (type) {
            case CMD_CHANNEL_EVENT_SOCKET_CONNECT_ERROR:
                Logger.e(TAG, "Socket connect error");
                break;
            // Types 5, 13 and 35 close any open dialog, and 32 to 34 open a wait dialog that the
            // user cannot cancel. So each wait must be followed by one of the closing events.
            case 5:
                dismissDialog();
                break;
            case 13:
                dismissDialog();
                break;
            case 10:
                // The reply must be a JSONObject. A negative "rval" means the camera rejected the
                // setting, and that is shown as a warning.
                JSONObject obj = (JSONObject) param;
                try {
                    if (obj.getInt("rval") < 0) {
                        showAlertDialog("Warning", "Setting is not support by remote camera !");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 36:
                // The param must be an Integer. Zero means success, and any other value is
                // reported as failure.
                showAlertDialog("Info", ((Integer) param == 0) ? "Set_Attribute OK" : "Set_Attribute failed");
                break;
            case 32:
                showWaitDialog("Connecting to Remote Camera");
                break;
            case 33:
                showWaitDialog("Fetching Directory Info");
                break;
            case 34:
                showWaitDialog("Waking up the Remote Camera");
                break;
            case 35:
                dismissDialog();
                break;

            /*** Debug **/
            case CMD_CHANNEL_EVENT_LOG:
                if (mRemoteCam != null)
                    mRemoteCam.debugLastCmdResponse((String) param);
                break;

            case CMD_CHANNEL_EVENT_QUERY_SESSION_HOLDER: {
                if (mRemoteCam != null) {
                    mRemoteCam.actionQuerySessionHolder();
                }
            }
                break;
            case CMD_CHANNEL_EVENT_START_SESSION: {
                // The param is the session id. A positive id such as 7 marks the link connected
                // and requests device info right away. Zero or a negative id leaves it
                // disconnected, but the listener is still told the id.
                int nBBXSessionId = (int) param;
                mSessionId = nBBXSessionId;
                mIsConncted = (mSessionId > 0);

                String strLog = "";
                if (fineVuConnectionListener_ != null) {
                    fineVuConnectionListener_.onEventStartSession(nBBXSessionId);
                }
                if (mSessionId > 0) {
                    strLog = "< Session Start >" + mSessionId;
                    fv_info();
                } else {
                    strLog = "< Session ID Invalid >";
                }
                Logger.e(FineVuConnectionMgr.class.getSimpleName(), strLog);
                // A new session outcome starts the timeout count over, so timeouts from an earlier
                // attempt do not build up.
                timeoutCount = 0;
            }
            break;
            case CMD_CHANNEL_EVENT_END_SESSION: {
                int nBBXSessionId = (int) param;
                mSessionId = nBBXSessionId;
                // After a close, a nonzero id means the camera did not end the session, so the
                // link stays marked connected. Only an id of 0 clears it.
                mIsConncted = (mSessionId != 0);

                String strLog = "";
                if (fineVuConnectionListener_ != null) {
                    fineVuConnectionListener_.onEventStopSession(nBBXSessionId);
                }
                if (mSessionId != 0) {
                    strLog = "< !! SessionClose:FAIL !! >" + mSessionId;
                } else {
                    strLog = "< !! SessionClosed !! >";
                    mSessionId = 0;
                }
                Logger.e(FineVuConnectionMgr.class.getSimpleName(), strLog);
                timeoutCount = 0;
            }
            break;
        }
    }

    /**
     * Errors that reset the link also report a broken channel so listeners can react. Error types
     * not listed here are only logged.
     */
    private void handleCmdChannelError(int type, Object param) {
        Logger.e("handleCmdChannelError", "type:0x" + Integer.toHexString(type) + " param:" + param);

        switch (type) {
            case CMD_CHANNEL_ERROR_INVALID_TOKEN:
                // An invalid token is acted on only while connected. Before a session exists the
                // error is logged and ignored.
                if (mIsConncted) {
                    resetRemoteCamera();
                    if (fineVuConnectionListener_ != null) {
                        fineVuConnectionListener_.onErrorBrokenChannel();
                    }
                }

                break;
            case CMD_CHANNEL_ERROR_BROKEN_CHANNEL:
                resetRemoteCamera();
                if (fineVuConnectionListener_ != null) {
                    fineVuConnectionListener_.onErrorBrokenChannel();
                }
                break;
            case CMD_CHANNEL_ERROR_CONNECT:
                resetRemoteCamera();
                if (fineVuConnectionListener_ != null) {
                    fineVuConnectionListener_.onErrorBrokenChannel();
                }
                break;
            case CMD_CHANNEL_ERROR_TIMEOUT:
                if (fineVuConnectionListener_ != null) {
                    fineVuConnectionListener_.onErrorTimeout();
                }

                // Each timeout is reported to the listener, then counted. The link is reset at
                // once when the device is not marked reachable. Otherwise it is reset on the
                // 3001st timeout since the last session event.
                timeoutCount++;

                if (!isBBXReachable() || timeoutCount > 3000) {
                    resetRemoteCamera();
                    if (fineVuConnectionListener_ != null) {
                        fineVuConnectionListener_.onErrorBrokenChannel();
                    }
                }

                break;
        }
    }

    /**
     * Handles upload events and the get events 512 (start), 513 (progress) and 514 (finish).
     */
    private void handleDataChannelEvent(int type, Object param) {
        switch (type) {
            case DATA_CHANNEL_EVENT_PUT_START:
                mPutFileName = (String) param;
                // Cancel sends cancelPutFile for the remembered name. The dialog itself cannot be
                // dismissed in any other way.
                showProgressDialog("Uploading...", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mRemoteCam != null)
                            mRemoteCam.cancelPutFile(mPutFileName);
                    }
                });
                break;
            case DATA_CHANNEL_EVENT_PUT_PROGRESS:
                // The progress is an Integer percentage, because the dialog's maximum is 100. It
                // relies on the dialog opened by the start event.
                mProgressDialog.setProgress((Integer) param);
                break;
            case DATA_CHANNEL_EVENT_PUT_FINISH:
                // The name is cleared only after it has been used in the message, so a later
                // cancel cannot target a finished upload.
                showAlertDialog("Info", "Uploaded to " + mPutFileName);
                mPutFileName = null;
                break;
            case 512:
                // The title depends on mIsPreview. Cancel asks RemoteCam to stop the download for
                // mGetFileName.
                showProgressDialog((mIsPreview) ? "Please wait ..." : "Downloading ,,,", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mRemoteCam != null) {
                            mRemoteCam.cancelGetFile(mGetFileName);
                        }
                    }
                });
                break;
            case 513:
                mProgressDialog.setProgress((Integer) param);
                break;
            case 514:
                // The param is the local path of the saved file. It is either reported in an alert
                // or opened as an image.
                String strFileName2 = (String) param;
                if (!mIsPreview) {
                    showAlertDialog("Info", "Downloaded to " + strFileName2);
                    mGetFileName = null;
                } else {
                    dismissDialog();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Uri contentUri = FileProvider.getUriForFile(cxt_, "com.solronix.finevu2.FinevuApp.fileprovider", new File(strFileName2));
                        intent.setDataAndType(contentUri, "image/*");
                    } else {
                        intent.setDataAndType(Uri.parse("file://" + strFileName2), "image/*");
                    }
                    cxt_.startActivity(intent);
                    mIsPreview = false;
                }
                break;
            case DATA_CHANNEL_EVENT_PUT_MD5:
                showWaitDialog("Calculating MD5");
                break;
        }
    }

    /**
     * Handles live-view events: 1024 shows a buffering wait, 1025 closes it, and 1026 reports a
     * failure to connect.
     */
    private void handleStreamChannelEvent(int type, Object param) {
        switch (type) {
            case 1024:
                showWaitDialog("Buffering...");
                break;
            case 1025:
                dismissDialog();
                break;
            case 1026:
                showAlertDialog("Error", "Cannot connect to LiveView!");
                break;
        }
    }

    /**
     * Each case parses the param as a JSON string. A JSONException is printed, and the rest of
     * that case, including its listener call, is skipped.
     */
    private void handleFineVuCmdChannelEvent(int type, Object param, String... args) {
        Logger.i("Fine Vu", "type:0x" + Integer.toHexString(type) + " param:" + param);

        switch (type) {
            case FINEVU_CMD_FILE_LIST: // file list
                JSONObject json = null;
                try {
                    json = new JSONObject((String) param);
                    int rval = json.getInt("rval");
                    if (fineVuFileListListener_ != null) {
                        // The whole reply is handed over, and the listener reads the entries
                        // itself.
                        fineVuFileListListener_.onFileList(json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case FINEVU_CMD_START_APP:
            case FINEVU_CMD_STOP_APP:
            case FINEVU_CMD_CAPTURE:
                json = null;
                try {
                    json = new JSONObject((String) param);
                    int rval = json.getInt("rval");
                    int nBusyTime = 0;
                    // Here "time" is optional and counts as 0. A busy callback is sent only for a
                    // positive time.
                    if (json.has("time")) {
                        nBusyTime = json.getInt("time");
                    }
                    if (fineVuConnectionListener_ != null && nBusyTime > 0) {
                        fineVuConnectionListener_.onBusyTime(type, nBusyTime);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case FINEVU_CMD_EMERGENCY_REC:
                json = null;
                try {
                    json = new JSONObject((String) param);
                    int rval = json.getInt("rval");
                    // Here "time" is required. If it is missing, getInt throws and no busy
                    // callback is sent.
                    int nBusyTime = json.getInt("time");
                    if (fineVuConnectionListener_ != null && nBusyTime > 0) {
                        fineVuConnectionListener_.onBusyTime(type, nBusyTime);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case FINEVU_CMD_GET_SETTINGS: // device settings
                json = null;
                try {
                    json = new JSONObject((String) param);
                    int rval = json.getInt("rval");
                    if (configData == null) {
                        configData = new ConfigData();
                    }
                    // Every key read without a has() check is required, from spk_vol to memory. If
                    // one is missing, parsing stops partway, and configData keeps the values
                    // already set from this reply.
                    configData.setSpk_vol(Integer.toString(json.getInt("spk_vol")));
                    configData.setMic_vol(Integer.toString(json.getInt("mic_vol")));
                    configData.setCutoff_voltage(Integer.toString(json.getInt("cutoff_voltage")));
                    configData.setCutoff_time(Integer.toString(json.getInt("cutoff_time")));
                    configData.setTimezone(Integer.toString(json.getInt("timezone")));
                    configData.setDate(json.getString("date"));
                    configData.setTime(json.getString("time"));

                    // A new ConfigValue is built for each reply. Any resolution or frame-rate key
                    // not present keeps ConfigValue's default, not the previous value.
                    ConfigValue resolutionValue = new ConfigValue();
                    if (json.has("resol_front_normal")) {
                        resolutionValue.frontNomal = json.getInt("resol_front_normal");
                    }
                    if (json.has("resol_front_parking")) {
                        resolutionValue.frontPark = json.getInt("resol_front_parking");
                    }
                    if (json.has("resol_rear_normal")) {
                        resolutionValue.rearNormal = json.getInt("resol_rear_normal");
                    }
                    if (json.has("resol_rear_parking")) {
                        resolutionValue.rearPark = json.getInt("resol_rear_parking");
                    }
                    configData.setResolution(resolutionValue);

                    ConfigValue framerateValue = new ConfigValue();
                    if (json.has("frame_front_normal")) {
                        framerateValue.frontNomal = json.getInt("frame_front_normal");
                    }
                    if (json.has("frame_front_parking")) {
                        framerateValue.frontPark = json.getInt("frame_front_parking");
                    }
                    if (json.has("frame_rear_normal")) {
                        framerateValue.rearNormal = json.getInt("frame_rear_normal");
                    }
                    if (json.has("frame_rear_parking")) {
                        framerateValue.rearPark = json.getInt("frame_rear_parking");
                    }
                    configData.setFramerate(framerateValue);

                    ConfigValue sensValue = new ConfigValue();
                    sensValue.normal = json.getInt("sens_normal");
                    sensValue.parking = json.getInt("sens_parking");
                    sensValue.motion = json.getInt("sens_motion");
                    configData.setSensitivity(sensValue);

                    configData.setMemory_alloction(json.getInt("memory"));

                    // The atlan_* and alarm_* values are set only when present. A value from an
                    // earlier reply stays if the key is left out.
                    if (json.has("atlan_route")) {
                        configData.setAtlan_route(json.getInt("atlan_route"));
                    }
                    if (json.has("atlan_safe")) {
                        configData.setAtlan_safe(json.getInt("atlan_safe"));
                    }
                    if (json.has("atlan_speed")) {
                        configData.setAtlan_speed(json.getInt("atlan_speed"));
                    }
                    if (json.has("atlan_dis")) {
                        configData.setAtlan_distance(json.getInt("atlan_dis"));
                    }
                    if (json.has("alarm_location")) {
                        configData.setAlarm_location(json.getInt("alarm_location"));
                    }
                    if (json.has("alarm_event")) {
                        configData.setAlarm_event(json.getInt("alarm_event"));
                    }
                    if (json.has("alarm_time")) {
                        configData.setAlarm_time(json.getInt("alarm_time"));
                    }
                    if (json.has("alarm_voltage")) {
                        configData.setAlarm_voltage(json.getInt("alarm_voltage"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // This call sits outside the try, so the listener is told even when parsing
                // stopped partway.
                if (fineVuSettingsListener_ != null) {
                    fineVuSettingsListener_.onFvConfigData(json);
                }

                break;
            case FINEVU_CMD_SET_SETTINGS: // result of setting the configuration
                json = null;
                try {
                    json = new JSONObject((String) param);
                    int rval = json.getInt("rval");

                    // A missing "time" or "reboot" counts as 0. The result goes to the settings
                    // listener whatever rval is.
                    int nBusyTime = 0;
                    int nRequireReboot = 0;
                    if (json.has("time")) {
                        nBusyTime =  json.getInt("time");
                    }
                    if (json.has("reboot")) {
                        nRequireReboot = json.getInt("reboot");
                    }

                    if (fineVuSettingsListener_ != null) {
                        fineVuSettingsListener_.onFvResultSetConfigData(rval, nBusyTime, nRequireReboot);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;

            case FINEVU_CMD_FORMAT:
                json = null;
                try {
                    json = new JSONObject((String) param);
                    int rval = json.getInt("rval");
                    // For format, factory reset and reboot, "time" is required and "reboot" is
                    // optional. onReboot is called only for a positive reboot value.
                    int nBusyTime = json.getInt("time");
                    if (fineVuConnectionListener_ != null && nBusyTime > 0) {
                        fineVuConnectionListener_.onBusyTime(type, nBusyTime);
                    }
                    if (json.has("reboot")) {
                        int nNeedReboot = json.getInt("reboot");
                        if (fineVuConnectionListener_ != null && nNeedReboot > 0) {
                            fineVuConnectionListener_.onReboot(nNeedReboot);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case FINEVU_CMD_FACTORY_RESET:
                json = null;
                try {
                    json = new JSONObject((String) param);
                    int rval = json.getInt("rval");
                    int nBusyTime = json.getInt("time");

                    if (fineVuConnectionListener_ != null && nBusyTime > 0) {
                        fineVuConnectionListener_.onBusyTime(type, nBusyTime);
                    }
                    if (json.has("reboot")) {
                        int nNeedReboot = json.getInt("reboot");
                        if (fineVuConnectionListener_ != null && nNeedReboot > 0) {
                            fineVuConnectionListener_.onReboot(nNeedReboot);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case FINEVU_CMD_REBOOT:
                json = null;
                try {
                    json = new JSONObject((String) param);
                    int rval = json.getInt("rval");

                    int nBusyTime = json.getInt("time");
                    if (fineVuConnectionListener_ != null && nBusyTime > 0) {
                        fineVuConnectionListener_.onBusyTime(type, nBusyTime);
                    }
                    if (json.has("reboot")) {
                        int nNeedReboot = json.getInt("reboot");
                        if (fineVuConnectionListener_ != null && nNeedReboot > 0) {
                            fineVuConnectionListener_.onReboot(nNeedReboot);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case FINEVU_CMD_START_RTSP:
                json = null;
                try {
                    json = new JSONObject((String) param);
                    int rval = json.getInt("rval");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case FINEVU_CMD_START_FTP: // FTP started
                json = null;
                try {
                    json = new JSONObject((String) param);
                    int rval = json.getInt("rval");
                    // Unlike the other commands, onStartFtp is called even when the time is 0 or
                    // negative.
                    int nBusyTime = json.getInt("time");
                    if (fineVuConnectionListener_ != null) {
                        fineVuConnectionListener_.onStartFtp(nBusyTime);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case FINEVU_CMD_STOP_FTP: // FTP stopped
                json = null;
                try {
                    json = new JSONObject((String) param);
                    int rval = json.getInt("rval");
                    int nBusyTime = json.getInt("time");
                    if (fineVuConnectionListener_ != null && nBusyTime > 0) {
                        fineVuConnectionListener_.onBusyTime(type, nBusyTime);
                    }
                    // onStopFtp is called only when the reply has a "reboot" key, so a reply
                    // without one sends only the busy callback.
                    if (json.has("reboot")) {
                        int nNeedReboot = json.getInt("reboot");
                        if (fineVuConnectionListener_ != null) {
                            fineVuConnectionListener_.onStopFtp(nBusyTime, nNeedReboot);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case FINEVU_CMD_FTP_DISCONNECTED: // FTP disconnected
                Logger.e("", "##### FINE_CMD_FTP_DISCONNECTED : " + mIsConncted);
                // The disconnect is sent back to the camera only while a session is active.
                if (mIsConncted)
                    sendFtpDisconnected();
                break;
            case FINEVU_CMD_INFO: // device info
                json = null;
                try {
                    json = new JSONObject((String) param);
                    int rval = json.getInt("rval");
                    // Device fields are updated only when rval is 0, but the listener gets the
                    // reply for any rval.
                    if (rval == 0) {
                        if (devInfo == null) {
                            devInfo = new DeviceInfo();
                        }
                        devInfo.setVersion(json.getString("version"));
                        devInfo.setModelName(json.getString("model"));
                        devInfo.setSerial(json.getString("serial"));
                        devInfo.setSafeDrive(json.getString("safedrive"));

                        // While HomeActivity.mbUpdateing is set, the saved firmware and safedrive
                        // versions are left unchanged.
                        if (!HomeActivity.mbUpdateing) {
                            prefManager.setString("PREF_KEY_FW_VER", json.getString("version"));
                            prefManager.setString("PREF_KEY_PARKINGCAM_VER", json.getString("safedrive"));
                        }

                        if (json.has("date")) {
                            devInfo.setDate(json.getString("date"));
                        }
                        if (json.has("time")) {
                            devInfo.setTime(json.getString("time"));
                        }
                        if (json.has("voltage")) {
                            // Numeric fields are stored as decimal strings. For example, a voltage
                            // of 12 is stored as "12".
                            devInfo.setVoltage(Integer.toString(json.getInt("voltage")));
                        }
                        if (json.has("gsensor")) {
                            devInfo.setgSensor(Integer.toString(json.getInt("gsensor")));
                        }
                        if (json.has("speed")) {
                            devInfo.setSpeed(Integer.toString(json.getInt("speed")));
                        }
                        if (json.has("latitude")) {
                            devInfo.setLatitude(Integer.toString(json.getInt("latitude")));
                        }
                        if (json.has("longitude")) {
                            devInfo.setLongitude(Integer.toString(json.getInt("longitude")));
                        }
                    }

                    if (fineVuConnectionListener_ != null) {
                        fineVuConnectionListener_.onFvInfo(json);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case FINEVU_CMD_REGISTER: // register
                try {
                    json = new JSONObject((String) param);
                    int rval = json.getInt("rval");

                    if (mRegListener != null) {
                        Logger.d("csla", "IChannelListener.FINEVU_CMD_REGISTER");

                        // Only rval 0 counts as success. Without a registration listener the reply
                        // is parsed and then dropped.
                        if (rval == 0) { // success
                            mRegListener.onRegisterResult(true);
                        } else { // fail
                            mRegListener.onRegisterResult(false);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Unlike destory, this keeps the RemoteCam so a new session can be started on the same object.
     */
    private void resetRemoteCamera() {
        mIsConncted = false;
        if (mRemoteCam != null) {
            mRemoteCam.reset();
        }
    }

    /**
     * Both dialogs are dismissed, but the references are kept. So a later progress update still
     * reaches the old progress dialog.
     */
    private void dismissDialog() {
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
        if (mAlertDialog != null)
            mAlertDialog.dismiss();
    }

    private void showAlertDialog(String title, String message) {
        if (curActivity == null)
            return;
        // Any open dialog is closed first, so only one dialog from this class is on screen at a
        // time.
        dismissDialog();
        mAlertDialog = new AlertDialog.Builder(curActivity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    private void showWaitDialog(String message) {
        if (curActivity == null)
            return;
        dismissDialog();
        mProgressDialog = new ProgressDialog(curActivity);
        mProgressDialog.setTitle("PLEASE WAIT ...");
        mProgressDialog.setMessage(message);
        // The dialog cannot be cancelled by the user. Only a later event or another dialog closes
        // it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void showProgressDialog(String message, DialogInterface.OnClickListener listener) {
        if (curActivity == null)
            return;
        dismissDialog();
        mProgressDialog = new ProgressDialog(curActivity);
        mProgressDialog.setTitle(message);
        // The maximum of 100 matches the percentage sent with progress events. The Cancel button
        // runs the caller's listener.
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", listener);
        mProgressDialog.show();
    }

    public boolean isConnected() {
        return mIsConncted;
    }

    /**
     * Lets callers override the flag that session events would otherwise keep.
     */
    public void setConnected(boolean isConnected) {
        this.mIsConncted = isConnected;
    }

    public void fv_setSettings(ConfigData data) {
        JSONObject obj = new JSONObject();
        try {
            // Each string field must hold an integer. Integer.parseInt throws
            // NumberFormatException otherwise, and that reaches the caller because only
            // JSONException is caught.
            obj.accumulate("spk_vol", Integer.parseInt(data.getSpk_vol()));
            obj.accumulate("mic_vol", Integer.parseInt(data.getMic_vol()));
            obj.accumulate("cutoff_voltage", Integer.parseInt(data.getCutoff_voltage()));
            obj.accumulate("cutoff_time", Integer.parseInt(data.getCutoff_time()));
            obj.accumulate("timezone", Integer.parseInt(data.getTimezone()));
            obj.accumulate("date", data.getDate());
            obj.accumulate("time", data.getTime());

            // Only these keys are sent. Resolution, frame rate, atlan and alarm values read from
            // the device are not included.
            ConfigValue ssValue = data.getSensitivity();
            obj.accumulate("sens_normal", ssValue.normal);
            obj.accumulate("sens_parking", ssValue.parking);
            obj.accumulate("sens_motion", ssValue.motion);

            obj.accumulate("memory", data.getMemory_alloction());

            Logger.d(obj.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The object is sent even if a JSONException stopped it partway. The reply arrives later
        // as the set-settings event.
        if (mRemoteCam != null) {
            mRemoteCam.fv_setSettings(obj);
        }
    }

    public void fv_rebootDevice() {
        if (mRemoteCam != null) {
            mRemoteCam.fv_rebootDevice();
        }
    }

    public void fv_factoryReset() {
        if (mRemoteCam != null) {
            mRemoteCam.fv_factoryReset();
        }
    }

    public void fv_formatMemory() {
        if (mRemoteCam != null) {
            mRemoteCam.fv_formatMemory();
        }
    }

    public void fv_capturePic() {
        if (mRemoteCam != null) {
            mRemoteCam.fv_capturePic();
        }
    }

    public void fv_emergencyRec() {
        if (mRemoteCam != null) {
            mRemoteCam.fv_emergencyRec();
        }
    }

    public void fv_fileList(int nType) {
        if (mRemoteCam != null) {
            mRemoteCam.fv_fileList(nType);
        }
    }

    public void fv_startApp(int nType) {
        // On a new object, accumulate with a single key works like put. The reply arrives as the
        // start-app event, which may report a busy time.
        JSONObject obj = new JSONObject();
        try {
            obj.accumulate("type", nType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (mRemoteCam != null) {
            mRemoteCam.fv_startApp(obj);
        }
    }

    public void fv_stopApp(int nType) {
        JSONObject obj = new JSONObject();
        try {
            obj.accumulate("type", nType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (mRemoteCam != null) {
            mRemoteCam.fv_stopApp(obj);
        }
    }

    public void fv_startRTSP(boolean isFront , int nType) {
        JSONObject obj = new JSONObject();
        try {
            // true sends channel 0 and false sends channel 1, together with the given resolution
            // type.
            obj.accumulate("channel", isFront ? 0 : 1);
            obj.accumulate("resol", nType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (mRemoteCam != null) {
            mRemoteCam.fv_startRtsp(obj);
        }
    }

    public void fv_stopRTSP() {
        if (mRemoteCam != null) {
            mRemoteCam.fv_stopRtsp();
        }
    }

    public void fv_startFtp(int nType) {
        Logger.i(TAG, "# start FTP : " + nType);
        JSONObject obj = new JSONObject();
        try {
            // The reply comes back as the start-FTP event, which reports the time through
            // onStartFtp.
            obj.accumulate("type", nType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (mRemoteCam != null) {
            mRemoteCam.fv_startFtp(obj);
        }
    }

    public void fv_stopFtp(int nType) {
        Logger.i(TAG, "# stop FTP : " + nType);
        JSONObject obj = new JSONObject();
        try {
            obj.accumulate("type", nType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (mRemoteCam != null) {
            mRemoteCam.fv_stopFtp(obj);
        }
    }

    public void fv_registerSSID_PW(String sn, String password) {
        JSONObject obj = new JSONObject();
        try {
            // The serial and password are sent as one JSON object in a single request.
            obj.accumulate("serial", sn);
            obj.accumulate("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (mRemoteCam != null) {
            mRemoteCam.fv_registerSSID_PW(obj);
        }
    }

    public void fv_register() {
        if (mRemoteCam != null) {
            mRemoteCam.fv_register();
        }
    }

    public void fv_ping() {
        if (mRemoteCam != null) {
            mRemoteCam.fv_ping();
        }
    }

    /**
     * Read on every command timeout. false makes that timeout reset the link at once.
     */
    public void setBBXReachable(boolean BBXReachable) {
        this.BBXReachable = BBXReachable;
    }

    public boolean isBBXReachable() {
        return BBXReachable;
    }
}
