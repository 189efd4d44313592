/*
 * Builds and posts the reminder notification when the broadcast scheduled by AlarmSettings
 * arrives, with a tap opening the app's launch activity when there is one. For a weekday reminder
 * it rebuilds the settings from the extras the intent carries and hands them to schedule(), which
 * sets the next alarm.
 */
package com.alarm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.jaldaren.R;

/**
 * Fires the learning-plan reminder that AlarmSettings scheduled: a notification that opens the
 * app; a weekday reminder is scheduled again for its next day.
 */
public class AlarmReceiver extends BroadcastReceiver {
	private static final String CHANNEL = "plan_reminder";

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26; creating the same id again on every firing
		// does not add a second channel.
		if (Build.VERSION.SDK_INT >= 26)
			nm.createNotificationChannel(new NotificationChannel(CHANNEL,
					context.getString(R.string.plan_reminder), NotificationManager.IMPORTANCE_DEFAULT));
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(context.getString(R.string.learning_plan))
				.setContentText(context.getString(R.string.plan_reminder_text))
				.setAutoCancel(true);
		Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Without a launch intent the notification is still shown, and tapping it only dismisses
		// it through auto-cancel.
		if (open != null)
			builder.setContentIntent(PendingIntent.getActivity(context, 0, open,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		// A fixed id means a new reminder replaces one still showing instead of stacking up.
		nm.notify(6800, builder.build());

		// A one-date reminder (occurrence 0) ends here. Any other value is not rescheduled,
		// because only 1 is tested.
		if (intent.getIntExtra("occurrence", 0) == 1) {
			// The fresh settings start from the constructor defaults, which stand in when an extra
			// is missing. schedule() looks for the next checked day strictly after now, so the
			// moment that just fired is skipped.
			AlarmSettings next = new AlarmSettings(context);
			next.setOccurrence(1);
			next.setAlarmTime(intent.getLongExtra("time", next.getAlarmTime()));
			next.mDays = intent.getIntExtra("days", next.mDays);
			next.schedule();
		}
	}
}
