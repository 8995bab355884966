/*
 * Posts one reminder notification each time its broadcast arrives, but only while the boolean
 * "noti" in "camchkpref" is true. Tapping the notification starts the app's launch intent through
 * an immutable PendingIntent, and the notification then clears itself.
 */
package ob.split.photo.photosplit.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ob.split.photo.photosplit.R;

/**
 * Receives the daily 9:00 alarm and, while the "noti" preference is on, posts a reminder that
 * opens the app.
 */
public class SplitCamera_Notification extends BroadcastReceiver {
    static final String CHANNEL_ID = "daily_reminder";

    @Override
    public void onReceive(Context context, Intent intent) {
        // An unset preference reads as false, so nothing is posted until the preference is turned
        // on.
        if (!context.getSharedPreferences("camchkpref", Context.MODE_PRIVATE).getBoolean("noti", false))
            return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with request code 0 instead of
        // making a new one.
        PendingIntent tap = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every receive; creating a channel that already exists with the same id has
            // no further effect.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Daily reminder", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.ic_capture)
                .setContentTitle(context.getString(R.string.splitcamera_app_name))
                .setContentText("Take a split photo today")
                .setContentIntent(tap)
                .setAutoCancel(true);
        // The fixed id 1 means a new reminder replaces an earlier one instead of stacking.
        manager.notify(1, builder.build());
    }
}
