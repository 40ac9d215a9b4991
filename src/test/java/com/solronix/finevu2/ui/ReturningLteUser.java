package com.solronix.finevu2.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.solronix.finevu2.FinevuApp;
import com.solronix.finevu2.R;
import com.solronix.finevu2.host.Phone;
import com.solronix.finevu2.util.PrefManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A returning LTE user: the prefs the intro leaves after Google sign-in and the modem's
 * registration, the permissions the first run was given, the account kept by the Google sign-in
 * stand-in, and the cloud account with its modem that the first run made (/login makes the
 * account, /users registers the modem). Also the small acts the "My car" tests share.
 */
final class ReturningLteUser {
    static final String TOKEN = "returning-user-token";
    static final String MODEM_SERIAL = "12345678901";
    static final String MODEM_REG = "01012345678";

    private ReturningLteUser() {
    }

    static Phone start(String model) throws Exception {
        return start(model, "1.00.000");
    }

    /**
     * Presets the phone for a camera of that model and firmware, starts the app and waits until
     * Home has logged in to the cloud.
     */
    static Phone start(String model, String firmware) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PrefManager pref = new PrefManager(app);
        pref.setBoolean("agreement_1806", true);
        pref.setString("model", model);
        pref.setString("SN", "00000000");
        pref.setBoolean("PREF_KEY_LTE_ONLY", true);
        pref.setBoolean("PREF_KEY_LTE_MODEL", true);
        pref.setInt("PREF_KEY_LTE_PAUSED", 1);
        pref.setString("PREF_KEY_LOGIN_TYPE", "google");
        pref.setString("PREF_KEY_LOGIN_TOKEN", TOKEN);
        pref.setString("PREF_KEY_LOGIN_EMAIL", "user@example.com");
        pref.setBoolean("PREF_KEY_AUTO_LOGIN", true);
        pref.setString("PREF_KEY_MODEM_REG", MODEM_REG);
        pref.setString("PREF_KEY_FW_VER", firmware);
        app.getSharedPreferences("google_sign_in_stand_in", Context.MODE_PRIVATE).edit()
                .putString("id", "1").putString("email", "user@example.com")
                .putString("access_token", TOKEN).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FinevuApp.mbServerLogin = false;

        Phone phone = new Phone().start();
        phone.hosts.camera.setModel(model);
        phone.hosts.camera.setVersion(firmware);
        // the first run's sign-up on the server, made while the intro shows its splash
        String base = phone.hosts.cloud.baseUrl() + "/ltecatm1/v1/";
        String cookie = post(base + "login", new JSONObject().put("type", "google").put("token", TOKEN).put("push", "A_"), null);
        post(base + "users", new JSONObject().put("serialNo", MODEM_SERIAL).put("mdn", MODEM_REG), cookie);
        phone.waitMs(1100);
        waitUntil(phone, () -> FinevuApp.mbServerLogin, 10000);
        phone.tap("btn_close");
        return phone;
    }

    private static String post(String url, JSONObject body, String cookie) throws Exception {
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
        if (c.getResponseCode() != 200) {
            throw new IllegalStateException(url + " answered " + c.getResponseCode());
        }
        String set = c.getHeaderField("Set-Cookie");
        return set == null ? null : set.split(";")[0];
    }

    static void waitUntil(Phone phone, BooleanSupplier done, long ms) {
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 50) {
            phone.waitMs(50);
        }
        assertTrue("waited " + ms + " ms", done.getAsBoolean());
    }

    /** The shown fragment of that class in the top activity. */
    static <T extends Fragment> T fragment(Phone phone, Class<T> cls) {
        for (Fragment f : ((FragmentActivity) phone.activity()).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    /** The map of the top activity's map fragment, as the app got it. */
    static GoogleMap map(Phone phone) {
        MapFragment fragment = (MapFragment) phone.activity().getFragmentManager().findFragmentById(R.id.googleMap);
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        phone.settle();
        return map[0];
    }

    /** Picks the days in the open date range dialog, as the user turns its pickers, and confirms. */
    static void pickDates(Phone phone, Calendar first, Calendar second) {
        List<DatePicker> pickers = new ArrayList<>();
        for (View root : phone.windows()) {
            collect(root, pickers);
        }
        assertTrue("date pickers shown", pickers.size() == 2);
        pickers.get(0).updateDate(first.get(Calendar.YEAR), first.get(Calendar.MONTH), first.get(Calendar.DAY_OF_MONTH));
        pickers.get(1).updateDate(second.get(Calendar.YEAR), second.get(Calendar.MONTH), second.get(Calendar.DAY_OF_MONTH));
        assertTrue(phone.tap("OK"));
    }

    private static void collect(View v, List<DatePicker> out) {
        if (v instanceof DatePicker && v.isShown()) {
            out.add((DatePicker) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    static Calendar daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        return c;
    }
}
