/*
 * Stand-in for Firebase messaging's service (com.google.firebase.messaging), which no registry
 * here serves. A message arrives as a start intent: extras "title" and "body" make a notification
 * message, every other string extra is a data pair.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            Map<String, String> data = new HashMap<String, String>();
            for (String key : extras.keySet()) {
                if (!key.equals("title") && !key.equals("body") && extras.get(key) instanceof String) {
                    data.put(key, extras.getString(key));
                }
            }
            RemoteMessage.Notification notification = null;
            if (extras.containsKey("title") || extras.containsKey("body")) {
                notification = new RemoteMessage.Notification(extras.getString("title"), extras.getString("body"));
            }
            onMessageReceived(new RemoteMessage(data, notification));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
