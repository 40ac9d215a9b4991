package com.solronix.finevu2.ai.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * One handle of a RangeSeekBarView: index 0 marks the range start and index 1 the range end.
 * value is its place in percent of the timeline; pos is the same place in pixels of the bar's
 * travel. The handle art is drawn here rather than taken from resources.
 */
public class Thumb {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    /** Handle size in dp. */
    private static final int WIDTH_DP = 14;
    private static final int HEIGHT_DP = 56;

    private int mIndex;
    private float mVal;
    private float mPos;
    private Bitmap mBitmap;
    private int mWidthBitmap;

    private Thumb() {
        mVal = 0;
        mPos = 0;
    }

    int getIndex() {
        return mIndex;
    }

    float getVal() {
        return mVal;
    }

    void setVal(float val) {
        mVal = val;
    }

    float getPos() {
        return mPos;
    }

    void setPos(float pos) {
        mPos = pos;
    }

    Bitmap getBitmap() {
        return mBitmap;
    }

    public int getWidthBitmap() {
        return mWidthBitmap;
    }

    /**
     * The start and end handles, at 0 and 100 percent.
     */
    static List<Thumb> initThumbs(Resources resources) {
        List<Thumb> thumbs = new ArrayList<>();
        float density = resources.getDisplayMetrics().density;
        for (int i = 0; i < 2; i++) {
            Thumb th = new Thumb();
            th.mIndex = i;
            th.mVal = (i == LEFT) ? 0 : 100;
            th.mWidthBitmap = Math.max(1, Math.round(WIDTH_DP * density));
            th.mBitmap = drawHandle(th.mWidthBitmap, Math.max(1, Math.round(HEIGHT_DP * density)));
            thumbs.add(th);
        }
        return thumbs;
    }

    /**
     * A rounded white bar with a dark grip line down its middle.
     */
    private static Bitmap drawHandle(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(Color.WHITE);
        float radius = width / 3f;
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);

        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(Math.max(1f, width / 7f));
        canvas.drawLine(width / 2f, height / 3f, width / 2f, height * 2f / 3f, paint);
        return bitmap;
    }
}
