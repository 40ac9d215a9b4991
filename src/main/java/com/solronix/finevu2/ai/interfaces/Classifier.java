package com.solronix.finevu2.ai.interfaces;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.List;

/**
 * An object detector: finds objects in a bitmap and gives each one a box and a confidence.
 */
public interface Classifier {

    List<Recognition> recognizeImage(Bitmap bitmap);

    /**
     * One detected object. The location is in the coordinates of the bitmap that was searched
     * until the caller maps it elsewhere and stores it back with setLocation.
     */
    class Recognition {

        private final String mTitle;
        private final Float mConfidence;
        private RectF mLocation;

        public Recognition(String title, Float confidence, RectF location) {
            mTitle = title;
            mConfidence = confidence;
            mLocation = location;
        }

        public Float getConfidence() {
            return mConfidence;
        }

        public RectF getLocation() {
            return mLocation;
        }

        public void setLocation(RectF location) {
            mLocation = location;
        }
    }
}
