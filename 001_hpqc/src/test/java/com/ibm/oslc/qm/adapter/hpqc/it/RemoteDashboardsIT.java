/*
 * Checks how the adapter finds and queries the dashboards of the Jazz CM and RM project areas.
 * Three routes are used: a resolve call for an associated area, a dashboards page that redirects
 * with 303 to the project area, and an internal query proxy whose JSON body is searched for seeded
 * text. A single alice session, set up once with the Jazz side, makes every request.
 */
package com.ibm.oslc.qm.adapter.hpqc.it;

import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.JAZZ;
import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.PROJECT;
import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.enc;
import static com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.CM_AREA;
import static com.ibm.oslc.qm.adapter.hpqc.it.JazzSetup.RM_AREA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.apache.wink.json4j.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.Browser;

/**
 * The dashboards of the Jazz CM and RM project areas associated with the project, and their queries.
 */
public class RemoteDashboardsIT {

	private static Browser alice;

	@BeforeClass
	public static void setUp() throws Exception {
		JazzSetup.setUp();
		alice = JazzSetup.user("alice");
	}

	@Test
	public void changeManagementDashboardIsResolvedAndQueried() throws Exception {
		String dashboard = JAZZ + "/jts/web/project-areas/_JKE_CM";
		// The CM area URL is passed encoded as assocURL; the answer carries a "uri" array whose
		// first element must be the dashboard.
		String resolved = alice.get(PROJECT + "/cm/internal/resolveDashboard?assocURL=" + enc(CM_AREA), "application/json").body();
		assertEquals(dashboard, new JSONObject(resolved).getJSONArray("uri").getString(0));
		HttpResponse<String> page = alice.get(PROJECT + "/cm/dashboards", "text/html");
		assertEquals(303, page.statusCode());
		// Optional.get throws if the redirect carries no Location header, so a missing header
		// fails the test with an exception.
		assertEquals(dashboard, page.headers().firstValue("Location").get());
		String items = alice.get(PROJECT + "/cm/dashboards/internal/query?uri=" + enc(dashboard), "application/json").body();
		assertTrue(items, items.contains("Transfer fails for amounts over 10,000"));
	}

	@Test
	public void requirementsDashboardIsOpenedAndQueried() throws Exception {
		HttpResponse<String> page = alice.get(PROJECT + "/rm/dashboards", "text/html");
		assertEquals(303, page.statusCode());
		assertEquals(JAZZ + "/jts/web/project-areas/_JKE_RM", page.headers().firstValue("Location").get());
		// A Jazz dashboards search filtered by dc:relation to the RM area; it is encoded once here
		// as q and again below as the uri parameter.
		String query = JAZZ + "/jts/dashboards?q=" + enc("dc:relation=<" + RM_AREA + ">");
		String found = alice.get(PROJECT + "/rm/dashboards/internal/query?uri=" + enc(query), "application/json").body();
		// The body must name the RM dashboard and must not mention Change Management, so the
		// filter has to exclude the CM area.
		assertTrue(found, found.contains("JKE Banking (Requirements) dashboard") && !found.contains("Change Management"));
	}
}
