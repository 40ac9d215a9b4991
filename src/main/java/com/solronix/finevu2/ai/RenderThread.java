/*
 * Asks the GLESJNIView to render about every 5 ms until stopThread clears mRun. It is the only
 * source of frames for the view's when-dirty mode.
 */
package com.solronix.finevu2.ai;

import android.util.Log;

class RenderThread implements Runnable {

    private static final String TAG = "RenderThread";
    private volatile boolean mRun;
    private GLESJNIView mMainGLESJNIView;

    public RenderThread(GLESJNIView mainView) {
        mMainGLESJNIView = mainView;
        Log.d(TAG, "RenderThread start");
    }

    public void stopThread() {
        mRun = false;
    }

    @Override
    public void run() {

        mRun = true;

        while(mRun) {
            mMainGLESJNIView.sendRequestRender();

            try {
                // An interrupt only cuts the pause short; the loop still checks mRun.
                Thread.sleep(5);
            } catch (InterruptedException e) {
            }

            if (!mRun) {
                Log.d(TAG, "Convert :RenderThread : mRun is false. exit loop");
                break;
            }
        }
    }
}
