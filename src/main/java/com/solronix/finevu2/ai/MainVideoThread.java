/*
 * Loops on nativeVideoWait for K4LVideoTrimmer. A result of -1 ends the loop, and 2 sends UI
 * message 3. Any other result loops again unless stopThread has cleared mRun. The thread marks
 * native video alive on start and not alive on both exit paths.
 */
package com.solronix.finevu2.ai;

import android.util.Log;

class MainVideoThread implements Runnable {

    private static final String TAG = "MainVideoThread";
    private volatile boolean mRun;
    private K4LVideoTrimmer mK4LVideoTrimmer;


    public MainVideoThread(K4LVideoTrimmer mPlayer) {
        mK4LVideoTrimmer = mPlayer;
        Log.d(TAG, "MainVideoThread Create");
    }

    /**
     * Clears the flag before calling nativeVideoStopWait, so the loop exits once its wait returns.
     */
    public void stopThread() {
        mRun = false;
        K4LVideoTrimmer.nativeVideoStopWait();
    }

    @Override
    public void run() {

        Log.d(TAG, "K4LVideoTrimmer: Main  VideoThread start");

        mRun = true;
        K4LVideoTrimmer.nativeSetVideoThreadAlive(true);
        while (mRun) {
            int ret = K4LVideoTrimmer.nativeVideoWait();
            if (ret == -1) {
                K4LVideoTrimmer.nativeSetVideoThreadAlive(false);
                Log.d(TAG, "Main  VideoThread exit");
                break;

            } else if (ret == 2) {
                mK4LVideoTrimmer.sendUIMessage(3);
            } else if (!mRun) {
                K4LVideoTrimmer.nativeSetVideoThreadAlive(false);
                Log.d(TAG, "Main  VideoThread : mRun is false. exit loop");
                break;
            }
        }
    }
}
