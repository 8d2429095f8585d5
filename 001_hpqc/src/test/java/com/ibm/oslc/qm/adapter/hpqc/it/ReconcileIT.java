/*
 * Drives reconciliation between HP items and Jazz requirements through the adapter. The alice
 * browser is already authorized at Jazz, and a suspect profile is registered before the class and
 * removed after it. Most tests create an HP folder, test case or plan, link it to a Jazz
 * requirement, change that requirement on the Jazz side through Jazz.read and Jazz.write, then
 * check the adapter's diff preview and suspect entry and apply the update. Once applied, a suspect
 * entry is expected to answer 404 at Jazz. The last test only writes a reference on a Jazz
 * collection and finds it through the adapter.
 */
package com.ibm.oslc.qm.adapter.hpqc.it;

import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.JAZZ;
import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.PROJECT;
import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.enc;
import static com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.RDF;
import static com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.RM_RESOURCE;
import static com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.RM_SERVICES;
import static com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.has;
import static com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.rdf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.net.http.HttpResponse;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.vocabulary.DCTerms;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.Browser;
import com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.Jazz;

/**
 * Reconciling with Jazz requirements: a remote requirement imported into an HP folder, the remote items that
 * reference HP ones, HP requirements and test cases updated from changed remote text after a diff preview (the suspect
 * entries their pages show), and a test plan given a remote collection, whose requirements become its test cases.
 */
public class ReconcileIT {

	private static final String HPQM = "https://jazz.net/ns/hpqm#";
	private static final String QM = "http://open-services.net/ns/qm#";
	/**
	 * One form body both adds and removes the profile, so setUp and tearDown name the same
	 * profile. Its URI and provider are encoded because they are full URLs.
	 */
	private static final String PROFILE = "uri=" + enc(JAZZ + "/jts/suspect/profiles/P1") + "&provider=" + enc(RM_SERVICES) + "&title=P1";

	private static Browser alice;

	@BeforeClass
	public static void setUp() throws Exception {
		JazzSetup.setUp();
		// Must follow JazzSetup.setUp, which makes Jazz a friend and associates the project areas.
		// user then completes the OAuth grant at Jazz for this browser.
		alice = JazzSetup.user("alice");
		assertEquals(204, ITSupport.loggedIn("admin").post(PROJECT + "/addSuspectProfile", PROFILE).statusCode());
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// Removing the profile keeps it from carrying over to other test classes that use the same
		// adapter and demo project.
		assertEquals(204, ITSupport.loggedIn("admin").post(PROJECT + "/removeSuspectProfile", PROFILE).statusCode());
	}

	/** A Jazz user changes the primary text of a requirement, which makes its links suspect. */
	private static void change(String requirement, String text) throws Exception {
		// The whole model is read and written back, so removeAll then addProperty replaces
		// primaryText rather than adding a second value beside the old one.
		Model model = Jazz.read(requirement);
		model.getResource(requirement).removeAll(model.createProperty("http://jazz.net/ns/rm#", "primaryText"))
				.addProperty(model.createProperty("http://jazz.net/ns/rm#", "primaryText"), text);
		Jazz.write(requirement, model);
	}

	/** The suspect entry that the HP item's page shows (its status in the adapter), which must come from source. */
	private static String suspectEntry(String source, String target) throws Exception {
		// The HP page must contain the script call that starts reconciliation for this item. Only
		// the first entry of the status JSON is taken, so each target is expected to have its
		// suspect entry first.
		assertTrue(alice.get(target, "text/html").body().contains("hpqc.reconcile(\"reconcile\", hpqc.project, uri);"));
		JSONObject entry = new JSONObject(alice.get(PROJECT + "/suspect/status?uri=" + enc(target), "application/json").body())
				.getJSONArray("entries").getJSONObject(0);
		assertEquals(source, entry.getString("source"));
		return entry.getString("suspectEntry");
	}

