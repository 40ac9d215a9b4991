/*
 * Exercises the car's event history, reached by tapping Home's alarm tile as a returning LTE user.
 * Each test starts the phone itself, because ReturningLteUser.start takes the camera model and,
 * for the AI camera, its firmware. Each test reads the event type ids straight from the list
 * adapter. One test covers the type filter, date ranges and the empty state. Another shows the AI
 * fragment mapping impact strengths to their own types. The last shows that a failed reload after
 * the cloud session expires keeps the old rows and shows a toast.
 */
package com.solronix.finevu2.ui;

import static com.solronix.finevu2.ui.ReturningLteUser.daysAgo;
import static com.solronix.finevu2.ui.ReturningLteUser.fragment;
import static com.solronix.finevu2.ui.ReturningLteUser.pickDates;
import static com.solronix.finevu2.ui.ReturningLteUser.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solronix.finevu2.R;
import com.solronix.finevu2.adapter.AlarmHistoryListAdapter;
import com.solronix.finevu2.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The car's event history (tab 0 of My car history), reached from Home by a returning LTE user. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MyCarEventActivityTest {
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    /**
     * Reads the adapter items, not the rows on screen, so every item counts whether or not it is
     * laid out, in adapter order.
     */
    private static List<Integer> types(ListView list) {
        AlarmHistoryListAdapter adapter = (AlarmHistoryListAdapter) list.getAdapter();
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            types.add(adapter.getItem(i).getEventTypeId());
        }
        return types;
    }

    @Test
    public void eventHistoryFiltersByTypeAndDateAndOpensTheAlarmScreen() throws Exception {
        phone = ReturningLteUser.start("LX3000");
        assertTrue(phone.tap("layout_btn_alarm"));
        assertEquals(MyCarEventActivity.class, phone.activity().getClass());
        View tab = fragment(phone, TabFragmentEvent.class).getView();
        ListView list = tab.findViewById(R.id.lvList);
        // the last 14 days' wake-up/shutdown events (type 112), newest first: power key off,
        // parking impact, low battery off, parking impact
        waitUntil(phone, () -> list.getCount() == 4, 5000);
        // The order matters: the adapter holds the newest event first.
        assertEquals(List.of(0, 5, 3, 5), types(list));
        assertEquals(View.GONE, tab.findViewById(R.id.layoutEmpty).getVisibility());

        // the type filter
        assertTrue(phone.tap("spMenu"));
        // The filter applies to the loaded rows at once, so the list is checked without waiting
        // for a reload.
        assertTrue(phone.tap("Parking impact"));
        assertEquals(List.of(5, 5), types(list));

        // a range without events shows the empty state
        assertTrue(phone.tap("btnCalendar"));
        // A range from 60 to 50 days ago holds none of the seeded events.
        pickDates(phone, daysAgo(60), daysAgo(50));
        waitUntil(phone, () -> list.getCount() == 0, 5000);
        assertTrue(tab.findViewById(R.id.tvEmpty).isShown());
        // The date label is the start and end day in yyyy.MM.dd joined by a tilde with no spaces.
        SimpleDateFormat day = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA);
        assertEquals(day.format(daysAgo(60).getTime()) + "~" + day.format(daysAgo(50).getTime()),
                ((TextView) tab.findViewById(R.id.tv_date)).getText().toString());

        // the last two days again, still filtered; an impact row opens the alarm screen
        assertTrue(phone.tap("btnCalendar"));
        // The Parking impact filter chosen earlier is still in force, which is why two rows are
        // expected.
        pickDates(phone, daysAgo(2), daysAgo(0));
        waitUntil(phone, () -> list.getCount() == 2, 5000);
        // phone.tap finds views by their text, so the row is tapped through its time string.
        String newest = ((AlarmHistoryListAdapter) list.getAdapter()).getItem(0).getTime();
        assertTrue(phone.tap(newest));
        assertEquals(EventAlarmLteActivity.class, phone.activity().getClass());
    }

    @Test
    public void aiCameraListsImpactStrengthsAndOpensTheAiAlarmScreen() throws Exception {
        // The firmware argument makes Home use the AI history fragment, TabFragmentEventAi2.
        phone = ReturningLteUser.start("LX5000", "9.00.006");
        assertTrue(phone.tap("layout_btn_alarm"));
        ListView list = fragment(phone, TabFragmentEventAi2.class).getView().findViewById(R.id.lvList);
        // parking impacts of strength 2 and 1 (ldws bits 16-23) are listed as types 7 and 6
        waitUntil(phone, () -> list.getCount() == 4, 5000);
        assertEquals(List.of(0, 7, 3, 6), types(list));
        // Item 1 is the strength 2 impact, type 7. Tapping it opens the AI alarm screen instead of
        // EventAlarmLteActivity.
        assertTrue(phone.tap(((AlarmHistoryListAdapter) list.getAdapter()).getItem(1).getTime()));
        assertEquals(EventAlarmLteActivityAi2.class, phone.activity().getClass());
    }

    @Test
    public void expiredSessionKeepsTheListAndSaysSo() throws Exception {
        phone = ReturningLteUser.start("LX3000");
        assertTrue(phone.tap("layout_btn_alarm"));
        ListView list = fragment(phone, TabFragmentEvent.class).getView().findViewById(R.id.lvList);
        waitUntil(phone, () -> list.getCount() == 4, 5000);
        // The sessions expire only after the first load, so the first request succeeds and the
        // next one fails.
        phone.hosts.cloud.expireSessions();
        assertTrue(phone.tap("btnCalendar"));
        pickDates(phone, daysAgo(60), daysAgo(50));
        String failed = phone.app().getString(R.string.lte_state_loading_fail);
        waitUntil(phone, () -> failed.equals(ShadowToast.getTextOfLatestToast()), 5000);
        // The failed request leaves the four earlier rows in place instead of clearing the list.
        assertEquals(4, list.getCount());
    }
}
