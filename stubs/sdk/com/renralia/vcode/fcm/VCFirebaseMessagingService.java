/*
 * Stand-in for the maker's push SDK service (com.renralia.vcode.fcm), which no registry serves.
 * A notification message or a data message ("title" / "message") is shown as a notice on the
 * remote channel; tapping it opens the app.
 */
package com.renralia.vcode.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class VCFirebaseMessagingService extends FirebaseMessagingService {

    /** The channel remote notices are posted on. */
    public static final String REMOTE_CHANNEL_ID = "general_1";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getNotification() != null) {
            MessageReceived(remoteMessage);
        } else {
            DataMessageReceived(remoteMessage);
        }
    }

    protected void MessageReceived(RemoteMessage remoteMessage) {
        showNotice(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
    }

    protected void DataMessageReceived(RemoteMessage remoteMessage) {
        showNotice(remoteMessage.getData().get("title"), remoteMessage.getData().get("message"));
    }

    private void showNotice(String title, String body) {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pending = PendingIntent.getActivity(this, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, REMOTE_CHANNEL_ID) : new Notification.Builder(this);
        builder.setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(title == null ? getApplicationInfo().loadLabel(getPackageManager()) : title)
                .setContentText(body)
                .setContentIntent(pending)
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify((int) (System.currentTimeMillis() & 0xFFFFFFF), builder.build());
    }
}