	@Test
	public void requirementImportedIntoFolderIsUpdatedFromChangedSource() throws Exception {
		// Creates a folder with parent-id 0 and takes its URI from the first oslc:results entry of
		// the JSON answer.
		String folder = new JSONObject(alice.post(PROJECT + "/requirementCollections", "parent-id=0&title=Imported&description=d").body())
				.getJSONArray("oslc:results").getJSONObject(0).getString("rdf:resource");
		String collection = RM_RESOURCE + "1101", source = RM_RESOURCE + "1002";
		assertEquals(200, alice.get(folder + "/reconcile", "text/html").statusCode());
		// Lists the members of remote collection 1101. Index 1 must be requirement 1002, so the
		// test depends on the order in which the members come back.
		JSONArray members = new JSONArray(alice.get(folder + "/reconcile/requirements?requirementCollection=" + enc(collection), "application/json").body());
		assertEquals("1002: Transfer limit", members.getJSONObject(1).getString("label"));

		// Importing answers 201 with the new HP requirement in Location. It also adds a dcterms
		// references link on the Jazz requirement, which is checked below.
		HttpResponse<String> imported = alice.post(folder + "/reconcileRequirement", "requirement=" + enc(source));
		assertEquals(201, imported.statusCode());
		String requirement = imported.headers().firstValue("Location").get();
		Model hp = rdf(alice.get(requirement, RDF));
		assertEquals("Transfer limit", hp.getResource(requirement).getProperty(DCTerms.title).getString());
		assertTrue(has(Jazz.read(source), source, DCTerms.NS, "references", requirement));
		assertTrue(alice.get(PROJECT + "/requirements/internal/referencesRequirements?uri=" + enc(requirement), "application/json").body()
				.contains("1002: Transfer limit"));

		change(source, "The system shall refuse transfers over 5,000 USD a day.");
		String preview = alice.get(requirement + "/reconcileUpdatePreview?source=" + enc(source), "text/html").body();
		// The diff marks inserted words with the diff-html-added span, so "5,000" must be new
		// relative to the imported text.
		assertTrue(preview, preview.contains("<span class=\"diff-html-added\">5,000</span>"));
		String entry = suspectEntry(source, requirement);
		// Applying the update needs both the suspect entry and its source. Afterwards
		// req-rich-content holds the new text, and the entry is gone at Jazz.
		assertEquals(204, alice.post(requirement + "/reconcileUpdate", "suspectEntry=" + enc(entry) + "&source=" + enc(source)).statusCode());
		hp = rdf(alice.get(requirement, RDF));
		assertTrue(hp.getResource(requirement).getProperty(hp.createProperty(HPQM, "req-rich-content")).getString().contains("over 5,000 USD"));
		// A fresh Jazz session, logged in, must get 404 for the applied suspect entry.
		assertEquals(404, new Jazz().login().get(entry, RDF).statusCode());
	}

	@Test
	public void testCaseIsUpdatedFromChangedRequirement() throws Exception {
		String testCase = new JSONObject(alice.post(PROJECT + "/testCases", "parent-id=3&subject=3&title=Statement+test&description=old").body())
				.getJSONArray("oslc:results").getJSONObject(0).getString("rdf:resource");
		String source = RM_RESOURCE + "1003";
		// The requirements go in the JSON shape that Jazz dialogs return, a label plus a resource,
		// which is the same shape Jazz.results builds.
		String refs = "[{\"oslc:label\":\"1003: Statement download\",\"rdf:resource\":\"" + source + "\"}]";
		assertEquals(200, alice.post(testCase + "/internal/addRequirements", "testCase=" + enc(testCase) + "&requirements=" + enc(refs)).statusCode());

		change(source, "The system shall offer each monthly statement as a PDF or CSV file.");
		String preview = alice.get(testCase + "/reconcileUpdatePreview?source=" + enc(source), "text/html").body();
		assertTrue(preview, preview.contains("diff-html-added"));
		String entry = suspectEntry(source, testCase);
		assertEquals(204, alice.post(testCase + "/reconcileUpdate", "suspectEntry=" + enc(entry) + "&source=" + enc(source)).statusCode());
		String updated = alice.get(testCase, RDF).body();
		assertTrue(updated, updated.contains("a PDF or CSV file"));
		assertEquals(404, new Jazz().login().get(entry, RDF).statusCode());
	}

	/** A Jazz tool sets the plan's validated collections by a PUT of its RDF. */
	private static void put(String plan, Model model) throws Exception {
		// PUT of the full plan RDF sets its validated collections: a put with the triple links the
		// collection, and a put without it unlinks it, as the test's last steps check.
		StringWriter out = new StringWriter();
		model.write(out);
		assertEquals(200, alice.send("PUT", plan, RDF, out.toString()).statusCode());
	}

