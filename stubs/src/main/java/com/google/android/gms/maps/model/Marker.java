// Stand-in for Google Maps: a marker on the map, as added with MarkerOptions.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions mOptions;
    private final Runnable mOnRemove;

    /** onRemove takes the marker off its map. */
    public Marker(MarkerOptions options, Runnable onRemove) {
        mOptions = options;
        mOnRemove = onRemove;
    }

    public LatLng getPosition() {
        return mOptions.mPosition;
    }

    public BitmapDescriptor getIcon() {
        return mOptions.mIcon;
    }

    public void remove() {
        mOnRemove.run();
    }
}
