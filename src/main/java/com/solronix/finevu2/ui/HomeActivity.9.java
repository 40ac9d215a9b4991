package com.solronix.finevu2.ui;
import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solronix.finevu2.FinevuApp;
import com.solronix.finevu2.R;
import com.solronix.finevu2.bt.BluetoothService;
import com.solronix.finevu2.util.BackPressCloseHandler;
import com.solronix.finevu2.util.FileManager;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.PrefManager;
import com.solronix.finevu2.util.Util;
import com.solronix.finevu2.wifi.FineWifiManager;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class HomeActivity extends AppCompatActivity {
	private static final String TAG;
	public static Context mContext = null;			// static 주의

	private ArrayList<String> permissions;
	private ArrayList<String> permissionsToRequest;

	private BackPressCloseHandler mBackPressCloseHandler;

	private BroadcastReceiver btReadReceiver, lteCmdReceiver;
	private ServiceConnection mBtService;

	private boolean mbIsBackground;
	private static boolean mbStateRequesting = false;
	private static boolean mbStateChecking = false;

	public BluetoothService mBluetoothService = null;

	protected PrefManager prefManager;
	private Location mCurrentLocation;
	private LocationRequest mLocationRequest;
	private LocationCallback mLocationCallback;
	private FusedLocationProviderClient mFusedLocationClient;

	private LatLng lastParkPosition;
	private TextView parkingLocTV;
	private String lastParkName = "", region_1depth_name, region_2depth_name, region_3depth_name;
	private String road_1depth_name = "", road_2depth_name = "", road_3depth_name = "", road_name = "";
	private ImageView mivParkingImg;
	private String mParkingImgPath;
	private String lastParkLon, lastParkLat;
	private FineWifiManager mFineWifiManager;

	// 카카오 주소
	private void getAddressKakao() {
		Thread kakao = new Thread() {
			public void run() {
				String strKakaoApi = getString(R.string.kakao_rest_api_key);
				String authKey = "KakaoAK " + strKakaoApi;

				try {
					Logger.e(TAG, "########## 2 lastParkLon : " + lastParkLon + ", lastParkLat : " + lastParkLat);
					// x carries the longitude and y the latitude.
					String apiURL = "https://dapi.kakao.com/v2/local/geo/coord2address.json?x="+lastParkLon+"&y="+lastParkLat+"&input_coord=WGS84";

					HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(apiURL).openConnection());
					urlConnection.setRequestMethod("GET");
					urlConnection.setRequestProperty("X-Requested-With", "curl"); // REST API
					urlConnection.setRequestProperty("Authorization", authKey);

					int responseCode = urlConnection.getResponseCode();
					BufferedReader br;
					if (responseCode == 200) { // 정상 응답
						br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
					} else { // 에러
						br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
					}

					StringBuffer response = new StringBuffer();

					String inputLine;
					while ((inputLine = br.readLine()) != null) {
						response.append(inputLine);
					}
					br.close();

					JsonParser parse = new JsonParser();
					JsonObject object = (JsonObject) parse.parse(response.toString());
					JsonArray array = (JsonArray) object.get("documents");
					// An empty documents array throws here, and so does an error body that has no
					// documents; the outer catch then sets lastParkName to "" and drawAddress is
					// not called.
					JsonObject item = (JsonObject) array.get(0);
					JsonObject addressInfo = null;
					JsonObject roadAddrInfo = null;

					try{
						// A JSON null here comes back as JsonNull, so the cast throws and is
						// caught, leaving roadAddrInfo null instead of aborting the whole lookup.
						roadAddrInfo = (JsonObject) item.get("road_address");
						Logger.d(TAG, "# [getAddressKakao] road_address : " + roadAddrInfo);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (roadAddrInfo != null) {
						// toString() gives the JSON form with surrounding quotes, which replace
						// strips, so "\"Seoul\"" becomes Seoul.
						road_1depth_name = roadAddrInfo.get("region_1depth_name").toString().replace("\"", "");
						road_2depth_name = roadAddrInfo.get("region_2depth_name").toString().replace("\"", "");
						road_3depth_name = roadAddrInfo.get("region_3depth_name").toString().replace("\"", "");
						road_name = roadAddrInfo.get("road_name").toString().replace("\"", "");
					}

					try{
						addressInfo = (JsonObject) item.get("address");
					} catch (Exception e) {
						e.printStackTrace();
					}
					Logger.d(TAG, "# [getAddressKakao] response : " + response.toString());

					if (addressInfo != null) {
						region_1depth_name = addressInfo.get("region_1depth_name").toString().replace("\"", "");
						region_2depth_name = addressInfo.get("region_2depth_name").toString().replace("\"", "");
						region_3depth_name = addressInfo.get("region_3depth_name").toString().replace("\"", "");
						lastParkName = region_3depth_name;
						Logger.d(TAG, "# [getAddressKakao] lastParkName : " + lastParkName);
					} else{
						// drawAddress compares against this exact text to decide whether to show
						// it alone.
						lastParkName = "정보 없음";
					}

					// The address fields are written on this worker thread and are only read by
					// drawAddress once it is posted to the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							drawAddress();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					lastParkName = "";
				}
			}
		};
		kakao.start(); // 주소 조회 스레드 시작
	}

	private double distance(double lat1, double lon1, double lat2, double lon2, String unit) {
		double theta = lon1 - lon2;
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));

		dist = Math.acos(dist);
		dist = rad2deg(dist);

		// One degree of arc is 60 nautical miles, and 1.1515 turns that into statute miles; two
		// points 1 degree apart on a meridian give 69.09 miles, or 111.19 km with the K factor.
		dist = dist * 60 * 1.1515;

		if (unit == "K") {
			dist = dist * 1.609344;
		} else if (unit == "N") {
			dist = dist * 0.8684;
		}

		return dist;
	}

	private void drawAddress() {
		String strPlace = "";
		// LTE models in BBX state 0 show a placeholder thumbnail and the region address only,
		// without any distance.
		if (prefManager.getBoolean("PREF_KEY_LTE_MODEL", false) && prefManager.getInt("PREF_KEY_BBX_STATE", 0) == 0) {
			mivParkingImg.setImageDrawable(null);
			mivParkingImg.setBackgroundResource(R.drawable.img_thumb_d);

			if (lastParkName.equals("정보 없음")) {
				parkingLocTV.setText(lastParkName);
			} else {
				strPlace = region_1depth_name + " " + region_2depth_name + " " + region_3depth_name;
				parkingLocTV.setText(strPlace);
			}
			Logger.d(TAG, "# [drawAddress] " + strPlace);
			return;
		}

		if (mCurrentLocation != null) {
			// lastParkPosition must already be set whenever a current location exists.
			double distance = distance(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), lastParkPosition.latitude, lastParkPosition.longitude, "K");
			if (Locale.getDefault().getLanguage().equals("ko")) {
				// At 1 km or more the distance shows with two decimals and digit grouping; below
				// that it is truncated to whole metres, so 0.4567 km shows as 456m.
				if(distance >= 1)
					strPlace = lastParkName + " 근처, " + String.format("%,.2f", distance) + "Km 거리에 있음";
				else
					strPlace = lastParkName + " 근처, " + ((int)(distance * 1000)) + "m 거리에 있음";
			} else if (Locale.getDefault().getLanguage().equals("ja")) {
				if(distance >= 1)
					strPlace = lastParkName + " の近くに, " + String.format("%,.2f", distance) + "Km 距離にある";
				else
					strPlace = lastParkName + " の近くに, " + ((int)(distance * 1000)) + "m 距離にある";
			} else {
				if(distance >= 1)
					strPlace = "Your car is parked near " + lastParkName + "\n" + String.format("%,.2f", distance) + "Km away from your location.";
				else
					strPlace = "Your car is parked near " + lastParkName + "\n" + ((int)(distance * 1000)) + "m away from your location.";
			}
		} else {
			Logger.e(TAG, "# [drawAddress] mCurrentLocation is null");
			if (Locale.getDefault().getLanguage().equals("ko")) {
				strPlace = lastParkName + " 근처";
			} else if (Locale.getDefault().getLanguage().equals("ja")) {
				strPlace = lastParkName + " の近くに";
			} else {
				strPlace = "Your car is parked near " + lastParkName;
			}
		}

		Logger.d(TAG, "# [drawAddress] " + strPlace);
		parkingLocTV.setText(strPlace);
	}

	private Bitmap getParkingImg() {
		Bitmap parkingImg = null;

		try {
			String imgPath = prefManager.getString("PREF_KEY_PARKING_IMG_NAME", "");
			String uriFileName;		//#유니크 파일명
			InputStream in = null;

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				if (prefManager.getBoolean("PREF_KEY_LTE_MODEL", false)) {
					if (imgPath != null && imgPath.length() > 0) {
						mParkingImgPath = imgPath;
					} else {
						mParkingImgPath = "";
						return null;
					}
				} else {
					// Non-LTE models use the newest file in the parking image folder and ignore
					// the stored name.
					mParkingImgPath = new FileManager(mContext).getNewistFilePathName(FileManager.PARKING_IMG_PATH);
				}
				Logger.d(TAG, "# [getParkingImg] mParkingImgPath : " + mParkingImgPath);

				// If decodeFile returns null, the scaling call throws, the outer catch handles it
				// and the method returns null.
				Bitmap myBitmap = BitmapFactory.decodeFile(mParkingImgPath);
				// Scales to a fixed 239x239 without filtering, so the aspect ratio is not kept.
				parkingImg = Bitmap.createScaledBitmap(myBitmap, 239, 239, false);
			} else {
				if (imgPath.length() > 0) {
					// Only the file name after the last slash is used to look up the media Uri.
					uriFileName = imgPath.substring(imgPath.lastIndexOf("/") + 1);
					Uri photoUri = FileManager.getImagesUri(mContext, uriFileName);
					Logger.d(TAG, "# [getParkingImg] uriFileName : " + uriFileName);
					try {
						in = getContentResolver().openInputStream(photoUri);
						Bitmap myBitmap = BitmapFactory.decodeStream(in);
						parkingImg = Bitmap.createScaledBitmap(myBitmap, 239, 239, false);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (in != null) {
							try {
								in.close();
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					}
				} else {
					Logger.e(TAG, "# [getParkingImg] filename length : 0");
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return parkingImg;
	}

	private void createLocationCallback() {
		mLocationCallback = new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult locationResult) {
				super.onLocationResult(locationResult);
				// drawAddress uses this to compute the distance to the parked car.
				mCurrentLocation = locationResult.getLastLocation();
			}
		};
	}

	private void createLocationRequest() {
		mLocationRequest = LocationRequest.create();
		// Updates every 15 s, but another client's fixes can arrive as often as every 5 s.
		mLocationRequest.setInterval(15000);
		mLocationRequest.setFastestInterval(5000);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	@SuppressWarnings({"MissingPermission"})
	private void getCurrentLocation() {
		try {
			// Updates arrive on the calling thread's looper, so this must be called from a thread
			// that has one; a missing location permission ends up in the catch.
			mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		mBackPressCloseHandler.onBackPressed();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mbIsBackground = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.e(TAG, "# onDestroy");

		// These flags are static and outlive the activity, so they are reset for the next
		// instance.
		mbStateChecking = mbStateRequesting = false;

		FinevuApp.mbServerLogin = false;
		FinevuApp.mbModemConnected = false;

		try {
			LocalBroadcastManager.getInstance(HomeActivity.this).unregisterReceiver(btReadReceiver);
			LocalBroadcastManager.getInstance(HomeActivity.this).unregisterReceiver(lteCmdReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (mBluetoothService == null)
				Logger.e(TAG, "### mBluetoothService is null");
			else
				Logger.e(TAG, "### mBluetoothService.getState() : " + mBluetoothService.getState());

			// The service is stopped only when its state is 0 and it is still running.
			if (mBluetoothService != null && mBluetoothService.getState() == 0
					&& Util.isServiceRunning(getApplicationContext(), BluetoothService.class.getName()))
				stopService(new Intent(this, BluetoothService.class));
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (mBtService != null)
				unbindService(mBtService);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (mFineWifiManager != null)
				mFineWifiManager.deinit();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// killProcess ends the process at once, so it must stay after all the cleanup above.
		if (FinevuApp.mbNeedPsKill) {
			Logger.e(TAG, "##### Kill Process #####");
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	private boolean isSupportWiFiKeepAlive(String strVersion) {
		try {
			int ifw_ver;
			boolean bSupport = false;
			String sModelName = prefManager.getString("model", "");

			String strTemp = strVersion.replace(".", "");
			// Dots are removed before parsing, so "10.00.09" becomes 100009, which meets the
			// GX2000 threshold; non-numeric text throws and yields false.
			ifw_ver = Integer.parseInt(strTemp);
			Logger.d(TAG, "[isSupportWiFiKeepAlive] ifw_ver : " + ifw_ver);

			// A version of 0 or below counts as unsupported, and models other than the two listed
			// are supported at any positive version.
			if (ifw_ver > 0) {
				if (sModelName.equals("GX2000")) {
					if (ifw_ver >= 100009)
						bSupport = true;
				} else if(sModelName.equals("X2000")){
					if (ifw_ver >= 100006)
						bSupport = true;
				} else {
					bSupport = true;
				}
			} else {
				Logger.e(TAG, "F/W version info load fail");
			}

			return bSupport;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	private void clearBadge() {
		// 뱃지카운트 삭제
		prefManager.setInt("PREF_KEY_BADGE_COUNT", 0);
		// Resets the launcher badge, naming the intro activity as the badge's target class.
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count_package_name", getPackageName());
		intent.putExtra("badge_count_class_name", "com.solronix.finevu2.IntroActivity");
		intent.putExtra("badge_count", 0);
		sendBroadcast(intent);
	}

	private boolean checkStoragePermission() {
		permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		permissionsToRequest = findUnAskedPermissions(permissions);

		// Returns false while the dialog is pending; the grant result arrives later with request
		// code 100.
		if (permissionsToRequest.size() > 0) {
			String msg = "충격 사진 저장을 위해 저장공간 권한이 필요 합니다.\n접근 권한 변경 방법 : 설정 > 애플리케이션 > 파인뷰 > 권한";
			showAlert(this, getString(R.string.permission_notice_title), msg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), 100); //request. callback is onRequestPermissionsResult
				}
			}, true);

			return false;
		} else {
			return true;
		}
	}

	//ASK Request 요청
	private ArrayList findUnAskedPermissions(ArrayList<String> wanted) {
		ArrayList results = new ArrayList();

		for (String perm : wanted) {
			if (!hasPermission(perm)) {
				results.add(perm);
			}
		}
		return results;
	}

	private boolean hasPermission(String permission) {
		boolean han = true;

		// Below API 23 permissions are granted at install, so they count as held.
		if (canAskPermission()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				han = (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
				Logger.e(TAG, "## " + permission + " : " + checkSelfPermission(permission));
			}
		}

		return han;
	}

	private boolean canAskPermission() {
		return (Build.VERSION.SDK_INT > 22);
	}
}
