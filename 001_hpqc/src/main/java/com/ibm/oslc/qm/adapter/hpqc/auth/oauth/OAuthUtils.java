/*
 * Pulls OAuth protocol parameters out of a servlet request by scanning the Authorization headers
 * first and the query string second, never the body. getToken and getConsumerKey are thin lookups
 * over that scan. isTwoLegged uses the token lookup as a cheap pre-check, then builds a full
 * OAuthMessage, finds the consumer in the Lyo consumer store and checks the signature with the
 * configured validator.
 */
package com.ibm.oslc.qm.adapter.hpqc.auth.oauth;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.server.OAuthServlet;

import org.eclipse.lyo.server.oauth.core.OAuthConfiguration;
import org.eclipse.lyo.server.oauth.core.consumer.LyoOAuthConsumer;

/**
 * Reads the OAuth parameters of an incoming request (Authorization header or query string)
 * without consuming the request body. A two-legged OAuth request has an empty token and
 * comes from a trusted consumer; isTwoLegged checks its signature.
 */
public class OAuthUtils {

	public static String getToken(HttpServletRequest request) {
		return getOAuthParameter(request, OAuth.OAUTH_TOKEN);
	}

	public static String getConsumerKey(HttpServletRequest request) {
		return getOAuthParameter(request, OAuth.OAUTH_CONSUMER_KEY);
	}

	public static boolean isTwoLegged(HttpServletRequest request) throws OAuthException, IOException, URISyntaxException {
		String token = getToken(request);
		// Only an oauth_token that is present but empty counts as two-legged; an absent token
		// (null) and a real token both return false before any signature work.
		if (token == null || token.length() > 0) {
			return false;
		}
		// Passing null as the URL lets the library rebuild the request URL from the servlet
		// request, which the signature check needs.
		OAuthMessage message = OAuthServlet.getMessage(request, null);
		OAuthConfiguration config = OAuthConfiguration.getInstance();
		LyoOAuthConsumer consumer = config.getConsumerStore().getConsumer(message);
		if (consumer == null || !consumer.isTrusted()) {
			return false;
		}
		// This does not return a result, so an invalid signature or timestamp surfaces as an
		// OAuthException thrown to the caller rather than as false.
		config.getValidator().validateMessage(message, new OAuthAccessor(consumer));
		return true;
	}

	/**
	 * Returns the value of the first matching parameter, with headers before the query string. For
	 * example, "oauth_token" in both an Authorization header and "?oauth_token=x" yields the
	 * header value, and a name found nowhere yields null.
	 */
	private static String getOAuthParameter(HttpServletRequest request, String name) {
		Enumeration<String> headers = request.getHeaders("Authorization");
		while (headers.hasMoreElements()) {
			for (OAuth.Parameter parameter : OAuthMessage.decodeAuthorization(headers.nextElement())) {
				if (name.equals(parameter.getKey())) {
					return parameter.getValue();
				}
			}
		}
		// Only the query string is decoded here, so OAuth parameters sent in a form-encoded POST
		// body are not found.
		for (OAuth.Parameter parameter : OAuth.decodeForm(request.getQueryString())) {
			if (name.equals(parameter.getKey())) {
				return parameter.getValue();
			}
		}
		return null;
	}
}
