/*
 * Background loop that blocks in `nativeWait` and runs `tensorImage` on buffer 1 or 2 for the
 * index it gets (0 or 1). It then hands that index back through `nativeContinueEncoding`. Any
 * other index, or `stopThread`, ends the loop.
 */
package com.solronix.finevu2.ai;

import android.graphics.Bitmap;
import android.util.Log;

class TensorflowThread implements Runnable {
    private static final String TAG = TensorflowThread.class.getSimpleName();
    private volatile boolean mRun;

    public TensorflowThread() {
        Log.d(TAG, "TensorflowThread start");
    }

    public void stopThread() {
        mRun = false;
        Tensorflow.nativeStopWait();
    }

    @Override
    public void run() {
        mRun = true;
        while (mRun) {
            Bitmap bitmap = null;
            int option = Tensorflow.nativeWait();
            if (option == 0) {
                bitmap = Tensorflow.mInputBitmap1;
            } else if (option == 1) {
                bitmap = Tensorflow.mInputBitmap2;
            } else {
                Log.d(TAG, "TensorflowThread exit");
                break;
            }
            // `stopThread` can clear the flag while this thread is blocked, so the flag is checked
            // again before touching a buffer that `release` recycles next.
            if (!mRun) {
                Log.d(TAG, "TensorflowThread : mRun is false. exit loop");
                break;
            }
            Tensorflow.tensorImage(bitmap);
            Tensorflow.nativeContinueEncoding(option);
        }
    }
}
