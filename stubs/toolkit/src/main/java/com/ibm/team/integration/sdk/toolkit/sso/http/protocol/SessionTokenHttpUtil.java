// Stands in for IBM's Jazz integration toolkit (com.ibm.team.integration.sdk.toolkit), which cannot be had.
package com.ibm.team.integration.sdk.toolkit.sso.http.protocol;

import com.ibm.team.integration.sdk.toolkit.sso.utilities.DatatypeUtils;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;

import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Calls the token endpoint of the authorization server.
 */
public class SessionTokenHttpUtil {

	/**
	 * Exchanges a sign-in code for a session token; the reply is {"access_token": ..., "user": ...}.
	 */
	public static JSONObject requestTokenForCode(URI tokenUri, String clientId, String clientSecret, String code,
			String redirectUri, HttpClient httpClient) throws IOException, JSONException {
		HttpPost post = new HttpPost(tokenUri);
		post.setHeader("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		post.setEntity(new UrlEncodedFormEntity(Arrays.asList(
				new BasicNameValuePair("grant_type", "authorization_code"), //$NON-NLS-1$ //$NON-NLS-2$
				new BasicNameValuePair("code", code), //$NON-NLS-1$
				new BasicNameValuePair("redirect_uri", redirectUri), //$NON-NLS-1$
				new BasicNameValuePair("client_id", clientId), //$NON-NLS-1$
				new BasicNameValuePair("client_secret", clientSecret)), "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
		return DatatypeUtils.getJSONObject(httpClient.execute(post));
	}
}
