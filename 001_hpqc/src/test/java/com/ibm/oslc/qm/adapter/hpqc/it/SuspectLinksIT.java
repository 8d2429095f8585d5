/*
 * Exercises suspect links end to end against the Jazz test server. An admin lists and selects a
 * suspect profile, alice creates a test case and links it to an RM requirement, then the test
 * edits that requirement in Jazz so the adapter reports the link as suspect. The single and batch
 * status endpoints must agree on the suspect entry, clearing must delete it in Jazz, and the
 * profile is removed at the end so the project's selection is empty again. JazzSetup.setUp runs
 * before the users are signed in.
 */
package com.ibm.oslc.qm.adapter.hpqc.it;

import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.JAZZ;
import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.PROJECT;
import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.enc;
import static com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.RDF;
import static com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.RM_RESOURCE;
import static com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.RM_SERVICES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpRequest;
import java.net.URI;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.vocabulary.DCTerms;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.Browser;
import com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.Jazz;

/**
 * Suspect links: an administrator chooses the project's suspect profiles, a user queries the suspect status
 * of linked artifacts after a remote change and clears the suspicion.
 */
public class SuspectLinksIT {

	private static final String PROFILE = JAZZ + "/jts/suspect/profiles/P1";

	private static Browser alice;

	@BeforeClass
	public static void setUp() throws Exception {
		JazzSetup.setUp();
		alice = JazzSetup.user("alice");
	}

	private static JSONArray entries(String testCase) throws Exception {
		// Suspect status entries for one test case; the URI is URL-encoded as a query parameter.
		return new JSONObject(alice.get(PROJECT + "/suspect/status?uri=" + enc(testCase), "application/json").body()).getJSONArray("entries");
	}

	@Test
	public void suspicionFromRemoteChangeIsReportedAndCleared() throws Exception {
		Browser admin = JazzSetup.user("admin");
		JSONArray profiles = new JSONArray(admin.get(PROJECT + "/suspectProfiles", "application/json").body());
		// The first offered profile must be P1; its title is reused in the form that adds it.
		assertEquals(PROFILE, profiles.getJSONObject(0).getString("uri"));
		String profile = "uri=" + enc(PROFILE) + "&provider=" + enc(RM_SERVICES) + "&title=" + enc(profiles.getJSONObject(0).getString("title"));
		assertEquals(204, admin.post(PROJECT + "/addSuspectProfile", profile).statusCode());
		assertTrue(admin.get(PROJECT + "/selectedSuspectProfiles", "application/json").body().contains("Requirement text changes"));

		// Creating under folder 3 answers JSON whose first oslc:results entry holds the new test
		// case URI.
		String testCase = new JSONObject(alice.post(PROJECT + "/testCases", "parent-id=3&subject=3&title=Transfer+test&description=d").body())
				.getJSONArray("oslc:results").getJSONObject(0).getString("rdf:resource");
		String source = RM_RESOURCE + "1001";
		// The requirements parameter is a JSON array of label and rdf:resource pairs.
		String refs = "[{\"oslc:label\":\"1001: Transfer\",\"rdf:resource\":\"" + source + "\"}]";
		assertEquals(200, alice.post(testCase + "/internal/addRequirements", "testCase=" + enc(testCase) + "&requirements=" + enc(refs)).statusCode());
		// Right after linking, nothing is suspect yet.
		assertEquals(0, entries(testCase).length());
		Model model = Jazz.read(source);
		// Replacing dcterms:description on the requirement and writing it back is the remote
		// change that the Requirement text changes profile reports.
		model.getResource(source).removeAll(DCTerms.description).addProperty(DCTerms.description, "Transfers to any account.");
		Jazz.write(source, model);

		JSONObject entry = entries(testCase).getJSONObject(0);
		assertEquals(source, entry.getString("source"));
		assertEquals("Requirement text changes", entry.getString("suspectProfileTitle"));
		// The batch call posts a JSON array of test case URIs and must return the same suspect
		// entry URI as the single query.
		String batch = alice.send(HttpRequest.newBuilder(URI.create(PROJECT + "/suspect/batchStatus")).header("Content-Type", "application/json")
				.header("Accept", "application/json").POST(HttpRequest.BodyPublishers.ofString("[\"" + testCase + "\"]"))).body();
		assertEquals(entry.getString("suspectEntry"), new JSONObject(batch).getJSONArray("entries").getJSONObject(0).getString("suspectEntry"));
		// Clearing posts the entry object itself back, wrapped in an array.
		assertEquals(204, alice.send("POST", PROJECT + "/suspect/clearSuspicion", "application/json", "[" + entry + "]").statusCode());
		assertEquals(0, entries(testCase).length());
		// After clearing, the entry is gone from Jazz as well, read with a fresh Jazz login.
		assertEquals(404, new Jazz().login().get(entry.getString("suspectEntry"), RDF).statusCode());

		// Removing the profile restores an empty selection, so the project ends in the state the
		// test started from.
		assertEquals(204, admin.post(PROJECT + "/removeSuspectProfile", profile).statusCode());
		assertTrue(admin.get(PROJECT + "/selectedSuspectProfiles", "application/json").body().equals("[]"));
	}

	@Test
	public void onlyAdministratorsChooseSuspectProfiles() throws Exception {
		String profile = "uri=" + enc(PROFILE) + "&provider=" + enc(RM_SERVICES) + "&title=P1";
		// alice is not an administrator, so both add and remove answer 403.
		assertEquals(403, alice.post(PROJECT + "/addSuspectProfile", profile).statusCode());
		assertEquals(403, alice.post(PROJECT + "/removeSuspectProfile", profile).statusCode());
	}
}
