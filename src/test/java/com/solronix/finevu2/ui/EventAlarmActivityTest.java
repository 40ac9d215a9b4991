/*
 * Checks the parking summary that a paired Bluetooth camera reports once the car starts again. The
 * @Before step stores the preferences left by a finished first run: terms agreed, model, serial, a
 * current ad time, the Oreo popup off and the camera's Bluetooth address. With these, the app goes
 * straight to Home and links to the camera. The test then fills the simulated camera with
 * recordings, switches its ignition on and sends the event notice. Finally it opens the summary
 * and compares its counts and its start and end times with what the recordings imply.
 */
package com.solronix.finevu2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.solronix.finevu2.host.Hosts;
import com.solronix.finevu2.host.Phone;
import com.solronix.finevu2.util.PrefManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import standin.camera.CameraState;

/** The parking-impact summary the camera sends over Bluetooth, from Home's event button. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class EventAlarmActivityTest {
    private Phone phone;
    private PrefManager pref;

    @Before
    public void returningUserWithPairedCamera() {
        pref = new PrefManager(RuntimeEnvironment.getApplication());
        pref.setBoolean("agreement_1806", true);
        pref.setString("model", "X700");
        pref.setString("SN", "12345678");
        pref.setString("PREF_KEY_AD_TIME", String.valueOf(System.currentTimeMillis()));
        pref.setBoolean("PREF_KEY_OREO_POPUP", false);
        pref.setString("PREF_KEY_BT_ADDRESS", Hosts.CAMERA_BT_ADDRESS);
    }

    @After
    public void stop() {
        phone.stop();
    }

    private String text(String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    @Test
    public void summaryOfTheParkedHoursIsShown() throws Exception {
        phone = new Phone().start();
        assertTrue(phone.waitFor("Connected to the car", 3000));
        // two hours parked: three parking recordings, two impacts and one motion inside them
        CameraState cam = phone.hosts.camera;
        // Cut to a whole second by dividing and multiplying by 1000, so a time ending in 456 ms
        // ends in 000. The start expected below is then exactly the time given to the first
        // recording.
        long start = (System.currentTimeMillis() - 3 * 3600000L) / 1000 * 1000;
        cam.addRecording("parking", true, start, 1024);
        cam.addRecording("parking", true, start + 3600000L, 1024);
        cam.addRecording("parking", true, start + 7200000L, 1024);
        // The two impacts at 0.5 h and 1.5 h after the start fall inside the parked span that the
        // three parking recordings cover (0 h to 2 h).
        cam.addRecording("event", true, start + 1800000L, 1024);
        cam.addRecording("event", true, start + 5400000L, 1024);
        // Ten minutes before the first parking recording, so outside the span; the expected impact
        // count stays 2, not 3.
        cam.addRecording("event", true, start - 600000L, 1024);
        // The single motion recording, ten minutes into the first parked hour, is the "001" read
        // below.
        cam.addRecording("motion", true, start + 600000L, 1024);
        // the car starts, and the camera tells what happened while it was parked
        phone.hosts.cameraBt.setAccOn(true);
        phone.hosts.cameraBt.sendEventNotice();
        // Polls up to 60 times 50 ms (3 s) until a recording stop time is stored, the sign that
        // the notice was handled. The loop only ends early and fails nothing itself if the value
        // never comes.
        for (int i = 0; i < 60 && pref.getString("PREF_KEY_REC_STOP_TIME", "").isEmpty(); i++) {
            phone.waitMs(50);
        }

        assertTrue(phone.tap("layout_parking_alert"));
        assertEquals(EventAlarmActivity.class, phone.activity().getClass());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
        // Counts are shown zero-padded to three digits, so two impacts read "002".
        assertEquals("002", text("impactText"));
        assertEquals("001", text("motionText"));
        // Start and end come from the first and third parking recordings, two hours apart,
        // formatted with the same pattern and Korea locale that the screen's text must match.
        assertEquals(format.format(new Date(start)), text("recStartTimeTV"));
        assertEquals(format.format(new Date(start + 7200000L)), text("recEndTimeTV"));
    }
}
