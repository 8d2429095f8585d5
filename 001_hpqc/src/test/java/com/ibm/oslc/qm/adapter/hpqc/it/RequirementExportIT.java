/*
 * Fetches the XML export of requirement folder 1 as admin and parses it with namespaces on. Every
 * ds:result must report Parent_ID 1, and the results are gathered into an ID-to-Title map so that
 * two seeded requirements can be checked regardless of their order.
 */
package com.ibm.oslc.qm.adapter.hpqc.it;

import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.PROJECT;
import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.Browser;

/**
 * The requirements of an HP ALM requirement folder exported as an XML data source for reporting.
 */
public class RequirementExportIT {

	/**
	 * Namespace of every element looked up in the export.
	 */
	private static final String DS = "https://jazz.net/ns/hpqm/ds#";

	private static Browser admin;

	@BeforeClass
	public static void setUp() throws Exception {
		admin = ITSupport.loggedIn("admin");
	}

	@Test
	public void exportOfASeededFolderListsItsRequirements() throws Exception {
		HttpResponse<String> response = admin.get(PROJECT + "/requirementCollections/1/export/requirements", "application/xml");
		assertEquals(response.body(), 200, response.statusCode());
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Needed for getElementsByTagNameNS; a parser without namespace support matches nothing
		// there.
		factory.setNamespaceAware(true);
		NodeList results = factory.newDocumentBuilder().parse(new InputSource(new StringReader(response.body())))
				.getElementsByTagNameNS(DS, "result");
		// Keyed by requirement ID; a duplicate ID would keep the last title seen.
		Map<String, String> titles = new HashMap<String, String>();
		for (int i = 0; i < results.getLength(); i++) {
			Element result = (Element) results.item(i);
			assertEquals("1", text(result, "Parent_ID"));
			titles.put(text(result, "ID"), text(result, "Title"));
		}
		// A requirement missing from the export yields null here and fails the assertion.
		assertEquals("Users can log in", titles.get("2"));
		assertEquals("Wrong passwords are refused", titles.get("3"));
	}

	private static String text(Element result, String name) {
		// Returns the text of the first child element with that name; item(0) is null when none
		// exists, which throws.
		return result.getElementsByTagNameNS(DS, name).item(0).getTextContent();
	}
}
