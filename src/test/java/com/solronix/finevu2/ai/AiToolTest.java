package com.solronix.finevu2.ai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.solronix.finevu2.host.Phone;
import com.solronix.finevu2.ui.HomeActivity;
import com.solronix.finevu2.util.FileManager;
import com.solronix.finevu2.util.PrefManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * The AI privacy-masking tool from Home's AI button: pick a video, trim it, convert it. All tests
 * that load the native stand-ins live in this one class (one library, one Robolectric sandbox).
 * Robolectric makes no GL surfaces, so the tests call the views' renderer callbacks on a thread of
 * their own, as the GL thread does once the surface has a size.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AiToolTest {
    private Phone phone;

    /**
     * Runs before the Phone exists so the app starts as a returning user, with the agreement
     * accepted, model and serial set, the ad time current and the Oreo popup off.
     */
    @Before
    public void returningUser() {
        PrefManager pref = new PrefManager(RuntimeEnvironment.getApplication());
        pref.setBoolean("agreement_1806", true);
        pref.setString("model", "LX3000");
        pref.setString("SN", "12345678");
        pref.setString("PREF_KEY_AD_TIME", String.valueOf(System.currentTimeMillis()));
        pref.setBoolean("PREF_KEY_OREO_POPUP", false);
    }

    /**
     * Every test calls start(), so phone is set by the time this runs.
     */
    @After
    public void stop() {
        phone.stop();
    }

    /** The phone's camera recorded a video of this name and length (seconds, 30 fps). */
    private Uri record(String name, int width, int height, int seconds) throws Exception {
        // The list shows lengths from these seconds: 75 s appears as 01:15 and 4 s as 00:04.
        return phone.media.recordVideo(name, width, height, seconds, 30);
    }

    private void start() {
        phone = new Phone().start();
        // Home's AI button appearing within 3 s shows the app started past the intro.
        assertTrue(phone.waitFor("btn_AI", 3000));
    }

    private void openAiTool() {
        assertTrue(phone.tap("btn_AI"));
        assertEquals(VideoFileListActivity.class, phone.activity().getClass());
    }

    /** The newest video is picked and opened in the trimmer. */
    private void pickNewest() {
        assertTrue(phone.waitFor("mediastoreImageView", 3000));
        assertTrue(phone.tap("mediastoreImageView"));
        // Next acts on the tapped video. The trimmer opens only after the picked video is copied,
        // so the loop polls up to 60 times 50 ms, 3 s in all.
        assertTrue(phone.tap("btn_next"));
        for (int i = 0; i < 60 && !(phone.activity() instanceof AiBaseActivity); i++) {
            phone.waitMs(50);
        }
        assertEquals(AiBaseActivity.class, phone.activity().getClass());
    }

    /** The GL thread's calls once the view's surface exists and has its size. */
    private void surfaceReady(String key) {
        final View view = phone.find(key);
        // The view is its own renderer, so the callbacks go straight to it with null GL objects
        // and sizes taken from the laid-out view.
        final GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) view;
        Thread gl = new Thread(new Runnable() {
            @Override
            public void run() {
                renderer.onSurfaceCreated(null, null);
                renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
            }
        }, "GLThread");
        gl.start();
        // The test thread waits in 50 ms steps through the phone until both callbacks have
        // returned.
        while (gl.isAlive()) {
            phone.waitMs(50);
        }
    }

    private String text(String key) {
        return ((TextView) phone.find(key)).getText().toString();
    }

    @Test
    public void pickAVideoFromThePhonesVideos() throws Exception {
        start();
        record("drive_a.mp4", 640, 360, 4);
        Uri newest = record("drive_b.mp4", 640, 360, 75);
        openAiTool();
        // both listed with their lengths
        assertTrue(phone.waitFor("01:15", 3000));
        assertNotNull(phone.find("00:04"));
        // Next stays invisible until a video is tapped.
        assertEquals(View.INVISIBLE, phone.activity().findViewById(com.solronix.finevu2.R.id.btn_next).getVisibility());

        pickNewest();
        // AiBaseActivity keeps the picked Uri and the path of its copy in static fields. The copy
        // keeps the file name and every byte of the original in the public Movies folder.
        assertEquals(newest, AiBaseActivity.mUriVideo);
        File copy = new File(AiBaseActivity.mVideoPathName);
        assertEquals("drive_b.mp4", copy.getName());
        File original = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "drive_b.mp4");
        assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(copy.toPath()));
        assertNotNull(phone.find("timeLine"));
    }

    @Test
    public void theSystemPickersVideoOrAFailedCopy() throws Exception {
        start();
        Uri video = record("picked.mp4", 640, 360, 4);
        openAiTool();
        assertTrue(phone.tap("btn_folder"));
        // lastOutside holds the last intent the app sent outside itself, here a GET_CONTENT
        // request for MP4 videos.
        Intent picker = phone.lastOutside;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("video/mp4", picker.getType());

        // the picker hands back what can't be read: the list stays and says so
        Uri gone = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "999");
        shadowOf(phone.activity()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(gone));
        for (int i = 0; i < 60 && !"File load fail".equals(ShadowToast.getTextOfLatestToast()); i++) {
            phone.waitMs(50);
        }
        assertEquals("File load fail", ShadowToast.getTextOfLatestToast());
        assertEquals(VideoFileListActivity.class, phone.activity().getClass());

        // the picked video is copied in and opened
        shadowOf(phone.activity()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(video));
        for (int i = 0; i < 60 && !(phone.activity() instanceof AiBaseActivity); i++) {
            phone.waitMs(50);
        }
        assertEquals(AiBaseActivity.class, phone.activity().getClass());
        assertEquals("picked.mp4", new File(AiBaseActivity.mVideoPathName).getName());
    }

    @Test
    public void trimTheRangeAndChooseAccuracyAndPattern() throws Exception {
        start();
        record("drive.mp4", 640, 360, 10);
        openAiTool();
        pickNewest();
        surfaceReady("video_loader");
        // Once the renderer has run, the total and the selected length both show the whole 10 s.
        assertEquals("00:10", text("textDurationTime"));
        assertEquals("00:10", text("text_selected_time"));

        // the start handle dragged right by about a third, then the end handle left by as much:
        // the selected length follows each
        assertTrue(phone.drag("timeLineBar", 0.02f, 0.32f));
        assertEquals("00:06", text("text_selected_time"));
        assertTrue(phone.drag("timeLineBar", 0.98f, 0.68f));
        assertEquals("00:03", text("text_selected_time"));
        assertEquals("00:10", text("textDurationTime"));

        // a touch on the picture plays the preview, a second one stops it
        assertTrue(phone.drag("video_loader", 0.5f, 0.5f));
        phone.waitMs(400);
        assertTrue(K4LVideoTrimmer.nativeIsPlaying());
        assertEquals(View.GONE, phone.find("layout_surface_view").findViewById(com.solronix.finevu2.R.id.icon_video_play).getVisibility());
        // A second touch stops playback and the play icon is found again.
        assertTrue(phone.drag("video_loader", 0.5f, 0.5f));
        phone.waitMs(400);
        assertFalse(K4LVideoTrimmer.nativeIsPlaying());
        assertNotNull(phone.find("icon_video_play"));

        // The third speed button sets accuracy 1 and the second pattern button sets pattern 1,
        // both in static Tensorflow fields. Both panels are closed afterwards.
        assertTrue(phone.tap("btnSpeed"));
        assertTrue(phone.tap("btn_speed_3"));
        assertEquals(1, Tensorflow.mnAccuracy);
        assertTrue(phone.tap("btnPattern"));
        assertTrue(phone.tap("btn_pattern_2"));
        assertEquals(1, Tensorflow.mnPattern);
        assertTrue(phone.find("layout_speed") == null && phone.find("layout_cut") == null);

        // next: the conversion gets the trimmed range
        phone.waitMs(1000);
        // right_btn moves to Convert, which shows the trimmed 3 s as its length.
        assertTrue(phone.tap("right_btn"));
        assertEquals(Convert.class, phone.activity().getClass());
        assertEquals(" 3 초", text("textVideoTime"));
    }

    @Test
    public void convertSavesScansAndShares() throws Exception {
        start();
        record("drive.mp4", 640, 360, 4);
        openAiTool();
        pickNewest();
        surfaceReady("video_loader");
        phone.waitMs(2000);
        assertTrue(phone.tap("right_btn"));
        assertEquals(Convert.class, phone.activity().getClass());
        // Convert starts at 0% with sharing disabled.
        assertEquals("0%", text("textPercent"));
        assertFalse(phone.find("btn_ai_share").isEnabled());

        // The conversion runs once surfaceview1's renderer is ready, and up to 15 s are given for
        // it to reach 100%.
        surfaceReady("surfaceview1");
        assertTrue(phone.waitFor("100%", 15000));
        // The result is saved in FileManager.AI_PATH with _converted added to its name and handed
        // to the media scanner, and sharing turns on.
        File saved = new File(FileManager.AI_PATH, "drive_converted.mp4");
        assertTrue(saved.exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
        assertTrue(phone.find("btn_ai_share").isEnabled());

        assertTrue(phone.tap("btn_ai_share"));
        // Sharing sends an outside intent that wraps an ACTION_SEND under EXTRA_INTENT, carrying
        // the video as EXTRA_STREAM.
        Intent send = phone.lastOutside.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // right_btn on the finished conversion returns to Home.
        assertTrue(phone.tap("right_btn"));
        assertEquals(HomeActivity.class, phone.activity().getClass());
    }

    @Test
    public void leavingTheConversionStopsIt() throws Exception {
        start();
        // A 600 s 720p video keeps the conversion running long enough that after 1.5 s its
        // progress is strictly between 0 and 100.
        record("long.mp4", 1280, 720, 600);
        openAiTool();
        pickNewest();
        surfaceReady("video_loader");
        phone.waitMs(2000);
        assertTrue(phone.tap("right_btn"));
        surfaceReady("surfaceview1");
        phone.waitMs(1500);
        int progress = Convert.getProgress();
        assertTrue(progress > 0 && progress < 100);

        // Going back to the trimmer stops the conversion. After 1.5 s the progress is reset to 0,
        // and neither the working output at mOutput_PathName nor a saved file exists.
        assertTrue(phone.tap("left_btn"));
        assertEquals(AiBaseActivity.class, phone.activity().getClass());
        phone.waitMs(1500);
        // the conversion was shut down: nothing written, nothing saved
        assertEquals(0, Convert.getProgress());
        assertFalse(new File(Convert.mOutput_PathName).exists());
        assertFalse(new File(FileManager.AI_PATH, "long_converted.mp4").exists());
    }
}
