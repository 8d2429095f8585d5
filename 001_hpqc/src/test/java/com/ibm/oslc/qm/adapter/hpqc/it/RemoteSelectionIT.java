/*
 * Tests linking existing Jazz items, picked in Jazz selection dialogs, to HP test cases, test
 * instances and test runs. The helper pick follows the user's path: selector page, then dialog
 * URL, then the Jazz dialog filtered by id. It turns the first option into a one-element JSON
 * array with label and resource, the shape the link endpoints take as changeRequests. Each test
 * adds links, reads them back through the adapter's JSON listings and through Jazz's RDF for the
 * remote item, then removes them and checks that both sides are gone.
 */
package com.ibm.oslc.qm.adapter.hpqc.it;

import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.JAZZ;
import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.PROJECT;
import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.enc;
import static com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.CM;
import static com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.CM_SERVICES;
import static com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.RDF;
import static com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.WORK_ITEM;
import static com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.has;
import static com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.rdf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.vocabulary.DCTerms;
import org.apache.wink.json4j.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.Browser;
import com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.Jazz;

/**
 * Existing Jazz defects and plan items, picked in the Jazz selection dialogs, linked to HP test cases, test
 * instances and test runs with their back-links, and unlinked again.
 */
public class RemoteSelectionIT {

	private static Browser alice;

	@BeforeClass
	public static void setUp() throws Exception {
		JazzSetup.setUp();
		alice = JazzSetup.user("alice");
	}

	/** Picks the item with the given id in the Jazz selection dialog that the adapter discovers, as the user does. */
	private static String pick(String kind, String id) throws Exception {
		// The selector page is opened for test case 1 only to check that it loads; the caller
		// decides what the picked item is linked to.
		assertEquals(200, alice.get(PROJECT + "/cm/" + kind + "/selector?testCase=1", "text/html").statusCode());
		Model dialog = rdf(alice.get(PROJECT + "/cm/" + kind + "/selector/dialog?services=" + enc(CM_SERVICES), RDF));
		String url = dialog.listObjectsOfProperty(dialog.createProperty("http://open-services.net/ns/core#", "dialog")).next().asResource().getURI();
		assertEquals(JAZZ + "/ccm/dialogs/_JKE_CM/select?type=" + kind, url);
		// Jazz filters the dialog by the q parameter, so the first option should be the requested
		// item.
		String page = new Jazz().login().get(url + "&q=" + id, "text/html").body();
		// Captures value and data-label of the first option; both must be single-quoted and
		// contain no single quote.
		Matcher m = Pattern.compile("value='([^']*)' data-label='([^']*)'").matcher(page);
		assertTrue(page, m.find());
		// Builds for example [{"oslc:label":"101: ...","rdf:resource":".../WorkItem/101"}], with
		// the captured text inserted unescaped.
		return "[{\"oslc:label\":\"" + m.group(2) + "\",\"rdf:resource\":\"" + m.group(1) + "\"}]";
	}

	/**
	 * Expects a full test case URI and returns the JSON of its internal links, keyed by link type.
	 */
	private static JSONObject links(String testCase) throws Exception {
		return new JSONObject(alice.get(testCase + "/internal/links", "application/json").body());
	}

