package com.solronix.finevu2.host;

import android.app.Application;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.solronix.finevu2.fcm.FineFcmService;
import com.solronix.finevu2.util.PrefManager;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import standin.camera.CameraState;
import standin.camera.StandinCamera;
import standin.cloud.StandinCloud;

/**
 * The stand-in hosts on this machine: the camera (command, data and FTP ports on 127.0.0.1) and
 * the cloud server, sharing one camera state. The app's own settings point it at them: the
 * camera's address (clientIP) and the server address (PREF_KEY_SERVER_URL), read at app start.
 */
public class Hosts {
    public final CameraState camera;
    public final StandinCamera cameraServer;
    public final StandinCloud cloud;

    private Hosts(CameraState camera, StandinCamera cameraServer, StandinCloud cloud) {
        this.camera = camera;
        this.cameraServer = cameraServer;
        this.cloud = cloud;
    }

    public static Hosts start(Application app) {
        try {
            File root = Files.createTempDirectory("standin").toFile();
            CameraState state = new CameraState(new File(root, "camera"));
            StandinCamera cam = startCamera(state);
            StandinCloud cloud = StandinCloud.start(new File(root, "cloud"), state);
            PrefManager pref = new PrefManager(app);
            pref.setString("clientIP", StandinCamera.HOST);
            pref.setString("PREF_KEY_SERVER_URL", cloud.baseUrl());
            // the settings are read when the app starts
            app.onCreate();
            return new Hosts(state, cam, cloud);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in hosts did not start", e);
        }
    }

    /** The camera's ports are fixed: while another run on this machine holds them, wait for it (at most 10 min). */
    private static StandinCamera startCamera(CameraState state) throws Exception {
        long until = System.currentTimeMillis() + 600000;
        while (true) {
            try {
                return StandinCamera.start(state, StandinCamera.DEFAULT_CMD_PORT,
                        StandinCamera.DEFAULT_DATA_PORT, StandinCamera.DEFAULT_FTP_PORT);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > until) {
                    throw e;
                }
                Thread.sleep(250);
            }
        }
    }

    /** Delivers a push message to the app's messaging service, as the push service would. */
    public void push(Context context, Map<String, String> data) {
        FineFcmService service = Robolectric.buildService(FineFcmService.class).create().get();
        try {
            FirebaseMessaging.deliver(service, data).join(30000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void stop() {
        cloud.stop();
        cameraServer.stop();
    }
}
