// Stands in for IBM's Jazz integration toolkit (com.ibm.team.integration.sdk.toolkit), which cannot be had.
package com.ibm.team.integration.sdk.toolkit.sso.utilities;

import com.ibm.team.integration.sdk.toolkit.sso.datatype.SessionToken;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Turns the authorization server's JSON replies into toolkit data types.
 */
public class DatatypeUtils {

	public static SessionToken getSessionTokenObj(JSONObject tokenReply) throws JSONException {
		SessionToken token = new SessionToken();
		token.setAccessToken(tokenReply.getString("access_token")); //$NON-NLS-1$
		token.setUser(tokenReply.getString("user")); //$NON-NLS-1$
		return token;
	}

	public static JSONObject getJSONObject(HttpResponse response) throws IOException, JSONException {
		String body = EntityUtils.toString(response.getEntity(), "UTF-8"); //$NON-NLS-1$
		int status = response.getStatusLine().getStatusCode();
		if (status < 200 || status >= 300) {
			throw new IOException(response.getStatusLine() + ": " + body); //$NON-NLS-1$
		}
		return new JSONObject(body);
	}
}