	@Test
	public void defectAndPlanItemAreLinkedToTestCaseAndUnlinked() throws Exception {
		// A fresh test case, so its link lists start empty and index 0 is the link added below.
		String testCase = new JSONObject(alice.post(PROJECT + "/testCases", "parent-id=3&subject=3&title=Selection+test&description=d").body())
				.getJSONArray("oslc:results").getJSONObject(0).getString("rdf:resource");
		String id = testCase.substring(testCase.lastIndexOf('/') + 1);
		String defect = WORK_ITEM + "101", planItem = WORK_ITEM + "201";

		// The defect is linked through the project-wide CM endpoint by test case id, and the plan
		// item through the test case's own endpoint by full URI.
		assertEquals(200, alice.post(PROJECT + "/cm/defect/internal/addLinks", "changeRequests=" + enc(pick("defect", "101")) + "&testCaseID=" + id).statusCode());
		assertEquals(200, alice.post(testCase + "/internal/addPlanItems", "testCase=" + enc(testCase) + "&changeRequests=" + enc(pick("planItem", "201"))).statusCode());
		// Defects land in "related" and plan items in "tests"; each list holds only one entry
		// here.
		assertEquals(defect, links(testCase).getJSONArray("related").getJSONObject(0).getString("uri"));
		assertEquals(planItem, links(testCase).getJSONArray("tests").getJSONObject(0).getString("uri"));
		assertTrue(has(Jazz.read(defect), defect, CM, "relatedTestCase", testCase));
		assertTrue(has(Jazz.read(planItem), planItem, CM, "testedByTestCase", testCase));

		// Both removals answer 204 with no content.
		assertEquals(204, alice.post(testCase + "/internal/removeRelatedChangeRequest", "testCase=" + enc(testCase) + "&changeRequest=" + enc(defect)).statusCode());
		assertEquals(204, alice.post(testCase + "/internal/removePlanItem", "testCase=" + enc(testCase) + "&changeRequest=" + enc(planItem)).statusCode());
		// The lists must still exist and be empty, since getJSONArray fails on a missing key.
		assertEquals(0, links(testCase).getJSONArray("related").length());
		assertEquals(0, links(testCase).getJSONArray("tests").length());
		assertFalse(has(Jazz.read(defect), defect, CM, "relatedTestCase", testCase));
		assertFalse(has(Jazz.read(planItem), planItem, CM, "testedByTestCase", testCase));
	}

	@Test
	public void defectBlocksInstanceAndAffectsRunUntilUnlinked() throws Exception {
		// Work item 102 is used here, apart from the 101 and 201 of the other test.
		String defect = WORK_ITEM + "102", picked = pick("defect", "102");
		// Test instance 3 and test run 1 are fixed seeded resources, so the checks search the body
		// for the item instead of relying on its position.
		String instance = PROJECT + "/testInstances/3", run = PROJECT + "/testRuns/1";
		assertEquals(200, alice.post(instance + "/internal/addBlockedBy", "changeRequests=" + enc(picked)).statusCode());
		assertEquals(200, alice.post(run + "/internal/addAffectedBy", "changeRequests=" + enc(picked)).statusCode());
		// Slashes are escaped in the JSON, and the closing quote keeps an id such as 1020 from
		// matching.
		assertTrue(alice.get(instance + "/internal/blockedBy?testCaseID=3", "application/json").body().contains("WorkItem\\/102\""));
		assertTrue(alice.get(run + "/internal/affectedBy", "application/json").body().contains("WorkItem\\/102\""));
		Model remote = Jazz.read(defect);
		assertTrue(has(remote, defect, CM, "blocksTestExecutionRecord", instance));
		assertTrue(has(remote, defect, CM, "affectsTestResult", run));
		// The adapter's changeRequest endpoint returns RDF about the remote item, carrying its
		// Jazz title.
		assertEquals("Balance not refreshed after deposit",
				rdf(alice.get(PROJECT + "/cm/changeRequest?uri=" + enc(defect), RDF)).getResource(defect).getProperty(DCTerms.title).getString());

		// Removing a blockedBy link needs the test case id as well, while removing an affectedBy
		// link needs only the change request.
		assertEquals(204, alice.post(instance + "/internal/removeBlockedBy", "testCaseID=3&changeRequest=" + enc(defect)).statusCode());
		assertEquals(204, alice.post(run + "/internal/removeAffectedBy", "changeRequest=" + enc(defect)).statusCode());
		assertFalse(alice.get(instance + "/internal/blockedBy?testCaseID=3", "application/json").body().contains("WorkItem\\/102\""));
		assertFalse(alice.get(run + "/internal/affectedBy", "application/json").body().contains("WorkItem\\/102\""));
		// Jazz is read again so the checks see the state after unlinking.
		remote = Jazz.read(defect);
		assertFalse(has(remote, defect, CM, "blocksTestExecutionRecord", instance));
		assertFalse(has(remote, defect, CM, "affectsTestResult", run));
	}
}
