package com.oblavan.android_util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationUtil {

    /**
     * Channels exist from Android O on; before that this does nothing. The id is also the name
     * the user sees.
     */
    public static void createNotificationChannel(Context context, String id, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(id, id, importance));
        }
    }
}
