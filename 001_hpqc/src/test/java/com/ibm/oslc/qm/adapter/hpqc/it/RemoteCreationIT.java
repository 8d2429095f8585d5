/*
 * Drives the adapter's change-request creation flow against Jazz CM and links the new item to an
 * HP test artefact. Each test first opens the adapter's creator page, then takes the creation
 * dialog URL from the adapter's RDF answer for the CM services document. The defect test also
 * fetches prefill data for test instance 3 and obtains a prefilled Jazz dialog. The item created
 * in Jazz goes back to the adapter's addLinks endpoint, and the link is checked on both sides: in
 * the adapter's JSON link listings and in the RDF that Jazz returns for the new item.
 */
package com.ibm.oslc.qm.adapter.hpqc.it;

import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.JAZZ;
import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.PROJECT;
import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.enc;
import static com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.CM;
import static com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.CM_SERVICES;
import static com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.RDF;
import static com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.has;
import static com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.rdf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.vocabulary.DCTerms;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.Browser;
import com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.Jazz;

/**
 * A defect or plan item created in the Jazz CM tool from an HP test instance or test case (prefilled creation
 * dialog), then linked on both sides.
 */
public class RemoteCreationIT {

	/**
	 * Browser session for alice, created once in setUp and used by both tests for every adapter
	 * request.
	 */
	private static Browser alice;

	@BeforeClass
	public static void setUp() throws Exception {
		JazzSetup.setUp();
		alice = JazzSetup.user("alice");
	}

	/**
	 * Returns the URI of the first oslc:dialog object in the model; next() throws
	 * NoSuchElementException if there is none, so a missing dialog fails the test with that
	 * exception rather than an assertion message.
	 */
	private static String dialog(Model dialog) {
		return dialog.listObjectsOfProperty(dialog.createProperty("http://open-services.net/ns/core#", "dialog")).next().asResource().getURI();
	}

	@Test
	public void defectCreatedFromTestInstanceBlocksIt() throws Exception {
		// Only the status of the creator page for test instance 3 is checked; opening it comes
		// first, as a user would.
		assertEquals(200, alice.get(PROJECT + "/cm/defect/creator?testInstance=3", "text/html").statusCode());
		String creation = dialog(rdf(alice.get(PROJECT + "/cm/defect/creator/dialog?services=" + enc(CM_SERVICES), RDF)));
		String prefill = alice.get(PROJECT + "/testInstances/3/internal/getPrefillData", RDF).body();
		// The prefill RDF is parsed with PROJECT as base, and its first dcterms:title must start
		// with the blocking text for instance 3; the raw body is the failure message.
		assertTrue(prefill, rdf(prefill, PROJECT).listObjectsOfProperty(DCTerms.title).next().toString().startsWith("Blocks HPQC test instance: 3"));
		String prefilled = dialog(rdf(alice.get(PROJECT + "/cm/defect/creator/dialog/prefilled?dialogUrl=" + enc(creation) + "&preFillContent=" + enc(prefill), RDF)));
		Jazz jazz = new Jazz().login();
		assertTrue(jazz.get(prefilled, "text/html").body().contains("value='Blocks HPQC test instance: 3"));
		// The token is everything after "prefill=", which is 8 characters long: for example,
		// ".../create?prefill=abc" yields "abc".
		String id = prefilled.substring(prefilled.indexOf("prefill=") + 8);
		// Posting the form creates the defect in Jazz; the result is parsed below as a JSON array
		// and is passed as is as the changeRequests parameter.
		String created = Jazz.results(jazz.post(prefilled, "prefill=" + id + "&title=" + enc("Logout blocked") + "&description=d"));

		HttpResponse<String> linked = alice.post(PROJECT + "/cm/defect/internal/addLinks", "changeRequests=" + enc(created) + "&testInstanceID=3");
		assertEquals(200, linked.statusCode());
		String defect = new JSONArray(created).getJSONObject(0).getString("rdf:resource");
		JSONArray blockedBy = new JSONArray(alice.get(PROJECT + "/testInstances/3/internal/blockedBy?testCaseID=3", "application/json").body());
		// Only the last blockedBy entry is compared, so links that instance 3 already carries do
		// not affect the check.
		assertEquals(defect, ((JSONObject) blockedBy.get(blockedBy.length() - 1)).getString("uri"));
		// The back-link: Jazz's RDF for the defect must point to the adapter's URI of test
		// instance 3.
		assertTrue(has(Jazz.read(defect), defect, CM, "blocksTestExecutionRecord", PROJECT + "/testInstances/3"));
	}

	@Test
	public void planItemCreatedFromTestCaseIsTestedByIt() throws Exception {
		String testCase = new JSONObject(alice.post(PROJECT + "/testCases", "parent-id=3&subject=3&title=Plan+item+test&description=d").body())
				.getJSONArray("oslc:results").getJSONObject(0).getString("rdf:resource");
		// The id is the last path segment: ".../testCases/42" gives "42".
		String id = testCase.substring(testCase.lastIndexOf('/') + 1);
		assertEquals(200, alice.get(PROJECT + "/cm/planItem/creator?testCase=" + id, "text/html").statusCode());
		String creation = dialog(rdf(alice.get(PROJECT + "/cm/planItem/creator/dialog?services=" + enc(CM_SERVICES), RDF)));
		// Unlike the defect flow, no prefill is used; the dialog URL must equal this fixed Jazz
		// path.
		assertEquals(JAZZ + "/ccm/dialogs/_JKE_CM/create?type=planItem", creation);
		String created = Jazz.results(new Jazz().login().post(creation, "title=" + enc("Test the plan")));

		// Plan-item linking answers 204 here, while defect linking above answers 200.
		assertEquals(204, alice.post(PROJECT + "/cm/planItem/internal/addLinks", "changeRequests=" + enc(created) + "&testCaseID=" + id).statusCode());
		String planItem = new JSONArray(created).getJSONObject(0).getString("rdf:resource");
		JSONObject links = new JSONObject(alice.get(PROJECT + "/testCases/" + id + "/internal/links", "application/json").body());
		// The test case was just created, so the plan item must be the first entry of its "tests"
		// links.
		assertEquals(planItem, links.getJSONArray("tests").getJSONObject(0).getString("uri"));
		assertTrue(has(Jazz.read(planItem), planItem, CM, "testedByTestCase", testCase));
	}
}
