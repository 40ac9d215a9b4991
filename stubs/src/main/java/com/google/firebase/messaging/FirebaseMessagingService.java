// Stand-in for Firebase Cloud Messaging: the base of the app's push service (an android.app.Service,
// so the app's subclass is a Context). FirebaseMessaging.deliver calls onMessageReceived; a new
// token reaches onNewToken of the live service, or of the next one created, on a worker thread,
// tokens in the order they were made.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public abstract class FirebaseMessagingService extends Service {
    private static FirebaseMessagingService sLive;
    private static String sPendingToken;

    @Override
    public void onCreate() {
        super.onCreate();
        String token;
        synchronized (FirebaseMessagingService.class) {
            sLive = this;
            token = sPendingToken;
            sPendingToken = null;
        }
        if (token != null) {
            handOverToken(this, token);
        }
    }

    @Override
    public void onDestroy() {
        synchronized (FirebaseMessagingService.class) {
            if (sLive == this) {
                sLive = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    public void onMessageSent(String msgId) {
    }

    public void onSendError(String msgId, Exception exception) {
    }

    public void onNewToken(String token) {
    }

    static void newToken(String token) {
        FirebaseMessagingService live;
        synchronized (FirebaseMessagingService.class) {
            live = sLive;
            if (live == null) {
                sPendingToken = token;
            }
        }
        if (live != null) {
            handOverToken(live, token);
        }
    }

    private static void handOverToken(final FirebaseMessagingService service, final String token) {
        // one after another, so the newest token arrives last
        TOKENS.execute(new Runnable() {
            @Override
            public void run() {
                service.onNewToken(token);
            }
        });
    }

    private static final ExecutorService TOKENS = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "FirebaseMessaging-token");
            t.setDaemon(true);
            return t;
        }
    });
}
