/*
 * Stand-in for the maker's push SDK channel helper (com.renralia.vcode.fcm): makes the channel on
 * Android 8 and later, does nothing before.
 */
package com.renralia.vcode.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class VCRegisterNotificationChannel {

    public void create(Context context, String channelId, String channelName, int importance) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(channelId, channelName, importance));
        }
    }
}
