package com.solronix.finevu2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solronix.finevu2.R;
import com.solronix.finevu2.host.Hosts;
import com.solronix.finevu2.host.Phone;
import com.solronix.finevu2.util.PrefManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import standin.cloud.StandinCloud;
import standin.signin.SignInAccounts;

/**
 * A returning user of an LTE camera: the preferences the intro and the Naver sign-in left on the
 * phone (IntroActivity.fineServerLogin, LoginActivity.loginSuccess), and the account with its
 * modem that the first run registered on the cloud server (/login makes it, /users adds the modem).
 */
final class LteUser {
    static final String TOKEN = "naver-access-token-1";
    private static final String NAVER_ID = "naver-user-1";
    static final String MODEM_SERIAL = "1234567";
    static final String MODEM_REG = "7654321";

    private LteUser() {
    }

    /** Presets the phone and starts it; the account is on the cloud before the intro moves on. */
    static Phone start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PrefManager pref = new PrefManager(app);
        pref.setBoolean("agreement_1806", true);
        pref.setString("model", "X700");
        pref.setBoolean("PREF_KEY_LTE_ONLY", true);
        pref.setString("SN", "00000000");
        pref.setString("PREF_KEY_LOGIN_TYPE", "naver");
        pref.setString("PREF_KEY_LOGIN_TOKEN", TOKEN);
        pref.setBoolean("PREF_KEY_AUTO_LOGIN", true);
        pref.setString("PREF_KEY_MODEM_REG", MODEM_REG);
        pref.setBoolean("PREF_KEY_MODEM_SN_CHECKED", true);
        pref.setBoolean("PREF_KEY_LTE_MODEL", true);
        pref.setInt("PREF_KEY_LTE_PAUSED", 1);
        // the Naver sign-in the user made (the Naver stand-in keeps it in the app's preferences)
        app.getSharedPreferences("naver_login_stand_in", Context.MODE_PRIVATE).edit()
                .putString("id", NAVER_ID)
                .putString("access_token", TOKEN)
                .putString("refresh_token", "naver-refresh-token-1")
                .putLong("expires_at", System.currentTimeMillis() + 60 * 60 * 1000L)
                .commit();
        // and whose token it is, as Naver tells the server
        SignInAccounts.issued("naver", TOKEN, NAVER_ID);
        Phone phone = new Phone().start();
        register(phone.hosts);
        return phone;
    }

    /** Waits until Home is logged in and has the camera's state, and closes the ad popup. */
    static void home(Phone phone) {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(phone.waitFor(app.getString(R.string.lte_rpc_connected), 15000));
        assertEquals(HomeActivity.class, phone.activity().getClass());
        if (phone.find("btn_hide7days") != null) {
            phone.tap("btn_close");
        }
    }

    /** Lets time pass until done holds, at most ms; whether it holds. */
    static boolean until(Phone phone, BooleanSupplier done, long ms) {
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 50) {
            phone.waitMs(50);
        }
        return done.getAsBoolean();
    }

    private static void register(Hosts hosts) throws Exception {
        String base = hosts.cloud.baseUrl() + StandinCloud.API;
        JSONObject login = new JSONObject().put("type", "naver").put("token", TOKEN).put("push", "A_");
        HttpURLConnection c = post(base + "login", login, null);
        assertEquals(200, c.getResponseCode());
        String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
        JSONObject user = new JSONObject().put("serialNo", MODEM_SERIAL).put("mdn", MODEM_REG);
        assertEquals(200, post(base + "users", user, cookie).getResponseCode());
    }

    private static HttpURLConnection post(String url, JSONObject body, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }
}
