// Stands in for IBM's Jazz integration toolkit (com.ibm.team.integration.sdk.toolkit), which cannot be had.
package com.ibm.team.integration.sdk.toolkit.sso.http.clients;

import com.ibm.team.integration.sdk.toolkit.sso.datatype.CoverageMap;
import com.ibm.team.integration.sdk.toolkit.sso.utilities.DatatypeUtils;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;

/**
 * An HTTP client for outbound SSO calls; it reads the coverage map of the authorization server.
 */
public class SSOHttpClient {

	private final HttpClient httpClient;
	private URI coverMapUri;
	private CoverageMap coverageMap;

	SSOHttpClient(HttpClient httpClient) {
		this.httpClient = httpClient;
	}

	public void configureEndpoints(URI sessionSigninUri, URI coverMapUri) {
		this.coverMapUri = coverMapUri;
	}

	public void initialize() throws IOException, JSONException {
		HttpGet get = new HttpGet(coverMapUri);
		get.setHeader("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		JSONArray prefixes = DatatypeUtils.getJSONObject(httpClient.execute(get)).getJSONArray("prefixes"); //$NON-NLS-1$
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < prefixes.length(); i++) {
			list.add(prefixes.getString(i));
		}
		coverageMap = new CoverageMap(list);
	}

	public CoverageMap getCoverageMap() {
		return coverageMap;
	}
}
