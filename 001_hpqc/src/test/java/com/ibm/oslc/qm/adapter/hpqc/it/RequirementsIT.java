/*
 * Reads HP ALM requirements and requirement folders through the adapter as admin, with no Jazz
 * setup. The tests cover the RDF of seeded requirement 2, a folder created and then found among
 * the children of folder 1, the folder and search endpoints used by the selection dialog, and a
 * 404 for an unknown id.
 */
package com.ibm.oslc.qm.adapter.hpqc.it;

import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.PROJECT;
import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.enc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.DCTerms;
import org.apache.jena.vocabulary.RDF;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.Browser;

/**
 * HP ALM requirements and requirement folders as OSLC RM requirements and requirement collections.
 */
public class RequirementsIT {

	private static final String RM = "http://open-services.net/ns/rm#";

	private static Browser admin;

	@BeforeClass
	public static void setUp() throws Exception {
		admin = ITSupport.loggedIn("admin");
	}

	@Test
	public void seededRequirementReadAsRdf() throws Exception {
		String url = PROJECT + "/requirements/2";
		Model model = admin.rdf(url);
		Resource requirement = model.getResource(url);
		assertTrue(requirement.hasProperty(RDF.type, model.getResource(RM + "Requirement")));
		assertEquals("Users can log in", requirement.getProperty(DCTerms.title).getString());
		// The first validatedBy value must be seeded test case 1; getPropertyResourceValue gives
		// null if there is none, which throws.
		assertEquals(PROJECT + "/testCases/1", requirement.getPropertyResourceValue(model.createProperty(RM, "validatedBy")).getURI());
	}

	@Test
	public void folderCreatedThroughTheAdapterIsInTheTree() throws Exception {
		// The timestamp suffix gives each run a distinct title, so the name check matches only
		// this folder.
		String title = "Passwords " + System.currentTimeMillis();
		JSONObject created = new JSONObject(admin.post(PROJECT + "/requirementCollections",
				"parent-id=1&title=" + enc(title) + "&description=Rules").body()).getJSONArray("oslc:results").getJSONObject(0);
		JSONArray children = new JSONObject(admin.get(PROJECT + "/requirementCollections/internal/folders/1", "application/json").body())
				.getJSONArray("children");
		boolean found = false;
		for (int i = 0; i < children.length(); i++) {
			JSONObject child = children.getJSONObject(i);
			// Matches accumulate with |=, so the test passes if any child has both the new URI and
			// the title; the loop never stops early.
			found |= child.getString("uri").equals(created.getString("rdf:resource")) && child.getString("name").equals(title);
		}
		assertTrue(children.toString(), found);
	}

	@Test
	public void selectionDialogListsTheRootFoldersAndTheRequirementsOfAFolder() throws Exception {
		assertTrue(admin.get(PROJECT + "/requirementCollections/internal/folders", "application/json").body().contains("Authentication"));
		// An empty terms value with parentIds=1 and searchSubfolders=false asks for the
		// requirements directly in folder 1.
		JSONArray found = new JSONObject(admin.formGet(PROJECT + "/requirements/internal/search?terms=&searchSubfolders=false&parentIds=1").body())
				.getJSONArray("results");
		assertEquals(PROJECT + "/requirements/2", found.getJSONObject(0).getString("uri"));
		for (int i = 0; i < found.length(); i++) {
			// Every result, not just the first, must name Authentication as its parent folder.
			assertEquals("Authentication", found.getJSONObject(i).getString("parentFolder"));
		}
	}

	@Test
	public void unknownRequirementIsNotFound() throws Exception {
		// Requirement 999 is expected not to exist, so reading it as RDF must answer 404.
		assertEquals(404, admin.get(PROJECT + "/requirements/999", "application/rdf+xml").statusCode());
	}
}
