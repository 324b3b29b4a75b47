/*
 * Turns epoch-millisecond timestamps into display strings: a relative "ago" label for recent
 * times, and English fixed-pattern dates for older ones.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class DateFormatter {
	/**
	 * Picks the unit by elapsed time, truncating toward zero. For example, 90 000 ms gives "1m
	 * ago". Three days or more falls through to datePattern. A future timestamp yields a negative
	 * seconds count.
	 */
	public static String formatTimeAgo(Long timestamp,String datePattern,String ago) {
		String timeString;
		try {
			long currentTime = System.currentTimeMillis();
			// A null timestamp fails on unboxing here, and a null datePattern fails in
			// SimpleDateFormat. Both NullPointerExceptions are caught and turned into "".
			long difference = currentTime - timestamp;
			if (difference < 60000) {
				timeString = (TimeUnit.MILLISECONDS.toSeconds(difference)) + "s " + ago;
			} else if (difference >= 60000 && difference < (60000 * 60)) {
				timeString = TimeUnit.MILLISECONDS.toMinutes(difference) + "m " + ago;
			} else if (difference >= (60000 * 60) && difference < (60000 * 60 * 24)) {
				timeString = TimeUnit.MILLISECONDS.toHours(difference) + "h " + ago;
			} else if (difference >= (60000 * 60 * 24) && difference < (60000 * 60 * 24 * 3)) {
				timeString = TimeUnit.MILLISECONDS.toDays(difference) + "d " + ago;
			} else {
				timeString = new SimpleDateFormat(datePattern, Locale.ENGLISH).format(new Date(timestamp));
			}
			return timeString;
		}catch (NullPointerException e){
			return "";
		}
	}
	
	public static String formatIsoTimestamp(Long timestamp) {
		// Prints milliseconds and a numeric zone offset in the device's default time zone. There
		// is no null catch here.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ",
		                                                   Locale.ENGLISH);
		return dateFormat.format(new Date(timestamp));
	}
	
	public static String formatDateTime(Long timestamp) {
		// Uses a 12-hour clock with an AM/PM marker and a numeric zone offset.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM',' yyyy hh:mm a Z",
		                                                   Locale.ENGLISH);
		return dateFormat.format(new Date(timestamp));
	}
}
