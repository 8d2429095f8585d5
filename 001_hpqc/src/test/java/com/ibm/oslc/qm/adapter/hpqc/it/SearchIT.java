/*
 * Runs full-text searches as bob against the seeded project, checking both the HTML results page
 * and the JSON answer of the same /search endpoint. JSON searches go through formGet and pages
 * through get with text/html. bob's session is created once in setUp and shared by all tests.
 */
package com.ibm.oslc.qm.adapter.hpqc.it;

import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.PROJECT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.Browser;

/**
 * Full-text search in a project, as the results page and as JSON.
 */
public class SearchIT {

	private static Browser bob;

	@BeforeClass
	public static void setUp() throws Exception {
		bob = ITSupport.loggedIn("bob");
	}

	/** The JSON search, asked as the adapter's pages ask it (a form-encoded GET). */
	private static String json(String query) throws Exception {
		return bob.formGet(PROJECT + "/search?" + query).body();
	}

	@Test
	public void resultsPageFindsASeededTestByAWordOfItsName() throws Exception {
		String page = bob.get(PROJECT + "/search?terms=valid&scope=testCases", "text/html").body();
		assertTrue(page, page.contains(">1: Login with valid credentials</a>"));
		assertFalse(page, page.contains("Login with wrong password"));
	}

	@Test
	public void jsonFindsASeededTestByAWordOfItsName() throws Exception {
		String results = json("terms=valid&scope=testCases");
		assertTrue(results, results.contains("\"label\":\"1: Login with valid credentials\""));
		// The JSON answer escapes slashes, hence testCases\\/2 in the match.
		assertFalse(results, results.contains("testCases\\/2"));
	}

	@Test
	public void emptyTermListsTheWholeScope() throws Exception {
		String results = json("terms=&scope=testCases");
		// An empty term returns every test case of the scope, here the three seeded ones, in JSON
		// and on the page.
		assertTrue(results, results.contains("testCases\\/1") && results.contains("testCases\\/2") && results.contains("testCases\\/3"));
		assertTrue(bob.get(PROJECT + "/search?terms=&scope=testCases", "text/html").body().contains("testCases/3"));
	}

	@Test
	public void myAssignmentsKeepsTheUsersDefects() throws Exception {
		String results = json("terms=&scope=defects&myAssignments=true");
		// myAssignments=true keeps only bob's defects: defect 1 stays, defect 2 is left out.
		assertTrue(results, results.contains("defects\\/1") && !results.contains("defects\\/2"));
	}

	@Test
	public void anIdOpensTheResource() throws Exception {
		// A term that is a bare id answers with a redirect to that resource instead of a results
		// list; a missing Location gives null and fails the check.
		assertEquals(PROJECT + "/testCases/2", bob.get(PROJECT + "/search?terms=2&scope=testCases", "text/html").headers()
				.firstValue("Location").orElse(null));
	}
}
