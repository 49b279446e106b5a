package com.syviren.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	/** Calendar field and longest length in milliseconds of cycle types 1 minute, 2 hour, 3 day, 4 month. */
	private static final int[] FIELDS = { Calendar.MINUTE, Calendar.HOUR_OF_DAY, Calendar.DATE, Calendar.MONTH };
	private static final long[] LONGEST = { 60000L, 3600000L, 25 * 3600000L, 31 * 24 * 3600000L };

	/**
	 * The first time after now reached from base in whole steps of the cycle type (1 minute, 2 hour,
	 * 3 day, 4 month); null when the step or the type cannot advance the time.
	 */
	public static Date getNextTime(Date base, int step, int cycleType) {
		if (base == null || step <= 0 || cycleType < 1 || cycleType > FIELDS.length) {
			return null;
		}
		long now = System.currentTimeMillis();
		// skip the steps that surely end before now, then walk on from base
		long steps = Math.max(0, (now - base.getTime()) / (LONGEST[cycleType - 1] * step) - 1);
		Calendar next = Calendar.getInstance();
		do {
			next.setTime(base);
			next.add(FIELDS[cycleType - 1], (int) (steps++ * step));
		} while (next.getTimeInMillis() <= now);
		return next.getTime();
	}

	public static Date rollByDay(Date date, int days) {
		return roll(date, Calendar.DATE, days);
	}

	public static Date rollByMonth(Date date, int months) {
		return roll(date, Calendar.MONTH, months);
	}

	private static Date roll(Date date, int field, int amount) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(field, amount);
		return c.getTime();
	}

	public static String dateToString(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	public static Date stringToDate(String s, String pattern) throws ParseException {
		return new SimpleDateFormat(pattern).parse(s);
	}

	/** Seconds from earlier to date. */
	public static long twoDateDiffSecond(Date date, Date earlier) {
		return (date.getTime() - earlier.getTime()) / 1000;
	}

	/** True while now is before cDate plus days. */
	public static boolean inExperience(Date cDate, Integer days) {
		return new Date().before(rollByDay(cDate, days));
	}
}
