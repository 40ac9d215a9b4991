/*
 * Opens the driving history for a returning LTE user on an LX3000 and narrows the trips list to a
 * range with no trips. The list starts with two rows. Choosing ten to five days ago through the
 * calendar button must empty it and show the empty-state view. Each wait polls the ListView's
 * count with a 5000 limit, since the rows do not change at once.
 */
package com.solronix.finevu2.ui;

import static com.solronix.finevu2.ui.ReturningLteUser.daysAgo;
import static com.solronix.finevu2.ui.ReturningLteUser.fragment;
import static com.solronix.finevu2.ui.ReturningLteUser.pickDates;
import static com.solronix.finevu2.ui.ReturningLteUser.waitUntil;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.solronix.finevu2.R;
import com.solronix.finevu2.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** The trips list's date range. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TabFragmentHistoryTest {
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void rangeWithoutTripsEmptiesTheListAndShowsSo() throws Exception {
        phone = ReturningLteUser.start("LX3000");
        assertTrue(phone.tap("layout_driving_history"));
        View tab = fragment(phone, TabFragmentHistory.class).getView();
        ListView list = tab.findViewById(R.id.lvList);
        waitUntil(phone, () -> list.getCount() == 2, 5000);
        assertTrue(phone.tap("btnCalendar"));
        pickDates(phone, daysAgo(10), daysAgo(5));
        waitUntil(phone, () -> list.getCount() == 0, 5000);
        // isShown is true only when the view and every ancestor are visible, so a hidden parent
        // also fails this check.
        assertTrue(tab.findViewById(R.id.tvEmpty).isShown());
    }
}
