/*
 * Checks how the home screen restores the server session when the app is opened again after a
 * finished first run. With Naver, an expired access token leads to a new token and a new session
 * cookie, and Home stays open. With Kakao, a lost in-process session sends the user back to the
 * sign-in buttons. There a Google account the server does not know is refused, and signing in with
 * Kakao again restores the session. Every test gets a fresh Phone in start() and stops it in
 * stop().
 */
package com.solronix.finevu2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solronix.finevu2.LteFirstRun;
import com.solronix.finevu2.R;
import com.solronix.finevu2.host.Phone;
import com.solronix.finevu2.util.PrefManager;
import com.kakao.auth.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** The home screen renews the sign-in when the app opens again after the first run. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HomeSessionTest {
    /**
     * pref reads the same application preferences the app writes, so the tests can see what login
     * stored.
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

    /** Waits until the server login stored a new session id. */
    private boolean newSession(String old, long ms) {
        // Checks every 100 ms, so ms of 10000 allows at most 100 checks. An empty cookie never
        // counts, which means a cookie cleared on the way to a new login is not taken for success.
        for (long done = 0; done < ms; done += 100) {
            String now = pref.getString("PREF_COOKIE", "");
            if (!now.isEmpty() && !now.equals(old)) {
                return true;
            }
            phone.waitMs(100);
        }
        return false;
    }

    @Test
    public void expiredNaverTokenIsRenewedForTheSameAccount() throws Exception {
        // The token and cookie are captured right after the first run, so the later assertions can
        // compare against them.
        LteFirstRun.toHome(phone, "naver");
        String token = pref.getString("PREF_KEY_LOGIN_TOKEN", "");
        String cookie = pref.getString("PREF_COOKIE", "");
        // an hour later the Naver access token has run out
        phone.app().getSharedPreferences("naver_login_stand_in", Context.MODE_PRIVATE).edit()
                .putLong("expires_at", System.currentTimeMillis() - 1).commit();

        // reopen runs the launch path again, which sees the past expires_at set just above.
        phone.reopen();
        assertTrue(newSession(cookie, 10000));
        assertEquals(HomeActivity.class, phone.activity().getClass());
        // A changed token shows the login used a renewed Naver token, not the stored one.
        assertNotEquals(token, pref.getString("PREF_KEY_LOGIN_TOKEN", ""));
        assertTrue(pref.getBoolean("PREF_KEY_AUTO_LOGIN", false));
        assertEquals("xpx8300000000" + LteFirstRun.SERIAL, pref.getString("PREF_KEY_LTE_SENSOR", ""));
    }

    @Test
    public void lostKakaoSessionAsksToSignInAgainAndRefusesAnotherAccount() throws Exception {
        LteFirstRun.toHome(phone, "kakao");
        String cookie = pref.getString("PREF_COOKIE", "");
        // the Kakao session lives in the app's process: gone when the app is opened again
        Session.getCurrentSession().close();
        phone.reopen();
        // Finding the Kakao button by its id shows the app fell back to sign-in instead of Home.
        assertTrue(phone.waitFor("btn_login_kakao", 10000));

        // a Google account the server does not know
        LteFirstRun.signIn(phone, "google");
        String refused = phone.app().getString(R.string.lte_server_login_unknown_user);
        assertTrue(phone.waitFor(refused, 10000));
        // The default is true, so this only passes if auto-login was actually stored as false.
        assertFalse(pref.getBoolean("PREF_KEY_AUTO_LOGIN", true));
        // Dismissing the refusal alert has to bring the sign-in buttons back.
        phone.tap("btn_alert_first");
        assertTrue(phone.waitFor("btn_login_kakao", 10000));

        LteFirstRun.signIn(phone, "kakao");
        // The cookie is compared with the one from the first run, so a leftover session cannot
        // pass as a new one.
        assertTrue(newSession(cookie, 10000));
        assertEquals(HomeActivity.class, phone.activity().getClass());
        assertEquals("xpx8300000000" + LteFirstRun.SERIAL, pref.getString("PREF_KEY_LTE_SENSOR", ""));
    }
}
