/*
 * Checks the adapter's HP ALM field mappings over HTTP as the administrator. A requirement mapping
 * is read as RDF, downloaded as an RDF/XML file, has one field's title edited, is uploaded back as
 * a multipart form, and is downloaded again to see that the edit was kept. A test plan mapping is
 * read without any upload to show it already exists. Both tests share one admin browser that is
 * logged in before the class.
 */
package com.ibm.oslc.qm.adapter.hpqc.it;

import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.ADAPTER;
import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.PROJECT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.http.HttpResponse;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Resource;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.Browser;

/**
 * The OSLC to HP field mappings, built from HP ALM's field metadata, downloaded and uploaded.
 */
public class MappingsIT {

	private static final String HPQM = "https://jazz.net/ns/hpqm#";
	private static final String TITLE = "http://purl.org/dc/terms/title";

	private static Browser admin;

	@BeforeClass
	public static void setUp() throws Exception {
		admin = ITSupport.loggedIn("admin");
	}

	/**
	 * Fails unless the answer is 200, then parses the body as RDF/XML, resolving relative URIs
	 * against the adapter root.
	 */
	private static Model rdf(HttpResponse<String> response) {
		assertEquals(200, response.statusCode());
		Model model = ModelFactory.createDefaultModel();
		model.read(new StringReader(response.body()), ADAPTER, "RDF/XML");
		return model;
	}

	/**
	 * Returns the first subject whose fieldType literal equals the HP field name. When none
	 * matches, next() throws NoSuchElementException, so a bare call asserts that the field is
	 * mapped.
	 */
	private static Resource field(Model model, String fieldType) {
		return model.listSubjectsWithProperty(model.createProperty(HPQM, "fieldType"), fieldType).next();
	}

	@Test
	public void uploadedMappingIsDownloaded() throws Exception {
		Model mapping = rdf(admin.get(PROJECT + "/mappings/requirement", "application/rdf+xml"));
		assertTrue(mapping.containsResource(mapping.getResource(PROJECT + "/mappings/requirement")));
		field(mapping, "dev-comments");

		Model download = rdf(admin.get(PROJECT + "/mappings/requirement/download", "application/xml"));
		Resource devComments = field(download, "dev-comments");
		// removeAll runs first so the field keeps a single title; addProperty alone would leave
		// the old title beside the new one.
		devComments.removeAll(download.createProperty(TITLE)).addProperty(download.createProperty(TITLE), "Developer notes");
		StringWriter file = new StringWriter();
		download.write(file, "RDF/XML");
		// The boundary here is "b", the same as the one named in the Content-Type below. The CRLFs
		// and the closing "--b--" are what multipart parsing requires.
		String body = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"requirement.xml\"\r\n"
				+ "Content-Type: application/xml\r\n\r\n" + file + "\r\n--b--\r\n";
		HttpResponse<String> upload = admin.send("POST", PROJECT + "/mappings/requirement", "multipart/form-data; boundary=b", body);
		// A successful upload answers 303 with a redirect to the project's config page, not with
		// content.
		assertEquals(303, upload.statusCode());
		assertEquals(PROJECT + "/config", upload.headers().firstValue("Location").get());

		Model again = rdf(admin.get(PROJECT + "/mappings/requirement/download", "application/xml"));
		assertEquals("Developer notes", field(again, "dev-comments").getProperty(again.createProperty(TITLE)).getString());
	}

	@Test
	public void testPlanMappingIsBuiltByDefault() throws Exception {
		Model mapping = rdf(admin.get(PROJECT + "/mappings/testPlan", "application/rdf+xml"));
		field(mapping, "parent-id");
	}
}
