/*
 * Follows the dashboard gadget flow against the adapter: widget catalog, gadget spec XML, message
 * bundle, content page, and finally the list endpoint the page calls. A second test checks the
 * size of the Jazz widget catalog and fetches every gadget named in either catalog. All calls use
 * one admin session opened in setUp.
 */
package com.ibm.oslc.qm.adapter.hpqc.it;

import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.ADAPTER;
import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.PROJECT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.net.http.HttpResponse;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.wink.json4j.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.Browser;

/**
 * The widget catalogs and OpenSocial gadgets a Jazz dashboard adds, and the gadget pages with their lists and the
 * container's feature scripts.
 */
public class GadgetsIT {

	private static final String UI = "http://jazz.net/ns/ui#";
	private static final String WUI = "http://jazz.net/ns/wui#";

	private static Browser admin;

	@BeforeClass
	public static void setUp() throws Exception {
		admin = ITSupport.loggedIn("admin");
	}

	@Test
	public void catalogGadgetNamesItsContentPageWhichLoadsItsList() throws Exception {
		String gadgetUri = ADAPTER + "/rest/gadgets/recentDefects";
		Model catalog = admin.rdf("/rest/widgetCatalog", ADAPTER);
		// widgetUri holds a literal string, so contains matches the gadget URI as a plain literal
		// with any subject.
		assertTrue(catalog.contains(null, catalog.createProperty(UI, "widgetUri"), gadgetUri));

		// The gadget spec is parsed as DOM. The first Content and Locale elements supply the
		// content page and the message bundle.
		Document gadget = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(admin.get(gadgetUri, "application/xml").body())));
		String content = ((Element) gadget.getElementsByTagName("Content").item(0)).getAttribute("href");
		// The content page lives under the gadget URI: ADAPTER +
		// "/rest/gadgets/recentDefects/content".
		assertEquals(gadgetUri + "/content", content);
		String messages = ((Element) gadget.getElementsByTagName("Locale").item(0)).getAttribute("messages");
		assertTrue(admin.get(messages, "application/xml").body().contains("<messagebundle>"));

		// libs is one URL-encoded, comma-separated list: an absolute JAZZ URL with its own query
		// string, and a relative path. The page must echo each entry unchanged as a script tag.
		String lib = ITSupport.JAZZ + "/gadgets/js/core:setprefs.js?c=1";
		// up_domain and up_project are the user preferences that choose the project whose list the
		// page shows.
		HttpResponse<String> page = admin.get(content + "?up_domain=DEFAULT&up_project=demo&libs=" + ITSupport.enc(lib + ",/features.js"), "text/html");
		assertEquals(200, page.statusCode());
		assertTrue(page.body(), page.body().contains("<script src=\"" + lib + "\"></script>") && page.body().contains("<script src=\"/features.js\">"));
		// The page must contain the relative list URL it fetches data from, with the filter name
		// left to be appended.
		assertTrue(page.body(), page.body().contains("\"defects/internal/predefinedFilter?filterName=\""));
		// Calls that list URL directly with RECENT_DEFECTS, startIndex 1 and pageSize 10;
		// totalCount must be at least 2.
		JSONObject list = new JSONObject(admin.get(PROJECT + "/defects/internal/predefinedFilter?filterName=RECENT_DEFECTS"
				+ "&startIndex=1&pageSize=10", "application/json").body());
		assertTrue(list.toString(), list.getInt("totalCount") >= 2);
	}

	@Test
	public void jazzWidgetCatalogNamesTheGadgets() throws Exception {
		Model catalog = admin.rdf("/rest/jlip/widget-catalog", ADAPTER);
		assertTrue(catalog.contains(null, catalog.createProperty(WUI, "widgetDefinition"),
				catalog.getResource(ADAPTER + "/rest/gadgets/recentDefects")));
		List<RDFNode> definitions = catalog.listObjectsOfProperty(catalog.createProperty(WUI, "widgetDefinition")).toList();
		// The Jazz catalog must name exactly 16 widget definitions.
		assertEquals(16, definitions.size());
		Model widgets = admin.rdf("/rest/widgetCatalog", ADAPTER);
		// The ui:widgetUri values are literals, so the combined list mixes resources and literals.
		definitions.addAll(widgets.listObjectsOfProperty(widgets.createProperty(UI, "widgetUri")).toList());
		for (RDFNode definition : definitions) {
			// Resources give their URI and literals their lexical string, yielding one URL per
			// gadget from either catalog.
			String uri = definition.isResource() ? definition.asResource().getURI() : definition.asLiteral().getString();
			// Every gadget spec must answer 200 as XML; the URI serves as the failure message.
			assertEquals(uri, 200, admin.get(uri, "application/xml").statusCode());
		}
	}
}
