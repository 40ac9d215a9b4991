// Stand-in for Google Play services Tasks: the producer side of a Task, used by the other
// stand-ins to hand back their results.
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult> {
    private final Task<TResult> mTask = new Task<>();

    public Task<TResult> getTask() {
        return mTask;
    }

    public void setResult(TResult result) {
        if (!mTask.complete(result, null)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public void setException(Exception e) {
        if (!mTask.complete(null, e)) {
            throw new IllegalStateException("Task is already complete");
        }
    }
}
