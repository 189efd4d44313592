/*
 * Turns a reminder's settings into text and back for display: the stored alarm time is formatted
 * as a date or a time in the device's locale, and the weekday bitmask is turned into names, into a
 * seven-element checked array, and back from such an array into the mask.
 */
package com.alarm;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

/**
 * The labels of the reminder's buttons and its weekday choice (Sunday first, as Calendar counts).
 */
public class AlarmDays {
	private final Context mContext;

	public AlarmDays(Context context) {
		mContext = context;
	}

	public boolean is24HourFormat() {
		return DateFormat.is24HourFormat(mContext);
	}

	public String formatDate(AlarmSettings settings) {
		return DateFormat.getDateFormat(mContext).format(new Date(settings.getAlarmTime()));
	}

	public String formatTime(AlarmSettings settings) {
		return DateFormat.getTimeFormat(mContext).format(new Date(settings.getAlarmTime()));
	}

	public String[] getDayNames() {
		String[] names = new String[7];
		// The weekday arrays from DateFormatSymbols are indexed by Calendar constants and leave
		// slot 0 unused, so copying seven from Calendar.SUNDAY (1) puts Sunday through Saturday at
		// 0 through 6, the same order as the mask bits.
		System.arraycopy(new DateFormatSymbols().getWeekdays(), Calendar.SUNDAY, names, 0, 7);
		return names;
	}

	/* the checked days' short names, e.g. "Mon Wed Fri" */
	public String formatWeekdays(AlarmSettings settings) {
		String[] names = new DateFormatSymbols().getShortWeekdays();
		StringBuilder sb = new StringBuilder();
		for (int d = 0; d < 7; d++)
			if ((settings.mDays & (1 << d)) != 0)
				sb.append(sb.length() > 0 ? " " : "").append(names[d + Calendar.SUNDAY]);
		// With no day checked the text is "-" rather than empty.
		return sb.length() > 0 ? sb.toString() : "-";
	}

	public boolean[] getCheckedDays(AlarmSettings settings) {
		boolean[] checked = new boolean[7];
		for (int d = 0; d < 7; d++)
			checked[d] = (settings.mDays & (1 << d)) != 0;
		return checked;
	}

	public void setCheckedDays(AlarmSettings settings, boolean[] checked) {
		int days = 0;
		// The mask is rebuilt from the array alone, so any bit above 6 is cleared; for example,
		// Monday and Friday checked (indices 1 and 5) give 0x22. The array needs at least seven
		// elements.
		for (int d = 0; d < 7; d++)
			if (checked[d])
				days |= 1 << d;
		settings.mDays = days;
	}
}
