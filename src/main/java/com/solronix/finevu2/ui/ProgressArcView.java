/*
 * Both arcs share one paint and one rectangle, and both are reset on every onDraw. The progress
 * arc is the sweep scaled by progress, so with a 270 degree sweep a progress of 50 fills 135
 * degrees.
 */
package com.solronix.finevu2.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * The driving score arc: a background arc of the sweep angle from the start angle, and over it
 * the part of the arc that the progress (0..100) covers, shaded from the start to the end colour.
 */
public class ProgressArcView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private float mStartAngle = -90f;
    private float mSweepAngle = 360f;
    private int mProgress;
    private int mBgColor = Color.LTGRAY;
    private int mStartColor = Color.GREEN;
    private int mEndColor = Color.GREEN;

    public ProgressArcView(Context context) {
        super(context);
    }

    public ProgressArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int bgColor, int startColor, int endColor) {
        mBgColor = bgColor;
        mStartColor = startColor;
        mEndColor = endColor;
        postInvalidate();
    }

    public void setProgress(int progress) {
        // Clamped to 0..100, so 130 draws the full sweep and -5 draws none.
        mProgress = Math.max(0, Math.min(100, progress));
        postInvalidate();
    }

    public void setStartAngle(float startAngle) {
        mStartAngle = startAngle;
        invalidate();
    }

    public void setSweepAngle(float sweepAngle) {
        mSweepAngle = sweepAngle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a twelfth of the shorter side, but at least 4 px: a 240x180 view gets 15
        // px, and a 36 px view gets 4.
        float stroke = Math.max(4f, Math.min(getWidth(), getHeight()) / 12f);
        // The stroke is centred on the rectangle's edge, so insetting by the whole stroke keeps it
        // inside the view with half a stroke to spare.
        mRect.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // The shader from the last draw is cleared so the background arc uses the plain colour.
        mPaint.setShader(null);
        mPaint.setColor(mBgColor);
        canvas.drawArc(mRect, mStartAngle, mSweepAngle, false, mPaint);
        // The gradient runs left to right across the view width, so the colour follows the x
        // position, not the length along the arc.
        mPaint.setShader(new LinearGradient(0, 0, getWidth(), 0, mStartColor, mEndColor, Shader.TileMode.CLAMP));
        canvas.drawArc(mRect, mStartAngle, mSweepAngle * mProgress / 100f, false, mPaint);
    }
}
