package com.solronix.finevu2.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.solronix.finevu2.FinevuApp;
import com.solronix.finevu2.host.Phone;
import com.solronix.finevu2.util.PrefManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The camera update from the versions screen: the file from the cloud, checked and unpacked, sent
 * to the camera over its Wi-Fi (started over Bluetooth) by FTP.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FileUpdateActivityTest {
    private Phone phone;
    private PrefManager pref;
    private File zip;

    @After
    public void stop() {
        phone.stop();
    }

    /** A paired GX2000 on firmware 1.00.10; 1.00.12 is out. From Home to the update's start. */
    private void startUpdate() throws Exception {
        phone = new Phone();
        pref = PairedUser.preset(phone, "GX2000");
        PairedUser.cameraWifi(pref);
        phone.start();
        assertTrue(phone.waitFor("Connected to the car", 5000));
        zip = Firmware.zip("GX2000_fw.zip", "firmware.bin", "boot/loader.img");
        phone.hosts.cloud.setFirmware("GX2000", "1.00.12", zip);
        assertTrue(phone.tap("btn_setting"));
        assertTrue(phone.tap("update_view"));
        assertTrue(phone.waitFor("Latest version: 1.00.12", 3000));
    }

    private void confirmUpdate() {
        assertTrue(phone.tap("update_firmware_btn"));
        assertTrue(phone.tap("btn_alert_second"));
        assertTrue(phone.tap("btn_alert_second"));
    }

    private boolean until(long ms, BooleanSupplier done) {
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 50) {
            phone.waitMs(50);
        }
        return done.getAsBoolean();
    }

    private String[] cameraFiles() {
        String[] names = phone.hosts.camera.getRoot().list((dir, name) -> new File(dir, name).isFile());
        Arrays.sort(names);
        return names;
    }

    @Test
    public void firmwareSentToTheCameraWhichRestarts() throws Exception {
        startUpdate();
        confirmUpdate();
        // downloaded and unpacked: the camera's Wi-Fi is started over Bluetooth while the phone waits
        assertTrue(phone.waitFor("btnHelp", 3000));
        assertTrue(until(3000, () -> phone.hosts.cameraBt.isWifiOn()));

        // put as name_tmp, renamed, FTP stopped; the camera restarts: done, back to Home with the new version
        assertTrue(until(20000, () -> phone.activity() instanceof HomeActivity));
        assertEquals("1.00.12", pref.getString("PREF_KEY_FW_VER", ""));
        assertArrayEquals(new String[] {"firmware.bin", "loader.img"}, cameraFiles());
        assertArrayEquals(Firmware.content("firmware.bin"),
                Files.readAllBytes(new File(phone.hosts.camera.getRoot(), "firmware.bin").toPath()));
        assertArrayEquals(Firmware.content("boot/loader.img"),
                Files.readAllBytes(new File(phone.hosts.camera.getRoot(), "loader.img").toPath()));
        // the camera restarted: its link is gone; the unpacked files are cleared away
        assertFalse(FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected());
        assertFalse(new File(phone.app().getFilesDir(), "Update/GX2000_fw").exists());
    }

    @Test
    public void aDamagedDownloadIsRefused() throws Exception {
        startUpdate();
        // the file changes after its checksum was published
        try (FileOutputStream out = new FileOutputStream(zip, true)) {
            out.write(new byte[] {0});
        }
        confirmUpdate();
        // the download is checked against the published checksum: it says so and goes back
        assertTrue(phone.waitFor("The downloaded update file is damaged.", 3000));
        assertEquals(UpdateVersionActivity.class, phone.activity().getClass());
        assertFalse(phone.hosts.cameraBt.isWifiOn());
        assertEquals(0, cameraFiles().length);
        assertEquals("1.00.10", pref.getString("PREF_KEY_FW_VER", ""));
    }

    @Test
    public void cancelWhileWaitingForTheCamerasWifi() throws Exception {
        startUpdate();
        confirmUpdate();
        assertTrue(phone.waitFor("btnHelp", 3000));
        phone.back();
        assertEquals(UpdateVersionActivity.class, phone.activity().getClass());
        assertTrue(phone.find("btn_alert_first") == null);
        // the camera's Wi-Fi is stopped again and nothing reaches it
        assertTrue(until(3000, () -> !phone.hosts.cameraBt.isWifiOn()));
        phone.waitMs(3500);
        assertEquals(0, cameraFiles().length);
        assertEquals("1.00.10", pref.getString("PREF_KEY_FW_VER", ""));
    }

    @Test
    public void helpFromTheWaitingDialog() throws Exception {
        startUpdate();
        confirmUpdate();
        assertTrue(phone.waitFor("btnHelp", 3000));
        assertTrue(phone.tap("btnHelp"));
        // help opens and the update gives up
        assertEquals(HelpActivity.class, phone.activity().getClass());
        assertEquals("Help", ((TextView) phone.find("title_text")).getText().toString());
        assertTrue(phone.find("bg_help") != null);
        phone.back();
        assertEquals(UpdateVersionActivity.class, phone.activity().getClass());
        assertTrue(phone.find("btn_alert_first") == null);
    }
}
