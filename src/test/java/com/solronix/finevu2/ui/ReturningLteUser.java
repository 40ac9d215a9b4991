package com.solronix.finevu2.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.solronix.finevu2.FinevuApp;
import com.solronix.finevu2.R;
import com.solronix.finevu2.host.Phone;
import com.solronix.finevu2.util.PrefManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The "My car" screens' returning LTE user: LteUser's phone and cloud account, with a camera of
 * the given model and firmware and the location and storage permissions the first run was given.
 * Also the small acts these tests share.
 */
final class ReturningLteUser {

    private ReturningLteUser() {
    }

    static Phone start(String model) throws Exception {
        return start(model, "1.00.000");
    }

    /**
     * Starts LteUser's phone for a camera of that model and firmware and waits until Home has
     * logged in to the cloud.
     */
    static Phone start(String model, String firmware) throws Exception {
        FinevuApp.mbServerLogin = false;
        Phone phone = LteUser.start();
        // set while the intro shows its splash, before Home reads them
        PrefManager pref = new PrefManager(RuntimeEnvironment.getApplication());
        pref.setString("model", model);
        pref.setString("PREF_KEY_FW_VER", firmware);
        phone.hosts.camera.setModel(model);
        phone.hosts.camera.setVersion(firmware);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        phone.waitMs(1100);
        waitUntil(phone, () -> FinevuApp.mbServerLogin, 10000);
        if (phone.find("btn_hide7days") != null) {
            phone.tap("btn_close");
        }
        return phone;
    }

    static void waitUntil(Phone phone, BooleanSupplier done, long ms) {
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 50) {
            phone.waitMs(50);
        }
        assertTrue("waited " + ms + " ms", done.getAsBoolean());
    }

    /** The shown fragment of that class in the top activity. */
    static <T extends Fragment> T fragment(Phone phone, Class<T> cls) {
        for (Fragment f : ((FragmentActivity) phone.activity()).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    /** The map of the top activity's map fragment, as the app got it. */
    static GoogleMap map(Phone phone) {
        MapFragment fragment = (MapFragment) phone.activity().getFragmentManager().findFragmentById(R.id.googleMap);
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        phone.settle();
        return map[0];
    }

    /** Picks the days in the open date range dialog, as the user turns its pickers, and confirms. */
    static void pickDates(Phone phone, Calendar first, Calendar second) {
        List<DatePicker> pickers = new ArrayList<>();
        for (View root : phone.windows()) {
            collect(root, pickers);
        }
        assertTrue("date pickers shown", pickers.size() == 2);
        pickers.get(0).updateDate(first.get(Calendar.YEAR), first.get(Calendar.MONTH), first.get(Calendar.DAY_OF_MONTH));
        pickers.get(1).updateDate(second.get(Calendar.YEAR), second.get(Calendar.MONTH), second.get(Calendar.DAY_OF_MONTH));
        assertTrue(phone.tap("OK"));
    }

    private static void collect(View v, List<DatePicker> out) {
        if (v instanceof DatePicker && v.isShown()) {
            out.add((DatePicker) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    static Calendar daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        return c;
    }
}
