// Stands in for IBM's Jazz integration toolkit (com.ibm.team.integration.sdk.toolkit), which cannot be had.
package com.ibm.team.integration.sdk.toolkit.sso.inbound;

import com.ibm.team.integration.sdk.toolkit.sso.datatype.Groups;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.SSOInboundWebAuthConfig;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.interfaces.IAccessToken;
import com.ibm.team.integration.sdk.toolkit.sso.stores.SessionStoreSingleton;
import com.ibm.team.integration.sdk.toolkit.sso.utilities.DatatypeUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.wink.json4j.JSONException;

/**
 * Decides whether an incoming request is signed in: its SSO cookie must name a stored session token that the
 * authorization server still reports active. Otherwise the browser is sent to the authorize endpoint.
 */
public class SSOInboundManager {

	private final URI introspectionUri;
	private final String clientId;
	private final String clientSecret;
	private final SSOInboundWebAuthConfig webAuthConfig;
	private final HttpClient httpClient;

	private SSOInboundManager(URI introspectionUri, String clientId, String clientSecret,
			SSOInboundWebAuthConfig webAuthConfig, HttpClient httpClient) {
		this.introspectionUri = introspectionUri;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.webAuthConfig = webAuthConfig;
		this.httpClient = httpClient;
	}

	public static SSOInboundManager getInstance(URI introspectionUri, URI sessionSigninUri, String clientId,
			String clientSecret, List<String> authSchemes, String realm, SSOInboundWebAuthConfig webAuthConfig,
			HttpClient httpClient) {
		return new SSOInboundManager(introspectionUri, clientId, clientSecret, webAuthConfig, httpClient);
	}

	public boolean checkAuthorization(HttpServletRequest request, HttpServletResponse response, Groups groups,
			SessionStoreSingleton store) throws IOException, JSONException {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(webAuthConfig.getCookieName())) {
					IAccessToken token = store.getSessionTokenForkey(cookie.getValue());
					if (token != null) {
						if (isActive(token.getAccessToken())) {
							return true;
						}
						store.removeSessionTokenForkey(cookie.getValue());
					}
				}
			}
		}
		String original = request.getRequestURL().toString();
		if (request.getQueryString() != null) {
			original += "?" + request.getQueryString(); //$NON-NLS-1$
		}
		String redirectUri = webAuthConfig.getCallbackUri() + "?return=" + URLEncoder.encode(original, "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		response.sendRedirect(webAuthConfig.getAuthorizeUri() + "?response_type=code&client_id=" //$NON-NLS-1$
				+ URLEncoder.encode(clientId, "UTF-8") + "&redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ "&state=" + URLEncoder.encode(webAuthConfig.getState(), "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
		return false;
	}

	private boolean isActive(String accessToken) throws IOException, JSONException {
		HttpPost post = new HttpPost(introspectionUri);
		post.setHeader("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		post.setEntity(new UrlEncodedFormEntity(Arrays.asList(
				new BasicNameValuePair("token", accessToken), //$NON-NLS-1$
				new BasicNameValuePair("client_id", clientId), //$NON-NLS-1$
				new BasicNameValuePair("client_secret", clientSecret)), "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
		return DatatypeUtils.getJSONObject(httpClient.execute(post)).getBoolean("active"); //$NON-NLS-1$
	}
}
