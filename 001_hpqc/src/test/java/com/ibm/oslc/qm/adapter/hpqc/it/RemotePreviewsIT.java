/*
 * Exercises the adapter's preview endpoints for remote Jazz resources. One request asks for the
 * compact document of a single work item through the adapter's proxy. The other posts a JSON array
 * of two URIs and expects one preview per URI, in the order given. Both use one alice session set
 * up once with the Jazz side.
 */
package com.ibm.oslc.qm.adapter.hpqc.it;

import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.enc;
import static com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.RM_RESOURCE;
import static com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.WORK_ITEM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.Browser;

/**
 * Hover previews of remote OSLC links: one compact, and a batch of previews.
 */
public class RemotePreviewsIT {

	private static Browser alice;

	@BeforeClass
	public static void setUp() throws Exception {
		JazzSetup.setUp();
		alice = JazzSetup.user("alice");
	}

	@Test
	public void compactOfRemoteDefectIsFetched() throws Exception {
		// The remote work item URI goes encoded in the uri query parameter.
		HttpResponse<String> compact = alice.get("/rest/internal/proxy/compact?uri=" + enc(WORK_ITEM + "101"), "application/json");
		assertEquals(compact.body(), 200, compact.statusCode());
		assertTrue(compact.body(), compact.body().contains("101: Transfer fails for amounts over 10,000"));
		// The JSON body escapes slashes, so the expected small-preview URI is escaped the same way
		// before the search: "a/b" becomes "a\/b".
		assertTrue(compact.body(), compact.body().contains(WORK_ITEM.replace("/", "\\/") + "101?preview=small"));
	}

	@Test
	public void previewsOfRemoteLinksAreFetchedInOneBatch() throws Exception {
		// A JSON array of two URIs; its order matters because the previews are read back by index
		// 0 and 1.
		String uris = "[\"" + WORK_ITEM + "101\",\"" + RM_RESOURCE + "1001\"]";
		// The request is built by hand so that the body goes out as JSON with its own Content-Type
		// and Accept headers.
		HttpResponse<String> batch = alice.send(HttpRequest.newBuilder(URI.create(ITSupport.ADAPTER + "/rest/preview/batchRequest"))
				.header("Content-Type", "application/json").header("Accept", "application/json").POST(HttpRequest.BodyPublishers.ofString(uris)));
		JSONArray previews = new JSONArray(batch.body());
		assertEquals("101: Transfer fails for amounts over 10,000", previews.getJSONObject(0).getString("title"));
		JSONObject requirement = previews.getJSONObject(1);
		assertEquals("1001: Transfer between own accounts", requirement.getString("title"));
		// The requirement preview's smallPreview URI is the resource URI with "?preview=small"
		// appended.
		assertEquals(RM_RESOURCE + "1001?preview=small", requirement.getJSONObject("smallPreview").getString("uri"));
	}
}
