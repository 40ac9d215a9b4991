/*
 * Works out whether a newer dashcam firmware, a newer speed-camera/parking data set, or a newer
 * app release is available. retrieveVersions asks HttpManager for the server versions and the
 * store version, then saves them in prefs and in static fields. isRequiredUpdate() later reads
 * those prefs together with the installed versions and sets the three static flags. Because the
 * fields are static, every instance shares them, and any reader sees the most recent write.
 * checkUpdate runs the fetch on a background thread, so the flags only reflect fresh data once
 * that thread has finished.
 */
package com.solronix.finevu2.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.solronix.finevu2.FinevuApp;
import com.solronix.finevu2.network.HttpManager;

import java.util.HashMap;

public class UpdateManager {
    /**
     * Always built from the application instance's context, so every UpdateManager reads and
     * writes the same preference store.
     */
    PrefManager prefManager;
    private static final String TAG = "UpdateManager";
    private Context mContext;
    public static String devAppVer = "";      // 폰 앱 버전
    public static String devFWver = "";       // 단말 펌웨어 버전
    public static String devSafeDriveVer = "";// 단말 안전운전 버전

    /**
     * Set by retrieveVersions from the server reply, and also mirrored into prefs under the
     * matching PREF_KEY_* keys.
     */
    public static String firmwareCRC = "";
    public static String firmwareFileLink = "";
    public static String firmwareServerVersion = "";        // 서버에 있는 펌웨어 버전
    public static String googleplayAppVersion = "";         // play store에 등록된 앱 버전
    public static String safedriveCRC = "";
    public static String safedriveFileLink = "";
    public static String safedriveServerVersion = "";

    /**
     * Written by isRequiredUpdate(); they stay false until it first runs.
     */
    public static boolean bIsNewVersionAvailableFirmware = false;
    public static boolean bIsNewVersionAvailableSafedrive  = false;
    public static boolean bIsNewVersionAvailableApp = false;

    /**
     * Snapshots the device and app versions into the static fields. These are not refreshed later,
     * which is why isRequiredUpdate() re-reads prefs itself.
     */
    public UpdateManager(Context context) {
        mContext = context;
        prefManager = new PrefManager(FinevuApp.getSharedInstance().getApplicationContext());

        devFWver = prefManager.getString("PREF_KEY_FW_VER", "");      // 단말 펌웨어 버전
        devSafeDriveVer = prefManager.getString("PREF_KEY_PARKINGCAM_VER", "");// 단말 안전운전 버전
        devAppVer = getCurrentAppVersion();    // 폰 앱 버전
    }
    /**
     * Compares the stored server and store versions against the installed ones, using the
     * digits-only rule of the private overload. It returns true if any of the three flags is set.
     */
    public boolean isRequiredUpdate() {
        String serverFwVer = prefManager.getString("PREF_KEY_FW_SERVER_VER", "");        // 서버에 있는 펌웨어 버전
        String serverSafeDriveVer = prefManager.getString("PREF_KEY_SAFEDRIVE_SERVER_VER", "");        // 서버에 있는 안전운전 버전

        String playStoreAppVer = prefManager.getString("PREF_KEY_GOOGLEPLAY_APP_VER", "");         // play store에 등록된 앱 버전

        // These locals hide the static fields of the same name, so the check uses the current
        // prefs rather than the values captured in the constructor.
        String devFWver = prefManager.getString("PREF_KEY_FW_VER", "");      // 단말 펌웨어 버전
        String devSafeDriveVer = prefManager.getString("PREF_KEY_PARKINGCAM_VER", ""); // 단말 안전운전 버전
        String localAppVer = getCurrentAppVersion();    // 폰 앱 버전

        bIsNewVersionAvailableFirmware = isRequiredUpdate(devFWver, serverFwVer);
        // The region defaults to 8 when unset. For any other region the safedrive flag is left at
        // its previous value rather than reset, so it still counts in the result below.
        int region = prefManager.getInt("PREF_KEY_SET_REGION", 8);
        if (region == 8) {
            bIsNewVersionAvailableSafedrive = isRequiredUpdate(devSafeDriveVer, serverSafeDriveVer);
        }
        bIsNewVersionAvailableApp = isRequiredUpdate(localAppVer, playStoreAppVer);

        return (bIsNewVersionAvailableFirmware || bIsNewVersionAvailableSafedrive || bIsNewVersionAvailableApp);
    }

