/*
 * Reads each of the project's three service provider documents as RDF and follows their OSLC links
 * to check that the adapter serves every linked URL, then reads the test plan resource shape.
 * assertServed is the shared helper: it fetches every object of one oslc: link property with the
 * given Accept type, expects 200 and counts them.
 */
package com.ibm.oslc.qm.adapter.hpqc.it;

import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.ADAPTER;
import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.PROJECT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.Browser;

/**
 * The QM, CM and RM service providers of a project and the test plan resource shape.
 */
public class ServiceProvidersIT {

	private static final String RDF = "application/rdf+xml";
	private static final String OSLC = "http://open-services.net/ns/core#";

	private static Browser admin;

	@BeforeClass
	public static void setUp() throws Exception {
		admin = ITSupport.loggedIn("admin");
	}

	/**
	 * Returns the count so callers can require at least one link; a count of zero still passes, as
	 * for creation, where none is required.
	 */
	private static int assertServed(Model model, String link, String accept) throws Exception {
		int count = 0;
		// A null subject and object match every statement with this predicate in the model; the
		// cast picks the Resource overload.
		for (Statement s : model.listStatements(null, model.createProperty(OSLC, link), (Resource) null).toList()) {
			String url = s.getResource().getURI();
			assertEquals(url, 200, admin.get(url, accept).statusCode());
			count++;
		}
		return count;
	}

	@Test
	public void providersPointAtServedUrls() throws Exception {
		for (String provider : new String[] { "/services", "/cm/services", "/rm/services" }) {
			Model model = admin.rdf(PROJECT + provider, ADAPTER);
			assertTrue(model.getResource(PROJECT + provider).hasProperty(model.createProperty(OSLC, "service")));
			assertTrue(provider, assertServed(model, "dialog", "text/html") > 0);
			assertTrue(provider, assertServed(model, "queryBase", RDF) > 0);
			assertServed(model, "creation", RDF);
		}
	}

	@Test
	public void testPlanShapeDescribesTestPlans() throws Exception {
		Model model = admin.rdf(ADAPTER + "/rest/shapes/testPlan", ADAPTER);
		Resource shape = model.getResource(ADAPTER + "/rest/shapes/testPlan");
		// oslc:describes must name the QM TestPlan type, and dcterms:title must be among the
		// shape's property definitions.
		assertEquals("http://open-services.net/ns/qm#TestPlan", shape.getPropertyResourceValue(model.createProperty(OSLC, "describes")).getURI());
		assertTrue(model.contains(null, model.createProperty(OSLC, "propertyDefinition"), model.getResource("http://purl.org/dc/terms/title")));
	}
}
