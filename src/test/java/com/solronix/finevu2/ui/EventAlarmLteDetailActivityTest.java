/*
 * Follows one LTE impact from the list into its detail screen and the full-screen photo viewer,
 * comparing what is shown with the events the simulated cloud holds for camera 111. The first test
 * opens the newest kind-1 impact and checks its two photos, both on screen and kept in a folder
 * named by its time. It also checks the reverse-geocoded address, sharing from the viewer, and
 * stepping to an older impact whose photos have expired. The second test switches the camera to a
 * model and firmware version that turn on the AI2 screens, then checks the impact position each
 * record shows.
 */
package com.solronix.finevu2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.solronix.finevu2.R;
import com.solronix.finevu2.host.Phone;
import com.solronix.finevu2.util.FileManager;
import com.solronix.finevu2.util.PrefManager;
import com.solronix.finevu2.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/** An impact alarm's detail: its photos, full screen, the impacts before and after it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class EventAlarmLteDetailActivityTest {
    private final Context mApp = RuntimeEnvironment.getApplication();
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    /**
     * Gives -1 while the list or its adapter is absent, so the waits below see "not loaded" rather
     * than an empty list.
     */
    private int rows() {
        RecyclerView list = (RecyclerView) phone.find("lvList");
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    private String text(String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    /**
     * A view missing from the layout counts as not shown, the same as a GONE or INVISIBLE one.
     */
    private boolean shown(String id) {
        View v = phone.find(id);
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    /** A photo, not the no-image mark. */
    private boolean photo(String id) {
        Drawable d = ((ImageView) phone.find(id)).getDrawable();
        // The no-image mark can also be a bitmap drawable, so the resource id it was created from
        // is checked as well. A drawable made from R.drawable.no_image does not count as a photo.
        return d instanceof BitmapDrawable && shadowOf(d).getCreatedFromResId() != R.drawable.no_image;
    }

    /** The newest impact of a kind the server holds. */
    private JSONObject newest(int kind) throws Exception {
        JSONArray events = phone.hosts.cloud.events(111);
        JSONObject found = null;
        for (int i = 0; i < events.length(); i++) {
            JSONObject p = events.getJSONObject(i).getJSONObject("payload");
            // Keeps the payload with the largest tim among those of the given kind. It returns
            // null when there are none, and the callers' getLong would then throw.
            if (p.getInt("kind") == kind && (found == null || p.getLong("tim") > found.getLong("tim"))) {
                found = p;
            }
        }
        return found;
    }

    /** Where the photos of an impact at tim are kept: Pictures/FineVu/ParkingImpact/<its time>. */
    private static File folder(long tim) {
        // The quoted h, m and s are literal letters, so 2024-01-01 12:30:05 becomes
        // 20240101-12h30m05s. The Korea locale keeps the digits in the same form the app writes
        // them.
        String stamp = new SimpleDateFormat("yyyyMMdd-HH'h'mm'm'ss's'", Locale.KOREA).format(new Date(tim));
        return new File(FileManager.PARKING_IMPACT_IMG_PATH, stamp);
    }

    @Test
    public void detailShowsThePhotosFullScreenAndTheImpactsAround() throws Exception {
        phone = LteUser.start();
        LteUser.home(phone);
        // The newest kind-1 impact is the one the detail is opened on, and the one whose photos
        // and folder are checked.
        JSONObject impact = newest(1);
        String time = Util.millisecondToDate(impact.getLong("tim"));
        phone.tap("layout_parking_alert");
        assertTrue(LteUser.until(phone, () -> rows() == 1, 10000));
        // The month before is loaded into the list as well, so the detail has an older impact to
        // step to.
        phone.swipe("lvList", "up");
        assertTrue(LteUser.until(phone, () -> rows() == 2, 10000));

        phone.tap(time);
        assertEquals(EventAlarmLteDetailActivity.class, phone.activity().getClass());
        assertEquals(time, text("title_text"));
        // the photos come as a tar through the image list, and are kept in the gallery
        assertTrue(LteUser.until(phone, () -> photo("ivFront") && photo("ivBack"), 15000));
        // Sorting puts the front photo first, since "_F" sorts before "_R"; kept[0] is reused
        // below as the front photo's name.
        String[] kept = folder(impact.getLong("tim")).list();
        Arrays.sort(kept);
        assertEquals(2, kept.length);
        assertTrue(kept[0].endsWith("_F.jpg") && kept[1].endsWith("_R.jpg"));
        // The next button leads to the older impact; there is nothing newer, so the previous
        // button stays hidden.
        assertTrue(shown("btnNextImg"));
        assertFalse(shown("btnPrevImg"));
        // the road address of where it happened, from reverse geocoding
        assertTrue(LteUser.until(phone, () -> text("tvAddr").equals("\uc11c\uc6b8 \uac15\ub0a8\uad6c \ud14c\ud5e4\ub780\ub85c"), 10000));

        phone.tap("ivFront");
        assertEquals(SlidingImageActivity.class, phone.activity().getClass());
        // "1/1": the viewer holds a single image, the front photo that was tapped.
        assertEquals("1/1", text("tvIndex"));
        ViewGroup pager = (ViewGroup) phone.find("pager");
        assertTrue(((SubsamplingScaleImageView) pager.getChildAt(0).findViewById(R.id.imageView)).hasImage());
        // The info text starts hidden and only the info button shows it.
        assertFalse(shown("tv_info"));
        phone.tap("ibtnInfo");
        assertTrue(shown("tv_info"));
        phone.tap("img_share_btn");
        assertEquals(Intent.ACTION_CHOOSER, phone.lastOutside.getAction());
        Intent share = phone.lastOutside.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream is the front photo's kept file, found by the name sorted first above.
        assertTrue(stream.toString().endsWith("/" + kept[0]));
        phone.tap("ibtnClose");
        assertEquals(EventAlarmLteDetailActivity.class, phone.activity().getClass());

        // the month before holds an impact whose photos were removed after 30 days
        phone.tap("btnNextImg");
        // The notice that the photos expired takes the place of a download for the older impact.
        assertTrue(phone.waitFor(mApp.getString(R.string.noti_fi_expired), 10000));
        assertTrue(shown("btnPrevImg"));
        assertFalse(shown("btnNextImg"));
        // With no photos left, the front view falls back to the no-image mark.
        assertEquals(R.drawable.no_image, shadowOf(((ImageView) phone.find("ivFront")).getDrawable()).getCreatedFromResId());
        // Only the first impact's folder exists under the impact path, so nothing was saved for
        // the expired one.
        assertEquals(1, new File(FileManager.PARKING_IMPACT_IMG_PATH).list().length);
    }

    @Test
    public void ai2DetailShowsWhereTheCarWasHit() throws Exception {
        phone = LteUser.start();
        // a camera whose firmware tells where an impact came from
        phone.hosts.camera.setModel("LX5000");
        // This model and version together are what let isSupportAi2 turn true once Home has talked
        // to the camera.
        phone.hosts.camera.setVersion("9.00.006");
        LteUser.home(phone);
        // The flag is set after Home is reached, not at once, so the test waits for it.
        assertTrue(LteUser.until(phone, () -> new PrefManager(mApp).isSupportAi2(), 10000));
        JSONObject impact = newest(1);
        // Kind 12 is one of the analysed kinds from 10 to 37 that this list also shows.
        JSONObject analysed = newest(12);

        phone.tap("layout_parking_alert");
        // With AI2 supported, the same alarm button opens the AI2 list and not the plain one.
        assertEquals(EventAlarmLteActivityAi2.class, phone.activity().getClass());
        // photographed and analysed impacts (kinds 10 to 37) both are listed
        assertTrue(LteUser.until(phone, () -> rows() == 2, 10000));
        phone.tap(Util.millisecondToDate(impact.getLong("tim")));
        assertEquals(EventAlarmLteDetailActivityAi2.class, phone.activity().getClass());
        assertTrue(LteUser.until(phone, () -> photo("ivFront") && photo("ivBack"), 15000));
        // its history record: strength 2, front right, reliable
        assertTrue(LteUser.until(phone, () -> shown("iv_car_fr"), 10000));
        assertEquals(mApp.getString(R.string.event_pos_front), text("tv_impact_pos"));
        // "(R)" is the side shown next to a front position; the rear impact below shows no side
        // unit.
        assertEquals("(R)", text("tv_impact_pos_unit"));
        assertTrue(LteUser.until(phone, () -> text("tvAddr").equals("\uc11c\uc6b8 \uac15\ub0a8\uad6c \ud14c\ud5e4\ub780\ub85c"), 10000));

        phone.tap("btnNextImg");
        // The title changes at once to the analysed impact's time, formatted by the same helper as
        // the list.
        assertEquals(Util.millisecondToDate(analysed.getLong("tim")), text("title_text"));
        // strength 1 from the rear
        assertTrue(LteUser.until(phone, () -> shown("iv_car_rear"), 10000));
        // Only the image for the impact's own position is visible, so the front-right mark from
        // the previous record is hidden again.
        assertFalse(shown("iv_car_fr"));
        assertEquals(mApp.getString(R.string.event_pos_rear), text("tv_impact_pos"));
        assertFalse(shown("tv_impact_pos_unit"));
        assertTrue(shown("btnPrevImg"));
    }
}
