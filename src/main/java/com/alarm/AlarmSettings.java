package com.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * The learning-plan reminder: on one date, or on checked weekdays, at a time of day. schedule()
 * hands it to AlarmManager; AlarmReceiver shows the reminder when it fires.
 */
public class AlarmSettings {
	private final Context mContext;
	private boolean mEnabled = false;
	/* 0 one date, 1 weekdays */
	private int mOccurrence = 0;
	private long mAlarmTime;
	/* bit d set: Calendar day d + 1 (bit 0 Sunday) is checked */
	int mDays = 0x3e;

	public AlarmSettings(Context context) {
		mContext = context;
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, 1);
		cal.set(Calendar.HOUR_OF_DAY, 20);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		mAlarmTime = cal.getTimeInMillis();
	}

	public void load(SharedPreferences prefs) {
		mEnabled = prefs.getBoolean("alarm_enabled", false);
		mOccurrence = prefs.getInt("alarm_occurrence", 0);
		mAlarmTime = prefs.getLong("alarm_time", mAlarmTime);
		mDays = prefs.getInt("alarm_days", mDays);
	}

	public void save(SharedPreferences.Editor editor) {
		editor.putBoolean("alarm_enabled", mEnabled);
		editor.putInt("alarm_occurrence", mOccurrence);
		editor.putLong("alarm_time", mAlarmTime);
		editor.putInt("alarm_days", mDays);
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	/* switching the reminder on schedules it at once, off cancels it */
	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
		if (enabled)
			schedule();
		else
			unschedule();
	}

	public int getOccurrence() {
		return mOccurrence;
	}

	public void setOccurrence(int occurrence) {
		mOccurrence = occurrence;
	}

	public long getAlarmTime() {
		return mAlarmTime;
	}

	public void setAlarmTime(long time) {
		mAlarmTime = time;
	}

	/* the next time the reminder is due: the date itself, or the next checked weekday at the time */
	long getNextTime(long now) {
		if (mOccurrence == 0)
			return mAlarmTime;
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(mAlarmTime);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now);
		cal.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		for (int i = 0; i < 8; i++, cal.add(Calendar.DATE, 1))
			if (cal.getTimeInMillis() > now && (mDays & (1 << (cal.get(Calendar.DAY_OF_WEEK) - 1))) != 0)
				return cal.getTimeInMillis();
		return -1;
	}

	private PendingIntent getIntent() {
		Intent intent = new Intent(mContext, AlarmReceiver.class);
		intent.putExtra("occurrence", mOccurrence);
		intent.putExtra("time", mAlarmTime);
		intent.putExtra("days", mDays);
		return PendingIntent.getBroadcast(mContext, 6800, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/* a date in the past is not due any more */
	public void schedule() {
		long next = getNextTime(System.currentTimeMillis());
		if (next < System.currentTimeMillis()) {
			unschedule();
			return;
		}
		AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, next, getIntent());
	}

	public void unschedule() {
		AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		am.cancel(getIntent());
	}
}
