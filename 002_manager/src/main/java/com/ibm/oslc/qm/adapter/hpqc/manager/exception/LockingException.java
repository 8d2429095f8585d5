package com.ibm.oslc.qm.adapter.hpqc.manager.exception;

import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPLockStatus;

import javax.ws.rs.core.Response;

/**
 * An HP ALM entity could not be locked or unlocked; carries the lock status found.
 */
public class LockingException extends RESTException {

	private static final long serialVersionUID = 1L;

	private HPLockStatus.Status lockStatus;

	public LockingException(String message, HPLockStatus.Status lockStatus) {
		// A lock that cannot be taken or released answers 409 Conflict.
		super(message, Response.Status.CONFLICT.getStatusCode());
		this.lockStatus = lockStatus;
	}

	/**
	 * The HTTP status comes from the cause; lockStatus stays null, so isLockedByAnotherUser is
	 * false.
	 */
	public LockingException(Exception cause) {
		super(cause.getMessage(), cause);
	}

	public boolean isLockedByAnotherUser() {
		return lockStatus == HPLockStatus.Status.LOCKED_BY_OTHER;
	}
}
