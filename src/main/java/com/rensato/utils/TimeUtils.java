/*
 * Defines millisecond duration constants and moves instants between UTC and the device's default
 * zone, as Calendar objects or as a clock string. Each conversion keeps the same epoch instant and
 * changes only the zone used for fields.
 */
package com.rensato.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {
	public static final long MILLIS_PER_SECOND = 1000L;
	public static final long MILLIS_PER_MINUTE = MILLIS_PER_SECOND * 60L;
	public static final long MILLIS_PER_HOUR = MILLIS_PER_MINUTE * 60L;
	public static final long MILLIS_PER_DAY = MILLIS_PER_HOUR * 24L;
	/**
	 * A month is fixed at 30 days, so it differs from calendar months of 28, 29 or 31 days.
	 */
	public static final long MILLIS_PER_MONTH = 30L * MILLIS_PER_DAY;

	/**
	 * Converts local datetime to UTC.
	 */
	public static Calendar convertLocalToUtc(Calendar calendarLocal) {
		Calendar calendarUtc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		// Copying epoch millis keeps the instant, so only zone-dependent fields such as hour
		// differ.
		calendarUtc.setTimeInMillis(calendarLocal.getTimeInMillis());
		return calendarUtc;
	}

	/**
	 * converts UTC datetime to local.
	 */
	public static Calendar convertUtcToLocal(Calendar calendarUtc) {
		Calendar calendarLocal = new GregorianCalendar(TimeZone.getDefault());
		calendarLocal.setTimeInMillis(calendarUtc.getTimeInMillis());
		return calendarLocal;
	}

	/**
	 * Returns UTC time in the phone's current timezone as a string (i.e h:mm a format).
	 */
	public static String utcToLocalTime(long epochMilli) {
		// Locale.US keeps the AM/PM markers in English whatever the device language, so 13:05
		// local time prints as 1:05 PM.
		SimpleDateFormat timeFormatter = new SimpleDateFormat("h:mm a", Locale.US);
		timeFormatter.setTimeZone(TimeZone.getDefault());
		return timeFormatter.format(new Date(epochMilli));
	}
}
