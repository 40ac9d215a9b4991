/*
 * Keeps a current RMC-style NMEA sentence for the device position and delivers it to a
 * caller-supplied Handler once a second. The constructor registers for location updates and raw
 * NMEA input when GPS or network location is enabled; otherwise it posts an error message. In both
 * cases it starts a one-second timer. Two paths write the shared sentence: location callbacks
 * build one from the fix through makeGPRMC, and the NMEA listener passes through receiver $GPRMC
 * sentences once any Location is held. Both paths end in speedFilter, and deinit must be called to
 * unregister the listeners and stop the timer.
 */
package com.solronix.finevu2.gps;

import android.content.Context;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.solronix.finevu2.Constants;
import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.Util;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts as the LocationListener passed to requestLocationUpdates and removed again in
 * onProviderDisabled and deinit.
 */
public class GpsManager implements LocationListener {
	final String TAG = GpsManager.class.getCanonicalName();

	private Context mContext;

	//GPS 켜짐 상태 확인
	boolean isGPS = false;

	//인터넷으로 위치 확인되는 상태
	boolean isNetwork = false;

	//GPS나 네트워크 사용가능 상태
	boolean canGetLocation = true;

	//마지막으로 받은 위치값
	public Location mLocation;

	//떨어져있어야 할 거리
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

	//위치정보를 하는 시간
	private static final long MIN_TIME_BW_UPDATES = 1000;

	//시스템 서비스 위치 매니저 인스턴스 생성
	LocationManager mLocationManager;

	/**
	 * Empty-fix sentence with status V; it is the initial value of mNmeaMsg, so it is what the
	 * timer sends until a sentence is built or received.
	 */
	public static String GPRMC_DEF = "$GPRMC,,V,,,,,,,,,,N*53";

	public String mstrLatitude;
	public String mstrLongitude;
	public String mstrTime;

	private float mCurSpeed;
	/**
	 * Shared by nmeaParser, which sets it from $GPGSA, and onLocationChanged, which derives it
	 * from accuracy; it is passed to speedFilter with each sentence.
	 */
	private float mfHdop = 0.0f;

	/**
	 * Latest sentence, written by the location and NMEA callbacks and read by the timer; writers
	 * store only non-empty strings, so a failed build keeps the previous sentence.
	 */
	private String mNmeaMsg = GPRMC_DEF;

	private Handler mHandler;

	private GpsStatus.NmeaListener mGpsStatusNmeaListener;
	private OnNmeaMessageListener mOnNmeaMessageListener;

	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so GpsManager must
	 * be built on a thread that has one.
	 */
	Handler timerHandler = new Handler();
	/**
	 * Runs every 1000 ms from construction until deinit: it pushes the current sentence, then
	 * calls getLocation so provider changes are picked up and updates are requested again.
	 */
	Runnable timerRunnable = new Runnable() {

		@Override
		public void run() {
			sendGPRMC();
			getLocation();
			timerHandler.postDelayed(this, 1000);
		}
	};
	
	public GpsManager(Context context, Handler handler) {
		
		mContext = context;
		mHandler = handler;
		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		isGPS = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		isNetwork = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
		// With no provider, the getLastLocation result is discarded and neither updates nor the
		// NMEA listener are registered; later timer calls to getLocation can register updates once
		// a provider is on, but startNmeaParser is called only here.
		if (!isGPS && !isNetwork) {
			Logger.d(TAG, "Connection off");
			mHandler.sendMessage(mHandler.obtainMessage(Constants.MESSAGE_NOTI_GPS_ERR));
			getLastLocation();
		} else {
			Logger.d(TAG, "Connection on");
			getLocation();
			startNmeaParser();
		}

		timerHandler.postDelayed(timerRunnable, 1000);
	}

