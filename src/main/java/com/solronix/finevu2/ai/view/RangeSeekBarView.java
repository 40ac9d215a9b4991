/*
 * Keeps each handle as both a percent (val) and a pixel offset (pos) into the inset timeline, and
 * every change updates both. A touch picks the nearest handle and listeners hear onSeekStart; each
 * move shifts it by the finger's travel within its limits, recomputes the percent and reports
 * onSeek; lifting or cancelling reports onSeekStop. setThumbValue reports onCreate instead. When
 * the size changes, the usable width is recomputed and positions are rebuilt from the stored
 * percents.
 */
package com.solronix.finevu2.ai.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solronix.finevu2.ai.interfaces.OnRangeSeekBarListener;
import com.solronix.finevu2.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Two draggable handles over the trimmer's timeline marking the start and end of the range to
 * keep. Values are percent of the timeline. The timeline sits inset by one handle width on each
 * side, so the start handle lies left of the range start and the end handle right of the range
 * end. Outside the range the timeline is shaded.
 */
public class RangeSeekBarView extends View {

    private static final String TAG = "RangeSeekBarView";

    /**
     * Indexed by Thumb.LEFT and Thumb.RIGHT.
     */
    private List<Thumb> mThumbs;
    private List<OnRangeSeekBarListener> mListeners;
    /**
     * Pixel span of 0 to 100 percent: view width less two handle widths, so a 500 px view with 50
     * px handles gives 400.
     */
    private float mMaxWidth;
    private float mThumbWidth;
    private int mViewWidth;
    /**
     * -1 means no handle is being dragged.
     */
    private int mCurrentThumb = -1;
    /**
     * Moves are applied relative to this, not as absolute positions.
     */
    private float mLastTouchX;

    private final Paint mShadow = new Paint();
    private final Paint mLine = new Paint();

    public RangeSeekBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mThumbs = Thumb.initThumbs(getResources());
        // The first handle's bitmap width is used as the width of both handles.
        mThumbWidth = mThumbs.get(0).getWidthBitmap();

        setFocusable(true);
        setFocusableInTouchMode(true);

        mShadow.setAntiAlias(true);
        mShadow.setColor(Color.argb(0xB1, 0, 0, 0));

