/*
 * Shows and updates a single notification for encoding progress. One builder is kept and changed
 * in place by every method, so the title, text and tap action persist across calls until
 * overwritten, and each notify replaces the previous notification under the same ID.
 * getForegroundNotification builds the first version without posting it; the other methods post
 * it, and cancel removes it.
 */
package com.oblavan.videocompressor.encode;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.oblavan.android_util.NotificationUtil;
import com.oblavan.videocompressor.activity.MainActivity;

public class EncodeNotification {

    public static final int FOREGROUND_NOTIFICATION_ID = -1;

    private Context context;
    private NotificationCompat.Builder mBuilder;
    private NotificationManagerCompat notificationManagerCompat;

    public EncodeNotification(Context context, String channel, int iconResId) {
        this.context = context;
        this.mBuilder = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(iconResId)
                .setOnlyAlertOnce(true) // don't alert again when the notification is updated
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        this.notificationManagerCompat = NotificationManagerCompat.from(context);
        // The channel is created with high importance while the builder's priority is default; on
        // platforms without channels only the priority applies.
        NotificationUtil.createNotificationChannel(context, channel, NotificationManagerCompat.IMPORTANCE_HIGH);
    }

    public Notification getForegroundNotification(String title, String text) {
        mBuilder.setContentTitle(title)
                .setOngoing(false)
                .setContentIntent(getPendingIntent(context, FOREGROUND_NOTIFICATION_ID, getNotificationIntent()))
                .setProgress(0, 0, false);

        // From Android N the text goes in the subtext slot and content text is cleared; earlier
        // versions use content text and clear subtext, so only one slot holds it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mBuilder.setSubText(text);
            mBuilder.setContentText(null);
        } else {
            mBuilder.setContentText(text);
            mBuilder.setSubText(null);
        }

        return mBuilder.build();
    }

    public void notifyProgress(int progress, boolean indeterminate) {
        // Progress is on a 0 to 100 scale, e.g. 45 draws a bar 45% full; title and text stay as
        // last set.
        mBuilder.setProgress(100, progress, indeterminate);
        notificationManagerCompat.notify(EncodeNotification.FOREGROUND_NOTIFICATION_ID, mBuilder.build());
    }

    public void notifyProgress(String title, String text, int progress, boolean indeterminate) {
        mBuilder.setContentTitle(title)
                .setProgress(100, progress, indeterminate);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mBuilder.setSubText(text);
            mBuilder.setContentText(null);
        } else {
            mBuilder.setContentText(text);
            mBuilder.setSubText(null);
        }

        notificationManagerCompat.notify(EncodeNotification.FOREGROUND_NOTIFICATION_ID, mBuilder.build());
    }

    public void notify(String title, String text) {
        mBuilder.setContentTitle(title)
                .setProgress(0, 0, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mBuilder.setSubText(text);
            mBuilder.setContentText(null);
        } else {
            mBuilder.setContentText(text);
            mBuilder.setSubText(null);
        }

        notificationManagerCompat.notify(EncodeNotification.FOREGROUND_NOTIFICATION_ID, mBuilder.build());
    }

    private static PendingIntent getPendingIntent(Context context, int requestCode, Intent intent) {
        // Returns null when no intent is given, leaving no tap action; FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing pending intent with the same request code.
        PendingIntent pending = null;
        if (intent != null)
            pending = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pending;
    }

    public void cancel() {
        notificationManagerCompat.cancel(FOREGROUND_NOTIFICATION_ID);
    }

    private Intent getNotificationIntent() {
        return new Intent(context, MainActivity.class);
    }

}
