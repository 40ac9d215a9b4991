package com.solronix.finevu2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.solronix.finevu2.FinevuApp;
import com.solronix.finevu2.R;
import com.solronix.finevu2.ai.VideoFileListActivity;
import com.solronix.finevu2.host.Hosts;
import com.solronix.finevu2.host.Phone;
import com.solronix.finevu2.util.PrefManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.cloud.StandinCloud;
import standin.signin.SignInAccounts;

/** The home screen, reached from the start by a returning user. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HomeActivityTest {
    /** The access token the Google sign-in stand-in keeps for the signed-in user. */
    private static final String TOKEN = "google-access-token-1";
    /** The modem's serial number and phone number entered at registration. */
    private static final String MODEM_SN = "1234567";
    private static final String MODEM_MDN = "01012345678";

    private Phone phone;
    private Context app;
    private PrefManager pref;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pref = new PrefManager(app);
        phone = new Phone();
        // each test starts the app's process afresh
        HomeActivity.mbRpcLock = false;
        HomeActivity.mbNeedReLogin = false;
    }

    @After
    public void stop() {
        phone.stop();
        FirebaseDatabase.getInstance().getReference("server_noti_ver").setValue(null);
        FirebaseDatabase.getInstance().getReference("server_noti").setValue(null);
    }

    // ----- what a finished first run leaves -----

    /** Agreed, region set, permissions allowed, the promo hidden this week. */
    private void firstRunDone(String model) {
        pref.setBoolean("agreement_1806", true);
        pref.setInt("PREF_KEY_SET_REGION", 8);
        pref.setString("model", model);
        pref.setString("PREF_KEY_AD_TIME", Long.toString(System.currentTimeMillis()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** A camera linked over Bluetooth before (no modem); the notification popup was ticked off. */
    private void bluetoothUser(String model) {
        firstRunDone(model);
        pref.setString("SN", "12345678");
        pref.setBoolean("PREF_KEY_LTE_ONLY", false);
        pref.setBoolean("PREF_KEY_LTE_MODEL", false);
        pref.setBoolean("PREF_KEY_OREO_POPUP", false);
        pref.setString("PREF_KEY_BT_ADDRESS", Hosts.CAMERA_BT_ADDRESS);
    }

    /**
     * Signed in with Google and the modem registered (IntroActivity.fineServerLogin and
     * fineServer_AddUser); the stand-in hosts run and the cloud knows the user when registered.
     */
    private void modemUser(String model, boolean lteOnly, boolean registered) throws Exception {
        firstRunDone(model);
        pref.setString("SN", lteOnly ? "00000000" : "12345678");
        pref.setBoolean("PREF_KEY_LTE_ONLY", lteOnly);
        pref.setBoolean("PREF_KEY_LTE_MODEL", true);
        pref.setInt("PREF_KEY_LTE_PAUSED", 1);
        pref.setString("PREF_KEY_MODEM_REG", MODEM_MDN);
        pref.setBoolean("PREF_KEY_MODEM_SN_CHECKED", true);
        pref.setString("PREF_KEY_LOGIN_TYPE", "google");
        pref.setString("PREF_KEY_LOGIN_TOKEN", TOKEN);
        pref.setString("PREF_KEY_LOGIN_EMAIL", "user@example.com");
        pref.setBoolean("PREF_KEY_AUTO_LOGIN", true);
        // what the Google sign-in stand-in keeps for the account that signed in
        app.getSharedPreferences("google_sign_in_stand_in", Context.MODE_PRIVATE).edit()
                .putString("id", "1").putString("email", "user@example.com").putString("access_token", TOKEN).commit();
        // and whose token it is, as Google tells the server
        SignInAccounts.issued("google", TOKEN, "1");
        phone.hosts = Hosts.start(phone.app());
        phone.hosts.camera.setModel(pref.getString("model", ""));
        if (registered) {
            String api = phone.hosts.cloud.baseUrl() + StandinCloud.API;
            HttpURLConnection login = post(api + "login", null,
                    new JSONObject().put("type", "google").put("token", TOKEN).put("push", "A_"));
            assertEquals(200, login.getResponseCode());
            String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
            assertEquals(200, post(api + "users", cookie,
                    new JSONObject().put("serialNo", MODEM_SN).put("mdn", MODEM_MDN)).getResponseCode());
        }
    }

    private static HttpURLConnection post(String url, String cookie, JSONObject body) throws Exception {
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

    // ----- reading the screen -----

    private void startHome() {
        phone.start();
        assertTrue(waitUntil(() -> phone.activity() instanceof HomeActivity, 3000));
    }

    private boolean waitUntil(BooleanSupplier done, long ms) {
        for (long waited = 0; !done.getAsBoolean(); waited += 50) {
            if (waited >= ms) {
                return false;
            }
            phone.waitMs(50);
        }
        return true;
    }

    private String text(String id) {
        View v = phone.find(id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    private boolean waitText(String id, String expected, long ms) {
        return waitUntil(() -> expected.equals(text(id)), ms);
    }

    private int backgroundRes(String id) {
        Drawable d = phone.find(id).getBackground();
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    private String s(int resId) {
        return app.getString(resId);
    }

    // ----- what Home does -----

    /** The Bluetooth and LTE links to the camera and the car's state. */
    @Test
    public void homeShowsCameraLinksAndCarState() throws Exception {
        modemUser("X2000", false, true);
        pref.setString("PREF_KEY_BT_ADDRESS", Hosts.CAMERA_BT_ADDRESS);
        startHome();
        HomeActivity home = (HomeActivity) phone.activity();

        assertTrue(waitUntil(() -> home.isBTConnected() && FinevuApp.mbModemConnected, 5000));
        assertEquals(s(R.string.lte_rpc_connected), text("tvConnectionState"));
        assertEquals(R.drawable.img_remote_n, backgroundRes("iv_remocon"));
        assertTrue(waitText("tv_status", s(R.string.lte_state_driving), 3000));

        phone.hosts.camera.setState(2);
        assertTrue(waitText("tv_status", s(R.string.lte_state_parking), 5000));
        assertEquals(R.drawable.img_parking, backgroundRes("iv_state"));
    }

    /** The LTE dashboard fed by the cloud. */
    @Test
    public void lteDashboardFollowsTheCloud() throws Exception {
        modemUser("LX3000", true, true);
        phone.hosts.camera.setVersion("1.02.003");
        startHome();

        assertTrue(waitText("tvConnectionState", s(R.string.lte_rpc_connected), 5000));
        assertEquals("xpx8300000000" + MODEM_SN, pref.getString("PREF_KEY_LTE_SENSOR", ""));
        assertEquals(s(R.string.lte_state_driving), text("tv_status"));
        assertEquals("12.6v", text("tv_cur_volt"));
        assertEquals(s(R.string.bbx_rec_voltage_3), text("tv_setting_volt"));
        // the camera's version, the driving-score summary and where the car stands
        assertTrue(waitUntil(() -> "1.02.003".equals(pref.getString("PREF_KEY_FW_VER", "")), 3000));
        assertTrue(waitUntil(() -> backgroundRes("ivScore") == R.drawable.img_score_080, 3000));
        assertTrue(waitText("parking_loc_text", "서울 강남구 역삼동", 3000));
        // LTE models show the driving score instead of the emergency call
        assertNull(phone.find("layout_emergen_btn"));
        assertNotNull(phone.find("driving_home_btn_view"));

        // the state polling follows the camera
        phone.hosts.camera.setVoltage("11.8");
        phone.hosts.camera.setState(3);
        assertTrue(waitText("tv_status", s(R.string.lte_state_parking_low_batt), 5000));
        assertEquals("11.8v", text("tv_cur_volt"));
    }

    /** The server notice and the promo, each from its stand-in. */
    @Test
    public void serverNoticeAndPromo() throws Exception {
        Map<String, Object> noti = new HashMap<>();
        noti.put("show_noti", true);
        noti.put("show_noti_user_type", "all");
        noti.put("show_noti_test", "Server maintenance tonight");
        FirebaseDatabase.getInstance().getReference("server_noti").setValue(noti);
        FirebaseDatabase.getInstance().getReference("server_noti_ver").setValue(7);
        bluetoothUser("LX3000");
        pref.setString("PREF_KEY_AD_TIME", "");
        startHome();

        assertTrue(phone.waitFor("Server maintenance tonight", 2000));
        assertTrue(phone.tap("cb_no_more_see"));
        assertTrue(phone.tap("btnConfirm"));
        assertNull(phone.find("Server maintenance tonight"));

        // the promo: its banner from the promo host, the link opens the browser, hidden for 7 days
        assertTrue(waitUntil(() -> ((ImageView) phone.find("iv_ad")).getDrawable() != null, 3000));
        assertTrue(phone.tap("iv_ad"));
        assertEquals(Intent.ACTION_VIEW, phone.lastOutside.getAction());
        assertEquals("http://mobile.example", phone.lastOutside.getDataString());
        assertTrue(phone.tap("btn_hide7days"));
        assertNull(phone.find("btn_hide7days"));

        // next start: neither the blocked notice version nor the hidden promo
        phone.stop();
        phone = new Phone();
        startHome();
        phone.waitMs(300);
        assertNull(phone.find("Server maintenance tonight"));
        assertNull(phone.find("btn_hide7days"));
    }

    /** The alarm badge and entry, the driving-score and AI parking-impact summaries. */
    @Test
    public void badgeScoreAndParkingImpacts() throws Exception {
        // an AI2 camera parked two days ago; two impact pushes came meanwhile
        modemUser("LX5000", true, true);
        pref.setString("PREF_KEY_FW_VER", "9.00.006");
        phone.hosts.camera.setVersion("9.00.006");
        phone.hosts.camera.setState(2);
        pref.setString("PREF_KEY_PARK_START", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA)
                .format(new Date(System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000)));
        pref.setInt("PREF_KEY_BADGE_COUNT", 2);
        startHome();

        assertEquals("2", text("accident_number_text"));
        assertTrue(waitText("tv_impact_count", "02", 5000));
        assertEquals("다중", text("tv_impact_pos"));
        assertNotNull(phone.find("iv_car_fr"));
        assertNotNull(phone.find("iv_car_rear"));
        assertTrue(waitUntil(() -> backgroundRes("ivScore") == R.drawable.img_score_080, 3000));

        Intent history = tapTile("layout_btn_alarm");
        assertEquals(MyCarEventActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(0, history.getIntExtra("tabnumber", -1));
        assertEquals(0, pref.getInt("PREF_KEY_BADGE_COUNT", -1));
    }

    /** The emergency call list for region 8: a category first, then the dialer. */
    @Test
    public void emergencyCallDialsThePickedNumber() throws Exception {
        bluetoothUser("LX3000");
        startHome();

        assertTrue(phone.tap("layout_emergen_btn"));
        assertNotNull(phone.find("Insurance companies"));
        assertTrue(phone.tap("Police and fire"));
        assertEquals("Police and fire", text("dialog_title_tv"));
        assertNull(phone.find("Insurance companies"));
        assertTrue(phone.tap("Police (112)"));
        assertEquals(Intent.ACTION_DIAL, phone.lastOutside.getAction());
        assertEquals("tel:112", phone.lastOutside.getDataString());
    }

    /** The GPS warning, each tile's screen, and back twice to leave. */
    @Test
    public void tilesOpenTheirScreensAndBackTwiceLeaves() throws Exception {
        bluetoothUser("LX3000");
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        startHome();

        assertTrue(phone.waitFor(s(R.string.noti_gps_off), 1000));
        assertTrue(phone.tap(s(R.string.btn_setting)));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, phone.lastOutside.getAction());
        assertNull(phone.find(s(R.string.noti_gps_off)));

        assertOpens("btn_setting", SettingActivity.class);
        assertOpens("layout_parking_pos", ParkingLocationActivity.class);
        Intent history = tapTile("layout_driving_history");
        assertEquals(MyCarEventActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(1, history.getIntExtra("tabnumber", -1));
        assertOpens("btn_AI", VideoFileListActivity.class);
        assertOpens("layout_parking_alert", EventAlarmActivity.class);
        // the remote control is a dialog over home, once the camera is linked
        assertTrue(waitUntil(() -> ((HomeActivity) phone.activity()).isBTConnected(), 3000));
        assertTrue(phone.tap("layout_remocon"));
        assertTrue(phone.waitFor("ivLcd", 1000));
        phone.back();
        assertNull(phone.find("ivLcd"));

        phone.back();
        assertEquals(s(R.string.toast_finish_warn), ShadowToast.getTextOfLatestToast());
        assertTrue(phone.activity() instanceof HomeActivity);
        phone.back();
        assertNull(phone.activity());
    }

    // ----- the rules the jobs rest on -----

    /** Each band of the service period's end (30 days, 7 days, ended) shows its popup once. */
    @Test
    public void eachExpiryPopupShowsOnce() throws Exception {
        modemUser("LX3000", true, true);
        String today = LocalDate.now().toString();
        phone.hosts.cloud.setServicePeriod(MODEM_SN, today, LocalDate.now().plusDays(10).toString());
        startHome();
        assertTrue(phone.waitFor(s(R.string.connected_expire_warn), 3000));
        assertTrue(phone.tap("btnConfirm"));

        // the refresh button logs in again; the 30-day band was shown already
        String cookie = pref.getString("PREF_COOKIE", "");
        assertTrue(phone.tap("btn_refresh"));
        assertTrue(waitUntil(() -> !cookie.equals(pref.getString("PREF_COOKIE", "")), 3000));
        // the progress dialog goes when the period has been read
        assertTrue(waitUntil(() -> !((HomeActivity) phone.activity()).isProgressDlgShowing(), 3000));
        phone.waitMs(100);
        assertNull(phone.find(s(R.string.connected_expire_warn)));

        phone.hosts.cloud.setServicePeriod(MODEM_SN, today, LocalDate.now().plusDays(3).toString());
        phone.waitMs(3000);
        assertTrue(phone.tap("btn_refresh"));
        assertTrue(phone.waitFor(s(R.string.connected_expire_warn), 3000));
        assertTrue(phone.tap("btnConfirm"));

        phone.hosts.cloud.setServicePeriod(MODEM_SN, today, LocalDate.now().minusDays(2).toString());
        phone.waitMs(3000);
        assertTrue(phone.tap("btn_refresh"));
        assertTrue(phone.waitFor(s(R.string.connected_expired_warn), 3000));
    }

    /** A service period that has ended: the popup, and no state polling. */
    @Test
    public void endedServicePeriodStartsNoPolling() throws Exception {
        modemUser("LX3000", true, true);
        phone.hosts.cloud.setServicePeriod(MODEM_SN, "2025-01-01", LocalDate.now().minusDays(2).toString());
        startHome();
        assertTrue(phone.waitFor(s(R.string.connected_expired_warn), 3000));

        phone.hosts.camera.setState(2);
        phone.waitMs(1500);
        assertFalse(s(R.string.lte_state_parking).equals(text("tv_status")));
        assertFalse(FinevuApp.mbModemConnected);
    }

    /** The session ends while polling: the token is refreshed, the app logs in again and polls on. */
    @Test
    public void endedSessionLogsInAgain() throws Exception {
        modemUser("LX3000", true, true);
        startHome();
        assertTrue(waitText("tvConnectionState", s(R.string.lte_rpc_connected), 5000));
        String cookie = pref.getString("PREF_COOKIE", "");

        phone.hosts.cloud.expireSessions();
        phone.hosts.camera.setState(2);
        assertTrue(waitUntil(() -> !cookie.equals(pref.getString("PREF_COOKIE", "")), 5000));
        assertTrue(waitText("tv_status", s(R.string.lte_state_parking), 5000));
    }

    /** The cloud does not know the user: auto-login goes off and the login screen follows. */
    @Test
    public void unknownUserTurnsAutoLoginOff() throws Exception {
        modemUser("LX3000", true, false);
        startHome();
        assertTrue(phone.waitFor(s(R.string.lte_server_login_unknown_user), 3000));
        assertFalse(pref.getBoolean("PREF_KEY_AUTO_LOGIN", true));

        assertTrue(phone.tap(s(R.string.btn_ok)));
        assertEquals(LoginActivity.class, phone.activity().getClass());
    }

    /** Outside region 8 the list holds the numbers themselves: one tap dials. */
    @Test
    public void emergencyCallOutsideRegion8DialsAtOnce() throws Exception {
        bluetoothUser("LX3000");
        pref.setInt("PREF_KEY_SET_REGION", 0);
        startHome();

        assertTrue(phone.tap("layout_emergen_btn"));
        assertTrue(phone.tap("911"));
        assertEquals("tel:911", phone.lastOutside.getDataString());
    }

    /** The model decides the tiles: player and driving score for a camera with a modem. */
    @Test
    public void modelDecidesTheTiles() throws Exception {
        modemUser("X2000", false, true);
        pref.setString("PREF_KEY_BT_ADDRESS", Hosts.CAMERA_BT_ADDRESS);
        startHome();
        HomeActivity home = (HomeActivity) phone.activity();
        assertTrue(waitUntil(home::isBTConnected, 3000));

        assertNull(phone.find("layout_driving_history"));
        assertNull(phone.find("layout_emergen_btn"));
        assertOpens("driving_home_btn_view", DrivingScoreActivity.class);
        assertOpens("layout_parking_alert", EventAlarmLteActivity.class);
        // the player stops the recording: the user confirms first
        assertTrue(phone.tap("layout_player"));
        assertTrue(phone.waitFor(s(R.string.noti_recording_stop_warn), 1000));
        assertOpens(s(R.string.btn_ok), FineVuPlayerActivity.class);
    }

    /** A promo hidden more than 7 days ago shows again; Close forgets the hiding. */
    @Test
    public void promoHiddenForSevenDaysOnly() throws Exception {
        bluetoothUser("LX3000");
        pref.setString("PREF_KEY_AD_TIME", Long.toString(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000));
        startHome();

        assertTrue(phone.tap("btn_close"));
        assertNull(phone.find("btn_close"));
        assertEquals("", pref.getString("PREF_KEY_AD_TIME", "x"));
    }

    /**
     * Taps a tile and answers the screen it starts. The screens have tests of their own, so the start is
     * read off and not carried out; home stays on top.
     */
    private Intent tapTile(String tile) {
        View v = phone.find(tile);
        assertNotNull(tile, v);
        v.performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        phone.settle();
        assertNotNull(tile, started);
        return started;
    }

    private void assertOpens(String tile, Class<?> screen) {
        assertEquals(tile, screen.getName(), tapTile(tile).getComponent().getClassName());
        assertTrue(phone.activity() instanceof HomeActivity);
    }
}
