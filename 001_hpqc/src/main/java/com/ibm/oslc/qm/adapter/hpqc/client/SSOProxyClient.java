/*
 * Obtains a single sign-on token for the HPQC authentication point by sending a JSA token through
 * a configured proxy and returning the cookie the proxy reports in a wrapped header.
 */
package com.ibm.oslc.qm.adapter.hpqc.client;

import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCManager;
import com.ibm.oslc.qm.adapter.hpqc.persistence.HPConfiguration;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.ClientWebException;
import org.apache.wink.client.Resource;

public class SSOProxyClient extends HttpClientManager {
	/**
	 * Built once at class load; the target URL is appended after "?uri=" without encoding.
	 */
	private static String proxyURL = HPConfiguration.getInstance().getSSOProxyURL() + "?uri=";

	public String requestLWSSOToken(String jsaToken) {
		try {
			Resource resource = createResource(proxyURL + HPQCManager.getAuthPointURL() + "/authenticate");
			resource.header("Authorization", jsaToken);
			ClientResponse response = resource.get();
			switch (response.getStatusType().getFamily()) {
			case SUCCESSFUL:
				MultivaluedMap<String, String> headers = response.getHeaders();
				String hpStatus = null;
				if (headers != null) {
					hpStatus = headers.getFirst("X-Wrapped-Status-Line");
				}
				// Success needs a 2xx proxy reply and a wrapped status line containing "200";
				// anything else throws, and the catch turns that into null.
				if (hpStatus != null && hpStatus.contains("200")) {
					return response.getHeaders().getFirst("X-Wrapped-Set-Cookie");
				}
				break;
			default:
				break;
			}
			throw new ClientWebException(null, response);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
