// Stand-in for ML Kit barcode scanning: one decoded code, with its text, kind of content and
// bounding box in the upright image.
package com.google.mlkit.vision.barcode;

import android.graphics.Rect;

import java.util.Locale;

public class Barcode {
    public static final int FORMAT_ALL_FORMATS = 0;
    public static final int FORMAT_QR_CODE = 256;

    public static final int TYPE_TEXT = 7;
    public static final int TYPE_URL = 8;
    public static final int TYPE_WIFI = 9;

    private final String mRawValue;
    private final Rect mBoundingBox;

    Barcode(String rawValue, Rect boundingBox) {
        mRawValue = rawValue;
        mBoundingBox = boundingBox;
    }

    public String getRawValue() {
        return mRawValue;
    }

    public Rect getBoundingBox() {
        return mBoundingBox;
    }

    /** Web links and Wi-Fi settings are told apart from plain text by their prefix. */
    public int getValueType() {
        String lower = mRawValue.toLowerCase(Locale.ROOT);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return TYPE_URL;
        }
        if (mRawValue.startsWith("WIFI:")) {
            return TYPE_WIFI;
        }
        return TYPE_TEXT;
    }
}
