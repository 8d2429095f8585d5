/*
 * Tests linking HP test cases to Jazz requirements by validatesRequirement, with validatedBy
 * back-links in Jazz. One route picks a requirement in the Jazz selection dialog and posts it to
 * the adapter's addBacklinks endpoint. The other lists a requirement collection's members and
 * links a member through the test case's addRequirements endpoint, then removes it. Both check the
 * test case's validates list and the validatedBy triple that Jazz returns. The helpers create a
 * fresh test case, discover a dialog URL and read the validates list.
 */
package com.ibm.oslc.qm.adapter.hpqc.it;

import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.JAZZ;
import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.PROJECT;
import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.enc;
import static com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.RDF;
import static com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.RM;
import static com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.RM_RESOURCE;
import static com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.RM_SERVICES;
import static com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.has;
import static com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.rdf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.vocabulary.DCTerms;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.Browser;
import com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.Jazz;

/**
 * HP test cases linked to Jazz requirements (validatesRequirement, with validatedBy back-links), through the
 * Jazz requirement selection dialog or a collection's requirements, and unlinked again.
 */
public class RequirementLinksIT {

	private static Browser alice;

	@BeforeClass
	public static void setUp() throws Exception {
		JazzSetup.setUp();
		alice = JazzSetup.user("alice");
	}

	/**
	 * Creates a test case under parent 3 and subject 3 with an encoded title, and returns its URI
	 * from the first oslc:results entry.
	 */
	private static String newTestCase(String title) throws Exception {
		return new JSONObject(alice.post(PROJECT + "/testCases", "parent-id=3&subject=3&title=" + enc(title) + "&description=d").body())
				.getJSONArray("oslc:results").getJSONObject(0).getString("rdf:resource");
	}

	private static String dialog(String kind) throws Exception {
		// Discovers the RM dialog of the given kind through the adapter's reading of the RM
		// services document; the first oslc:dialog object wins.
		Model d = rdf(alice.get(PROJECT + "/rm/" + kind + "/selector/dialog?services=" + enc(RM_SERVICES), RDF));
		return d.listObjectsOfProperty(d.createProperty("http://open-services.net/ns/core#", "dialog")).next().asResource().getURI();
	}

	private static JSONArray validates(String testCase) throws Exception {
		// Returns the test case's "validates" links; getJSONArray fails if the key is absent.
		return new JSONObject(alice.get(testCase + "/internal/links", "application/json").body()).getJSONArray("validates");
	}

	@Test
	public void requirementPickedInJazzDialogIsValidatedByTestCase() throws Exception {
		String testCase = newTestCase("Statement test"), requirement = RM_RESOURCE + "1003";
		String page = alice.get(PROJECT + "/rm/requirement/selector?testCase=" + testCase.substring(testCase.lastIndexOf('/') + 1), "text/html").body();
		// The selector page must embed the full URI of the test case it was opened for.
		assertTrue(page, page.contains(testCase));
		String url = dialog("requirement");
		assertEquals(JAZZ + "/rm/dialogs/_JKE_RM/select?type=requirement", url);
		// Takes value and data-label of the first option in the Jazz dialog filtered by q=1003, as
		// in the change-request selection.
		Matcher m = Pattern.compile("value='([^']*)' data-label='([^']*)'").matcher(new Jazz().login().get(url + "&q=1003", "text/html").body());
		assertTrue(m.find());
		String picked = "[{\"oslc:label\":\"" + m.group(2) + "\",\"rdf:resource\":\"" + m.group(1) + "\"}]";

		// One call must link both sides: the test case's validates list and Jazz's validatedBy are
		// both checked below.
		assertEquals(204, alice.post(PROJECT + "/rm/requirement/addBacklinks", "testCase=" + enc(testCase) + "&requirements=" + enc(picked)).statusCode());
		assertEquals(requirement, validates(testCase).getJSONObject(0).getString("uri"));
		assertTrue(has(Jazz.read(requirement), requirement, RM, "validatedBy", testCase));
		// The requirement URI is encoded into the proxy path, and the RDF is parsed with that URI
		// as base, so the requirement resource can be looked up by its own URI.
		Model proxied = rdf(alice.get(PROJECT + "/rm/proxy/" + enc(requirement), RDF).body(), requirement);
		assertEquals("Statement download", proxied.getResource(requirement).getProperty(DCTerms.title).getString());
	}

	@Test
	public void requirementOfCollectionIsLinkedAndUnlinked() throws Exception {
		String testCase = newTestCase("Limit test"), requirement = RM_RESOURCE + "1002";
		assertEquals(JAZZ + "/rm/dialogs/_JKE_RM/select?type=collection", dialog("collection"));
		String members = alice.get(PROJECT + "/rm/internal/requirementsFromCollection?requirementCollection=" + enc(RM_RESOURCE + "1101"), "application/json").body();
		// Requirement 1002 is expected as the second member of collection 1101; the order of
		// members matters here.
		assertEquals(requirement, new JSONArray(members).getJSONObject(1).getString("uri"));

		// Built by hand in the shape that the dialog would give, with no dialog involved.
		String refs = "[{\"oslc:label\":\"1002: Transfer limit\",\"rdf:resource\":\"" + requirement + "\"}]";
		assertEquals(200, alice.post(testCase + "/internal/addRequirements", "testCase=" + enc(testCase) + "&requirements=" + enc(refs)).statusCode());
		assertEquals(requirement, validates(testCase).getJSONObject(0).getString("uri"));
		assertTrue(has(Jazz.read(requirement), requirement, RM, "validatedBy", testCase));
		String after = alice.get(PROJECT + "/rm/internal/requirementsFromCollection?requirementCollection=" + enc(RM_RESOURCE + "1101"), "application/json").body();
		// After linking, the collection listing also shows the test case in that member's
		// validatedBy array.
		assertTrue(after, new JSONArray(after).getJSONObject(1).getJSONArray("validatedBy").contains(testCase));

		// Unlinking answers 204 and must clear both the local validates list and the Jazz
		// back-link.
		assertEquals(204, alice.post(testCase + "/internal/removeRequirement", "testCase=" + enc(testCase) + "&requirement=" + enc(requirement)).statusCode());
		assertEquals(0, validates(testCase).length());
		assertFalse(has(Jazz.read(requirement), requirement, RM, "validatedBy", testCase));
	}
}
