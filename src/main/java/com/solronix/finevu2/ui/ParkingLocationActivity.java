/*
 * Shows where the car was last parked on a Google map, with a marker built from the stored parking
 * photos, an address and distance line, the parking duration and a recording label. onCreate reads
 * the stored parking data from PrefManager, starts the asynchronous map load and registers two
 * local broadcast receivers. onMapReady draws the marker and starts device location updates, whose
 * callback (drawMapExtras) centres the camera and draws a dotted line from the device to the car.
 * For LTE models without a stored location, getCurPos asks the server for the vehicle position on
 * a background thread and reschedules itself every 60 seconds through mhLocationUpdate until
 * onDestroy nulls that handler. The address lookup also runs on its own thread and posts
 * drawAddress back to the UI thread, so lastParkLat, lastParkLon, lastParkPosition, lastParkName
 * and mCurrentLocation are shared between these threads and callbacks.
 */
package com.solronix.finevu2.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solronix.finevu2.FinevuApp;
import com.solronix.finevu2.R;
import com.solronix.finevu2.fineServer.RequestData;
import com.solronix.finevu2.network.HttpManager;
import com.solronix.finevu2.util.FileManager;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.PrefManager;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that the getMapAsync call in onCreate delivers the map to
 * onMapReady; the top-bar views used in onCreate are inherited from BaseActivity.
 */
public class ParkingLocationActivity extends BaseActivity  implements OnMapReadyCallback {
    private static final String TAG = ParkingLocationActivity.class.getSimpleName();

    private Context mContext;

    /**
     * Latest device fix from the fused location callback; null until the first result, and while
     * it is null zoomToggle does nothing and drawAddress leaves out the distance.
     */
    private Location mCurrentLocation;
    /**
     * Rebuilt on every zoom-out so the bounds hold only the car position and the current device
     * position.
     */
    LatLngBounds.Builder mBounds;

    /**
     * True while the camera shows both points; it switches the zoom button between the plus and
     * minus drawables, and it is reset to false whenever the camera is centred on the car again.
     */
    private boolean mbZoomOut = false;
    private Button mbtnZoom;

    /**
     * The single dotted line between device and car; each redraw removes the old line first, so at
     * most one is on the map.
     */
    private Polyline mPloyline;

    private TextView parkingLocTV;
    private TextView parkingTimeTV;
    private TextView parkingalarmTV;
    private GoogleMap googleMap;
    /**
     * Coordinates are kept as strings, as read from preferences; "0.000000" in either one means no
     * stored location. getCurPos overwrites both with the server position.
     */
    private String lastParkLat;
    private String lastParkLon;
    private String lastParkTime;
    /**
     * Address text written by the getAddressKakao thread and read by drawAddress on the UI thread;
     * it is set to empty when the lookup fails.
     */
    private String lastParkName = "";
    /**
     * Map position of the car, built from lastParkLat/lastParkLon in getlastParkingData, getCurPos
     * and drawMapExtras.
     */
    private LatLng lastParkPosition;
    /**
     * Recording flag from preferences; "0" selects one label in getParkingCam and any other value
     * selects the other.
     */
    private String parkCam;
    private String nowTime;
    /**
     * Result of getlastParkingData; it decides whether a car marker, duration and recording text
     * are drawn at all.
     */
    private boolean mbHasLocation = false;
    /**
     * Set once getCurPos has received coordinates from the server; it makes drawMapExtras draw the
     * device-to-car line for LTE models even when no location is stored.
     */
    private boolean mbTracking = false;

    private PrefManager prefManager;

    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    private LocationRequest mLocationRequest;
    /**
     * Created on the UI thread in onCreate. It is set to null in onDestroy, and getCurPos and its
     * callbacks test it for null to stop the one-minute polling chain.
     */
    private Handler mhLocationUpdate;
    private Runnable mLocationUpdateRunnable;
    /**
     * 60000 ms, which is one minute between server position requests.
     */
    private static final int DELAY_LOCATOIN_UPDATE = 60000;

    /**
     * Starts as FileManager.PARKING_IMG_PATH. Below Android Q, getParkingImg replaces it with the
     * actual image path, and openParkingImg hands it to an external viewer for non-LTE models.
     */
    private String mParkingImgPath;
    /**
     * Rear image file name (front name with "_F" replaced by "_R"), set only on Android Q and
     * later.
     */
    private String mParkingImgPathR;

