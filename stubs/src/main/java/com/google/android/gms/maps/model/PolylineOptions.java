// Stand-in for Google Maps: what a line to add looks like (points, width, colour, joints).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The joint type is stored only; unlike the real Polyline, this stub's Polyline cannot return it.
 */
public final class PolylineOptions {
    final List<LatLng> mPoints = new ArrayList<>();
    float mWidth = 10f;
    int mColor = 0xff000000;
    int mJointType = JointType.DEFAULT;

    public PolylineOptions add(LatLng... points) {
        mPoints.addAll(Arrays.asList(points));
        return this;
    }

    public PolylineOptions width(float width) {
        mWidth = width;
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    public PolylineOptions jointType(int jointType) {
        mJointType = jointType;
        return this;
    }
}
