/*
 * Checks, against a running adapter, the three service-provider catalog roots (QM at the bare
 * path, CM under /cm, RM under /rm), their JSON renderings, and the answer for an unknown domain.
 * All tests share one admin session, opened once in setUp. The first test walks each root to its
 * domain catalog and then to the single provider, comparing each URI with one built from ADAPTER
 * and PROJECT. The second test fetches JSON forms and looks for one expected string value in each.
 */
package com.ibm.oslc.qm.adapter.hpqc.it;

import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.ADAPTER;
import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.PROJECT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.apache.wink.json4j.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.Browser;

/**
 * The QM, CM and RM service-provider catalogs, one catalog per HP domain and one provider per HP project.
 */
public class CatalogsIT {

	/**
	 * Sent as the Accept header wherever the test wants the RDF/XML form.
	 */
	private static final String RDF = "application/rdf+xml";
	private static final String OSLC = "http://open-services.net/ns/core#";

	private static Browser admin;

	@BeforeClass
	public static void setUp() throws Exception {
		admin = ITSupport.loggedIn("admin");
	}

	@Test
	public void catalogsListOneProviderPerProject() throws Exception {
		// The empty string selects the QM catalog, so root becomes ADAPTER + "/rest/catalogs";
		// "/cm" gives ADAPTER + "/rest/catalogs/cm".
		for (String domain : new String[] { "", "/cm", "/rm" }) {
			String root = ADAPTER + "/rest/catalogs" + domain;
			Model rootModel = admin.rdf(root, ADAPTER);
			// getPropertyResourceValue returns null when the root lacks the property, so a missing
			// link ends the test at the next line.
			Resource catalog = rootModel.getResource(root).getPropertyResourceValue(rootModel.createProperty(OSLC, "serviceProviderCatalog"));
			assertEquals(root + "/domains/DEFAULT", catalog.getURI());
			Model domainModel = admin.rdf(catalog.getURI(), ADAPTER);
			Property serviceProvider = domainModel.createProperty(OSLC, "serviceProvider");
			List<Statement> providers = domainModel.getResource(catalog.getURI()).listProperties(serviceProvider).toList();
			// Exactly one provider per domain catalog, because the seed data holds a single
			// project.
			assertEquals(1, providers.size());
			Resource provider = providers.get(0).getResource();
			// The domain suffix also appears in the provider path: "/cm" expects PROJECT +
			// "/cm/services", and QM expects PROJECT + "/services".
			assertEquals(PROJECT + domain + "/services", provider.getURI());
			assertEquals(PROJECT + "/projectAssociations", provider.getPropertyResourceValue(
					domainModel.createProperty("http://jazz.net/xmlns/prod/jazz/process/1.0/", "consumerRegistry")).getURI());
			// The provider URI named in the catalog must itself answer, not only appear as a link.
			assertEquals(200, admin.get(provider.getURI(), RDF).statusCode());
		}
	}

	/** The JSON forms of discovery, catalogs, providers, shapes, project and users: each URL with a value its RDF form has. */
	@Test
	public void jsonFormsCarryTheContentOfTheRdfForms() throws Exception {
		// Each pair is a URL fetched as JSON and a string that must occur as a whole quoted value.
		// The URLs mix relative paths and absolute ones under ADAPTER or PROJECT.
		String[][] expected = { { ADAPTER + "/rootservices", ADAPTER + "/rest/catalogs" },
				{ "/rest/catalogs", ADAPTER + "/rest/catalogs/domains/DEFAULT" }, { "/rest/catalogs/domains/DEFAULT", PROJECT + "/services" },
				{ "/rest/catalogs/cm/domains/DEFAULT", PROJECT + "/cm/services" }, { "/rest/catalogs/rm", ADAPTER + "/rest/catalogs/rm/domains/DEFAULT" },
				{ PROJECT + "/services", PROJECT + "/testCases/creator" }, { PROJECT + "/cm/services", PROJECT + "/defects/selector" },
				{ PROJECT + "/rm/services", PROJECT + "/requirementCollections" }, { "/rest/shapes/testPlan", "http://purl.org/dc/terms/contributor" },
				{ PROJECT, PROJECT + "/users/alice" }, { PROJECT + "/users", "Bob Developer" }, { PROJECT + "/users/alice", "Alice Tester" } };
		for (String[] e : expected) {
			// JSON may escape slashes, as in "http:\/\/host\/rest". Replacing "\/" with "/" lets
			// the expected plain URI match.
			String json = new JSONObject(admin.get(e[0], "application/json").body()).toString().replace("\\/", "/");
			// The surrounding quotes make the match cover the whole string, so a longer URL that
			// merely contains e[1] does not satisfy it.
			assertTrue(e[0] + ": " + json, json.contains("\"" + e[1] + "\""));
		}
	}

	@Test
	public void unknownDomainIsNotFound() throws Exception {
		// NOPE is not a seeded domain, so the catalog lookup must answer 404 rather than an empty
		// catalog.
		assertEquals(404, admin.get("/rest/catalogs/domains/NOPE", RDF).statusCode());
	}
}
