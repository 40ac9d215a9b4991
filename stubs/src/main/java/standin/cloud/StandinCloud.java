/*
 * Stand-in for the cloud server that fineServer/RequestData talks to, and for the vendor pages
 * network/HttpManager scrapes: a plain HTTP server on 127.0.0.1. It keeps the accounts it made on
 * login (one per SNS account, as the sign-in stand-ins' token record names it), the sensors
 * registered on them, the sessions it issued (connect.sid cookie), the push settings it was sent,
 * and the events, trips and scores read from a seed JSON file. rpc/twoway reads and changes the
 * stand-in camera's state (standin.camera.CameraState). The seed also gives the service period of
 * some modem serials (days left when the serial registers; others get a year), the firmware the
 * version page lists for each model and for the safe-drive data (a zip of files kept beside the
 * seed, with the version in CameraState.UPDATE_VERSION_FILE for the camera to read), and the
 * store's app version.
 * It also stands in for two more outside hosts the app reads: the promo CDN (the home screen's ad
 * banner, an image made here) and the Kakao Local API's reverse geocoding (coord2address), which
 * answers the seed's nearest place. A message from the camera's modem (cameraPush) goes out as a
 * push message to the phones logged in to its accounts whose push setting for that kind is on,
 * through the PushSender the host sets.
 */
package standin.cloud;

import com.solronix.finevu2.util.Logger;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import standin.camera.CameraState;
import standin.signin.SignInAccounts;

public class StandinCloud {
    private static final String TAG = "StandinCloud";

    public static final String API = "/ltecatm1/v1/";
    public static final String SEED_NAME = "cloud-seed.json";
    private static final String FW_DIR = "/support/download/";
    private static final String STORE_PATH = "/store/apps/details";
    private static final String AD_DIR = "/app/";
    private static final String COORD2ADDRESS_PATH = "/v2/local/geo/coord2address.json";
    /** A place answers coordinates within this distance of its centre. */
    private static final double PLACE_RADIUS_M = 3000;
    private static final String SENSOR_PREFIX = "xpx8300000000";
    private static final long SESSION_MS = 24L * 60 * 60 * 1000;
    private static final long LONG_POLL_MS = 20000;

    // RPC result codes: created (done), bad request, not found, target not reachable.
    private static final int RESULT_OK = 2001;
    private static final int RESULT_BAD_REQUEST = 4000;
    private static final int RESULT_NOT_FOUND = 4004;
    private static final int RESULT_NOT_REACHABLE = 5106;

    // Camera state codes as the app's pushes set them: 1 guard (parking), 6 powered off.
    private static final int STATE_GUARD = 1;
    private static final int STATE_POWER_OFF = 6;

    /** The settings bbxGetSetting answers and bbxsettingReq takes. */
    private static final String[] RPC_KEYS = {"fsharp", "fntbr", "fnv", "fmode", "fqual", "rqual", "rntbr",
            "rprec", "dcs", "pcs", "fms", "rms", "spk", "adasvol", "mic", "cutps", "cutpl", "parke", "cuv",
            "cutm", "loff", "lbr", "boot", "menu", "led", "pet", "cutt", "ldws", "ldsl", "ldsr", "ldwb", "fcws",
            "fcwb", "fvsa", "fvs", "fvwb", "tlds", "mountcar", "camrect", "speedcamdist", "memalloc"};
    /** RPC settings that are the same as a Wi-Fi setting of the camera. */
    private static final Map<String, String> WIFI_KEYS = new HashMap<>();
    /** Factory values of the RPC-only settings. */
    private static final Map<String, Integer> RPC_DEFAULTS = new HashMap<>();

    static {
        String[][] shared = {{"spk", "spk_vol"}, {"cuv", "cutoff_voltage"}, {"cutt", "cutoff_time"},
                {"dcs", "sens_normal"}, {"pcs", "sens_parking"}, {"fms", "sens_motion"}, {"memalloc", "memory"}};
        for (String[] pair : shared) {
            WIFI_KEYS.put(pair[0], pair[1]);
        }
        for (String key : RPC_KEYS) {
            RPC_DEFAULTS.put(key, 0);
        }
        String[] ones = {"fnv", "fqual", "rqual", "rprec", "loff", "menu", "fvsa", "mountcar", "camrect"};
        for (String key : ones) {
            RPC_DEFAULTS.put(key, 1);
        }
        RPC_DEFAULTS.put("rms", 3);
        RPC_DEFAULTS.put("lbr", 2);
    }

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final CameraState mCamera;
    private final CloudImages mImages;
    private final File mFirmwareDir;
    private final byte[] mSecret = new byte[32];
    private final SecureRandom mRandom = new SecureRandom();

    private final Map<String, Account> mAccounts = new HashMap<>();
    private final Map<String, Session> mSessions = new HashMap<>();
    private final Set<String> mRevokedTokens = new HashSet<>();
    private final Map<String, Integer> mLineStates = new HashMap<>();
    private final Map<String, String[]> mPeriods = new HashMap<>();
    /** The seed's days left of a serial's service, applied when it registers. */
    private final Map<String, Integer> mSeedDaysLeft = new HashMap<>();
    private final List<JSONObject> mEvents = new ArrayList<>();
    private final List<JSONObject> mTrips = new ArrayList<>();
    private final List<JSONObject> mScores = new ArrayList<>();
    private final List<JSONObject> mPlaces = new ArrayList<>();
    private final Map<String, Firmware> mFirmware = new LinkedHashMap<>();
    private String mAppVersion = "";
    private String mAppUpdated = "";
    private long mCaptureDelayMs = 0;
    private int mNextId = 1;
    private PushSender mPushSender;