        mLine.setAntiAlias(true);
        mLine.setColor(Color.WHITE);
        // Twice the screen density, but never under 1 px.
        mLine.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density * 2));
    }

    public void addOnRangeSeekBarListener(OnRangeSeekBarListener listener) {
        // Made on the first listener; each notify method returns early while it is null.
        if (mListeners == null) {
            mListeners = new ArrayList<>();
        }
        mListeners.add(listener);
    }

    public List<Thumb> getThumbs() {
        return mThumbs;
    }

    /**
     * Places a handle at value percent without a drag; listeners hear it as onCreate.
     */
    public void setThumbValue(int index, float value) {
        Thumb thumb = mThumbs.get(index);
        thumb.setVal(value);
        // Before the first layout mMaxWidth is 0, so pos is 0; onSizeChanged rebuilds it from val.
        thumb.setPos(valueToPixel(value));
        notifyCreate(index, value);
        invalidate();
    }

    /**
     * Lays the handles out again for the current width and redraws.
     */
    public void refresh() {
        for (Thumb thumb : mThumbs) {
            thumb.setPos(valueToPixel(thumb.getVal()));
        }
        invalidate();
    }

    /**
     * Back to the whole timeline: start at 0, end at 100.
     */
    public void reset() {
        // Ends any drag, so moves still arriving from it are ignored.
        mCurrentThumb = -1;
        setThumbValue(Thumb.LEFT, 0);
        setThumbValue(Thumb.RIGHT, 100);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewWidth = w;
        // Held at 0 when the view is narrower than two handles.
        mMaxWidth = Math.max(0, mViewWidth - 2 * mThumbWidth);
        refresh();
    }

    private float valueToPixel(float value) {
        // 50 percent on a 400 px span gives 200.
        return value * mMaxWidth / 100f;
    }

    private float pixelToValue(float pos) {
        // Avoids dividing by zero before the view has a width.
        if (mMaxWidth <= 0) {
            return 0;
        }
        return pos * 100f / mMaxWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        Thumb start = mThumbs.get(Thumb.LEFT);
        Thumb end = mThumbs.get(Thumb.RIGHT);

        // pos is an offset into the timeline, which starts one handle width in. With 50 px
        // handles, a start pos of 0 gives x 50 and an end pos of 400 gives x 450.
        float rangeStart = start.getPos() + mThumbWidth;
        float rangeEnd = end.getPos() + mThumbWidth;

        // Shade the timeline outside the range.
        if (rangeStart > mThumbWidth) {
            // Shaded only when the range no longer reaches the timeline's edge.
            canvas.drawRect(new RectF(mThumbWidth, 0, rangeStart, height), mShadow);
        }
        if (rangeEnd < mViewWidth - mThumbWidth) {
            canvas.drawRect(new RectF(rangeEnd, 0, mViewWidth - mThumbWidth, height), mShadow);
        }

        // Frame the range top and bottom.
        float half = mLine.getStrokeWidth() / 2;
        // Inset by half the stroke so the lines stay inside the view.
        canvas.drawLine(rangeStart, half, rangeEnd, half, mLine);
        canvas.drawLine(rangeStart, height - half, rangeEnd, height - half, mLine);

        // The start handle fills the slot just left of the range; the end handle fills the slot
        // just right of it.
        canvas.drawBitmap(start.getBitmap(), null, new RectF(start.getPos(), 0, rangeStart, height), null);
        canvas.drawBitmap(end.getBitmap(), null, new RectF(rangeEnd, 0, rangeEnd + mThumbWidth, height), null);
    }

    /**
     * A touch on (or within half a handle of) a handle drags it. The start handle can't pass the
     * end handle, nor the end handle the start.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final float x = ev.getX();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // A touch near no handle returns false, so the view does not take the gesture.
                mCurrentThumb = getClosestThumb(x);
                if (mCurrentThumb == -1) {
                    return false;
                }
                mLastTouchX = x;
                Thumb thumb = mThumbs.get(mCurrentThumb);
                notifySeekStart(mCurrentThumb, thumb.getVal());
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mCurrentThumb == -1) {
                    return false;
                }
                Thumb thumb = mThumbs.get(mCurrentThumb);
                // The handle moves by the finger's travel, so grabbing it off-centre does not make
                // it jump.
                float pos = thumb.getPos() + (x - mLastTouchX);
                mLastTouchX = x;

                // The start stays between 0 and the end's pos, and the end between the start's pos
                // and mMaxWidth. The two may meet, giving an empty range.
                float min = (mCurrentThumb == Thumb.LEFT) ? 0 : mThumbs.get(Thumb.LEFT).getPos();
                float max = (mCurrentThumb == Thumb.LEFT) ? mThumbs.get(Thumb.RIGHT).getPos() : mMaxWidth;
                pos = Math.max(min, Math.min(max, pos));

                thumb.setPos(pos);
                // The percent comes from the clamped position, so listeners never see a value
                // outside the limits.
                thumb.setVal(pixelToValue(pos));
                notifySeek(mCurrentThumb, thumb.getVal());
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (mCurrentThumb == -1) {
                    return false;
                }
                Thumb thumb = mThumbs.get(mCurrentThumb);
                notifySeekStop(mCurrentThumb, thumb.getVal());
                // Cleared so that moves with no new down are ignored.
                mCurrentThumb = -1;
                return true;
            }
        }
        return false;
    }

    private int getClosestThumb(float x) {
        int closest = -1;
        float best = Float.MAX_VALUE;
        for (Thumb thumb : mThumbs) {
            // Start handle spans [pos, pos + w]; end handle [pos + w, pos + 2w].
            float left = thumb.getPos() + (thumb.getIndex() == Thumb.LEFT ? 0 : mThumbWidth);
            float center = left + mThumbWidth / 2;
            float distance = Math.abs(x - center);
            // A handle counts if the touch lies within one handle width of its centre, and the
            // nearer one wins. With 50 px handles, start pos 0 and end pos 400, the centres are 25
            // and 475, so a touch at 60 picks the start.
            if (distance <= mThumbWidth && distance < best) {
                best = distance;
                closest = thumb.getIndex();
            }
        }
        return closest;
    }

    /**
     * Listeners are called in the order they were added.
     */
    private void notifyCreate(int index, float value) {
        if (mListeners == null) {
            return;
        }
        for (OnRangeSeekBarListener listener : mListeners) {
            listener.onCreate(this, index, value);
        }
    }

    private void notifySeek(int index, float value) {
        if (mListeners == null) {
            return;
        }
        for (OnRangeSeekBarListener listener : mListeners) {
            listener.onSeek(this, index, value);
        }
    }

    private void notifySeekStart(int index, float value) {
        Logger.d(TAG, "onSeekStart index=" + index + ", value=" + value);
        if (mListeners == null) {
            return;
        }
        for (OnRangeSeekBarListener listener : mListeners) {
            listener.onSeekStart(this, index, value);
        }
    }

    private void notifySeekStop(int index, float value) {
        Logger.d(TAG, "onSeekStop index=" + index + ", value=" + value);
        if (mListeners == null) {
            return;
        }
        for (OnRangeSeekBarListener listener : mListeners) {
            listener.onSeekStop(this, index, value);
        }
    }
}
