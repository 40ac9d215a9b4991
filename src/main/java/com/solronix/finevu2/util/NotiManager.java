/*
 * Builds and posts the app's status-bar notifications, either a long-text message or a photo
 * loaded from a file path, each carrying a tap action that opens an Intent. Each public send
 * method picks its path by API level: below Android 8.0 (API 26) it builds a platform Notification
 * itself and posts it through notification(), which cancels the id first. From API 26 on, it hands
 * the raw Intent to a showXxxOver26 method, which registers the shared high-importance channel and
 * posts directly. Notification ids come from the NOTI_ID_ constants, and posting again with an id
 * replaces the earlier notification.
 */
package com.solronix.finevu2.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.solronix.finevu2.Constants;
import com.solronix.finevu2.R;
import com.solronix.finevu2.ui.HomeActivity;

import java.io.File;

public class NotiManager {
    /**
     * Supplies string resources, the FileProvider lookup and the pre-26 builders, and is the
     * context handed to the API 26+ methods; mNotiManager is read once from the application
     * context and is used only by notification() and cancelNotification().
     */
    private Context mContext;
    private NotificationManager mNotiManager;

    /**
     * Ids passed to notify(); a post with an id already showing replaces that notification, so
     * separate constants let these kinds of alert show side by side.
     */
    public static final int NOTI_ID_PARKING_POSITION      = 0;
    public static final int NOTI_ID_PARKING_CAM           = 1;
    public static final int NOTI_ID_PARKING_IMG           = 2;
    public static final int NOTI_ID_DAPART                = 3;
    public static final int NOTI_ID_PARKING_EVENT         = 4;
    public static final int NOTI_ID_UPDATE                = 5;
    public static final int NOTI_ID_BATTERY               = 6;
    public static final int NOTI_ID_PARKING_TIME          = 7;
    public static final int NOTI_ID_E_CALL                = 8;
    public static final int NOTI_ID_LOCATION_SERVICE_DISABLED = 9;
    public static final int NOTI_ID_LOW_BATT              = 10;
    public static final int NOTI_ID_LOW_BATT_OFF          = 11;
    public static final int NOTI_ID_TEMP_OFF              = 12;
    public static final int NOTI_ID_TIME_OFF              = 13;
    public static final int NOTI_ID_POWER_BTN_OFF         = 14;
    public static final int NOTI_ID_TOW                   = 15;
    public static final int NOTI_ID_SERVER_NOTI           = 16;

    public static final int NOTI_ID_LTE_EXPIRED_30          = 20;
    public static final int NOTI_ID_LTE_EXPIRED_7           = 21;
    public static final int NOTI_ID_LTE_EXPIRED             = 22;

    /**
     * The manager is taken from the application context, so it does not depend on the lifetime of
     * the passed context.
     */
    public NotiManager(Context _context) {
        mContext = _context;
        mNotiManager = (NotificationManager) _context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }



    /**
     * Posts a text notification on the API 26+ path. The channel is re-registered on every call;
     * Android treats a repeat registration of an existing channel id as an update of its name
     * only, so the importance fixed on the first call stays in force.
     */
    public void showNotificationOver26(Context context, int noti_id, String title, String desc, Intent intent) {
        NotificationManager noti_manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String CHANNEL_ID = "finevu_channel-01";
        String CHANNEL_NAME = "FineVu";

        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        noti_manager.createNotificationChannel(channel);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(mContext.getString(R.string.app_name))
                .setContentText(desc)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // The expanded view shows the app name as its title and the full desc; the collapsed view
        // shows only the content text.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
        bigTextStyle.setSummaryText("더보기 +");
        bigTextStyle.setBigContentTitle(mContext.getString(R.string.app_name));
        bigTextStyle.bigText(desc);

        // A single-entry stack: tapping starts just this intent's activity, with no parent
        // activities added above it.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(intent);
        // The notification id is the request code here, so notifications with different ids keep
        // their own extras. A newer post with the same id still overwrites them.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(noti_id, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        Notification noti = builder.build();
        // Posts straight through the context's manager without cancelling first, so an existing
        // notification with this id is updated in place.
        noti_manager.notify(noti_id, noti);
    }


    // Shows a notification that opens the given intent when clicked.
    public void sendNotificationBigText(String message, int noti_id, Intent intent) {
        // Request code 0 means every pre-26 notification from this method whose intent matches
        // another's by action, data, type, component and categories shares one PendingIntent, and
        // FLAG_UPDATE_CURRENT swaps in the extras of the latest post.
        PendingIntent resultIntent = PendingIntent.getActivity(
                mContext.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Build.VERSION_CODES.O is API 26, the level from which posting requires a channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Create notification and show it
            Notification.Builder notificationBuilder = new Notification.Builder(mContext.getApplicationContext())
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setTicker(mContext.getString(R.string.app_name))
                    .setContentTitle(mContext.getString(R.string.app_name))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setNumber(0)
                    .setSound(soundUri)
                    .setContentIntent(resultIntent);

            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(notificationBuilder);
            bigTextStyle.setSummaryText("더보기 +");
            bigTextStyle.setBigContentTitle(mContext.getString(R.string.app_name));
            bigTextStyle.bigText(message);

            // Goes through notification(), which cancels the id before posting it again.
            notification(noti_id, notificationBuilder.build());
        } else {
            // The raw intent is passed on, and the API 26+ method builds its own PendingIntent
            // keyed by noti_id.
            showNotificationOver26(mContext, noti_id, "파인뷰", message, intent);
        }
    }


