package com.ibm.oslc.qm.adapter.hpqc.persist;

/**
 * No model is stored under the name asked for.
 */
public class ModelNotFoundException extends ModelPersistenceException {

	private static final long serialVersionUID = 1L;

	/**
	 * TDBPersistence passes the model name as the message.
	 */
	public ModelNotFoundException(String message) {
		super(message);
	}
}
