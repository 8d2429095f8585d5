/*
 * Fetches the OSLC compact representation of a remote resource on behalf of the UI and returns it.
 * An OslcClientManager built from the incoming request does the fetch. An authorization redirect
 * becomes 403 with the authorization URL in a header, and a REST failure keeps the remote status
 * code.
 */
package com.ibm.oslc.qm.adapter.hpqc.services;

import com.ibm.oslc.qm.adapter.hpqc.client.OAuthRedirectException;
import com.ibm.oslc.qm.adapter.hpqc.client.OslcClientManager;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.persistence.PersistenceException;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServerException;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.SSLHttpClientInitException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import net.oauth.OAuthException;

import org.apache.wink.json4j.JSONException;
import org.eclipse.lyo.oslc4j.core.model.Compact;

@Path("/internal/proxy")
public class ProxyService extends ServiceBase {
	@GET
	@Path("compact")
	@Produces({MediaType.APPLICATION_JSON, "application/x-oslc-compact+json"})
	public Response getPreview(@QueryParam("uri") String uri) throws KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, IOException, OAuthException, URISyntaxException, PersistenceException, ServerException, IllegalStateException, JSONException, SSLHttpClientInitException {
		// A missing uri query parameter is rejected with 400 before any remote call.
		if(uri == null) {
			throw new WebApplicationException(Status.BAD_REQUEST);
		}
		OslcClientManager client = new OslcClientManager(httpRequest);
		try {
			Compact compact = client.fetchCompact(uri);
			return Response.ok(compact).build();
		} catch(OAuthRedirectException e) {
			return Response.status(Status.FORBIDDEN).header("X-OAuth-Authorization", getAuthorizationUrl(httpRequest, e)).build();
		} catch (RESTException e) {
			// The remote return code becomes this response's status, and the message, when
			// present, is sent as plain text.
			Response.ResponseBuilder b = Response.status(e.getReturnCode());
			if(e.getMessage() != null) {
				b.entity(e.getMessage()).type(MediaType.TEXT_PLAIN);
			}
			return b.build();
		}
	}
}
