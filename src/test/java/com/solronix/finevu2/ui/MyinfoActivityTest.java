package com.solronix.finevu2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.solronix.finevu2.FinevuApp;
import com.solronix.finevu2.IntroActivity;
import com.solronix.finevu2.LteFirstRun;
import com.solronix.finevu2.R;
import com.solronix.finevu2.host.Phone;
import com.solronix.finevu2.util.PrefManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

/** The account screen, reached from the settings' my-info row. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MyinfoActivityTest {
    /**
     * pref shares the app's preferences, so the tests can check what logout, deletion and login
     * write.
     */
    private Phone phone;
    private PrefManager pref;

    @Before
    public void start() {
        phone = new Phone().start();
        pref = new PrefManager(phone.app());
    }

    @After
    public void stop() {
        phone.stop();
    }

    /** The service of the registered modem ends that many days from today. */
    private void serviceEndsIn(int days) {
        // The period is one year long inclusive. An end on day E starts the period on the day
        // after E minus one year.
        LocalDate end = LocalDate.now().plusDays(days);
        phone.hosts.cloud.setServicePeriod(LteFirstRun.SERIAL, end.minusYears(1).plusDays(1).toString(), end.toString());
    }

    /** From home through the settings to my info, its service period read. */
    private void openMyinfo() {
        assertTrue(phone.tap("btn_setting"));
        assertTrue(phone.tap("myinfo_view"));
        assertEquals(MyinfoActivity.class, phone.activity().getClass());
        // Waits for the range view, then lets 300 ms more pass before any text is read.
        assertTrue(phone.waitFor("tv_lte_date_range", 3000));
        phone.waitMs(300);
    }

    private String text(String id) {
        View v = phone.find(id);
        // Returns null for a view that is absent, so tests can assert that a row is hidden with
        // assertEquals against null.
        return v == null ? null : ((TextView) v).getText().toString();
    }

    @Test
    public void servicePeriodShowsDatesAndDaysLeft() throws Exception {
        serviceEndsIn(10);
        LteFirstRun.toHome(phone, "google");
        openMyinfo();
        LocalDate end = LocalDate.now().plusDays(10);
        String range = end.minusYears(1).plusDays(1) + " ~ " + end;
        // LocalDate prints yyyy-MM-dd, while the screen shows dots, so the dashes are swapped
        // before comparing.
        assertEquals(range.replace("-", "."), text("tv_lte_date_range"));
        // Ten days left shows the D-day label, a space, then D-10.
        assertEquals(phone.app().getString(R.string.connected_info_dday) + " D-10", text("tv_lte_dday"));
        assertEquals(phone.app().getString(R.string.myinfo_extend), text("btn_extention"));
        assertNotNull(phone.find("layout_expire_warn"));
        assertEquals("user@example.com", text("tvEmail"));
        assertEquals(LteFirstRun.SERIAL, text("tvSnNum"));
    }

    @Test
    public void extendEntryShowsFrom30DaysBeforeTo80DaysAfterTheEnd() throws Exception {
        LteFirstRun.toHome(phone, "google");
        String dday = phone.app().getString(R.string.connected_info_dday);
        // Days until the end, paired with the D-day text expected for each. An end 31 days away
        // shows no D-day and no button. An end 30 days away shows D-30. An end 80 days past shows
        // D+80. An end 81 days past shows nothing again.
        int[] ends = {31, 30, -80, -81};
        String[] shown = {null, dday + " D-30", dday + " D+80", null};
        for (int i = 0; i < ends.length; i++) {
            serviceEndsIn(ends[i]);
            openMyinfo();
            assertEquals("end in " + ends[i], shown[i], text("tv_lte_dday"));
            // The extend button is present exactly when the D-day row is shown.
            assertEquals(shown[i] != null, phone.find("btn_extention") != null);
            // Of the four cases, only the one 80 days past the end reaches this branch.
            if (ends[i] < 0 && shown[i] != null) {
                // expired: relabelled, no warning
                assertEquals(phone.app().getString(R.string.connected_info_restart), text("btn_extention"));
                assertNull(phone.find("layout_expire_warn"));
            }
            // Two backs leave my info and the settings, so the next openMyinfo starts from Home
            // again.
            phone.back();
            phone.back();
        }
    }

    /** The seed's modem 2000003, whose service ended three days ago: Home says so, my info offers renewal. */
    @Test
    public void seededSerialWithEndedServiceOffersRenewal() throws Exception {
        String serial = "2000003";
        LteFirstRun.toSignIn(phone);
        LteFirstRun.signIn(phone, "google");
        // The modem password is derived by LteFirstRun.password from the serial and the
        // registration number.
        LteFirstRun.typeModem(phone, serial, LteFirstRun.REG, LteFirstRun.password(serial, LteFirstRun.REG));
        assertTrue(phone.waitFor(phone.app().getString(R.string.connected_expired_warn), 10000));
        assertTrue(phone.tap("btnConfirm"));
        openMyinfo();
        assertEquals(phone.app().getString(R.string.connected_info_dday) + " D+3", text("tv_lte_dday"));
        assertEquals(phone.app().getString(R.string.connected_info_restart), text("btn_extention"));
    }

    @Test
    public void logOutGoesBackToTheIntroAndSigningInAgainGoesHome() throws Exception {
        LteFirstRun.toHome(phone, "google");
        openMyinfo();
        assertTrue(phone.tap("btnLogout"));
        assertTrue(phone.find(phone.app().getString(R.string.logout_dialog)) != null);
        phone.tap("btn_alert_second");
        assertTrue(phone.waitFor("btn_login_google", 3000));
        // Each default is the opposite of the expected value, so a missing key fails the
        // assertion.
        assertFalse(pref.getBoolean("PREF_KEY_LTE_MODEL", true));
        assertFalse(pref.getBoolean("PREF_KEY_AUTO_LOGIN", true));
        // With null as the default, this passes only if logout stored an empty login type rather
        // than removing the key.
        assertEquals("", pref.getString("PREF_KEY_LOGIN_TYPE", null));
        assertNull(GoogleSignIn.getLastSignedInAccount(phone.app()));

        // the account still has its active modem: straight home
        LteFirstRun.signIn(phone, "google");
        assertTrue(phone.waitFor("btn_refresh", 10000));
        assertEquals(HomeActivity.class, phone.activity().getClass());
        // Signing in again restores the paused value 1 and the LTE flag that logout cleared.
        assertEquals(1, pref.getInt("PREF_KEY_LTE_PAUSED", 0));
        assertTrue(pref.getBoolean("PREF_KEY_LTE_MODEL", false));
    }

    @Test
    public void deleteAccountClearsTheSettingsAndGoesBackToTheIntro() throws Exception {
        LteFirstRun.toHome(phone, "google");
        openMyinfo();
        assertTrue(phone.tap("btnSignout"));
        phone.tap("btn_alert_second");
        String deleted = phone.app().getString(R.string.connected_info_signout_popup2);
        assertTrue(phone.waitFor(deleted, 10000));
        // Deleting the account empties the stored modem serial and withdraws the terms agreement.
        assertEquals("", pref.getString("PREF_KEY_MODEM_SN", ""));
        assertFalse(pref.getBoolean("agreement_1806", false));
        phone.tap("btn_alert_first");
        assertEquals(IntroActivity.class, phone.activity().getClass());
        // a new first run (the permissions stay allowed)
        assertTrue(phone.waitFor("cb_agree_all", 3000));
    }

    @Test
    public void addModemFromMyinfoRegistersIt() throws Exception {
        // a finished first run whose modem was not registered
        pref.setBoolean("agreement_1806", true);
        pref.setString("model", "LX7000 POWER");
        pref.setString("SN", "00000000");
        pref.setBoolean("PREF_KEY_LTE_ONLY", true);
        phone.reopen();
        assertTrue(phone.waitFor("btn_setting", 3000));
        assertTrue(phone.tap("btn_setting"));
        assertTrue(phone.tap("myinfo_view"));
        assertTrue(phone.tap(phone.app().getString(R.string.myinfo_add_modem)));
        assertTrue(phone.waitFor("btn_login_naver", 3000));
        LteFirstRun.signIn(phone, "naver");
        // the registration step shows at once; the user types once the server login is done
        for (int waited = 0; pref.getString("PREF_COOKIE", "").isEmpty() && waited < 10000; waited += 50) {
            phone.waitMs(50);
        }
        LteFirstRun.typeModem(phone, LteFirstRun.SERIAL, LteFirstRun.REG, LteFirstRun.password(LteFirstRun.SERIAL, LteFirstRun.REG));
        String registered = phone.app().getString(R.string.lte_add_user_success);
        // showedToast matches any toast with that text shown during the test, not only the latest
        // one.
        for (int waited = 0; !ShadowToast.showedToast(registered) && waited < 10000; waited += 50) {
            phone.waitMs(50);
        }
        assertTrue(ShadowToast.showedToast(registered));
        // back on the home screen the user came from
        assertEquals(HomeActivity.class, phone.activity().getClass());
        assertTrue(pref.getBoolean("PREF_KEY_LTE_MODEL", false));
    }

    @Test
    public void payPageOpensWithTheSessionId() throws Exception {
        // Five days left puts the end inside the 30-day window, so btn_extention is shown.
        serviceEndsIn(5);
        LteFirstRun.toHome(phone, "google");
        openMyinfo();
        assertTrue(phone.tap("btn_extention"));
        assertEquals(ConnectedPayActivity.class, phone.activity().getClass());
        WebView page = (WebView) phone.find("web_page");
        String sid = pref.getString("PREF_COOKIE", "");
        assertFalse(sid.isEmpty());
        // The pay page URL carries the stored cookie value unchanged as its sid parameter.
        assertEquals("http://prepay.example/mobile/select?sid=" + sid, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void payPageWithoutASessionAsksToRestart() throws Exception {
        // an LTE dash cam whose sign-in was lost: the app holds no session
        pref.setBoolean("agreement_1806", true);
        pref.setString("model", "LX7000 POWER");
        pref.setString("SN", "00000000");
        pref.setBoolean("PREF_KEY_LTE_ONLY", true);
        pref.setBoolean("PREF_KEY_LTE_MODEL", true);
        phone.reopen();
        assertTrue(phone.waitFor("btn_setting", 3000));
        assertTrue(phone.tap("btn_setting"));
        assertTrue(phone.tap("myinfo_view"));
        phone.waitMs(300);
        assertTrue(phone.tap("btn_extention"));
        // Without a session, the extend button does not leave my info.
        assertEquals(MyinfoActivity.class, phone.activity().getClass());
        assertEquals("\uc0ac\uc6a9\uc790 \ud655\uc778\uc744 \uc704\ud574 \ud30c\uc778\ubdf0 \uc571\uc744 \uc7ac\uc2e4\ud589 \ud574\uc8fc\uc138\uc694.",
                ShadowToast.getTextOfLatestToast());
        // The static flag is cleared after the check, so it does not stay set for later tests that
        // share the class.
        assertTrue(FinevuApp.mbNeedPsKill);
        FinevuApp.mbNeedPsKill = false;
    }
}
