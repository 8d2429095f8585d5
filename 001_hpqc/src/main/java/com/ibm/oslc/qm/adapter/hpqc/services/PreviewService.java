/*
 * Answers a batch of preview lookups. The request body is a JSON array of resource URIs, and the
 * reply is a JSON array with one object per URI that could be fetched. Each object holds the
 * resource's compact data (title, optional icon, and small and large previews) plus the URI it
 * came from. A URI whose fetch needs authentication or fails in any other way is logged at debug
 * level and left out. Input that cannot be read as a JSON array yields 400.
 */
package com.ibm.oslc.qm.adapter.hpqc.services;

import com.ibm.oslc.qm.adapter.hpqc.client.OAuthRedirectException;
import com.ibm.oslc.qm.adapter.hpqc.client.OslcClientManager;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.persistence.PersistenceException;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServerException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.oauth.OAuthException;

import org.apache.log4j.Logger;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.lyo.oslc4j.core.model.Compact;
import org.eclipse.lyo.oslc4j.core.model.Preview;

@Path("preview")
public class PreviewService extends ServiceBase {
	private static Logger LOGGER = Logger.getLogger(PreviewService.class);
	
	@POST
	@Path("batchRequest")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getPreviews(String json) throws KeyManagementException, NoSuchAlgorithmException, IOException, OAuthException, URISyntaxException, PersistenceException, RESTException, ServerException {
		// A JSONException that escapes the per-URI try ends up here. That covers parsing the body,
		// reading an element and writing the reply.
		try {
			JSONArray request = new JSONArray(json);
			JSONArray response = new JSONArray();
			OslcClientManager client = new OslcClientManager(httpRequest);
			// Output order follows input order, but with gaps. For the input "a","b","c" where "b"
			// needs OAuth, the reply holds two objects, one for "a" and one for "c".
			for(int i=0; i<request.length(); i++) {
				String uri = request.getString(i);
				try {
					// A single client serves every URI in the batch.
					Compact c = client.fetchCompact(uri);
					JSONObject o = toJSON(c);
					// The requested URI is added to each object, so callers can match results to
					// requests even when some URIs are skipped.
					o.put("uri", uri);
					response.add(o);
				} catch(OAuthRedirectException e) {
					// Resources that need authentication are left out of the response
					if(LOGGER.isDebugEnabled()) {
						LOGGER.debug("Not authenticated to fetch preview for " + uri, e);
					}
				} catch(Exception e) {
					// The catch-all swallows any other error for one URI, including a
					// JSONException from toJSON, so one bad resource never fails the whole batch.
					if(LOGGER.isDebugEnabled()) {
						LOGGER.debug("Failed to fetch preview for resource with URI " + uri, e);
					}
				}
			}
			// The array is serialized to a string here, so the entity is already JSON text.
			return Response.ok(response.write()).build();
		} catch (JSONException e) {
			// Only a batch-level JSON failure is logged as an error. Failures for single URIs go
			// to debug.
			LOGGER.error(e.getMessage(), e);
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
	}

	/**
	 * The title is always set. The icon and the two previews are added only when they are present.
	 */
	private JSONObject toJSON(Compact c) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("title", c.getTitle());
		if(c.getIcon() != null) {
			o.put("icon", c.getIcon().toString());
		}
		if(c.getSmallPreview() != null) {
			o.put("smallPreview", toJSON(c.getSmallPreview()));
		}
		if(c.getLargePreview() != null) {
			o.put("largePreview", toJSON(c.getLargePreview()));
		}
		return o;
	}

	/**
	 * Maps the preview document to the "uri" key. The height and width hints are copied only when
	 * they are set.
	 */
	private JSONObject toJSON(Preview p) throws JSONException {
		JSONObject json = new JSONObject();
		if(p.getDocument() != null) {
			json.put("uri", p.getDocument().toString());
		}
		if(p.getHintHeight() != null) {
			json.put("hintHeight", p.getHintHeight());
		}
		if(p.getHintWidth() != null) {
			json.put("hintWidth", p.getHintWidth());
		}
		return json;
	}
}
