/*
 * Covers the administrator's setup page and the login flow. Each test uses its own Browser, either
 * signed in through ITSupport.loggedIn or fresh, and checks the session with
 * /rest/users/isAuthorized, which answers the user name or No. Paths passed to get and post here
 * are relative to the adapter.
 */
package com.ibm.oslc.qm.adapter.hpqc.it;

import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.ALM;
import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.enc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.Browser;

/**
 * The administrator's setup page with its HP ALM connection test, and logging in and out.
 */
public class SetupLoginIT {

	/**
	 * Accept header of a browser, so the adapter answers with HTML pages such as the login form
	 * instead of data.
	 */
	private static final String BROWSER = "text/html,application/xhtml+xml,*/*";

	@BeforeClass
	public static void setUp() throws Exception {
		ITSupport.setUp();
	}

	@Test
	public void adminSeesSavedSettingsAndTestsTheConnection() throws Exception {
		Browser admin = ITSupport.loggedIn("admin");
		String page = admin.get("/admin", BROWSER).body();
		// The form is prefilled with the saved HP ALM URL, public URI and admin id.
		assertTrue(page, page.contains("value=\"" + ALM + "\""));
		assertTrue(page, page.contains("value=\"" + ITSupport.ADAPTER + "\""));
		assertTrue(page, page.contains("value=\"admin\""));
		// The connection test answers 204 when HP ALM accepts the credentials and 409 when it
		// refuses them.
		assertEquals(204, admin.post("/rest/setup/connect", "hpURL=" + enc(ALM) + "&id=admin&password=admin").statusCode());
		assertEquals(409, admin.post("/rest/setup/connect", "hpURL=" + enc(ALM) + "&id=admin&password=wrong").statusCode());
	}

	@Test
	public void setupPageIsForAdminsOnly() throws Exception {
		Browser alice = ITSupport.loggedIn("alice");
		String page = alice.get("/admin", BROWSER).body();
		// A non-admin gets the login form instead of the settings form, which carries the hpURL
		// field.
		assertTrue(page, page.contains("j_password"));
		assertTrue(page, !page.contains("hpURL"));
	}

	@Test
	public void loginAndLogout() throws Exception {
		Browser alice = new Browser();
		String page = alice.get("/rest/domains", BROWSER).body();
		assertTrue(page, page.contains("j_password"));
		assertEquals(204, alice.login("alice", "alice"));
		assertEquals("alice", alice.get("/rest/users/isAuthorized", "text/plain").body());
		// Logout answers with a redirect, after which the session is gone.
		assertEquals(302, alice.get("/rest/users/logout", BROWSER).statusCode());
		assertEquals("No", alice.get("/rest/users/isAuthorized", "text/plain").body());
	}

	@Test
	public void wrongPasswordLeavesTheUserOnTheLoginPage() throws Exception {
		Browser alice = new Browser();
		assertEquals(409, alice.login("alice", "wrong"));
		assertEquals("No", alice.get("/rest/users/isAuthorized", "text/plain").body());
		String page = alice.get("/rest/domains", BROWSER).body();
		assertTrue(page, page.contains("j_password"));
	}

	@Test
	public void loginWithoutCsrfValueIsRefused() throws Exception {
		Browser browser = new Browser();
		// Posting the credentials directly, without the CSRF value, is refused with 409 and leaves
		// the Browser signed out.
		HttpResponse<String> login = browser.post("/rest/users/login", "j_username=alice&j_password=alice");
		assertEquals(409, login.statusCode());
		assertEquals("No", browser.get("/rest/users/isAuthorized", "text/plain").body());
	}
}