    /**
     * Synchronized on the instance, so overlapping calls on one UpdateManager run one after
     * another. Separate instances can still interleave their writes to the shared static fields.
     */
    public synchronized void retrieveVersions() {
        String model = "";

        try {
            // An exception at any step below skips all later steps, so a failed firmware lookup
            // also skips the safedrive and app version checks.
            model = prefManager.getString("model", " - ");
            //================================= F/W version========================================//
            HashMap<String, String> hashData = HttpManager.getFirmwareUpdateInfo(model);
            // A null or empty reply goes to the else branch, which blanks the stored server
            // version so a stale value cannot keep reporting an update.
            if (hashData != null && hashData.size() != 0) {
                firmwareServerVersion = hashData.get("version");
                firmwareFileLink = hashData.get("fileLink");
                firmwareCRC = hashData.get("CRC");
                prefManager.setString("PREF_KEY_FW_SERVER_VER", firmwareServerVersion);
                prefManager.setString("PREF_KEY_FW_FILE_LINK", firmwareFileLink);
                prefManager.setString("PREF_KEY_FW_FILE_CRC", firmwareCRC);

                Logger.e(TAG, "***** firmwareServerVersion : " + firmwareServerVersion);
                Logger.e(TAG, "***** firmwareFileLink : " + firmwareFileLink);
                Logger.e(TAG, "***** firmwareCRC : " + firmwareCRC);

            } else {
                firmwareServerVersion = "";
                firmwareFileLink = "";
                firmwareCRC = "";
                prefManager.setString("PREF_KEY_FW_SERVER_VER", "");
                prefManager.setString("PREF_KEY_FW_FILE_LINK", "");
                prefManager.setString("PREF_KEY_FW_FILE_CRC", "");
            }

            //================================= parking cam version========================================//
            int region = prefManager.getInt("PREF_KEY_SET_REGION", 8);
            if (region == 8) {
                // The safedrive data is looked up under the fixed model name "speedcam_parking"
                // instead of the device model.
                HashMap<String, String> hashDataSafedrive = HttpManager.getFirmwareUpdateInfo("speedcam_parking");
                // With no else branch here, an empty reply leaves the previously stored safedrive
                // version and link in place.
                if (hashDataSafedrive != null && hashDataSafedrive.size() != 0) {
                    safedriveServerVersion = hashDataSafedrive.get("version");
                    safedriveFileLink = hashDataSafedrive.get("fileLink");
                    safedriveCRC = hashDataSafedrive.get("CRC");

                    Logger.e(TAG, "***** safedriveServerVersion : " + safedriveServerVersion);
                    Logger.e(TAG, "***** safedriveFileLink : " + safedriveFileLink);
                    Logger.e(TAG, "***** safedriveCRC : " + safedriveCRC);

                    prefManager.setString("PREF_KEY_SAFEDRIVE_SERVER_VER", safedriveServerVersion);
                    prefManager.setString("PREF_KEY_SAFEDRIVE_FILE_LINK", safedriveFileLink);
                    prefManager.setString("PREF_KEY_SAFEDRIVE_FILE_CRC", safedriveCRC);
                }
            }

            //================================= 어플리케이션 version========================================//
            googleplayAppVersion = getGoogleplayAppVersion();
            // A failed store lookup stores "", which the comparison treats as no update.
            prefManager.setString("PREF_KEY_GOOGLEPLAY_APP_VER", googleplayAppVersion);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns at once and does the lookup on a new thread, so calling isRequiredUpdate() right
     * after this sees the prefs from the previous run.
     */
    public void checkUpdate() {
        new Thread() {
            @Override
            public void run() {
                retrieveVersions();
            }
        }.start();
    }

    /**
     * Returns "" when the lookup throws.
     */
    public static String getGoogleplayAppVersion() {
        String version = "";
        try {
            version = HttpManager.getGoogleAppVersion();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    private String getCurrentAppVersion() {
        // Kept if the package lookup fails. If versionName is null, the comparison treats it as no
        // update.
        String version = "0.0.0";
        try {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            version = pi.versionName;
            Log.e("", "device_version : " + pi.versionName + "   " + pi.versionCode);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    // Compares versions by their digits with the dots removed.
    private boolean isRequiredUpdate(String localVersion, String serverVersion) {
        // Returns true only when both versions are non-empty, both parse as integers after the
        // dots are removed, and the server value is larger. A null, empty or non-numeric input
        // gives false.
        boolean ret = false;
        try {
            if ( (localVersion == null) || (serverVersion == null) ||
                    localVersion.isEmpty()  || serverVersion.isEmpty()) {
                return ret;
            }
            // For example, local "1.2.3" becomes 123 and server "1.2.4" becomes 124; since 124 >
            // 123, an update is reported.
            localVersion = localVersion.replace(".", "");
            serverVersion = serverVersion.replace(".", "");

            // Suffixes such as "1.2.3-beta" throw NumberFormatException, which the catch below
            // turns into false.
            int local = Integer.parseInt(localVersion);
            int server = Integer.parseInt(serverVersion);

            Logger.d(TAG, "local Version : "+local+", server Version : "+server);
            if (server > local) {
                ret = true;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return ret;
   }
}
