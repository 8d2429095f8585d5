/*
 * Browses the seeded DEFAULT domain and demo project as alice, through HTML lists, RDF documents,
 * error pages, the current user and About. Admin configuration pages are read with a separate
 * admin session. The HTML checks look for href attributes holding absolute URIs built from ADAPTER
 * and PROJECT, so they also require links to be rendered as absolute URIs.
 */
package com.ibm.oslc.qm.adapter.hpqc.it;

import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.ADAPTER;
import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.ALM;
import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.PROJECT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.Browser;

/**
 * Browsing HP domains and projects, the admin's configuration pages, the current user and About.
 */
public class DomainsIT {

	private static final String HPQM = "https://jazz.net/ns/hpqm#";
	private static final String LC = "http://jazz.net/ns/lc#";
	private static final String FOAF = "http://xmlns.com/foaf/0.1/";

	private static Browser alice;

	@BeforeClass
	public static void setUp() throws Exception {
		alice = ITSupport.loggedIn("alice");
	}

	@Test
	public void domainListShowsTheSeedDomainAndProject() throws Exception {
		String page = alice.get("/rest/domains", "text/html").body();
		assertTrue(page, page.contains("href=\"" + ADAPTER + "/rest/domains/DEFAULT\""));
		assertTrue(page, page.contains("href=\"" + PROJECT + "\""));
	}

	@Test
	public void domainPageListsItsProjects() throws Exception {
		String page = alice.get("/rest/domains/DEFAULT", "text/html").body();
		assertTrue(page, page.contains("href=\"" + PROJECT + "\""));
	}

	@Test
	public void domainsAsRdf() throws Exception {
		// ADAPTER is the base URI passed to the Browser's rdf helper.
		Model model = alice.rdf("/rest/domains", ADAPTER);
		Resource domain = model.getResource(ADAPTER + "/rest/domains/DEFAULT");
		// The domain must point to the project through hpqm:project.
		assertTrue(model.contains(domain, model.createProperty(HPQM, "project"), model.getResource(PROJECT)));
	}

	@Test
	public void projectAsRdfNamesItsMembersAndAdmins() throws Exception {
		// The path is relative, but the test expects PROJECT as the subject of the returned
		// document.
		Model model = alice.rdf("/rest/domains/DEFAULT/projects/demo", ADAPTER);
		Resource project = model.getResource(PROJECT);
		// Admins and members are separate resources, each listing users through foaf:member. Admin
		// must appear among the admins and alice among the members.
		Resource admins = project.getPropertyResourceValue(model.createProperty(LC, "admins"));
		assertTrue(admins.hasProperty(model.createProperty(FOAF, "member"), model.getResource(PROJECT + "/users/admin")));
		Resource members = project.getPropertyResourceValue(model.createProperty(LC, "members"));
		assertTrue(members.hasProperty(model.createProperty(FOAF, "member"), model.getResource(PROJECT + "/users/alice")));
	}

	@Test
	public void unknownDomainOrProjectShowsTheErrorPage() throws Exception {
		// For HTML, unknown names give an error page with a message, and the status is not
		// asserted; the RDF request below must answer 404.
		assertTrue(alice.get("/rest/domains/NOPE", "text/html").body().contains("Could not get the domain NOPE"));
		assertTrue(alice.get("/rest/domains/DEFAULT/projects/nope", "text/html").body().contains("DEFAULT/nope may not exist"));
		assertEquals(404, alice.get("/rest/domains/DEFAULT/projects/nope", "application/rdf+xml").statusCode());
	}

	@Test
	public void adminConfiguresProjects() throws Exception {
		// The configuration pages are read with a separate admin login; alice's session is not
		// used for them.
		Browser admin = ITSupport.loggedIn("admin");
		String domains = admin.get("/rest/domains/config", "text/html").body();
		assertTrue(domains, domains.contains("href=\"" + PROJECT + "/config\""));
		String project = admin.get("/rest/domains/DEFAULT/projects/demo/config", "text/html").body();
		// The project configuration page must link to the testCase mapping.
		assertTrue(project, project.contains(PROJECT + "/mappings/testCase"));
	}

	@Test
	public void currentUserShowsTheHpAlmName() throws Exception {
		// The domain and project parameters select the project whose HP ALM user record supplies
		// the display name.
		String user = alice.get("/rest/users/currentUser?domain=DEFAULT&project=demo", "text/html").body();
		assertTrue(user, user.contains("Alice Tester"));
	}

	@Test
	public void aboutPageShowsTheSettings() throws Exception {
		String page = alice.get("/about", "text/html").body();
		// About must show the ALM address from ITSupport and the adapter's rootservices URL.
		assertTrue(page, page.contains(ALM));
		assertTrue(page, page.contains(ADAPTER + "/rootservices"));
	}
}
