package com.ibm.oslc.qm.adapter.hpqc.actstream;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Constants used by the activity stream code
 */
public class ASConstants
{

	/*
	 * Note that SimpleDateFormat is not thread safe due to the private
	 * NumberFormat retained as instance data, hence each thread gets its own
	 * instance of the formats below.
	 */

	/*
	 * The pattern used to format a date with time in RFC 3339 UTC format
	 */
	public static final String AS_DATE_TIME_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	/*
	 * The object used to format a date with time in RFC 3339 UTC format
	 */
	public static final ThreadLocal<SimpleDateFormat> AS_DATE_TIME_FORMAT = utcFormat(AS_DATE_TIME_FORMAT_STRING);

	/*
	 * The string used to access the RFC 3339 time zone
	 */
	public static final String AS_TIME_ZONE_STRING = "Zulu";

	/*
	 * The object used to access the RFC 3339 time zone
	 */
	public static final TimeZone AS_TIME_ZONE = TimeZone.getTimeZone(AS_TIME_ZONE_STRING);

	/*
	 * The activity stream filter used for limiting the time between the new
	 * last modified date and the old one.
	 */
	public static final String MODIFIED_TIME_FILTER = "last-modified";

	/*
	 * The HP project context activity stream filter
	 */
	public static final String PROJECT_CONTEXT_FILTER = "project";

	/*
	 * THe HP user activity stream filter
	 */
	public static final String USER_FILTER = "user";

	/*
	 * The activity stream filter for limiting the number of activities.
	 */
	public static final String RESULT_SIZE_FILTER = "size";

	/*
	 * The HP field "owner" that is used for specifying the current user is the
	 * owner or assigned to this item.
	 */
	public static final String FIELD_OWNER = "owner";

	/*
	 * The HP field "detected-by" that is used for specifying the current user
	 * detected this item.
	 */
	public static final String FIELD_DETECTED_BY = "detected-by";

	/*
	 * The default size of the result set if it is not part of the filter
	 * criteria.
	 */
	public static final int RESULT_SIZE_DEFAULT = 25;

	/*
	 * The default number of days (negative) used for determining the latest
	 * last-modified date for an activity result.
	 */
	public static final int MODIFIED_TIME_DEFAULT = -7;

	/*
	 * The pattern used to format a date with time in HP format
	 */
	public static final String HP_DATE_TIME_FORMAT_STRING = "yyyy-MM-dd HH:mm:ss";

	/*
	 * The object used to format a date with time in HP format
	 */
	public static final ThreadLocal<SimpleDateFormat> HP_DATE_TIME_FORMAT = utcFormat(HP_DATE_TIME_FORMAT_STRING);

	/*
	 * A format of the pattern in the RFC 3339 time zone, one per thread
	 */
	private static ThreadLocal<SimpleDateFormat> utcFormat(final String pattern)
	{
		return new ThreadLocal<SimpleDateFormat>()
		{
			@Override
			protected SimpleDateFormat initialValue()
			{
				SimpleDateFormat format = new SimpleDateFormat(pattern);
				format.setTimeZone(AS_TIME_ZONE);
				return format;
			}
		};
	}

}
