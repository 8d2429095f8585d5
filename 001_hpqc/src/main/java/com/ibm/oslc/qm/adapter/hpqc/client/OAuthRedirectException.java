package com.ibm.oslc.qm.adapter.hpqc.client;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthException;

/**
 * Thrown when the user must authorize the request token of the accessor at the OAuth
 * authorization URL (the message) before a protected resource can be read.
 */
public class OAuthRedirectException extends OAuthException {

	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the token state needed to carry on once the user has authorized.
	 */
	private final OAuthAccessor accessor;

	public OAuthRedirectException(String authorizationURL, OAuthAccessor accessor) {
		// getMessage() returns the URL the user is sent to.
		super(authorizationURL);
		this.accessor = accessor;
	}

	public OAuthAccessor getAccessor() {
		return accessor;
	}
}
