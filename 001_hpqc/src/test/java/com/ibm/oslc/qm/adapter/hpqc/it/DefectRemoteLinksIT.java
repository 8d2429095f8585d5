/*
 * Links seeded defect 2 to a Jazz change request and a plan item through the adapter's internal
 * form endpoints. It then checks both sides: the adapter's link lists, and the back-links on the
 * Jazz resources read through JazzSetup. The links are then removed and both sides checked again.
 * JazzSetup.setUp runs before JazzSetup.user supplies the shared session. The removal steps rely
 * on the links added earlier in the same method.
 */
package com.ibm.oslc.qm.adapter.hpqc.it;

import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.PROJECT;
import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.enc;
import static com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.CM;
import static com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.WORK_ITEM;
import static com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.Browser;
import com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.Jazz;

/**
 * An HP defect linked to a Jazz change request (related) and a Jazz plan item (affects), with their back-links,
 * and unlinked again.
 */
public class DefectRemoteLinksIT {

	/**
	 * Session returned by JazzSetup.user("alice"), used for every call in this class.
	 */
	private static Browser alice;

	@BeforeClass
	public static void setUp() throws Exception {
		// JazzSetup.setUp must run before JazzSetup.user, which is called on the next line.
		JazzSetup.setUp();
		alice = JazzSetup.user("alice");
	}

	/** The URIs of one kind of the defect's links in HP ALM. */
	private static List<String> links(String kind) throws Exception {
		// kind is a key of the links JSON, "related" or "affects" in the test. getJSONArray throws
		// if the key is absent, so an unknown kind ends the test instead of returning an empty
		// list.
		JSONArray links = new JSONObject(alice.get(PROJECT + "/defects/2/internal/links", "application/json").body()).getJSONArray(kind);
		List<String> uris = new ArrayList<String>();
		for (int i = 0; i < links.length(); i++) {
			uris.add(links.getJSONObject(i).getString("uri"));
		}
		return uris;
	}

	@Test
	public void defectIsLinkedToChangeRequestAndPlanItemAndUnlinked() throws Exception {
		// WORK_ITEM is a prefix, so the targets are WORK_ITEM + "102" and WORK_ITEM + "202".
		String defect = PROJECT + "/defects/2", changeRequest = WORK_ITEM + "102", planItem = WORK_ITEM + "202";
		// Form fields shared by both add calls: the defect's title and URI, each URL-encoded with
		// enc.
		String hp = "title=" + enc("Login page loops") + "&uri=" + enc(defect);
		// The related field is a URL-encoded JSON array of objects, each holding an oslc:label and
		// an rdf:resource.
		assertEquals(200, alice.post(defect + "/internal/addRelatedChangeRequest",
				hp + "&related=" + enc("[{\"oslc:label\":\"102: Balance\",\"rdf:resource\":\"" + changeRequest + "\"}]")).statusCode());
		assertEquals(200, alice.post(defect + "/internal/addAffectsPlanItemLink",
				hp + "&affects=" + enc("[{\"oslc:label\":\"202: Statements\",\"rdf:resource\":\"" + planItem + "\"}]")).statusCode());
		assertTrue(links("related").contains(changeRequest));
		assertTrue(links("affects").contains(planItem));
		// has looks on the Jazz side for the statement changeRequest cm:relatedChangeRequest
		// defect, which is the back-link written when the link was added.
		assertTrue(has(Jazz.read(changeRequest), changeRequest, CM, "relatedChangeRequest", defect));
		assertTrue(has(Jazz.read(planItem), planItem, CM, "affectedByDefect", defect));

		// The remove endpoints take only the defect URI and the target URI, and answer 204 with no
		// body.
		assertEquals(204, alice.post(defect + "/internal/removeRelatedChangeRequest", "uri=" + enc(defect) + "&related=" + enc(changeRequest)).statusCode());
		assertEquals(204, alice.post(defect + "/internal/removeAffectsPlanItemLink", "uri=" + enc(defect) + "&affects=" + enc(planItem)).statusCode());
		assertFalse(links("related").contains(changeRequest));
		assertFalse(links("affects").contains(planItem));
		assertFalse(has(Jazz.read(changeRequest), changeRequest, CM, "relatedChangeRequest", defect));
		assertFalse(has(Jazz.read(planItem), planItem, CM, "affectedByDefect", defect));
	}
}
