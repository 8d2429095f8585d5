/*
 * Checks the adapter's test case resources as alice against the seeded project: reading one test
 * case in each representation, the internal JSON lists, not-found answers, creation through the
 * dialog form, linking by PUT of RDF, and the selection dialog's folder search. search is the
 * helper for the last part, asking the same endpoint with the same form-encoded query that the
 * dialog's script uses.
 */
package com.ibm.oslc.qm.adapter.hpqc.it;

import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.PROJECT;
import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.enc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.DCTerms;
import org.apache.jena.vocabulary.RDF;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.Browser;

/**
 * Test cases read as OSLC resources, created through the creation dialog's form or updated with
 * RDF, and picked through the selection dialog's search.
 */
public class TestCasesIT {

	private static final String QM = "http://open-services.net/ns/qm#";
	private static final String TEST_CASES = PROJECT + "/testCases";

	private static Browser alice;

	@BeforeClass
	public static void setUp() throws Exception {
		alice = ITSupport.loggedIn("alice");
	}

	@Test
	public void testCaseReadAsRdfCompactAndLandingPage() throws Exception {
		// rdf reads the resource as RDF; test case 1 is typed qm:TestCase and its qm:testPlan is
		// folder 3.
		Model model = alice.rdf(TEST_CASES + "/1");
		Resource testCase = model.getResource(TEST_CASES + "/1");
		assertTrue(testCase.hasProperty(RDF.type, model.getResource(QM + "TestCase")));
		assertEquals("Login with valid credentials", testCase.getProperty(DCTerms.title).getString());
		assertEquals(PROJECT + "/testPlans/3", testCase.getPropertyResourceValue(model.createProperty(QM, "testPlan")).getURI());
		String json = alice.get(TEST_CASES + "/1", "application/json").body();
		assertTrue(json, json.contains("Login with valid credentials"));
		String compact = alice.get(TEST_CASES + "/1", "application/x-oslc-compact+xml").body();
		// The compact representation carries the label with its id prefix and a link to the
		// smallPreview of the test case.
		assertTrue(compact, compact.contains("1: Login with valid credentials") && compact.contains(TEST_CASES + "/1/smallPreview"));
		String page = alice.get(TEST_CASES + "/1", "text/html").body();
		// The HTML landing page shows the description and a link to its plan, named Login.
		assertTrue(page, page.contains("A known user logs in.") && page.contains(">Login</a>"));
	}

	@Test
	public void listsOfTestCases() throws Exception {
		String mine = alice.get(TEST_CASES + "/internal/myTestCases", "application/json").body();
		// myTestCases keeps alice's tests only: test 1 is listed, test 3 is not.
		assertTrue(mine, mine.contains("1: Login with valid credentials") && !mine.contains("3: Add item to cart"));
		String favorite = alice.get(TEST_CASES + "/internal/favoriteNames/Ready%20tests", "application/json").body();
		// The favorite's name Ready tests is URL-encoded in the path; it holds test 3 but not test
		// 2.
		assertTrue(favorite, favorite.contains("3: Add item to cart") && !favorite.contains("2: Login with wrong password"));
		String defects = alice.get(TEST_CASES + "/2/internal/linkedDefects", "application/json").body();
		assertTrue(defects, defects.contains("No error message on a wrong password"));
	}

	@Test
	public void unknownTestCaseIsNotFound() throws Exception {
		assertEquals(404, alice.get(TEST_CASES + "/999", "application/rdf+xml").statusCode());
		// Unknown ids answer 404 for RDF and an HTML error page naming the id.
		assertTrue(alice.get(TEST_CASES + "/999", "text/html").body().contains("Could not get the test case with ID 999"));
	}

	@Test
	public void testCaseCreatedThroughTheDialogFormIsReadBack() throws Exception {
		String dialog = alice.get(TEST_CASES + "/creator", "text/html").body();
		assertTrue(dialog, dialog.contains("name=\"parent-id\"") && dialog.contains("name=\"title\""));
		// Form fields are URL-encoded; parent-id 4 picks the folder, which becomes the new test
		// case's qm:testPlan.
		String form = "parent-id=4&title=" + enc("Remove item from cart") + "&description=" + enc("The cart is empty again");
		JSONObject answer = new JSONObject(alice.post(TEST_CASES, form).body());
		// The answer is JSON whose first oslc:results entry holds the new resource URI.
		String uri = answer.getJSONArray("oslc:results").getJSONObject(0).getString("rdf:resource");
		Model model = alice.rdf(uri);
		Resource testCase = model.getResource(uri);
		assertEquals("Remove item from cart", testCase.getProperty(DCTerms.title).getString());
		assertEquals(PROJECT + "/testPlans/4", testCase.getPropertyResourceValue(model.createProperty(QM, "testPlan")).getURI());
	}

	@Test
	public void putWithRdfLinksTheTestCaseToAChangeRequest() throws Exception {
		String cr = ITSupport.JAZZ + "/ccm/resource/itemName/com.ibm.team.workitem.WorkItem/201";
		Model model = ModelFactory.createDefaultModel();
		// The PUT body is a minimal qm:TestCase carrying only the new qm:testsChangeRequest link.
		Resource testCase = model.createResource(TEST_CASES + "/2", model.createResource(QM + "TestCase"));
		Property tests = model.createProperty(QM, "testsChangeRequest");
		testCase.addProperty(tests, model.createResource(cr));
		StringWriter body = new StringWriter();
		model.write(body, "RDF/XML");
		assertEquals(200, alice.send("PUT", TEST_CASES + "/2", "application/rdf+xml", body.toString()).statusCode());
		String links = alice.get(TEST_CASES + "/2/internal/links", "application/json").body();
		// In the internal links JSON slashes are escaped, so the change request URI is matched in
		// escaped form.
		assertTrue(links, links.contains(cr.replace("/", "\\/")));
		// The link must also come back when test case 2 is read again as RDF.
		assertTrue(alice.rdf(TEST_CASES + "/2").contains(model.getResource(TEST_CASES + "/2"), tests, model.getResource(cr)));
	}

	@Test
	public void selectionDialogSearchesTestCasesInAFolder() throws Exception {
		String dialog = alice.get(TEST_CASES + "/selector", "text/html").body();
		// The selector page's script targets testCases/internal/search, and the folder list
		// contains Login.
		assertTrue(dialog, dialog.contains("testCases/internal/search"));
		assertTrue(alice.get(PROJECT + "/testPlans/folders", "application/json").body().contains("Login"));
		// Searching under folder 3 and its subfolders returns test case 1 first and only hits
		// whose parentFolder is Login; folder 4 gives no hits.
		JSONArray found = search("3");
		assertEquals(TEST_CASES + "/1", found.getJSONObject(0).getString("uri"));
		for (int i = 0; i < found.length(); i++) {
			assertEquals("Login", found.getJSONObject(i).getString("parentFolder"));
		}
		assertEquals(0, search("4").length());
	}

	/** Searches "Login" in a folder and its subfolders, as the selection dialog's script does. */
	private static JSONArray search(String folder) throws Exception {
		// The hits are under the results key of the JSON answer.
		return new JSONObject(alice.formGet(TEST_CASES + "/internal/search?terms=Login&searchSubfolders=true&parentIds=" + folder).body())
				.getJSONArray("results");
	}
}
