package com.solronix.finevu2.ml;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * View laid over the camera preview that draws what the detector found in the last frame. The
 * graphics are given in the coordinates of the (upright) camera image and are scaled to the view.
 */
public class GraphicOverlay extends View {

    private static final String TAG = "GraphicOverlay";

    private final Object mLock = new Object();
    private final List<Graphic> mGraphics = new ArrayList<>();

    private int mImageWidth;
    private int mImageHeight;

    /**
     * One item drawn on the overlay. Subclasses draw in view coordinates, using translateRect to
     * map a box from image coordinates.
     */
    public abstract static class Graphic {
        private final GraphicOverlay mOverlay;

        public Graphic(GraphicOverlay overlay) {
            mOverlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /** Maps a box in image coordinates to view coordinates. */
        public RectF translateRect(RectF rect) {
            float scaleX = mOverlay.getScaleFactorX();
            float scaleY = mOverlay.getScaleFactorY();
            return new RectF(rect.left * scaleX, rect.top * scaleY, rect.right * scaleX, rect.bottom * scaleY);
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Size of the upright camera image the graphics' coordinates refer to. */
    public void setImageSourceInfo(int imageWidth, int imageHeight) {
        synchronized (mLock) {
            mImageWidth = imageWidth;
            mImageHeight = imageHeight;
        }
        postInvalidate();
    }

    public void clear() {
        synchronized (mLock) {
            mGraphics.clear();
        }
        postInvalidate();
    }

    public void add(Graphic graphic) {
        synchronized (mLock) {
            mGraphics.add(graphic);
        }
        postInvalidate();
    }

    private float getScaleFactorX() {
        return mImageWidth > 0 ? (float) getWidth() / mImageWidth : 1.0f;
    }

    private float getScaleFactorY() {
        return mImageHeight > 0 ? (float) getHeight() / mImageHeight : 1.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (mLock) {
            for (Graphic graphic : mGraphics) {
                graphic.draw(canvas);
            }
        }
    }
}
