/*
 * Receives Firebase Cloud Messaging pushes through the VCFirebaseMessagingService subclass; both
 * overridden callbacks only pass the message on to the superclass.
 */
package com.renralia.joshige.cind.en.notification;

import com.google.firebase.messaging.RemoteMessage;
import com.renralia.vcode.fcm.VCFirebaseMessagingService;

public class RemoteNotificationReceiver extends VCFirebaseMessagingService {

    @Override
    protected void MessageReceived(RemoteMessage remoteMessage) {
        super.MessageReceived(remoteMessage);
    }

    @Override
    protected void DataMessageReceived(RemoteMessage remoteMessage) {
        super.DataMessageReceived(remoteMessage);
    }

}
