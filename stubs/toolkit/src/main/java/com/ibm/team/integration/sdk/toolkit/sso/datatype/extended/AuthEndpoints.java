// Stands in for IBM's Jazz integration toolkit (com.ibm.team.integration.sdk.toolkit), which cannot be had.
package com.ibm.team.integration.sdk.toolkit.sso.datatype.extended;

import com.ibm.team.integration.sdk.toolkit.sso.exceptions.SSLHttpClientInitException;
import com.ibm.team.integration.sdk.toolkit.sso.http.clients.HttpClientFactory;
import com.ibm.team.integration.sdk.toolkit.sso.utilities.DatatypeUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.methods.HttpGet;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * The endpoints of the authorization server, read once from its discovery document.
 */
public class AuthEndpoints {

	private static final Map<String, AuthEndpoints> discovered = new ConcurrentHashMap<String, AuthEndpoints>();

	private String authorizeUri;
	private String tokenUri;
	private String introspectionUri;
	private String sessionSigninUri;
	private String coverMapUri;
	private String deauthorizeUri;

	public static AuthEndpoints getEndpointsFromDiscoveryUrl(String discoveryUrl) throws IOException {
		AuthEndpoints endpoints = discovered.get(discoveryUrl);
		if (endpoints == null) {
			HttpGet get = new HttpGet(discoveryUrl);
			get.setHeader("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
			try {
				JSONObject json = DatatypeUtils.getJSONObject(HttpClientFactory.getInsecureHttpClient().execute(get));
				endpoints = new AuthEndpoints();
				endpoints.authorizeUri = json.getString("authorization_endpoint"); //$NON-NLS-1$
				endpoints.tokenUri = json.getString("token_endpoint"); //$NON-NLS-1$
				endpoints.introspectionUri = json.getString("introspection_endpoint"); //$NON-NLS-1$
				endpoints.sessionSigninUri = json.getString("session_signin_endpoint"); //$NON-NLS-1$
				endpoints.coverMapUri = json.getString("coverage_map_endpoint"); //$NON-NLS-1$
				endpoints.deauthorizeUri = json.getString("end_session_endpoint"); //$NON-NLS-1$
			} catch (JSONException e) {
				throw new IOException(e);
			} catch (SSLHttpClientInitException e) {
				throw new IOException(e);
			}
			discovered.put(discoveryUrl, endpoints);
		}
		return endpoints;
	}

	public String getAuthorizeUri() {
		return authorizeUri;
	}

	public String getTokenUri() {
		return tokenUri;
	}

	public String getIntrospectionUri() {
		return introspectionUri;
	}

	public String getSessionSigninUri() {
		return sessionSigninUri;
	}

	public String getCoverMapUri() {
		return coverMapUri;
	}

	public String getDeauthorizeUri() {
		return deauthorizeUri;
	}
}