    /**
     * Reads the stored data before the map exists, so the text fields are filled at once and the
     * map is drawn later in onMapReady.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_parkinglocation);

        prefManager = new PrefManager(getApplicationContext());

        // The runnable only calls getCurPos, which starts its own thread, so the main-thread
        // handler is used just for timing the next poll.
        mhLocationUpdate = new Handler();
        mLocationUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                getCurPos();
            }
        };

        // Default path used until getParkingImg resolves a real file below Android Q.
        mParkingImgPath = FileManager.PARKING_IMG_PATH;

        topBarRBtn.setVisibility(View.INVISIBLE);
        titleImg.setVisibility(View.GONE);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(getString(R.string.push_menu_row1));
        topBarLBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Launches that carry no "parent" extra hide the back button in the top bar.
        if(getIntent().getStringExtra("parent") == null) {
            topBarLBtn.setVisibility(View.INVISIBLE);
        }

        mbtnZoom = (Button) findViewById(R.id.btnZoom);
        mbtnZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomToggle();
            }
        });

        parkingLocTV = (TextView) findViewById(R.id.parking_loc_text);
        parkingalarmTV = (TextView) findViewById(R.id.parking_alarm_text);
        parkingTimeTV = (TextView) findViewById(R.id.parking_time_text);

        // last parking location
        mbHasLocation = getlastParkingData();

        // getMapAsync delivers onMapReady later on the main thread, after onCreate returns, so
        // mbHasLocation and lastParkPosition are already set when the marker is drawn.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.googleMap);
        mapFragment.getMapAsync(this);

        // The client, request and callback must all exist before onMapReady or
        // reloadParkingLocation call getCurrentLocation.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        createLocationRequest();
        createLocationCallback();

        // Duration and recording text are filled only when a stored location exists; otherwise the
        // layout's own text stays.
        if(mbHasLocation) {
            // now time
            getCurrentTime();
            getParkingCam();
        }

        // A bt_read broadcast with cmd 1 reloads the parking data, and a server_connected
        // broadcast starts a server poll; both receivers are unregistered in onDestroy.
        IntentFilter intf = new IntentFilter();
        intf.addAction("com.solronix.finevu2.bt_read");
        LocalBroadcastManager.getInstance(ParkingLocationActivity.this).registerReceiver(btReadReceiver, intf);

        IntentFilter intfServer = new IntentFilter();
        intfServer.addAction("com.solronix.finevu2.server_connected");
        LocalBroadcastManager.getInstance(ParkingLocationActivity.this).registerReceiver(lteReceiver, intfServer);
    }

    /**
     * Switches the camera between a close view of the car at zoom 16 and a view that fits both car
     * and device with 100 px padding, capped at zoom 16. Example: car and device 20 m apart would
     * fit at a zoom above 16, so the second moveCamera sets it back to 16.
     */
    private void zoomToggle() {
        if (mCurrentLocation == null) return;

        if (mbZoomOut) {
            Logger.d(TAG, "#[zoomToggle] Zoom In");
            mbtnZoom.setBackgroundResource(R.drawable.btn_map_plus);
            mbZoomOut = false;
            try{
                // Zooming in is animated around the car, not around the device.
                CameraUpdate updateZoomOut = CameraUpdateFactory.newLatLngZoom(lastParkPosition,16);
                googleMap.animateCamera(updateZoomOut);
            }catch (Exception e){
                e.printStackTrace();
            }

        } else {
            Logger.d(TAG, "#[zoomToggle] Zoom Out");
            Logger.d(TAG, "#[zoomToggle] Car location : " + lastParkPosition.longitude + ", " + lastParkPosition.latitude);
            Logger.d(TAG, "#[zoomToggle] Current location : " + mCurrentLocation.getLongitude() + ", " + mCurrentLocation.getLatitude());
            mbtnZoom.setBackgroundResource(R.drawable.btn_map_minus);
            mbZoomOut = true;
            // A fresh builder is needed each time, otherwise earlier device positions would widen
            // the bounds.
            mBounds = new LatLngBounds.Builder();
            mBounds.include(lastParkPosition);
            mBounds.include(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()));

            try{
                // newLatLngBounds throws when the map view has not been laid out yet; the catch
                // then falls back to zoom 16 around the current centre.
                CameraUpdate update = CameraUpdateFactory.newLatLngBounds(mBounds.build(), 100);
                googleMap.moveCamera(update);
                if(googleMap.getCameraPosition().zoom > 16 ) {
                    CameraUpdate updateZoom = CameraUpdateFactory.zoomTo(16);
                    googleMap.moveCamera(updateZoom);
                }

            } catch (Exception e){
                e.printStackTrace();

                try{
                    CameraUpdate updateBound = CameraUpdateFactory.zoomTo(16);
                    googleMap.moveCamera(updateBound);

                } catch (Exception ee){
                    ee.printStackTrace();
                }
            }
        }
    }
    private BroadcastReceiver btReadReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.solronix.finevu2.bt_read")) {
                // A missing cmd extra reads as 0, so only an explicit value of 1 triggers a
                // reload.
                if(intent.getIntExtra("cmd", 0) == 1) {
                    reloadParkingLocation();
                }
            }
        }
    };

    /**
     * Re-reads the stored parking data after a bt_read broadcast and redraws texts and marker the
     * same way onMapReady does. When no location is stored, the three text fields get their "none"
     * strings and the map, if ready, is cleared.
     */
    private void reloadParkingLocation() {
        mbHasLocation = getlastParkingData();

        if(mbHasLocation) {
            // now time
            getCurrentTime();
            getParkingCam();

            Bitmap preBitmap = getParkingImg();
            Bitmap preBitmapRearImg = getParkingImgRear();
            // With no map yet the text fields are already updated and the marker is left for
            // onMapReady to draw.
            GoogleMap map = this.googleMap;
            if(map == null)
                return;

            // current location
            getCurrentLocation();

            // Clearing removes the old marker and the dotted line; the line returns on the next
            // location result through drawMapExtras.
            googleMap.clear();

            if(!mbHasLocation) return;

            MarkerOptions mMarker = new MarkerOptions();
            // Three marker forms: no front photo gives the plain car icon anchored near its
            // bottom; front and rear photos give a double-width frame; a front photo alone gives a
            // single frame. Both photo frames anchor at the bottom centre, so the frame's tip sits
            // on the car position.
            if (preBitmap == null) {
                mMarker.position(lastParkPosition).icon(BitmapDescriptorFactory.fromResource(R.drawable.main_map_poi_car))
                        .anchor(0.5f, 0.95f).zIndex(1f); ;
                googleMap.addMarker(mMarker);
            } else if(preBitmap != null && preBitmapRearImg != null) {
                try {
                    // The 498 x 315 frame is twice the single frame's 249 width. Left slot is x
                    // 10..239, y 10..239; right slot is x 241..490, y 10..239; the bottom 76 px
                    // show only the background image.
                    float fImageWidth = 498;
                    float fImageHeight = 315;

                    Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.main_map_poi_photo_2);
                    Bitmap resizeBit = Bitmap.createScaledBitmap(originalBitmap, (int)(fImageWidth), (int)(fImageHeight), true);

                    Bitmap defaultBitmap = Bitmap.createBitmap((int)(fImageWidth), (int)(fImageHeight), Bitmap.Config.ARGB_8888);
                    Canvas tempCanvas = new Canvas(defaultBitmap);

                    Rect drawRect = new Rect((int)(0), (int)(0), (int)(fImageWidth), (int)(fImageHeight));
                    Rect picRect = new Rect((int)(10), (int)(10), (int)((fImageWidth/2)-10), (int)(fImageHeight-76));
                    // The rear photo uses the same 229 x 229 source crop as the front but is drawn
                    // into the 249 x 229 right slot, so it is stretched 20 px wider.
                    Rect picRectR = new Rect((int)((fImageWidth/2)-8), (int)(10), (int)(fImageWidth-8), (int)(fImageHeight-76));

                    Paint paint = new Paint();
                    paint.setAntiAlias(true);

                    tempCanvas.drawBitmap(resizeBit, drawRect, drawRect, paint);
                    tempCanvas.drawBitmap(preBitmap, picRect, picRect, paint);
                    tempCanvas.drawBitmap(preBitmapRearImg, picRect, picRectR, paint);
                    // The frame is composed into a new ARGB_8888 bitmap so the background and
                    // photos become one marker icon.
                    googleMap.addMarker(new MarkerOptions().position(lastParkPosition).icon(BitmapDescriptorFactory.fromBitmap(defaultBitmap)).anchor(0.5f, 1f));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // Single frame: the photo slot is x 10..239, y 10..239, the same 229 x 229
                    // crop as its source rectangle, so the 239 x 239 photo is drawn without
                    // scaling and loses only its top and left 10 px.
                    float fImageWidth = 249;
                    float fImageHeight = 315;

                    Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.main_map_poi_photo);
                    Bitmap resizeBit = Bitmap.createScaledBitmap(originalBitmap, (int)(fImageWidth), (int)(fImageHeight), true);

                    Bitmap defaultBitmap = Bitmap.createBitmap((int)(fImageWidth), (int)(fImageHeight), Bitmap.Config.ARGB_8888);
                    Canvas tempCanvas = new Canvas(defaultBitmap);

                    Rect drawRect = new Rect((int)(0), (int)(0), (int)(fImageWidth), (int)(fImageHeight));
                    Rect picRect = new Rect((int)(10), (int)(10), (int)(fImageWidth-10), (int)(fImageHeight-76));

                    Paint paint = new Paint();
                    paint.setAntiAlias(true);

                    tempCanvas.drawBitmap(resizeBit, drawRect, drawRect, paint);
                    tempCanvas.drawBitmap(preBitmap, picRect, picRect, paint);

                    googleMap.addMarker(new MarkerOptions().position(lastParkPosition).icon(BitmapDescriptorFactory.fromBitmap(defaultBitmap)).anchor(0.5f, 1f));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // openParkingImg returns false in every path, so the map's default marker click
            // handling also runs after the images are opened.
            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    return openParkingImg();
                }
            });

        } else {
            /* 주차 위치 정보 없음, 주차 카메라 녹화 정보 없음, 주차 시간 정보 없음 */
            parkingLocTV.setText(R.string.carpos_none);
            parkingalarmTV.setText(R.string.carpos_none_cam);
            parkingTimeTV.setText(R.string.carpos_none_time);

            // The map may not be ready yet when a reload arrives with no stored location.
            if(googleMap != null) {
                googleMap.clear();
            }
        }
    }

    /**
     * Called once the map is ready. It shows a fixed wide view, starts device location updates,
     * and then either waits for the server (LTE model without stored location) or draws the
     * parking marker.
     */
    @Override
    public void onMapReady(final GoogleMap map) {
        // The images are read before googleMap is set; below Android Q getParkingImg also updates
        // mParkingImgPath here for openParkingImg.
        Bitmap preBitmap = getParkingImg();
        Bitmap preBitmapRearImg = getParkingImgRear();
        googleMap = map;

        // Fixed starting view at zoom 7 until a device or car position moves the camera.
        LatLng seoul = new LatLng(36.0208443, 127.819586);;
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(seoul, 7);
        googleMap.moveCamera(update);

        // Location updates start only after the map is assigned, because their callback draws on
        // googleMap.
        getCurrentLocation();

        Logger.d(TAG, "# [onMapReady] mbHasLocation : " + mbHasLocation);
        Logger.d(TAG, "# [onMapReady] FinevuApp.mbModemConnected : " + FinevuApp.mbModemConnected);
        // LTE model with nothing stored: if already logged in to the server the position is
        // requested now; otherwise the progress dialog stays up until lteReceiver gets
        // server_connected and calls getCurPos.
        if(prefManager.getBoolean("PREF_KEY_LTE_MODEL", false) && !mbHasLocation){
            if(FinevuApp.mbServerLogin) {
                showProgressDlg(getString(R.string.lte_info_get), true);
                getCurPos();
            } else {
                showProgressDlg(getString(R.string.lte_server_connecting), true);
            }
            return;
        }

        // Non-LTE models with no stored location stop here; drawMapExtras will centre on the
        // device instead.
        if(!mbHasLocation) return;

        MarkerOptions mMarker = new MarkerOptions();
        if (preBitmap == null) {
            mMarker.position(lastParkPosition).icon(BitmapDescriptorFactory.fromResource(R.drawable.main_map_poi_car))
                    .anchor(0.5f, 0.95f).zIndex(1f); ;
            googleMap.addMarker(mMarker);
        }else if(preBitmap != null && preBitmapRearImg != null){
            try {
                float fImageWidth = 498;
                float fImageHeight = 315;

                Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.main_map_poi_photo_2);
                Bitmap resizeBit = Bitmap.createScaledBitmap(originalBitmap, (int)(fImageWidth), (int)(fImageHeight), true);

                Bitmap defaultBitmap = Bitmap.createBitmap((int)(fImageWidth), (int)(fImageHeight), Bitmap.Config.ARGB_8888);
                Canvas tempCanvas = new Canvas(defaultBitmap);

                Rect drawRect = new Rect((int)(0), (int)(0), (int)(fImageWidth), (int)(fImageHeight));
                Rect picRect = new Rect((int)(10), (int)(10), (int)((fImageWidth/2)-10), (int)(fImageHeight-76));
                Rect picRectR = new Rect((int)((fImageWidth/2)-8), (int)(10), (int)(fImageWidth-8), (int)(fImageHeight-76));

                Paint paint = new Paint();
                paint.setAntiAlias(true);

                tempCanvas.drawBitmap(resizeBit, drawRect, drawRect, paint);
                tempCanvas.drawBitmap(preBitmap, picRect, picRect, paint);
                tempCanvas.drawBitmap(preBitmapRearImg, picRect, picRectR, paint);
                map.addMarker(new MarkerOptions().position(lastParkPosition).icon(BitmapDescriptorFactory.fromBitmap(defaultBitmap)).anchor(0.5f, 1f));

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                float fImageWidth = 249;
                float fImageHeight = 315;


                Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.main_map_poi_photo);
                Bitmap resizeBit = Bitmap.createScaledBitmap(originalBitmap, (int)(fImageWidth), (int)(fImageHeight), true);

                Bitmap defaultBitmap = Bitmap.createBitmap((int)(fImageWidth), (int)(fImageHeight), Bitmap.Config.ARGB_8888);
                Canvas tempCanvas = new Canvas(defaultBitmap);

                Rect drawRect = new Rect((int)(0), (int)(0), (int)(fImageWidth), (int)(fImageHeight));
                Rect picRect = new Rect((int)(10), (int)(10), (int)(fImageWidth-10), (int)(fImageHeight-76));

                Paint paint = new Paint();
                paint.setAntiAlias(true);

                tempCanvas.drawBitmap(resizeBit, drawRect, drawRect, paint);
                tempCanvas.drawBitmap(preBitmap, picRect, picRect, paint);

                map.addMarker(new MarkerOptions().position(lastParkPosition).icon(BitmapDescriptorFactory.fromBitmap(defaultBitmap)).anchor(0.5f, 1f));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Same click handling as in reloadParkingLocation; the listener is replaced each time it
        // is set.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return openParkingImg();
            }});
    }

    /**
     * Requests the vehicle's current position from the server. Whatever the outcome, the runnable
     * is posted again 60 s later, so polling repeats for as long as mhLocationUpdate is non-null.
     * A usable answer updates lastParkLat, lastParkLon, lastParkPosition and mbTracking, then
     * redraws the map on the UI thread.
     */
    private void getCurPos() {
        new Thread() {
            @Override
            public void run() {
                if(mhLocationUpdate == null) {
                    Logger.e(TAG, "# [getCurPos] mhLocationUpdate is null");
                    return;
                }

                Logger.d(TAG, "# [getCurPos] 차량의 현재 위치 조회");
                // The OkHttp callbacks run off the UI thread, so every map and view change below
                // goes through runOnUiThread.
                RequestData.getInstance().getCurrentLocation(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.e(TAG, "# [getCurPos] get current location failed");
                        if(mhLocationUpdate != null) {
                            // A failed request still schedules the next attempt one minute later.
                            mhLocationUpdate.postDelayed(mLocationUpdateRunnable, DELAY_LOCATOIN_UPDATE);
                        }

                        dismissProgressDlg();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The next poll is scheduled before the body is checked, so an empty or
                        // malformed answer does not end the polling.
                        if(mhLocationUpdate != null) {
                            mhLocationUpdate.postDelayed(mLocationUpdateRunnable, DELAY_LOCATOIN_UPDATE);
                        }

                        dismissProgressDlg();

                        if(response.body() == null) {
                            Logger.e(TAG, "# [getCurPos] response body is null");
                            return;
                        }

                        // string() reads the whole body once; it cannot be read a second time.
                        final String responseStr = response.body().string();

                        try {
                            JSONObject objs = new JSONObject(responseStr);

                            JSONArray payloadArray = objs.getJSONArray("payload");
                            if(payloadArray.length() > 0) {
                                // Only the last element of "payload" is used; with three entries
                                // that is index 2, and an empty array changes nothing.
                                JSONObject onepiece = payloadArray.getJSONObject(payloadArray.length() - 1);

                                if(onepiece.has("lat") && onepiece.has("lon")) {
                                    double latInp = onepiece.getDouble("lat");
                                    double lonInp = onepiece.getDouble("lon");
                                    // Coordinates without both "lat" and "lon" are ignored and
                                    // leave the earlier position in place.
                                    mbTracking = true;
                                    // Stored back as strings because drawMapExtras and
                                    // getAddressKakao parse or concatenate these string fields.
                                    lastParkLat = Double.toString(latInp);
                                    lastParkLon = Double.toString(lonInp);
                                    lastParkPosition = new LatLng(Double.parseDouble(lastParkLat), Double.parseDouble(lastParkLon));
                                    Logger.d(TAG, "[getCurPos] " + latInp + ", " + lonInp);

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Without a map only the address is looked up, so the
                                            // text field is still updated.
                                            if(googleMap == null) {
                                                getAddressKakao();
                                                return;
                                            }
                                            // Clearing drops any photo marker; the server position
                                            // is shown with the plain car icon.
                                            googleMap.clear();
                                            // Resets the zoom state so the next zoomToggle press
                                            // zooms out to show both points.
                                            mbZoomOut = false;
                                            mbtnZoom.setBackgroundResource(R.drawable.btn_map_plus);

                                            LatLng pos = new LatLng(latInp, lonInp);
                                            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(pos, 16);
                                            googleMap.animateCamera(update);

                                            MarkerOptions mMarker = new MarkerOptions();
                                            mMarker.position(pos).icon(BitmapDescriptorFactory.fromResource(R.drawable.main_map_poi_car))
                                                    .anchor(0.5f, 0.95f).zIndex(1f); ;
                                            googleMap.addMarker(mMarker);

                                        // Address lookup runs last and uses the
                                        // lastParkLat/lastParkLon just written.
                                        getAddressKakao();
                                        }
                                    });
                                }
                            }
                        } catch (final Exception e) {
                            e.printStackTrace();

                            // Any JSON error, such as a missing "payload" or a non-numeric
                            // coordinate, sends the camera back to the fixed wide view.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (googleMap == null) return;
                                    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(36.0208443, 127.819586), 7);
                                    googleMap.animateCamera(update);
                                }
                            });
                        }
                    }
                });
            }
        }.start();
    }

    private BroadcastReceiver lteReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.solronix.finevu2.server_connected")) {
                Logger.d(TAG, "# BR_SERVER_CONNECTED");
                // Updates the dialog opened in onMapReady and then requests the position now that
                // the server is reachable.
                setProgressDlgMessage(getString(R.string.lte_info_get));
                getCurPos();
            }
        }
    };

    /**
     * Opens the stored parking images. LTE models get an in-app slider with the front image and,
     * if it exists, the rear one; other models open the image in an external viewer. Returns false
     * on every path.
     */
    private boolean openParkingImg() {
        // LTE models keep the image name in PREF_KEY_PARKING_IMG_NAME; an empty name returns false
        // without opening anything.
        if(prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)) {
            String malParkingImg = prefManager.getString("PREF_KEY_PARKING_IMG_NAME", "");
            ArrayList<String> malCaptureImg = new ArrayList<>();

            try {
                if(malParkingImg.length() > 0) {
                   malCaptureImg.add(malParkingImg);
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String malParkingImgR = "";
            try {
                // The rear name comes from replacing every "_F" with "_R" in the whole path, e.g.
                // a name ending in "_F.jpg" becomes one ending in "_R.jpg".
                malParkingImgR = malParkingImg.replace("_F", "_R");

                if(malParkingImgR.length() > 0) {
                    // From Android Q the rear image is looked up by file name through
                    // FileManager.getImagesUri; older versions check the file on disk, and the
                    // rear path is added only if it is found.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        String malParkingImgRName = malParkingImgR.substring(malParkingImgR.lastIndexOf("/")+1);
                        Uri imgUri = FileManager.getImagesUri(mContext, malParkingImgRName);
                        if(imgUri != null) {
                            malCaptureImg.add(malParkingImgR);
                        }
                    } else {
                        File rFile = new File(malParkingImgR);
                        if(rFile.isFile()) {
                            malCaptureImg.add(malParkingImgR);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            for (int i=0; i<malCaptureImg.size(); i++) {
                Logger.d(TAG, "[openParkingImg] malCaptureImg[" + i + "] : " + malCaptureImg.get(i));
            }

            // SlidingImageActivity receives paths, not decoded images, under the "path" extra.
            Intent intent = new Intent(mContext, SlidingImageActivity.class);
            intent.putStringArrayListExtra("path", malCaptureImg);
            startActivity(intent);
        } else {
            try {
                // Non-LTE models rely on the path resolved by getParkingImg; an empty path returns
                // false.
                if(mParkingImgPath == null || mParkingImgPath.length() == 0) {
                    Logger.e(TAG, "Parking image path is empty");
                    return false;
                }

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);

                // 안드로이드 버전 별로 파일 접근할 때 처리 다름
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Android Q and later the viewer gets a content URI found by file name,
                    // taken from the stored name rather than mParkingImgPath.
                    String parkingImgPath = prefManager.getString("PREF_KEY_PARKING_IMG_NAME", "");
                    String parkingImgFileName = parkingImgPath.substring(parkingImgPath.lastIndexOf("/")+1);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // 읽기권한 추가
                    Uri uri = FileManager.getImagesUri(mContext, parkingImgFileName);
                    intent.setDataAndType(uri, "image/*");
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // 24. Nougat
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(FileProvider.getUriForFile(mContext,
                            "com.solronix.finevu2.FinevuApp.fileprovider", new File(mParkingImgPath)), "image/*");
                } else {
                    intent.setDataAndType(android.net.Uri.parse("file://" + mParkingImgPath), "image/*");
                }
                // A missing viewer app throws ActivityNotFoundException, which the catch below
                // absorbs.
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Each location result stores the latest fix and, if there is one, redraws the map extras and
     * shows the zoom button.
     */
    private void createLocationCallback() {
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                // getLastLocation returns null when the result carries no locations, in which case
                // nothing is redrawn.
                mCurrentLocation = locationResult.getLastLocation();

                // drawMapExtras runs on every fix, every 5 to 15 s, and centres the camera again
                // each time, so a zoomed-out view is reset on the next fix.
                if(mCurrentLocation != null) {
                    drawMapExtras();
                    mbtnZoom.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    /**
     * Draws the device-to-car line and moves the camera after each device fix. Location updates
     * start only in onMapReady or after the map check in reloadParkingLocation, so googleMap is
     * set here.
     */
    private void drawMapExtras() {
        // LTE model tracking a server position: draws a 15 px black line from the device to the
        // car.
        if(prefManager.getBoolean("PREF_KEY_LTE_MODEL", false) && mbTracking) {
            if (mPloyline != null) mPloyline.remove();
            mPloyline = googleMap.addPolyline(new PolylineOptions()
                    .add(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()),new LatLng(Double.parseDouble(lastParkLat), Double.parseDouble(lastParkLon)))
                    .width(15)
                    .color(Color.rgb(0, 0, 0)));

            Dot dot = new Dot();

            // Repeating pattern of a 10 px gap then a dot, which turns the solid line into a
            // dotted one.
            List<PatternItem> pattern = Arrays.<PatternItem>asList(
                    new Gap(10), dot);
            mPloyline.setPattern(pattern);
        }

        // Without a stored location, LTE models keep the camera where getCurPos put it, and other
        // models centre on the device at zoom 15.
        if(!mbHasLocation) {
            if(prefManager.getBoolean("PREF_KEY_LTE_MODEL", false))
                return;

            /* 마지막 주차 위치 데이터 없으면 현재 위치로 중심이동 */
            try {
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()), 15);
                googleMap.animateCamera(update);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Centring on the car means the view is zoomed in, so the zoom state and button icon
            // are reset to match.
            mbZoomOut = false;
            mbtnZoom.setBackgroundResource(R.drawable.btn_map_plus);

            // 자동차 위치로 중심이동
            lastParkPosition = new LatLng(Double.parseDouble(lastParkLat), Double.parseDouble(lastParkLon));
            // Car position is parsed again from the string fields, so a position written by
            // getCurPos is picked up here.
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(lastParkPosition, 16);
            googleMap.animateCamera(update);

            // When the LTE block above has already drawn a line, it is removed here and replaced
            // by an identical one.
            if (mPloyline != null) mPloyline.remove();
            mPloyline = googleMap.addPolyline(new PolylineOptions()
                    .add(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()),new LatLng(Double.parseDouble(lastParkLat), Double.parseDouble(lastParkLon)))
                    .width(15)
                    .color(Color.rgb(0, 0, 0)));

            Dot dot = new Dot();

            List<PatternItem> pattern = Arrays.<PatternItem>asList(
                    new Gap(10), dot);
            mPloyline.setPattern(pattern);
        }
    }

    /**
     * Returns the front parking photo scaled to 239 x 239, or null. Below Android Q it reads a
     * file path (stored name for LTE models, newest file in PARKING_IMG_PATH otherwise) and also
     * updates mParkingImgPath; from Android Q it opens the image by file name through the content
     * resolver.
     */
    private Bitmap getParkingImg() {
        Bitmap imgBitmap = null;
        InputStream is = null;

        try {
            String malParkingImg = prefManager.getString("PREF_KEY_PARKING_IMG_NAME", "");

            // Only below Android Q is mParkingImgPath changed here; from Android Q it keeps its
            // previous value.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { // 10버전 아래
                boolean isLteModel = prefManager.getBoolean("PREF_KEY_LTE_MODEL", false);

                if(isLteModel) {
                    if(malParkingImg != null && malParkingImg.length() > 0) {
                        // LTE models store the full image path in preferences.
                        mParkingImgPath = malParkingImg;
                    } else {
                        mParkingImgPath = "";
                        return null;
                    }
                } else {
                    // Non-LTE models show the newest file in the parking image directory.
                    mParkingImgPath = new FileManager(mContext).getNewistFilePathName(FileManager.PARKING_IMG_PATH);
                }
                Logger.d(TAG, "# [getParkingImg] mParkingImgPath : " + mParkingImgPath);
                // decodeFile returns null for a missing or unreadable file; createScaledBitmap
                // then throws, the outer catch handles it and null is returned.
                imgBitmap = BitmapFactory.decodeFile(mParkingImgPath);
                // 239 matches the right and bottom edges of the photo slot used in the marker
                // frames.
                imgBitmap = Bitmap.createScaledBitmap(imgBitmap, 239, 239, false);
            } else  {
                // From Android Q an empty stored name means there is no photo.
                if(malParkingImg.length() <= 0) {
                    Logger.e(TAG, "# [getParkingImg] filename length : 0");
                    return null;
                }
                // Only the file name after the last "/" is used; a name without "/" is used whole
                // because lastIndexOf gives -1 and substring starts at 0.
                String malCaptureImgName = malParkingImg.substring(malParkingImg.lastIndexOf("/")+1);
                Uri imgUri = FileManager.getImagesUri(mContext, malCaptureImgName);
                Logger.d(TAG, "# [getParkingImg] uriFileName : " + malCaptureImgName);

                // The stream is closed in finally whether decoding worked or not; a failed open or
                // decode leaves imgBitmap null.
                try {
                    is = getContentResolver().openInputStream(imgUri);
                    imgBitmap = BitmapFactory.decodeStream(is);
                    imgBitmap = Bitmap.createScaledBitmap(imgBitmap, 239, 239, false);
                } catch (Exception e){
                    e.printStackTrace();
                } finally{
                    if(is != null) {
                        try {
                            is.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imgBitmap;
    }

    /**
     * Rear photo counterpart of getParkingImg, scaled to the same 239 x 239. It only reads
     * anything from Android Q; below that it returns null, so there the markers show at most the
     * front photo.
     */
    private Bitmap getParkingImgRear() {
        Bitmap imgBitmap = null;
        InputStream is = null;

        try {
            String malParkingImg = prefManager.getString("PREF_KEY_PARKING_IMG_NAME", "");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if(malParkingImg.length() <= 0) {
                    Logger.e(TAG, "# [getParkingImgRear] filename length : 0");
                    return null;
                }

                // The file name is taken first and then "_F" is replaced with "_R", so the
                // directory part is never altered.
                String malParkingImgR = malParkingImg.substring(malParkingImg.lastIndexOf("/")+1);
                malParkingImgR = malParkingImgR.replace("_F", "_R");
                mParkingImgPathR = malParkingImgR;
                Uri imgUri = FileManager.getImagesUri(mContext, malParkingImgR);
                Logger.d(TAG, "# [getParkingImgRear] uriFileName : " + malParkingImgR);

                // A rear image that does not exist makes the open fail; the catch leaves imgBitmap
                // null and the single-photo frame is used.
                try {
                    is = getContentResolver().openInputStream(imgUri);
                    imgBitmap = BitmapFactory.decodeStream(is);
                    imgBitmap = Bitmap.createScaledBitmap(imgBitmap, 239, 239, false);
                } catch (Exception e){
                    e.printStackTrace();
                } finally{
                    if(is != null) {
                        try {
                            is.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imgBitmap;
    }

    /**
     * Turns on the blue device dot and the my-location button; without location permission the map
     * throws SecurityException, which is caught and shown as a toast.
     */
    private void updateLocationUI() {
        try {
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, R.string.toast_permission_err, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for high-accuracy fixes about every 15 s, and accepts them as often as every 5 s when
     * another app is already receiving them.
     */
    private void createLocationRequest() {
        mLocationRequest = LocationRequest.create();

        mLocationRequest.setInterval(15000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Registers the location callback and enables the map's location layer.
     */
    private void getCurrentLocation() {
        try {
            // Looper.myLooper() is the main looper here because both callers run on the UI thread,
            // so location callbacks can touch the map directly.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
            updateLocationUI();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops polling, location updates and both receivers.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Nulling the handler after removing pending runnables also stops an in-flight getCurPos
        // response from scheduling another poll, since it posts only when the handler is non-null.
        if(mhLocationUpdate != null) {
            mhLocationUpdate.removeCallbacks(mLocationUpdateRunnable);
            mhLocationUpdate = null;
        }

        // The client is cleared only after removal completes, and the listener is tied to this
        // activity.
        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback)
                    .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            mFusedLocationClient = null;
                        }
                    });
        }

        // Each receiver is unregistered in its own try, so a failure on the first does not skip
        // the second.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(btReadReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(lteReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Great-circle distance by the spherical law of cosines. The central angle in degrees times 60
     * gives nautical miles, times 1.1515 gives statute miles; "K" converts to kilometres and "N"
     * to nautical miles, and any other unit returns miles.
     */
    private double distance(double lat1, double lon1, double lat2, double lon2, String unit) {
        double theta = lon1 - lon2;
        // Cosine of the central angle between the two points; theta is the longitude difference.
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        // Example: two points 0.01 degrees of latitude apart on one meridian give 0.01 x 60 = 0.6,
        // then 0.6 x 1.1515 = 0.6909 miles.
        dist = dist * 60 * 1.1515;
        // drawAddress passes "K"; continuing the example, 0.6909 x 1.609344 = about 1.112 km.
        if (unit == "K") {
            dist = dist * 1.609344;
        } else if (unit == "N") {
            dist = dist * 0.8684;
        }
        return (dist);
    }
    // 주차 정보 가져오기
    private boolean getlastParkingData() {
        // 위도
        lastParkLat = prefManager.getString("PREF_KEY_PARK_LAT", "0.000000");

        // 경도
        lastParkLon = prefManager.getString("PREF_KEY_PARK_LON", "0.000000");
        // The position is built even from the "0.000000" defaults, so it is (0, 0) when nothing is
        // stored.
        lastParkPosition = new LatLng(Double.parseDouble(lastParkLat), Double.parseDouble(lastParkLon));

        // 시간
        lastParkTime = prefManager.getString("PREF_KEY_PARK_START", "2018.4.5 13:30:25");

        // 녹화 여부
        parkCam = prefManager.getString("PREF_KEY_PARK_CAM", "0");

        // Logger
        Logger.e(TAG, "# lastParkLon : " + lastParkLon + ", lastParkLat : " + lastParkLat);

        // 위치 정보 없을 때
        if(lastParkLat.equals("0.000000") || lastParkLon.equals("0.000000")) {
            // No location is only the exact string "0.000000" in either field; the texts and
            // marker are then skipped by the callers.
            return false;
        }
        // Starts the background address lookup, whose result reaches parkingLocTV later through
        // drawAddress.
        getAddressKakao();
        return true;
    }

    // 주차 시간
    private void getCurrentTime() {
        // Elapsed time since lastParkTime, shown as days, hours and minutes in Korean, Japanese or
        // English. A stored time that does not match yyyy-MM-dd HH:mm:ss throws ParseException,
        // which is caught and leaves the text field unchanged.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
        Date nowDate = new Date(System.currentTimeMillis());

        try {
            Date parkingTIme = formatter.parse(lastParkTime);
            // Example: 97,500,000 ms gives toDays 1, toHours 27 % 24 = 3, and toMinutes 1625 % 60
            // = 5, shown in English as "01 days 03 hours 05 minutes".
            long diff = nowDate.getTime() - parkingTIme.getTime();

            String format1;
            // Only the language code is checked, so any Korean or Japanese locale variant gets
            // that format and every other language gets English.
            if (Locale.getDefault().getLanguage().equals("ko"))
                format1 = String.format(Locale.getDefault(), "%02d일 %02d시간 %02d분",
                        TimeUnit.MILLISECONDS.toDays(diff),
                        TimeUnit.MILLISECONDS.toHours(diff) % TimeUnit.DAYS.toHours(1),
                        TimeUnit.MILLISECONDS.toMinutes(diff) % TimeUnit.HOURS.toMinutes(1));
            else if (Locale.getDefault().getLanguage().equals("ja"))
                format1 = String.format(Locale.getDefault(), "%02d日 %02d時間 %02d分",
                        TimeUnit.MILLISECONDS.toDays(diff),
                        TimeUnit.MILLISECONDS.toHours(diff) % TimeUnit.DAYS.toHours(1),
                        TimeUnit.MILLISECONDS.toMinutes(diff) % TimeUnit.HOURS.toMinutes(1));
            else
                format1 = String.format(Locale.getDefault(), "%02d days %02d hours %02d minutes",
                        TimeUnit.MILLISECONDS.toDays(diff),
                        TimeUnit.MILLISECONDS.toHours(diff) % TimeUnit.DAYS.toHours(1),
                        TimeUnit.MILLISECONDS.toMinutes(diff) % TimeUnit.HOURS.toMinutes(1));

            parkingTimeTV.setText(format1);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
    /**
     * Pads one-digit numbers with a leading zero: 7 becomes "07", while 12 stays "12".
     */
    private String getStringTime(long num) {
        String returnTime = String.valueOf(num);
        if (returnTime.length() < 2) {
            // 분이나 시간이 한자리수 일 떄는 앞에 0을 붙여줌
            returnTime = "0" + num;
        }
        return returnTime;
    }

    // 녹화 여부
    private void getParkingCam() {
        // Any value other than "0", including values other than "1", selects the second label; the
        // labels are literal strings, not resources.
        if (parkCam.equals("0")) {
            parkingalarmTV.setText("없음");
        } else {
            parkingalarmTV.setText("있음");
        }
    }

    // Google 위치 정보 변환
    private String getAddressGoogle() {
        // Reverse-geocodes the stored coordinates with Android's Geocoder and returns an address
        // string, "" when nothing is found, or "-" on IOException.
        String resultAdd = "";
        // Geocoder lookups block, so this must not run on the UI thread.
        Geocoder geocoder = new Geocoder(this);
        List<Address> list = null;
        try {
            Logger.d(TAG, "[ParkingLocation] lat : " + lastParkLat + ", lon : " + lastParkLon);
            // Only the first, best match is requested.
            list = geocoder.getFromLocation(Double.parseDouble(lastParkLat), Double.parseDouble(lastParkLon), 1);

            if (list != null && list.size() > 0) {
                // Region setting 8, which is also the default, builds the address from
                // thoroughfare plus premises; every other value uses the first full address line.
                switch (prefManager.getInt("PREF_KEY_SET_REGION", 8)) {
                    case 8: {
                        // Null parts are concatenated as the text "null", e.g. thoroughfare "Main
                        // St" with no premises gives "Main Stnull".
                        resultAdd = list.get(0).getThoroughfare() + list.get(0).getPremises();
                        break;
                    }
                    case 5: {
                        resultAdd = list.get(0).getAddressLine(0);
                        break;
                    }
                    default: {
                        resultAdd = list.get(0).getAddressLine(0);
                        break;
                    }
                }
                // Turns such "null" text into a space, so the example becomes "Main St ".
                resultAdd = resultAdd.replace("null", " ");
            }
        } catch (IOException e) {
            Log.e("ParkingLocationActivity", "못가져옴");
            e.printStackTrace();
            resultAdd = "-";
        }

        return resultAdd;
    }
    // Kakao 주소 정보 변환
    private void getAddressKakao() {
        // Looks up an address for lastParkLon/lastParkLat through the Kakao coord2address service
        // on a background thread, stores it in lastParkName and posts drawAddress to the UI
        // thread. Any failure sets lastParkName to "" and skips drawAddress.
        new Thread() {
            public void run() {
                // The service expects the REST key in an Authorization header with the "KakaoAK "
                // prefix.
                String restKey = "KakaoAK " + getString(R.string.kakao_rest_api_key);
                try {
                    Logger.e(TAG, "########## 2 lastParkLon : " + lastParkLon + ", lastParkLat : " + lastParkLat);
                    // The service takes x as longitude and y as latitude, and the coordinates are
                    // given as WGS84.
                    String targetUrl = HttpManager.KAKAO_API_URL + "/v2/local/geo/coord2address.json?x=" + lastParkLon + "&y=" + lastParkLat + "&input_coord=WGS84";
                    URL url = new URL(targetUrl);
                    // The connection is wrapped by Firebase Performance so its timing is recorded.
                    HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("X-Requested-With", "curl");
                    conn.setRequestProperty("Authorization", restKey);

                    BufferedReader reader = null;
                    String line;
                    StringBuffer response = new StringBuffer();
                    try {
                        // A non-200 answer is still read, from the error stream, and parsed below.
                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        } else {
                            reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                        }

                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                    } finally {
                        if (reader != null) {
                            reader.close();
                        }
                        conn.disconnect();
                    }
                    // If the body has no "documents" array, or the array is empty, the casts or
                    // get(0) throw and the outer catch ends the run.
                    JsonObject responseObj = (JsonObject) new JsonParser().parse(response.toString());
                    JsonArray jsonArray = (JsonArray) responseObj.get("documents");

                    JsonObject jsonObject = (JsonObject) jsonArray.get(0);

                    JsonObject roadObj=null;
                    JsonObject addrObj=null;
                    // A JSON null for "road_address" comes back from Gson as JsonNull, so the cast
                    // throws; the catch leaves roadObj null and the lot-number address is used
                    // instead.
                    try {
                        // 도로명 주소 우선 적용
                        roadObj = (JsonObject) jsonObject.get("road_address");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // An absent "address" key gives plain null, while a JSON null fails the cast
                    // as above; either way addrObj stays null.
                    try {
                        addrObj = (JsonObject) jsonObject.get("address");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Logger.d(TAG, "# [Address] " + response.toString());

                    //빈값이 있으면 안됨을 대비하여
                    if (roadObj != null) {
                        // getAsString gives the bare name (toString would keep the JSON quotes).
                        lastParkName = roadObj.get("address_name").getAsString();
                        Logger.d(TAG, "# [Address] lastParkName(road address) : " + lastParkName);
                    } else if(addrObj != null) {
                        lastParkName = addrObj.get("address_name").getAsString();
                        Logger.d(TAG, "# [Address] lastParkName : " + lastParkName);
                    } else {
                        // With neither address form present, a fixed text is shown instead of an
                        // empty name.
                        lastParkName = "주소 정보 없음";
                    }


                    // View updates must happen on the UI thread, so drawAddress is posted there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 마지막 주차 주소 / 거리 정보 가져오기
                            drawAddress();
                        }
                    });
                } catch (Exception e) {
                    // The name is cleared, but the text field keeps whatever it showed before.
                    e.printStackTrace();
                    lastParkName = "";
                }
            }
        }.start();
    }

    /**
     * Writes lastParkName to parkingLocTV, followed by the distance to the car when a device fix
     * exists. It is only called after an address lookup, and later fixes do not call it, so a
     * missing distance is not added afterwards.
     */
    private void drawAddress() {
        // Distance in kilometres from the device to lastParkPosition, which may be a stored or
        // server position.
        if(mCurrentLocation != null) {
            // 현재 위치와 주차 위치와의 거리 체크
            double valueDistance = distance(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), lastParkPosition.latitude, lastParkPosition.longitude, "K");
            // One kilometre is the switch point: 1 km and above is shown in km with two decimals,
            // below that in whole metres.
            if (Locale.getDefault().getLanguage().equals("ko")) {
                //반경 1km
                if (valueDistance >= 1) {
                    // km
                    String kilo = String.format("%,.2f", valueDistance);
                    // "%,.2f" uses the default locale with grouping, e.g. 1234.5 becomes
                    // "1,234.50" in English.
                    parkingLocTV.setText(lastParkName+" 근처, "+kilo + "Km 거리에 있음");
                } else {
                    // m
                    valueDistance *= 1000;
                    // Casting truncates, so 0.4567 km becomes 456.7 m and then 456 m.
                    int st = (int) valueDistance;
                    parkingLocTV.setText(lastParkName+" 근처, "+st + "m 거리에 있음");
                }
            } else if (Locale.getDefault().getLanguage().equals("ja")) {
                //반경 1km
                if (valueDistance >= 1) {
                    // km
                    String kilo = String.format("%,.2f", valueDistance);
                    parkingLocTV.setText(lastParkName+" の近くに, "+kilo + "Km 距離にある");
                } else {
                    // m
                    valueDistance *= 1000;
                    int st = (int) valueDistance;
                    parkingLocTV.setText(lastParkName+" の近くに, "+st + "m 距離にある");
                }
            } else {
                if (valueDistance >= 1) {
                    // km
                    String kilo = String.format("%,.2f", valueDistance);
                    parkingLocTV.setText("Your car is parked near " + lastParkName + "\n" + kilo + "Km away from your location.");
                } else {
                    // m
                    valueDistance *= 1000;
                    int st = (int) valueDistance;
                    parkingLocTV.setText("Your car is parked near " + lastParkName + "\n" + st + "m away from your location.");
                }
            }
        } else {
            Logger.e(TAG, "# [drawAddress] mCurrentLocation is null");
            if (Locale.getDefault().getLanguage().equals("ko")) {
                parkingLocTV.setText(lastParkName+" 근처");
            } else if(Locale.getDefault().getLanguage().equals("ja")) {
                parkingLocTV.setText(lastParkName+" の近くに");
            } else {
                parkingLocTV.setText("Your car is parked near " + lastParkName);
            }
        }
    }

    // This function converts decimal degrees to radians
    private double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }
    // This function converts radians to decimal degrees
    private double rad2deg(double rad) {
        return (rad * 180 / Math.PI);
    }
}
