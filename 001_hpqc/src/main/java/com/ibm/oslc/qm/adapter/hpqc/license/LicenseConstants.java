package com.ibm.oslc.qm.adapter.hpqc.license;

/**
 * Miscellaneous constants to be used for license logging
 */
public class LicenseConstants {
	
	 public static final String SESSION_STATUS_ACTIVE = "Session Active"; //$NON-NLS-1$
	 public static final String SESSION_STATUS_INACTIVE = "Session Inactive";	//$NON-NLS-1$
	 /**
	  * Same text as SESSION_EXPIRED, so the expired status and event name read alike in logs.
	  */
	 public static final String SESSION_STATUS_EXPIRED = "Session Expired";   //$NON-NLS-1$
	
	public static final String SESSION_LOGIN = "Session Log In";	 //$NON-NLS-1$
	public static final String SESSION_LOGOUT = "Session Log Out";  //$NON-NLS-1$
	public static final String SESSION_EXPIRED = "Session Expired";  //$NON-NLS-1$
	
	/**
	 * Minute precision, formatted in the JVM's default time zone.
	 */
	public static final String EVENT_DATE_TIME_FORMAT = "MM/dd/yyyy HH:mm";  //$NON-NLS-1$
	/**
	 * Hours, minutes, seconds and milliseconds, e.g. 3723004 ms gives "01:02:03 004".
	 */
	public static final String EVENT_DURATION_FORMAT = "%02d:%02d:%02d %03d";  //$NON-NLS-1$
}
