// Stands in for IBM's Jazz integration toolkit (com.ibm.team.integration.sdk.toolkit), which cannot be had.
package com.ibm.team.integration.sdk.toolkit.sso.adapters;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Adapts a servlet request for the toolkit's SSO utilities.
 */
public class HttpServletRequestAdapter {

	private final HttpServletRequest request;

	private HttpServletRequestAdapter(HttpServletRequest request) {
		this.request = request;
	}

	public static HttpServletRequestAdapter getInstance(HttpServletRequest request) {
		return new HttpServletRequestAdapter(request);
	}

	public HttpServletRequestWrapper getRequestWrapper() {
		return new HttpServletRequestWrapper(request);
	}
}
