// Stand-in for Google Play services base: a result that may still be coming; await() blocks until
// it is there (not on the main thread).
package com.google.android.gms.common.api;

import java.util.concurrent.CountDownLatch;

public class OptionalPendingResult<R> {
    private final CountDownLatch mDone = new CountDownLatch(1);
    private R mResult;

    public void setResult(R result) {
        mResult = result;
        mDone.countDown();
    }

    public R await() {
        try {
            mDone.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return mResult;
    }
}
