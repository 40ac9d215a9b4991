// Stand-in for Google Maps: one element of a line's stroke pattern.
package com.google.android.gms.maps.model;

public class PatternItem {
    private final String mType;
    private final float mLength;

    PatternItem(String type, float length) {
        mType = type;
        mLength = length;
    }

    @Override
    public String toString() {
        return "[PatternItem: type=" + mType + " length=" + mLength + "]";
    }
}
