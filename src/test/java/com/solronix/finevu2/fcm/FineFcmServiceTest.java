package com.solronix.finevu2.fcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.messaging.FirebaseMessaging;
import com.solronix.finevu2.R;
import com.solronix.finevu2.host.Phone;
import com.solronix.finevu2.ui.EventAlarmLteActivity;
import com.solronix.finevu2.ui.HomeActivity;
import com.solronix.finevu2.ui.MyCarEventActivity;
import com.solronix.finevu2.ui.ParkingLocationActivity;
import com.solronix.finevu2.ui.SettingActivity;
import com.solronix.finevu2.util.PrefManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/** Push messages reaching a returning LTE user's phone, from the start. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FineFcmServiceTest {
    /** A parking spot the server's reverse geocoding knows (the seed's places). */
    private static final String LAT = "37.49812";
    private static final String LON = "127.02761";

    private Phone phone;
    private final Application app = RuntimeEnvironment.getApplication();
    private final PrefManager pref = new PrefManager(app);
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
    }

    private static Map<String, String> message(String... kv) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            data.put(kv[i], kv[i + 1]);
        }
        return data;
    }

    /** The app's own notifications (ids below 100; the services' foreground ones sit above). */
    private TreeSet<Integer> posted() {
        TreeSet<Integer> ids = new TreeSet<>();
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            if (n.getId() < 100) {
                ids.add(n.getId());
            }
        }
        return ids;
    }

    private void waitForNotification(int id, long ms) {
        for (long waited = 0; waited < ms && shadowOf(nm).getNotification(id) == null; waited += 100) {
            phone.waitMs(100);
        }
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static Intent opens(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** Home gets the push token, saves it and logs in with it; a renewed token is saved again. */
    @Test
    public void tokenIsSavedSentWithLoginAndSavedAgainWhenRenewed() throws Exception {
        phone = PushUser.start();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, pref.getString("PREF_KEY_FCM_TOKEN", ""));
        // the server learnt the token with the login: its push reaches this phone
        assertEquals(1, phone.hosts.cloud.cameraPush(message("mid", "20")));
        phone.settle();
        assertNotNull(shadowOf(nm).getNotification(20));

        phone.hosts.newToken(app);
        for (int waited = 0; waited < 5000 && pref.getString("PREF_KEY_FCM_TOKEN", "").equals(token); waited += 50) {
            phone.waitMs(50);
        }
        String renewed = FirebaseMessaging.getInstance().getToken().getResult();
        assertNotEquals(token, renewed);
        assertEquals(renewed, pref.getString("PREF_KEY_FCM_TOKEN", ""));
    }

    /** Each push message sets the camera state, posts its notification with its screen, bumps the badge. */
    @Test
    public void eachMessageSetsStatePostsItsNotificationAndBumpsBadge() throws Exception {
        // parked photos have their own test
        pref.setBoolean("PREF_KEY_SET_PUSH_SAVE_PIC", false);
        phone = PushUser.start();
        // the messages come while the app is closed; the camera went to low power meanwhile,
        // which a state request still under way learns at once
        PushUser.leave(phone);
        phone.hosts.camera.setState(13);
        phone.waitMs(1000);
        Object[][] cases = {
                // mid, extra key and value, camera state after (0: unchanged), notifications, screen, badge step
                {"0", "ty", "0", 1, new Integer[] {4}, EventAlarmLteActivity.class, 1},
                {"8", "cam", "1", 2, new Integer[] {0, 1}, ParkingLocationActivity.class, 0},
                {"12", "cam", "1", 0, new Integer[] {1}, ParkingLocationActivity.class, 0},
                {"14", "ty", "0", 0, new Integer[] {}, null, 0},
                {"20", "ty", "0", 0, new Integer[] {20}, HomeActivity.class, 0},
                {"21", "ty", "0", 0, new Integer[] {21}, HomeActivity.class, 0},
                {"22", "ty", "0", 0, new Integer[] {22}, HomeActivity.class, 0},
                {"3", "ty", "0", 5, new Integer[] {12}, MyCarEventActivity.class, 1},
                {"4", "ty", "0", 4, new Integer[] {11}, MyCarEventActivity.class, 1},
                {"5", "ty", "0", 6, new Integer[] {13}, MyCarEventActivity.class, 0},
                {"1", "ty", "0", 3, new Integer[] {10}, MyCarEventActivity.class, 1},
                {"6", "ty", "0", 6, new Integer[] {14}, MyCarEventActivity.class, 1},
                {"13", "ty", "0", 0, new Integer[] {15}, EventAlarmLteActivity.class, 1},
        };
        int badge = 0;
        int state = 0;
        for (Object[] c : cases) {
            String mid = (String) c[0];
            nm.cancelAll();
            phone.push(message("mid", mid, (String) c[1], (String) c[2], "lat", LAT, "lon", LON,
                    "tim", Long.toString(System.currentTimeMillis())));
            Integer[] ids = (Integer[]) c[4];
            if (ids.length > 0) {
                // the parked notification comes after the address lookup
                waitForNotification(ids[0], 5000);
            }
            state = (int) c[3] == 0 ? state : (int) c[3];
            badge += (int) c[6];
            assertEquals("mid " + mid, new TreeSet<>(Arrays.asList(ids)), posted());
            for (Integer id : ids) {
                Intent screen = opens(shadowOf(nm).getNotification(id));
                assertEquals("mid " + mid, ((Class<?>) c[5]).getName(), screen.getComponent().getClassName());
            }
            assertEquals("mid " + mid, state, pref.getInt("PREF_KEY_BBX_STATE", 0));
            assertEquals("mid " + mid, badge, pref.getInt("PREF_KEY_BADGE_COUNT", 0));
            assertEquals("mid " + mid, badge, lastBadge());
        }
    }

    /** The count the launcher's icon badge was last told. */
    private int lastBadge() {
        int count = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) {
                count = i.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    /** A kind switched off in the push settings is not pushed, so nothing is posted. */
    @Test
    public void kindSwitchedOffInPushSettingsPostsNothing() throws Exception {
        phone = PushUser.start();
        PushUser.openPushSettings(phone);
        ToggleButton impact = PushUser.toggle(phone, app.getString(R.string.push_menu_row15));
        assertTrue(impact.isChecked());
        impact.performClick();
        phone.settle();
        // leaving saves the settings on the server
        phone.back();
        phone.waitMs(500);
        assertEquals(SettingActivity.class, phone.activity().getClass());
        assertEquals(0, PushUser.alarms(phone).getInt(0));

        assertEquals(0, phone.hosts.cloud.cameraPush(message("mid", "0")));
        phone.settle();
        assertTrue(posted().isEmpty());
        assertEquals(0, pref.getInt("PREF_KEY_BADGE_COUNT", 0));
        // a kind still on goes through
        assertEquals(1, phone.hosts.cloud.cameraPush(message("mid", "13")));
        phone.settle();
        assertEquals(new TreeSet<>(Arrays.asList(15)), posted());
    }

    /** Parked: the spot stored, the camera's photos fetched and shown on the parking screen. */
    @Test
    public void parkedStoresLocationAndShowsTheCameraPhotosOnTheParkingScreen() throws Exception {
        phone = PushUser.start();
        // the car was switched off: the camera parks and its modem tells the server
        phone.hosts.camera.setState(2);
        long tim = System.currentTimeMillis();
        phone.push(message("mid", "8", "lat", LAT, "lon", LON, "tim", Long.toString(tim), "cam", "0"));
        assertEquals(LAT, pref.getString("PREF_KEY_PARK_LAT", ""));
        assertEquals(LON, pref.getString("PREF_KEY_PARK_LON", ""));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).format(new Date(tim)),
                pref.getString("PREF_KEY_PARK_START", ""));
        // logged in again, asked the camera for photos, polled the list, unpacked the tar
        File front = null;
        File rear = null;
        for (int waited = 0; waited < 15000 && (rear == null || !rear.isFile()); waited += 100) {
            phone.waitMs(100);
            String name = pref.getString("PREF_KEY_PARKING_IMG_NAME", "");
            front = name.isEmpty() ? null : new File(name);
            rear = name.isEmpty() ? null : new File(name.replace("_F", "_R"));
        }
        List<File> shots = phone.hosts.camera.getCapturedImages();
        assertEquals(2, shots.size());
        assertEquals(shots.get(0).getName(), front.getName());
        assertArrayEquals(Files.readAllBytes(shots.get(0).toPath()), Files.readAllBytes(front.toPath()));
        assertArrayEquals(Files.readAllBytes(shots.get(1).toPath()), Files.readAllBytes(rear.toPath()));

        // the parked notice names the place and opens the parking screen, whose car marker
        // carries both photos
        waitForNotification(0, 5000);
        assertTrue(text(shadowOf(nm).getNotification(0)).contains("서울 강남구 테헤란로"));
        shadowOf(nm).getNotification(0).contentIntent.send();
        phone.settle();
        assertEquals(ParkingLocationActivity.class, phone.activity().getClass());
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) phone.activity().getFragmentManager().findFragmentById(R.id.googleMap)).getMapAsync(
                new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        phone.settle();
        Bitmap marker = null;
        for (Marker m : map[0].getMarkers()) {
            marker = m.getIcon().getBitmap();
        }
        assertNotNull(marker);
        assertEquals(498, marker.getWidth());
        assertEquals(315, marker.getHeight());
    }

    /** Parked with saving photos off (linked to the parking location switch) and no camera near. */
    @Test
    public void parkedWithSavePictureOffOrNoCameraNearbyPostsOnlyTheParkingNotice() throws Exception {
        phone = PushUser.start();
        PushUser.openPushSettings(phone);
        // switching the parking location off switches saving its photos off too
        PushUser.toggle(phone, app.getString(R.string.push_menu_row1)).performClick();
        phone.settle();
        assertFalse(PushUser.toggle(phone, app.getString(R.string.push_menu_row4)).isChecked());
        assertFalse(pref.getBoolean("PREF_KEY_SET_PUSH_SAVE_PIC", true));

        phone.hosts.camera.setState(2);
        phone.push(message("mid", "8", "lat", LAT, "lon", LON, "cam", "0"));
        waitForNotification(0, 5000);
        phone.push(message("mid", "12", "cam", "0"));
        phone.waitMs(1000);
        assertEquals(new TreeSet<>(Arrays.asList(0)), posted());
        assertEquals("0", pref.getString("PREF_KEY_PARK_CAM", ""));
        assertEquals("", pref.getString("PREF_KEY_PARK_START", "-"));
        assertTrue(phone.hosts.camera.getCapturedImages().isEmpty());
    }

    /** Parked while the modem line is paused: the login tells so and no photo is asked for. */
    @Test
    public void parkedWhileTheLineIsPausedAsksForNoPhotos() throws Exception {
        phone = PushUser.start();
        phone.hosts.cloud.setLineState(PushUser.MODEM_SERIAL, 2);
        phone.hosts.camera.setState(2);
        phone.push(message("mid", "8", "lat", LAT, "lon", LON, "cam", "1"));
        waitForNotification(0, 5000);
        phone.waitMs(1000);
        assertEquals(new TreeSet<>(Arrays.asList(0, 1)), posted());
        assertTrue(phone.hosts.camera.getCapturedImages().isEmpty());
        assertEquals("", pref.getString("PREF_KEY_PARKING_IMG_NAME", "-"));
    }

    /** A message without a mid, or with one the app does not know, posts nothing. */
    @Test
    public void messageWithoutAKnownMidPostsNothing() throws Exception {
        phone = PushUser.start();
        phone.push(message("ty", "1"));
        phone.push(message("mid", "x"));
        phone.push(message("mid", "99"));
        assertTrue(posted().isEmpty());
        assertEquals(0, pref.getInt("PREF_KEY_BADGE_COUNT", 0));
    }
}
