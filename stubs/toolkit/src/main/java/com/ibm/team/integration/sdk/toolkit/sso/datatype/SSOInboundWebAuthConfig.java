// Stands in for IBM's Jazz integration toolkit (com.ibm.team.integration.sdk.toolkit), which cannot be had.
package com.ibm.team.integration.sdk.toolkit.sso.datatype;

import java.net.URI;

/**
 * Settings of the browser sign-in redirect: the authorize endpoint, the adapter's callback, the state and the SSO cookie name.
 */
public class SSOInboundWebAuthConfig {

	private final URI authorizeUri;
	private final URI callbackUri;
	private final String state;
	private final String cookieName;

	public SSOInboundWebAuthConfig(URI authorizeUri, URI callbackUri, String state, String cookieName) {
		this.authorizeUri = authorizeUri;
		this.callbackUri = callbackUri;
		this.state = state;
		this.cookieName = cookieName;
	}

	public URI getAuthorizeUri() {
		return authorizeUri;
	}

	public URI getCallbackUri() {
		return callbackUri;
	}

	public String getState() {
		return state;
	}

	public String getCookieName() {
		return cookieName;
	}
}
