/*
 * Plays decoded audio from the native Convert layer. run opens a streaming AudioTrack that matches
 * Convert's sample rate and channel count. It then repeatedly waits for native code to fill a
 * shared direct buffer and writes the returned byte count to the track. The loop ends when
 * stopThread clears mRun or the native wait returns -1; the track is then released and native code
 * is told the thread is no longer alive.
 */
package com.solronix.finevu2.ai;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.nio.ByteBuffer;

class AudioThread implements Runnable {
    private static final String TAG = "AudioThread";
    static ByteBuffer mBuf;
    private int mSampleRate;
    private short mChannelConfig;
    private short mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private volatile boolean mRun;
    private Convert mConvert;

    public AudioThread(Convert context) {
        mConvert = context;
        Log.d(TAG, "Convert: AudioThread create");
    }

    public void stopThread() {
        mRun = false;
        Convert.nativeAudioStopWait();
    }

    @Override
    public void run() {
        Log.d(TAG, "Convert: AudioThread start");
        mRun = true;
        Convert.nativeSetAudioThreadAlive(true);
        // Direct so native code can address it without a copy; it is shared as a static field and
        // dropped at exit.
        mBuf = ByteBuffer.allocateDirect(10240);

        //set audio track
        mSampleRate = Convert.getSampleRate();
        // One channel maps to mono, two to stereo, and any other count to surround.
        if (Convert.getChannels() == 1)
            mChannelConfig = AudioFormat.CHANNEL_OUT_MONO;
        else if (Convert.getChannels() == 2)
            mChannelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        else {
            mChannelConfig = AudioFormat.CHANNEL_OUT_SURROUND;
        }
        int minsize = AudioTrack.getMinBufferSize(mSampleRate, mChannelConfig, mAudioFormat);
        // Twice the minimum buffer size gives headroom against underruns.
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, mChannelConfig, mAudioFormat, 2 * minsize, AudioTrack.MODE_STREAM);
        track.play();

        while (mRun) {
            mBuf.clear();
            int audiogetBytes = Convert.nativeAudioWait(mBuf);
            if (audiogetBytes == -1) {
                Convert.nativeSetAudioThreadAlive(false);
                Log.d(TAG, "Convert :AudioThread exit");
                break;
            }
            else if (audiogetBytes == 0) {
                continue;
            }

            // Rechecked after the blocking wait because stopThread may run while waiting; the
            // chunk just received is then discarded.
            if(!mRun)
            {
                Convert.nativeSetAudioThreadAlive(false);
                Log.d(TAG, "Convert :AudioThread : mRun is false. exit loop");
                break;
            }
            track.write(mBuf, audiogetBytes, AudioTrack.WRITE_BLOCKING);
        }
        Convert.nativeSetAudioThreadAlive(false);
        track.stop();
        track.release();
        mBuf = null;
    }

}
