/*
 * Reads the test lab as alice: test sets and test instances as RDF, HTML and internal JSON lists,
 * plus the runs and blocking defects of an instance. It also creates a test case through the
 * adapter, then a test set and an instance of that test directly in HP ALM with created, and
 * expects the adapter to label the instance by its test's name. created has package access and
 * reads the new entity's id from HP ALM's Location header.
 */
package com.ibm.oslc.qm.adapter.hpqc.it;

import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.PROJECT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.DCTerms;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.Browser;

/**
 * The test lab's test sets and test instances, with their lists of instances, runs and blocking defects, and a new
 * test case's instance added in HP ALM.
 */
public class TestLabIT {

	private static final String QM = "http://open-services.net/ns/qm#";

	private static Browser alice;

	@BeforeClass
	public static void setUp() throws Exception {
		alice = ITSupport.loggedIn("alice");
	}

	/**
	 * Fetches the URI as RDF and returns its subject resource from that model.
	 */
	private static Resource read(String uri) throws Exception {
		return alice.rdf(uri).getResource(uri);
	}

	@Test
	public void testSetListsItsInstances() throws Exception {
		assertEquals("Smoke tests", read(PROJECT + "/testSets/1").getProperty(DCTerms.title).getString());
		String dashboard = alice.get(PROJECT + "/testSets/dashboard", "text/html").body();
		assertTrue(dashboard, dashboard.contains("1: Smoke tests"));
		JSONArray instances = new JSONArray(alice.get(PROJECT + "/testSets/1/internal/testInstances", "application/json").body());
		// Test set 1 holds three instances, the second of them being instance 2.
		assertEquals(3, instances.length());
		assertEquals(PROJECT + "/testInstances/2", instances.getJSONObject(1).getString("uri"));
	}

	@Test
	public void testInstanceRunsItsTestCaseAndListsItsRuns() throws Exception {
		Resource instance = read(PROJECT + "/testInstances/2");
		Model model = instance.getModel();
		assertEquals(PROJECT + "/testCases/2", instance.getPropertyResourceValue(model.createProperty(QM, "runsTestCase")).getURI());
		assertEquals("Failed", instance.getProperty(model.createProperty(QM, "status")).getString());
		// Runs are looked up by testCaseID, testInstance and testCyclId; here exactly one run, run
		// 2, matches.
		JSONArray runs = new JSONArray(alice.get(PROJECT + "/testInstances/internal/runs?testCaseID=2&testInstance=1&testCyclId=2",
				"application/json").body());
		assertEquals(1, runs.length());
		assertEquals(PROJECT + "/testRuns/2", runs.getJSONObject(0).getString("uri"));
		// Only checks that blockedBy answers a JSON array, whatever it holds.
		assertTrue(alice.get(PROJECT + "/testInstances/3/internal/blockedBy?testCaseID=3", "application/json").body().startsWith("["));
	}

	/** The id at the end of the Location of an entity that HP ALM created. */
	static String created(String collection, String fields) throws Exception {
		// Posts the Entity XML to the HP ALM collection as alice; get() throws if no Location
		// comes back.
		String location = ITSupport.alm("alice", "POST", collection, "<Entity Type=\"x\"><Fields>" + fields + "</Fields></Entity>",
				"Content-Type", "application/xml").headers().firstValue("Location").get();
		// The id is everything after the last slash, so a Location ending in /test-instances/12
		// gives 12.
		return location.substring(location.lastIndexOf('/') + 1);
	}

	@Test
	public void newTestCaseAddedToTestSetInAlmShowsUnderItsName() throws Exception {
		// A new test case under folder 4; its URI's last segment is its HP ALM id.
		String testCase = new JSONObject(alice.post(PROJECT + "/testCases", "parent-id=4&subject=4&title=Checkout+test&description=d").body())
				.getJSONArray("oslc:results").getJSONObject(0).getString("rdf:resource");
		// The new test set is placed under parent-id 1.
		String set = created("test-sets", "<Field Name=\"name\"><Value>Checkout</Value></Field><Field Name=\"parent-id\"><Value>1</Value></Field>");
		// The instance ties the new set, as cycle-id, to the new test case, as test-id.
		String instance = created("test-instances", "<Field Name=\"cycle-id\"><Value>" + set + "</Value></Field><Field Name=\"test-id\"><Value>"
				+ testCase.substring(testCase.lastIndexOf('/') + 1) + "</Value></Field>");
		// Expected label: instance id, then [1] and the test name; for instance 12 that is 12: [1]
		// Checkout test.
		String label = instance + ": [1] Checkout test";
		assertTrue(alice.get(PROJECT + "/testSets/" + set + "/internal/testInstances", "application/json").body().contains(label));
		// The instance's HTML page must show the same label as its heading.
		assertTrue(alice.get(PROJECT + "/testInstances/" + instance, "text/html").body().contains("<h1>" + label + "</h1>"));
	}

	@Test
	public void unknownTestSetOrInstanceIsNotFound() throws Exception {
		// Unknown ids answer 404 for RDF and an HTML error page naming the id.
		assertEquals(404, alice.get(PROJECT + "/testInstances/999", "application/rdf+xml").statusCode());
		assertTrue(alice.get(PROJECT + "/testSets/999", "text/html").body().contains("Could not get the test set with ID 999"));
	}
}
