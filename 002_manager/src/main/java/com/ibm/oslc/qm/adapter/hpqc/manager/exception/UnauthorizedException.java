package com.ibm.oslc.qm.adapter.hpqc.manager.exception;

/**
 * HP ALM refused the session (HTTP 401); the filters answer by asking the user to log in again.
 */
public class UnauthorizedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so it propagates without being declared on every call.
	 */
	public UnauthorizedException(String message) {
		super(message);
	}

	public UnauthorizedException(String message, Exception cause) {
		super(message, cause);
	}
}
