package com.ibm.oslc.qm.adapter.hpqc.manager.exception;

/**
 * HP ALM refused the request for the logged-in user (HTTP 403).
 */
public class ForbiddenException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so it passes up without throws clauses.
	 */
	public ForbiddenException(String message) {
		super(message);
	}
}
