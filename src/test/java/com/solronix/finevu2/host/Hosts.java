package com.solronix.finevu2.host;

import android.app.Application;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.solronix.finevu2.fcm.FineFcmService;
import com.solronix.finevu2.util.PrefManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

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

    public static Hosts start(final Application app) {
        try {
            File root = Files.createTempDirectory("standin").toFile();
            CameraState state = new CameraState(new File(root, "camera"));
            StandinCamera cam = StandinCamera.start(state, StandinCamera.DEFAULT_CMD_PORT,
                    StandinCamera.DEFAULT_DATA_PORT, StandinCamera.DEFAULT_FTP_PORT);
            StandinCloud cloud = StandinCloud.start(new File(root, "cloud"), state);
            PrefManager pref = new PrefManager(app);
            pref.setString("clientIP", StandinCamera.HOST);
            pref.setString("PREF_KEY_SERVER_URL", cloud.baseUrl());
            // the settings are read when the app starts
            app.onCreate();
            final Hosts hosts = new Hosts(state, cam, cloud);
            // the push service reaches this phone through the token it holds
            cloud.setPushSender(new StandinCloud.PushSender() {
                @Override
                public void send(String token, Map<String, String> data) {
                    if (FirebaseMessaging.getInstance().isToken(token)) {
                        hosts.push(app, data);
                    }
                }
            });
            return hosts;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in hosts did not start", e);
        }
    }

    /** Delivers a push message to the app's messaging service, as the push service would. */
    public void push(Context context, Map<String, String> data) {
        ServiceController<FineFcmService> service = Robolectric.buildService(FineFcmService.class).create();
        try {
            FirebaseMessaging.deliver(service.get(), data).join(30000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // stopped once the message is handled, as the system does
            service.destroy();
        }
    }

    /** The push service gives the app a new token, starting its messaging service to hand it over. */
    public void newToken(Context context) {
        if (mTokenService != null) {
            mTokenService.destroy();
        }
        mTokenService = Robolectric.buildService(FineFcmService.class).create();
        FirebaseMessaging.getInstance().deleteToken();
    }

    private ServiceController<FineFcmService> mTokenService;

    public void stop() {
        if (mTokenService != null) {
            mTokenService.destroy();
        }
        cloud.stop();
        cameraServer.stop();
    }
}