	public boolean isGpsEnabled() {
		return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	private void startNmeaParser() {
		try {
			if (mLocationManager != null) {
				// API 24 and above take OnNmeaMessageListener directly; older levels look up the
				// GpsStatus.NmeaListener overload by reflection, and a lookup or invoke failure is
				// only printed, leaving no parser registered.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					mOnNmeaMessageListener = new OnNmeaMessageListener() {
						@Override
						public void onNmeaMessage(String message, long timestamp) {
							// nmeaParser returns an empty string for everything except $GPRMC
							// while a Location is held, so other sentences leave mNmeaMsg
							// unchanged.
							String rmc = nmeaParser(message);
							if (rmc != null && rmc.length() > 0) {
								mNmeaMsg = rmc;
							}
						}
					};
					mLocationManager.addNmeaListener(mOnNmeaMessageListener);
				} else {
					mGpsStatusNmeaListener = new GpsStatus.NmeaListener() {
						public void onNmeaReceived(long timestamp, String nmea) {
							String rmc = nmeaParser(nmea);
							if (rmc != null && rmc.length()>0) {
								mNmeaMsg = rmc;
							}
						}
					};
					try {
						Method addNmeaListener = LocationManager.class.getMethod(
								"addNmeaListener",
								GpsStatus.NmeaListener.class);

						addNmeaListener.invoke(mLocationManager,
								mGpsStatusNmeaListener);
					} catch (Exception exp) {
						exp.printStackTrace();
					}
				}
			} else {
				Logger.e(TAG, "startNmeaParser - mLocationManager is null");
			}
		} catch (SecurityException e) {
			Toast.makeText(mContext, "위치 확인 권한이 없습니다.", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		try {
			// Accuracy in metres divided by 5 is used as HDOP, e.g. 10 m gives 2.0.
			mfHdop = ((float) location.getAccuracy()) / 5.0f;
			mLocation = location;
			// Converts m/s to knots for the RMC speed field, e.g. 5 m/s becomes about 9.72 knots.
			mCurSpeed = location.getSpeed() * 1.94384f;
			String rmc = makeGPRMC(mLocation, mCurSpeed, mfHdop);
			if (rmc.length() > 0) {
				mNmeaMsg = rmc;
			}

			Util.sendLocalBroadcast(mContext, null, "### Location changed : " + mNmeaMsg);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {}

	@Override
	public void onProviderEnabled(String provider) {getLocation();}

	@Override
	public void onProviderDisabled(String s) {
		// Removes every update request of this listener, whichever provider was disabled; the
		// timer's next getLocation call registers again with any provider still enabled.
		if(mLocationManager != null){
			mLocationManager.removeUpdates(GpsManager.this);
		}
	}

	/**
	 * Time and date come from the device clock in GMT at call time, not from the fix. Hemisphere
	 * letters are fixed as N and E, and the coordinate strings carry no sign. Split on commas the
	 * fields are 0 $GPRMC, 1 time, 2 A, 3 latitude, 4 N, 5 longitude, 6 E, 7 speed, 8 bearing, 9
	 * date, which is the layout speedFilter indexes.
	 */
	public String makeGPRMC(Location mLocation, float speed, float h){
		String gprmcText;
		String time;
		String speedTx;
		String dateTx;
		try {
			//시간 정보
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss.SS");
			sdfTime.setTimeZone(TimeZone.getTimeZone("gmt"));
			time = sdfTime.format(c.getTime());

			//속도
			speedTx = String.format(Locale.KOREA,"%3.1f", speed);

			//날짜 정보
			SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy");
			dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
			dateTx = dateFormat.format(c.getTime());
			//이동방향 정보
			float bearTx = mLocation.getBearing();
			String gprmcSensMsg;
			// The checksum is computed on this body before the leading $ and the trailing *XX are
			// added.
			String gprmcMsg = "GPRMC," + time + ",A,"
					+ getFormattedLocationInLatitude(mLocation) + ",N,"
					+ getFormattedLocationInLongitude(mLocation) + ",E,"
					+ speedTx + "," + bearTx + "," + dateTx + ","
					+ ",A";
			gprmcSensMsg = "$" + gprmcMsg + "*" + checkSum(gprmcMsg);
			gprmcText = gprmcSensMsg;

			Logger.d(TAG, "[makeGPRMC] " + gprmcSensMsg);
		} catch (Exception e) {
			Util.sendLocalBroadcast(mContext, null, "### return GPRMC_DEF - makeGPRMC exception");
			return "";
		}
		return speedFilter(h, gprmcText);
	}

	/**
	 * XORs every character and formats the result as two uppercase hex digits; the caller passes
	 * only the text between $ and *, the span an NMEA checksum covers.
	 */
	private String checkSum(String str) {
		char cks = 0;
		for(int i = 0; i < str.length(); i++) {
			cks ^= str.charAt(i);
		}
		return String.format("%02X", (int) cks);
	}

	public static String getFormattedLocationInLatitude(Location location) {
		try {
			// Latitude is truncated to whole arc-seconds to get degrees and minutes. The minute
			// fraction comes from convert. For 37.5665 this gives 37 and 33, convert gives
			// "37:33.99", and the output is "3733.99". The sign is dropped.
			int latSeconds = (int) (location.getLatitude() * 3600);
			int latDegrees = latSeconds / 3600;
			latSeconds = Math.abs(latSeconds % 3600);
			int latMinutes = latSeconds / 60;

			String latOutput = convert(location.getLatitude(), 1);
			int latPlace = latOutput.indexOf(".");
			latOutput = latOutput.substring(latPlace+1);
			latOutput = Math.abs(latDegrees)+ String.format(Locale.KOREA,"%02d", latMinutes) +"."+latOutput;
			return latOutput;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Works like the latitude version. For 126.9780 the seconds are 457120, giving 126 degrees and
	 * 58 minutes; convert gives "126:58.68", so the result is "12658.68". A NaN makes convert
	 * throw, which is caught and yields an empty string.
	 */
	public static String getFormattedLocationInLongitude(Location location) {
		try {
			int longSeconds = (int) (location.getLongitude() * 3600);
			int longDegrees = longSeconds / 3600;
			longSeconds = Math.abs(longSeconds % 3600);
			int longMinutes = longSeconds / 60;

			String longOutput = convert(location.getLongitude(), 1);
			int longPlace = longOutput.indexOf(".");
			longOutput = longOutput.substring(longPlace+1);

			longOutput = Math.abs(longDegrees) + String.format(Locale.KOREA,"%02d", longMinutes) +"."+longOutput;
			return longOutput;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Formats as decimal degrees (type 0), degrees:minutes (type 1) or degrees:minutes:seconds
	 * (type 2), the last part with up to six fraction digits. Values outside -180..180, NaN or
	 * other types throw IllegalArgumentException. A negative value gets a leading '-' and is then
	 * handled as positive; e.g. 37.5665 with type 2 gives "37:33:59.4".
	 */
	public static String convert(double coordinate, int outputType) {
		if (coordinate < -180.0 || coordinate > 180.0 || Double.isNaN(coordinate)) {
			throw new IllegalArgumentException("coordinate=" + coordinate);
		}

		if ((outputType != 0) && (outputType != 1) && (outputType != 2)) {
			throw new IllegalArgumentException("outputType=" + outputType);
		}

		StringBuilder sb = new StringBuilder();

		if (coordinate < 0.0) {
			sb.append('-');
			coordinate = -coordinate;
		}

		DecimalFormat df = new DecimalFormat("###.######");
		if (outputType == 1 || outputType == 2) {
			int degrees = (int) Math.floor(coordinate);
			sb.append(degrees);
			sb.append(':');
			coordinate -= degrees;
			coordinate *= 60.0;
			if (outputType == 2) {
				int minutes = (int) Math.floor(coordinate);
				sb.append(minutes);
				sb.append(':');
				coordinate -= minutes;
				coordinate *= 60.0;
			}
		}
		sb.append(df.format(coordinate));
		return (sb.toString());
	}

	/**
	 * For $GPGSA, index 16 of the split is HDOP in the standard layout and updates mfHdop; a
	 * shorter sentence throws on indexing, which is caught, and empty is returned. $GPRMC goes
	 * through speedFilter only once mLocation is set; any other input returns empty.
	 */
	private String nmeaParser(String nmeaStr){
		try {
			if (nmeaStr!=null && nmeaStr.length() != 0) {
				if (nmeaStr.startsWith("$GPGSA")) {
					String [] sOut = nmeaStr.split(",");
					if ((sOut[16] != null) && (sOut[16].length()>0)){
						try {
							mfHdop = Float.parseFloat(sOut[16]);
						} catch (Exception e){
							e.printStackTrace();
						}
					}
				}
				if (nmeaStr.startsWith("$GPRMC")) {
					if (mLocation==null)  return "";
					return speedFilter(mfHdop, nmeaStr);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	// 3km/h 이하의 속도는 0으로 바꾼다
	private String speedFilter(float h, String nmeaStr){
		String s;

		int iSpeed = 0;

		// Field 7 is speed in knots; times 1.852 gives km/h, truncated. "2.0" gives 3.704,
		// truncated to 3, so it is replaced by 000.0, while "2.2" gives 4 and is kept. An empty
		// field is left as is, but an unparsable one leaves iSpeed at 0 and is replaced. Fewer
		// than nine fields throws ArrayIndexOutOfBoundsException to the caller.
		String [] sOut = nmeaStr.split(",");

		if ((sOut[7] != null) && (sOut[7].length()>0)){
			try {
				iSpeed = (int)(Float.parseFloat(sOut[7]) * 1.852f);
			} catch (Exception e){
				e.printStackTrace();
			}
		}

		if ((sOut[7] != null) && (sOut[7].length()>0)){
			if (iSpeed <= 3){
				s = sOut[6]+","+sOut[7]+","+sOut[8];
				String r = sOut[6]+","+"000.0"+","+sOut[8];
				// Matching fields 6 through 8 together, rather than the speed text alone, keeps
				// the replacement off other fields holding the same number.
				nmeaStr = nmeaStr.replace(s,r);
				return nmeaStr;
			}
		}
		return nmeaStr;
	}

	private void sendGPRMC() {
		Bundle b = new Bundle();
		// Strips line feeds only; a carriage return in the stored sentence is kept.
		b.putString("gprmc", mNmeaMsg.replaceAll("\n", ""));

		Message msg = mHandler.obtainMessage(Constants.MESSAGE_UPDATE_GPRMC);
		msg.setData(b);
		mHandler.sendMessage(msg);

	}

	/**
	 * Prefers GPS over network and registers this listener for updates at most every 1000 ms and
	 * 10 m; the timer repeats this each second. mLocation is then overwritten with the provider's
	 * last known fix, which can be null. With no provider enabled, the held location's coordinates
	 * are set to 0 in place. A missing permission is only printed.
	 */
	public Location getLocation() {
		try {

			if (!canGetLocation) {
				Util.sendLocalBroadcast(mContext, null, "Can't get location");
				Logger.d(TAG, "Can't get location");
			} else {
				if (mLocationManager != null) {
					isGPS = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
					isNetwork = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				}
				if (isGPS) {
					if (mLocationManager != null) {
						mLocationManager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER,
								MIN_TIME_BW_UPDATES,
								MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
						mLocation = mLocationManager
								.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					}
				} else if (isNetwork) {
					Util.sendLocalBroadcast(mContext, null, "NETWORK_PROVIDER on");
					Logger.d(TAG, "NETWORK_PROVIDER on");
					if (mLocationManager != null) {
						mLocationManager.requestLocationUpdates(
								LocationManager.NETWORK_PROVIDER,
								MIN_TIME_BW_UPDATES,
								MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
						mLocation = mLocationManager
								.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}
				} else {
					if (mLocation != null) {
						mLocation.setLatitude(0);
						mLocation.setLongitude(0);
					}
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return mLocation;
	}

	/**
	 * Uses empty Criteria with enabledOnly false, so a disabled provider may be chosen, and
	 * returns its last known fix or null without changing mLocation.
	 */
	public Location getLastLocation() {
		Location location = null;

		try {
			Criteria criteria = new Criteria();

			if (mLocationManager != null) {
				String provider = mLocationManager.getBestProvider(criteria, false);
				location = mLocationManager.getLastKnownLocation(provider);
				Logger.d(TAG, provider);
				Logger.d(TAG, (location == null) ? "NO LastLocation" : location.toString());
			} else {
				Logger.e(TAG, "mLocationManager is null");
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}

		return location;
	}

	/**
	 * Removes the NMEA listener matching the API branch used in startNmeaParser, then all location
	 * updates, and stops the timer so sendGPRMC and getLocation no longer run. mLocationManager is
	 * nulled afterwards, which the null checks in getLocation tolerate.
	 */
	public void deinit() {
		try {
			if (mLocationManager != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					mLocationManager.removeNmeaListener(mOnNmeaMessageListener);
				} else {
					try {
						Method removeNmeaListener = LocationManager.class.getMethod(
								"removeNmeaListener",
								GpsStatus.NmeaListener.class);

						removeNmeaListener.invoke(mLocationManager,
								mGpsStatusNmeaListener);
					} catch (Exception exp){
						exp.printStackTrace();
					}
				}
				mLocationManager.removeUpdates(GpsManager.this);
				mLocationManager = null;

			}

			timerHandler.removeCallbacks(timerRunnable);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
