/*
 * Builds and sends HTTP requests to the backend through a single shared OkHttp client held by a
 * singleton. Each public method builds a Request, with a JSON body or query parameters, and hands
 * it to FirebasePerfOkHttpClient.enqueue, which runs it asynchronously and delivers the result to
 * the caller's Callback on an OkHttp worker thread. Most methods append their path to the static
 * URL prefix at call time, while getImage, enqueue and getImageUrl_fixed take a complete URL. The
 * shared client keeps cookies in a cookie jar, and an interceptor copies part of the session
 * cookie into preferences on every response. Every request method except enqueue catches
 * exceptions thrown while the request is built and only prints them, so in that case the callback
 * is never invoked.
 */
package com.solronix.finevu2.fineServer;

import android.content.Context;

import com.solronix.finevu2.FinevuApp;
import com.solronix.finevu2.data.SettingData;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.PrefManager;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestData {
    public static final String TAG = "RequestData";

    /**
     * URL is built from URL_BASE once, when the class initializes, so assigning URL_BASE later
     * does not change any endpoint used here. URL itself can be reassigned (the debug settings
     * switch it between the test and release servers).
     */
    public static String URL_BASE = "https://api.dashcam-service.example";
    public static String URL = URL_BASE + "/ltecatm1/v1/";


    /**
     * Shared by every request so connections, the cookie jar and the session interceptor are
     * common to all calls; the per-call timeout variants derive from it with newBuilder and leave
     * it unchanged.
     */
    private OkHttpClient mClient;
    /**
     * Created eagerly during class initialization. Static fields initialize in textual order, so
     * URL_BASE and URL are already assigned by then. A RuntimeException from getUnsafeOkHttpClient
     * here fails class initialization the first time RequestData is used.
     */
    private static RequestData mInstance = new RequestData();

    public static RequestData getInstance() {
        return mInstance;
    }

    /**
     * Private so getInstance is the only way to reach the client. It passes false, so the
     * body-logging interceptor is not installed.
     */
    private RequestData() {
        mClient = getUnsafeOkHttpClient(false);
    }

    /**
     * POSTs the serial number and mdn as JSON to users. With org.json, putting a null value
     * removes the key, so a null sno or mdn is left out of the body instead of being sent as null.
     */
    public void addUser(String sno, String mdn, Callback callback) {
        try {
            JSONObject json = new JSONObject();
            json.put("serialNo", sno);
            json.put("mdn", mdn);

            MediaType JSON = MediaType.parse("application/json");
            RequestBody body = RequestBody.create(JSON, json.toString());
            Request request = new Request.Builder()
                    .url(URL + "users")
                    .post(body)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("cache-control", "no-cache")
                    .build();

            // Returns immediately. onResponse or onFailure runs later on an OkHttp dispatcher
            // thread, so callbacks must move to the main thread before touching views.
            FirebasePerfOkHttpClient.enqueue(mClient.newCall(request), callback);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a DELETE to a path made by appending sno directly to a fixed prefix. If the combined
     * string cannot be parsed, HttpUrl.parse returns null, newBuilder throws, and the catch only
     * prints the error, so the callback never fires.
     */
    public void deleteUser(String sno, Callback callback) {
        try {
            HttpUrl.Builder b = HttpUrl.parse(URL + "sensor/xpx8300000000" + sno).newBuilder();
            Request request = new Request.Builder()
                    .url(b.build())
                    .delete()
                    .build();

            FirebasePerfOkHttpClient.enqueue(mClient.newCall(request), callback);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * POSTs the login type, token and push token to login; the interceptor stores the session
     * cookie from the response. The push token is prefixed with A_ by string concatenation, so a
     * null pushToken is sent as the literal text A_null.
     */
    public void serverLogin(String loginType, String token, String pushToken, Callback callback) {
        Logger.d(TAG, "# [serverLogin] Type : " + loginType);
        try {
            JSONObject json = new JSONObject();
            json.put("type", loginType);
            json.put("token", token);
            json.put("push", "A_" + pushToken);

            MediaType JSON = MediaType.parse("application/json");
            RequestBody body = RequestBody.create(JSON, json.toString());
            Request request = new Request.Builder()
                    .url(URL + "login")
                    .post(body)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("cache-control", "no-cache")
                    .build();

            FirebasePerfOkHttpClient.enqueue(mClient.newCall(request), callback);

        } catch(Exception e) {
            e.printStackTrace();
        }
    }
      /**
       * Sends the same body as serverLogin and differs only in the login2 path, so any change to
       * the body fields has to be made in both methods.
       */
      public void serverLogin2(String loginType, String token, String pushToken, Callback callback) {
        Logger.d(TAG, "# [serverLogin2] Type : " + loginType);
        try {
            JSONObject json = new JSONObject();
            json.put("type", loginType);
            json.put("token", token);
            json.put("push", "A_" + pushToken);

            MediaType JSON = MediaType.parse("application/json");
            RequestBody body = RequestBody.create(JSON, json.toString());
            Request request = new Request.Builder()
                    .url(URL + "login2")
                    .post(body)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("cache-control", "no-cache")
                    .build();

            FirebasePerfOkHttpClient.enqueue(mClient.newCall(request), callback);

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * GET with no query parameters; sensorID is appended to the path as given.
     */
    public void getSensorInfo(String sensorID, Callback callback) {
        try {
            HttpUrl.Builder b = HttpUrl.parse(URL + "sensor/info/" + sensorID).newBuilder();
            Request request = new Request.Builder()
                    .url(b.build())
                    .build();

            FirebasePerfOkHttpClient.enqueue(mClient.newCall(request), callback);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a method name to rpc/twoway, and a negative value means no params are sent. For
     * example, mode m with value 3 gives {"method":"m","params":{"val":3}}, while value -1 gives
     * {"method":"m"}. Zero counts as a real value and is sent.
     */
    public void sendRPC(String mode, int value, Callback callback) {
        try {
            JSONObject json = new JSONObject();
            json.put("method", mode);

            if (value >= 0) {
                JSONObject params = new JSONObject();
                params.put("val", value);

                json.put("params", params);
            }

            MediaType JSON = MediaType.parse("application/json");
            RequestBody body = RequestBody.create(JSON, json.toString());
            Request request = new Request.Builder()
                    .url(URL + "rpc/twoway")
                    .post(body)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("cache-control", "no-cache")
                    .build();

            FirebasePerfOkHttpClient.enqueue(mClient.newCall(request), callback);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same body as the three-argument sendRPC, but this overload takes read, write and
     * connect timeouts in seconds.
     */
    public void sendRPC(String mode, int value, int readTimeoutSec, int writeTimeoutSec, int connectTimeoutSec, Callback callback) {
        try {
            JSONObject json = new JSONObject();
            json.put("method", mode);

            if (value >= 0) {
                JSONObject params = new JSONObject();
                params.put("val", value);

                json.put("params", params);
            }

            MediaType JSON = MediaType.parse("application/json");
            RequestBody body = RequestBody.create(JSON, json.toString());
            Request request = new Request.Builder()
                    .url(URL + "rpc/twoway")
                    .post(body)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("cache-control", "no-cache")
                    .build();

            // newBuilder shares mClient's connection pool, dispatcher, cookie jar and
            // interceptors, so session-cookie capture still runs and only the timeouts differ. In
            // OkHttp a timeout of 0 means no timeout, and a negative one throws, which the catch
            // absorbs.
            OkHttpClient client = mClient.newBuilder()
                    .readTimeout(readTimeoutSec, TimeUnit.SECONDS)
                    .writeTimeout(writeTimeoutSec, TimeUnit.SECONDS)
                    .connectTimeout(connectTimeoutSec, TimeUnit.SECONDS)
                    .build();
            FirebasePerfOkHttpClient.enqueue(client.newCall(request), callback);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a bbxsettingReq RPC that carries the full settings object. The model string saved in
     * preferences decides which fields come from settingData and which are forced to fixed values.
     * Every field from fsharp onward is filled the same way for every model.
     */
    public void setSetting(SettingData settingData, Context context, Callback callback) {
        try {
            // Preferences are read fresh on each call, so the model and the microphone switch
            // reflect whatever was last stored, independent of settingData.
            PrefManager prefManager = new PrefManager(context);

            JSONObject json = new JSONObject();
            json.put("method", "bbxsettingReq");

            JSONObject params = new JSONObject();
            boolean isMicOnOff = prefManager.getBoolean("PREF_KEY_MIC_ON_OFF", false);

            // Uses an exact, case-sensitive match against the saved model. A missing model reads
            // as the empty string, fails every test, and falls to the final else branch.
            if (prefManager.getString("model", "").equals("X500NEW") || prefManager.getString("model", "").equals("X3000") || prefManager.getString("model", "").equals("LX3000") || prefManager.getString("model", "").equals("X700") || prefManager.getString("model", "").equals("GX3000") || prefManager.getString("model", "").equals("X2020") || prefManager.getString("model", "").equals("X3000UP")
                    || prefManager.getString("model", "").equals("GX3000PLA") || prefManager.getString("model", "").equals("LX3000Pro") || prefManager.getString("model", "").equals("LX5000") || prefManager.getString("model", "").equals("LX7000PWR") || prefManager.getString("model", "").equals("LXQ1000") || prefManager.getString("model", "").equals("X2200")
                    || prefManager.getString("model", "").equals("LXQ300") || prefManager.getString("model", "").equals("X3000NEW") || prefManager.getString("model", "").equals("X900") || prefManager.getString("model", "").equals("X900PWR") || prefManager.getString("model", "").equals("LX5000PWR")) {
                // For this group, front and rear quality, night vision and parking rear recording
                // are forced to 1 whatever settingData holds; mic is 1 when the preference is on
                // and 0 otherwise.
                params.put("fqual", 1);
                params.put("fnv", 1);
                params.put("rprec", 1);
                params.put("rqual", 1);
                params.put("mic", isMicOnOff ? 1 : 0);

                // Only the single model tested here also sends cutps, taken from the winter time
                // setting. The other models in the group send no cutps key at all.
                if (prefManager.getString("model","").equals("LX7000PWR")) {
                    params.put("cutps", settingData.getWinter_time());
                }
            } else if (prefManager.getString("model", "").equals("LX2000PRE")) {
                // This model takes front quality, parking rear recording and rear quality from
                // settingData but still forces fnv to 1.
                params.put("fqual", settingData.getFqual());
                params.put("fnv", 1);
                params.put("rprec", settingData.getPark_rear_rec());
                params.put("rqual", settingData.getRqual());
                params.put("mic", isMicOnOff ? 1 : 0);
            } else {
                // Covers every model not matched above. Both quality fields are 0 and night vision
                // comes from settingData, and a mic that is on is sent as 3 rather than 1.
                params.put("fqual", 0);
                params.put("fnv", settingData.getAuto_night_vision());
                params.put("rqual", 0);
                params.put("mic", isMicOnOff ? 3 : 0);

                // Within the fallback group only these two model strings force rprec to 1. Any
                // other model, including an empty string, sends the saved parking rear recording
                // value.
                if (prefManager.getString("model", "").equals("GX2000new") || prefManager.getString("model", "").equals("GX200")) {
                    params.put("rprec", 1);
                } else {
                    params.put("rprec", settingData.getPark_rear_rec());
                }
            }

            //쓸일없는 고정적으로 0들어감
            params.put("fsharp", 0);
            params.put("fntbr", 0);
            params.put("fmode", 0);
            params.put("rntbr", 0);

            // From here on, the keys and their sources do not depend on the model: sensitivities,
            // volumes, power, display and driver-assist values, with fixed zeros wherever no user
            // setting is used.
            params.put("dcs", settingData.getSens_normal());
            params.put("pcs", settingData.getSens_parking());
            params.put("fms", settingData.getSens_motion());
            params.put("rms", settingData.getSens_motion_rear());

            params.put("spk", settingData.getSpk_vol());
            params.put("adasvol", settingData.getAdas_vol());

            params.put("cutpl", 0); // 주차 장거리 모드
            params.put("parke", 0); // 고급 주차 모드
            params.put("cuv", settingData.getCutoff_voltage()); // 차단전압
            params.put("cutm", 0); // 장거리 주차 타이머
            params.put("loff", settingData.getLcd_light()); // 1 = ON, 0=OFF
            params.put("lbr", settingData.getLcd_light_level());    // LCD 밝기조절 ( 1= Low, 2 = Middle, 3 = High)
            params.put("boot", 0);
            params.put("menu", settingData.getMenu_display()); // 메뉴자동감춤 ( 1 = ON, 0 = OFF)
            params.put("led", settingData.getLed_security()); // LED 보안등 ( 1 = ON, 0 = OFF)
            params.put("pet", 0); // 차량 출입시 자동 녹화 ( 1 = ON, 0 = OFF)
            params.put("cutt",settingData.getCutoff_time());

            // LDWS
            params.put("ldws", settingData.getLdws_speed());
            // Of the LDWS keys only ldws comes from settingData; the other three are always 0.
            params.put("ldsl", 0);
            params.put("ldsr", 0);
            params.put("ldwb", 0);

            // FCWS
            params.put("fcws", settingData.getFcws_speed());
            // Likewise only fcws is user-set and fcwb stays 0.
            params.put("fcwb", 0);

            // The key fvsa is filled from getFvma; the names differ, so search for both when
            // renaming.
            params.put("fvsa", settingData.getFvma());
            params.put("fvs", 0);
            params.put("fvwb", 0);

            // ADAS 환경설정 - 표지판인식 기능 ( Traffic Light Detection System )
            params.put("tlds", 0);

            // 장착 위치 ( 1 = 열선부 2 = 전면창 3 = 하단)
            params.put("mountcar",settingData.getVehicle_type());

            //촬영 각도 ( 1 = 정면, 2 = 후면, 3 = 하향, ( Default - 정면))
            params.put("camrect", settingData.getTake_photo_andgle());

            //SafeDrive Assist 단속유도반경(0,300, 400, 500)
            params.put("speedcamdist", settingData.getSafedrive_assist_radius());

            //메모리 할당
            params.put("memalloc", settingData.getMemory());
            json.put("params", params);

            MediaType JSON = MediaType.parse("application/json");
            RequestBody body = RequestBody.create(JSON, json.toString());
            Request request = new Request.Builder()
                    .url(URL + "rpc/twoway")
                    .post(body)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("cache-control", "no-cache")
                    .build();
            // Uses mClient's default timeouts of 10 seconds for connect and write and 30 seconds
            // for read, unlike the sendRPC overload that takes timeouts.
            FirebasePerfOkHttpClient.enqueue(mClient.newCall(request), callback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Polls sensor state, passing the previous state as a query parameter. All three timeouts are
     * raised to 60 seconds, so a response slower than the shared client's 30-second read timeout
     * still arrives.
     */
    public void sendGetState(int prevState, Callback callback) {
        try {
            HttpUrl.Builder b = HttpUrl.parse(URL + "sensor").newBuilder();
            b.addQueryParameter("prevState", Integer.toString(prevState));

            Request request = new Request.Builder()
                    .url(b.build())
                    .build();

            OkHttpClient client = mClient.newBuilder()
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .build();
            FirebasePerfOkHttpClient.enqueue(client.newCall(request), callback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the same events/config path that setPushSetting writes, using GET instead of PUT.
     */
    public void getPushSetting(Callback callback) {
        try {
            HttpUrl.Builder b = HttpUrl.parse(URL + "events/config").newBuilder();

            Request request = new Request.Builder()
                    .url(b.build())
                    .build();

            FirebasePerfOkHttpClient.enqueue(mClient.newCall(request), callback);

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the array under an alarms key and sends it with PUT. A null info removes the key, so
     * the body becomes an empty object.
     */
    public void setPushSetting(JSONArray info, Callback callback) {
        try {
            JSONObject json = new JSONObject();
            json.put("alarms", info);

            MediaType JSON = MediaType.parse("application/json");
            RequestBody body = RequestBody.create(JSON, json.toString());
            Request request = new Request.Builder()
                    .url(URL + "events/config")
                    .put(body)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("cache-control", "no-cache")
                    .build();

            FirebasePerfOkHttpClient.enqueue(mClient.newCall(request), callback);

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain GET with no parameters; the callback parses whatever the server returns.
     */
    public void getCurrentLocation(Callback callback) {
        try {
            HttpUrl.Builder b = HttpUrl.parse(URL + "drivingLastMicroTrip").newBuilder();
            Request request = new Request.Builder()
                    .url(b.build())
                    .build();

            FirebasePerfOkHttpClient.enqueue(mClient.newCall(request), callback);

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests trips between two epoch-millisecond times, capped at 1000 results.
     */
    public void getDrivingHistory(long startTime, long endTime, Callback callback) {
        try {
            long st = startTime;
            // Start time is clamped to the earliest supported trip time
            if (startTime < 1586703600000L)
                st = 1586703600000L;
            // Only the start time is clamped. For example, startTime 0 is sent as the lower bound,
            // while any later start is sent unchanged. endTime passes through untouched, so an end
            // below the bound still yields a request whose end is before its start.
            HttpUrl.Builder b = HttpUrl.parse(URL + "trips").newBuilder();
            b.addQueryParameter("startTime", Long.toString(st));
            b.addQueryParameter("endTime", Long.toString(endTime));
            b.addQueryParameter("limit", "1000");

            Request request = new Request.Builder()
                    .url(b.build())
                    .build();

            FirebasePerfOkHttpClient.enqueue(mClient.newCall(request), callback);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends tripId raw to the trips path and asks for up to 2000 points, twice the trip-list
     * limit.
     */
    public void getDrivingHistoryDetail(String tripId, Callback callback) {
        try {
            HttpUrl.Builder b = HttpUrl.parse(URL + "trips/" + tripId).newBuilder();
            b.addQueryParameter("limit", "2000");

            Request request = new Request.Builder()
                    .url(b.build())
                    .build();

            FirebasePerfOkHttpClient.enqueue(mClient.newCall(request), callback);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Generic event query with a caller-chosen eventType and a limit of 100, one tenth of the
     * limit used by the two fixed-type queries below.
     */
    public void getEvent(long startTime, long endTime, String eventType, Callback callback) {
        try {
            HttpUrl.Builder b = HttpUrl.parse(URL + "events").newBuilder();
            b.addQueryParameter("startTime", Long.toString(startTime));
            b.addQueryParameter("endTime", Long.toString(endTime));
            b.addQueryParameter("eventType", eventType);
            b.addQueryParameter("limit", "100");

            Request request = new Request.Builder()
                    .url(b.build())
                    .build();

            FirebasePerfOkHttpClient.enqueue(mClient.newCall(request), callback);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same query as getEvent, but eventType is fixed and the limit is 1000.
     */
    public void getEventHistory(long startTime, long endTime, Callback callback) {
        try{
            HttpUrl.Builder b = HttpUrl.parse(URL + "events").newBuilder();
            b.addQueryParameter("startTime", Long.toString(startTime));
            b.addQueryParameter("endTime", Long.toString(endTime));
            b.addQueryParameter("eventType", "112");
            b.addQueryParameter("limit", "1000");

            Request request = new Request.Builder()
                    .url(b.build())
                    .build();

            FirebasePerfOkHttpClient.enqueue(mClient.newCall(request), callback);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Identical to getEventHistory except for the fixed eventType value.
     */
    public void getImpactEventHistory(long startTime, long endTime, Callback callback) {
        try{
            HttpUrl.Builder b = HttpUrl.parse(URL + "events").newBuilder();
            b.addQueryParameter("startTime", Long.toString(startTime));
            b.addQueryParameter("endTime", Long.toString(endTime));
            b.addQueryParameter("eventType", "111");
            b.addQueryParameter("limit", "1000");

            Request request = new Request.Builder()
                    .url(b.build())
                    .build();

            FirebasePerfOkHttpClient.enqueue(mClient.newCall(request), callback);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a complete URL, not one under URL, and sends a GET carrying JSON and no-cache headers
     * even though there is no body. An unparseable url makes Request.Builder.url throw
     * IllegalArgumentException, which the catch absorbs.
     */
    public void getImage(String url, Callback callback) {
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("cache-control", "no-cache")
                    .build();

            FirebasePerfOkHttpClient.enqueue(mClient.newCall(request), callback);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same request as getImage but has no try block, so an invalid url throws
     * IllegalArgumentException straight to the caller instead of being printed.
     */
    public void enqueue(String url, Callback callback) {
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/json")
                .addHeader("cache-control", "no-cache")
                .build();

        FirebasePerfOkHttpClient.enqueue(mClient.newCall(request), callback);
    }

    /**
     * Parses the url through HttpUrl first, so an invalid url yields null and a caught
     * NullPointerException. No headers are added.
     */
    public void getImageUrl_fixed(String url, Callback callback) {
        try {
            HttpUrl.Builder b = HttpUrl.parse(url).newBuilder();
            Request request = new Request.Builder()
                    .url(b.build())
                    .build();

            FirebasePerfOkHttpClient.enqueue(mClient.newCall(request), callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the shared client with a cookie jar, 10-second connect and write timeouts and a
     * 30-second read timeout, the session-cookie interceptor, and body logging only when isLog is
     * true.
     */
    private static OkHttpClient getUnsafeOkHttpClient(boolean isLog) {
        try {
            final HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);

            CookieManager cookieManager = new CookieManager();
            // ACCEPT_ALL stores cookies from any host. java.net.CookieManager with its default
            // store keeps them only in memory for the life of the process.
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

            final OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.cookieJar(new JavaNetCookieJar(cookieManager));

            builder.connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS);

            // Stores the session id from the first Set-Cookie header
            builder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    // The request proceeds first and the cookie is read from its response. The
                    // same response is returned even when parsing fails, so callers never see
                    // errors from this step. As an application interceptor it runs once per call
                    // and sees the final response after redirects.
                    Response response = chain.proceed(request);
                    try {
                        List<String> cookies = response.headers().values("Set-Cookie");

                        int size = cookies.size();
                        Logger.d(TAG, "# [intercept] Set-Cookie list size : " + size);

                        if (size > 0) {
                            // Keeps only the name=value part before the first semicolon, then
                            // strips the cookie name and its s: prefix in either URL-encoded or
                            // plain form. For example, connect.sid=s%3Aabc123.sig; Path=/ becomes
                            // abc123.sig.
                            String cook = cookies.get(0).split(";")[0].replace("connect.sid=s%3A", "").replace("connect.sid=s:", "");

                            // Cuts the value at the first dot, so abc123.sig leaves abc123. With
                            // no dot, indexOf returns -1 and substring throws; the catch absorbs
                            // this and nothing is stored.
                            int nCut = cook.indexOf(".");
                            String str = cook.substring(0, nCut);
                            // An empty result, as when the value starts with a dot, leaves the
                            // previously stored value in place. Only the first Set-Cookie header
                            // is examined, and any later one in the same response is ignored.
                            if (str.length() > 0) {
                                // Uses the application instance because the interceptor has no
                                // Context of its own. It runs on the OkHttp thread, so this
                                // preference write happens off the main thread.
                                new PrefManager(FinevuApp.getSharedInstance()).setString("PREF_COOKIE", str);
                            }
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                    return response;
                }
            });

            if (isLog) {
                builder.addInterceptor(logging);
            }

            OkHttpClient client = builder.build();

            return client;
        } catch (Exception e) {
            // Any failure while building the client is rethrown unchecked. Because the constructor
            // runs from the static initializer, that failure surfaces as a class initialization
            // error.
            throw new RuntimeException(e);
        }
    }

    /**
     * Requests the driving score statistics with a limit of 1000.
     */
    public void sendGetDriveScoreStat(Callback callback) {
        try {
            HttpUrl.Builder b = HttpUrl.parse(URL + "analytics/drivingScoreStat").newBuilder();
            b.addQueryParameter("limit", "1000");
            Request request = new Request.Builder()
                    .url(b.build())
                    .build();
            FirebasePerfOkHttpClient.enqueue(mClient.newCall(request), callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Same shape as sendGetDriveScoreStat but a different path and no limit parameter.
     */
    public void sendGetDriveScore(Callback callback)
    {
        try {
            HttpUrl.Builder b = HttpUrl.parse(URL + "analytics/drivingScore").newBuilder();

            Request request = new Request.Builder()
                    .url(b.build())
                    .build();
            FirebasePerfOkHttpClient.enqueue(mClient.newCall(request), callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain GET on validity-date; like every shared-client call, it carries the session cookies
     * held in the cookie jar.
     */
    public void getValidity(Callback callback) {
        try {
            HttpUrl.Builder b = HttpUrl.parse(URL+ "validity-date").newBuilder();
            Request request = new Request.Builder()
                    .url(b.build())
                    .build();

            FirebasePerfOkHttpClient.enqueue(mClient.newCall(request),callback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
