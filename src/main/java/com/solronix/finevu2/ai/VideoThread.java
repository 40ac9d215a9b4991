/*
 * Runs a loop that blocks in a native video wait and keeps a native alive flag matching the
 * thread's life. The flag is set true on start and false on each of the three exits. stopThread
 * clears mRun, then calls the native stop-wait. The loop ends on a -1 result, on any other nonzero
 * result once mRun is false, or at the loop check after a 0 result.
 */
package com.solronix.finevu2.ai;

import android.util.Log;

class VideoThread implements Runnable {
    private static final String TAG = "VideoThread";
    private Convert mConvert;
    /**
     * volatile so a write made by stopThread on another thread is seen by the loop.
     */
    private volatile boolean mRun;

    public VideoThread(Convert context) {
        this.mConvert = context;
        Log.d(TAG, "Convert: VideoThread Create");
    }

    public void stopThread() {
        // The flag is cleared before the native call so that a wait returning afterwards finds
        // mRun already false.
        this.mRun = false;
        Convert.nativeVideoStopWait();
    }

    @Override
    public void run() {
        Log.d(TAG, "Convert: VideoThread start");
        this.mRun = true;
        Convert.nativeSetVideoThreadAlive(true);
        while (this.mRun) {
            int result = Convert.nativeVideoWait();
            if (result == -1) {
                Convert.nativeSetVideoThreadAlive(false);
                Log.d(TAG, "Convert: VideoThread exit");
                return;
            } else if (result != 0 && !this.mRun) {
                Convert.nativeSetVideoThreadAlive(false);
                Log.d(TAG, "Convert: VideoThread : mRun is false. exit loop");
                return;
            }
        }
        Convert.nativeSetVideoThreadAlive(false);
    }
}
