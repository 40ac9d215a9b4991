/*
 * Sends HTTP requests to a device reached at the host in BASE_URL under the /cdr/ path, and to a
 * remote API server, a store page, a firmware page and a weather service; it also reports which
 * network type the phone is on. Most device calls open a stream through FirebasePerfUrlConnection
 * and scan the XML reply for result and msg elements. Boolean callers get true on an ok result,
 * and String callers get "" for success or a message otherwise. JSON calls parse with Gson and
 * return null or an empty object on failure, and HTML pages are parsed with Jericho. Every request
 * blocks the calling thread, and the static requestURL, mContext and BASE_URL are shared by all
 * callers.
 */
package com.solronix.finevu2.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.solronix.finevu2.util.Logger;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;
import net.htmlparser.jericho.StartTag;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HttpManager {
	private static final String TAG = "HttpManager";

	/**
	 * Overwritten by each call to requestHttpToBBX or requestSetCfgToBBX, and read by
	 * RequestThread when it runs.
	 */
	private static String requestURL;

	/**
	 * Static, so every HttpManager constructed writes the same slot; the newest instance's context
	 * replaces any earlier one.
	 */
	private static Context mContext;

	public static final int SEND_PROGRESS = 0;
	public static final String KEY_PERCENT = "percent";
	private static final int RES_TIMEOUT = 5000;
	public static final int FILE_DOWNLOAD_BUFFER_SIZE = 1024 * 1024;

	private static String BASE_URL = "192.168.43.234";
	private static final String SERVER_URL = "/cdr/";
	/**
	 * Constants ending in "=" or "?" expect the caller to append the query value, e.g.
	 * getFileDownloadUrl() plus a type.
	 */
	private static final String API_GET_FILELIST = SERVER_URL + "get_list?type=";
	private static final String API_GET_FILEDOWNLOAD = SERVER_URL + "get_file?type=";
	private static final String API_GET_PREVIEW = SERVER_URL + "preview?";
	private static final String API_ALLOC_MEMORY = SERVER_URL + "set_cfg?type=memory&alloction=";

	private static final String API_GETINFO = SERVER_URL + "get_info";
	private static final String API_GETICONFIG = SERVER_URL + "get_cfg";

	private static final String API_SET_CONFIG = SERVER_URL + "set_cfg?type=";

	private static final String API_RESET_CONFIG = SERVER_URL + "reset_cfg";

	private static final String API_SET_DATETIME = SERVER_URL + "set_time?";

	private static final String API_REBOOT = SERVER_URL + "reboot";

	private static final String API_CAPTURE = SERVER_URL + "capture";
	private static final String API_EMERGENCY = SERVER_URL + "emergency";
	private static final String API_TBT = SERVER_URL + "tbt?";

	private static final String API_UPLOAD_FIRMWARE = SERVER_URL + "upload_fw";
	private static final String API_UPLOAD_SAFEDRIVE = SERVER_URL + "upload_safedrive";
	private static final String API_UPDATE_FIRMWARE = SERVER_URL + "update_fw";
	private static final String API_UPDATE_SAFEDRIVE = SERVER_URL + "update_safedrive";

	private static final String API_FORMAT_SD = SERVER_URL + "format_sd";

	/**
	 * Ends in "/", so page names such as "checkRegister.php" are appended directly with no
	 * separator.
	 */
	public static final String API_SERVER_URL = "http://api.dashcam-vendor.example/";
	public static final String API_CHECKREGISTER = API_SERVER_URL + "checkRegister.php";
	public static final String API_REGUSER = API_SERVER_URL + "regUser.php";
	
	// FinevuApp points both pages at the set server (PREF_KEY_SERVER_URL)
	public static String FIRMWARE_DOWNLOAD_URL = "http://cdn.dashcam-vendor.example/support/download/ver.html";
	public static String STORE_PAGE_URL = "https://play.google.com/store/apps/details?id=com.solronix.finevu2";
	// Kakao Local REST API host (reverse geocoding); FinevuApp points it at the set server too
	public static String KAKAO_API_URL = "https://dapi.kakao.com";
	// check Network Type

	public interface NetworkType {
		/**
		 * Codes returned by getConnectStatus; DISCONNECTION is zero and is also its starting
		 * value.
		 */
		public static final int DISCONNECTION = 0;
		public static final int CONNECTED_MOBILE = 1;
		public static final int CONNECTED_WIFI = 2;
		public static final int CONNECTED_4G = 3;
		public static final int CONNECTED_ETHERNET = 4;
	}

	// constructor
	public HttpManager(Context context) {
		mContext = context;
	}

	/**
	 * A null argument is skipped and an IOException is printed rather than thrown, so this can run
	 * in finally blocks without hiding the original exception.
	 */
	private static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String getFileDownloadUrl() {
		return String.format("http://%s%s", BASE_URL, API_GET_FILEDOWNLOAD);
	}

	/**
	 * True for any of the four connected codes; the trailing false covers only codes outside
	 * NetworkType.
	 */
	public static boolean isConnectivity(Context context) {
		int state = getConnectStatus(context);

		switch (state) {
			case NetworkType.DISCONNECTION:
				return false;
			case NetworkType.CONNECTED_MOBILE:
			case NetworkType.CONNECTED_WIFI:
            case NetworkType.CONNECTED_4G:
            case NetworkType.CONNECTED_ETHERNET:
				return true;
		}

		return false;
	}

	/**
	 * True only for the mobile and WiMAX codes; Wi-Fi and Ethernet count as not mobile.
	 */
	public static boolean isConnectedMobileNetwork(Context context) {
		int state = getConnectStatus(context);

		switch (state) {
			case NetworkType.DISCONNECTION:
            case NetworkType.CONNECTED_WIFI:
            case NetworkType.CONNECTED_ETHERNET:
				return false;
			case NetworkType.CONNECTED_MOBILE:
            case NetworkType.CONNECTED_4G:
				return true;
		}

		return false;
	}

	/**
	 * Checks Wi-Fi, mobile, WiMAX and then Ethernet, and each check applies only while the result
	 * is still DISCONNECTION, so the first connected type wins; with Wi-Fi and mobile both up, the
	 * result is CONNECTED_WIFI. getNetworkInfo returns null for a type the device lacks, hence the
	 * null checks.
	 */
	public static int getConnectStatus(Context context) {
		int resultNet = NetworkType.DISCONNECTION;

		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// wifi 상태 체크
		NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiInfo != null && wifiInfo.isConnected() && (resultNet == NetworkType.DISCONNECTION)) {
			resultNet = NetworkType.CONNECTED_WIFI;
		}

		// mobile 3g 상태 체크
		NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobileInfo != null && mobileInfo.isConnected() && (resultNet == NetworkType.DISCONNECTION)) {
			resultNet = NetworkType.CONNECTED_MOBILE;
		}

        // wimax 상태 체크
        NetworkInfo mobile4GInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
        if (mobile4GInfo != null && mobile4GInfo.isConnected() && (resultNet == NetworkType.DISCONNECTION)) {
            resultNet = NetworkType.CONNECTED_4G;
        }
		// ethernet 상태 체크
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            NetworkInfo ethernetInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            if (ethernetInfo != null && ethernetInfo.isConnected() && (resultNet == NetworkType.DISCONNECTION)) {
                resultNet = NetworkType.CONNECTED_ETHERNET;
            }
        }

		return resultNet;
	}

	// exclusive connection - wifi
	public static boolean isConnectedWifi(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// wifi 상태 체크
		NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiInfo != null && wifiInfo.isConnected()) {
			return true;
		}

		return false;
	}

	/**
	 * Returns true once any result element's text equals "ok" ignoring case, and a later result
	 * never resets it. Each msg text is logged as an error. A bad URL, an I/O failure or malformed
	 * XML is caught and gives false.
	 */
	public static boolean requestHttpToBBX(String url) {
		requestURL = url;

		boolean retValue = false;
		InputStream inputStream = null;

		try {
			URL siteURL = new URL(url);

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlPullParser = factory.newPullParser();
			inputStream = FirebasePerfUrlConnection.openStream(siteURL);
			// The stream is decoded as UTF-8 explicitly; the other device parsers pass null so the
			// parser detects the encoding itself.
			xmlPullParser.setInput(inputStream, "UTF-8");

			// Only START_TAG events are inspected; nextText reads an element's text and leaves the
			// parser at its END_TAG, so the following next() moves past it.
			int eventType = xmlPullParser.next();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {

					String nodeName = xmlPullParser.getName();

					if (nodeName.equalsIgnoreCase("result")) { // 여기서부터는 앞의
																// tag와
						// 무관함.
						String result = xmlPullParser.nextText();

						// Example: <result>OK</result> gives true, while
						// <result>fail</result><msg>x</msg> gives false with "x" logged.
						if ("ok".equalsIgnoreCase(result)) {
							retValue = true;
						}
					} else if ("msg".equalsIgnoreCase(nodeName)) { //
						// 정상적인 결과가 아니면 msg 내용을 로그로 남긴다.
						String msg = xmlPullParser.nextText();
						Logger.e(TAG, msg);
					}
				}

				eventType = xmlPullParser.next();

			}
			return retValue;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including after the return inside the try.
			closeQuietly(inputStream);
		}
		return retValue;
	}

	// 블렉박스 설정값 읽기 및 변경후 적용
	public static String requestSetCfgToBBX(String url) {
		requestURL = url;

		String retValue = "Unknown Error";
		InputStream inputStream = null;

		try {
			URL siteURL = new URL(url);

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlPullParser = factory.newPullParser();
			inputStream = FirebasePerfUrlConnection.openStream(siteURL);
			xmlPullParser.setInput(inputStream, null);

			int eventType = xmlPullParser.next();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {

					String nodeName = xmlPullParser.getName();

					// The set_cfg wrapper element is matched and ignored, so only its result and
					// msg children change the returned value.
					if (nodeName.equalsIgnoreCase("set_cfg")) { //
						// 아무것도 하지 않고
						// 넘어간다.
					} else if (nodeName.equalsIgnoreCase("result")) { //
						// 여기서부터는
						// 앞의 tag와
						// 무관함.
						String result = xmlPullParser.nextText();

						if ("ok".equalsIgnoreCase(result)) {
							retValue = "";
						}
					} else if ("msg".equalsIgnoreCase(nodeName)) { //
						// 정상적인
						// 결과가
						// 아니면 msg
						// 내용을
						// 저장해둔다.
						retValue = xmlPullParser.nextText();
					}
				}

				eventType = xmlPullParser.next();

			}
			return retValue;
		} catch (Exception e) {
			e.printStackTrace();
			retValue = e.getMessage();
		} finally {
			closeQuietly(inputStream);
		}
		return retValue;
	}

	private static class RequestThread extends Thread {
		@Override
		public void run() {
			
			try {
				// Reads the shared requestURL at run time, so it uses whichever URL the request
				// methods stored last, not the one current when the thread was created.
				URL siteURL = new URL(requestURL);

				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser xmlPullParser = factory.newPullParser();
				xmlPullParser.setInput(FirebasePerfUrlConnection.openStream(siteURL), "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Volley request that yields a JSONObject. It is a non-static inner class, so creating one
	 * needs an HttpManager instance. The shorter constructor fixes the method to GET.
	 */
	private class CustomRequest extends Request<JSONObject> {

		private Response.Listener<JSONObject> listener;
		private Map<String, String> params;

		public CustomRequest(String url, Map<String, String> params, Response.Listener<JSONObject> reponseListener, Response.ErrorListener errorListener) {
			super(Method.GET, url, errorListener);
			this.listener = reponseListener;
			this.params = params;
		}

		public CustomRequest(int method, String url, Map<String, String> params, Response.Listener<JSONObject> reponseListener, Response.ErrorListener errorListener) {
			super(method, url, errorListener);
			this.listener = reponseListener;
			this.params = params;
		}

		@Override
		protected Map<String, String> getParams() {
			// Volley encodes this map as the form body only for methods that carry a body, such as
			// POST or PUT.
			return params;
		};

		@Override
		protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
			try {
				// Decodes the bytes with the charset from the response headers, then parses them.
				// A charset or JSON failure becomes a ParseError delivered to the error listener,
				// and the cache headers let Volley cache the success result.
				String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
				return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
			} catch (UnsupportedEncodingException e) {
				return Response.error(new ParseError(e));
			} catch (JSONException je) {
				return Response.error(new ParseError(je));
			}
		}

		@Override
		protected void deliverResponse(JSONObject response) {
			// Volley calls this only for successful parses; errors go to the ErrorListener given
			// to the constructor.
			listener.onResponse(response);
		}
	}

	/**
	 * Downloads STORE_PAGE_URL with Jericho, takes the start tag at a fixed position among the
	 * tags of one class, descends to the first child of its element's first child, and returns
	 * that element's content. Any change to the page layout surfaces as an exception thrown to the
	 * caller.
	 */
	public static String getGoogleAppVersion() throws Exception{
		URL GoogleUrl = new URL(STORE_PAGE_URL);

		Source googleSource = new Source(GoogleUrl);

		@SuppressWarnings("rawtypes")
		StartTag firstStartTag = (StartTag)googleSource.getAllStartTagsByClass("htlgb").get(6);
		List childElementList = firstStartTag.getElement().getChildElements();
		Element versionElement = (Element)((Element)childElementList.get(0)).getChildElements().get(0);
		return versionElement.getContent().toString();
	}

	
	/**
	 * @param ProductName 
	 * 펌웨어 버전정보 확인
	 * @throws Exception 
	 * */
	public static HashMap getFirmwareUpdateInfo(String ProductName) throws Exception{
		// Reads the first table on FIRMWARE_DOWNLOAD_URL and skips its header row. Cell texts are
		// collected at index i; when the fifth cell arrives (i == 4), cell 1 is compared with
		// ProductName ignoring case and cells 2 to 4 are stored. Example: cells [a, "X1", "1.2",
		// "c", "f.bin"] with ProductName "x1" give version "1.2", CRC "c" and fileLink "f.bin". A
		// later match overwrites an earlier one, and no match leaves the map empty.
		int i = 0;
		@SuppressWarnings("rawtypes")
		HashMap hashmap = new HashMap();
		URL firmwareURL = new URL(FIRMWARE_DOWNLOAD_URL);
		Source firmwareSource = new Source(firmwareURL);

		Element firmwareElement = firmwareSource.getAllElements("table").get(0);
		Iterator firmwareRowIterator = firmwareElement.getAllElements("tr").iterator();
		// 첫 행(헤더)은 건너뛴다.
		firmwareRowIterator.next();
		while (firmwareRowIterator.hasNext()){
			Element firmwareRow = (Element)firmwareRowIterator.next();
			Iterator cellIterator = firmwareRow.getAllElements("td").iterator();
			List<String> firmwareParseList  = new ArrayList<String>();
			while(cellIterator.hasNext()){
				Element cellElement = (Element)cellIterator.next();
				firmwareParseList.add(i, cellElement.getContent().getTextExtractor().toString());
				if(i == 4){

					if(ProductName.equalsIgnoreCase(firmwareParseList.get(1))){
						hashmap.put("version", firmwareParseList.get(2));
						hashmap.put("CRC", firmwareParseList.get(3));
						hashmap.put("fileLink", firmwareParseList.get(4));
					}
					firmwareParseList  = new ArrayList<String>();
					// Set to -1 so the i++ below brings it to 0; a row with ten cells is therefore
					// checked as two groups of five.
					i = -1;
				}
				i++;
			}
			// Resets the count per row, so a short row cannot carry a partial count into the next
			// one.
			i = 0;
		}
		return hashmap;
	}
	
	/**
	 * Version check */
	public static JsonObject getAppVersionInfo(){

		JsonObject jsonobj = null;

		try {
			URL url = new URL(API_SERVER_URL + "updateCheck.php");
			InputStreamReader isr = new InputStreamReader(FirebasePerfUrlConnection.openStream(url));
			try {
				JsonParser jsonParser = new JsonParser();
				jsonobj = (JsonObject)jsonParser.parse(isr);
			} finally {
				closeQuietly(isr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonobj;
	}
	
	/**
	 * dvrId is appended without URL encoding, so it must already be query-safe. Failures return
	 * null, as in getAppVersionInfo.
	 */
	public static JsonObject getEventLog(String dvrId){
		JsonObject jsonobj = null;
		String api = API_SERVER_URL + "getAlimList.php" + "?sn=" + dvrId;
		try {
			URL url = new URL(api);
			InputStreamReader isr = new InputStreamReader(FirebasePerfUrlConnection.openStream(url));
			try {
				JsonParser jsonParser = new JsonParser();
				jsonobj = (JsonObject)jsonParser.parse(isr);
			} finally {
				closeQuietly(isr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonobj;
	}
	
	/**
	 * Same fetch-and-parse pattern and null-on-failure rule as getEventLog; the server's reply
	 * object is returned unchanged.
	 */
	public static JsonObject deleteEventLog(String dvrId){
		JsonObject jsonobj = null;
		String api = API_SERVER_URL + "deleteEventData.php" + "?sn=" + dvrId;
		try {
			URL url = new URL(api);
			InputStreamReader isr = new InputStreamReader(FirebasePerfUrlConnection.openStream(url));
			try {
				JsonParser jsonParser = new JsonParser();
				jsonobj = (JsonObject)jsonParser.parse(isr);
			} finally {
				closeQuietly(isr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonobj;
	}
	
	/**
	 * Builds a single Content-Disposition header line ending in CRLF. name and fileName are
	 * inserted as given, so they must not contain double quotes or line breaks.
	 */
	public static String setFile(String name, String fileName) {
		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append("Content-Disposition: form-data; name=\"");
		stringBuilder.append(name);
		stringBuilder.append("\";filename=\"");
		stringBuilder.append(fileName);
		stringBuilder.append("\"\r\n");

		String disposition = stringBuilder.toString();
		return disposition;
	}

	// The multipart body: the file as one part between the boundaries.
	private static void writeFilePart(URLConnection connection, String boundary, File file) throws IOException {
		OutputStream out = connection.getOutputStream();
		InputStream in = new FileInputStream(file);
		try {
			out.write(("--" + boundary + "\r\n" + setFile("file", file.getName())
					+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.flush();
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	// 펌웨어 패키지 업로드
	public static String requestUploadFirmwareBBX(String path) {
		String requestURL = String.format("http://%s%s", BASE_URL, API_UPLOAD_FIRMWARE);
		String retValue = "Unknown Error";

		try {
			URL siteURL = new URL(requestURL);
			File file = new File(path);

			// Random 이름 생성 (boundary)
			String boundary;
			// The boundary is the hex form of the current millisecond time, e.g. 255 ms gives
			// "ff"; it only has to be absent from the file bytes.
			boundary = Long.toHexString(System.currentTimeMillis());

			URLConnection httpConnection = (URLConnection) FirebasePerfUrlConnection.instrument(siteURL.openConnection());
			httpConnection.setDoOutput(true);
			httpConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			writeFilePart(httpConnection, boundary, file);

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlPullParser = factory.newPullParser();
			xmlPullParser.setInput(httpConnection.getInputStream(), null);

			int eventType = xmlPullParser.next();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {

					String nodeName = xmlPullParser.getName();

					if (nodeName.equalsIgnoreCase("set_cfg")) { //
						// 아무것도 하지 않고
						// 넘어간다.
					} else if (nodeName.equalsIgnoreCase("result")) { //
						// 여기서부터는
						// 앞의 tag와
						// 무관함.
						String result = xmlPullParser.nextText();

						if ("ok".equalsIgnoreCase(result)) {
							retValue = "";
						}
					} else if ("msg".equalsIgnoreCase(nodeName)) { //
						// 정상적인
						// 결과가
						// 아니면 msg
						// 내용을
						// 저장해둔다.
						retValue = xmlPullParser.nextText();
					}
				}

				eventType = xmlPullParser.next();
			}
			return retValue;
		} catch (Exception e) {
			e.printStackTrace();
			retValue = e.getMessage();
		}
		return retValue;
	}

	// Safe drice 패키지 업로드
	public static String requestUploadSafeDriveBBX(String path) {
		String requestURL = String.format("http://%s%s", BASE_URL, API_UPLOAD_SAFEDRIVE);
		String retValue = "Unknown Error";

		try {
			URL siteURL = new URL(requestURL);
			File file = new File(path);

			// Random 이름 생성 (boundary)
			String boundary;
			boundary = Long.toHexString(System.currentTimeMillis());

			URLConnection httpConnection = (URLConnection) FirebasePerfUrlConnection.instrument(siteURL.openConnection());
			httpConnection.setDoOutput(true);
			httpConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			writeFilePart(httpConnection, boundary, file);

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlPullParser = factory.newPullParser();
			xmlPullParser.setInput(httpConnection.getInputStream(), null);

			int eventType = xmlPullParser.next();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {

					String nodeName = xmlPullParser.getName();

					if (nodeName.equalsIgnoreCase("set_cfg")) { //
						// 아무것도 하지 않고
						// 넘어간다.
					} else if (nodeName.equalsIgnoreCase("result")) { //
						// 여기서부터는
						// 앞의 tag와
						// 무관함.
						String result = xmlPullParser.nextText();

						if ("ok".equalsIgnoreCase(result)) {
							retValue = "";
						}
					} else if ("msg".equalsIgnoreCase(nodeName)) { //
						// 정상적인
						// 결과가
						// 아니면 msg
						// 내용을
						// 저장해둔다.
						retValue = xmlPullParser.nextText();
					}
				}

				eventType = xmlPullParser.next();
			}
			return retValue;
		} catch (Exception e) {
			e.printStackTrace();
			retValue = e.getMessage();
		}
		return retValue;
	}

	// TBT 정보 전송
	public static String requestTBTToBBX(String url) {
		String requestURL = url;
		String retValue = "Unknown Error";
		InputStream inputStream = null;

		try {
			URL siteURL = new URL(requestURL);

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlPullParser = factory.newPullParser();
			inputStream = FirebasePerfUrlConnection.openStream(siteURL);
			xmlPullParser.setInput(inputStream, null);

			int eventType = xmlPullParser.next();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {

					String nodeName = xmlPullParser.getName();

					if (nodeName.equalsIgnoreCase("tbt")) { //
						// 아무것도 하지 않고
						// 넘어간다.
					} else if (nodeName.equalsIgnoreCase("result")) { //
						// 여기서부터는
						// 앞의 tag와
						// 무관함.
						String result = xmlPullParser.nextText();

						if ("ok".equalsIgnoreCase(result)) {
							retValue = "";
						}
					} else if ("msg".equalsIgnoreCase(nodeName)) { //
						// 정상적인
						// 결과가
						// 아니면 msg
						// 내용을
						// 저장해둔다.
						retValue = xmlPullParser.nextText();
					}
				}

				eventType = xmlPullParser.next();

			}
			return retValue;
		} catch (Exception e) {
			e.printStackTrace();
			retValue = e.getMessage();
		} finally {
			closeQuietly(inputStream);
		}
		return retValue;
	}

	/**
	 * AR3D의 데이터를 업데이트한다.
	 */
	public static String updateAtlan3D(Bundle bundle) {
		String url = String.format("http://%s%s", BASE_URL, "/cdr/tbt?");
		url += "speed=" + String.valueOf(bundle.getInt("SPEED", 0));
		url += "&event=" + String.valueOf(bundle.getInt("EVENT", 0));
		url += "&hour=" + String.valueOf(bundle.getInt("TIME_REMAIN_HOUR", 0));
		url += "&min=" + String.valueOf(bundle.getInt("TIME_REMAIN_MINUTE", 0));
		url += "&dis_arrival=" + String.valueOf(bundle.getInt("DISTANCE_ARRIVAL", 0));
		url += "&dis_event=" + String.valueOf(bundle.getInt("DISTANCE_EVENT", 0));
		url += "&dis_next=" + String.valueOf(bundle.getInt("DISTANCE_NEXT", 0));
		url += "&next=" + String.valueOf(bundle.getInt("NEXT", 0));
		url += "&safe=" + String.valueOf(bundle.getInt("SAFE", 0));
		url += "&dis_safe=" + String.valueOf(bundle.getInt("DISTANCE_SAFE", 0));
		url += "&limit=" + String.valueOf(bundle.getInt("LIMIT", 0));
		return requestTBTToBBX(url);
	}

	/**
	 * 인터넷 상태를 체크함.
	 */
	public static boolean checkNetConnect(Context context) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null) {
				boolean isOn = networkInfo.isConnected();
				if (isOn) {
					return true;
				}
			}
		} catch (Exception e) {
			Logger.d("tag", "Connection state error");
		}
		return false;
	}

	/**
	 * Returns an object with temperature, weather and dust strings taken from the currWeather and
	 * idxWeather sections. The coordinates are inserted without encoding.
	 */
	public static JsonObject getWeather(String x, String y) {
		InputStreamReader isr = null;
		String authKey = "YOUR_WEATHER_AUTH_KEY";
		String api = "http://apis.atlan.co.kr/weather/weatherInfo.json?authKey=" + authKey + "&coordX=" + x + "&coordY=" + y;
		JsonObject returnObj = new JsonObject();

		try {
			URL url = new URL(api);
			isr = new InputStreamReader(FirebasePerfUrlConnection.openStream(url));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Properties are added only after all three reads succeed. If opening the stream failed,
		// isr is still null, parsing fails here, and the empty object is returned; the result is
		// never null.
		try {
			JsonParser jsonParser = new JsonParser();
			JsonObject json = (JsonObject) jsonParser.parse(isr);

			JsonObject tmp = (JsonObject) json.get("currWeather");
			String ta = tmp.get("ta").getAsString();
			String wf_txt = tmp.get("wf_txt").getAsString();

			tmp = (JsonObject) json.get("idxWeather");
			String pm10_txt = tmp.get("pm10_txt").getAsString();

			returnObj.addProperty("temperature", ta);
			returnObj.addProperty("weather", wf_txt);
			returnObj.addProperty("dust", pm10_txt);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnObj;
	}
}
