/*
 * Wraps a Wink ClientResponse together with the request that produced it. Each accessor reads
 * straight from the wrapped response, and toString formats the status and headers for debug logs.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager;

import java.util.List;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.wink.client.ClientResponse;

public class HPQCResponse {
	private HPQCRequest request;
	private ClientResponse clientResponse;
	
	public HPQCResponse(HPQCRequest request, ClientResponse clientResponse) {
		this.request = request;
		this.clientResponse = clientResponse;
	}
	
	public HPQCRequest getRequest() {
		return request;
	}
	
	public int getStatusCode() {
		return clientResponse.getStatusCode();
	}
	
	public String getMessage() {
		return clientResponse.getMessage();
	}
	
	public Response.StatusType getStatusType() {
		return clientResponse.getStatusType();
	}
	
	public MultivaluedMap<String, String> getHeaders() {
		return clientResponse.getHeaders();
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getEntity(Class<T> type) {
		return clientResponse.getEntity(type);
	}
	
	public ClientResponse getClientResponse() {
		return clientResponse;
	}
	
	@Override
	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append(getStatusCode() + ", " + getMessage()); //$NON-NLS-1$
		
		MultivaluedMap<String, String> responseHeaders = clientResponse.getHeaders();
		// A header with several values gives one line per value; for example, two Set-Cookie
		// values give two "Set-Cookie: ..." lines after the "status, message" line.
		for (String header : responseHeaders.keySet()) {
			List<String> values = responseHeaders.get(header);
			for (String value : values) {
				b.append("\n" + header + ": " + value); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		
		return b.toString();
	}
}
