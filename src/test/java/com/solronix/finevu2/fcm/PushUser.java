package com.solronix.finevu2.fcm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;

import android.view.View;
import android.widget.ToggleButton;

import com.solronix.finevu2.R;
import com.solronix.finevu2.host.Phone;
import com.solronix.finevu2.ui.HomeActivity;
import com.solronix.finevu2.util.PrefManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.CookieManager;

import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import standin.signin.SignInAccounts;

/**
 * A returning LTE user: the prefs a finished first run leaves (agreement, model, Google sign-in,
 * LTE modem in use) and the cloud account the intro made (login, then the modem registered).
 * Starts the phone and waits until Home has logged in to the cloud. Also the ways to the push
 * settings screen and the server's copy of them.
 */
public final class PushUser {
    public static final String LOGIN_TOKEN = "google-access-token-1";
    public static final String MODEM_SERIAL = "1234567";

    private PushUser() {
    }

    public static Phone start() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        PrefManager pref = new PrefManager(app);
        pref.setBoolean("agreement_1806", true);
        pref.setInt("PREF_KEY_SET_REGION", 8);
        // the promo was hidden this week, location allowed
        pref.setString("PREF_KEY_AD_TIME", Long.toString(System.currentTimeMillis()));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // an LTE-only model: the intro keeps no camera serial for it
        pref.setString("model", "LX3000");
        pref.setBoolean("PREF_KEY_LTE_ONLY", true);
        pref.setString("SN", "00000000");
        pref.setString("PREF_KEY_LOGIN_TYPE", "google");
        pref.setString("PREF_KEY_LOGIN_TOKEN", LOGIN_TOKEN);
        pref.setBoolean("PREF_KEY_LTE_MODEL", true);
        pref.setInt("PREF_KEY_LTE_PAUSED", 1);
        pref.setBoolean("PREF_KEY_AUTO_LOGIN", true);
        // the Google sign-in the intro went through
        app.getSharedPreferences("google_sign_in_stand_in", Context.MODE_PRIVATE).edit()
                .putString("id", "100200300").putString("email", "driver@example.com")
                .putString("access_token", LOGIN_TOKEN).commit();
        // and whose token it is, as Google tells the server
        SignInAccounts.issued("google", LOGIN_TOKEN, "100200300");

        // the app's process starts afresh
        HomeActivity.mbRpcLock = false;
        HomeActivity.mbNeedReLogin = false;
        Phone phone = new Phone().start();
        // the account and modem the intro registered (/login makes the account, POST users the modem)
        OkHttpClient client = login(phone);
        send(client, new Request.Builder().url(api(phone) + "users").post(json(
                "{\"serialNo\":\"" + MODEM_SERIAL + "\",\"mdn\":\"01012345678\"}")));

        for (int waited = 0; waited < 10000 && pref.getString("PREF_KEY_LTE_SENSOR", "").isEmpty(); waited += 100) {
            phone.waitMs(100);
        }
        return phone;
    }

    /** The push settings the server keeps for this user (alarm slot = push kind). */
    public static JSONArray alarms(Phone phone) throws Exception {
        return new JSONObject(send(login(phone), new Request.Builder().url(api(phone) + "events/config").get()))
                .getJSONArray("alarms");
    }

    /** Sets the server's push settings, as the user's other phone would. */
    public static void putAlarms(Phone phone, int... alarms) throws Exception {
        JSONObject body = new JSONObject().put("alarms", new JSONArray(alarms));
        send(login(phone), new Request.Builder().url(api(phone) + "events/config").put(json(body.toString())));
    }

    /** Leaves the app with back (twice on Home, which asks first). */
    public static void leave(Phone phone) {
        for (int i = 0; i < 10 && phone.activity() != null; i++) {
            phone.back();
        }
    }

    /** Opens Settings, then Notifications, from Home, and waits for the list. */
    public static void openPushSettings(Phone phone) {
        // the notices shown over Home first
        while (phone.windows().size() > 1 && phone.activity() instanceof HomeActivity) {
            phone.back();
        }
        phone.tap("btn_setting");
        phone.tap("push_alarm_view");
        phone.waitFor("push_toggle", 5000);
    }

    /** The on/off switch in the row titled so. */
    public static ToggleButton toggle(Phone phone, String title) {
        View row = (View) phone.find(title).getParent();
        return row.findViewById(R.id.push_toggle);
    }

    private static String api(Phone phone) {
        return phone.hosts.cloud.baseUrl() + "/ltecatm1/v1/";
    }

    private static OkHttpClient login(Phone phone) throws IOException {
        OkHttpClient client = new OkHttpClient.Builder().cookieJar(new JavaNetCookieJar(new CookieManager())).build();
        send(client, new Request.Builder().url(api(phone) + "login").post(json(
                "{\"type\":\"google\",\"token\":\"" + LOGIN_TOKEN + "\"}")));
        return client;
    }

    private static RequestBody json(String json) {
        return RequestBody.create(MediaType.parse("application/json"), json);
    }

    private static String send(OkHttpClient client, Request.Builder request) throws IOException {
        try (Response response = client.newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException(request.build().url() + " answered " + response.code());
            }
            return response.body().string();
        }
    }
}
