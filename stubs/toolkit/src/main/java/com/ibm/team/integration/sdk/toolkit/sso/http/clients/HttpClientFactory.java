// Stands in for IBM's Jazz integration toolkit (com.ibm.team.integration.sdk.toolkit), which cannot be had.
package com.ibm.team.integration.sdk.toolkit.sso.http.clients;

import com.ibm.team.integration.sdk.toolkit.sso.exceptions.SSLHttpClientInitException;

import java.security.GeneralSecurityException;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;

/**
 * Gives the HTTP clients of the SSO calls; they trust every certificate and host name.
 */
public class HttpClientFactory {

	private static HttpClient insecureHttpClient;

	public static synchronized HttpClient getInsecureHttpClient() throws SSLHttpClientInitException {
		if (insecureHttpClient == null) {
			try {
				insecureHttpClient = HttpClients.custom()
						.setSSLContext(SSLContexts.custom().loadTrustMaterial(TrustAllStrategy.INSTANCE).build())
						.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE).disableRedirectHandling().build();
			} catch (GeneralSecurityException e) {
				throw new SSLHttpClientInitException(e);
			}
		}
		return insecureHttpClient;
	}

	public static SSOHttpClient getInsecureSSOHttpClient() throws SSLHttpClientInitException {
		return new SSOHttpClient(getInsecureHttpClient());
	}
}
