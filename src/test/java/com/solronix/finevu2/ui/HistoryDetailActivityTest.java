/*
 * Drives the app as a returning LTE user from Home into the driving-history tab and then into one
 * trip's detail screen, and checks what that screen shows. Helpers from ReturningLteUser start the
 * phone, find the history fragment and the map, and poll conditions under the paused looper. Each
 * step that loads asynchronously is therefore waited for before its assertions run. The test
 * assigns the shared phone field, and stop releases it after the test.
 */
package com.solronix.finevu2.ui;

import static com.solronix.finevu2.ui.ReturningLteUser.fragment;
import static com.solronix.finevu2.ui.ReturningLteUser.map;
import static com.solronix.finevu2.ui.ReturningLteUser.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.solronix.finevu2.R;
import com.solronix.finevu2.adapter.DrivingHistoryListAdapter;
import com.solronix.finevu2.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.List;

/** The car's trips (tab 1 of My car history) and one trip's route, reached from Home. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HistoryDetailActivityTest {
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    /**
     * Reads the text of the view the phone finds by this id name; the cast fails if that view is
     * not a TextView.
     */
    private static String text(Phone phone, String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    @Test
    public void tripListOpensTheRouteWithStartAndEndMarkersAndAddresses() throws Exception {
        phone = ReturningLteUser.start("LX3000");
        assertTrue(phone.tap("layout_driving_history"));
        assertEquals(MyCarEventActivity.class, phone.activity().getClass());
        ListView list = fragment(phone, TabFragmentHistory.class).getView().findViewById(R.id.lvList);
        // The trips load after the tab opens, so the row count is polled for up to 5000 ms before
        // the adapter is read.
        waitUntil(phone, () -> list.getCount() == 2, 5000);
        DrivingHistoryListAdapter adapter = (DrivingHistoryListAdapter) list.getAdapter();
        assertEquals("2.1km 운행", adapter.getItem(0).getDistance());
        assertEquals("1.1km 운행", adapter.getItem(1).getDistance());

        // Tapping the first row by its time text opens that trip's detail screen.
        assertTrue(phone.tap(adapter.getItem(0).getTime()));
        assertEquals(HistoryDetailActivity.class, phone.activity().getClass());
        GoogleMap map = map(phone);
        waitUntil(phone, () -> map.getMarkers().size() == 2, 5000);
        // the route through the trip's six points, the car at its end, the start flag at its start
        assertEquals(1, map.getPolylines().size());
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        assertEquals(new LatLng(37.51033, 127.06012), route.get(0));
        assertEquals(new LatLng(37.50127, 127.03954), route.get(route.size() - 1));
        // The test expects the end marker at index 0 and the start marker at index 1.
        Marker end = map.getMarkers().get(0);
        Marker start = map.getMarkers().get(1);
        assertEquals(new LatLng(37.50127, 127.03954), end.getPosition());
        assertEquals(R.drawable.main_map_poi_car, end.getIcon().getResourceId());
        assertEquals(new LatLng(37.51033, 127.06012), start.getPosition());
        assertEquals(R.drawable.main_map_poi_depart, start.getIcon().getResourceId());
        // the camera fits the route
        assertEquals(37.5058, map.getCameraPosition().target.latitude, 1e-4);
        // Both expected target values are the midpoints of the route's ends: (37.51033 + 37.50127)
        // / 2 = 37.5058 and (127.06012 + 127.03954) / 2 = 127.04983, each checked within 1e-4.
        assertEquals(127.04983, map.getCameraPosition().target.longitude, 1e-4);
        assertEquals(adapter.getItem(0).getTime(), text(phone, "tv_depart_time") + " ~ " + text(phone, "tv_arrive_time"));
        assertEquals("2.1 km", text(phone, "tv_drive_dist"));
        assertEquals("51 km/h", text(phone, "tv_drive_max_speed"));
        assertEquals("5 분", text(phone, "tv_drive_time"));
        // the addresses of both ends, looked up as the map is drawn
        waitUntil(phone, () -> !text(phone, "tv_arrived_addr").isEmpty() && !text(phone, "tv_depart_addr").isEmpty(), 5000);
        // These are read only after the wait above, because both address fields stay empty until
        // their lookups return.
        assertEquals("서울 강남구 삼성동", text(phone, "tv_depart_addr"));
        assertEquals("서울 강남구 언주로", text(phone, "tv_arrived_addr"));
    }
}
