package com.ibm.oslc.qm.adapter.hpqc;

/**
 * The HP ALM user id and password a session logs in with.
 */
public class HPCredentials {

	/**
	 * Neither value is checked; null or empty ones are passed on as given.
	 */
	private final String id;
	private final String password;

	public HPCredentials(String id, String password) {
		this.id = id;
		this.password = password;
	}

	public String getId() {
		return id;
	}

	public String getPassword() {
		return password;
	}
}
