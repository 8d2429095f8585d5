/*
 * Updates the links of seeded defect 2 by PUTting RDF/XML change requests, then reads the defect
 * back to see the result. The PUT limits the update to the relatedChangeRequest property. After
 * the first PUT the test reads both the RDF form and the internal links JSON; after the second
 * PUT, which sends no links, it reads the RDF form again. The single test adds and then removes
 * the link, so the defect ends unlinked. Both tests share one admin session.
 */
package com.ibm.oslc.qm.adapter.hpqc.it;

import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.JAZZ;
import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.PROJECT;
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
 * A Jazz client updates the links of an HP defect with a PUT of a change request in RDF.
 */
public class DefectLinksUpdateIT {

	private static final String CM = "http://open-services.net/ns/cm#";
	private static final String DEFECT = PROJECT + "/defects/2";
	/**
	 * The Jazz work item used as the link target, addressed under JAZZ.
	 */
	private static final String WORK_ITEM = JAZZ + "/ccm/resource/itemName/com.ibm.team.workitem.WorkItem/101";

	private static Browser client;

	@BeforeClass
	public static void setUp() throws Exception {
		client = ITSupport.loggedIn("admin");
	}

	/**
	 * Wraps the given link elements in a minimal rdf:RDF document whose only subject is DEFECT.
	 * With links "" the document declares a change request with no properties.
	 */
	private static String changeRequest(String links) {
		return "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:oslc_cm=\"" + CM + "\">"
				+ "<oslc_cm:ChangeRequest rdf:about=\"" + DEFECT + "\">" + links + "</oslc_cm:ChangeRequest></rdf:RDF>";
	}

	private static boolean linked() throws Exception {
		Model model = ModelFactory.createDefaultModel();
		// PROJECT is the base against which relative URIs in the body resolve.
		model.read(new StringReader(client.get(DEFECT, "application/rdf+xml").body()), PROJECT, "RDF/XML");
		return model.contains(model.getResource(DEFECT), model.createProperty(CM, "relatedChangeRequest"), model.getResource(WORK_ITEM));
	}

	@Test
	public void putWritesTheLinksToHpAlm() throws Exception {
		String related = "<oslc_cm:relatedChangeRequest rdf:resource=\"" + WORK_ITEM + "\"/>";
		// oslc.properties names the one property this PUT covers, following OSLC selective update.
		// The body therefore carries only the links and not the defect's other fields.
		String path = DEFECT + "?oslc.properties=oslc_cm:relatedChangeRequest";
		assertEquals(200, client.send("PUT", path, "application/rdf+xml", changeRequest(related)).statusCode());
		assertTrue(linked());
		// The JSON body escapes slashes, hence the match on "WorkItem\/101".
		assertTrue(client.get(DEFECT + "/internal/links", "application/json").body().contains("WorkItem\\/101"));

		// The same property selection with no link elements must clear the link written by the
		// first PUT.
		assertEquals(200, client.send("PUT", path, "application/rdf+xml", changeRequest("")).statusCode());
		assertFalse(linked());
	}

	@Test
	public void putOnUnknownDefectIsNotFound() throws Exception {
		// Defect 999 is not seeded, so the PUT must answer 404 before any update.
		assertEquals(404, client.send("PUT", PROJECT + "/defects/999", "application/rdf+xml", changeRequest("")).statusCode());
	}
}
