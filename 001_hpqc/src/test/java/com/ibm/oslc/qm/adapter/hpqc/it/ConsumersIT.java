package com.ibm.oslc.qm.adapter.hpqc.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.UUID;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An administrator manages the inbound OAuth consumers from the consumers page and Lyo's consumer services.
 */
public class ConsumersIT {

	/**
	 * Serves both the JSON listing read by group() and the per-key changes sent by lyo().
	 */
	private static final String CONSUMERS = ITSupport.ADAPTER + "/rest/oauth/consumers";

	@BeforeClass
	public static void setUp() throws Exception {
		ITSupport.setUp();
	}

	@Test
	public void consumerIsApprovedListedAndRemoved() throws Exception {
		// Each test registers its own key under a unique name, so the tests never see each other's
		// consumers.
		String key = requestKey();
		ITSupport.Browser admin = new ITSupport.Browser();
		admin.login("admin", "admin");
		HttpResponse<String> page = admin.get("/rest/setup/consumers", "text/html");
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("/rest/oauth/consumers/"));
		// A freshly requested key starts in the provisional list.
		assertEquals("provisional", group(admin, key));

		// Clearing provisional moves the key to the approved list.
		assertEquals(204, lyo(admin, "POST", key, "provisional=false&trusted=true&name=approved-" + key).statusCode());
		assertEquals("approved", group(admin, key));

		assertEquals(204, lyo(admin, "DELETE", key, "").statusCode());
		// Once deleted, the key is in neither list.
		assertEquals(null, group(admin, key));
	}

	@Test
	public void userWhoIsNoAdministratorCannotRemoveAConsumer() throws Exception {
		String key = requestKey();
		ITSupport.Browser alice = new ITSupport.Browser();
		alice.login("alice", "alice");
		// A user who is no administrator is refused with 403.
		assertEquals(403, lyo(alice, "DELETE", key, "").statusCode());
		ITSupport.Browser admin = new ITSupport.Browser();
		admin.login("admin", "admin");
		// A separate admin session confirms the refused delete left the consumer where it was.
		assertEquals("provisional", group(admin, key));
	}

	/** Registers a consumer under a new name, as a Jazz server does, and answers its key. */
	private static String requestKey() throws Exception {
		String body = "{\"name\":\"it-" + UUID.randomUUID() + "\",\"secret\":\"secret\"}";
		// A fresh Browser with no login step sends the request.
		HttpResponse<String> r = new ITSupport.Browser().send("POST", "/rest/oauth/requestKey", "application/json", body);
		return new JSONObject(r.body()).getString("key");
	}

	/** The list ("provisional" or "approved") in which the consumer store shows the key, or null. */
	private static String group(ITSupport.Browser admin, String key) throws Exception {
		JSONObject all = new JSONObject(admin.get(CONSUMERS, "application/json").body());
		// Provisional is searched first; the first list holding the key wins.
		for (String group : new String[] { "provisional", "approved" }) {
			JSONArray consumers = all.getJSONArray(group);
			for (int i = 0; i < consumers.size(); i++) {
				if (key.equals(consumers.getJSONObject(i).getString("key"))) {
					return group;
				}
			}
		}
		return null;
	}

	/** A change through Lyo's consumer service, which takes the session id in X-CSRF-Prevent. */
	private static HttpResponse<String> lyo(ITSupport.Browser b, String method, String key, String form) throws Exception {
		// The body is form-encoded even for DELETE, where it is empty.
		return b.send(HttpRequest.newBuilder(URI.create(CONSUMERS + "/" + key)).header("X-CSRF-Prevent", b.csrf())
				.header("Content-Type", "application/x-www-form-urlencoded").method(method, HttpRequest.BodyPublishers.ofString(form)));
	}
}