	@Test
	public void testPlanGetsCollectionByPutAndReconcilesItsRequirementIntoTestCase() throws Exception {
		String plan = new JSONObject(alice.post(PROJECT + "/testPlans", "parent-id=3&title=Transfers&description=d").body())
				.getJSONArray("oslc:results").getJSONObject(0).getString("rdf:resource");
		String collection = RM_RESOURCE + "1101", source = RM_RESOURCE + "1001";
		Model model = rdf(alice.get(plan, RDF));
		model.getResource(plan).addProperty(model.createProperty(QM, "validatesRequirementCollection"), model.getResource(collection));
		put(plan, model);
		assertTrue(has(rdf(alice.get(plan, RDF)), plan, QM, "validatesRequirementCollection", collection));
		assertTrue(alice.get(plan, "text/html").body().contains("href=\"" + collection + "\""));
		String page = alice.get(plan + "/reconcile", "text/html").body();
		// The reconcile page must name the collection as a data-uri and post to
		// reconcileRequirement.
		assertTrue(page, page.contains("data-uri=\"" + collection + "\"") && page.contains("/reconcileRequirement"));
		String requirements = alice.get(PROJECT + "/rm/internal/requirementsFromCollection?requirementCollection=" + enc(collection), "application/json").body();
		assertTrue(requirements, requirements.contains("Transfer between own accounts"));

		// On a plan, reconciling a requirement creates a test case and answers 201 with Location.
		// The body is the assertion message, so a failure shows the adapter's answer.
		HttpResponse<String> created = alice.post(plan + "/reconcileRequirement", "requirement=" + enc(source));
		assertEquals(created.body(), 201, created.statusCode());
		String testCase = created.headers().firstValue("Location").get();
		Model hp = rdf(alice.get(testCase, RDF));
		assertEquals("Transfer between own accounts", hp.getResource(testCase).getProperty(DCTerms.title).getString());
		assertTrue(has(hp, testCase, QM, "validatesRequirement", source));
		// The link is written on both sides: validatesRequirement on the HP test case and
		// validatedBy on the Jazz requirement.
		assertTrue(has(Jazz.read(source), source, "http://open-services.net/ns/rm#", "validatedBy", testCase));
		// The plan's id is the last path segment of its URI, used to list the test cases of the
		// plan's folder.
		String id = plan.substring(plan.lastIndexOf('/') + 1);
		assertTrue(alice.get(PROJECT + "/testPlans/folders/" + id + "/testCases", "application/json").body().contains("Transfer between own accounts"));
		// A nonexistent requirement (9999) must get the same status from a folder and from a plan,
		// whatever that status is.
		String unknown = "requirement=" + enc(RM_RESOURCE + "9999");
		HttpResponse<String> folderAnswer = alice.post(PROJECT + "/requirementCollections/1/reconcileRequirement", unknown);
		assertEquals(folderAnswer.statusCode(), alice.post(plan + "/reconcileRequirement", unknown).statusCode());

		// The model read before the first PUT is reused, so removing the property and putting
		// again leaves the plan with no validated collection.
		model.getResource(plan).removeAll(model.createProperty(QM, "validatesRequirementCollection"));
		put(plan, model);
		assertFalse(has(rdf(alice.get(plan, RDF)), plan, QM, "validatesRequirementCollection", collection));
	}

	@Test
	public void remoteCollectionReferencingFolderIsFound() throws Exception {
		String folder = PROJECT + "/requirementCollections/1", collection = RM_RESOURCE + "1101";
		Model model = Jazz.read(collection);
		// Adds a dcterms references triple from Jazz collection 1101 to HP folder 1 on the Jazz
		// side; the adapter's lookup must then find the collection by its label. The triple stays
		// in place after the test.
		model.getResource(collection).addProperty(DCTerms.references, model.getResource(folder));
		Jazz.write(collection, model);
		String found = alice.get(PROJECT + "/requirementCollections/internal/referencesRequirementCollections?uri=" + enc(folder), "application/json").body();
		assertTrue(found, found.contains("1101: Release 1 requirements"));
	}
}
