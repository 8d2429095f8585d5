package com.ibm.oslc.qm.adapter.hpqc.license;

/**
 * Wrapper for an event that changes the status of a session. Each event knows its associated
 * session, and type
 */
public class LicenseEvent {

	/**
	 * Each type carries the event name and the session status it leads to.
	 */
	public enum Type {
		LOGIN(LicenseConstants.SESSION_LOGIN, LicenseConstants.SESSION_STATUS_ACTIVE),
		LOGOUT(LicenseConstants.SESSION_LOGOUT, LicenseConstants.SESSION_STATUS_INACTIVE),
		EXPIRED(LicenseConstants.SESSION_EXPIRED, LicenseConstants.SESSION_STATUS_EXPIRED);

		private String name;
		private String status;

		private Type(String name, String status) {
			this.name = name;
			this.status = status;
		}

		public String getName() {
			return name;
		}

		public String getStatus() {
			return status;
		}
	};

	private LicensedSession session;
	private Type type;
	/**
	 * Both counts stay 0 until LicenseManager fills them in, just before it notifies observers.
	 */
	private int userSessionCount;
	private int totalSessionCount;

	/**
	 * Protected, so events are created within this package, where LicenseManager builds them.
	 */
	protected LicenseEvent(Type type, LicensedSession session) {
		this.type = type;
		this.session = session;
	}

	/**
	 * Get the {@link LicensedSession session} associated with this event
	 * 
	 * @return the {@link LicensedSession session} associated with this event
	 */
	public LicensedSession getSession() {
		return session;
	}

	/**
	 * Get the event type
	 * 
	 * @return the event type
	 */
	public Type getType() {
		return type;
	}

	/**
	 * Get the total number of recorded sessions at the time this event was generated
	 * 
	 * @return the total number of recorded sessions at the time this event was generated
	 */
	public int getTotalSessionCount() {
		return totalSessionCount;
	}

	/**
	 * Set the total number of recorded sessions at the time this event was generated
	 * 
	 * @param count
	 *            the total number of recorded sessions at the time this event was generated
	 */
	public void setTotalSessionCount(int count) {
		this.totalSessionCount = count;
	}

	/**
	 * Get the total number of recorded sessions for the user associated with this license event
	 * at the time this event was generated 
	 * 
	 * @return the total number of recorded sessions for the user associated with this license
	 */
	public int getUserSessionCount() {
		return userSessionCount;
	}

	/**
	 * Set the total number of recorded sessions for the user associated with this license
	 * 
	 * @param userSessionCount the total number of recorded sessions for the user associated with this license
	 */
	public void setUserSessionCount(int userSessionCount) {
		this.userSessionCount = userSessionCount;
	}

}
