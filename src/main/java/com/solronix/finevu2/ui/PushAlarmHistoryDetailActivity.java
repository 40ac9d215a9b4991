/*
 * Shows where one push-alarm event happened, on a Google map with a car marker, along with its
 * address and its event type as the title. The position comes from the launching intent's
 * "lat"/"lon" extras. Map setup is asynchronous: onCreate asks the fragment for the map,
 * onMapReady sets a wide starting view and the address text, and the marker is drawn and zoomed to
 * only once the map has finished loading.
 */
package com.solronix.finevu2.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solronix.finevu2.R;
import com.solronix.finevu2.util.Util;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

public class PushAlarmHistoryDetailActivity extends BaseActivity implements OnMapReadyCallback {
    private static final String TAG = "PushAlarmHistoryDetailActivity";

    private Context mContext;
    private double mdLat, mdLon;
    private GoogleMap googleMap;
    private TextView mtvAddress;
    LatLngBounds.Builder mBounds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        Intent intent = getIntent();
        // When the extras are missing, these default coordinates are used.
        mdLat = intent.getDoubleExtra("lat", 37.566513); //서울시청
        mdLon = intent.getDoubleExtra("lon", 126.978389);
        String eventType = intent.getStringExtra("eventType");
        setContentView(R.layout.activity_push_alarm_history_detail);

        topBarRBtn.setVisibility(View.INVISIBLE);
        titleImg.setVisibility(View.GONE);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(eventType);


        topBarLBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });


        // Google Map
        mtvAddress = (TextView) findViewById(R.id.tvAddr);

        // Map work has to wait for the onMapReady callback, because getMapAsync returns at once.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.googleMap);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        //대한민국의 중심에서 줌도 적용해서 카메라를 맞추기
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(36.0208443, 127.819586), 7.0f));

        // The marker and zoom wait for map load, so the wide view set just above shows first.
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                drawMarker(new LatLng(mdLat, mdLon));
            }
        });

        String strAddr =  Util.getLocationAddress(getApplicationContext(), mdLat, mdLon);
        mtvAddress.setText(strAddr);
    }

    // 마커를 그리고 해당 위치로 카메라 이동 후 줌
    private void drawMarker(LatLng position) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions
                .position(position)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.main_map_poi_car))
                .anchor(.5f, .95f)
                .zIndex(1f);

        CameraUpdate zoom = CameraUpdateFactory.zoomTo(15.0f);
        googleMap.addMarker(markerOptions);
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(position));
        googleMap.animateCamera(zoom);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
