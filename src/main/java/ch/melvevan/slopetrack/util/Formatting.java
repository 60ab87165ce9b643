/*
 * Turns durations, speeds, distances, heights and dates into display strings. Most of these format
 * with a null locale, so digits and decimal separators are not localized. The date range instead
 * uses the default locale's short date style.
 */
package ch.melvevan.slopetrack.util;

import android.content.Context;

import ch.melvevan.slopetrack.R;

import java.text.DateFormat;
import java.util.Locale;

public class Formatting {
    /**
     * Hours do not wrap at 24: 3,725,000 ms gives "01:02:05", and 90,000,000 ms gives "25:00:00".
     */
    public static String formatTime(long millis) {
        long TOTAL_seconds = millis / 1000;
        long Time_Hours = TOTAL_seconds / 3600;
        long Time_Minutes = (TOTAL_seconds / 60) % 60;
        long Time_Seconds = TOTAL_seconds % 60;
        return String.format((Locale) null, "%02d:%02d:%02d", Time_Hours, Time_Minutes, Time_Seconds);
    }

    /**
     * Days and hours are appended only when positive, and minutes always, each through its own
     * resource format string. For example, 90,000,000 ms is 90000 s, which gives 1 day, 1 hour and
     * 0 minutes.
     */
    public static String formatTimeIntervalLong(long millis, Context context) {
        long TOTAL_seconds = millis / 1000;
        int Time_Days = (int)((double)TOTAL_seconds / 86400) % 86400;
        int Time_Hours = (int)((double)TOTAL_seconds / 3600) % 24;
        int Time_Minutes = (int)((double)TOTAL_seconds / 60) % 60;
        String s = "";
        if(Time_Days > 0) {
            s += String.format((Locale) null, context.getString(R.string.time_interval_days), Time_Days);
        }
        if(Time_Hours > 0) {
            s += String.format((Locale) null, context.getString(R.string.time_interval_hours), Time_Hours);
        }
        s += String.format((Locale) null, context.getString(R.string.time_interval_minutes), Time_Minutes);
        return s;
    }

    public static String formatSpeed(float speed) {
        // Multiplies metres per second by 3.6 to get kilometres per hour, so 10 m/s prints "36.0".
        return String.format((Locale) null, "%.1f", 3600f * speed / 1000);
    }

    public static String formatSpeedForHint(float speed) {
        return Integer.toString((int)(3600f * speed / 1000 + 0.5f));
    }

    public static String formatSpeedAsReactionTime(float speed) {
        // The speed is rounded to a whole number and then scaled by 0.8. Results under 10 keep one
        // decimal and larger ones are rounded, so 12.4 gives "9.6" and 13 gives "10".
        int format = (int)(speed +0.5f);
        float number = 0.8f * format;
        return number < 10? String.format((Locale) null, "%.1f", number) : Integer.toString((int)(number + 0.5f));
    }

    public static String formatDistance(float value) {
        return String.format((Locale) null, "%.1f", value);
    }

    public static String formatHeight(float value) {
        return Integer.toString((int)(value + 0.5f));
    }

    public static String formatDateRangeButtonText(long starttime, long endtime) {
        DateFormat df = java.text.DateFormat.getDateInstance(DateFormat.SHORT);
        return df.format(starttime) + " - " + df.format(endtime);
    }
}
