package com.solronix.finevu2.ai.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts work from the trimmer's background tasks to the main thread. Each runnable carries an id,
 * so everything still waiting under one id can be dropped together.
 */
public class UiThreadExecutor {

    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    /** One token object per id, since the handler matches tokens by identity. */
    private static final Map<String, Object> mTokens = new HashMap<>();

    private static synchronized Object getToken(String id) {
        Object token = mTokens.get(id);
        if (token == null) {
            token = new Object();
            mTokens.put(id, token);
        }
        return token;
    }

    public static void runTask(String id, Runnable runnable) {
        mHandler.postAtTime(runnable, getToken(id), SystemClock.uptimeMillis());
    }

    /**
     * Drops the runnables with this id that have not run yet.
     */
    public static void cancelAll(String id) {
        mHandler.removeCallbacksAndMessages(getToken(id));
    }
}