    /** The push service: hands a message to the phone holding the push token. */
    public interface PushSender {
        void send(String token, Map<String, String> data);
    }

    private static class Account {
        String mDriver;
        String mVehicle;
        Sensor mSensor;
        JSONArray mAlarms;
        String mPush;
    }

    private static class Sensor {
        String mId;
        String mSerialNo;
        String mMdn;
    }

    private static class Session {
        Account mAccount;
        long mExpiresAt;
    }

    private static class Firmware {
        String mVersion;
        File mFile;
    }

    private StandinCloud(File dataDir, CameraState camera, int port) throws IOException {
        mCamera = camera;
        dataDir.mkdirs();
        mImages = new CloudImages(new File(dataDir, "images"));
        mFirmwareDir = new File(dataDir, "firmware");
        mFirmwareDir.mkdirs();
        mRandom.nextBytes(mSecret);
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
    }

    /**
     * Starts on a free port. The seed is dataDir/cloud-seed.json when present, otherwise the one
     * shipped as the resource standin/cloud/cloud-seed.json.
     */
    public static StandinCloud start(File dataDir, CameraState camera) throws IOException {
        return start(dataDir, camera, 0);
    }

    public static StandinCloud start(File dataDir, CameraState camera, int port) throws IOException {
        StandinCloud cloud = new StandinCloud(dataDir, camera, port);
        File seed = new File(dataDir, SEED_NAME);
        try (InputStream in = seed.exists() ? Files.newInputStream(seed.toPath())
                : StandinCloud.class.getResourceAsStream(SEED_NAME)) {
            cloud.loadSeed(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException("seed: " + e, e);
        }
        cloud.mServer.start();
        Logger.d(TAG, "listening on " + cloud.baseUrl());
        return cloud;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** "http://127.0.0.1:PORT", what RequestData.URL_BASE is set to. */
    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The page HttpManager.getFirmwareUpdateInfo scrapes. */
    public String firmwarePageUrl() {
        return baseUrl() + FW_DIR + "ver.html";
    }

    /** The store page HttpManager.getGoogleAppVersion scrapes. */
    public String storePageUrl() {
        return baseUrl() + STORE_PATH + "?id=com.solronix.finevu2";
    }

    /** Every issued session ends; the next call with its cookie answers 401. */
    public synchronized void expireSessions() {
        mSessions.clear();
    }

    /** Logins with this SNS token answer 401 (token no longer valid). */
    public synchronized void revokeLoginToken(String token) {
        mRevokedTokens.add(token);
    }

    /** Line state of a modem serial: 1 active, 0 not opened, 2-6 suspended kinds. */
    public synchronized void setLineState(String serialNo, int unpaused) {
        mLineStates.put(serialNo, unpaused);
    }

    /** Service period of a modem serial, dates as YYYY-MM-DD. */
    public synchronized void setServicePeriod(String serialNo, String startDate, String endDate) {
        mPeriods.put(serialNo, new String[] { startDate, endDate });
    }

    /** The firmware the version page lists for a product (model name or "speedcam_parking"). */
    public synchronized void setFirmware(String product, String version, File zip) {
        Firmware fw = new Firmware();
        fw.mVersion = version;
        fw.mFile = zip;
        mFirmware.put(product, fw);
    }

    /** The app version the store page shows. */
    public synchronized void setAppVersion(String version) {
        mAppVersion = version;
        mAppUpdated = LocalDate.now().toString();
    }

    public synchronized void setPushSender(PushSender sender) {
        mPushSender = sender;
    }

    /**
     * A message from the camera's modem (its "mid" and keys, as gaps/hosts.md section 4 lists):
     * pushed to the phone of every account with a registered camera whose push setting for that
     * kind is on. The alarm slot of a kind is its mid; kinds past the slots (service period 20-22)
     * always go. The push token is the one sent with the last login, "A_" marking Android.
     * Answers how many phones it went to.
     */
    public int cameraPush(Map<String, String> data) {
        int mid = Integer.parseInt(data.get("mid"));
        List<String> tokens = new ArrayList<>();
        PushSender sender;
        synchronized (this) {
            sender = mPushSender;
            for (Account account : mAccounts.values()) {
                boolean on = mid >= account.mAlarms.length() || account.mAlarms.optInt(mid, 0) == 1;
                if (account.mSensor != null && on && account.mPush != null && account.mPush.startsWith("A_")) {
                    tokens.add(account.mPush.substring(2));
                }
            }
        }
        for (String token : tokens) {
            Logger.d(TAG, "push mid " + mid);
            if (sender != null) {
                sender.send(token, data);
            }
        }
        return sender == null ? 0 : tokens.size();
    }

    /** How long a capture's image list stays empty (the camera's upload time). */
    public synchronized void setCaptureDelayMs(long ms) {
        mCaptureDelayMs = ms;
    }

    /** Drops the events of one type: a camera that had none of them. */
    public synchronized void removeEvents(int ty) {
        mEvents.removeIf(ev -> ev.optInt("ty") == ty);
    }

    /** Events of one type as the events endpoint serves them (with their image-list url). */
    public synchronized JSONArray events(int ty) throws Exception {
        JSONArray arr = new JSONArray();
        for (JSONObject ev : mEvents) {
            if (ev.getInt("ty") == ty) {
                arr.put(servedEvent(ev));
            }
        }
        return arr;
    }

    // ---------------------------------------------------------------------------------------
    // Seed

    private void loadSeed(String text) throws Exception {
        JSONObject seed = new JSONObject(text);
        long now = System.currentTimeMillis();
        // Seed times are moved so the seed's "timeBase" becomes now, in whole seconds.
        long shift = seed.has("timeBase") ? (now - seed.getLong("timeBase")) / 1000 * 1000 : 0;
        JSONArray events = seed.optJSONArray("events");
        for (int i = 0; events != null && i < events.length(); i++) {
            JSONObject ev = events.getJSONObject(i);
            JSONObject payload = ev.getJSONObject("payload");
            payload.put("tim", payload.getLong("tim") + shift);
            mEvents.add(ev);
            if (hasImages(ev)) {
                long tim = payload.getLong("tim");
                mImages.putSet(tim, frames(tim / 1000), 0);
            }
        }
        JSONArray trips = seed.optJSONArray("trips");
        for (int i = 0; trips != null && i < trips.length(); i++) {
            JSONObject trip = trips.getJSONObject(i);
            JSONArray points = trip.getJSONArray("payload");
            for (int j = 0; j < points.length(); j++) {
                JSONObject p = points.getJSONObject(j);
                p.put("tim", p.getLong("tim") + shift);
                p.put("clt", p.getLong("clt") + shift);
                p.put("tid", trip.getLong("tid"));
                p.put("try", trip.optInt("try", 1));
            }
            mTrips.add(trip);
        }
        JSONArray scores = seed.optJSONArray("scores");
        for (int i = 0; scores != null && i < scores.length(); i++) {
            JSONObject s = scores.getJSONObject(i);
            s.put("createdTime", s.getLong("createdTime") + shift);
            mScores.add(s);
        }
        JSONArray places = seed.optJSONArray("places");
        for (int i = 0; places != null && i < places.length(); i++) {
            mPlaces.add(places.getJSONObject(i));
        }
        JSONArray periods = seed.optJSONArray("servicePeriods");
        for (int i = 0; periods != null && i < periods.length(); i++) {
            JSONObject period = periods.getJSONObject(i);
            mSeedDaysLeft.put(period.getString("serialNo"), period.getInt("daysLeft"));
        }
        JSONArray firmware = seed.optJSONArray("firmware");
        for (int i = 0; firmware != null && i < firmware.length(); i++) {
            JSONObject fw = firmware.getJSONObject(i);
            JSONArray products = fw.getJSONArray("products");
            for (int j = 0; j < products.length(); j++) {
                setFirmware(products.getString(j), fw.getString("version"), firmwareZip(products.getString(j), fw));
            }
        }
        if (seed.has("appVersion")) {
            setAppVersion(seed.getString("appVersion"));
        }
        Logger.d(TAG, "seed: " + mEvents.size() + " events, " + mTrips.size() + " trips, " + mScores.size() + " scores, "
                + mPlaces.size() + " places, " + mSeedDaysLeft.size() + " service periods, " + mFirmware.size() + " firmware");
    }

    /** A product's update zip: the seed's files, read beside it, and the version file the camera reads. */
    private File firmwareZip(String product, JSONObject fw) throws Exception {
        File zip = new File(mFirmwareDir, product.replaceAll("[^A-Za-z0-9]+", "_") + ".zip");
        JSONArray files = fw.getJSONArray("files");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < files.length(); i++) {
                String path = files.getString(i);
                out.putNextEntry(new ZipEntry(path.substring(path.lastIndexOf('/') + 1)));
                try (InputStream in = StandinCloud.class.getResourceAsStream(path)) {
                    out.write(in.readAllBytes());
                }
                out.closeEntry();
            }
            out.putNextEntry(new ZipEntry(CameraState.UPDATE_VERSION_FILE));
            out.write(fw.getString("version").getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return zip;
    }

    private static boolean hasImages(JSONObject ev) throws Exception {
        if (ev.getInt("ty") != 111) {
            return false;
        }
        int kind = ev.getJSONObject("payload").optInt("kind", 0);
        return kind == 1 || (kind >= 10 && kind <= 37);
    }

    /** Front and rear frames of one moment, a solid colour picked from the time. */
    private static Map<String, byte[]> frames(long sec) throws IOException {
        Map<String, byte[]> m = new LinkedHashMap<>();
        float hue = (sec % 360) / 360f;
        m.put("F", CloudImages.solidJpeg(Color.getHSBColor(hue, 0.6f, 0.9f)));
        m.put("R", CloudImages.solidJpeg(Color.getHSBColor(hue, 0.6f, 0.5f)));
        return m;
    }

    // ---------------------------------------------------------------------------------------
    // HTTP

    private static class Reply {
        int mCode;
        String mType;
        byte[] mBody;
        String mCookie;

        Reply(int code, String type, byte[] body) {
            mCode = code;
            mType = type;
            mBody = body;
        }
    }

    private static Reply json(int code, Object body) {
        return new Reply(code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply status(int code, String message) throws Exception {
        JSONObject o = new JSONObject();
        o.put("status", Integer.toString(code));
        o.put("message", message);
        return json(code, o);
    }

    private static JSONObject ok() throws Exception {
        JSONObject o = new JSONObject();
        o.put("status", "200");
        return o;
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        try {
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            Logger.d(TAG, method + " " + ex.getRequestURI());
            if (path.startsWith(API)) {
                reply = api(method, path.substring(API.length()), query, body, ex);
            } else if (path.equals(FW_DIR + "ver.html")) {
                reply = firmwarePage();
            } else if (path.startsWith(FW_DIR)) {
                reply = firmwareFile(path.substring(FW_DIR.length()));
            } else if (path.equals(STORE_PATH)) {
                reply = storePage(query.get("id"));
            } else if (path.startsWith(AD_DIR) && path.endsWith(".png")) {
                reply = adBanner(path.substring(AD_DIR.length()));
            } else if (path.equals(COORD2ADDRESS_PATH)) {
                reply = coord2address(query, ex.getRequestHeaders().getFirst("Authorization"));
            } else {
                reply = status(404, "not found");
            }
        } catch (Exception e) {
            Logger.e(TAG, "handle " + path + " : " + e);
            reply = new Reply(500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", reply.mType);
        if (reply.mCookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", reply.mCookie);
        }
        ex.sendResponseHeaders(reply.mCode, reply.mBody.length == 0 ? -1 : reply.mBody.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.mBody);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) {
            return m;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private Reply api(String method, String path, Map<String, String> q, byte[] body, HttpExchange ex) throws Exception {
        if (path.equals("login") || path.equals("login2")) {
            if (!method.equals("POST")) {
                return status(405, "method not allowed");
            }
            return login(new JSONObject(new String(body, StandardCharsets.UTF_8)), path.equals("login"));
        }
        Account account = sessionAccount(ex.getRequestHeaders().getFirst("Cookie"));
        if (account == null) {
            return status(401, "session expired");
        }
        String[] seg = path.split("/");
        String route = method + " " + seg[0];
        switch (route) {
            case "POST users":
                return addUser(account, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            case "DELETE sensor":
                return deleteSensor(account, seg.length > 1 ? seg[1] : "");
            case "GET sensor":
                if (seg.length > 2 && seg[1].equals("info")) {
                    return sensorInfo(account, seg[2]);
                }
                return sensorState(account, q);
            case "POST rpc":
                return rpc(account, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            case "GET events":
                if (seg.length > 1 && seg[1].equals("config")) {
                    return getAlarms(account);
                }
                return events(account, q);
            case "PUT events":
                return putAlarms(account, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            case "GET drivingLastMicroTrip":
                return lastMicroTrip(account);
            case "GET trips":
                return seg.length > 1 ? tripDetail(account, seg[1], q) : trips(account, q);
            case "GET analytics":
                return seg.length > 1 && seg[1].equals("drivingScoreStat") ? scoreStat(account) : scores(account);
            case "GET validity-date":
                return validity(account);
            case "GET images":
                if (seg.length < 2 || !seg[1].matches("\\d+")) {
                    return status(404, "not found");
                }
                if (seg.length > 2) {
                    return imageTar(seg[1], seg[2]);
                }
                return json(200, mImages.list(Long.parseLong(seg[1]), API + "images/", System.currentTimeMillis()));
            default:
                return status(404, "not found");
        }
    }

    // ---------------------------------------------------------------------------------------
    // Sessions and accounts

    private synchronized Reply login(JSONObject req, boolean create) throws Exception {
        String type = req.optString("type", "");
        String token = req.optString("token", "");
        if (!type.equals("google") && !type.equals("kakao") && !type.equals("naver")) {
            return status(400, "unknown login type");
        }
        // The provider says whose token it is; the account is that SNS account, whatever token
        // it signs in with.
        String accountId = SignInAccounts.accountOf(type, token);
        if (accountId == null || mRevokedTokens.contains(token)) {
            return status(401, "invalid token");
        }
        String key = type + ":" + accountId;
        Account account = mAccounts.get(key);
        if (account == null) {
            if (!create) {
                return status(403, "");
            }
            account = new Account();
            account.mDriver = String.format("drv%08d", mNextId);
            account.mVehicle = String.format("veh%08d", mNextId);
            mNextId++;
            account.mAlarms = new JSONArray();
            for (int i = 0; i < 15; i++) {
                account.mAlarms.put(1);
            }
            mAccounts.put(key, account);
        }
        if (req.has("push")) {
            account.mPush = req.optString("push");
        }

        byte[] raw = new byte[18];
        mRandom.nextBytes(raw);
        String sid = Base64.getUrlEncoder().withoutPadding().encodeToString(raw).replace('-', 'x').replace('_', 'y');
        Session session = new Session();
        session.mAccount = account;
        session.mExpiresAt = System.currentTimeMillis() + SESSION_MS;
        mSessions.put(sid, session);

        JSONObject o = ok();
        o.put("message", "OK");
        o.put("ids", ids(account));
        Reply reply = json(200, o);
        reply.mCookie = "connect.sid=s%3A" + sid + "." + sign(sid).replace("/", "%2F").replace("+", "%2B")
                + "; Path=/; HttpOnly";
        return reply;
    }

    private String sign(String sid) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(mSecret, "HmacSHA256"));
        return Base64.getEncoder().withoutPadding().encodeToString(mac.doFinal(sid.getBytes(StandardCharsets.UTF_8)));
    }

    private synchronized Account sessionAccount(String cookieHeader) throws Exception {
        if (cookieHeader == null) {
            return null;
        }
        for (String c : cookieHeader.split(";")) {
            c = c.trim();
            if (!c.startsWith("connect.sid=")) {
                continue;
            }
            String v = URLDecoder.decode(c.substring("connect.sid=".length()), StandardCharsets.UTF_8);
            int dot = v.indexOf('.');
            if (!v.startsWith("s:") || dot < 0) {
                continue;
            }
            String sid = v.substring(2, dot);
            Session s = mSessions.get(sid);
            if (s != null && sign(sid).equals(v.substring(dot + 1))) {
                if (s.mExpiresAt < System.currentTimeMillis()) {
                    mSessions.remove(sid);
                    return null;
                }
                return s.mAccount;
            }
        }
        return null;
    }

    private JSONObject ids(Account account) throws Exception {
        JSONObject ids = new JSONObject();
        ids.put("driver", account.mDriver);
        ids.put("vehicle", account.mVehicle);
        if (account.mSensor == null) {
            ids.put("cid", "null");
            ids.put("sensor", "null");
        } else {
            ids.put("cid", account.mSensor.mSerialNo);
            ids.put("sensor", account.mSensor.mId);
            ids.put("unpaused", lineState(account.mSensor));
        }
        return ids;
    }

    private int lineState(Sensor sensor) {
        Integer state = mLineStates.get(sensor.mSerialNo);
        return state == null ? 1 : state;
    }

    private synchronized Reply addUser(Account account, JSONObject req) throws Exception {
        String serialNo = req.optString("serialNo", "");
        String mdn = req.optString("mdn", "");
        if (!serialNo.matches("\\d{7,}") || !mdn.matches("\\d+")) {
            return status(400, "serialNo and mdn must be digits");
        }
        for (Account other : mAccounts.values()) {
            if (other != account && other.mSensor != null && other.mSensor.mSerialNo.equals(serialNo)) {
                return status(403, "already registered to another account");
            }
        }
        Sensor sensor = new Sensor();
        sensor.mSerialNo = serialNo;
        sensor.mMdn = mdn;
        sensor.mId = SENSOR_PREFIX + serialNo.substring(serialNo.length() - 7);
        if (!mPeriods.containsKey(serialNo)) {
            Integer daysLeft = mSeedDaysLeft.get(serialNo);
            LocalDate end = daysLeft == null ? LocalDate.now().plusYears(1).minusDays(1) : LocalDate.now().plusDays(daysLeft);
            mPeriods.put(serialNo, new String[] { end.minusYears(1).plusDays(1).toString(), end.toString() });
        }
        account.mSensor = sensor;
        JSONObject o = ok();
        o.put("ids", ids(account));
        return json(200, o);
    }

    private synchronized Reply deleteSensor(Account account, String sensorId) throws Exception {
        if (account.mSensor == null || !account.mSensor.mId.equals(sensorId)) {
            return status(404, "unknown sensor");
        }
        account.mSensor = null;
        return json(200, ok());
    }

    private synchronized Reply sensorInfo(Account account, String sensorId) throws Exception {
        if (account.mSensor == null || !account.mSensor.mId.equals(sensorId)) {
            return status(404, "unknown sensor");
        }
        int line = lineState(account.mSensor);
        JSONObject detail = new JSONObject();
        detail.put("sensor", account.mSensor.mId);
        detail.put("cid", account.mSensor.mSerialNo);
        detail.put("mdn", account.mSensor.mMdn);
        // 01 open, 02 paused (use or rest pause), 00 not opened, 09 cancelled.
        detail.put("nwStatus", line == 1 ? "01" : line == 2 || line == 3 ? "02" : line == 0 ? "00" : "09");
        JSONObject o = ok();
        o.put("detail", detail);
        return json(200, o);
    }

    private synchronized Reply validity(Account account) throws Exception {
        if (account.mSensor == null) {
            return status(404, "no sensor registered");
        }
        String[] period = mPeriods.get(account.mSensor.mSerialNo);
        JSONObject o = ok();
        o.put("startDate", period[0]);
        o.put("endDate", period[1]);
        return json(200, o);
    }

    private synchronized Reply getAlarms(Account account) throws Exception {
        JSONObject o = ok();
        o.put("alarms", account.mAlarms);
        return json(200, o);
    }

    private synchronized Reply putAlarms(Account account, JSONObject req) throws Exception {
        JSONArray alarms = req.optJSONArray("alarms");
        if (alarms == null) {
            return status(400, "alarms missing");
        }
        JSONArray copy = new JSONArray();
        for (int i = 0; i < alarms.length(); i++) {
            copy.put(alarms.getInt(i));
        }
        account.mAlarms = copy;
        return json(200, ok());
    }

    // ---------------------------------------------------------------------------------------
    // Events, trips, scores

    private JSONObject servedEvent(JSONObject ev) throws Exception {
        JSONObject copy = new JSONObject(ev.toString());
        if (hasImages(ev)) {
            long sec = ev.getJSONObject("payload").getLong("tim") / 1000;
            copy.getJSONObject("payload").put("url", baseUrl() + API + "images/" + sec);
        }
        return copy;
    }

    private static long longParam(Map<String, String> q, String name, long def) {
        String v = q.get(name);
        return v == null || v.isEmpty() ? def : Long.parseLong(v);
    }

    private synchronized Reply events(Account account, Map<String, String> q) throws Exception {
        long start = longParam(q, "startTime", 0);
        long end = longParam(q, "endTime", Long.MAX_VALUE);
        long limit = longParam(q, "limit", 100);
        String type = q.get("eventType");
        List<JSONObject> hits = new ArrayList<>();
        if (account.mSensor != null) {
            for (JSONObject ev : mEvents) {
                long tim = ev.getJSONObject("payload").getLong("tim");
                if (tim >= start && tim <= end && (type == null || type.equals(Integer.toString(ev.getInt("ty"))))) {
                    hits.add(ev);
                }
            }
        }
        // Newest first.
        hits.sort((a, b) -> Long.compare(b.optJSONObject("payload").optLong("tim"), a.optJSONObject("payload").optLong("tim")));
        JSONArray data = new JSONArray();
        for (int i = 0; i < hits.size() && i < limit; i++) {
            data.put(servedEvent(hits.get(i)));
        }
        JSONObject o = ok();
        o.put("data", data);
        return json(200, o);
    }

    /** Trip length in metres along its points. */
    private static long tripDistance(JSONObject trip) throws Exception {
        JSONArray p = trip.getJSONArray("payload");
        double m = 0;
        for (int i = 1; i < p.length(); i++) {
            m += metres(p.getJSONObject(i - 1), p.getJSONObject(i));
        }
        return Math.round(m);
    }

    private static double metres(JSONObject a, JSONObject b) throws Exception {
        double lat1 = Math.toRadians(a.getDouble("lat"));
        double lat2 = Math.toRadians(b.getDouble("lat"));
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b.getDouble("lon") - a.getDouble("lon"));
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static long tripStart(JSONObject trip) throws Exception {
        return trip.getJSONArray("payload").getJSONObject(0).getLong("tim");
    }

    private static long tripEnd(JSONObject trip) throws Exception {
        JSONArray p = trip.getJSONArray("payload");
        return p.getJSONObject(p.length() - 1).getLong("tim");
    }

    private synchronized Reply trips(Account account, Map<String, String> q) throws Exception {
        long start = longParam(q, "startTime", 0);
        long end = longParam(q, "endTime", Long.MAX_VALUE);
        long limit = longParam(q, "limit", 1000);
        JSONArray data = new JSONArray();
        for (int i = 0; account.mSensor != null && i < mTrips.size() && data.length() < limit; i++) {
            JSONObject trip = mTrips.get(i);
            if (tripStart(trip) < start || tripStart(trip) > end) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("tripId", trip.getString("tripId"));
            item.put("tid", trip.getLong("tid"));
            item.put("try", trip.optInt("try", 1));
            item.put("startTs", tripStart(trip));
            item.put("endTs", tripEnd(trip));
            item.put("dis", Long.toString(tripDistance(trip)));
            data.put(item);
        }
        JSONObject o = ok();
        o.put("data", data);
        return json(200, o);
    }

    private synchronized Reply tripDetail(Account account, String tripId, Map<String, String> q) throws Exception {
        long limit = longParam(q, "limit", 2000);
        JSONArray data = new JSONArray();
        for (int i = 0; account.mSensor != null && i < mTrips.size(); i++) {
            JSONObject trip = mTrips.get(i);
            if (!trip.getString("tripId").equals(tripId)) {
                continue;
            }
            JSONArray points = trip.getJSONArray("payload");
            JSONArray payload = new JSONArray();
            for (int j = 0; j < points.length() && j < limit; j++) {
                payload.put(points.getJSONObject(j));
            }
            JSONObject item = new JSONObject();
            item.put("tripId", tripId);
            item.put("tid", trip.getLong("tid"));
            item.put("payload", payload);
            data.put(item);
        }
        if (data.length() == 0) {
            return status(404, "unknown trip");
        }
        JSONObject o = ok();
        o.put("data", data);
        return json(200, o);
    }

    /** The points of the latest trip; the car stands at the last one. */
    private synchronized Reply lastMicroTrip(Account account) throws Exception {
        JSONObject latest = account.mSensor == null ? null : latestTrip();
        JSONObject o = ok();
        o.put("payload", latest == null ? new JSONArray() : latest.getJSONArray("payload"));
        return json(200, o);
    }

    private JSONObject latestTrip() throws Exception {
        JSONObject latest = null;
        for (JSONObject trip : mTrips) {
            if (latest == null || tripEnd(trip) > tripEnd(latest)) {
                latest = trip;
            }
        }
        return latest;
    }

    /** Where the car stands: the last point (lat, lon) of its latest trip; null without trips. */
    public synchronized JSONObject carPosition() throws Exception {
        JSONObject latest = latestTrip();
        if (latest == null) {
            return null;
        }
        JSONArray p = latest.getJSONArray("payload");
        return p.getJSONObject(p.length() - 1);
    }

    private JSONObject tripById(String tripId) throws Exception {
        for (JSONObject trip : mTrips) {
            if (trip.getString("tripId").equals(tripId)) {
                return trip;
            }
        }
        return null;
    }

    private synchronized Reply scores(Account account) throws Exception {
        JSONArray data = new JSONArray();
        for (int i = 0; account.mSensor != null && i < mScores.size(); i++) {
            JSONObject s = new JSONObject(mScores.get(i).toString());
            JSONObject trip = tripById(s.optString("tripId"));
            s.put("dist", trip == null ? 0 : tripDistance(trip));
            data.put(s);
        }
        JSONObject o = ok();
        o.put("data", data);
        return json(200, o);
    }

    private synchronized Reply scoreStat(Account account) throws Exception {
        double sum = 0;
        long distance = 0;
        int count = 0;
        if (account.mSensor != null) {
            for (JSONObject s : mScores) {
                sum += s.getDouble("score");
            }
            for (JSONObject trip : mTrips) {
                distance += tripDistance(trip);
                count++;
            }
        }
        JSONObject o = ok();
        o.put("score", mScores.isEmpty() || account.mSensor == null ? 0 : Math.round(sum / mScores.size()));
        o.put("distance", Long.toString(distance));
        o.put("count", count);
        return json(200, o);
    }

    // ---------------------------------------------------------------------------------------
    // Images, firmware and store pages

    private Reply imageTar(String secText, String name) throws Exception {
        long sec = Long.parseLong(secText);
        byte[] tar = name.equals(CloudImages.tarName(sec)) ? mImages.tar(sec, System.currentTimeMillis()) : null;
        if (tar == null) {
            return status(404, "no such image archive");
        }
        return new Reply(200, "application/x-tar", tar);
    }

    private synchronized Reply firmwarePage() throws Exception {
        StringBuilder sb = new StringBuilder("<html><body><table>\n"
                + "<tr><th>No</th><th>Product</th><th>Version</th><th>CRC</th><th>File</th></tr>\n");
        int n = 1;
        for (Map.Entry<String, Firmware> e : mFirmware.entrySet()) {
            CRC32 crc = new CRC32();
            crc.update(Files.readAllBytes(e.getValue().mFile.toPath()));
            sb.append("<tr><td>").append(n++)
                    .append("</td><td>").append(e.getKey())
                    .append("</td><td>").append(e.getValue().mVersion)
                    .append("</td><td>").append(Long.toHexString(crc.getValue()).toUpperCase())
                    .append("</td><td>").append(baseUrl()).append(FW_DIR).append(e.getValue().mFile.getName())
                    .append("</td></tr>\n");
        }
        sb.append("</table></body></html>\n");
        return new Reply(200, "text/html; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private synchronized Reply firmwareFile(String name) throws Exception {
        for (Firmware fw : mFirmware.values()) {
            if (fw.mFile.getName().equals(name)) {
                return new Reply(200, "application/zip", Files.readAllBytes(fw.mFile.toPath()));
            }
        }
        return status(404, "no such file");
    }

    /**
     * Details rows; each value is <span class="htlgb"><div><span class="htlgb">value</span></div>
     * </span>, so the fourth row's value is the seventh "htlgb" start tag's first grandchild.
     */
    private synchronized Reply storePage(String id) throws Exception {
        if (id == null || mAppVersion.isEmpty()) {
            return new Reply(404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
        }
        String[][] rows = {
                { "Updated", mAppUpdated },
                { "Package", id },
                { "Version code", mAppVersion.replaceAll("[^0-9]", "") },
                { "Current Version", mAppVersion },
        };
        StringBuilder sb = new StringBuilder("<html><body><div class=\"details\">\n");
        for (String[] row : rows) {
            sb.append("<div><div>").append(row[0]).append("</div><span class=\"htlgb\"><div><span class=\"htlgb\">")
                    .append(row[1]).append("</span></div></span></div>\n");
        }
        sb.append("</div></body></html>\n");
        return new Reply(200, "text/html; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The promo banner: a PNG whose size is read from its name ("ad_banner_1020_927.png" is
     * 1020 x 927), in the colour its name hashes to.
     */
    private static Reply adBanner(String name) throws Exception {
        Matcher m = Pattern.compile(".*_(\\d+)_(\\d+)\\.png").matcher(name);
        if (!m.matches()) {
            return status(404, "no such image");
        }
        int w = Math.min(Integer.parseInt(m.group(1)), 2048);
        int h = Math.min(Integer.parseInt(m.group(2)), 2048);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.9f));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    /**
     * Kakao Local reverse geocoding: x is the longitude, y the latitude (WGS84). The answer holds
     * the nearest seed place within PLACE_RADIUS_M, or no document when none is that near.
     */
    private Reply coord2address(Map<String, String> q, String authorization) throws Exception {
        // Any Authorization value that starts with "KakaoAK " is accepted here, whatever key
        // follows. The Kakao Local API itself checks that the REST API key is valid and answers
        // 401 for a key it does not know.
        if (authorization == null || !authorization.startsWith("KakaoAK ")) {
            JSONObject o = new JSONObject();
            o.put("errorType", "AccessDeniedError");
            o.put("message", "wrong appKey format");
            return json(401, o);
        }
        JSONObject at = new JSONObject();
        try {
            at.put("lon", Double.parseDouble(q.getOrDefault("x", "")));
            at.put("lat", Double.parseDouble(q.getOrDefault("y", "")));
        } catch (NumberFormatException e) {
            JSONObject o = new JSONObject();
            o.put("errorType", "InvalidArgument");
            o.put("message", "x and y must be numbers");
            return json(400, o);
        }
        // Only the seed's places can be found here. A coordinate farther than PLACE_RADIUS_M from
        // every one of them gets an empty documents list and a total_count of 0. The Kakao service
        // instead resolves any point inside its coverage to the address at that spot.
        JSONObject nearest = null;
        double best = PLACE_RADIUS_M;
        for (JSONObject place : mPlaces) {
            double d = metres(at, place);
            if (d <= best) {
                best = d;
                nearest = place;
            }
        }
        JSONArray documents = new JSONArray();
        if (nearest != null) {
            // The address objects built here hold only the full name and the three region depth
            // names, plus road_name for a road address. Kakao's own answer carries further fields,
            // such as main_address_no and mountain_yn, which this answer never includes.
            JSONObject address = new JSONObject();
            String[] depths = {nearest.getString("region1"), nearest.getString("region2"), nearest.getString("region3")};
            address.put("address_name", String.join(" ", depths));
            address.put("region_1depth_name", depths[0]);
            address.put("region_2depth_name", depths[1]);
            address.put("region_3depth_name", depths[2]);
            JSONObject doc = new JSONObject();
            doc.put("address", address);
            if (nearest.has("road")) {
                JSONObject road = new JSONObject();
                road.put("address_name", depths[0] + " " + depths[1] + " " + nearest.getString("road"));
                road.put("region_1depth_name", depths[0]);
                road.put("region_2depth_name", depths[1]);
                road.put("region_3depth_name", depths[2]);
                road.put("road_name", nearest.getString("road"));
                doc.put("road_address", road);
            } else {
                doc.put("road_address", JSONObject.NULL);
            }
            documents.put(doc);
        }
        JSONObject meta = new JSONObject();
        meta.put("total_count", documents.length());
        JSONObject o = new JSONObject();
        o.put("meta", meta);
        o.put("documents", documents);
        return json(200, o);
    }

    // ---------------------------------------------------------------------------------------
    // Camera: state long poll and RPC

    private Reply sensorState(Account account, Map<String, String> q) throws Exception {
        if (account.mSensor == null) {
            return status(404, "no sensor registered");
        }
        int prev = (int) longParam(q, "prevState", -1);
        long until = System.currentTimeMillis() + LONG_POLL_MS;
        while (mCamera.getState() == prev && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
        JSONObject o = ok();
        o.put("state", mCamera.getState());
        o.put("vlt", mCamera.getVoltage());
        return json(200, o);
    }

    private Reply rpc(Account account, JSONObject req) throws Exception {
        JSONObject o = new JSONObject();
        int result;
        synchronized (this) {
            result = account.mSensor == null ? RESULT_NOT_FOUND
                    : lineState(account.mSensor) != 1 ? RESULT_NOT_REACHABLE : RESULT_OK;
        }
        if (result == RESULT_OK) {
            result = camera(req.optString("method", ""), req.optJSONObject("params"), o);
        }
        o.put("result", result);
        return json(200, o);
    }

    /** An RPC setting as the camera holds it: shared keys live under the Wi-Fi names. */
    private int setting(String key) {
        switch (key) {
            case "mic":
                return mCamera.getMic();
            case "led":
                return mCamera.getLed();
            case "adasvol":
                return mCamera.getAdasSpk();
        }
        String camKey = WIFI_KEYS.getOrDefault(key, key);
        Object v = mCamera.getSetting(camKey);
        if (v == null) {
            // Not set since the last factory reset.
            return RPC_DEFAULTS.get(key);
        }
        return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString());
    }

    private void setSetting(String key, int value) {
        switch (key) {
            case "mic":
                mCamera.setMic(value);
                return;
            case "led":
                mCamera.setLed(value);
                return;
            case "adasvol":
                mCamera.setAdasSpk(value);
                return;
        }
        mCamera.setSetting(WIFI_KEYS.getOrDefault(key, key), value);
    }

    /** Carries one RPC to the camera; fills addInfo and answers the result code. */
    private int camera(String method, JSONObject params, JSONObject reply) throws Exception {
        // A camera that is off keeps only its modem awake: state and power-on still answer.
        if (!mCamera.isPowerOn() && !method.equals("bbxpwronReq") && !method.equals("bbxStateReq")) {
            return RESULT_NOT_REACHABLE;
        }
        int val = params == null ? -1 : params.optInt("val", -1);
        JSONObject addInfo = new JSONObject();
        switch (method) {
            case "bbxVerReq":
                addInfo.put("name", mCamera.getModel());
                addInfo.put("serial", mCamera.getSerial());
                addInfo.put("fw", mCamera.getVersion());
                addInfo.put("safedrive", mCamera.getSafeDrive());
                break;
            case "bbxStateReq":
                addInfo.put("state", mCamera.getState());
                addInfo.put("volt", mCamera.getVoltage());
                addInfo.put("cuv", setting("cuv"));
                break;
            case "bbxGetSetting":
                for (String key : RPC_KEYS) {
                    addInfo.put(key, setting(key));
                }
                break;
            case "bbxsettingReq":
                if (params == null) {
                    return RESULT_BAD_REQUEST;
                }
                for (String key : RPC_KEYS) {
                    if (params.has(key)) {
                        setSetting(key, params.getInt(key));
                    }
                }
                break;
            case "bbxsettingReset":
                mCamera.resetSettings();
                break;
            case "bbxFormat":
                mCamera.formatMemory();
                break;
            case "bbxrcStateReq":
                addInfo.put("lcd", mCamera.getLcd());
                addInfo.put("led", mCamera.getLed());
                addInfo.put("mic", mCamera.getMic());
                addInfo.put("adasSpk", mCamera.getAdasSpk());
                break;
            case "bbxrcLcd":
            case "bbxrcLed":
            case "bbxrcMic":
            case "bbxrcAdasVol":
                if (val < 0) {
                    return RESULT_BAD_REQUEST;
                }
                if (method.equals("bbxrcLcd")) {
                    mCamera.setLcd(val);
                } else if (method.equals("bbxrcLed")) {
                    mCamera.setLed(val);
                } else if (method.equals("bbxrcMic")) {
                    mCamera.setMic(val);
                } else {
                    mCamera.setAdasSpk(val);
                }
                break;
            case "bbxrcERec":
                // An emergency recording lands in the camcorder folder, front and rear.
                long now = System.currentTimeMillis();
                mCamera.addRecording("camcorder", true, now, 256 * 1024);
                mCamera.addRecording("camcorder", false, now, 256 * 1024);
                break;
            case "bbxpwronReq":
                mCamera.setPowerOn(true);
                mCamera.setState(STATE_GUARD);
                break;
            case "bbxpwroffReq":
                mCamera.setPowerOn(false);
                mCamera.setState(STATE_POWER_OFF);
                break;
            case "bbxcapimgReq":
                long tim = System.currentTimeMillis() / 1000 * 1000;
                Map<String, byte[]> shots = new LinkedHashMap<>();
                for (File f : mCamera.capture()) {
                    shots.put(f.getName().contains("_R") ? "R" : "F", Files.readAllBytes(f.toPath()));
                }
                synchronized (this) {
                    mImages.putSet(tim, shots, tim + mCaptureDelayMs);
                }
                addInfo.put("url", baseUrl() + API + "images/" + tim / 1000);
                break;
            default:
                return RESULT_BAD_REQUEST;
        }
        if (addInfo.length() > 0) {
            reply.put("addInfo", addInfo);
        }
        return RESULT_OK;
    }
}
