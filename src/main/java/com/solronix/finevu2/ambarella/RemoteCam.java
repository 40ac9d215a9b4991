/*
 * Keeps one TCP command connection to the camera and runs its request and reply protocol over it.
 * Public calls queue tasks on a single worker thread; each task's request() writes a line through
 * send() and then waits on mLock until the reader thread, through onMessage(), puts the matching
 * reply into mWaitReply. mGeneration ties each reader thread and waiting request to one
 * connection: closeLocked() bumps it and wakes waiters, so work bound to a closed connection ends
 * without a second report. Other requests fail with CMD_CHANNEL_ERROR_BROKEN_CHANNEL until
 * startSession() has connected, and they carry token 0 until its reply arrives.
 */
package com.solronix.finevu2.ambarella;

import android.content.Context;

import com.solronix.finevu2.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The camera link over Wi-Fi. The command channel (TCP, default 7878) carries JSON objects, one
 * per line. A request has "token" (0 before a session) and "msg_id", plus the caller's fields; the
 * reply has the same "msg_id" and "rval" (0 = OK, negative = error, -4 = invalid token). Camera
 * notices come unasked on the same channel. Requests go out one at a time on a worker thread, each
 * waiting for its reply, so the camera sees them in order. An upload first tells the camera the
 * name, size and MD5 (put-file request), then streams the raw bytes on the data channel (TCP,
 * default 8787); the camera confirms with a "put_file_complete" notice.
 * Everything heard is handed to the IChannelListener, see the types there.
 */
public class RemoteCam {

    private static final String TAG = "RemoteCam";

    /**
     * msg_id values that onMessage translates or silences instead of passing them on as event
     * types.
     */
    private static final int AMBA_NOTIFICATION = 7;
    private static final int AMBA_START_SESSION = 0x101;
    private static final int AMBA_STOP_SESSION = 0x102;
    private static final int AMBA_PUT_FILE = 0x506;
    private static final int AMBA_CANCEL_FILE_XFER = 0x507;
    private static final int AMBA_QUERY_SESSION_HOLDER = 0x50D;

    /**
     * rval for an unaccepted token; a reply carrying it in onMessage's default branch becomes
     * CMD_CHANNEL_ERROR_INVALID_TOKEN.
     */
    private static final int RVAL_INVALID_TOKEN = -4;

    /**
     * Milliseconds: CONNECT_TIMEOUT bounds each connect on either channel, REPLY_TIMEOUT each wait
     * in request().
     */
    private static final int CONNECT_TIMEOUT = 3000;
    private static final int REPLY_TIMEOUT = 10000;

    private IChannelListener mListener;
    private int mConnectivity;
    private String mWifiSsid;
    private String mWifiIp;
    private String mCamIp;
    private int mCmdPort = 7878;
    private int mDataPort = 8787;
    private boolean mQuerySessionFlag;

