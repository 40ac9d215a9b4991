package com.solronix.finevu2.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * Small helpers shared by screens and services: local broadcasts, time and date text, files,
 * and device state.
 */
public class Util {
    private static final String TAG = "Util";

    /**
     * Receivers read a text payload from the "string" extra and a command number from "cmd".
     */
    public static void sendLoaclBroadcast(String action, Context context, String msg) {
        Intent intent = new Intent(action);
        intent.putExtra("string", msg);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendLoaclBroadcast(String action, Context context, int cmd) {
        Intent intent = new Intent(action);
        intent.putExtra("cmd", cmd);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendLoaclBroadcast(Context context, String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }

    /**
     * Status text for the log. It is also broadcast under the given action with the text in
     * "string"; a null action reaches no receiver, so the text only goes to the log.
     */
    public static void sendLocalBroadcast(Context context, String action, String msg) {
        Logger.d(TAG, msg);
        Intent intent = new Intent(action);
        intent.putExtra("string", msg);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Epoch milliseconds as "yyyy-MM-dd HH:mm:ss" in the device time zone.
     */
    public static String millisecondToDate(long millisecond) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
        return format.format(new Date(millisecond));
    }

    /**
     * Reverse of millisecondToDate: "yyyy-MM-dd HH:mm:ss" to epoch milliseconds.
     */
    public static long getCurrentTime(String time) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
        return format.parse(time).getTime();
    }

    public static String getCurrentFormattedTime() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.KOREA);
        return format.format(new Date());
    }

    /**
     * Whole seconds since startTime (epoch milliseconds).
     */
    public static long getElapsedTime(long startTime) {
        return (System.currentTimeMillis() - startTime) / 1000;
    }

    /**
     * Days from the given date to today: negative before the date ("D-5" is five days left),
     * 0 on the day, positive after it. The date is YYYY-MM-DD or YYYY.MM.DD.
     */
    public static int getDDay(String date) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA);
        Date endDate = format.parse(date.replace(".", "-"));

        Calendar end = Calendar.getInstance();
        end.setTime(endDate);
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        // Rounded, so an hour gained or lost at a daylight-saving change does not shift the count.
        return (int) Math.round((today.getTimeInMillis() - end.getTimeInMillis()) / (24.0 * 60 * 60 * 1000));
    }

    public static boolean isNumeric(String str) {
        return str.matches("[0-9]+");
    }

    public static float convertPixelsToDp(float px, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return px / ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * True when either the GPS or the network location provider is on.
     */
    public static boolean checkLocationServiceEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * CRC-32 of a file, or -1 when the file can't be read.
     */
    public static long getCRC32Value(String filePath) {
        CRC32 crc32 = new CRC32();
        try (InputStream in = new FileInputStream(filePath)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                crc32.update(buffer, 0, len);
            }
        } catch (IOException e) {
            Logger.e(TAG, "getCRC32Value", e);
            return -1;
        }
        return crc32.getValue();
    }

    private static File getDownloadFolder(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Copies the picked content into the app's download folder under its display name and returns
     * the copy's path, or "" when the copy fails.
     */
    public static String copyFileToLocal(Context context, Uri uri) {
        String fileName = uri.getLastPathSegment();
        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                fileName = cursor.getString(0);
            }
            cursor.close();
        }

        File folder = getDownloadFolder(context);
        folder.mkdirs();
        File dest = new File(folder, new File(fileName).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (Exception e) {
            Logger.e(TAG, "copyFileToLocal", e);
            return "";
        }
        Logger.d(TAG, "copyFileToLocal : " + dest.getPath());
        return dest.getPath();
    }

    /**
     * Removes earlier copies made by copyFileToLocal.
     */
    public static void deleteDownloadFolder(Context context) {
        deleteDirectory(getDownloadFolder(context).getPath());
    }

    /**
     * Deletes the folder with everything in it.
     */
    public static void deleteDirectory(String path) {
        File dir = new File(path);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file.getPath());
                } else {
                    file.delete();
                }
            }
        }
        dir.delete();
    }

    /**
     * Address line of the place, "" when none is found and "-" when the lookup fails.
     */
    public static String getLocationAddress(Context context, double lat, double lon) {
        String address = "";
        Geocoder geocoder = new Geocoder(context);
        try {
            List<Address> list = geocoder.getFromLocation(lat, lon, 1);
            if (list != null && list.size() > 0) {
                address = list.get(0).getAddressLine(0).replace("null", " ");
            }
        } catch (IOException e) {
            e.printStackTrace();
            address = "-";
        }
        return address;
    }

    /**
     * Id of the resource with this name and type ("drawable", "string"...) in the package, 0 when
     * there is none.
     */
    public static int getResourceId(Context context, String name, String type, String packageName) {
        return context.getResources().getIdentifier(name, type, packageName);
    }

    public static boolean isServiceRunning(Context context, String serviceClassName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClassName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The phone's Wi-Fi IPv4 address as text, or null when it can't be read.
     */
    public static String wifiIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

        // The lowest byte of the number holds the first octet.
        byte[] ipBytes = new byte[]{(byte) ipAddress, (byte) (ipAddress >> 8), (byte) (ipAddress >> 16), (byte) (ipAddress >> 24)};

        try {
            return InetAddress.getByAddress(ipBytes).getHostAddress();
        } catch (UnknownHostException e) {
            Logger.e(TAG, "Unable to get host address.");
            return null;
        }
    }

    /**
     * Asks the Bluetooth link (bt.BluetoothService) to send command cmd, a Constants.CMD_* index.
     * Like the remote-control buttons it goes out as a broadcast limited to this package, and the
     * reply comes back as a local broadcast.
     */
    public static void sendCmd(Context context, int cmd) {
        Logger.d(TAG, "[sendCmd] " + cmd);
        Intent intent = new Intent();
        intent.setAction("com.solronix.finevu2.br_send_cmd");
        intent.setPackage("com.solronix.finevu2");
        intent.putExtra("cmd", cmd);
        context.sendBroadcast(intent);
    }
}
