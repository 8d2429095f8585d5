package com.ibm.oslc.qm.adapter.hpqc.manager.exception;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.ClientWebException;

/**
 * A failed call to a REST server (HP ALM or a Jazz server), with the HTTP status to answer with.
 */
public class RESTException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays 500 unless a constructor takes a status from its argument or from the cause.
	 */
	private int returnCode = Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();

	public RESTException(String message) {
		super(message);
	}

	public RESTException(String message, int returnCode) {
		super(message);
		this.returnCode = returnCode;
	}

	/**
	 * Takes the status of the HTTP response behind the cause, if there is one.
	 */
	public RESTException(String message, Exception cause) {
		super(message, cause);
		// Only Wink client and JAX-RS web exceptions carry a response; any other cause keeps 500.
		if (cause instanceof ClientWebException) {
			returnCode = ((ClientWebException) cause).getResponse().getStatusCode();
		} else if (cause instanceof WebApplicationException) {
			returnCode = ((WebApplicationException) cause).getResponse().getStatus();
		}
	}

	public RESTException(ClientResponse response) {
		// The message joins the status code and the response message, e.g. 404 and its reason
		// text.
		super(response.getStatusCode() + " " + response.getMessage()); //$NON-NLS-1$
		returnCode = response.getStatusCode();
	}

	/**
	 * @return the HTTP status code of the failure
	 */
	public int getReturnCode() {
		return returnCode;
	}
}
