package com.solronix.finevu2.ai.interfaces;

import com.solronix.finevu2.ai.view.RangeSeekBarView;

/**
 * Hears a RangeSeekBarView's thumbs. index 0 is the range start and 1 the range end; value is the
 * thumb's place in percent of the timeline (0 to 100).
 */
public interface OnRangeSeekBarListener {

    /** A thumb was placed without a drag (when the bar is reset). */
    void onCreate(RangeSeekBarView rangeSeekBarView, int index, float value);

    /** A thumb moves during a drag. */
    void onSeek(RangeSeekBarView rangeSeekBarView, int index, float value);

    /** A drag on a thumb begins. */
    void onSeekStart(RangeSeekBarView rangeSeekBarView, int index, float value);

    /** A drag on a thumb ends. */
    void onSeekStop(RangeSeekBarView rangeSeekBarView, int index, float value);
}
