package com.solronix.finevu2.ai.interfaces;

/**
 * Hears the play position of the trimmer's video. time and max are in milliseconds; scale is the
 * position in percent of max. The trimmer computes the percent as a long, which widens to float.
 */
public interface OnProgressVideoListener {

    void updateProgress(int time, int max, float scale);
}
