/*
 * Runs the OAuth 1.0a flow against the adapter once, before the tests. A consumer is registered
 * and approved, a request token is fetched, a browser authorizes it by logging in, and the
 * verifier from the callback is exchanged for an access token kept in the shared accessor. One
 * test signs a request correctly with that accessor; the other signs with the right tokens but a
 * wrong consumer secret. CLIENT and accessor are static and shared, so both tests depend on setUp
 * having completed.
 */
package com.ibm.oslc.qm.adapter.hpqc.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;
import net.oauth.OAuthServiceProvider;
import net.oauth.ParameterStyle;
import net.oauth.client.OAuthClient;
import net.oauth.client.URLConnectionClient;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The adapter as OAuth 1.0a provider. A Jazz-like client registers a consumer key, an administrator
 * approves it, a user authorizes a request token, and the access token then stands for that HP user.
 */
public class OAuthProviderIT {

	private static final String OAUTH = ITSupport.ADAPTER + "/rest/oauth/";
	private static final String MY_TESTS = ITSupport.PROJECT + "/testCases/internal/myTestCases";

	/**
	 * The net.oauth client, sending over URLConnection; its calls store the tokens they receive
	 * into the accessor passed to them.
	 */
	private static final OAuthClient CLIENT = new OAuthClient(new URLConnectionClient());
	private static OAuthAccessor accessor;

	/** The OAuth dance: requestKey, approveKey, requestToken, authorize (alice logs in), accessToken. */
	@BeforeClass
	public static void setUp() throws Exception {
		ITSupport.setUp();
		accessor = approvedConsumer("s3cret");
		// Fills accessor.requestToken and its secret. The consumer's callback URL is sent as
		// oauth_callback, as OAuth 1.0a requires.
		CLIENT.getRequestToken(accessor, null, OAuth.newList(OAuth.OAUTH_CALLBACK, accessor.consumer.callbackURL));

		ITSupport.Browser alice = new ITSupport.Browser();
		String page = alice.get(OAUTH + "authorize?oauth_token=" + ITSupport.enc(accessor.requestToken), "text/html").body();
		// The authorize page holds the callback in a hidden input. The HTML-escaped &amp; is
		// turned back into & before percent-decoding, so that oauth_verifier can be matched
		// afterwards.
		String callback = OAuth.decodePercent(find(page, "id=\"callback\" value=\"([^\"]*)\"").replace("&amp;", "&"));
		// This sets X-CSRF-Prevent from the session id by hand; send adds its own
		// X-HPQM-CSRF-Prevent header as well. The requestToken field ties this login to the token
		// being authorized.
		HttpResponse<String> login = alice.send(HttpRequest.newBuilder(java.net.URI.create(OAUTH + "login"))
				.header("Content-Type", "application/x-www-form-urlencoded").header("X-CSRF-Prevent", alice.csrf())
				.POST(HttpRequest.BodyPublishers.ofString("id=alice&password=alice&requestToken=" + ITSupport.enc(accessor.requestToken))));
		assertEquals(204, login.statusCode());

		// Exchanges the authorized request token and the verifier taken from the callback's query
		// string for an access token, which is stored into accessor.
		CLIENT.getAccessToken(accessor, OAuthMessage.POST, OAuth.newList(OAuth.OAUTH_VERIFIER, find(callback, "oauth_verifier=([^&]*)")));
	}

	@Test
	public void signedRequestIsAnsweredAsTheAuthorizingUser() throws Exception {
		String tests = CLIENT.invoke(accessor, OAuthMessage.GET, MY_TESTS, null).readBodyAsString();
		assertTrue(tests, tests.contains("Login with valid credentials"));
		assertFalse(tests, tests.contains("\"3: "));
	}

	@Test
	public void requestWithBadSignatureIsRefused() throws Exception {
		// Same consumer key and access token, but the consumer secret is "wrong". The signature
		// therefore cannot match the one computed from the registered secret, and the adapter must
		// answer 401.
		OAuthAccessor forger = new OAuthAccessor(new OAuthConsumer(null, accessor.consumer.consumerKey, "wrong", null));
		forger.accessToken = accessor.accessToken;
		forger.tokenSecret = accessor.tokenSecret;
		OAuthMessage request = forger.newRequestMessage(OAuthMessage.GET, MY_TESTS, null);
		assertEquals(401, CLIENT.access(request, ParameterStyle.AUTHORIZATION_HEADER).getHttpResponse().getStatusCode());
	}

	/** Registers a consumer under a new name (requestKey) and approves it as the administrator (approveKey). */
	private static OAuthAccessor approvedConsumer(String secret) throws Exception {
		// A random name keeps each run's consumer distinct, so reruns against the same adapter do
		// not collide with earlier registrations.
		String name = "it-" + UUID.randomUUID();
		ITSupport.Browser client = new ITSupport.Browser();
		// The JSON is built by concatenation, so name and secret must not contain quotes or
		// backslashes. The key is then pulled from the JSON answer by regex.
		String body = "{\"name\":\"" + name + "\",\"secret\":\"" + secret + "\",\"trusted\":\"false\"}";
		String key = find(client.send("POST", OAUTH + "requestKey", "application/json", body).body(), "\"key\":\"([^\"]*)\"");

		ITSupport.Browser admin = new ITSupport.Browser();
		admin.login("admin", "admin");
		// The approval page must list the new consumer's name. Approval is then a form POST to
		// consumers/{key} with provisional=false.
		assertTrue(admin.get(OAUTH + "approveKey?key=" + key, "text/html").body().contains(name));
		HttpResponse<String> approve = admin.send(HttpRequest.newBuilder(java.net.URI.create(OAUTH + "consumers/" + key))
				.header("Content-Type", "application/x-www-form-urlencoded").header("X-CSRF-Prevent", admin.csrf())
				.POST(HttpRequest.BodyPublishers.ofString("provisional=false&trusted=false&name=" + name)));
		assertEquals(204, approve.statusCode());

		OAuthServiceProvider provider = new OAuthServiceProvider(OAUTH + "requestToken", OAUTH + "authorize", OAUTH + "accessToken");
		// The secret given here is the one the adapter checks signatures against. The callback URL
		// is never fetched; only its query string, read from the authorize page, is used.
		return new OAuthAccessor(new OAuthConsumer("http://127.0.0.1/callback", key, secret, provider));
	}

	/**
	 * Returns group 1 of the first match; when there is no match, the test fails with both the
	 * regex and the searched text in the message.
	 */
	private static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(regex + " in " + text, m.find());
		return m.group(1);
	}
}
