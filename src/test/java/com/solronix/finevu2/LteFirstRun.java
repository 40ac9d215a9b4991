package com.solronix.finevu2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solronix.finevu2.host.Phone;
import com.solronix.finevu2.util.PrefManager;

/**
 * A new user's first run with an LTE dash cam, from the start, as the user goes through it: the
 * permission notice, the agreement, the region, an LTE-only model, the sign-in screen, then the
 * modem registration.
 */
public final class LteFirstRun {
    public static final String SERIAL = "1234567";
    public static final String REG = "1234";

    private LteFirstRun() {
    }

    /** From the start up to the sign-in screen. */
    public static void toSignIn(Phone phone) {
        assertTrue(phone.waitFor("btnConfirm", 3000));
        phone.tap("btnConfirm");
        phone.tap("cb_agree_all");
        phone.tap("btn_next");
        phone.tap("btn_next");
        phone.tap("Europe (112)");
        phone.tap("LX7000 POWER");
        phone.tap("btn_next");
    }

    /** Taps the provider's button on the sign-in screen ("google", "kakao" or "naver") and signs in there. */
    public static void signIn(Phone phone, String provider) {
        assertTrue(phone.tap("btn_login_" + provider));
        assertTrue(phone.tap("Sign in"));
    }

    /** The password printed on a modem label: the one IntroActivity and the QR reader accept. */
    public static String password(String serial, String reg) {
        long sum = Long.parseLong(serial) + Long.parseLong(reg);
        return Long.toString((sum / 1000000 + sum / 1000 + sum % 1000) * 3 % 1000);
    }

    /** Types the modem label in and registers it. */
    public static void typeModem(Phone phone, String serial, String reg, String pwd) {
        assertTrue(phone.waitFor("et_put_sn", 10000));
        phone.type("et_put_sn", serial);
        phone.type("et_put_reg", reg);
        phone.type("et_put_pwd", pwd);
        phone.tap("btn_next");
    }

    /** The whole first run with the given provider, ending on the home screen logged in to the server. */
    public static void toHome(Phone phone, String provider) {
        toSignIn(phone);
        signIn(phone, provider);
        typeModem(phone, SERIAL, REG, password(SERIAL, REG));
        assertTrue(phone.waitFor("btn_refresh", 10000));
        // the home screen logs in again and keeps the ids
        PrefManager pref = new PrefManager(phone.app());
        for (int waited = 0; pref.getString("PREF_KEY_LTE_SENSOR", "").isEmpty() && waited < 10000; waited += 50) {
            phone.waitMs(50);
        }
        assertFalse(pref.getString("PREF_KEY_LTE_SENSOR", "").isEmpty());
    }
}
