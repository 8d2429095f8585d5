// Stands in for IBM's Jazz integration toolkit (com.ibm.team.integration.sdk.toolkit), which cannot be had.
package com.ibm.team.integration.sdk.toolkit.sso.exceptions;

/**
 * Thrown when an SSO request uses an HTTP method the toolkit does not handle.
 */
public class UnsupportedHttpMethodException extends Exception {

	private static final long serialVersionUID = 1L;
}
