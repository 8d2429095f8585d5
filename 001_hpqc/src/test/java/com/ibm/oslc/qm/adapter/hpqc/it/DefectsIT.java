/*
 * Reads the seeded defects as bob in several forms: RDF, JSON, HTML page, compact preview, query,
 * personal lists, favorites, linked entities, and the selector and dashboard pages. The rdf helper
 * parses a response as RDF/XML. The JSON checks are substring matches on raw bodies, so expected
 * URIs are written with escaped slashes. The expectations depend on the seed data: bob owns defect
 * 1 but not defect 2, and defect 1 is linked to test case 2, test run 2 and run step 3.
 */
package com.ibm.oslc.qm.adapter.hpqc.it;

import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.PROJECT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.RDF;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.Browser;

/**
 * HP defects as OSLC CM change requests (read, compact, preview, query, selector, lists, linked entities).
 */
public class DefectsIT {

	private static final String CM = "http://open-services.net/ns/cm#";
	private static final String OSLC = "http://open-services.net/ns/core#";
	private static final String DCTERMS = "http://purl.org/dc/terms/";
	/**
	 * Seeded defect 1 (Open, title "No error message on a wrong password"), whose HP links and
	 * owner are checked below.
	 */
	private static final String DEFECT = PROJECT + "/defects/1";

	private static Browser bob;

	@BeforeClass
	public static void setUp() throws Exception {
		bob = ITSupport.loggedIn("bob");
	}

	/**
	 * The status code is not checked here, so this helper suits only URLs expected to answer with
	 * RDF/XML.
	 */
	private static Model rdf(String path, String accept) throws Exception {
		Model model = ModelFactory.createDefaultModel();
		// PROJECT is the base for relative URIs in the body.
		model.read(new StringReader(bob.get(path, accept).body()), PROJECT, "RDF/XML");
		return model;
	}

	@Test
	public void defectAsRdfIsAChangeRequestWithItsHpLinks() throws Exception {
		Model model = rdf(DEFECT, "application/rdf+xml");
		Resource defect = model.getResource(DEFECT);
		assertEquals("Open", defect.getProperty(model.createProperty(CM, "status")).getString());
		// Each HP link is rendered as a CM property pointing at the adapter URI of the linked
		// record: test case 2 here, and test run 2 on the next line.
		assertTrue(defect.hasProperty(model.createProperty(CM, "relatedTestCase"), model.getResource(PROJECT + "/testCases/2")));
		assertTrue(defect.hasProperty(model.createProperty(CM, "affectsTestResult"), model.getResource(PROJECT + "/testRuns/2")));
	}

	@Test
	public void defectAsJson() throws Exception {
		String json = bob.get(DEFECT, "application/json").body();
		assertTrue(json, json.contains("No error message on a wrong password"));
	}

	@Test
	public void defectPagePreviewAndCompact() throws Exception {
		assertTrue(bob.get(DEFECT, "text/html").body().contains("1: No error message on a wrong password"));
		// The compact form's oslc:smallPreview names an oslc:document, an HTML page that must
		// repeat the title and the priority text.
		Model compact = rdf(DEFECT, "application/x-oslc-compact+xml");
		Resource preview = compact.getResource(DEFECT).getPropertyResourceValue(compact.createProperty(OSLC, "smallPreview"));
		String document = preview.getPropertyResourceValue(compact.createProperty(OSLC, "document")).getURI();
		String page = bob.get(document, "text/html").body();
		assertTrue(page, page.contains("1: No error message on a wrong password") && page.contains("3-High"));
	}

	@Test
	public void unknownDefectIsNotFound() throws Exception {
		assertEquals(404, bob.get(PROJECT + "/defects/999", "application/rdf+xml").statusCode());
		// For an HTML Accept, the missing defect yields an error page naming the ID; its status is
		// not asserted.
		assertTrue(bob.get(PROJECT + "/defects/999", "text/html").body().contains("Could not get the defect with ID 999"));
	}

	@Test
	public void queryListsTheSeedDefects() throws Exception {
		Model model = rdf(PROJECT + "/defects/query", "application/rdf+xml");
		// The query result must type each defect as cm:ChangeRequest and carry a dcterms:title.
		assertTrue(model.contains(model.getResource(DEFECT), RDF.type, model.createResource(CM + "ChangeRequest")));
		assertTrue(model.contains(model.getResource(PROJECT + "/defects/2"), model.createProperty(DCTERMS, "title")));
	}

	@Test
	public void listsFollowOwnerAndFavorites() throws Exception {
		String mine = bob.get(PROJECT + "/defects/internal/myDefects", "application/json").body();
		// DEFECT.replace turns ".../defects/1" into "...\/defects\/1" to match the escaped JSON.
		// The list must hold defect 1 and not defect 2.
		assertTrue(mine, mine.contains(DEFECT.replace("/", "\\/")) && !mine.contains("defects\\/2"));
		String unassigned = bob.get(PROJECT + "/defects/internal/unassignedDefects", "application/json").body();
		// The closing quote in "defects\/1\"" matches only a value ending at defect 1, so the
		// check rejects defect 1 itself but not longer URIs under it.
		assertTrue(unassigned, unassigned.contains("defects\\/2") && !unassigned.contains("defects\\/1\""));
		String favorite = bob.get(PROJECT + "/defects/internal/favoriteNames/Open%20defects", "application/json").body();
		// The "Open defects" favorite must count exactly one match, defect 1.
		assertTrue(favorite, favorite.contains("\"totalCount\":1") && favorite.contains("defects\\/1"));
		// A favorite name that matches no saved favorite must answer 404.
		assertEquals(404, bob.get(PROJECT + "/defects/internal/favoriteNames/Ready%20tests", "application/json").statusCode());
	}

	@Test
	public void linkedEntitiesNameTheTestRunAndStep() throws Exception {
		String linked = bob.get(DEFECT + "/internal/linkedEntities", "application/json").body();
		// Linked entities must include the test case, the test run and the run step linked to
		// defect 1.
		assertTrue(linked, linked.contains("testCases\\/2") && linked.contains("testRuns\\/2") && linked.contains("runSteps\\/3"));
	}

	@Test
	public void selectorSearchesDefects() throws Exception {
		String dialog = bob.get(PROJECT + "/defects/selector", "text/html").body();
		// The selector dialog page must contain the search URL scoped to defects.
		assertTrue(dialog, dialog.contains("search?scope=defects"));
		String dashboard = bob.get(PROJECT + "/defects/dashboard", "text/html").body();
		// The dashboard heading names the project, demo, and the page refers to the recent-defects
		// list.
		assertTrue(dashboard, dashboard.contains("<h1>Defects - demo</h1>") && dashboard.contains("internal/recentDefects"));
	}
}
