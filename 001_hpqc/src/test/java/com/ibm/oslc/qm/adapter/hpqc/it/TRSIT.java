/*
 * Reads the adapter's Tracked Resource Set as Turtle and checks that the base lists seeded
 * resources and that an edit made directly in HP ALM becomes exactly one new change event. Since
 * the collectors fill both over time, waitFor polls a reader until a predicate holds or time runs
 * out, and changeLog rebuilds the whole change log by walking trs:previous links from page 1.
 */
package com.ibm.oslc.qm.adapter.hpqc.it;

import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.ADAPTER;
import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.PROJECT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;
import org.apache.jena.vocabulary.RDF;
import org.apache.jena.vocabulary.RDFS;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.Browser;

/**
 * The Tracked Resource Set that the adapter's collectors fill from HP ALM with the TRS user
 * (the adapter runs with -Dcom.ibm.oslc.qm.adapter.hpqc.trs.user_id / user_pwd).
 */
public class TRSIT {

	private static final String TRS = "http://open-services.net/ns/core/trs#";
	/** The change event collector polls HP ALM once a minute. */
	private static final long CHANGE_WAIT = 90000;

	private static Browser admin;

	@BeforeClass
	public static void setUp() throws Exception {
		admin = ITSupport.loggedIn("admin");
	}

	private static Model turtle(String path) throws Exception {
		Model model = ModelFactory.createDefaultModel();
		HttpResponse<String> response = admin.get(path, "text/turtle");
		// A non-200 answer yields an empty model rather than an error, so waitFor keeps polling
		// while the set is not yet filled.
		if (response.statusCode() == 200) {
			model.read(new StringReader(response.body()), ADAPTER, "TTL");
		}
		return model;
	}

	/** The change log, read from page 1 along its trs:previous links. */
	private static Model changeLog() throws Exception {
		Model all = ModelFactory.createDefaultModel();
		Resource page = all.createResource(ADAPTER + "/rest/trs/changes/1");
		// The walk stops at rdf:nil, which ends the chain, or at null, which
		// getPropertyResourceValue returns when a page has no trs:previous.
		while (page != null && !page.equals(RDF.nil)) {
			Model model = turtle(page.getURI());
			all.add(model);
			page = model.getResource(page.getURI()).getPropertyResourceValue(model.createProperty(TRS, "previous"));
		}
		return all;
	}

	private static Model waitFor(long millis, Predicate<Model> done, Callable<Model> read) throws Exception {
		// Reads once before waiting and then every 2 seconds, returning the last model whether or
		// not done held, so callers assert afterwards; 30000 ms allows about 15 further reads.
		long end = System.currentTimeMillis() + millis;
		Model model = read.call();
		while (!done.test(model) && System.currentTimeMillis() < end) {
			Thread.sleep(2000);
			model = read.call();
		}
		return model;
	}

	@Test
	public void baseListsSeededResourcesAndAnAlmChangeBecomesAChangeEvent() throws Exception {
		Resource test = ResourceFactory.createResource(PROJECT + "/testCases/2");
		// Waits up to 30 seconds for test case 2 to appear as an rdfs:member on base page 1.
		Model base = waitFor(30000, m -> m.contains(null, RDFS.member, test), () -> turtle("/rest/trs/base/1"));
		Resource container = base.getResource(ADAPTER + "/rest/trs/base");
		assertTrue(container.hasProperty(RDFS.member, base.getResource(PROJECT + "/requirements/2")));
		assertTrue(container.hasProperty(RDFS.member, base.getResource(PROJECT + "/defects/1")));
		assertTrue(container.hasProperty(RDFS.member, base.getResource(PROJECT + "/cm/services")));

		Property changed = ResourceFactory.createProperty(TRS, "changed");
		// Events for test case 2 that existed before the edit; only events added after it are
		// counted.
		List<Resource> before = changeLog().listSubjectsWithProperty(changed, test).toList();
		// The timestamp makes the comment differ on each run, so HP ALM records a real change.
		ActivitiesIT.changeInAlm("admin", "tests/2", "dev-comments", "TRS " + System.currentTimeMillis());
		Model log = waitFor(CHANGE_WAIT, m -> m.listSubjectsWithProperty(changed, test).toList().size() > before.size(), TRSIT::changeLog);
		List<Resource> events = log.listSubjectsWithProperty(changed, test).toList();
		events.removeAll(before);
		// Exactly one new event must exist, and it must be typed trs:Modification.
		assertEquals(events.toString(), 1, events.size());
		assertTrue(events.get(0).hasProperty(RDF.type, log.getResource(TRS + "Modification")));
	}

	@Test
	public void pagesCountFromOne() throws Exception {
		// Page 0 is refused with 400, as numbering starts at 1.
		assertEquals(400, admin.get("/rest/trs/base/0", "text/turtle").statusCode());
		assertEquals(400, admin.get("/rest/trs/changes/0", "text/turtle").statusCode());
	}
}
