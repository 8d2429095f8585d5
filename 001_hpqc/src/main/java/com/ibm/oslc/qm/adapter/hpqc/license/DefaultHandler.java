package com.ibm.oslc.qm.adapter.hpqc.license;

import org.apache.log4j.Logger;

/**
 * Default handler which writes a CSV record of session events
 */
public class DefaultHandler extends LicenseEventHandler {

	private static Logger LOGGER = Logger.getLogger(DefaultHandler.class); //$NON-NLS-1$

	private static final String DELIM = ","; //$NON-NLS-1$

	@Override
	public void onLogin(LicenseEvent event) throws Exception {
		// Login, logout and expiry all write the same CSV line format.
		LOGGER.info(getEventDetails(event));
	}

	@Override
	public void onLogout(LicenseEvent event) throws Exception {
		LOGGER.info(getEventDetails(event));
	}

	@Override
	public void onExpired(LicenseEvent event) throws Exception {
		LOGGER.info(getEventDetails(event));
	}

	/**
	 * Get a CSV string representation of an event suitable for logging
	 *
	 * @param sessionEvent
	 * @return CSV string representation of an event suitable for logging
	 */
	public static String getEventDetails(LicenseEvent sessionEvent) {

		LicensedSession session = sessionEvent.getSession();

		// User,Login,Logout or Expiration,Duration,User Sessions,Total Sessions
		String details = session.getUser() + DELIM + getLoginDate(sessionEvent) + DELIM;
		// Logout takes precedence over expiry. An open session leaves the third and fourth columns
		// empty, e.g. "user,<login>,,,1,2", so every line has six fields.
		if (session.isLoggedOut()) {
			details += getLogoutDate(sessionEvent) + DELIM;
		} else if (session.isExpired()) {
			details += getExpiredDate(sessionEvent) + DELIM;
		} else {
			details += DELIM;
		}
		if (session.isLoggedOut() || session.isExpired()) {
			details += getDurationTime(sessionEvent) + DELIM;
		} else {
			details += DELIM;
		}
		details += sessionEvent.getUserSessionCount() + DELIM + sessionEvent.getTotalSessionCount();
		return details;
	}

}
