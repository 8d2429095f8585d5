// Stands in for IBM's Jazz integration toolkit (com.ibm.team.integration.sdk.toolkit), which cannot be had.
package com.ibm.team.integration.sdk.toolkit.sso.exceptions;

/**
 * Thrown when the HTTP client for the SSO calls cannot be set up.
 */
public class SSLHttpClientInitException extends Exception {

	private static final long serialVersionUID = 1L;

	public SSLHttpClientInitException(Throwable cause) {
		super(cause);
	}
}
