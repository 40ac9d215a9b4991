package com.solronix.finevu2.ai.tflite;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.solronix.finevu2.ai.interfaces.Classifier;
import com.solronix.finevu2.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Object detector over a TensorFlow Lite detection model kept in the app's assets (square input
 * of inputSize pixels, labels one per line in a text asset).
 *
 * This build carries no TensorFlow Lite runtime, so the model file is not loaded and no inference
 * runs: create() reads the labels, and recognizeImage finds no objects in any frame. Frames then
 * pass through the conversion with only the watermark drawn.
 */
public class TensorFlowObjectDetectionAPIModel implements Classifier {

    private static final String TAG = "TFObjectDetectionModel";

    private final List<String> mLabels = new ArrayList<>();
    private int mInputSize;

    private TensorFlowObjectDetectionAPIModel() {
    }

    /**
     * Throws IOException when the labels asset cannot be read.
     */
    public static Classifier create(
            final AssetManager assetManager,
            final String modelFilename,
            final String labelFilename,
            final int inputSize,
            final boolean isQuantized) throws IOException {
        final TensorFlowObjectDetectionAPIModel d = new TensorFlowObjectDetectionAPIModel();

        InputStream labelsInput = assetManager.open(labelFilename);
        BufferedReader br = new BufferedReader(new InputStreamReader(labelsInput, "UTF-8"));
        try {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty()) {
                    d.mLabels.add(line);
                }
            }
        } finally {
            br.close();
        }

        d.mInputSize = inputSize;

        Logger.d(TAG, "create : labels=" + d.mLabels + ", model=" + modelFilename + " (not loaded, no runtime), inputSize=" + inputSize + ", quantized=" + isQuantized);
        return d;
    }

    /**
     * Expects a square bitmap of the input size. With no runtime to run the model, the list is
     * always empty.
     */
    @Override
    public List<Recognition> recognizeImage(final Bitmap bitmap) {
        if (bitmap.getWidth() != mInputSize || bitmap.getHeight() != mInputSize) {
            Logger.d(TAG, "recognizeImage : input " + bitmap.getWidth() + "x" + bitmap.getHeight() + " is not " + mInputSize + "x" + mInputSize);
        }
        return new ArrayList<>();
    }
}
