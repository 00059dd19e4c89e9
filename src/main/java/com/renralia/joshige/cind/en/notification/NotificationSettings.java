/*
 * Registers the app's notification channels through the VCRegisterNotificationChannel SDK class:
 * one for remote pushes and three for the local notice types. It also maps LocalPushHelper's type
 * codes to the matching local channel IDs. setChannel creates the channels, and getChannelIdByTag
 * is a static lookup that needs no instance.
 */
package com.renralia.joshige.cind.en.notification;

import android.app.Activity;
import android.app.NotificationManager;
import android.util.SparseArray;

import com.renralia.vcode.fcm.VCRegisterNotificationChannel;

public class NotificationSettings{

    // 通知チャンネルの設定に使用
    private static final String REMOTE_CHANNEL_ID_1 = "general_1";
    /**
     * The three local IDs pair, in order, with types 1–3 in getChannelIdByTag, so renaming one
     * changes both the registered channel and the lookup result.
     */
    private static final String LOCAL_CHANNEL_ID_1 = "contents_1";
    private static final String LOCAL_CHANNEL_ID_2 = "contents_2";
    private static final String LOCAL_CHANNEL_ID_3 = "contents_3";
    private static final String REMOTE_CHANNEL_NAME_1 = "App Notifications";
    private static final String LOCAL_CHANNEL_NAME_1 = "Energy Restored Notifications";
    private static final String LOCAL_CHANNEL_NAME_2 = "Story Clear Notifications";
    private static final String LOCAL_CHANNEL_NAME_3 = "Birthday Notifications";

    //VoltageSDKの通知設定用クラスを取得
    private final VCRegisterNotificationChannel registerNotificationChannel = new VCRegisterNotificationChannel();

    /** 通知時に設定するチャンネルを作成する */
    public void setChannel(Activity activity) {
        // リモート通知用にチャンネルを登録
        //@params NotificationChannelクラスのID, NotifificationChannelクラスのName, NotificationManagerクラスのIMPORTANCE_XXXXX
        registerNotificationChannel.create(activity, REMOTE_CHANNEL_ID_1, REMOTE_CHANNEL_NAME_1, NotificationManager.IMPORTANCE_DEFAULT);

        // ローカル通知用に各種チャンネルを登録
        registerNotificationChannel.create(activity, LOCAL_CHANNEL_ID_1, LOCAL_CHANNEL_NAME_1, NotificationManager.IMPORTANCE_LOW);
        // Local channels are created at IMPORTANCE_LOW, while the remote channel above uses
        // IMPORTANCE_DEFAULT.
        registerNotificationChannel.create(activity, LOCAL_CHANNEL_ID_2, LOCAL_CHANNEL_NAME_2, NotificationManager.IMPORTANCE_LOW);
        registerNotificationChannel.create(activity, LOCAL_CHANNEL_ID_3, LOCAL_CHANNEL_NAME_3, NotificationManager.IMPORTANCE_LOW);
    }

    /** タグに基づいて、チャンネルIDを取得する
     *
     @param tag ローカルプッシュ種別
     @return チャンネルID(該当なしはnull) */
    public static String getChannelIdByTag(int tag) {
        // Any tag other than LocalPushHelper's LOCAL_PUSH_TYPE_* values returns null.
        SparseArray<String> channelList = new SparseArray<>();
        // フラグ名とチャンネルIDを紐付け
        channelList.put(LocalPushHelper.LOCAL_PUSH_TYPE_STAMINA_RECOVERY, LOCAL_CHANNEL_ID_1);
        // The map is rebuilt on each call.
        channelList.put(LocalPushHelper.LOCAL_PUSH_TYPE_STORY_CLEAR, LOCAL_CHANNEL_ID_2);
        channelList.put(LocalPushHelper.LOCAL_PUSH_TYPE_HAPPY_BIRTHDAY, LOCAL_CHANNEL_ID_3);

        return channelList.get(tag);
    }

}
