package com.solronix.finevu2.ml;

import android.content.Context;

import com.solronix.finevu2.util.Logger;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

/**
 * Runs a detector over camera preview frames, one frame at a time: frames that arrive while a
 * frame is still being detected are dropped. Results come back on the main thread, where the
 * overlay is cleared and the subclass draws and handles them.
 *
 * @param <T> what the detector returns for one frame
 */
public abstract class VisionProcessorBase<T> {

    private static final String TAG = "VisionProcessorBase";

    private boolean mbProcessing = false;
    private boolean mbShutdown = false;

    /** The context is the screen the frames come from; the base keeps no state of it. */
    protected VisionProcessorBase(Context context) {
    }

    /**
     * Hands one NV21 preview frame to the detector.
     *
     * @param rotation degrees the frame must be turned clockwise to stand upright
     */
    public void processFrame(byte[] data, int width, int height, int rotation, final GraphicOverlay graphicOverlay) {
        if (mbShutdown || mbProcessing) {
            return;
        }
        mbProcessing = true;
        InputImage image = InputImage.fromByteArray(data, width, height, rotation, InputImage.IMAGE_FORMAT_NV21);
        detectInImage(image)
                .addOnSuccessListener(new OnSuccessListener<T>() {
                    @Override
                    public void onSuccess(T results) {
                        mbProcessing = false;
                        if (mbShutdown) {
                            return;
                        }
                        graphicOverlay.clear();
                        VisionProcessorBase.this.onSuccess(results, graphicOverlay);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        mbProcessing = false;
                        if (mbShutdown) {
                            return;
                        }
                        graphicOverlay.clear();
                        Logger.e(TAG, "detectInImage failed : " + e);
                        VisionProcessorBase.this.onFailure(e);
                    }
                });
    }

    /** No frame is processed after this. */
    public void stop() {
        mbShutdown = true;
    }

    protected abstract Task<T> detectInImage(InputImage image);

    protected abstract void onSuccess(T results, GraphicOverlay graphicOverlay);

    protected abstract void onFailure(Exception e);
}
