/*
 * Drives the intro of a fresh install through its LTE steps with Robolectric in paused looper
 * mode. Each test works through a Phone started before it and stopped after, tapping and typing by
 * view key or visible text. Most tests reach the sign-in screen through LteFirstRun and sign in
 * with a provider. They then check the activity shown, the latest toast and what PrefManager
 * stored. Some first set the cloud host's state, stopping it or pausing a modem line, so the flow
 * meets that state at login.
 */
package com.solronix.finevu2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solronix.finevu2.host.Phone;
import com.solronix.finevu2.ml.LivePreviewActivity;
import com.solronix.finevu2.ui.HomeActivity;
import com.solronix.finevu2.ui.LoginActivity;
import com.solronix.finevu2.util.PrefManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

/** The intro's LTE steps, from the start: sign-in, the server login and the modem registration. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class IntroLteTest {
    private Phone phone;
    private PrefManager pref;

    @Before
    public void start() {
        // A new Phone per test gives each test a fresh app from its first screen, and the
        // PrefManager reads the values that app's screens store.
        phone = new Phone().start();
        pref = new PrefManager(phone.app());
    }

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void signInWithNaverLogsInToTheServer() throws Exception {
        LteFirstRun.toSignIn(phone);
        assertEquals(LoginActivity.class, phone.activity().getClass());
        // Picking the LTE-only model sets this flag and a serial of eight zeros before any
        // sign-in.
        assertTrue(pref.getBoolean("PREF_KEY_LTE_ONLY", false));
        assertEquals("00000000", pref.getString("SN", ""));

        LteFirstRun.signIn(phone, "naver");
        // a new account has no modem yet: the registration step
        assertTrue(phone.waitFor("et_put_sn", 10000));
        assertEquals(IntroActivity.class, phone.activity().getClass());
        // Once the server login succeeds, the provider name, a token and the server's cookie are
        // all stored.
        assertEquals("naver", pref.getString("PREF_KEY_LOGIN_TYPE", ""));
        assertFalse(pref.getString("PREF_KEY_LOGIN_TOKEN", "").isEmpty());
        assertFalse(pref.getString("PREF_COOKIE", "").isEmpty());
    }

    @Test
    public void dashCamWithAModemAsksWhetherToUseIt() throws Exception {
        // Walks the same first screens as LteFirstRun.toSignIn but picks GX2000, for which the
        // LTE-only flag ends up stored false.
        assertTrue(phone.waitFor("btnConfirm", 3000));
        phone.tap("btnConfirm");
        phone.tap("cb_agree_all");
        phone.tap("btn_next");
        phone.tap("btn_next");
        phone.tap("Europe (112)");
        // Asserting the tap checks that GX2000 is offered in the Europe list.
        assertTrue(phone.tap("GX2000"));
        phone.tap("btn_next");
        // The default is true, so this passes only if the flag was actually stored as false.
        assertFalse(pref.getBoolean("PREF_KEY_LTE_ONLY", true));
        // Next is not found until the modem checkbox is ticked, and ticking it stores
        // PREF_KEY_LTE_MODEL.
        assertTrue(phone.find("cbUseModem") != null);
        assertTrue(phone.find("btn_next") == null);

        phone.tap("cbUseModem");
        phone.tap("btn_next");
        assertTrue(pref.getBoolean("PREF_KEY_LTE_MODEL", false));
        phone.tap("btn_next");
        // The number typed in this dialog becomes the stored serial, and GX2000 is kept as the
        // model before the sign-in screen opens.
        phone.type("edit_pw", "20240517");
        phone.tap("btn_alert_second");
        assertEquals("20240517", pref.getString("SN", ""));
        assertEquals("GX2000", pref.getString("model", ""));
        assertEquals(LoginActivity.class, phone.activity().getClass());
    }

    @Test
    public void modemRegisteredFromItsQrCodeAfterAWrongPassword() throws Exception {
        LteFirstRun.toSignIn(phone);
        LteFirstRun.signIn(phone, "google");
        String right = LteFirstRun.password(LteFirstRun.SERIAL, LteFirstRun.REG);
        // With SERIAL 1234567 and REG 1234 the sum is 1235801, so password gives (1 + 1235 + 801)
        // * 3 % 1000 = 111 and wrong is 112. The % 1000 keeps wrong within three digits and never
        // equal to right.
        String wrong = Integer.toString((Integer.parseInt(right) + 1) % 1000);
        LteFirstRun.typeModem(phone, LteFirstRun.SERIAL, LteFirstRun.REG, wrong);
        assertEquals(phone.app().getString(R.string.lte_pwd_error), ShadowToast.getTextOfLatestToast());
        assertTrue(phone.find("et_put_sn") != null);

        // After the refused entry, the QR scanner opens from layout_scan. A code carrying the
        // serial, the registration number and the right password registers the modem and lands on
        // Home.
        assertTrue(phone.tap("layout_scan"));
        assertEquals(LivePreviewActivity.class, phone.activity().getClass());
        assertTrue(phone.showQr("FINEVU:S:" + LteFirstRun.SERIAL + ",R:" + LteFirstRun.REG + ",P:" + right));
        assertTrue(phone.waitFor("btn_refresh", 10000));
        assertEquals(HomeActivity.class, phone.activity().getClass());
        // Home logs in again after it appears and only then stores the ids, hence the pause before
        // reading them.
        phone.waitMs(500);
        // The sensor id is that fixed prefix followed by the serial.
        assertEquals("xpx8300000000" + LteFirstRun.SERIAL, pref.getString("PREF_KEY_LTE_SENSOR", ""));
        assertEquals(LteFirstRun.SERIAL, pref.getString("PREF_KEY_MODEM_SN", ""));
    }

    @Test
    public void backingOutOfSignInClosesTheIntro() throws Exception {
        LteFirstRun.toSignIn(phone);
        phone.back();
        // Back from sign-in finishes the intro and leaves no activity.
        assertEquals(null, phone.activity());
    }

    @Test
    public void loginWithTheServerDownShowsItsFailure() throws Exception {
        // The cloud host is stopped before the flow reaches sign-in, so the server login fails.
        phone.hosts.cloud.stop();
        LteFirstRun.toSignIn(phone);
        LteFirstRun.signIn(phone, "google");
        phone.waitMs(500);
        // String concatenation appends the digit 1 to the message to match the toast, and the
        // screen holding list_model is still found.
        assertEquals(phone.app().getString(R.string.lte_server_login_fail) + 1, ShadowToast.getTextOfLatestToast());
        assertTrue(phone.find("list_model") != null);
    }

    @Test
    public void pausedModemIsRefusedWithItsMessage() throws Exception {
        // Line state 2 for this serial makes the registration be refused. The refusal shows as a
        // dialog found by its text and as a toast, and 2 is stored as PREF_KEY_LTE_PAUSED.
        phone.hosts.cloud.setLineState(LteFirstRun.SERIAL, 2);
        LteFirstRun.toSignIn(phone);
        LteFirstRun.signIn(phone, "kakao");
        LteFirstRun.typeModem(phone, LteFirstRun.SERIAL, LteFirstRun.REG, LteFirstRun.password(LteFirstRun.SERIAL, LteFirstRun.REG));
        String refused = phone.app().getString(R.string.lte_unpaused_err);
        assertTrue(phone.waitFor(refused, 10000));
        assertEquals("\uc774\uc6a9 \uc815\uc9c0 \ub2e8\ub9d0\uae30", ShadowToast.getTextOfLatestToast());
        assertEquals(2, pref.getInt("PREF_KEY_LTE_PAUSED", 0));
        // Dismissing the dialog with its first button leaves the user on the intro's modem entry
        // to try again.
        phone.tap("btn_alert_first");
        assertTrue(phone.find(refused) == null);
        assertEquals(IntroActivity.class, phone.activity().getClass());
        assertTrue(phone.find("et_put_sn") != null);
    }
}