    // Shows a notification that opens HomeActivity with the command when clicked.
    public void sendNotificationBigText(String message, int noti_id) {
        // Create an intent that will be fired when user clicks the notification.
        Intent intent = new Intent(mContext, HomeActivity.class);
        // HomeActivity can read the id back from the NOTI_CMD extra to tell which notification
        // opened it.
        intent.putExtra(Constants.NOTI_CMD, noti_id);

        // Every intent from this overload targets the same component, so on the pre-26 path they
        // all share this one PendingIntent. Its NOTI_CMD extra always holds the id of the most
        // recent post, even when an older notification is the one tapped.
        PendingIntent resultIntent = PendingIntent.getActivity(
                mContext.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Create notification and show it
            Notification.Builder notificationBuilder = new Notification.Builder(mContext.getApplicationContext())
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setTicker(mContext.getString(R.string.app_name))
                    .setContentTitle(mContext.getString(R.string.app_name))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setNumber(0)
                    .setSound(soundUri)
                    .setContentIntent(resultIntent);

            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(notificationBuilder);
            bigTextStyle.setSummaryText("더보기 +");
            bigTextStyle.setBigContentTitle(mContext.getString(R.string.app_name));
            bigTextStyle.bigText(message);

            notification(noti_id, notificationBuilder.build());
        } else {
            showNotificationOver26(mContext, noti_id, "파인뷰", message, intent);
        }
    }

    /**
     * The API 26+ path for photo notifications, using the same channel id as the text variant, so
     * both kinds share one channel setting in system settings.
     */
    public void showNotificationPictureOver26(Context context, int noti_id, String title, String desc, Bitmap bitmap, Intent intent) {
        NotificationManager noti_manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String CHANNEL_ID = "finevu_channel-01";
        String CHANNEL_NAME = "FineVu";

        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        noti_manager.createNotificationChannel(channel);

        // setAutoCancel removes this notification from the shade once it is tapped, like the
        // text variant.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(mContext.getString(R.string.app_name))
                .setContentText(desc)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(builder);
        bigPictureStyle.setSummaryText("더보기 +");
        // The second setSummaryText replaces the first, so the line shown under the picture is
        // desc.
        bigPictureStyle.setSummaryText(desc);
        bigPictureStyle.bigPicture(bitmap);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(intent);
        // Request code 0 is shared, but PendingIntent matching also compares the intent's data
        // URI, so each distinct image path gets its own PendingIntent.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        Notification noti = builder.build();
        noti_manager.notify(noti_id, noti);
    }



    /**
     * Shows a photo notification whose tap opens imgPath in an image viewer. The viewer intent is
     * built first, then the file is decoded, and nothing is posted when decoding fails.
     */
    public void sendNotificationBigPicture(String message, int noti_id, String imgPath) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The authority must match the FileProvider declared in the manifest. getUriForFile
            // throws IllegalArgumentException for a file outside the provider's configured paths,
            // and this happens before the null check below.
            Uri fileUri = FileProvider.getUriForFile(mContext, "com.solronix.finevu2.FinevuApp.fileprovider", new File(imgPath));

            intent.setDataAndType(fileUri,"image/*");
        } else {
            intent.setDataAndType(Uri.parse("file://" + imgPath), "image/*");
        }

        // Decodes the whole image at full size into memory; the result is null for a missing or
        // unreadable file.
        Bitmap img = BitmapFactory.decodeFile(imgPath);
        if (img == null) return;


        PendingIntent resultIntent = PendingIntent.getActivity(
                mContext.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Create notification and show it
            Notification.Builder notificationBuilder = new Notification.Builder(mContext.getApplicationContext())
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setTicker(mContext.getString(R.string.app_name))
                    .setContentTitle(mContext.getString(R.string.app_name))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setNumber(0)
                    .setSound(soundUri)
                    .setContentIntent(resultIntent);

            Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle(notificationBuilder);
            bigPictureStyle.setSummaryText("더보기 +");
            bigPictureStyle.setBigContentTitle(mContext.getString(R.string.app_name));
            // As on the API 26+ path, this replaces the fixed summary set two lines above, so the
            // message is shown under the picture.
            bigPictureStyle.setSummaryText(message);
            bigPictureStyle.bigPicture(img);

            notification(noti_id, notificationBuilder.build());
        } else {
            showNotificationPictureOver26(mContext, noti_id, "파인뷰", message, img, intent);
        }
    }

    /**
     * Cancelling first makes the post a fresh notification rather than an in-place update, so it
     * alerts again. Nothing happens when no manager was obtained.
     */
    public void notification(int noti_id, Notification noti) {
        if (mNotiManager != null) {
            cancelNotification(noti_id);
            mNotiManager.notify(noti_id, noti);
        }
    }

    /**
     * Silently does nothing if the system returned no NotificationManager.
     */
    public void cancelNotification(int noti_id) {
        if (mNotiManager != null) {
            mNotiManager.cancel(noti_id);
        }
    }



}
