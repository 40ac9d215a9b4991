package com.solronix.finevu2.ai.utils;

import java.util.Formatter;
import java.util.Locale;

/**
 * Helpers for the video trimmer.
 */
public class TrimVideoUtils {

    /**
     * Formats a time in milliseconds as "mm:ss", or "h:mm:ss" from one hour on. 75,000 gives
     * "01:15" and 3,725,000 gives "1:02:05".
     */
    public static String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        Formatter formatter = new Formatter(new StringBuilder(), Locale.getDefault());
        if (hours > 0) {
            return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return formatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }
}
