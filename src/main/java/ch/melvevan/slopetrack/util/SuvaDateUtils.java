package ch.melvevan.slopetrack.util;

import java.util.Calendar;

/**
 * Bounds, in local time, of the day, month and ski season that contain a time. A season starts on
 * 1 June, as in TracksActivity. An end is the next period's start less 1 ms; times too large for
 * a next period (callers pass Long.MAX_VALUE - 1 for "no end") are returned as they are.
 */
public class SuvaDateUtils {

	private static final long LAST_SAFE_TIME = Long.MAX_VALUE / 2;

	private static Calendar startOf(long timeMs, int field) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeMs);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		if (field != Calendar.DAY_OF_MONTH) {
			cal.set(Calendar.DAY_OF_MONTH, 1);
		}
		if (field == Calendar.YEAR) {
			if (cal.get(Calendar.MONTH) < Calendar.JUNE) {
				cal.add(Calendar.YEAR, -1);
			}
			cal.set(Calendar.MONTH, Calendar.JUNE);
		}
		return cal;
	}

	private static long endOf(long timeMs, int field) {
		if (timeMs > LAST_SAFE_TIME) {
			return timeMs;
		}
		Calendar cal = startOf(timeMs, field);
		cal.add(field, 1);
		return cal.getTimeInMillis() - 1;
	}

	public static long startTimeOfDay(long timeMs) {
		return startOf(timeMs, Calendar.DAY_OF_MONTH).getTimeInMillis();
	}

	public static long endTimeOfDay(long timeMs) {
		return endOf(timeMs, Calendar.DAY_OF_MONTH);
	}

	public static long startTimeOfMonth(long timeMs) {
		return startOf(timeMs, Calendar.MONTH).getTimeInMillis();
	}

	public static long endTimeOfMonth(long timeMs) {
		return endOf(timeMs, Calendar.MONTH);
	}

	public static long startTimeOfSeason(long timeMs) {
		return startOf(timeMs, Calendar.YEAR).getTimeInMillis();
	}

	public static long endTimeOfSeason(long timeMs) {
		return endOf(timeMs, Calendar.YEAR);
	}
}
