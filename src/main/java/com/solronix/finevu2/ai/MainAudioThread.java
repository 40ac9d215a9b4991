/*
 * Plays decoded audio for K4LVideoTrimmer. It reads the sample rate and channel count from native
 * code, opens a streaming AudioTrack, and repeatedly has nativeAudioWait fill a 10 KB direct
 * buffer with PCM bytes that it writes to the track. The loop ends when the wait returns -1 or
 * when stopThread has cleared mRun. stopThread clears the flag and then calls nativeAudioStopWait.
 * The track is stopped and released on every loop exit.
 */
package com.solronix.finevu2.ai;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.nio.ByteBuffer;

class MainAudioThread implements Runnable {

    private static final String TAG = "MainAudioThread";
    /**
     * A direct buffer is used so native code can write into it. It is null whenever run is not
     * active.
     */
    static ByteBuffer mBuf;
    private K4LVideoTrimmer mK4LVideoTrimmer;
    private volatile boolean mRun;

    private int mSampleRate;
    private short mChannelConfig;
    private short mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;

    public MainAudioThread(K4LVideoTrimmer mAudio) {
        mK4LVideoTrimmer = mAudio;
        Log.d(TAG, "Main AudioThread Create");
    }

    public void stopThread() {
        mRun = false;
        K4LVideoTrimmer.nativeAudioStopWait();
    }

    @Override
    public void run() {

        Log.d(TAG, "K4LVideoTrimmer: Main AudioThread start");
        mRun = true;

        K4LVideoTrimmer.nativeSetAudioThreadAlive(true);

        // 10k byte buffer
        mBuf = ByteBuffer.allocateDirect(1024 * 10);
        mSampleRate = K4LVideoTrimmer.getSampleRate();

        // One channel maps to mono and two to stereo. Any other count, including 0, maps to
        // surround.
        if (K4LVideoTrimmer.getChannels() == (1)) {
            mChannelConfig = AudioFormat.CHANNEL_OUT_MONO;
        } else if(K4LVideoTrimmer.getChannels() == (2)) {
            mChannelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        } else {
            mChannelConfig = AudioFormat.CHANNEL_OUT_SURROUND;
        }

        Log.d(TAG, "mSampleRate="+mSampleRate);
        Log.d(TAG, "getChannels="+K4LVideoTrimmer.getChannels());

        // The track buffer is twice the platform minimum for this rate, channel layout and 16-bit
        // PCM.
        int minBufSize = AudioTrack.getMinBufferSize(mSampleRate, mChannelConfig, mAudioFormat);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, mChannelConfig,
                mAudioFormat, minBufSize * 2, AudioTrack.MODE_STREAM);

        track.play();

        while (mRun) {
            // clear resets the position to 0, so each native fill and write starts at the
            // beginning.
            mBuf.clear();
            int size = K4LVideoTrimmer.nativeAudioWait(mBuf);

            // -1 ends playback. 0 retries without writing. A positive size that arrives after mRun
            // was cleared is dropped, and the loop exits.
            if (size == -1) {
                K4LVideoTrimmer.nativeSetAudioThreadAlive(false);
                Log.d(TAG, "Main :AudioThread exit");
                break;

            } else if (size == 0) {
                continue;
            } else if (!mRun) {
                K4LVideoTrimmer.nativeSetAudioThreadAlive(false);
                Log.d(TAG, "Main :AudioThread : mRun is false. exit loop");
                break;
            }
            // Blocks until all size bytes are queued on the track.
            track.write(mBuf, size, AudioTrack.WRITE_BLOCKING);
        }

        track.stop();
        track.release();

        mBuf = null;
    }
}
