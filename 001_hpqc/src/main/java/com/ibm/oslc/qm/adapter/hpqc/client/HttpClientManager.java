/*
 * Builds Apache Wink REST resources for outgoing calls, with a new RestClient for each resource,
 * from a ClientConfig that subclasses can extend by overriding createClientConfig. The inner pool
 * hands out one shared HttpClient whatever URL is asked for.
 */
package com.ibm.oslc.qm.adapter.hpqc.client;

import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import net.oauth.client.httpclient3.HttpClientPool;

import org.apache.commons.httpclient.HttpClient;
import org.apache.wink.client.ClientConfig;
import org.apache.wink.client.Resource;
import org.apache.wink.client.RestClient;

public class HttpClientManager
{
	protected HttpClient httpClient = new HttpClient();
	
	protected HttpClientManager()
	{
		super();
	}

	protected Resource createResource(final String resourceUri)
				throws KeyManagementException, NoSuchAlgorithmException
	{
		RestClient restClient = new RestClient(createClientConfig());
		return restClient.resource(resourceUri);
	}

	/**
	 * The same timeOut value bounds both connecting and reading, so an unreachable server and a
	 * slow one fail after the same wait.
	 */
	protected Resource createResource(final String resourceUri, final int timeOut)
	throws KeyManagementException, NoSuchAlgorithmException
	{
		ClientConfig clientConfig = createClientConfig();
		clientConfig.readTimeout(timeOut);
		clientConfig.connectTimeout(timeOut);
		RestClient restClient = new RestClient(clientConfig);
		return restClient.resource(resourceUri);
	}
	
	protected ClientConfig createClientConfig()
	{
		ClientConfig clientConfig = new ClientConfig();
		
		clientConfig.setBypassHostnameVerification(true);
		
		return clientConfig;
	}

	/**
	 * Every URL gets the same httpClient instance, so all users of this pool share its connection
	 * state.
	 */
	protected class TestHttpClientPool implements HttpClientPool
	{
		@Override
		public HttpClient getHttpClient(URL url)
		{
			return httpClient;
		}
	}
}
