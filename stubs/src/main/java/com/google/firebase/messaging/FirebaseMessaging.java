// Stand-in for Firebase Cloud Messaging (client side): keeps this app's push token (made at random
// on first use, static for the process, new after deleteToken) and its topic subscriptions, in
// place of the push service.
//
// Delivering a push (host or test): create the app's service as a started Service (e.g. under
// Robolectric: Robolectric.buildService(FineFcmService.class).create().get()), then call
// FirebaseMessaging.deliver(service, data). onMessageReceived then runs on a worker thread, as
// with the real push service; join the returned thread to wait for it. A token made while no
// service exists reaches onNewToken of the next service created.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Pattern;

public class FirebaseMessaging {
    private static final String TAG = "FirebaseMessaging";
    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");

    private static FirebaseMessaging sInstance;

    private final Set<String> mTopics = new TreeSet<>();
    private String mToken;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging();
        }
        return sInstance;
    }

    public Task<String> getToken() {
        String token;
        boolean isNew = false;
        synchronized (this) {
            if (mToken == null) {
                mToken = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
                isNew = true;
            }
            token = mToken;
        }
        if (isNew) {
            Log.d(TAG, "new token");
            FirebaseMessagingService.newToken(token);
        }
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        source.setResult(token);
        return source.getTask();
    }

    /**
     * Drops the token. As with automatic initialisation on, a new one is made at once and handed
     * to onNewToken of the live service, or of the next one created.
     */
    public Task<Void> deleteToken() {
        synchronized (this) {
            mToken = null;
        }
        getToken();
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    /** Whether this is the token this app holds now (the push service delivers to it). */
    public synchronized boolean isToken(String token) {
        return mToken != null && mToken.equals(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        return changeTopic(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return changeTopic(topic, false);
    }

    /** The topics subscribed to now, sorted. */
    public synchronized Set<String> getTopics() {
        return new TreeSet<>(mTopics);
    }

    /** Hands a data message to the service on a worker thread, as the push service would. */
    public static Thread deliver(final FirebaseMessagingService service, Map<String, String> data) {
        final RemoteMessage message = new RemoteMessage(null, new HashMap<>(data));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                service.onMessageReceived(message);
            }
        }, "FirebaseMessaging-deliver");
        thread.start();
        return thread;
    }

    private Task<Void> changeTopic(String topic, boolean subscribe) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (topic == null || !TOPIC_NAME.matcher(topic).matches()) {
            source.setException(new IllegalArgumentException("Invalid topic name: " + topic));
            return source.getTask();
        }
        synchronized (this) {
            if (subscribe) {
                mTopics.add(topic);
            } else {
                mTopics.remove(topic);
            }
        }
        Log.d(TAG, (subscribe ? "subscribed to " : "unsubscribed from ") + topic);
        source.setResult(null);
        return source.getTask();
    }
}
