// Stand-in for Google Play services Tasks: the result of an asynchronous call. It is completed once
// through TaskCompletionSource; listeners run on the main thread, also when added after completion.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Play services, getResult wraps a failure in a plain RuntimeException rather than
 * RuntimeExecutionException. The activity-bound listener is dropped only if the activity is
 * destroyed when the task completes, whereas the real one is removed once the activity stops.
 * There is also no cancellation.
 */
public class Task<TResult> {
    private final Object mLock = new Object();
    private final List<Runnable> mPending = new ArrayList<>();
    private boolean mComplete;
    private TResult mResult;
    private Exception mException;

    Task() {
    }

    public boolean isComplete() {
        synchronized (mLock) {
            return mComplete;
        }
    }

    public boolean isSuccessful() {
        synchronized (mLock) {
            return mComplete && mException == null;
        }
    }

    public TResult getResult() {
        synchronized (mLock) {
            if (!mComplete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (mException != null) {
                throw new RuntimeException(mException);
            }
            return mResult;
        }
    }

    public Exception getException() {
        synchronized (mLock) {
            return mException;
        }
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        whenComplete(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    /** The listener is dropped if the activity is gone by the time the task completes. */
    public Task<TResult> addOnCompleteListener(final Activity activity, final OnCompleteListener<TResult> listener) {
        whenComplete(new Runnable() {
            @Override
            public void run() {
                if (!activity.isDestroyed()) {
                    listener.onComplete(Task.this);
                }
            }
        });
        return this;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        whenComplete(new Runnable() {
            @Override
            public void run() {
                if (isSuccessful()) {
                    listener.onSuccess(mResult);
                }
            }
        });
        return this;
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        whenComplete(new Runnable() {
            @Override
            public void run() {
                if (mException != null) {
                    listener.onFailure(mException);
                }
            }
        });
        return this;
    }

    boolean complete(TResult result, Exception exception) {
        List<Runnable> pending;
        synchronized (mLock) {
            if (mComplete) {
                return false;
            }
            mComplete = true;
            mResult = result;
            mException = exception;
            pending = new ArrayList<>(mPending);
            mPending.clear();
        }
        for (Runnable r : pending) {
            post(r);
        }
        return true;
    }

    private void whenComplete(Runnable r) {
        synchronized (mLock) {
            if (!mComplete) {
                mPending.add(r);
                return;
            }
        }
        post(r);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
