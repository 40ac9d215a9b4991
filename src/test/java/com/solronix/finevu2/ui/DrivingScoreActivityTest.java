package com.solronix.finevu2.ui;

import static com.solronix.finevu2.ui.ReturningLteUser.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.solronix.finevu2.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** The driving score, its monthly detail and the emergency call list, reached from Home. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DrivingScoreActivityTest {
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    private String text(String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    /** The seed scores 86 and 74 about 4.9 and 2.9 hours ago; their mean if both fall in this month. */
    private static String thisMonthsScore() {
        int month = Calendar.getInstance().get(Calendar.MONTH);
        Calendar first = Calendar.getInstance();
        first.add(Calendar.SECOND, -17640);
        Calendar second = Calendar.getInstance();
        second.add(Calendar.SECOND, -10440);
        if (first.get(Calendar.MONTH) == month) {
            return "80";
        }
        return second.get(Calendar.MONTH) == month ? "74" : "-";
    }

    @Test
    public void scoreArcGraphMonthDetailAndEmergencyCalls() throws Exception {
        phone = ReturningLteUser.start("LX3000");
        assertTrue(phone.tap("driving_home_btn_view"));
        assertEquals(DrivingScoreActivity.class, phone.activity().getClass());
        // the seed's two scored trips (86 and 74) over 3.3 km; the arrow turns 2.7 degrees a point
        waitUntil(phone, () -> phone.find("driving_arrow").getRotation() == 2.7f * 80, 8000);
        assertEquals("80", text("score_number_text"));
        assertEquals("3.3", text("drive_distance_value"));
        assertEquals("2", text("drive_count_value"));
        // six months, the newest last, with this month's average
        Calendar month = Calendar.getInstance();
        assertEquals((month.get(Calendar.MONTH) + 1) + "월", text("month_text6"));
        month.add(Calendar.MONTH, -5);
        assertEquals((month.get(Calendar.MONTH) + 1) + "월", text("month_text1"));
        assertEquals("", text("graph_score1_text"));

        // a month of the detail: the newest is shown first, a month without trips shows "-"
        assertTrue(phone.tap("graph_monthly"));
        assertEquals(DrivingScoreDetailActivity.class, phone.activity().getClass());
        assertEquals(thisMonthsScore(), text("selected_score_large"));
        Calendar before = Calendar.getInstance();
        before.add(Calendar.MONTH, -1);
        assertTrue(phone.tap(new SimpleDateFormat("yyyy년MM월").format(before.getTime())));
        assertEquals("-", text("selected_score_large"));
        assertEquals("-", text("detail_distance_value"));
        phone.back();

        // the emergency call list: a group, then a number to dial
        assertTrue(phone.tap("sos_box"));
        assertNotNull(phone.find("dialog_list"));
        assertTrue(phone.tap("Police and fire"));
        assertEquals("Police and fire", text("dialog_title_tv"));
        assertTrue(phone.tap("Police (112)"));
        assertEquals(Intent.ACTION_DIAL, phone.lastOutside.getAction());
        assertEquals("tel:112", phone.lastOutside.getDataString());
    }
}
