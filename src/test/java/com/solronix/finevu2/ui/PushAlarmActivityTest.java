package com.solronix.finevu2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.solronix.finevu2.R;
import com.solronix.finevu2.fcm.PushUser;
import com.solronix.finevu2.host.Phone;
import com.solronix.finevu2.util.PrefManager;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

/** The push alarm settings of a returning LTE user, from Home through Settings. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PushAlarmActivityTest {
    private Phone phone;
    private final Context app = RuntimeEnvironment.getApplication();
    private final PrefManager pref = new PrefManager(app);

    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
    }

    private String s(int resId) {
        return app.getString(resId);
    }

    private boolean on(int titleRes) {
        return PushUser.toggle(phone, s(titleRes)).isChecked();
    }

    private void flip(int titleRes) {
        PushUser.toggle(phone, s(titleRes)).performClick();
        phone.settle();
    }

    /** The value shown in the option row titled so. */
    private String value(int titleRes) {
        View row = (View) phone.find(s(titleRes)).getParent();
        return ((TextView) row.findViewById(R.id.push_setting_value)).getText().toString();
    }

    /** Whether the choice row titled so shows its check. */
    private boolean checked(String title) {
        View row = (View) phone.find(title).getParent();
        return row.findViewById(R.id.setting_detail_img).getVisibility() == View.VISIBLE;
    }

    private void leave(Class<?> next) {
        phone.back();
        for (int waited = 0; waited < 5000 && phone.activity().getClass() != next; waited += 50) {
            phone.waitMs(50);
        }
    }

    /** The server's settings in the switches and option rows; changes saved with PUT on leaving. */
    @Test
    public void loadsTheSettingsIntoItsRowsAndSavesThemWhenLeaving() throws Exception {
        phone = PushUser.start();
        // towing alerts were switched off before (server slot 13)
        PushUser.putAlarms(phone, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1);
        PushUser.openPushSettings(phone);
        assertEquals(PushAlarmActivity.class, phone.activity().getClass());
        assertTrue(on(R.string.push_menu_row1));
        assertTrue(on(R.string.push_menu_row15));
        assertFalse(on(R.string.push_menu_row10));
        assertEquals("12 hours", value(R.string.push_menu_row3));
        assertEquals("Meritz Fire ", value(R.string.push_menu_row5));

        // an option row opens its choices, the chosen one checked
        phone.tap(s(R.string.push_menu_row3));
        assertTrue(phone.find("12 hours") != null && phone.find("push_toggle") == null);
        assertTrue(checked("12 hours"));
        phone.tap("2 hours");
        assertEquals(1, pref.getInt("PREF_KEY_SET_PUSH_PARKING_TIME", -1));
        assertTrue(checked("2 hours"));
        assertFalse(checked("12 hours"));
        // back to the list, which the screen loads again
        phone.back();
        assertEquals(PushAlarmActivity.class, phone.activity().getClass());
        assertTrue(phone.waitFor("push_toggle", 5000));
        assertEquals("2 hours", value(R.string.push_menu_row3));

        flip(R.string.push_menu_row10);
        leave(SettingActivity.class);
        assertEquals(SettingActivity.class, phone.activity().getClass());
        JSONArray alarms = PushUser.alarms(phone);
        assertEquals(15, alarms.length());
        assertEquals(1, alarms.getInt(13));
        assertEquals(1, alarms.getInt(0));
    }

    /** A failed save shows its message and stays; with nothing changed, leaving saves nothing. */
    @Test
    public void failedSaveShowsItsMessageAndAnUnchangedScreenLeavesWithoutSaving() throws Exception {
        phone = PushUser.start();
        PushUser.openPushSettings(phone);
        flip(R.string.push_menu_row15);
        phone.hosts.cloud.expireSessions();
        phone.back();
        String failed = s(R.string.lte_setting_applay_fail);
        for (int waited = 0; waited < 5000 && !failed.equals(ShadowToast.getTextOfLatestToast()); waited += 50) {
            phone.waitMs(50);
        }
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertEquals(PushAlarmActivity.class, phone.activity().getClass());

        // switched back as the server has it: nothing to save, the screen closes
        flip(R.string.push_menu_row15);
        leave(SettingActivity.class);
        assertEquals(SettingActivity.class, phone.activity().getClass());
        assertEquals(1, PushUser.alarms(phone).getInt(0));
    }
}
