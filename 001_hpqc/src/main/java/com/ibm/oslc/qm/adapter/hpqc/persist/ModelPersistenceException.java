/*
 * Checked error of the model store. Because it is a PersistenceException, callers that catch that
 * type also catch it, and the two-argument form keeps the underlying library exception as its
 * cause.
 */
package com.ibm.oslc.qm.adapter.hpqc.persist;

import com.ibm.oslc.qm.adapter.hpqc.persistence.PersistenceException;

/**
 * The model store failed.
 */
public class ModelPersistenceException extends PersistenceException {

	private static final long serialVersionUID = 1L;

	public ModelPersistenceException(String message) {
		super(message);
	}

	public ModelPersistenceException(String message, Exception cause) {
		super(message, cause);
	}
}
