/*
 * Covers the parking location screen opened from Home's parking tile. For an LTE user, the car
 * marker first comes from the server's latest trip and is fetched again after a minute. The
 * phone's own GPS fix adds a line to the car and a zoom toggle. A parking push then replaces the
 * marker with the pushed point, its parked time and a photo icon, and tapping that marker opens
 * the image viewer. For a Wi-Fi camera, the point, start time and camera flag come from
 * preferences, and the marker shows without any server call.
 */
package com.solronix.finevu2.ui;

import static com.solronix.finevu2.ui.ReturningLteUser.map;
import static com.solronix.finevu2.ui.ReturningLteUser.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.solronix.finevu2.host.Phone;
import com.solronix.finevu2.util.PrefManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/** Where the car is parked, reached from Home's parking tile by a returning LTE user. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ParkingLocationActivityTest {
    /**
     * Assigned in each test, since the LTE test and the Wi-Fi test start the phone differently.
     */
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    private String text(String id) {
        // A missing view makes this throw, which fails the test.
        return ((TextView) phone.find(id)).getText().toString();
    }

    @Test
    public void carPositionFromTheServerThenTheParkingPushWithItsPhoto() throws Exception {
        phone = ReturningLteUser.start("LX3000");
        assertTrue(phone.tap("layout_parking_pos"));
        assertEquals(ParkingLocationActivity.class, phone.activity().getClass());
        GoogleMap map = map(phone);
        // no parking point kept yet: the end of the car's latest trip
        LatLng car = new LatLng(37.49812, 127.02761);
        waitUntil(phone, () -> map.getMarkers().size() == 1, 5000);
        assertEquals(car, map.getMarkers().get(0).getPosition());
        assertEquals(car, map.getCameraPosition().target);
        // The camera centres on the car at zoom level 16 exactly, with no tolerance.
        assertEquals(16f, map.getCameraPosition().zoom, 0f);
        waitUntil(phone, () -> text("parking_loc_text").equals("Your car is parked near 서울 강남구 테헤란로"), 5000);
        // asked again a minute later
        Marker first = map.getMarkers().get(0);
        // Advancing the main looper by 60 seconds lets the periodic position request run once
        // more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitUntil(phone, () -> map.getMarkers().size() == 1 && map.getMarkers().get(0) != first, 5000);

        // the phone's own position: a dotted line to the car, and the zoom toggle
        assertNull(phone.find("btnZoom"));
        phone.gps(37.4900, 127.0200);
        assertEquals(1, map.getPolylines().size());
        assertTrue(phone.tap("btnZoom"));
        assertTrue(map.getCameraPosition().zoom < 16);
        // Zoomed out, the camera centres between phone and car: (37.4900 + 37.49812) / 2 =
        // 37.49406.
        assertEquals((37.4900 + 37.49812) / 2, map.getCameraPosition().target.latitude, 1e-6);
        // A second tap returns to the car at zoom 16.
        assertTrue(phone.tap("btnZoom"));
        assertEquals(car, map.getCameraPosition().target);
        assertEquals(16f, map.getCameraPosition().zoom, 0f);

        // the car parks: the push keeps the point and time, and the camera's photo comes with it
        long parkedAt = System.currentTimeMillis() - 90 * 60000L;
        phone.push(Map.of("mid", "8", "lat", "37.50127", "lon", "127.03954", "tim", Long.toString(parkedAt), "cam", "0"));
        LatLng parked = new LatLng(37.50127, 127.03954);
        // The wait ends only once the marker's icon has a bitmap, which means the camera photo has
        // been loaded onto it.
        waitUntil(phone, () -> map.getMarkers().size() == 1 && map.getMarkers().get(0).getIcon().getBitmap() != null, 10000);
        assertEquals(parked, map.getMarkers().get(0).getPosition());
        assertEquals("00 days 01 hours 30 minutes", text("parking_time_text"));
        // This label goes with the push's cam value "0". The Wi-Fi test, with PREF_KEY_PARK_CAM
        // "1", expects the other label.
        assertEquals("없음", text("parking_alarm_text"));
        waitUntil(phone, () -> text("parking_loc_text").startsWith("Your car is parked near 서울 강남구 언주로\n"), 5000);
        assertTrue(text("parking_loc_text").endsWith("Km away from your location."));

        assertTrue(phone.tap("Marker 1"));
        assertEquals(SlidingImageActivity.class, phone.activity().getClass());
        assertNotNull(phone.activity().getIntent().getStringArrayListExtra("path"));
        // The image viewer receives two image paths for the parked car.
        assertEquals(2, phone.activity().getIntent().getStringArrayListExtra("path").size());
        assertNotSame(first, map.getMarkers().get(0));
    }

    @Test
    public void wifiCameraShowsTheParkingPointKeptOnThePhone() throws Exception {
        PrefManager pref = new PrefManager(RuntimeEnvironment.getApplication());
        pref.setBoolean("agreement_1806", true);
        pref.setString("model", "LX3000");
        pref.setString("SN", "12345678");
        pref.setString("PREF_KEY_PARK_LAT", "37.50127");
        pref.setString("PREF_KEY_PARK_LON", "127.03954");
        // The start time is stored as yyyy-MM-dd HH:mm:ss. Two hours and five minutes ago gives 00
        // days 02 hours 05 minutes.
        pref.setString("PREF_KEY_PARK_START", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA)
                .format(new Date(System.currentTimeMillis() - 2 * 3600000L - 5 * 60000L)));
        pref.setString("PREF_KEY_PARK_CAM", "1");
        phone = new Phone().start();
        // Lets Home run for 1.5 s before the parking tile is tapped.
        phone.waitMs(1500);
        assertTrue(phone.tap("layout_parking_pos"));
        assertEquals(ParkingLocationActivity.class, phone.activity().getClass());
        GoogleMap map = map(phone);
        // The point comes from preferences, so the marker is checked at once, without waiting.
        assertEquals(1, map.getMarkers().size());
        assertEquals(new LatLng(37.50127, 127.03954), map.getMarkers().get(0).getPosition());
        assertEquals("00 days 02 hours 05 minutes", text("parking_time_text"));
        assertEquals("있음", text("parking_alarm_text"));
    }
}
