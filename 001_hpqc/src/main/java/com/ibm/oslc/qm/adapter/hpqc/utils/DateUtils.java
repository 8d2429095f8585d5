package com.ibm.oslc.qm.adapter.hpqc.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads and writes the dates of HP ALM ("yyyy-MM-dd HH:mm:ss", the server's time).
 */
public class DateUtils {

	private static final String HP_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"; //$NON-NLS-1$

	/**
	 * A new SimpleDateFormat is made on each call because the class is not thread-safe. Both
	 * directions use the JVM's default time zone.
	 */
	public static String getFormattedDate(Date date) {
		return new SimpleDateFormat(HP_DATE_FORMAT).format(date);
	}

	public static Date getDate(String date) throws ParseException {
		return new SimpleDateFormat(HP_DATE_FORMAT).parse(date);
	}

	/**
	 * @return the date in milliseconds since the epoch
	 */
	public static long getTime(String date) throws ParseException {
		return getDate(date).getTime();
	}
}
