// Stand-in for Google Maps: a line on the map, as added with PolylineOptions.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final PolylineOptions mOptions;
    private final Runnable mOnRemove;
    private List<PatternItem> mPattern;

    /** onRemove takes the line off its map. */
    public Polyline(PolylineOptions options, Runnable onRemove) {
        mOptions = options;
        mOnRemove = onRemove;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mOptions.mPoints);
    }

    public float getWidth() {
        return mOptions.mWidth;
    }

    public int getColor() {
        return mOptions.mColor;
    }

    /** Null for a solid line. */
    public List<PatternItem> getPattern() {
        return mPattern;
    }

    public void setPattern(List<PatternItem> pattern) {
        mPattern = pattern;
    }

    public void remove() {
        mOnRemove.run();
    }
}
