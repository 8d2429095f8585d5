// Stands in for IBM's Jazz integration toolkit (com.ibm.team.integration.sdk.toolkit), which cannot be had.
package com.ibm.team.integration.sdk.toolkit.sso.utilities;

import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.ResponseWrapper;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.interfaces.IAccessToken;
import com.ibm.team.integration.sdk.toolkit.sso.stores.SessionStoreSingleton;

import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Sets and clears the SSO cookie, and redirects after sign-in or sign-out.
 */
public class SSOAuthUtil {

	/**
	 * Adds a new SSO cookie to the response and returns its value.
	 */
	public static String setSSOCookie(ResponseWrapper response, String cookieName) {
		String value = UUID.randomUUID().toString();
		response.addHeader("Set-Cookie", cookieName + "=" + value + "; Path=/; HttpOnly"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return value;
	}

	/**
	 * Redirects to the return URI, if there is one.
	 */
	public static void setSignInReturnURIHeaders(ResponseWrapper response, String returnURI) {
		if (returnURI != null) {
			response.setStatusCode(302);
			response.addHeader("Location", returnURI); //$NON-NLS-1$
		}
	}

	/**
	 * Forgets the session token of the request's SSO cookie and expires the cookie.
	 */
	public static ResponseWrapper cleanupMacroSession(HttpServletRequestWrapper request, String cookieName,
			SessionStoreSingleton store) {
		if (request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				if (cookie.getName().equals(cookieName)) {
					store.removeSessionTokenForkey(cookie.getValue());
				}
			}
		}
		ResponseWrapper response = new ResponseWrapper();
		response.addHeader("Set-Cookie", cookieName + "=; Path=/; Max-Age=0; HttpOnly"); //$NON-NLS-1$ //$NON-NLS-2$
		return response;
	}

	/**
	 * Forgets every session that holds the given access token (back-channel sign-out).
	 */
	public static void cleanupToken(IAccessToken token, SessionStoreSingleton store) {
		store.removeAccessToken(token.getAccessToken());
	}
}
