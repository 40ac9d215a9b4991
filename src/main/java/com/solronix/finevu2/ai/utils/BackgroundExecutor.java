package com.solronix.finevu2.ai.utils;

import com.solronix.finevu2.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs the trimmer's slow work (reading timeline frames) off the main thread. Each task carries an
 * id, so everything queued or running under one id can be cancelled together.
 */
public class BackgroundExecutor {

    private static final String TAG = "BackgroundExecutor";

    private static final ExecutorService mExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    private static final List<Task> mTasks = new ArrayList<>();

    private static class Task {
        final String mId;
        Future<?> mFuture;

        Task(String id) {
            mId = id;
        }
    }

    /**
     * Queues a task under an id. The task is forgotten once it has run.
     */
    public static void execute(String id, final Runnable runnable) {
        final Task task = new Task(id);
        synchronized (mTasks) {
            mTasks.add(task);
            task.mFuture = mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        runnable.run();
                    } finally {
                        synchronized (mTasks) {
                            mTasks.remove(task);
                        }
                    }
                }
            });
        }
    }

    /**
     * Cancels every task with this id: queued ones never run, and running ones are interrupted
     * when mayInterruptIfRunning is set.
     */
    public static void cancelAll(String id, boolean mayInterruptIfRunning) {
        synchronized (mTasks) {
            Iterator<Task> it = mTasks.iterator();
            while (it.hasNext()) {
                Task task = it.next();
                if (task.mId.equals(id)) {
                    task.mFuture.cancel(mayInterruptIfRunning);
                    it.remove();
                    Logger.d(TAG, "cancelAll : task cancelled, id=" + id);
                }
            }
        }
    }
}