    // one worker, gone after 30 s idle
    private final ThreadPoolExecutor mWorker = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, TAG + "-worker");
            thread.setDaemon(true);
            return thread;
        }
    });

    // mLock guards the sockets, the generation and the awaited reply; mWriteLock the writes.
    private final Object mLock = new Object();
    /**
     * Writes take only mWriteLock, so a write stuck on the socket never holds mLock; the reader
     * can still hand over replies and closeLocked can still close the socket, which ends the stuck
     * write with an IOException. It also keeps lines written by the worker and by notice callers
     * from mixing.
     */
    private final Object mWriteLock = new Object();
    private Socket mCmdSocket;
    private Writer mCmdWriter;
    private Socket mDataSocket;
    // bumped on every close, so a reader of an old socket stays quiet
    private int mGeneration;
    /**
     * msg_id of the one request now waiting (0 when none) and the reply the reader found for it;
     * both change only under mLock.
     */
    private int mWaitMsgId;
    private JSONObject mWaitReply;

    /**
     * Written by the reader thread in onMessage and by closeLocked, read by whatever thread builds
     * a message, hence volatile.
     */
    private volatile int mToken;
    /**
     * Set from caller threads and polled by the upload loop on the worker, so a cancel takes
     * effect between two chunks.
     */
    private volatile boolean mPutCancelled;
    private String mLastCmd;

    /**
     * The context is not kept.
     */
    public RemoteCam(Context context) {
    }

    /**
     * Callbacks arrive on the worker thread, on the reader thread, or on the thread that called a
     * notice method when its write fails.
     */
    public RemoteCam setChannelListener(IChannelListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Kept for the log; the link is TCP over Wi-Fi whatever the value.
     */
    public RemoteCam setConnectivity(int connectivity) {
        mConnectivity = connectivity;
        return this;
    }

    /**
     * The phone's own SSID and address, for the log.
     */
    public RemoteCam setWifiInfo(String ssid, String ip) {
        mWifiSsid = ssid;
        mWifiIp = ip;
        return this;
    }

    /**
     * With the flag set, the camera's question whether this client still holds the session is
     * passed on as CMD_CHANNEL_EVENT_QUERY_SESSION_HOLDER; without it the question goes unanswered
     * and the camera hands the session to the client asking for it.
     */
    public void setQuerySessionFlag(boolean flag) {
        mQuerySessionFlag = flag;
    }

    /**
     * The camera's address; used from the next connect on.
     */
    public void setWifiIP(String ip, int cmdPort, int dataPort) {
        mCamIp = ip;
        mCmdPort = cmdPort;
        mDataPort = dataPort;
    }

    /**
     * Connects only when no channel is open; a failed connect has already emitted
     * CMD_CHANNEL_ERROR_CONNECT, so the task just ends. The reply sets mToken in onMessage before
     * this request wakes.
     */
    public void startSession() {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                if (!isOpen() && !connect()) {
                    return;
                }
                request(AMBA_START_SESSION, null);
            }
        });
    }

    public void stopSession() {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                if (!isOpen()) {
                    // Nothing to close: report the end at once with token 0.
                    emit(IChannelListener.CMD_CHANNEL_EVENT_END_SESSION, 0);
                    return;
                }
                JSONObject reply = request(AMBA_STOP_SESSION, null);
                // The channels close only after an OK reply; on an error or a timeout the
                // connection stays open and the token stays as onMessage left it.
                if (reply != null && reply.optInt("rval", -1) == 0) {
                    synchronized (mLock) {
                        closeLocked();
                    }
                }
            }
        });
    }

    /**
     * Drops the queued requests and both channels without telling the listener.
     */
    public void reset() {
        // Only queued tasks are dropped. A running request or upload ends because the flag is set
        // and closeLocked bumps the generation, so the request returns null without a timeout
        // report and the old reader's brokenChannel finds a stale generation and stays silent.
        mWorker.getQueue().clear();
        mPutCancelled = true;
        synchronized (mLock) {
            closeLocked();
        }
    }

    /**
     * Answers the camera's session-holder question: this client keeps the session.
     */
    public void actionQuerySessionHolder() {
        JSONObject msg = new JSONObject();
        try {
            msg.put("rval", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent as a notice so the answer goes out at once, even while the worker waits on another
        // request.
        sendNotice(AMBA_QUERY_SESSION_HOLDER, msg);
    }

    /**
     * Acknowledges the camera's FTP-disconnected notice.
     */
    public void sendFtpDisconnected() {
        sendNotice(IChannelListener.FINEVU_CMD_FTP_DISCONNECTED, null);
    }

    public void debugLastCmdResponse(String response) {
        // mLastCmd is the last line send wrote, from any thread.
        Logger.d(TAG, "last command : " + mLastCmd + " / response : " + response);
    }

    /**
     * Each fv_ method queues one request whose msg_id is also its listener type; onMessage's
     * default branch passes the reply on with the whole JSON text, or as
     * CMD_CHANNEL_ERROR_INVALID_TOKEN with the msg_id when rval is -4.
     */
    public void fv_ping() {
        post(IChannelListener.FINEVU_CMD_PING, null);
    }

    public void fv_info() {
        post(IChannelListener.FINEVU_CMD_INFO, null);
    }

    public void fv_getSettings() {
        post(IChannelListener.FINEVU_CMD_GET_SETTINGS, null);
    }

    public void fv_setSettings(JSONObject settings) {
        post(IChannelListener.FINEVU_CMD_SET_SETTINGS, settings);
    }

    public void fv_rebootDevice() {
        post(IChannelListener.FINEVU_CMD_REBOOT, null);
    }

    public void fv_factoryReset() {
        post(IChannelListener.FINEVU_CMD_FACTORY_RESET, null);
    }

    public void fv_formatMemory() {
        post(IChannelListener.FINEVU_CMD_FORMAT, null);
    }

    public void fv_capturePic() {
        post(IChannelListener.FINEVU_CMD_CAPTURE, null);
    }

    public void fv_emergencyRec() {
        post(IChannelListener.FINEVU_CMD_EMERGENCY_REC, null);
    }

    /**
     * nType: 0 normal, 1 event, 2 parking, 3 motion, 4 camcorder, 5 myfolder.
     */
    public void fv_fileList(int nType) {
        JSONObject fields = new JSONObject();
        try {
            // fv_fileList(1) sends type 1 (event files) next to the token and msg_id 4200.
            fields.put("type", nType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post(IChannelListener.FINEVU_CMD_FILE_LIST, fields);
    }

    public void fv_startApp(JSONObject param) {
        post(IChannelListener.FINEVU_CMD_START_APP, param);
    }

    public void fv_stopApp(JSONObject param) {
        post(IChannelListener.FINEVU_CMD_STOP_APP, param);
    }

    public void fv_startRtsp(JSONObject param) {
        post(IChannelListener.FINEVU_CMD_START_RTSP, param);
    }

    public void fv_stopRtsp() {
        post(IChannelListener.FINEVU_CMD_STOP_RTSP, null);
    }

    public void fv_startFtp(JSONObject param) {
        post(IChannelListener.FINEVU_CMD_START_FTP, param);
    }

    public void fv_stopFtp(JSONObject param) {
        post(IChannelListener.FINEVU_CMD_STOP_FTP, param);
    }

    public void fv_registerSSID_PW(JSONObject param) {
        post(IChannelListener.FINEVU_CMD_REGISTER, param);
    }

    /**
     * Same msg_id as fv_registerSSID_PW, sent with no fields of its own.
     */
    public void fv_register() {
        post(IChannelListener.FINEVU_CMD_REGISTER, null);
    }

    public void fv_tbt(JSONObject param) {
        post(IChannelListener.FINEVU_CMD_TBT, param);
    }

    /**
     * Uploads a local file into the camera folder remoteDir (e.g. "/firmware").
     */
    public void putFile(final String localPath, final String remoteDir) {
        // Cleared on the caller thread before queuing, so a cancel made before this call is
        // dropped, while a cancel made after it stops the task even if it has not started, because
        // doPutFile checks the flag after hashing and in its copy loop.
        mPutCancelled = false;
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                doPutFile(localPath, remoteDir);
            }
        });
    }

    public void cancelPutFile(String name) {
        // Three steps: the flag stops the copy loop, the notice tells the camera, and closing the
        // data socket ends a write blocked on it.
        mPutCancelled = true;
        cancelTransfer(name);
        Socket dataSocket;
        synchronized (mLock) {
            // The socket is taken under mLock and closed outside it; doPutFile's finally closes it
            // again, which has no effect on a closed socket.
            dataSocket = mDataSocket;
        }
        closeQuietly(dataSocket);
    }

    public void cancelGetFile(String name) {
        // Only the camera is told; no local state changes.
        cancelTransfer(name);
    }

    private void cancelTransfer(String name) {
        JSONObject fields = new JSONObject();
        try {
            fields.put("param", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendNotice(AMBA_CANCEL_FILE_XFER, fields);
    }

    /**
     * Queued so requests reach the camera one at a time, in call order.
     */
    private void post(final int msgId, final JSONObject fields) {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                request(msgId, fields);
            }
        });
    }

    private boolean isOpen() {
        synchronized (mLock) {
            return mCmdWriter != null;
        }
    }

    /**
     * Runs on the worker; a null camera address or a bad port shows up as IllegalArgumentException
     * from InetSocketAddress and is reported like a failed connect.
     */
    private boolean connect() {
        Logger.d(TAG, "connect " + mCamIp + ":" + mCmdPort + " (connectivity " + mConnectivity
                + ", phone " + mWifiSsid + " " + mWifiIp + ")");
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(mCamIp, mCmdPort), CONNECT_TIMEOUT);
            Writer writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            int generation;
            synchronized (mLock) {
                // closeLocked bumps the generation before the new socket is stored, so the new
                // reader gets a number that no older reader or waiting request shares.
                closeLocked();
                mCmdSocket = socket;
                mCmdWriter = writer;
                generation = mGeneration;
            }
            startReader(reader, generation);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            Logger.e(TAG, "connect failed : " + e.getMessage());
            closeQuietly(socket);
            emit(IChannelListener.CMD_CHANNEL_ERROR_CONNECT, mCamIp + ":" + mCmdPort);
            return false;
        }
    }

    /**
     * One daemon reader per connection. It ends at end of stream or on an IOException, also when
     * closeLocked closes the socket, and then calls brokenChannel with its own generation, which
     * reports only if this connection is still the current one.
     */
    private void startReader(final BufferedReader reader, final int generation) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String reason = "closed by camera";
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Blank lines are skipped; every other line goes to onMessage, which takes
                        // it as one JSON object.
                        if (line.length() > 0) {
                            onMessage(line);
                        }
                    }
                } catch (IOException e) {
                    reason = e.getMessage();
                }
                brokenChannel(generation, reason);
            }
        }, TAG + "-reader");
        thread.setDaemon(true);
        thread.start();
    }

    private void onMessage(String text) {
        Logger.d(TAG, "<< " + text);
        JSONObject msg;
        try {
            msg = new JSONObject(text);
        } catch (JSONException e) {
            // A line that is not JSON reaches the listener as a log event.
            emit(IChannelListener.CMD_CHANNEL_EVENT_LOG, text);
            return;
        }
        // A message without msg_id takes -1 and becomes a log event; one without rval counts as OK
        // for the session cases.
        int msgId = msg.optInt("msg_id", -1);
        int rval = msg.optInt("rval", 0);

        // state first, then wake the waiting request, then tell the listener
        int type = msgId;
        Object param = text;
        switch (msgId) {
            case AMBA_START_SESSION:
                if (rval == 0) {
                    // The token comes in "param" of the start-session reply; a refusal leaves
                    // mToken unchanged.
                    mToken = msg.optInt("param", 0);
                }
                type = IChannelListener.CMD_CHANNEL_EVENT_START_SESSION;
                // Success passes the token, a refusal the negative rval.
                param = (rval == 0) ? mToken : rval;
                break;
            case AMBA_STOP_SESSION:
                if (rval == 0) {
                    mToken = 0;
                }
                type = IChannelListener.CMD_CHANNEL_EVENT_END_SESSION;
                param = mToken;
                break;
            case AMBA_NOTIFICATION:
                if ("put_file_complete".equals(msg.optString("type"))) {
                    type = IChannelListener.DATA_CHANNEL_EVENT_PUT_FINISH;
                    param = msg.optString("param");
                } else {
                    type = IChannelListener.CMD_CHANNEL_EVENT_LOG;
                }
                break;
            case AMBA_QUERY_SESSION_HOLDER:
                type = mQuerySessionFlag ? IChannelListener.CMD_CHANNEL_EVENT_QUERY_SESSION_HOLDER : 0;
                param = null;
                break;
            case AMBA_PUT_FILE:
            case AMBA_CANCEL_FILE_XFER:
                // the worker reads the put-file reply itself
                type = (rval < 0) ? IChannelListener.CMD_CHANNEL_EVENT_LOG : 0;
                break;
            case -1:
                type = IChannelListener.CMD_CHANNEL_EVENT_LOG;
                break;
            default:
                // Everything else, camera notices included, passes through with msg_id as the type
                // and the raw text as param.
                if (rval == RVAL_INVALID_TOKEN) {
                    type = IChannelListener.CMD_CHANNEL_ERROR_INVALID_TOKEN;
                    param = msgId;
                }
                break;
        }

        // Only messages with rval can be replies; the first one whose msg_id matches the waiting
        // request is kept and wakes it, and a later duplicate is ignored.
        if (msg.has("rval")) {
            synchronized (mLock) {
                if (msgId == mWaitMsgId && mWaitReply == null) {
                    mWaitReply = msg;
                    mLock.notifyAll();
                }
            }
        }
        if (type != 0) {
            emit(type, param);
        }
    }

    /**
     * Sends one request and waits for its reply. Returns null when nothing came back; a timeout
     * is reported, a channel closed meanwhile is not (it was reported where it closed).
     */
    private JSONObject request(int msgId, JSONObject fields) {
        JSONObject req = message(msgId, fields);
        int generation;
        synchronized (mLock) {
            if (mCmdWriter != null) {
                generation = mGeneration;
                // The wait slot is set before sending, so a reply that arrives before this thread
                // starts waiting is still caught.
                mWaitMsgId = msgId;
                mWaitReply = null;
            } else {
                // -1 marks no connection; the counter starts at 0 and is only incremented.
                generation = -1;
            }
        }
        if (generation < 0) {
            Logger.e(TAG, "not connected, " + msgId + " not sent");
            emit(IChannelListener.CMD_CHANNEL_ERROR_BROKEN_CHANNEL, "not connected");
            return null;
        }
        if (!send(req)) {
            return null;
        }

        // The loop recomputes the time left after each wake-up because wait() can return early:
        // waking 3 000 ms in leaves 7 000 ms to wait.
        long deadline = System.currentTimeMillis() + REPLY_TIMEOUT;
        synchronized (mLock) {
            while (mWaitReply == null && generation == mGeneration) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    mLock.wait(left);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait and is reported as a timeout.
                    break;
                }
            }
            JSONObject reply = mWaitReply;
            // Clearing mWaitMsgId makes onMessage ignore a late reply to this request.
            mWaitMsgId = 0;
            mWaitReply = null;
            // A close during the wait returns null without a report; the close was reported where
            // it happened, or not at all for reset and stopSession.
            if (reply != null || generation != mGeneration) {
                return reply;
            }
        }
        Logger.e(TAG, "no reply to " + msgId);
        emit(IChannelListener.CMD_CHANNEL_ERROR_TIMEOUT, msgId);
        return null;
    }

    /**
     * Sends a message that gets no reply, right away (not behind queued requests).
     */
    private void sendNotice(int msgId, JSONObject fields) {
        // Runs on the caller's thread with the current token; a failed write is reported through
        // brokenChannel by send.
        if (!isOpen()) {
            Logger.e(TAG, "not connected, " + msgId + " not sent");
            return;
        }
        send(message(msgId, fields));
    }

    /**
     * Caller fields are copied first, so a "token" or "msg_id" among them is overwritten;
     * start-session always sends token 0.
     */
    private JSONObject message(int msgId, JSONObject fields) {
        JSONObject msg = new JSONObject();
        try {
            if (fields != null) {
                Iterator<String> keys = fields.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    msg.put(key, fields.get(key));
                }
            }
            msg.put("token", (msgId == AMBA_START_SESSION) ? 0 : mToken);
            msg.put("msg_id", msgId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * The writer and the generation are taken together under mLock, so a failed write closes only
     * the connection it was written to.
     */
    private boolean send(JSONObject msg) {
        String text = msg.toString();
        Writer writer;
        int generation;
        synchronized (mLock) {
            writer = mCmdWriter;
            generation = mGeneration;
        }
        if (writer == null) {
            return false;
        }
        try {
            synchronized (mWriteLock) {
                // One JSON object per line, the same framing the reader splits on.
                writer.write(text + "\n");
                writer.flush();
                mLastCmd = text;
            }
            Logger.d(TAG, ">> " + text);
            return true;
        } catch (IOException e) {
            brokenChannel(generation, e.getMessage());
            return false;
        }
    }

    /**
     * A stale generation means the connection was already closed or replaced, so a reader and a
     * send failing on the same break report it only once.
     */
    private void brokenChannel(int generation, String reason) {
        synchronized (mLock) {
            if (generation != mGeneration) {
                return;
            }
            closeLocked();
        }
        Logger.e(TAG, "channel broken : " + reason);
        emit(IChannelListener.CMD_CHANNEL_ERROR_BROKEN_CHANNEL, reason);
    }

    /**
     * The caller holds mLock. Bumping the generation first makes the old reader's brokenChannel
     * stale; closing the data socket stops an upload; notifyAll wakes a waiting request so it
     * returns null. The listener is not told.
     */
    private void closeLocked() {
        mGeneration++;
        closeQuietly(mCmdSocket);
        closeQuietly(mDataSocket);
        mCmdSocket = null;
        mCmdWriter = null;
        mDataSocket = null;
        mToken = 0;
        mLock.notifyAll();
    }

    private void doPutFile(String localPath, String remoteDir) {
        File file = new File(localPath);
        String remotePath = remoteDir + "/" + file.getName();

        // Sent before hashing, which reads the whole file and can take a while for a large one.
        emit(IChannelListener.DATA_CHANNEL_EVENT_PUT_MD5, null);
        String md5;
        try {
            md5 = md5(file);
        } catch (IOException e) {
            Logger.e(TAG, "cannot read " + localPath + " : " + e.getMessage());
            emit(IChannelListener.CMD_CHANNEL_EVENT_LOG, "cannot read " + localPath);
            return;
        }

        JSONObject fields = new JSONObject();
        try {
            fields.put("param", remotePath);
            fields.put("size", file.length());
            fields.put("md5sum", md5);
            fields.put("offset", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A cancel that arrives during hashing stops here, before the camera hears of the upload.
        if (mPutCancelled) {
            return;
        }
        JSONObject reply = request(AMBA_PUT_FILE, fields);
        // No reply or a non-zero rval ends the upload; a negative rval was already passed on by
        // onMessage as a log event.
        if (reply == null || reply.optInt("rval", -1) != 0) {
            return;
        }
        emit(IChannelListener.DATA_CHANNEL_EVENT_PUT_START, remotePath);

        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(mCamIp, mDataPort), CONNECT_TIMEOUT);
        } catch (IOException e) {
            closeQuietly(socket);
            emit(IChannelListener.CMD_CHANNEL_EVENT_SOCKET_CONNECT_ERROR, mCamIp + ":" + mDataPort);
            return;
        }
        synchronized (mLock) {
            // Published so cancelPutFile and closeLocked can close it from other threads.
            mDataSocket = socket;
        }
        // At least 1 so an empty file does not divide by zero.
        long size = Math.max(1, file.length());
        try (InputStream in = new FileInputStream(file)) {
            OutputStream out = socket.getOutputStream();
            byte[] buffer = new byte[8192];
            long sent = 0;
            int lastPercent = -1;
            int n;
            while (!mPutCancelled && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                sent += n;
                // Progress is sent only when the whole percent changes: for a 1 000 000-byte file
                // the first 8 192-byte chunk gives 819 200 / 1 000 000 = 0 %, the second 1 %.
                int percent = (int) (sent * 100 / size);
                if (percent != lastPercent) {
                    lastPercent = percent;
                    emit(IChannelListener.DATA_CHANNEL_EVENT_PUT_PROGRESS, percent);
                }
            }
            // The end of the copy sends no finish event; DATA_CHANNEL_EVENT_PUT_FINISH comes from
            // the camera's put_file_complete notice.
            out.flush();
        } catch (IOException e) {
            // A cancel that closes the socket also lands here and is only logged.
            Logger.e(TAG, "upload " + remotePath + " stopped : " + e.getMessage());
        } finally {
            synchronized (mLock) {
                // Compared first because closeLocked may already have cleared the field.
                if (mDataSocket == socket) {
                    mDataSocket = null;
                }
            }
            closeQuietly(socket);
        }
    }

    private static String md5(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Wrapped so the caller handles one exception type.
            throw new IOException(e);
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // Two lowercase hex digits per byte, 32 characters in all: byte 10 gives "0a".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void closeQuietly(Socket socket) {
        // Null-safe because mCmdSocket and mDataSocket are null when not open.
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void emit(int type, Object param) {
        // Read once into a local so a concurrent setChannelListener(null) cannot strike between
        // the check and the call.
        IChannelListener listener = mListener;
        if (listener != null) {
            listener.onChannelEvent(type, param);
        }
    }
}
