package com.valrivel;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Korean lunar date of a solar date, from a table of the lunar years 2020 to 2035. Dates outside
 * the table have no lunar date: getDateKey() is then empty.
 */
public class LunarCalendar
{
	private static final int FIRST_YEAR = 2020;
	// Per lunar year: solar date of its new year (MMDD), leap month (0 = none), and one bit per
	// month in order (a leap month follows its month): bit set = 30 days, else 29.
	private static final int[][] YEARS = {
		{125, 4, 0x152d}, {212, 0, 0x556}, {201, 0, 0xab5}, {122, 2, 0x15aa},
		{210, 0, 0x6d2}, {129, 6, 0xea5}, {217, 0, 0xea5}, {207, 0, 0xe4a},
		{127, 5, 0xc96}, {213, 0, 0xc9b}, {203, 0, 0x55a}, {123, 3, 0xad5},
		{211, 0, 0xb69}, {131, 11, 0x1752}, {219, 0, 0x752}, {208, 0, 0xb25}
	};

	private int mMonth;
	private int mDay;
	private boolean mLeap;

	public LunarCalendar(Date date)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		long day = dayNumber(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		for (int i = Math.min(c.get(Calendar.YEAR) - FIRST_YEAR, YEARS.length - 1); i >= 0; i--) {
			long days = day - dayNumber(FIRST_YEAR + i, YEARS[i][0] / 100 - 1, YEARS[i][0] % 100);
			if (days < 0)
				continue;
			int leap = YEARS[i][1];
			for (int m = 0; m < (leap > 0 ? 13 : 12); m++) {
				int length = ((YEARS[i][2] >> m) & 1) != 0 ? 30 : 29;
				if (days < length) {
					mLeap = leap > 0 && m == leap;
					mMonth = (leap > 0 && m >= leap) ? m : m + 1;
					mDay = (int) days + 1;
					return;
				}
				days -= length;
			}
			return;
		}
	}

	private static long dayNumber(int year, int month, int day)
	{
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(year, month, day);
		return c.getTimeInMillis() / 86400000L;
	}

	public boolean isLeapMonth()
	{
		return mLeap;
	}

	/** Lunar month and day as "M/d", e.g. "8/15"; empty outside the table. */
	public String getDateKey()
	{
		return mMonth == 0 ? "" : mMonth + "/" + mDay;
	}
}
