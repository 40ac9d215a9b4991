/*
 * Shows one drive's detail: the route on a map plus departure and arrival time and address,
 * distance, duration, average and maximum speed. onCreate reads the trip ids, times and distance
 * from the intent and asks for the map. onMapReady then fetches the trip ids one after another on
 * background threads, appending every payload sample to malDrivingHistory and keeping the list
 * sorted by clt. After the last fetch the UI thread starts address lookups for the first and last
 * sample and runs updateUI, which derives the statistics and draws the polyline. The address
 * lookups finish on their own threads and refresh the two address views later.
 */
package com.solronix.finevu2.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solronix.finevu2.R;
import com.solronix.finevu2.fineServer.DrivingHistoryDetailItem;
import com.solronix.finevu2.fineServer.RequestData;
import com.solronix.finevu2.network.HttpManager;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.Util;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryDetailActivity extends BaseActivity implements OnMapReadyCallback {
    private static final String TAG = "HistoryDetailActivity";

    // goole map 변수
    private GoogleMap googleMap;
    /**
     * Null until the first drawRoute call; it is built and used to fit the camera at most once per
     * activity instance.
     */
    LatLngBounds.Builder mBounds;

    private Context mContext;

    /**
     * Kilometre text with one decimal, derived from mDisMeter in onCreate.
     */
    private String mDistance = "0";
    private String mStartDt = "-";
    private String mEndDt = "-";
    private String mAddrDepart;
    private String mAddrArrive;
    /**
     * Epoch milliseconds from the intent; 0 when the extra is missing.
     */
    private long mlStartTime = 0;
    private long mlEndTime = 0;

    private TextView mtvDepartTime, mtvDepartAddr, mtvAriveTime, mtvAriveAddr, mtvDist, mtvTime, mtvAvrSpeed, mtvMaxSpeed;

    /**
     * Ids are fetched from the last index down to index 0, and mTripCnt counts how many are still
     * to be fetched.
     */
    private ArrayList<String> mTripId = null;
    private int mTripCnt = 0;
    /**
     * Collects samples from every fetched trip; the fetch threads and the UI thread both use it.
     */
    private ArrayList<DrivingHistoryDetailItem> malDrivingHistory;
    private ArrayList<LatLng> mRoute;
    /**
     * Trip distance in metres from the "dis" extra; it feeds both the km text and the average
     * speed.
     */
    private long mDisMeter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 전역변수 초기화
        mContext = this;
        setContentView(R.layout.activity_history_detail);

        // The list must be non-null and non-empty: size() on null throws below, and an empty list
        // makes onMapReady ask for index -1.
        mTripId = getIntent().getStringArrayListExtra("tripId");
        mlStartTime = getIntent().getLongExtra("startDt", 0);
        mlEndTime = getIntent().getLongExtra("endDt", 0);
        mDisMeter = getIntent().getLongExtra("dis", 0);

        // Metres to kilometres with one decimal: 12345 m becomes 12.345 and is printed as "12.3".
        mDistance = String.format(Locale.KOREA, "%.1f", ((double) mDisMeter * 0.001));

        mTripCnt = mTripId.size();
        malDrivingHistory = new ArrayList<>();

        // not work time = 2019.01.01 00:00:00
        if (mlStartTime > 1546268400000L && mlEndTime > 1546268400000L) {
            // Both times must be past the fixed cutoff for either to be shown; otherwise both stay
            // "-".
            mStartDt = Util.millisecondToDate(mlStartTime);
            mEndDt = Util.millisecondToDate(mlEndTime);
        } else {
            mStartDt = "-";
            mEndDt = "-";
        }
        // Reuses the top bar from BaseActivity: the right button is hidden, a text title replaces
        // the image, and the left button closes the screen.
        topBarRBtn.setVisibility(View.INVISIBLE);
        titleImg.setVisibility(View.GONE);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText("내차 운행 기록");
        topBarLBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mtvDepartTime = findViewById(R.id.tv_depart_time);
        mtvDepartAddr = findViewById(R.id.tv_depart_addr);
        mtvAriveTime = findViewById(R.id.tv_arrive_time);
        mtvAriveAddr = findViewById(R.id.tv_arrived_addr);
        mtvDist = findViewById(R.id.tv_drive_dist);
        mtvTime = findViewById(R.id.tv_drive_time);
        mtvAvrSpeed = findViewById(R.id.tv_drive_avr_speed);
        mtvMaxSpeed = findViewById(R.id.tv_drive_max_speed);

        // goole map 초기화
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.googleMap);
        // onMapReady runs once the map exists, and loading starts there, so drawRoute always has a
        // map to draw on.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(final GoogleMap _gm) {
        googleMap = _gm;

        // The camera starts at a fixed position and zoom 7 while the data loads; drawRoute later
        // fits it to the route.
        LatLng newLatLng = new LatLng(36.0208443, 127.819586);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(newLatLng, 7));

        // The dialog stays up through the whole chain of fetches and is dismissed only on failure
        // or after the final render.
        showProgressDlg("조회 중 입니다.");
        // Starts with the last id; each response that has a body fetches the next lower index.
        fineServer_GetHistory(mTripId.get(mTripCnt - 1));
    }

    /**
     * Joins consecutive points into one polyline, puts the car marker on the last point and the
     * depart marker on the first. points must hold at least one entry: on an empty list get
     * throws, and updateUI's caller catches that and shows a failure toast. With a single point
     * the loop adds no segment and only the markers appear.
     */
    private void drawRoute(ArrayList<LatLng> points) {
        PolylineOptions options = new PolylineOptions();
        // Each pass appends points i and i+1, so each interior point is appended twice in a row;
        // the style calls repeat with the same values.
        for (int i = 0; i < points.size() - 1; i++) {
            options.add(points.get(i), points.get(i + 1))
                    .width(20)
                    .color(Color.rgb(62, 147, 255))
                    .jointType(JointType.ROUND);
        }
        googleMap.addPolyline(options);

        // 도착 마커 표시
        MarkerOptions options2 = new MarkerOptions();
        options2.position(points.get(points.size() - 1)).icon(BitmapDescriptorFactory.fromResource(R.drawable.main_map_poi_car));
        googleMap.addMarker(options2);

        // 출발 마커 표시
        MarkerOptions options3 = new MarkerOptions();
        options3.position(points.get(0)).icon(BitmapDescriptorFactory.fromResource(R.drawable.main_map_poi_depart));
        googleMap.addMarker(options3);

        // The camera is fitted only while mBounds is still null.
        if (mBounds == null) {
            mBounds = new LatLngBounds.Builder();

            for (int i = 0; i < points.size(); i++)
                mBounds.include(points.get(i));

            try {
                // 250 px padding around the route bounds; if the map cannot apply the bounds, the
                // exception is printed and the camera stays where it was.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mBounds.build(), 250));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Caps the zoom at 16 so a very short route, whose bounds are tiny, is not shown too
            // close.
            if (googleMap.getCameraPosition().zoom > 16) {
                CameraUpdate cu = CameraUpdateFactory.zoomTo(16);
                googleMap.animateCamera(cu);
            }
        }
    }

    /**
     * Fetches one trip's detail on a new thread and then chains to the next id. Each
     * data[].payload[] entry becomes a DrivingHistoryDetailItem appended to the shared list, which
     * is then re-sorted by clt. With ids [a, b, c] the order is c, b, a: mTripCnt goes 3 to 2
     * (fetch b), 2 to 1 (fetch a), 1 to 0, and then the UI is rendered.
     */
    private void fineServer_GetHistory(final String id) {
        new Thread() {
            @Override
            public void run() {
                RequestData.getInstance().getDrivingHistoryDetail(id, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // something went wrong
                        dismissProgressDlg();
                        // A transport failure ends the chain here: the remaining ids are not
                        // fetched and the detail is never rendered.
                        showToast("조회 실패");
                    }

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException {
                        // A missing body ends the chain the same way, with the dialog and toast
                        // handled on the UI thread.
                        if (response.body() == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressDlg();
                                    showToast("조회 실패 - empty response");
                                }
                            });
                        } else {
                            final String body = response.body().string();

                            // A parse error is printed and skipped; samples already added from
                            // this body stay in the list, and the chain still continues below.
                            try {
                                JSONObject jsonObject = new JSONObject(body);
                                JSONArray data = jsonObject.getJSONArray("data");
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject drivingObj = data.getJSONObject(i);
                                    JSONArray playloadArray = drivingObj.getJSONArray("payload");

                                    for (int j = 0; j < playloadArray.length(); j++) {
                                        DrivingHistoryDetailItem dto = new DrivingHistoryDetailItem();
                                        // Every key is read with a throwing getter, so one missing
                                        // key drops the rest of this body.
                                        dto.setTid(playloadArray.getJSONObject(j).getLong("tid"));
                                        dto.setClt(playloadArray.getJSONObject(j).getLong("clt"));
                                        dto.setTry_(playloadArray.getJSONObject(j).getInt("try"));
                                        dto.setLat(playloadArray.getJSONObject(j).getString( "lat"));
                                        dto.setLon(playloadArray.getJSONObject(j).getString("lon"));
                                        dto.setSp(playloadArray.getJSONObject(j).getInt("sp"));
                                        dto.setVlt(playloadArray.getJSONObject(j).getDouble("vlt"));
                                        dto.setTem(playloadArray.getJSONObject(j).getLong("tem"));
                                        dto.setTim(playloadArray.getJSONObject(j).getLong("tim"));
                                        malDrivingHistory.add(dto);
                                    }
                                }

                                // Sorting after every response keeps the merged samples in clt
                                // order, so index 0 is used as the departure and the last index as
                                // the arrival.
                                Comparator<DrivingHistoryDetailItem> comparator = new AscendingObj();
                                Collections.sort(malDrivingHistory, comparator);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Decremented for every body received, whether or not it parsed.
                            mTripCnt--;
                            if (mTripCnt <= 0) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            setHistoryDetailData();
                                            updateUI();
                                            Logger.d(TAG, "Body:" + body);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            showToast("조회 실패");
                                        } finally {
                                            // Dismisses the dialog whether rendering succeeded or
                                            // threw.
                                            dismissProgressDlg();
                                        }
                                    }
                                });
                            } else {
                                fineServer_GetHistory(mTripId.get(mTripCnt - 1));
                            }
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Starts departure and arrival address lookups from the first and last sorted samples; with no
     * samples nothing is looked up and both addresses stay unset.
     */
    private void setHistoryDetailData() {
        try {
            if (malDrivingHistory.size() <= 0)
                return;

            setAddressKakao(malDrivingHistory.get(0).getLat(), malDrivingHistory.get(0).getLon(), true);
            setAddressKakao(malDrivingHistory.get(malDrivingHistory.size() - 1).getLat(), malDrivingHistory.get(malDrivingHistory.size() - 1).getLon(), false);

        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDlg();
                    showToast("조회 실패");
                }
            });
        }
    }

    //-----------------------------------------------------------------------------
    // 카카오 주소
    private void setAddressKakao(final String pLat, final String pLon, final boolean isDepart) {
        // Reverse-geocodes one coordinate on a new thread with a GET to the coord2address endpoint
        // (x is longitude, y is latitude). It stores the first document's address in mAddrDepart
        // or mAddrArrive according to isDepart, then refreshes both address views. Any exception
        // is printed and leaves that address unset.
        new Thread() {
            @Override
            public void run() {
                String lastParkLon = pLon;
                String lastParkLat = pLat;

                BufferedReader br = null;
                HttpURLConnection conn = null;
                String result;
                // Authorization header value: a fixed scheme prefix followed by the key from the
                // string resources.
                String REST_API_KEY = "KakaoAK " + getString(R.string.kakao_rest_api_key);

                try {
                    Logger.e(TAG, "########## 2 lastParkLon : " + lastParkLon + ", lastParkLat : " + lastParkLat);

                    String urlString = HttpManager.KAKAO_API_URL + "/v2/local/geo/coord2address.json?x=" + lastParkLon + "&y=" + lastParkLat
                            + "&input_coord=WGS84";

                    URL url = new URL(urlString);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("X-Requested-With", "curl");
                    conn.setRequestProperty("Authorization", REST_API_KEY);

                    // A non-200 body is read from the error stream and parsed the same way;
                    // without a documents array the lookup below throws and the outer catch prints
                    // it.
                    if (conn.getResponseCode() == 200) { // 정상 호출
                        br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    } else { // 에러 발생
                        br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    }

                    StringBuffer buffer = new StringBuffer();
                    String data;

                    while ((data = br.readLine()) != null) {
                        buffer.append(data);
                    }

                    result = buffer.toString();
                    br.close();

                    JsonObject jsonObject = (JsonObject) new JsonParser().parse(result);
                    // Only the first document is used; an empty documents array throws here.
                    JsonObject objDoc = (JsonObject) ((JsonArray) jsonObject.get("documents")).get(0);
                    JsonObject road_address = null;
                    JsonObject address = null;

                    // Each cast has its own try because a JSON null is a JsonNull, not a
                    // JsonObject; the cast then throws and the variable stays null.
                    try {
                        road_address = (JsonObject) objDoc.get("road_address");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        address = (JsonObject) objDoc.get("address");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    Logger.d(TAG, "# [Address] " + result);

                    // The road address wins over the plain address; with neither, a fixed "no
                    // address" text is stored.
                    if (road_address != null) {
                        if(isDepart)
                            mAddrDepart = road_address.get("address_name").getAsString();
                        else
                            mAddrArrive = road_address.get("address_name").getAsString();
                    } else if (address != null) {
                        if(isDepart)
                            mAddrDepart = address.get("address_name").getAsString();
                        else
                            mAddrArrive = address.get("address_name").getAsString();
                    }
                    else {
                        if(isDepart)
                            mAddrDepart = "주소 정보 없음";
                        else
                            mAddrArrive = "주소 정보 없음";
                    }

                    // 주소 읽고 UI 셋팅한다.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Both views are set, so a lookup that finishes first may show the
                            // other address as still unset until the second lookup completes.
                            mtvDepartAddr.setText(mAddrDepart);
                            mtvAriveAddr.setText(mAddrArrive);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // br may already be closed above; closing a BufferedReader a second time has
                    // no effect.
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (conn != null)
                        conn.disconnect();
                }
            }
        }.start();
    }

    /**
     * Builds the route and the maximum speed from the samples, derives duration and average speed
     * from the intent's times and distance, then draws the route and fills every text view.
     */
    private void updateUI() {
        mRoute = new ArrayList<>();
        int maxSpeed = 0;

        for (int i = 0; i < malDrivingHistory.size(); i++) {
            LatLng point = new LatLng(Double.parseDouble(malDrivingHistory.get(i).getLat()), Double.parseDouble(malDrivingHistory.get(i).getLon()));
            mRoute.add(point);

            int speed = malDrivingHistory.get(i).getSp();
            // Maximum of sp over all samples; it stays 0 when there are no samples.
            if (maxSpeed <= speed) maxSpeed = speed;
        }

        // Duration comes from the intent times, not from the sample timestamps.
        long durationMs = mlEndTime - mlStartTime;
        int time;
        // Under one minute, including zero or negative durations, shows 1; otherwise whole minutes
        // rounded down: 150000 ms is 150 s, or 2.5 min, shown as "2 분".
        if (durationMs < 60000)
            time = 1;
        else
            time = (int) (((double) durationMs * 0.001) / 60);

        mtvTime.setText(String.format(Locale.KOREA, "%d 분", time));
        // This placeholder stays unless the checks below produce a plausible average.
        mtvAvrSpeed.setText(" - km/h");

        if (durationMs > 0 && time > 0) {
            // This divides meters by seconds, giving m/s. The next line turns that into km/h,
            // e.g. 12000 m / 1200 s = 10 m/s → 36 km/h.
            double distMeters = mDisMeter;
            double timeSec = durationMs * 0.001;

            double speedAvg = distMeters / timeSec;
            speedAvg = speedAvg * 60 * 60 / 1000;

            // The average replaces the placeholder only when the distance is positive and the
            // result does not exceed the highest sampled speed; e.g. 36 km/h with a maximum of 80
            // is shown, but 90 km/h with a maximum of 80 is not.
            if (mDisMeter > 0 && speedAvg > 0 && speedAvg <= maxSpeed) {
                mtvAvrSpeed.setText(String.format(Locale.KOREA, "%.0f km/h", speedAvg));
            }
        }

        drawRoute(mRoute);

        mtvDepartTime.setText(mStartDt);
        // The lookups run on their own threads, so these addresses may still be null here; each
        // lookup sets both views again when it completes.
        mtvDepartAddr.setText(mAddrDepart);
        mtvAriveTime.setText(mEndDt);
        mtvAriveAddr.setText(mAddrArrive);
        mtvDist.setText(mDistance + " km");
        mtvMaxSpeed.setText(Integer.toString(maxSpeed) + " km/h");
    }

    /**
     * Orders samples by clt, ascending, using compareTo on the value getClt returns.
     */
    class AscendingObj implements Comparator<DrivingHistoryDetailItem> {
        // 오름 차순 정렬
        @Override
        public int compare(DrivingHistoryDetailItem arg0,
                           DrivingHistoryDetailItem arg1) {
            return arg0.getClt().compareTo(arg1.getClt());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
