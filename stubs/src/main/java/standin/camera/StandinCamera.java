/*
 * Stand-in for the dash camera on Wi-Fi: answers the app's RemoteCam on this machine from a
 * CameraState. Command channel (default TCP 7878): JSON objects, one per line; a request has
 * "token" and "msg_id", the reply the same "msg_id" and "rval" (0 OK, -1 failed or unknown,
 * -3 session held by another client, -4 invalid token). Data channel (default 8787): the raw
 * bytes of an upload announced by a put-file request. FTP (default 1404) on the recordings
 * folder. One client holds the session at a time.
 *
 *   StandinCamera cam = StandinCamera.start(new File("recordings"));
 *   ...
 *   cam.stop();
 */
package standin.camera;

import com.solronix.finevu2.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class StandinCamera {

    private static final String TAG = "StandinCamera";

    public static final String HOST = "127.0.0.1";
    public static final int DEFAULT_CMD_PORT = 7878;
    public static final int DEFAULT_DATA_PORT = 8787;
    public static final int DEFAULT_FTP_PORT = 1404;

    private static final int MSG_NOTIFICATION = 7;
    private static final int MSG_FTP_DISCONNECTED = 262;
    private static final int MSG_START_SESSION = 0x101;
    private static final int MSG_STOP_SESSION = 0x102;
    private static final int MSG_PUT_FILE = 0x506;
    private static final int MSG_CANCEL_FILE_XFER = 0x507;
    private static final int MSG_QUERY_SESSION_HOLDER = 0x50D;
    private static final int MSG_PING = 4000;
    private static final int MSG_START_APP = 4100;
    private static final int MSG_STOP_APP = 4110;
    private static final int MSG_CAPTURE = 4120;
    private static final int MSG_EMERGENCY_REC = 4130;
    private static final int MSG_FILE_LIST = 4200;
    private static final int MSG_START_FTP = 4210;
    private static final int MSG_STOP_FTP = 4220;
    private static final int MSG_GET_SETTINGS = 4300;
    private static final int MSG_SET_SETTINGS = 4310;
    private static final int MSG_FORMAT = 4320;
    private static final int MSG_FACTORY_RESET = 4330;
    private static final int MSG_REBOOT = 4340;
    private static final int MSG_START_RTSP = 4400;
    private static final int MSG_STOP_RTSP = 4410;
    private static final int MSG_INFO = 4500;
    private static final int MSG_TBT = 4600;
    private static final int MSG_REGISTER = 4700;

    private static final int RVAL_OK = 0;
    private static final int RVAL_FAIL = -1;
    private static final int RVAL_SESSION_HELD = -3;
    private static final int RVAL_INVALID_TOKEN = -4;

    // how long the session holder has to say it keeps the session
    private static final int HOLDER_ANSWER_MS = 3000;
    // time for a reply to reach the app before a reboot drops the channel
    private static final int REBOOT_DELAY_MS = 300;
    // an emergency recording's size in bytes
    private static final int CLIP_SIZE = 256 * 1024;

    private final CameraState mState;
    private final String mAddress;
    private final ServerSocket mCmdServer;
    private final ServerSocket mDataServer;
    private final CameraFtp mFtp;
    private final List<Connection> mConnections = new CopyOnWriteArrayList<>();
    private volatile boolean mRunning = true;
    /** The accept loops; a closed server socket frees its port only once its accept has returned. */
    private final List<Thread> mAcceptThreads = new CopyOnWriteArrayList<>();

    // guarded by this
    private Connection mHolder;
    private int mToken;
    private int mNextToken = 1;
    private boolean mFtpMode;
    private Put mPut;

    /** An upload announced on the command channel, waiting for its bytes on the data channel. */
    private static class Put {
        String mRemotePath;
        File mFile;
        long mSize;
        String mMd5;
        Socket mSocket;
        boolean mCancelled;
    }

    public static StandinCamera start(File root) throws IOException {
        return start(new CameraState(root), DEFAULT_CMD_PORT, DEFAULT_DATA_PORT, DEFAULT_FTP_PORT);
    }

    /**
     * Port 0 picks a free port; the getters tell which.
     */
    public static StandinCamera start(CameraState state, int cmdPort, int dataPort, int ftpPort) throws IOException {
        return new StandinCamera(state, HOST, cmdPort, dataPort, ftpPort);
    }

    /**
     * On another loopback address (127.x.y.z), so that several cameras can keep the fixed ports.
     */
    public static StandinCamera start(CameraState state, String address, int cmdPort, int dataPort, int ftpPort) throws IOException {
        return new StandinCamera(state, address, cmdPort, dataPort, ftpPort);
    }

    private StandinCamera(CameraState state, String address, int cmdPort, int dataPort, int ftpPort) throws IOException {
        mState = state;
        mAddress = address;
        InetAddress host = InetAddress.getByName(address);
        mCmdServer = listen(host, cmdPort);
        try {
            mDataServer = listen(host, dataPort);
            try {
                mFtp = new CameraFtp(address, ftpPort, state.getRoot(), new Runnable() {
                    @Override
                    public void run() {
                        onFtpClientGone();
                    }
                });
            } catch (IOException e) {
                mDataServer.close();
                throw e;
            }
        } catch (IOException e) {
            mCmdServer.close();
            throw e;
        }
        mAcceptThreads.add(startThread("cmd-accept", new Runnable() {
            @Override
            public void run() {
                acceptCommands();
            }
        }));
        mAcceptThreads.add(startThread("data-accept", new Runnable() {
            @Override
            public void run() {
                acceptData();
            }
        }));
        Logger.d(TAG, "camera on " + address + " cmd " + getCmdPort() + " data " + getDataPort() + " ftp " + getFtpPort());
    }

    public String getAddress() {
        return mAddress;
    }

    public CameraState getState() {
        return mState;
    }

    public int getCmdPort() {
        return mCmdServer.getLocalPort();
    }

    public int getDataPort() {
        return mDataServer.getLocalPort();
    }

    public int getFtpPort() {
        return mFtp.getPort();
    }

    public void stop() {
        mRunning = false;
        closeQuietly(mCmdServer);
        closeQuietly(mDataServer);
        for (Connection connection : mConnections) {
            connection.close();
        }
        cancelPut(null);
        mFtp.stop();
        // the ports are free for the next camera once the accept loops have ended
        for (Thread thread : mAcceptThreads) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // --- command channel

    private void acceptCommands() {
        while (mRunning) {
            final Socket socket;
            try {
                socket = mCmdServer.accept();
            } catch (IOException e) {
                break;
            }
            if (!mState.isPowerOn()) {
                closeQuietly(socket);
                continue;
            }
            try {
                final Connection connection = new Connection(socket);
                mConnections.add(connection);
                startThread("cmd", connection);
            } catch (IOException e) {
                closeQuietly(socket);
            }
        }
    }

    private class Connection implements Runnable {
        private final Socket mSocket;
        private final BufferedReader mIn;
        private final Writer mOut;
        private volatile CountDownLatch mHolderAnswer;

        Connection(Socket socket) throws IOException {
            mSocket = socket;
            mIn = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            mOut = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        }

        @Override
        public void run() {
            try {
                String line;
                while ((line = mIn.readLine()) != null) {
                    if (!mState.isPowerOn()) {
                        break;
                    }
                    if (line.length() > 0) {
                        handle(this, line);
                    }
                }
            } catch (IOException e) {
                Logger.d(TAG, "connection ended : " + e.getMessage());
            }
            close();
            connectionClosed(this);
        }

        synchronized void send(JSONObject msg) {
            try {
                mOut.write(msg.toString() + "\n");
                mOut.flush();
            } catch (IOException e) {
                Logger.d(TAG, "send failed : " + e.getMessage());
            }
        }

        void close() {
            closeQuietly(mSocket);
        }
    }

    private synchronized void connectionClosed(Connection connection) {
        mConnections.remove(connection);
        if (mHolder == connection) {
            mHolder = null;
            mToken = 0;
        }
    }

    private void handle(Connection connection, String line) {
        JSONObject req;
        try {
            req = new JSONObject(line);
        } catch (JSONException e) {
            Logger.e(TAG, "not JSON : " + line);
            return;
        }
        int msgId = req.optInt("msg_id", -1);
        int token = req.optInt("token", 0);
        Logger.d(TAG, "<< " + line);

        switch (msgId) {
            case MSG_START_SESSION:
                startSession(connection);
                return;
            case MSG_QUERY_SESSION_HOLDER:
                CountDownLatch answer = connection.mHolderAnswer;
                if (answer != null) {
                    answer.countDown();
                }
                return;
            case MSG_FTP_DISCONNECTED:
                Logger.d(TAG, "app saw the FTP client go");
                return;
            default:
                break;
        }

        JSONObject reply = new JSONObject();
        boolean reboot = false;
        try {
            reply.put("msg_id", msgId);
            synchronized (this) {
                if (mHolder != connection || token != mToken) {
                    reply.put("rval", RVAL_INVALID_TOKEN);
                    connection.send(reply);
                    return;
                }
            }
            reply.put("rval", RVAL_OK);
            switch (msgId) {
                case MSG_STOP_SESSION:
                    synchronized (this) {
                        mHolder = null;
                        mToken = 0;
                    }
                    break;
                case MSG_PING:
                    break;
                case MSG_INFO:
                    putInfo(reply);
                    break;
                case MSG_GET_SETTINGS:
                    for (Map.Entry<String, Object> entry : mState.getSettings().entrySet()) {
                        reply.put(entry.getKey(), entry.getValue());
                    }
                    break;
                case MSG_SET_SETTINGS:
                    Iterator<String> keys = req.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (!"token".equals(key) && !"msg_id".equals(key)) {
                            mState.setSetting(key, req.get(key));
                        }
                    }
                    reply.put("time", mState.getBusyTime(msgId));
                    reply.put("reboot", 0);
                    break;
                case MSG_FORMAT:
                    mState.formatMemory();
                    reply.put("time", mState.getBusyTime(msgId));
                    break;
                case MSG_FACTORY_RESET:
                    mState.resetSettings();
                    reply.put("time", mState.getBusyTime(msgId));
                    reply.put("reboot", 1);
                    reboot = true;
                    break;
                case MSG_REBOOT:
                    reply.put("time", mState.getBusyTime(msgId));
                    reply.put("reboot", 1);
                    reboot = true;
                    break;
                case MSG_FILE_LIST:
                    putFileList(reply, req.optInt("type", -1));
                    break;
                case MSG_START_FTP:
                    synchronized (this) {
                        mFtpMode = true;
                    }
                    reply.put("time", mState.getBusyTime(msgId));
                    break;
                case MSG_STOP_FTP:
                    synchronized (this) {
                        mFtpMode = false;
                    }
                    reply.put("time", mState.getBusyTime(msgId));
                    // after a firmware (1) or safedrive (2) upload the camera reboots to apply it
                    int type = req.optInt("type", 0);
                    if (type == 1 || type == 2) {
                        mState.applyUpdate(type);
                        reply.put("reboot", 1);
                        reboot = true;
                    }
                    break;
                case MSG_START_APP:
                case MSG_STOP_APP:
                    reply.put("time", mState.getBusyTime(msgId));
                    break;
                case MSG_CAPTURE:
                    mState.capture();
                    reply.put("time", mState.getBusyTime(msgId));
                    break;
                case MSG_EMERGENCY_REC:
                    long now = System.currentTimeMillis();
                    mState.addRecording("camcorder", true, now, CLIP_SIZE);
                    mState.addRecording("camcorder", false, now, CLIP_SIZE);
                    reply.put("time", mState.getBusyTime(msgId));
                    break;
                case MSG_START_RTSP:
                case MSG_STOP_RTSP:
                    // no live view here
                    reply.put("rval", RVAL_FAIL);
                    break;
                case MSG_TBT:
                    Logger.d(TAG, "turn-by-turn : " + line);
                    break;
                case MSG_REGISTER:
                    if (req.has("serial")) {
                        if (req.optString("serial").equals(mState.getSerial())) {
                            mState.setWifiPassword(req.optString("password"));
                        } else {
                            reply.put("rval", RVAL_FAIL);
                        }
                    }
                    break;
                case MSG_PUT_FILE:
                    reply.put("rval", preparePut(req) ? RVAL_OK : RVAL_FAIL);
                    break;
                case MSG_CANCEL_FILE_XFER:
                    cancelPut(req.optString("param", null));
                    break;
                default:
                    Logger.e(TAG, "unknown request : " + line);
                    reply.put("rval", RVAL_FAIL);
                    break;
            }
        } catch (JSONException | IOException e) {
            Logger.e(TAG, "request " + msgId + " failed : " + e.getMessage());
            try {
                reply.put("rval", RVAL_FAIL);
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
        connection.send(reply);
        if (reboot) {
            reboot();
        }
    }

    private void startSession(Connection connection) {
        Connection holder;
        synchronized (this) {
            holder = mHolder;
        }
        JSONObject reply = new JSONObject();
        try {
            reply.put("msg_id", MSG_START_SESSION);
            if (holder != null && holder != connection) {
                // ask the holder first; it keeps the session if it answers in time
                CountDownLatch answer = new CountDownLatch(1);
                holder.mHolderAnswer = answer;
                JSONObject query = new JSONObject();
                query.put("msg_id", MSG_QUERY_SESSION_HOLDER);
                holder.send(query);
                boolean kept = false;
                try {
                    kept = answer.await(HOLDER_ANSWER_MS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                holder.mHolderAnswer = null;
                if (kept) {
                    reply.put("rval", RVAL_SESSION_HELD);
                    connection.send(reply);
                    return;
                }
                holder.close();
            }
            int token;
            synchronized (this) {
                if (mHolder != connection) {
                    mHolder = connection;
                    mToken = mNextToken++;
                }
                token = mToken;
            }
            reply.put("rval", RVAL_OK);
            reply.put("param", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        connection.send(reply);
    }

    private void putInfo(JSONObject reply) throws JSONException {
        Map<String, Object> settings = mState.getSettings();
        reply.put("version", mState.getVersion());
        reply.put("model", mState.getModel());
        reply.put("serial", mState.getSerial());
        reply.put("safedrive", mState.getSafeDrive());
        reply.put("date", settings.get("date"));
        reply.put("time", settings.get("time"));
        // tenths of a volt
        try {
            reply.put("voltage", Math.round(Double.parseDouble(mState.getVoltage()) * 10));
        } catch (NumberFormatException e) {
            Logger.e(TAG, "voltage " + mState.getVoltage() + " is not a number");
        }
    }

    private void putFileList(JSONObject reply, int type) throws JSONException {
        if (type < 0 || type >= CameraState.FOLDERS.length) {
            reply.put("rval", RVAL_FAIL);
            return;
        }
        String folder = CameraState.FOLDERS[type];
        File[] files = new File(mState.getRoot(), folder).listFiles();
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        JSONArray listing = new JSONArray();
        for (File file : files) {
            if (file.isFile()) {
                JSONObject item = new JSONObject();
                item.put(file.getName(), file.length() + " bytes|" + format.format(new Date(file.lastModified())));
                listing.put(item);
            }
        }
        reply.put("param", "/" + folder);
        reply.put("listing", listing);
    }

    private void reboot() {
        startThread("reboot", new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(REBOOT_DELAY_MS);
                } catch (InterruptedException e) {
                    return;
                }
                Logger.d(TAG, "rebooting");
                synchronized (StandinCamera.this) {
                    mFtpMode = false;
                    mHolder = null;
                    mToken = 0;
                }
                cancelPut(null);
                for (Connection connection : mConnections) {
                    connection.close();
                }
            }
        });
    }

    private void onFtpClientGone() {
        Connection holder;
        synchronized (this) {
            holder = mFtpMode ? mHolder : null;
        }
        if (holder != null) {
            JSONObject notice = new JSONObject();
            try {
                notice.put("msg_id", MSG_FTP_DISCONNECTED);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            holder.send(notice);
        }
    }

    // --- data channel

    private boolean preparePut(JSONObject req) throws IOException {
        String remotePath = req.optString("param", "");
        File root = mState.getRoot().getCanonicalFile();
        File file = new File(root, remotePath).getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath() + File.separator) || req.optLong("size", -1) < 0) {
            return false;
        }
        file.getParentFile().mkdirs();
        Put put = new Put();
        put.mRemotePath = remotePath;
        put.mFile = file;
        put.mSize = req.optLong("size");
        put.mMd5 = req.optString("md5sum", "");
        cancelPut(null);
        synchronized (this) {
            mPut = put;
        }
        return true;
    }

    /**
     * Cancels the waiting or running upload; with a name, only if it is that upload.
     */
    private void cancelPut(String name) {
        Put put;
        synchronized (this) {
            put = mPut;
            if (put == null || (name != null && !put.mRemotePath.equals(name) && !put.mFile.getName().equals(name))) {
                return;
            }
            mPut = null;
            put.mCancelled = true;
        }
        closeQuietly(put.mSocket);
        put.mFile.delete();
    }

    private void acceptData() {
        while (mRunning) {
            final Socket socket;
            try {
                socket = mDataServer.accept();
            } catch (IOException e) {
                break;
            }
            startThread("data", new Runnable() {
                @Override
                public void run() {
                    receive(socket);
                }
            });
        }
    }

    private void receive(Socket socket) {
        Put put;
        synchronized (this) {
            put = mPut;
            if (put != null) {
                put.mSocket = socket;
            }
        }
        if (put == null) {
            Logger.e(TAG, "data connection without a put-file request");
            closeQuietly(socket);
            return;
        }
        long received = 0;
        String md5 = "";
        try (InputStream in = socket.getInputStream(); OutputStream out = new FileOutputStream(put.mFile)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while (received < put.mSize && (n = in.read(buffer, 0, (int) Math.min(buffer.length, put.mSize - received))) != -1) {
                out.write(buffer, 0, n);
                digest.update(buffer, 0, n);
                received += n;
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            md5 = hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            Logger.d(TAG, "upload stopped : " + e.getMessage());
        }
        closeQuietly(socket);

        boolean ok = received == put.mSize && md5.equalsIgnoreCase(put.mMd5);
        Connection holder;
        synchronized (this) {
            if (put.mCancelled) {
                return;
            }
            if (mPut == put) {
                mPut = null;
            }
            holder = mHolder;
        }
        if (!ok) {
            put.mFile.delete();
        }
        Logger.d(TAG, "upload " + put.mRemotePath + (ok ? " done" : " failed") + ", " + received + " bytes");
        if (holder != null) {
            JSONObject notice = new JSONObject();
            try {
                notice.put("msg_id", MSG_NOTIFICATION);
                notice.put("type", ok ? "put_file_complete" : "put_file_fail");
                notice.put("param", put.mRemotePath);
                notice.put("md5sum", md5);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            holder.send(notice);
        }
    }

    // --- helpers

    private static ServerSocket listen(InetAddress host, int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        try {
            server.bind(new InetSocketAddress(host, port));
        } catch (IOException e) {
            server.close();
            throw e;
        }
        return server;
    }

    private static Thread startThread(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, TAG + "-" + name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
