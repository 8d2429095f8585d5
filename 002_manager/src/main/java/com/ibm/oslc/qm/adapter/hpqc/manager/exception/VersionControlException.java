package com.ibm.oslc.qm.adapter.hpqc.manager.exception;

import javax.ws.rs.core.Response;

/**
 * An HP ALM entity under version control is not in a state that allows the check-out or check-in.
 */
public class VersionControlException extends RESTException {

	private static final long serialVersionUID = 1L;

	public VersionControlException(String message) {
		// Answers 409 Conflict, like a failed lock.
		super(message, Response.Status.CONFLICT.getStatusCode());
	}
}
