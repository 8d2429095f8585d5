/*
 * Checks the HP ALM audit history that the adapter serves for an artifact. As bob, a test case is
 * created with a form POST, its audits are read as XML, and the single audit entry is then fetched
 * again by its id. An unknown audit id must give 404.
 */
package com.ibm.oslc.qm.adapter.hpqc.it;

import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.PROJECT;
import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.enc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.wink.json4j.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.Browser;

/**
 * The HP ALM audit history of an artifact, after a change made through the adapter.
 */
public class AuditsIT {

	private static Browser bob;

	@BeforeClass
	public static void setUp() throws Exception {
		bob = ITSupport.loggedIn("bob");
	}

	/**
	 * The body is parsed from its UTF-8 bytes, and the root element is returned.
	 */
	private static Element xml(String url) throws Exception {
		String body = bob.get(url, "application/xml").body();
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	private static String text(Element e, String name) {
		// Returns the text of the first descendant with that tag. If there is none, item(0) is
		// null and the call throws.
		return e.getElementsByTagName(name).item(0).getTextContent();
	}

	@Test
	public void creationOfATestCaseIsInItsAudits() throws Exception {
		String form = "parent-id=4&title=" + enc("Empty the cart");
		// The URI of the new test case is the rdf:resource of the first entry in oslc:results.
		String uri = new JSONObject(bob.post(PROJECT + "/testCases", form).body()).getJSONArray("oslc:results").getJSONObject(0)
				.getString("rdf:resource");
		Element audits = xml(uri + "/audits");
		// Only the creation has happened, so exactly one audit is expected.
		assertEquals("1", audits.getAttribute("TotalResults"));
		Element audit = (Element) audits.getElementsByTagName("Audit").item(0);
		assertEquals("INSERT", text(audit, "Action"));
		assertEquals("bob", text(audit, "User"));
		// The id from the list builds the URL of that single audit, which must show the same
		// action.
		assertEquals("INSERT", text(xml(uri + "/audits/" + text(audit, "Id")), "Action"));
	}

	@Test
	public void unknownAuditIsNotFound() throws Exception {
		assertEquals(404, bob.get(PROJECT + "/testRuns/1/audits/999", "application/xml").statusCode());
	}
}
