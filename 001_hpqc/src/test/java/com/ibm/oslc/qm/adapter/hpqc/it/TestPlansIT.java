/*
 * Checks HP test folders exposed as OSLC QM test plans, as alice: the project home redirects to
 * the dashboard, folder 3 reads back as the Login plan, a plan created by the dialog form appears
 * under its parent folder, and an unknown id is not found. testPlan reads a URI as RDF and asserts
 * the qm:TestPlan type before returning the resource, so each read also checks the type.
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
import org.apache.wink.json4j.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.Browser;

/**
 * HP test folders as OSLC QM test plans, with the project's home page, the dashboard and the creation dialog.
 */
public class TestPlansIT {

	private static final String QM = "http://open-services.net/ns/qm#";
	private static final String TEST_PLANS = PROJECT + "/testPlans";

	private static Browser alice;

	@BeforeClass
	public static void setUp() throws Exception {
		alice = ITSupport.loggedIn("alice");
	}

	private static Resource testPlan(String uri) throws Exception {
		Model model = alice.rdf(uri);
		Resource plan = model.getResource(uri);
		assertTrue(plan.hasProperty(RDF.type, model.getResource(QM + "TestPlan")));
		return plan;
	}

	@Test
	public void projectHomeLeadsToTheTestPlanDashboard() throws Exception {
		// The project URI answers with a redirect whose Location is the test plan dashboard.
		assertEquals(TEST_PLANS + "/dashboard", alice.get(PROJECT, "text/html").headers().firstValue("Location").get());
		String page = alice.get(TEST_PLANS + "/dashboard", "text/html").body();
		// The dashboard links each plan by its URI with the label id: title.
		assertTrue(page, page.contains("href=\"" + TEST_PLANS + "/3\">3: Login</a>"));
		assertEquals("Login", testPlan(TEST_PLANS + "/3").getProperty(DCTerms.title).getString());
	}

	@Test
	public void testPlanCreatedThroughTheDialogFormIsReadBack() throws Exception {
		assertTrue(alice.get(TEST_PLANS + "/creator", "text/html").body().contains("name=\"parent-id\""));
		// parent-id 3 makes the new plan a child folder of Login, which /folders/3 must then list.
		String form = "parent-id=3&title=" + enc("Password reset") + "&description=" + enc("Forgotten passwords");
		JSONObject answer = new JSONObject(alice.post(TEST_PLANS, form).body());
		// The answer is JSON whose first oslc:results entry holds the new plan's URI.
		String uri = answer.getJSONArray("oslc:results").getJSONObject(0).getString("rdf:resource");
		Resource plan = testPlan(uri);
		assertEquals("Password reset", plan.getProperty(DCTerms.title).getString());
		String children = alice.get(TEST_PLANS + "/folders/3", "application/json").body();
		assertTrue(children, children.contains("Password reset"));
	}

	@Test
	public void unknownTestPlanIsNotFound() throws Exception {
		// Unknown ids answer 404 for RDF and an HTML error page naming the id.
		assertEquals(404, alice.get(TEST_PLANS + "/999", "application/rdf+xml").statusCode());
		assertTrue(alice.get(TEST_PLANS + "/999", "text/html").body().contains("Could not get the test plan with ID 999"));
	}
}
