/*
 * Tests the LTE parking-impact list, opened from Home's alarm button after an LTE user signs in
 * through LteUser. Its rows are compared with the kind-1 events that the simulated cloud holds for
 * camera 111. One test checks that the list first shows this month's impact and loads the month
 * before on an upward swipe. The same test checks that opening the list sets the stored and
 * broadcast badge count to 0. Another test removes the events to reach the empty view and its
 * toast. The third test expires server sessions and follows the app through logout, the intro and
 * back to Home.
 */
package com.solronix.finevu2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solronix.finevu2.IntroActivity;
import com.solronix.finevu2.R;
import com.solronix.finevu2.host.Phone;
import com.solronix.finevu2.util.PrefManager;
import com.solronix.finevu2.util.Util;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The parking-impact alarm list, opened with Home's event button for an LTE camera. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class EventAlarmLteActivityTest {
    private final Context mApp = RuntimeEnvironment.getApplication();
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    /**
     * Gives -1 while the list or its adapter is not there yet, so the polling waits below can tell
     * "not loaded" from an empty list (0).
     */
    private int rows() {
        RecyclerView list = (RecyclerView) phone.find("lvList");
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** The row texts the list shows, top first. */
    private List<String> times() {
        List<String> times = new ArrayList<>();
        RecyclerView list = (RecyclerView) phone.find("lvList");
        // Walks only the attached child views, i.e. the rows laid out on screen, not the adapter's
        // full count.
        for (int i = 0; i < list.getChildCount(); i++) {
            times.add(((TextView) list.getChildAt(i).findViewById(R.id.tvTime)).getText().toString());
        }
        return times;
    }

    /** Times of the impacts with photos (kind 1) the server holds, newest first. */
    private List<String> impactTimes() throws Exception {
        JSONArray events = phone.hosts.cloud.events(111);
        List<Long> tims = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            // Keeps only kind 1, the impacts with photos that this list is expected to show.
            if (events.getJSONObject(i).getJSONObject("payload").getInt("kind") == 1) {
                tims.add(events.getJSONObject(i).getJSONObject("payload").getLong("tim"));
            }
        }
        // Sorted by tim, largest first, so index 0 is the newest, matching the list's top-first
        // order.
        tims.sort((a, b) -> Long.compare(b, a));
        List<String> times = new ArrayList<>();
        for (long tim : tims) {
            // Formatted with the same helper whose text the rows carry, so the strings can be
            // compared directly.
            times.add(Util.millisecondToDate(tim));
        }
        return times;
    }

    @Test
    public void listShowsThisMonthLoadsOlderOnSwipeAndClearsTheBadge() throws Exception {
        PrefManager pref = new PrefManager(mApp);
        // A non-zero badge beforehand lets the test see that opening the list resets it.
        pref.setInt("PREF_KEY_BADGE_COUNT", 3);
        phone = LteUser.start();
        LteUser.home(phone);
        List<String> expected = impactTimes();
        // The seed holds exactly two such impacts; the steps below rely on one being in this month
        // and one in the month before.
        assertEquals(2, expected.size());

        phone.tap("layout_parking_alert");
        assertEquals(EventAlarmLteActivity.class, phone.activity().getClass());
        // Only the newer impact is loaded at first, so the list holds a single row.
        assertTrue(LteUser.until(phone, () -> rows() == 1, 10000));
        assertEquals(expected.subList(0, 1), times());
        assertEquals(View.GONE, phone.activity().findViewById(R.id.layoutEmpty).getVisibility());
        assertEquals(0, pref.getInt("PREF_KEY_BADGE_COUNT", -1));
        Intent badge = null;
        // Keeps the last badge broadcast sent. If none was sent, badge stays null and the check
        // below fails with a NullPointerException rather than an assertion message.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction())) {
                badge = sent;
            }
        }
        assertEquals(0, badge.getIntExtra("badge_count", -1));

        // at the end of the list the month before is loaded
        phone.swipe("lvList", "up");
        assertTrue(LteUser.until(phone, () -> rows() == 2, 10000));
        assertEquals(expected, times());
    }

    @Test
    public void aCameraWithoutImpactsShowsTheEmptyList() throws Exception {
        phone = LteUser.start();
        // The events are removed before Home is reached, so the list's first request already finds
        // none.
        phone.hosts.cloud.removeEvents(111);
        LteUser.home(phone);
        phone.tap("layout_parking_alert");
        assertTrue(LteUser.until(phone, () -> phone.find("layoutEmpty") != null, 10000));
        assertEquals(0, rows());
        assertTrue(phone.find(mApp.getString(R.string.lte_event_empty_list)) != null);
        assertTrue(ShadowToast.showedToast(mApp.getString(R.string.lte_state_loading_none)));
    }

    @Test
    public void anEndedSessionRestartsTheAppAtTheIntro() throws Exception {
        phone = LteUser.start();
        LteUser.home(phone);
        // Sessions expire only after Home is reached, so the list's request is the first call to
        // meet an ended session.
        phone.hosts.cloud.expireSessions();
        phone.tap("layout_parking_alert");
        assertTrue(LteUser.until(phone, () -> ShadowToast.showedToast(mApp.getString(R.string.toast_logout)), 10000));
        // the app ends its process; the alarm it set opens the intro again
        assertTrue(LteUser.until(phone, () -> phone.activity() instanceof IntroActivity, 5000));
        // a returning user goes on to Home
        assertTrue(phone.waitFor(mApp.getString(R.string.lte_rpc_connected), 15000));
        assertEquals(HomeActivity.class, phone.activity().getClass());
    }
}
