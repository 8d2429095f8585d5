/*
 * Exercises the adapter's project-associations endpoint with one fixed jp:link XML, which links
 * the demo project to a Jazz change-management area under the tracks-changes type. An
 * administrator adds and then removes it, a non-admin is refused both operations, and XML that is
 * not a link is rejected with 400. listed checks the RDF listing and the JSON link list together,
 * so the two views must agree. All tests share the admin browser, and the non-admin test expects
 * that no association for AREA is present.
 */
package com.ibm.oslc.qm.adapter.hpqc.it;

import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.ADAPTER;
import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.JAZZ;
import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.PROJECT;
import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.enc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.Browser;

/**
 * Project associations with Jazz project areas, as Jazz posts, lists and removes them.
 */
public class ProjectAssociationsIT {

	private static final String AREA = JAZZ + "/ccm/process/project-areas/_IT_ASSOCIATION";
	private static final String LINK = "<jp:link xmlns:jp=\"http://jazz.net/xmlns/prod/jazz/process/1.0/\" xmlns:oslc_disc=\"http://open-services.net/xmlns/discovery/1.0/\""
			+ " xmlns:dcterms=\"http://purl.org/dc/terms/\" xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
			+ "<jp:link-type>tracks-changes</jp:link-type><oslc_disc:ServiceProvider><dcterms:title>IT area</dcterms:title>"
			+ "<oslc_disc:details rdf:resource=\"" + AREA + "\"/>"
			+ "<oslc_disc:services rdf:resource=\"" + JAZZ + "/ccm/oslc/contexts/_IT_ASSOCIATION/workitems/services.xml\"/>"
			+ "<jp:consumerRegistry rdf:resource=\"" + AREA + "/links\"/></oslc_disc:ServiceProvider></jp:link>";

	private static Browser admin;

	@BeforeClass
	public static void setUp() throws Exception {
		admin = ITSupport.loggedIn("admin");
	}

	/**
	 * Reads the RDF listing filtered to tracks-changes and looks for any subject whose oslc
	 * details point at AREA. It then asserts that the JSON link list agrees. The JSON answer
	 * escapes slashes, so AREA is searched with each "/" written as "\/".
	 */
	private static boolean listed() throws Exception {
		Model model = ModelFactory.createDefaultModel();
		model.read(new StringReader(admin.get(PROJECT + "/projectAssociations?type=tracks-changes", "application/rdf+xml").body()), ADAPTER, "RDF/XML");
		boolean inRdf = model.contains(null, model.createProperty("http://open-services.net/ns/core#", "details"), model.getResource(AREA));
		assertEquals(inRdf, admin.get(PROJECT + "/projectAssociationLinks", "application/json").body().contains(AREA.replace("/", "\\/")));
		return inRdf;
	}

	@Test
	public void associationIsAddedListedAndRemoved() throws Exception {
		assertEquals(204, admin.send("POST", PROJECT + "/projectAssociations", "application/xml", LINK).statusCode());
		assertTrue(listed());
		String query = "?type=tracks-changes&resource=" + enc(AREA);
		// Removal is keyed by link type and area URI in the query string. The empty form body is
		// passed only because this send overload always sets a Content-Type and a body.
		assertEquals(204, admin.send("DELETE", PROJECT + "/projectAssociations" + query, "application/x-www-form-urlencoded", "").statusCode());
		assertFalse(listed());
	}

	@Test
	public void onlyAnAdminAddsOrRemovesAssociations() throws Exception {
		Browser alice = ITSupport.loggedIn("alice");
		assertEquals(403, alice.send("POST", PROJECT + "/projectAssociations", "application/xml", LINK).statusCode());
		// Nothing must be listed after the refused POST, which shows the 403 created no
		// association.
		assertFalse(listed());
		String query = "?type=tracks-changes&resource=" + enc(AREA);
		assertEquals(403, alice.send("DELETE", PROJECT + "/projectAssociations" + query, "application/x-www-form-urlencoded", "").statusCode());
	}

	@Test
	public void bodyThatIsNotAnAssociationIsRefused() throws Exception {
		// Well-formed XML that is not a jp:link must be answered 400.
		assertEquals(400, admin.send("POST", PROJECT + "/projectAssociations", "application/xml", "<foo/>").statusCode());
	}
}
