/*
 * Wraps Firebase Cloud Messaging topic subscription and a Google Play services health check around
 * one shared application context. Topic calls are fire-and-forget: each starts an asynchronous
 * Firebase task whose outcome is only logged. The status check first looks at the installed
 * package's enabled flag. It then asks GoogleApiAvailability for a result code and reacts with a
 * toast, sometimes followed by a settings or store screen.
 */
package com.solronix.finevu2.fcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import com.solronix.finevu2.util.Logger;
import com.solronix.finevu2.util.PrefManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class FineFcmManager {
    private static final String TAG = FineFcmManager.class.getSimpleName();
    public static String mToken;
    /**
     * Single shared instance, created lazily by createInstance and never replaced.
     */
    private static FineFcmManager mFineFcmManager;
    private Context mContext;
    private PrefManager mPrefManager;

    private FineFcmManager(Context context) {
        this.mContext = context;
        mPrefManager = new PrefManager(context);
    }

    /**
     * Only the context from the first call is kept. Later calls return the existing instance and
     * ignore their argument.
     */
    public static FineFcmManager createInstance(Context context) {
        if (mFineFcmManager == null) {
            mFineFcmManager = new FineFcmManager(context);
        }
        return mFineFcmManager;
    }

    /**
     * Returns before the subscription finishes. Success or failure only appears in the log, so
     * callers cannot react to it.
     */
    public void setSubscribeTopic(String group) {
        FirebaseMessaging.getInstance().subscribeToTopic(group)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            Logger.d(TAG, "FCM setSubscribeTopic onComplete");
                        } else {
                            Logger.d(TAG, "FCM setSubscribeTopic failed");
                        }
                    }
                });
    }

    /**
     * Mirrors setSubscribeTopic: the unsubscription runs asynchronously and its result is only
     * logged.
     */
    public void unSubscribeTopic(String topic) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {

                        if (task.isSuccessful()) {
                            Logger.d(TAG, "FCM unSubscribeTopic onComplete");
                        } else {
                            Logger.d(TAG, "FCM unSubscribeTopic failed");
                        }
                    }
                });
    }

    /**
     * Shows a toast for each recognised problem and may open another screen. SUCCESS only logs,
     * and any result code not listed in the switch does nothing.
     */
    public void checkGooglePlayServiceStatus() {
        try {
            // Throws NameNotFoundException when the package is not installed. That case is only
            // logged, and execution continues to the availability switch below.
            if (!mContext.getPackageManager().getApplicationInfo(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE, 0).enabled) {
                Toast.makeText(mContext, "Google Play Service 활성화가 필요 합니다.", Toast.LENGTH_LONG).show();

                // Opens the system app-details page for Play services so the user can enable it.
                // The method then returns without running the availability check.
                final Intent applicationSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                applicationSettingsIntent.setData(Uri.parse("package:" + GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE));
                mContext.startActivity(applicationSettingsIntent);
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {

            Logger.e(TAG, "GOOGLE_PLAY_SERVICES_PACKAGE NameNotFoundException");
        }

        GoogleApiAvailability api = GoogleApiAvailability.getInstance();

        switch (api.isGooglePlayServicesAvailable(mContext)) {
            case ConnectionResult.SUCCESS:
                Logger.d(TAG, "# [checkGooglePlayServiceStatus] Google Play Service status : OK");
                break;
            case ConnectionResult.SERVICE_DISABLED:
                Toast.makeText(mContext, "Google Play Service 활성화가 필요 합니다.", Toast.LENGTH_LONG).show();
                break;
            case ConnectionResult.SERVICE_INVALID:
                Toast.makeText(mContext, "Google Play Service 가 인증되지 않았습니다..", Toast.LENGTH_LONG).show();
                break;
            // Both the outdated and the missing cases send the user to the Play services store
            // listing after the toast.
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                Toast.makeText(mContext, "Google Play Service 업데이트가 필요 합니다.", Toast.LENGTH_LONG).show();
                openPlayStore(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE);
                break;
            case ConnectionResult.SERVICE_MISSING:
                Toast.makeText(mContext, "Google Play Service 설치가 필요 합니다.", Toast.LENGTH_LONG).show();
                openPlayStore(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE);
                break;
        }
    }

    /**
     * Builds a store-details web URL with packageName appended as the id query parameter.
     */
    private void openPlayStore(String packageName) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
        // Marks the launched activity to be cleared from the task when that task is reset.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        mContext.startActivity(i);
    }
}
