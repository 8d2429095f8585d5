/*
 * Checks sign-in through the Jazz Authorization Server on an adapter running with SSO.
 * signInAtJazz follows the adapter's 302 to the Jazz authorize endpoint, posts the login form
 * there and returns the adapter callback URL it is sent to. The tests then either follow that
 * callback in the same Browser and expect the user's own test cases, or follow it in a different
 * Browser and expect a 403 with no session gained. ITSupport.setUp runs once before any request.
 */
package com.ibm.oslc.qm.adapter.hpqc.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.Browser;

/**
 * Signing in through the Jazz Authorization Server, on the build's second adapter, which runs with SSO on.
 */
public class SSOIT {

	private static final String SSO_ADAPTER = "http://127.0.0.1:" + System.getProperty("it.sso.port", "18083") + "/hpqc";
	private static final String MY_TEST_CASES = SSO_ADAPTER + "/rest/domains/DEFAULT/projects/demo/testCases/internal/myTestCases";

	@BeforeClass
	public static void setUp() throws Exception {
		ITSupport.setUp();
	}

	/** Opens a project resource and signs in on the Jazz page it is sent to; answers the adapter's callback URL. */
	private static String signInAtJazz(Browser browser, String user) throws Exception {
		HttpResponse<String> toJazz = browser.get(MY_TEST_CASES, "application/json");
		assertEquals(302, toJazz.statusCode());
		String authorize = location(toJazz);
		// The URL is the assertion message, so a failure shows where the redirect went.
		assertTrue(authorize, authorize.startsWith(ITSupport.JAZZ + "/jazzop/oidc/endpoint/jazzop/authorize?"));
		assertTrue(browser.get(authorize, "text/html").body().contains("j_password"));
		// The password is the user name, so each test user signs in with its own name; the
		// Location of this POST is the adapter callback.
		String callback = location(browser.post(authorize, "j_username=" + user + "&j_password=" + user));
		assertTrue(callback, callback.startsWith(SSO_ADAPTER + "/rest/sso/callback?"));
		return callback;
	}

	private static String location(HttpResponse<String> response) {
		// A missing Location becomes an empty string, so the startsWith and equals checks fail
		// with a message rather than an exception.
		return response.headers().firstValue("Location").orElse("");
	}

	@Test
	public void signInAnswersAsTheMappedHPUser() throws Exception {
		Browser alice = new Browser();
		// Following the callback in the same Browser should finish sign-in and send it back to the
		// resource it first asked for.
		HttpResponse<String> back = alice.get(signInAtJazz(alice, "alice"), "text/html");
		assertEquals(302, back.statusCode());
		assertEquals(MY_TEST_CASES, location(back));
		HttpResponse<String> mine = alice.get(MY_TEST_CASES, "application/json");
		assertEquals(200, mine.statusCode());
		assertTrue(mine.body(), mine.body().contains("1: Login with valid credentials"));
		// Test case 3 must be absent, so the list holds only the signed-in user's tests and not
		// every test.
		assertFalse(mine.body(), mine.body().contains("3: Add item to cart"));
	}

	@Test
	public void callbackOfAnotherSignInIsRefused() throws Exception {
		Browser mallory = new Browser();
		String callback = signInAtJazz(mallory, "bob");
		Browser alice = new Browser();
		// The fresh Browser starts signed out, shown by the redirect; after the refused callback
		// it is still redirected, so the other sign-in's callback gave it no session.
		assertEquals(302, alice.get(MY_TEST_CASES, "application/json").statusCode());
		assertEquals(403, alice.get(callback, "text/html").statusCode());
		assertEquals(302, alice.get(MY_TEST_CASES, "application/json").statusCode());
	}
}
