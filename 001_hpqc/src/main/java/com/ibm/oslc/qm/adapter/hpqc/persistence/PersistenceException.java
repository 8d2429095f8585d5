package com.ibm.oslc.qm.adapter.hpqc.persistence;

/**
 * The adapter's configuration store could not be read or written.
 */
public class PersistenceException extends Exception {

	private static final long serialVersionUID = 1L;

	public PersistenceException(String message) {
		super(message);
	}

	public PersistenceException(String message, Exception cause) {
		super(message, cause);
	}

	/**
	 * With no message of its own, the message becomes the cause's toString().
	 */
	public PersistenceException(Exception cause) {
		super(cause);
	}
}
