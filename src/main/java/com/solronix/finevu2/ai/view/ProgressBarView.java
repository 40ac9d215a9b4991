/*
 * Turns the range seek bar's handles and the player's position into a two-layer bar. All four
 * OnRangeSeekBarListener callbacks go through setRange, which stores the start or end percent;
 * updateProgress stores the play percent. Each change asks for a redraw, and onDraw maps the
 * stored percents onto the view's current width.
 */
package com.solronix.finevu2.ai.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.solronix.finevu2.ai.interfaces.OnProgressVideoListener;
import com.solronix.finevu2.ai.interfaces.OnRangeSeekBarListener;

/**
 * Thin bar under the trimmer's timeline. It shows the selected range, taken from the range seek
 * bar's handles, and over it the part already played, from the range start to the play position.
 * All values are percent of the video.
 */
public class ProgressBarView extends View implements OnRangeSeekBarListener, OnProgressVideoListener {

    /**
     * Until a handle reports, the range is the whole video.
     */
    private float mStart = 0;
    private float mEnd = 100;
    private float mProgress = 0;

    private final Paint mBackgroundColor = new Paint();
    private final Paint mProgressColor = new Paint();

    public ProgressBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mBackgroundColor.setAntiAlias(true);
        mBackgroundColor.setColor(Color.argb(0x60, 0xFF, 0xFF, 0xFF));
        mProgressColor.setAntiAlias(true);
        mProgressColor.setColor(Color.rgb(0x2C, 0xA8, 0xE0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();

        // Percent to pixels: a 400 px bar with a range of 25 to 75 shades from 100 to 300.
        float left = width * mStart / 100f;
        float right = width * mEnd / 100f;
        canvas.drawRect(left, 0, right, height, mBackgroundColor);

        // Progress past the range end is held at the end, so with end 75 and progress 90 the
        // played part stops at 300 px. It is drawn only once it passes the range start.
        float played = width * Math.min(mProgress, mEnd) / 100f;
        if (played > left) {
            canvas.drawRect(left, 0, played, height, mProgressColor);
        }
    }

    private void setRange(int index, float value) {
        // Any index other than Thumb.LEFT is taken as the end handle.
        if (index == Thumb.LEFT) {
            mStart = value;
        } else {
            mEnd = value;
        }
        invalidate();
    }

    @Override
    public void onCreate(RangeSeekBarView rangeSeekBarView, int index, float value) {
        setRange(index, value);
    }

    @Override
    public void onSeek(RangeSeekBarView rangeSeekBarView, int index, float value) {
        setRange(index, value);
    }

    @Override
    public void onSeekStart(RangeSeekBarView rangeSeekBarView, int index, float value) {
        setRange(index, value);
    }

    @Override
    public void onSeekStop(RangeSeekBarView rangeSeekBarView, int index, float value) {
        setRange(index, value);
    }

    @Override
    public void updateProgress(int time, int max, float scale) {
        // Only scale is kept, because it is already in percent; time and max are not used.
        mProgress = scale;
        invalidate();
    }
}
