// Stand-in for Google Maps: a camera move. Fitting bounds works out the zoom level from the map
// view's size in dp (256 dp world at zoom 0, Web Mercator), as the renderer would.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Zoom is held to the fixed range 2 to 21 here, whereas the real map clamps to its own minimum and
 * maximum zoom levels, which can depend on map type and place.
 */
public final class CameraUpdate {
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private final LatLng mTarget;
    private final float mZoom;
    private final LatLngBounds mBounds;
    private final int mPadding;

    /** A null target or NaN zoom keeps the current one. */
    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mPadding = padding;
    }

    CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
        if (mBounds == null) {
            float zoom = Float.isNaN(mZoom) ? current.zoom : Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, mZoom));
            return new CameraPosition(mTarget != null ? mTarget : current.target, zoom);
        }
        if (widthPx == 0 || heightPx == 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0."
                    + " Most likely, layout has not yet occured for the map view.");
        }
        double widthDp = Math.max(1, widthPx - 2 * mPadding) / density;
        double heightDp = Math.max(1, heightPx - 2 * mPadding) / density;
        double lngFraction = (mBounds.northeast.longitude - mBounds.southwest.longitude) / 360.0;
        double latFraction = (mercatorY(mBounds.northeast.latitude) - mercatorY(mBounds.southwest.latitude)) / (2 * Math.PI);
        double zoom = Math.min(log2(widthDp / 256.0 / lngFraction), log2(heightDp / 256.0 / latFraction));
        return new CameraPosition(mBounds.getCenter(), (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }
}
