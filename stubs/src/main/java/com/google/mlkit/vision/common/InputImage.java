// Stand-in for ML Kit: an image to scan, either a Bitmap or a camera frame in NV21 (of which only
// the luminance plane is read), with the clockwise rotation that makes it upright.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;

public class InputImage {
    public static final int IMAGE_FORMAT_NV21 = ImageFormat.NV21;

    private final Bitmap mBitmap;
    private final byte[] mNv21;
    private final int mWidth;
    private final int mHeight;
    private final int mRotationDegrees;

    private InputImage(Bitmap bitmap, byte[] nv21, int width, int height, int rotationDegrees) {
        if (rotationDegrees % 90 != 0) {
            throw new IllegalArgumentException("Invalid rotation: " + rotationDegrees);
        }
        mBitmap = bitmap;
        mNv21 = nv21;
        mWidth = width;
        mHeight = height;
        mRotationDegrees = ((rotationDegrees % 360) + 360) % 360;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap, null, bitmap.getWidth(), bitmap.getHeight(), rotationDegrees);
    }

    public static InputImage fromByteArray(byte[] bytes, int width, int height, int rotationDegrees, int format) {
        checkFormat(format);
        return new InputImage(null, bytes, width, height, rotationDegrees);
    }

    private static void checkFormat(int format) {
        if (format != IMAGE_FORMAT_NV21) {
            throw new IllegalArgumentException("Unsupported image format: " + format);
        }
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getRotationDegrees() {
        return mRotationDegrees;
    }

    /** The bitmap, or null for a camera frame. */
    public Bitmap getBitmapInternal() {
        return mBitmap;
    }

    /** The NV21 frame, or null for a bitmap. */
    public byte[] getByteArrayInternal() {
        return mNv21;
    }
}
