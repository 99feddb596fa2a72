package com.android.suileyoo.opensdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TimeFormatter {

	/**
	 * Formats as yyyy-MM-dd HH:mm:ss; a null date means now.
	 */
	public static String format(Date date) {
		// A new SimpleDateFormat on each call, since one instance must not be shared across
		// threads. Locale.US keeps ASCII digits; the time zone is the phone's default.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date == null ? new Date() : date);
	}
}
