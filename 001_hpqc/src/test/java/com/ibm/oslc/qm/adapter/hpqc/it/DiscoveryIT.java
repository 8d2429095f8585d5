/*
 * Walks the adapter's discovery documents. /rootservices and /scr are fetched with a new Browser
 * on which login is never called; the links they name are followed with the admin session to the
 * catalogs, the widget catalog, the TRS entry and the publisher's icon. The rdf helper asserts a
 * 200 status and an RDF/XML content type before parsing, so every fetch through it is also a
 * status check. The link helper follows one property from a subject to the URI of its object.
 */
package com.ibm.oslc.qm.adapter.hpqc.it;

import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.ADAPTER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.net.http.HttpResponse;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Resource;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.Browser;

/**
 * OSLC discovery through the root services, the services contribution resource and the publisher.
 */
public class DiscoveryIT {

	private static final String RDF = "application/rdf+xml";
	private static final String JFS = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/";
	private static final String JD = "http://jazz.net/xmlns/prod/jazz/discovery/1.0/";
	private static final String TRS = "http://open-services.net/ns/core/trs#";
	private static final String OSLC = "http://open-services.net/ns/core#";

	private static Browser admin;

	@BeforeClass
	public static void setUp() throws Exception {
		admin = ITSupport.loggedIn("admin");
	}

	/**
	 * Every response parsed here must first pass the status and content-type checks.
	 */
	private static Model rdf(HttpResponse<String> response) {
		assertEquals(200, response.statusCode());
		// startsWith allows a charset parameter after the media type. orElse("") makes a missing
		// header fail the assertion instead of throwing.
		assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith(RDF));
		Model model = ModelFactory.createDefaultModel();
		// ADAPTER is the base for relative URIs.
		model.read(new StringReader(response.body()), ADAPTER, "RDF/XML");
		return model;
	}

	private static String link(Resource subject, String namespace, String name) {
		// Returns the URI of one object of the property. getPropertyResourceValue gives null when
		// the property is absent, so a missing link throws here.
		return subject.getPropertyResourceValue(subject.getModel().createProperty(namespace, name)).getURI();
	}

	@Test
	public void rootservicesNamesTheAdapterServices() throws Exception {
		// Fetched with a Browser that has not logged in, so rootservices must answer without a
		// session.
		Model model = rdf(new Browser().get("/rootservices", RDF));
		Resource root = model.getResource(ADAPTER + "/rootservices");
		assertEquals(ADAPTER + "/rest/catalogs", link(root, "http://open-services.net/xmlns/qm/1.0/", "qmServiceProviders"));
		assertEquals(ADAPTER + "/rest/catalogs/cm", link(root, "http://open-services.net/xmlns/cm/1.0/", "cmServiceProviders"));
		assertEquals(ADAPTER + "/rest/catalogs/rm", link(root, "http://open-services.net/xmlns/rm/1.0/", "rmServiceProviders"));
		assertEquals(ADAPTER + "/rest/oauth/requestToken", link(root, JFS, "oauthRequestTokenUrl"));
		assertEquals(ADAPTER + "/rest/oauth/authorize", link(root, JFS, "oauthUserAuthorizationUrl"));
		assertEquals(ADAPTER + "/rest/oauth/accessToken", link(root, JFS, "oauthAccessTokenUrl"));
		assertEquals(ADAPTER + "/rest/oauth/requestKey", link(root, JFS, "oauthRequestConsumerKeyUrl"));
		// The TRS entry is a separate resource reached from the root through the hpqm property.
		// Its trackedResourceSet must point at ADAPTER + "/rest/trs".
		Resource trs = root.getPropertyResourceValue(model.createProperty("https://jazz.net/ns/hpqm#", "trackedResourceSetProvider"));
		assertEquals(ADAPTER + "/rest/trs", link(trs, TRS, "trackedResourceSet"));
		// "" is the QM catalog, matching the qmServiceProviders link checked above.
		for (String catalog : new String[] { "", "/cm", "/rm" }) {
			Model catalogModel = rdf(admin.get("/rest/catalogs" + catalog, RDF));
			assertTrue(catalogModel.getResource(ADAPTER + "/rest/catalogs" + catalog).hasProperty(catalogModel.createProperty(OSLC, "serviceProviderCatalog")));
		}
		// The widget catalog named by rootservices only has to pass the checks in rdf; its model
		// is not inspected.
		rdf(admin.get(link(root, "http://jazz.net/ns/ui#", "widgetCatalog"), RDF));
	}

	@Test
	public void scrAndPublisherNameTheAdapter() throws Exception {
		// /scr is also read without logging in.
		Model scr = rdf(new Browser().get("/scr", RDF));
		Resource application = scr.getResource(ADAPTER + "/");
		assertEquals(ADAPTER + "/rootservices", link(application, JD, "rootServices"));
		// next() throws if no subject carries trackedResourceSet, so this also asserts that one
		// exists.
		Resource trs = scr.listSubjectsWithProperty(scr.createProperty(TRS, "trackedResourceSet")).next();
		assertEquals(ADAPTER + "/rest/trs", link(trs, TRS, "trackedResourceSet"));
		Model about = rdf(admin.get("/rest/application-about", RDF));
		String icon = link(about.getResource(ADAPTER + "/rest/application-about"), OSLC, "icon");
		// The icon URL comes from the publisher document, and the image must be served.
		assertEquals(200, admin.get(icon, "image/*").statusCode());
	}
}
