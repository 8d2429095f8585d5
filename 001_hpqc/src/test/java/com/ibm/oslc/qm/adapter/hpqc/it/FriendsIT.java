/*
 * Registers the Jazz server at ITSupport.JAZZ as an outbound OAuth friend through admin's
 * discovery endpoints. It reads the friend back from the friends list in RDF and JSON, deletes it,
 * and checks that the combined forward-and-reverse registration is known on both servers. Each
 * test uses a name with a random UUID, so friends left in the store by earlier runs cannot match.
 * The friend helper scans the RDF list by dc:title. Admin logs in once in setUp, after
 * ITSupport.setUp.
 */
package com.ibm.oslc.qm.adapter.hpqc.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.DCTerms;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An administrator makes the Jazz stand-in a friend (outbound OAuth), which the adapter keeps in its store.
 */
public class FriendsIT {

	/**
	 * Root services document of the Jazz server that the tests register as a friend.
	 */
	private static final String ROOTSERVICES = ITSupport.JAZZ + "/jts/rootservices";
	private static final String JD = "http://jazz.net/xmlns/prod/jazz/discovery/1.0/";
	private static final String JFS = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/";

	private static ITSupport.Browser admin;

	@BeforeClass
	public static void setUp() throws Exception {
		ITSupport.setUp();
		admin = new ITSupport.Browser();
		admin.login("admin", "admin");
	}

	@Test
	public void friendIsCreatedListedAndRemoved() throws Exception {
		String name = "it-" + UUID.randomUUID();
		// The URI must validate before createFriend is called with it.
		assertEquals(200, admin.post("/rest/discovery/validateRootServicesURI", "rootservices=" + ITSupport.enc(ROOTSERVICES)).statusCode());
		HttpResponse<String> created = admin.post("/rest/discovery/createFriend", "name=" + name + "&rootservices=" + ITSupport.enc(ROOTSERVICES));
		assertEquals(200, created.statusCode());
		// The create response carries the new consumer key and an approval URL that must end with
		// "key=" followed by that key.
		String key = new JSONObject(created.body()).getString("key");
		assertTrue(new JSONObject(created.body()).getString("approvalURL").endsWith("key=" + key));

		Resource friend = friend(name);
		// The stored friend must record the rootservices URI and the consumer key.
		assertEquals(ROOTSERVICES, friend.getPropertyResourceValue(jd("rootServices")).getURI());
		assertEquals(key, friend.getProperty(friend.getModel().createProperty(JFS, "oauthConsumerKey")).getString());
		// The RDF listing must not include the consumer secret.
		assertNull(friend.getProperty(friend.getModel().createProperty(JFS, "oauthConsumerSecret")));
		assertTrue(admin.get("/rest/discovery/friends", "application/json").body().contains(name));

		// Friends are deleted by consumer key; after the 204, friend(name) must find nothing.
		assertEquals(204, admin.send("DELETE", "/rest/discovery/friends/" + key, "text/plain", "").statusCode());
		assertNull(friend(name));
	}

	@Test
	public void forwardAndReverseFriendIsKnownOnBothSides() throws Exception {
		String name = "it-" + UUID.randomUUID();
		// Creates the friend on both sides; the Jazz admin credentials are sent as form fields.
		HttpResponse<String> created = admin.post("/rest/discovery/createForwardAndReverseFriend", "friendname=" + name
				+ "&rootservices=" + ITSupport.enc(ROOTSERVICES) + "&username=admin&password=admin");
		// The response body serves as the failure message, so a server error text shows in the
		// report.
		assertEquals(created.body(), 200, created.statusCode());
		String remoteKey = new JSONObject(created.body()).getString("remoteKey");

		assertNotNull(friend(name));
		// A plain HttpClient with HTTP Basic credentials reads the Jazz side directly, outside the
		// adapter session.
		String jazzFriends = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(ITSupport.JAZZ + "/jts/friends"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8))).build(),
				HttpResponse.BodyHandlers.ofString()).body();
		// Jazz must list the adapter's rootservices together with the key returned as remoteKey.
		assertTrue(jazzFriends, jazzFriends.contains(ITSupport.ADAPTER + "/rootservices") && jazzFriends.contains(remoteKey));
		// On the adapter side, remoteKey must be among the approved consumers; the loop keeps the
		// last match.
		JSONArray approved = new JSONObject(admin.get("/rest/oauth/consumers", "application/json").body()).getJSONArray("approved");
		JSONObject consumer = null;
		for (int i = 0; i < approved.size(); i++) {
			if (remoteKey.equals(approved.getJSONObject(i).getString("key"))) {
				consumer = approved.getJSONObject(i);
			}
		}
		// If no approved consumer has remoteKey, consumer is still null and this line throws.
		assertTrue(consumer.getBoolean("trusted"));
	}

	@Test
	public void rootServicesThatDoNotAnswerAreRefused() throws Exception {
		// By the test's name, an address where no root services answer must be refused with a 500.
		HttpResponse<String> r = admin.post("/rest/discovery/validateRootServicesURI", "rootservices=" + ITSupport.enc("http://127.0.0.1:1/jts/rootservices"));
		assertEquals(500, r.statusCode());
	}

	/** The friend of the given title in the adapter's friends list (RDF), or null. */
	private static Resource friend(String title) throws Exception {
		HttpResponse<String> r = admin.get("/rest/discovery/friends", "application/rdf+xml");
		assertEquals(200, r.statusCode());
		// read without a language uses Jena's default RDF/XML parser, with ADAPTER as the base.
		Model model = ModelFactory.createDefaultModel().read(new StringReader(r.body()), ITSupport.ADAPTER);
		for (Resource friend : model.listSubjectsWithProperty(DCTerms.title).toList()) {
			// Both conditions must hold, so titled resources without a rootServices link are
			// skipped. The first match is returned.
			if (title.equals(friend.getProperty(DCTerms.title).getString()) && friend.hasProperty(jd("rootServices"))) {
				return friend;
			}
		}
		return null;
	}

	private static Property jd(String name) {
		// A new model is made on each call; Jena compares properties by URI, so the result works
		// against any other model.
		return ModelFactory.createDefaultModel().createProperty(JD, name);
	}
}
