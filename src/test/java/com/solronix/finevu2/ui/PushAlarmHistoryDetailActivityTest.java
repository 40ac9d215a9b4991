/*
 * Opens the alarm-place screen straight from an intent carrying coordinates and an event type,
 * with the shadowed geocoder taught one address, then checks the title, the address line and the
 * map. The map is fetched through the screen's own map fragment, so its markers and camera are the
 * ones the screen set.
 */
package com.solronix.finevu2.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.solronix.finevu2.R;
import com.solronix.finevu2.host.PhoneGeocoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/** One push alarm's place: nothing in the app starts this screen, so the test starts it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = PhoneGeocoder.class)
public class PushAlarmHistoryDetailActivityTest {

    @Test
    public void showsTheAlarmsPlaceWithItsAddress() {
        // The taught point is a little off the intent's (37.49812 against 37.49815), so the
        // address check below relies on the shadow answering for that nearby request.
        PhoneGeocoder.knows(37.49812, 127.02761, "396 Gangnam-daero, Gangnam-gu, Seoul");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PushAlarmHistoryDetailActivity.class)
                .putExtra("lat", 37.49815).putExtra("lon", 127.02763).putExtra("eventType", "Parking impact");
        ActivityController<PushAlarmHistoryDetailActivity> c = Robolectric.buildActivity(PushAlarmHistoryDetailActivity.class, intent).setup();
        // In paused looper mode, work posted during setup runs only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        PushAlarmHistoryDetailActivity a = c.get();
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) a.getFragmentManager().findFragmentById(R.id.googleMap)).getMapAsync(m -> map[0] = m);
        // getMapAsync delivers its callback through the looper, so map[0] stays null until this
        // second idle.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Parking impact", a.titleText.getText().toString());
        assertEquals("396 Gangnam-daero, Gangnam-gu, Seoul", ((TextView) a.findViewById(R.id.tvAddr)).getText().toString());
        LatLng place = new LatLng(37.49815, 127.02763);
        assertEquals(1, map[0].getMarkers().size());
        assertEquals(place, map[0].getMarkers().get(0).getPosition());
        // The camera centres on the intent's coordinates, not the taught ones, at zoom 15.
        assertEquals(place, map[0].getCameraPosition().target);
        assertEquals(15f, map[0].getCameraPosition().zoom, 0f);
        c.pause().stop().destroy();
    }
}
