/*
 * Walks a simulated phone, under Robolectric's paused looper, from Settings into the role screen
 * (SettingRoleActivity) for a preset paired LX3000 user, then opens each of its text rows.
 * termsPage taps one row and checks that SettingTextActivity shows the expected title with a web
 * view and no text view. It then takes the URL last loaded into that web view and goes back to the
 * role screen, so calls can follow one another. The licence row fills the text view instead and
 * has no web view; two backs then end on SettingActivity.
 */
package com.solronix.finevu2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.solronix.finevu2.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** Terms and licences, from Settings' terms row. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingTextActivityTest {
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    /** The page opened from the row, in the web view, and its title. */
    private String termsPage(String row, String title) {
        assertTrue(phone.tap(row));
        assertEquals(SettingTextActivity.class, phone.activity().getClass());
        assertEquals(title, ((TextView) phone.find("title_text")).getText().toString());
        // Terms pages come only through the web view; the licence check below asserts the opposite
        // pairing.
        assertNull(phone.find("text_page"));
        // Robolectric's shadow records the URL handed to the web view without loading any real
        // page.
        String url = shadowOf((WebView) phone.find("web_page")).getLastLoadedUrl();
        phone.back();
        assertEquals(SettingRoleActivity.class, phone.activity().getClass());
        return url;
    }

    @Test
    public void threeTermsPagesAndTheLicenceText() throws Exception {
        phone = new Phone();
        PairedUser.preset(phone, "LX3000");
        phone.start();
        assertTrue(phone.waitFor("btn_setting", 3000));
        assertTrue(phone.tap("btn_setting"));
        assertTrue(phone.tap("role_view"));
        assertEquals(SettingRoleActivity.class, phone.activity().getClass());

        // Only the file name is checked, so the base address of the pages is left free.
        assertTrue(termsPage("app_service_view", "Terms of service").endsWith("/terms_1.html"));
        assertTrue(termsPage("personal_role_view", "Privacy policy").endsWith("/terms_6.html"));
        assertTrue(termsPage("location_service_view", "Location terms").endsWith("/terms_2.html"));

        assertTrue(phone.tap("license_view"));
        assertEquals(SettingTextActivity.class, phone.activity().getClass());
        assertNull(phone.find("web_page"));
        String licences = ((TextView) phone.find("text_page")).getText().toString();
        assertTrue(licences, licences.startsWith("Open source libraries used by this app")
                && licences.contains("OkHttp 3.14.9") && licences.contains("Apache License 2.0"));
        phone.back();
        phone.back();
        assertEquals(SettingActivity.class, phone.activity().getClass());
    }
}
