package com.renralia.joshige.cind.en.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.renralia.joshige.cind.en.LogoActivity;
import com.renralia.joshige.cind.en.R;

/**
 * Schedules the local notices with the alarm manager, one per type; AlarmReceiver posts each one
 * when it is due.
 */
public class AlertSender {

	private Context mContext;

	public AlertSender(Context context) {
		mContext = context;
	}

	/**
	 * Schedules message to be posted delay milliseconds from now, replacing the notice of the same
	 * type that is still waiting.
	 */
	public void localPushInJava(String message, int delay, int type) {
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(mContext, AlarmReceiver.class);
		intent.putExtra(LocalPushHelper.PARAM_NAME_NOTIFICATION_MESSAGE, message);
		intent.putExtra(LocalPushHelper.PARAM_NAME_NOTIFICATION_TYPE, type);
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent(intent, type));
	}

	/**
	 * Cancels the waiting notice of this type, if any.
	 */
	public void localPushCancelInJava(int type) {
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent(new Intent(mContext, AlarmReceiver.class), type));
	}

	private PendingIntent pendingIntent(Intent intent, int type) {
		return PendingIntent.getBroadcast(mContext, type, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Posts the notice on the channel of its type; a tap opens the app.
	 */
	public static class AlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int type = intent.getIntExtra(LocalPushHelper.PARAM_NAME_NOTIFICATION_TYPE, 0);
			String message = intent.getStringExtra(LocalPushHelper.PARAM_NAME_NOTIFICATION_MESSAGE);

			Intent launch = new Intent(context, LogoActivity.class);
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(context, type, launch,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					? new Notification.Builder(context, NotificationSettings.getChannelIdByTag(type))
					: new Notification.Builder(context);
			builder.setSmallIcon(R.drawable.icon_push)
					.setContentTitle(context.getString(R.string.store_app_name))
					.setContentText(message)
					.setContentIntent(contentIntent)
					.setAutoCancel(true);
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(type, builder.build());
		}
	}
}
