/*
 * Robolectric tests that walk IntroActivity step by step through the Phone helper: splash,
 * permission notice, terms, power-on, region, model, modem and serial. The looper is paused, so
 * waitMs moves time forward to let delayed steps run. PrefManager reads back what each step saved.
 * toTerms and toPowerOn chain the early steps so later tests start further in.
 */
package com.solronix.finevu2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.solronix.finevu2.host.Phone;
import com.solronix.finevu2.ui.HomeActivity;
import com.solronix.finevu2.ui.PermissionNotiActivity;
import com.solronix.finevu2.util.PrefManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

/** The first-run steps of the intro, from the start. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class IntroActivityTest {
    private Phone phone;
    private PrefManager pref;

    @Before
    public void start() {
        pref = new PrefManager(RuntimeEnvironment.getApplication());
        phone = new Phone();
    }

    @After
    public void stop() {
        phone.stop();
    }

    /** From the start through the permission notice to the terms step. */
    private void toTerms() {
        phone.start();
        // Long enough for the splash to hand over to the permission notice, as the first test
        // checks.
        phone.waitMs(1100);
        phone.tap("btnConfirm");
    }

    /** On through the terms to the power-on step. */
    private void toPowerOn() {
        toTerms();
        phone.tap("cb_agree_all");
        phone.tap("btn_next");
    }

    private boolean checked(String id) {
        return ((CheckBox) phone.find(id)).isChecked();
    }

    @Test
    public void newUserGetsSplashThenPermissionNotice() {
        phone.start();
        assertEquals(IntroActivity.class, phone.activity().getClass());
        assertNotNull(phone.find("layout_splash"));
        // The terms step is not shown while the splash is up.
        assertNull(phone.find("layout_agree"));
        phone.waitMs(1100);
        assertEquals(PermissionNotiActivity.class, phone.activity().getClass());
    }

    @Test
    public void permissionNoticeConfirmAsksForLocationThenShowsTerms() {
        toTerms();
        assertEquals(IntroActivity.class, phone.activity().getClass());
        assertEquals(android.content.pm.PackageManager.PERMISSION_GRANTED,
                phone.app().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION));
        assertNotNull(phone.find("layout_agree"));
    }

    @Test
    public void permissionNoticeLeftWithBackShowsTheTerms() {
        phone.start();
        phone.waitMs(1100);
        phone.back();
        assertEquals(IntroActivity.class, phone.activity().getClass());
        assertNotNull(phone.find("layout_agree"));
    }

    @Test
    public void oneMissingPermissionStillGetsTheNotice() {
        // Only coarse location is granted, so fine location is still missing and the notice still
        // appears.
        shadowOf(phone.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        phone.start();
        phone.waitMs(1100);
        assertEquals(PermissionNotiActivity.class, phone.activity().getClass());
    }

    @Test
    public void termsCannotBePassedUntilAgreedAndEachPageOpens() {
        toTerms();
        // Tapped before agreeing, next leaves the terms step in place.
        phone.tap("btn_next");
        assertNotNull("next does nothing before agreeing", phone.find("layout_agree"));

        phone.tap("cb_agree_all");
        // Agree-all checks every box. Clearing one clears agree-all, and checking it again sets
        // agree-all back.
        assertTrue(checked("cb_agree_basic_2") && checked("cb_agree_basic_3") && checked("cb_agree_marketing"));
        phone.tap("cb_agree_basic_3");
        assertFalse("one box off turns agree-all off", checked("cb_agree_all"));
        phone.tap("btn_next");
        assertNotNull(phone.find("layout_agree"));
        phone.tap("cb_agree_basic_3");
        assertTrue(checked("cb_agree_all"));

        phone.tap("btn_agree_basic_4");
        WebView web = (WebView) phone.find("webAgreement");
        // Each terms page loads its own address into the same WebView. The test taps
        // btn_webAgreement after each page before going on.
        assertEquals("http://terms.example:8196/terms/app/terms_4.html", shadowOf(web).getLastLoadedUrl());
        phone.tap("btn_webAgreement");
        phone.tap("btn_agree_marketing");
        assertEquals("http://terms.example:8196/terms/app/terms_5.html", shadowOf(web).getLastLoadedUrl());
        phone.tap("btn_webAgreement");

        phone.tap("btn_next");
        // The agreement is saved under "agreement_1806". layout_drive_warn is the power-on step.
        assertTrue(pref.getBoolean("agreement_1806", false));
        assertNull(phone.find("layout_agree"));
        assertNotNull(phone.find("layout_drive_warn"));
    }

    @Test
    public void regionThenModelListWithPrevAndNext() {
        toPowerOn();
        phone.tap("btn_next");
        phone.tap("Japan (110, 119, 118)");
        // Japan is saved as region 5. The other-app offer stays gone, and next stays invisible
        // until a model is tapped.
        assertEquals(5, pref.getInt("PREF_KEY_SET_REGION", -1));
        View unsupported = phone.activity().findViewById(R.id.svUnsupportedModel);
        assertEquals("the other-app offer is for region 8 only", View.GONE, unsupported.getVisibility());
        assertEquals(View.INVISIBLE, phone.activity().findViewById(R.id.btn_next).getVisibility());

        phone.tap("GX2000");
        // Prev goes back to the power-on step, so the region has to be picked again.
        phone.tap("btn_prev");
        assertNotNull("back to the power-on step", phone.find("layout_drive_warn"));
        phone.tap("btn_next");
        phone.tap("Europe (112)");
        phone.tap("GX2000");
        phone.tap("btn_next");
        assertNotNull("a camera with a modem slot asks about the modem", phone.find("cbNotUseModem"));
        // The default here is true, so this passes only if false was written for GX2000.
        assertFalse(pref.getBoolean("PREF_KEY_LTE_ONLY", true));
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void koreanPhoneSetsRegionEightAndPicksInsurerAndCanGetTheOtherApp() {
        // With a Korean locale, region 8 is set without any region tap, and the insurer list is
        // shown instead.
        toPowerOn();
        phone.tap("btn_next");
        assertEquals(8, pref.getInt("PREF_KEY_SET_REGION", -1));
        String insurer = phone.app().getResources().getStringArray(R.array.PushcallArray)[2];
        phone.tap(insurer);
        // The insurer at index 2 is saved as 2.
        assertEquals(2, pref.getInt("PREF_KEY_SET_PUSH_E_CALL", -1));

        phone.tap("btn_app_download");
        // The download button opens the other app's store page and closes the intro.
        assertEquals("market://details?id=com.solronix.smartfinevu", phone.lastOutside.getDataString());
        assertNull("the intro closes", phone.activity());
    }

    @Test
    public void cameraWithoutModemTakesSerialAndWifiThenGoesHome() {
        toPowerOn();
        phone.tap("btn_next");
        phone.tap("Europe (112)");
        phone.tap("GX2000");
        phone.tap("btn_next");
        // Opting out of the modem, then tapping next twice, reaches the serial prompt.
        phone.tap("cbNotUseModem");
        phone.tap("btn_next");
        phone.tap("btn_next");

        phone.type("edit_pw", "1234");
        // A four-digit serial is refused with a toast and nothing is saved.
        phone.tap("btn_alert_second");
        assertEquals(phone.app().getString(R.string.toast_serial_err), ShadowToast.getTextOfLatestToast());
        assertEquals("", pref.getString("SN", ""));

        phone.type("edit_pw", "12345678");
        phone.tap("btn_alert_second");
        assertEquals("GX2000", pref.getString("model", ""));
        assertEquals("12345678", pref.getString("SN", ""));
        // The SSID is built from the model and the serial's last three digits: 12345678 gives
        // "FINEVu_GX2000_678". The Wi-Fi password is the serial itself.
        assertEquals("FINEVu_GX2000_678", pref.getString("PREF_KEY_WIFI_SSID", ""));
        assertEquals("12345678", pref.getString("PREF_KEY_WIFI_PW", ""));
        WifiManager wifi = (WifiManager) phone.app().getSystemService(Context.WIFI_SERVICE);
        boolean registered = false;
        // Saved networks hold the SSID and key in quotes. Any one matching entry makes registered
        // true.
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            registered |= "\"FINEVu_GX2000_678\"".equals(c.SSID) && "\"12345678\"".equals(c.preSharedKey);
        }
        assertTrue(registered);
        assertEquals(HomeActivity.class, phone.activity().getClass());
    }
}
