/*
 * Reads test runs and their steps as alice, checking a run's status, its test case and its
 * modification time, and links a run to a change request by PUT of RDF. read fetches a URI as RDF
 * and returns its subject. RUN is run 1, which has two steps.
 */
package com.ibm.oslc.qm.adapter.hpqc.it;

import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.PROJECT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.net.http.HttpResponse;
import java.sql.Timestamp;

import org.apache.jena.datatypes.xsd.XSDDateTime;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.DCTerms;
import org.apache.wink.json4j.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.Browser;

/**
 * Test runs with their run steps, and the update of a run's links with RDF.
 */
public class TestRunsIT {

	private static final String QM = "http://open-services.net/ns/qm#";
	private static final String HPQM = "https://jazz.net/ns/hpqm#";
	private static final String RUN = PROJECT + "/testRuns/1";

	private static Browser alice;

	@BeforeClass
	public static void setUp() throws Exception {
		alice = ITSupport.loggedIn("alice");
	}

	private static Resource read(String uri) throws Exception {
		return alice.rdf(uri).getResource(uri);
	}

	@Test
	public void runWithItsSteps() throws Exception {
		Resource run = read(RUN);
		Model model = run.getModel();
		// Run 1 passed and reports on test case 1.
		assertEquals("Passed", run.getProperty(model.createProperty(QM, "status")).getString());
		assertEquals(PROJECT + "/testCases/1", run.getPropertyResourceValue(model.createProperty(QM, "reportsOnTestCase")).getURI());
		JSONArray steps = new JSONArray(alice.get(RUN + "/internal/steps", "application/json").body());
		// Run 1 has two steps; the second is addressed under the run as runSteps/2.
		assertEquals(2, steps.length());
		String step = steps.getJSONObject(1).getString("uri");
		assertEquals(RUN + "/runSteps/2", step);
		Resource runStep = read(step);
		// hpqm:expected carries the step's expected result.
		assertEquals("The home page greets Alice", runStep.getProperty(runStep.getModel().createProperty(HPQM, "expected")).getString());
		// The project-level run step URI redirects to its address under the run.
		assertEquals(step, alice.get(PROJECT + "/runSteps/2", "text/html").headers().firstValue("Location").get());
		Resource noonRun = read(PROJECT + "/testRuns/2");
		XSDDateTime modified = (XSDDateTime) noonRun.getProperty(DCTerms.modified).getLiteral().getValue();
		// dcterms:modified must be the same instant as this local time read by Timestamp.valueOf,
		// which uses the JVM's default time zone.
		assertEquals(Timestamp.valueOf("2024-02-02 12:30:00").getTime(), modified.asCalendar().getTimeInMillis());
	}

	@Test
	public void putWithRdfLinksTheRunToADefect() throws Exception {
		String defect = ITSupport.JAZZ + "/ccm/resource/itemName/com.ibm.team.workitem.WorkItem/101";
		Model model = ModelFactory.createDefaultModel();
		// The PUT body is a minimal qm:TestResult carrying only the qm:affectedByChangeRequest
		// link.
		model.createResource(RUN, model.createResource(QM + "TestResult"))
				.addProperty(model.createProperty(QM, "affectedByChangeRequest"), model.createResource(defect));
		StringWriter body = new StringWriter();
		model.write(body, "RDF/XML");
		assertEquals(200, alice.send("PUT", RUN, "application/rdf+xml", body.toString()).statusCode());
		String affectedBy = alice.get(RUN + "/internal/affectedBy", "application/json").body();
		// The internal affectedBy JSON escapes slashes, so the defect URI is matched in escaped
		// form.
		assertTrue(affectedBy, affectedBy.contains(defect.replace("/", "\\/")));
	}

	@Test
	public void unknownRunOrRunStepIsNotFound() throws Exception {
		HttpResponse<String> run = alice.get(PROJECT + "/testRuns/999", "application/rdf+xml");
		// Unknown ids answer 404 for RDF and an HTML error page naming the id.
		assertEquals(404, run.statusCode());
		assertTrue(alice.get(PROJECT + "/runSteps/999", "text/html").body().contains("Could not get the run step with ID 999"));
	}
}
