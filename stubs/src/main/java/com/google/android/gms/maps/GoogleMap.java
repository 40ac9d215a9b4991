// Stand-in for Google Maps: a map that draws nothing. It keeps what the app adds (markers, lines,
// camera position, my-location switch) for a screen or a test to read through the getters below,
// and puts one tappable label ("Marker 1", ...) per marker in the map view, so a tap reaches the
// marker click listener. Use it on the main thread, as the real one.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoogleMap {
    private final ViewGroup mView;
    private final UiSettings mUiSettings = new UiSettings();
    private final Map<Marker, View> mMarkers = new LinkedHashMap<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), CameraUpdate.MIN_ZOOM);
    private OnMarkerClickListener mOnMarkerClickListener;
    private boolean mMyLocationEnabled;

    GoogleMap(ViewGroup view) {
        mView = view;
    }

    public void moveCamera(CameraUpdate update) {
        mCameraPosition = update.apply(mCameraPosition, mView.getWidth(), mView.getHeight(),
                mView.getResources().getDisplayMetrics().density);
    }

    /** Moves at once; there is nothing to animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker[] holder = new Marker[1];
        final Marker marker = new Marker(options, new Runnable() {
            @Override
            public void run() {
                removeMarker(holder[0]);
            }
        });
        holder[0] = marker;

        TextView label = new TextView(mView.getContext());
        label.setText("Marker " + (mMarkers.size() + 1));
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickMarker(marker);
            }
        });
        mView.addView(label);
        mMarkers.put(marker, label);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        final Polyline[] holder = new Polyline[1];
        holder[0] = new Polyline(options, new Runnable() {
            @Override
            public void run() {
                mPolylines.remove(holder[0]);
            }
        });
        mPolylines.add(holder[0]);
        return holder[0];
    }

    public void clear() {
        for (Marker marker : new ArrayList<>(mMarkers.keySet())) {
            removeMarker(marker);
        }
        mPolylines.clear();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    /** There are no tiles to load, so the map counts as loaded right after this call. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    /** Throws SecurityException without a location permission, as the real map does. */
    public void setMyLocationEnabled(boolean enabled) {
        Context context = mView.getContext();
        if (enabled && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        mMyLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers.keySet());
    }

    /** The lines on the map, in the order they were added. */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(mPolylines);
    }

    /** A click the listener does not consume centres the camera on the marker. */
    private void clickMarker(Marker marker) {
        if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
            moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
    }

    private void removeMarker(Marker marker) {
        View label = mMarkers.remove(marker);
        if (label != null) {
            mView.removeView(label);
        }
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }
}
