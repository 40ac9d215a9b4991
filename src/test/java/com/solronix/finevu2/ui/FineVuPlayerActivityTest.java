/*
 * Runs the Wi-Fi recording player end to end against a simulated camera. It covers Home's player
 * tile, joining the camera's Wi-Fi, and the session. It goes on to the recordings listed by kind
 * and date, downloading and resuming, playing, sharing and deleting the phone copy, and the idle
 * disconnect. The @Before step stores what a finished first run leaves, resets two static fields
 * and creates the Phone. Each test starts the Phone, mostly through home(), and adds camera
 * recordings before connect(). link() reads the shared FineVuConnectionMgr to see whether the
 * session is up. The idle tests instrument the player and Util classes so that idle() controls
 * their clock.
 */
package com.solronix.finevu2.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solronix.finevu2.FinevuApp;
import com.solronix.finevu2.R;
import com.solronix.finevu2.host.Hosts;
import com.solronix.finevu2.host.Phone;
import com.solronix.finevu2.util.FileManager;
import com.solronix.finevu2.util.PrefManager;
import com.solronix.finevu2.wifi.FineVuConnectionMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

/** The camera's recordings over Wi-Fi, from the start through Home's player tile. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FineVuPlayerActivityTest {
    /**
     * Has to match the SSID stored in preferences and the network saveCameraWifi adds; without
     * that saved network the player keeps waiting, as the loading-dialog test shows.
     */
    private static final String CAMERA_WIFI = "FINEVu_GX2000_678";
    /**
     * GregorianCalendar months are zero-based, so 0 is January and 11 is December, in the default
     * time zone. The two times fall on different dates, and their clock parts appear in names such
     * as 12h-30m-05s.
     */
    private static final long JAN_1 = new GregorianCalendar(2024, 0, 1, 12, 30, 5).getTimeInMillis();
    private static final long DEC_31 = new GregorianCalendar(2023, 11, 31, 9, 15, 0).getTimeInMillis();

    private Phone phone;

    @Before
    public void firstRunDone() {
        // what a finished first run leaves: terms agreed, the camera registered (model, serial,
        // its Wi-Fi saved on the phone) and paired over Bluetooth
        PrefManager pref = new PrefManager(RuntimeEnvironment.getApplication());
        pref.setBoolean("agreement_1806", true);
        pref.setString("model", "GX2000");
        pref.setString("SN", "12345678");
        pref.setString("PREF_KEY_WIFI_SSID", CAMERA_WIFI);
        pref.setString("PREF_KEY_WIFI_PW", "12345678");
        pref.setString("PREF_KEY_BT_ADDRESS", Hosts.CAMERA_BT_ADDRESS);
        // Home's first popups seen before
        pref.setString("PREF_KEY_AD_TIME", String.valueOf(System.currentTimeMillis()));
        pref.setBoolean("PREF_KEY_OREO_POPUP", false);
        // a fresh app process
        FinevuApp.WIFI_SOCKET_STATE = 0;
        HomeActivity.mbUpdateing = false;
        phone = new Phone();
    }

    @After
    public void stop() {
        phone.stop();
    }

    private static void saveCameraWifi() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration conf = new WifiConfiguration();
        // WifiConfiguration takes a plain-text SSID and pre-shared key wrapped in double quotes.
        conf.SSID = "\"" + CAMERA_WIFI + "\"";
        conf.preSharedKey = "\"12345678\"";
        wifi.addNetwork(conf);
    }

    /** From the start to Home, the camera linked over Bluetooth. */
    private void home() {
        phone.start();
        assertTrue(phone.waitFor("Connected to the car", 5000));
    }

    /** Home's player tile, OK on the recording warning. */
    private void openPlayer() {
        phone.tap("layout_player");
        phone.tap("btn_alert_second");
        assertEquals(FineVuPlayerActivity.class, phone.activity().getClass());
    }

    /** Opens the player and waits until the camera's list is in. */
    private void connect() {
        saveCameraWifi();
        openPlayer();
        // Waits for a date group header, which needs at least one recording on the camera; every
        // test that uses connect() adds one first.
        assertTrue(phone.waitFor("player_list_group_tv", 8000));
        assertTrue(link().isConnected());
    }

    private static FineVuConnectionMgr link() {
        return FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();
    }

    /** The list as shown: "[date]" for a group, "time-name F|R" for a recording. */
    private List<String> rows() {
        ViewGroup list = (ViewGroup) phone.find("videoListView");
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Date headers are GroupItemView rows. For other rows, the camera side comes from the
            // resource that player_img's background was created from: F for the front icon, R for
            // the rear, ? for anything else.
            if (row instanceof GroupItemView) {
                rows.add("[" + ((TextView) row.findViewById(R.id.player_list_group_tv)).getText() + "]");
            } else {
                int icon = shadowOf(row.findViewById(R.id.player_img).getBackground()).getCreatedFromResId();
                rows.add(((TextView) row.findViewById(R.id.player_list_tv)).getText()
                        + (icon == R.drawable.video_icon_front_en ? " F" : icon == R.drawable.video_icon_rear_en ? " R" : " ?"));
            }
        }
        return rows;
    }

    private File recording(String folder, boolean front, long time, int size) throws Exception {
        return phone.hosts.camera.addRecording(folder, front, time, size);
    }

    private static File phoneCopy(File recording) {
        return new File(FileManager.AI_PATH, recording.getName());
    }

    // ----- 1. connect

    @Test
    public void playerTileConnectsToCameraAndBackEndsTheSession() {
        saveCameraWifi();
        home();
        openPlayer();
        // while the phone joins the camera's Wi-Fi
        assertNotNull(phone.find("btnSetWifi"));
        assertNotNull(phone.find("btnHelp"));
        // Polls up to 160 times 50 ms (8 s) until the loading dialog's help button goes away,
        // which is taken as the session being up.
        for (int i = 0; i < 160 && phone.find("btnHelp") != null; i++) {
            phone.waitMs(50);
        }
        // the session is up and the (empty) list is in
        assertNull(phone.find("btnHelp"));
        assertTrue(link().isConnected());

        phone.back();
        assertEquals(HomeActivity.class, phone.activity().getClass());
        // Back closes the player and also ends the camera session.
        assertFalse(link().isConnected());
    }

    /** Once the session is up the camera tells its versions, here newer than it told over Bluetooth. */
    @Test
    public void sessionBringsTheCamerasVersions() {
        saveCameraWifi();
        home();
        // These are set after Home, so the versions Bluetooth already reported are older; only the
        // Wi-Fi session can bring these.
        phone.hosts.camera.setVersion("1.00.021");
        phone.hosts.camera.setSafeDrive("1.0.4");
        openPlayer();
        PrefManager pref = new PrefManager(phone.app());
        // Polls up to 8 s for the stored firmware version to become the one the session reports.
        for (int i = 0; i < 160 && !"1.00.021".equals(pref.getString("PREF_KEY_FW_VER", "")); i++) {
            phone.waitMs(50);
        }
        assertTrue(link().isConnected());
        assertEquals("1.00.021", pref.getString("PREF_KEY_FW_VER", ""));
        assertEquals("1.0.4", pref.getString("PREF_KEY_PARKINGCAM_VER", ""));
    }

    @Test
    public void loadingDialogOffersWifiSettingsHelpAndCancel() {
        // the phone has not got the camera's Wi-Fi saved, so it keeps waiting
        home();
        openPlayer();
        phone.tap("btnSetWifi");
        // The Wi-Fi settings screen opens outside the app, and the player stays underneath it.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, phone.lastOutside.getAction());
        assertEquals(FineVuPlayerActivity.class, phone.activity().getClass());

        phone.back();
        assertEquals(HomeActivity.class, phone.activity().getClass());

        phone.tap("layout_player");
        phone.tap("btn_alert_second");
        phone.tap("btnHelp");
        assertEquals(HelpActivity.class, phone.activity().getClass());
        phone.back();
        assertEquals(HomeActivity.class, phone.activity().getClass());
    }

    @Test
    public void droppedLinkClosesPlayerAndHomeSaysWifiWasLost() throws Exception {
        home();
        recording("normal", true, JAN_1, 1000);
        connect();
        // Stopping the camera's server drops the link in the middle of the session.
        phone.hosts.cameraServer.stop();
        assertTrue(phone.waitFor(RuntimeEnvironment.getApplication().getString(R.string.noti_ftp_disconnected_1), 5000));
        assertEquals(HomeActivity.class, phone.activity().getClass());
        assertFalse(link().isConnected());
    }

    // ----- 2. browse

    @Test
    public void recordingsByKindGroupedByDateFrontAndRearAndPhoneFiles() throws Exception {
        home();
        recording("normal", true, JAN_1, 1000);
        recording("normal", false, JAN_1, 1000);
        recording("normal", true, DEC_31, 1000);
        recording("event", false, JAN_1, 1000);
        recording("parking", true, DEC_31, 1000);
        recording("motion", false, DEC_31, 1000);
        // Each folder maps to a suffix in the listed names, as the expected rows show: normal _N,
        // event _E, parking _P, motion _M, camcorder _C, myfolder _myN.
        recording("camcorder", true, JAN_1, 1000);
        recording("myfolder", true, DEC_31, 1000);
        connect();
        // The first tab lists only "normal" recordings, grouped by date with the newer date first.
        // The front and rear recordings of the same time both appear under it.
        assertEquals(Arrays.asList("[2024.01.01]", "12h-30m-05s_F_N.mp4 F", "12h-30m-05s_R_N.mp4 R",
                "[2023.12.31]", "09h-15m-00s_F_N.mp4 F"), rows());

        phone.tap("eventBtn");
        assertTrue(phone.waitFor("12h-30m-05s_R_E.mp4", 3000));
        assertEquals(Arrays.asList("[2024.01.01]", "12h-30m-05s_R_E.mp4 R"), rows());
        String[][] tabs = {{"parkingBtn", "09h-15m-00s_F_P.mp4"}, {"motionBtn", "09h-15m-00s_R_M.mp4"},
                {"camBtn", "12h-30m-05s_F_C.mp4"}, {"myfolderBtn", "09h-15m-00s_F_myN.mp4"}};
        for (String[] tab : tabs) {
            // Each tab loads its own folder from the camera, so the test waits for the one
            // expected name in each.
            phone.tap(tab[0]);
            assertTrue(tab[0], phone.waitFor(tab[1], 3000));
        }

        // the phone's own files of the kind shown (Downloads/FineVu/<kind>), then the camera's again
        File mine = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "FineVu/myfolder/20231230-08h00m00s_R_myN.mp4");
        mine.getParentFile().mkdirs();
        Files.write(mine.toPath(), new byte[10]);
        // right_btn switches between the phone's files and the camera's. The first press shows
        // only the phone's myfolder file; the second brings the camera's list back.
        phone.tap("right_btn");
        assertEquals(Arrays.asList("[2023.12.30]", "08h-00m-00s_R_myN.mp4 R"), rows());
        phone.tap("right_btn");
        assertTrue(phone.waitFor("09h-15m-00s_F_myN.mp4", 3000));
        assertEquals(Arrays.asList("[2023.12.31]", "09h-15m-00s_F_myN.mp4 F"), rows());
    }

    // ----- 3. download, play, share, delete

    @Test
    public void downloadThenPlayShareAndDeleteThePhoneCopy() throws Exception {
        home();
        // 300 * 1024 = 307200 bytes.
        File rec = recording("normal", true, JAN_1, 300 * 1024);
        connect();
        // the download screen fetches it over FTP and keeps the copy in the media store
        phone.tap("player_down_btn");
        assertTrue(phone.waitFor("player_share_btn", 8000));
        // The phone copy has to match the camera's file byte for byte.
        assertArrayEquals(Files.readAllBytes(rec.toPath()), Files.readAllBytes(phoneCopy(rec).toPath()));
        // the player opens on the new copy
        assertEquals(Intent.ACTION_VIEW, phone.lastOutside.getAction());
        assertEquals("video/mp4", phone.lastOutside.getType());

        phone.tap("player_share_btn");
        Intent send = phone.lastOutside.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Tapping the name plays the phone copy, whose URI ends with the recording's name.
        phone.tap("player_list_tv");
        assertEquals(Intent.ACTION_VIEW, phone.lastOutside.getAction());
        assertTrue(phone.lastOutside.getData().toString().endsWith(rec.getName()));

        phone.tap("player_del_btn");
        // The first button confirms the delete; the row then offers the download again instead of
        // sharing.
        phone.tap("btn_alert_first");
        assertFalse(phoneCopy(rec).exists());
        assertNotNull(phone.find("player_down_btn"));
        assertNull(phone.find("player_share_btn"));
    }

    @Test
    public void stoppedDownloadResumesWhereItStopped() throws Exception {
        home();
        File rec = recording("normal", true, JAN_1, 200 * 1024);
        byte[] whole = Files.readAllBytes(rec.toPath());
        // what a cancelled download left in the app's Temp folder
        File part = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Temp/" + rec.getName());
        part.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(part)) {
            // Writes the first 70000 of 204800 bytes; the finished copy must still equal the whole
            // file.
            out.write(whole, 0, 70000);
        }
        connect();
        phone.tap("player_down_btn");
        assertTrue(phone.waitFor("player_share_btn", 8000));
        assertArrayEquals(whole, Files.readAllBytes(phoneCopy(rec).toPath()));
    }

    @Test
    public void downloadOfWrongSizeKeepsNoCopy() throws Exception {
        home();
        File rec = recording("normal", true, JAN_1, 100 * 1024);
        connect();
        // the recording changes on the camera after it was listed
        Files.write(rec.toPath(), new byte[50 * 1024]);
        phone.tap("player_down_btn");
        // The download button comes back on the same screen, meaning no copy was kept.
        assertTrue(phone.waitFor("player_down_btn", 8000));
        assertEquals(FineVuPlayerActivity.class, phone.activity().getClass());
        assertFalse(phoneCopy(rec).exists());
        // The partial file under Temp is removed as well.
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Temp/" + rec.getName()).exists());
    }

    // ----- 4. idle disconnect

    // The player's idle clock reads System.currentTimeMillis: instrumented here, it is the phone's
    // clock, which idle() moves on.
    private static final String IDLE_CLOCK_1 = "com.solronix.finevu2.ui.FineVuPlayerActivity";
    private static final String IDLE_CLOCK_2 = "com.solronix.finevu2.util.Util";

    /** The user leaves the phone alone for that long. */
    private void idle(Duration d) {
        // idleFor advances the main looper's clock by d and runs what falls due. waitMs(1500) then
        // gives the app's follow-up work time to run.
        shadowOf(Looper.getMainLooper()).idleFor(d);
        phone.waitMs(1500);
    }

    @Test
    @Config(instrumentedPackages = {IDLE_CLOCK_1, IDLE_CLOCK_2})
    public void idlePlayerOffersExtendOrDisconnect() throws Exception {
        home();
        recording("normal", true, JAN_1, 1000);
        connect();
        // 121 s with no input is enough for the player to bring up the disconnect prompt.
        idle(Duration.ofSeconds(121));
        assertEquals(DisconnectActivity.class, phone.activity().getClass());
        // Extending returns to the player with the session still up.
        phone.tap("btn_extend");
        assertEquals(FineVuPlayerActivity.class, phone.activity().getClass());
        assertTrue(link().isConnected());
    }

    @Test
    @Config(instrumentedPackages = {IDLE_CLOCK_1, IDLE_CLOCK_2})
    public void idleDisconnectNowOrNoAnswerEndsTheConnection() throws Exception {
        home();
        recording("normal", true, JAN_1, 1000);
        connect();
        idle(Duration.ofSeconds(121));
        // The negative button disconnects at once and returns to Home.
        phone.tap("dialog_negative");
        assertEquals(HomeActivity.class, phone.activity().getClass());
        assertFalse(link().isConnected());

        phone.tap("layout_player");
        phone.tap("btn_alert_second");
        assertTrue(phone.waitFor("player_list_group_tv", 8000));
        // The player is opened again after the earlier disconnect, so the idle clock starts over
        // for this second session.
        idle(Duration.ofSeconds(121));
        assertNotNull(phone.find("btn_extend"));
        // no answer: it closes by itself after its countdown
        idle(Duration.ofSeconds(61));
        assertEquals(HomeActivity.class, phone.activity().getClass());
        assertFalse(link().isConnected());
    }
}
