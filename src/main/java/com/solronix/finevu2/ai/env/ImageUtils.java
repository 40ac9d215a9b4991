package com.solronix.finevu2.ai.env;

import android.graphics.Matrix;

/**
 * Bitmap geometry for the detector.
 */
public class ImageUtils {

    /**
     * Matrix taking a src-sized frame onto a dst-sized one, turned by applyRotation degrees (a
     * multiple of 90) about the frame's centre. Without maintainAspectRatio each axis is
     * stretched on its own (1280x720 onto 400x400 scales x by 0.3125 and y by 0.556); with it
     * both use the larger of the two scales, so the frame fills dst and what overflows it is cut
     * off.
     */
    public static Matrix getTransformationMatrix(
            final int srcWidth,
            final int srcHeight,
            final int dstWidth,
            final int dstHeight,
            final int applyRotation,
            final boolean maintainAspectRatio) {
        final Matrix matrix = new Matrix();

        if (applyRotation != 0) {
            // Centre of the source at the origin, so the turn keeps it in place.
            matrix.postTranslate(-srcWidth / 2.0f, -srcHeight / 2.0f);
            matrix.postRotate(applyRotation);
        }

        // A quarter or three-quarter turn swaps the source's width and height.
        final boolean transpose = (Math.abs(applyRotation) + 90) % 180 == 0;
        final int inWidth = transpose ? srcHeight : srcWidth;
        final int inHeight = transpose ? srcWidth : srcHeight;

        if (inWidth != dstWidth || inHeight != dstHeight) {
            final float scaleFactorX = dstWidth / (float) inWidth;
            final float scaleFactorY = dstHeight / (float) inHeight;

            if (maintainAspectRatio) {
                final float scaleFactor = Math.max(scaleFactorX, scaleFactorY);
                matrix.postScale(scaleFactor, scaleFactor);
            } else {
                matrix.postScale(scaleFactorX, scaleFactorY);
            }
        }

        if (applyRotation != 0) {
            // Back from the centre to the destination's corner.
            matrix.postTranslate(dstWidth / 2.0f, dstHeight / 2.0f);
        }

        return matrix;
    }
}
