package com.ibm.oslc.qm.adapter.hpqc.it;

import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.ADAPTER;
import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.JAZZ;
import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.PROJECT;
import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.enc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Statement;

import com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.Browser;

/**
 * Shared set-up of the integration tests with Jazz: the Jazz stand-in as friend (created and approved as an administrator
 * does), the project's associations with its CM and RM project areas, a browser that authorizes the adapter at Jazz on
 * the first 403, and a Jazz user who works in the Jazz dialogs and reads the Jazz side.
 */
public class JazzSetup {

	public static final String RDF = "application/rdf+xml";
	public static final String ROOTSERVICES = JAZZ + "/jts/rootservices";
	public static final String CM_SERVICES = JAZZ + "/ccm/oslc/contexts/_JKE_CM/workitems/services.xml";
	public static final String RM_SERVICES = JAZZ + "/rm/oslc_rm/_JKE_RM/services.xml";
	public static final String CM_AREA = JAZZ + "/ccm/process/project-areas/_JKE_CM";
	public static final String RM_AREA = JAZZ + "/rm/process/project-areas/_JKE_RM";
	public static final String WORK_ITEM = JAZZ + "/ccm/resource/itemName/com.ibm.team.workitem.WorkItem/";
	public static final String RM_RESOURCE = JAZZ + "/rm/resources/";
	public static final String CM = "http://open-services.net/ns/cm#";
	public static final String RM = "http://open-services.net/ns/rm#";

	/**
	 * Guarded by the synchronized setUp(). ITSupport.setUp() still runs first on every call and
	 * returns early on its own.
	 */
	private static boolean done;

	/** Starts the stand-ins, makes the Jazz stand-in a friend and associates the project with its project areas, once. */
	public static synchronized void setUp() throws Exception {
		ITSupport.setUp();
		if (done) {
			return;
		}
		Browser admin = ITSupport.loggedIn("admin");
		// The friend is created only when the list lacks this rootservices URL, so a repeat
		// against the same adapter does not add a duplicate.
		if (!admin.get("/rest/discovery/friends", RDF).body().contains(ROOTSERVICES)) {
			HttpResponse<String> created = admin.send(HttpRequest.newBuilder(URI.create(ADAPTER + "/rest/discovery/createFriend"))
					.header("Content-Type", "application/x-www-form-urlencoded").header("Accept", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString("name=JKE&rootservices=" + enc(ROOTSERVICES))));
			assertEquals(200, created.statusCode());
		}
		// The list is read again after the create, so a friend created just now is included.
		Model friends = rdf(admin.get("/rest/discovery/friends", RDF).body(), ADAPTER);
		// Every friend with this rootservices URL is approved at Jazz, including ones from earlier
		// runs. Each approval uses a fresh Jazz client and passes the credentials in the query.
		for (Statement s : friends.listStatements(null, friends.createProperty("http://jazz.net/xmlns/prod/jazz/discovery/1.0/", "rootServices"),
				friends.getResource(ROOTSERVICES)).toList()) {
			// Jena's getProperty answers null for a friend without a consumer key, so getString()
			// would then throw.
			String key = s.getSubject().getProperty(friends.createProperty("http://jazz.net/xmlns/prod/jazz/jfs/1.0/", "oauthConsumerKey")).getString();
			assertEquals(200, new Jazz().get(JAZZ + "/jts/oauth-approve?key=" + key + "&j_username=admin&j_password=admin", "text/html").statusCode());
		}
		associate(admin, "tests", "JKE Banking (Change Management)", CM_AREA, CM_SERVICES);
		associate(admin, "validates", "JKE Banking (Requirements)", RM_AREA, RM_SERVICES);
		associate(admin, "related-to-rm", "JKE Banking (Requirements)", RM_AREA, RM_SERVICES);
		done = true;
	}

	private static void associate(Browser admin, String type, String title, String area, String services) throws Exception {
		// title, area and services are inserted without XML escaping, so they must not contain
		// markup characters.
		String link = "<jp:link xmlns:jp=\"http://jazz.net/xmlns/prod/jazz/process/1.0/\" xmlns:oslc_disc=\"http://open-services.net/xmlns/discovery/1.0/\""
				+ " xmlns:dcterms=\"http://purl.org/dc/terms/\" xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
				+ "<jp:link-type>" + type + "</jp:link-type><oslc_disc:ServiceProvider><dcterms:title>" + title + "</dcterms:title>"
				+ "<oslc_disc:details rdf:resource=\"" + area + "\"/><oslc_disc:services rdf:resource=\"" + services + "\"/>"
				+ "<jp:consumerRegistry rdf:resource=\"" + area + "/links\"/></oslc_disc:ServiceProvider></jp:link>";
		// Only an administrator may add associations; other users get 403.
		assertEquals(204, admin.send("POST", PROJECT + "/projectAssociations", "application/xml", link).statusCode());
	}

	/** A browser logged in to the adapter that authorized the adapter at Jazz, as the user does on the first 403 (password = name). */
	public static Browser user(String name) throws Exception {
		Browser browser = ITSupport.loggedIn(name);
		// The first adapter call that needs Jazz. Without a token the adapter answers 403.
		String dialog = PROJECT + "/cm/defect/selector/dialog?services=" + enc(CM_SERVICES);
		HttpResponse<String> refused = browser.get(dialog, RDF);
		assertEquals(403, refused.statusCode());
		// The 403 carries the Jazz authorize URL in this header. get() throws if the header is
		// absent.
		String authorize = refused.headers().firstValue("X-OAuth-Authorization").get();
		// The authorize URL already has a query, so credentials are appended with '&'. name is not
		// encoded, so it must be URL-safe.
		HttpResponse<String> granted = new Jazz().get(authorize + "&j_username=" + name + "&j_password=" + name, "text/html");
		// The Jazz client does not follow redirects, so the 302 and its Location can be checked
		// here.
		assertEquals(302, granted.statusCode());
		String callback = granted.headers().firstValue("Location").get();
		assertTrue(callback.startsWith(ADAPTER + "/oauth/blank.html?"));
		// The callback is fetched in the adapter browser's session. After that, the same dialog
		// must answer 200.
		assertEquals(200, browser.get(callback, "text/html").statusCode());
		assertEquals(200, browser.get(dialog, RDF).statusCode());
		return browser;
	}

	public static Model rdf(String body, String base) {
		Model model = ModelFactory.createDefaultModel();
		model.read(new StringReader(body), base, "RDF/XML");
		return model;
	}

	/** The RDF of an answer of the adapter, which must be 200. */
	public static Model rdf(HttpResponse<String> response) {
		// The body is the assertion message, so a failure shows the adapter's answer.
		assertEquals(response.body(), 200, response.statusCode());
		return rdf(response.body(), ADAPTER);
	}

	/** Whether subject links to object by property ns+name in model. */
	public static boolean has(Model model, String subject, String ns, String name, String object) {
		// object is always taken as a resource URI, so a literal value never matches.
		return model.contains(model.getResource(subject), model.createProperty(ns, name), model.getResource(object));
	}

	/** A Jazz user in a browser: keeps the Jazz session cookie, does not follow redirects. */
	public static class Jazz {

		/**
		 * Each Jazz instance has its own cookie jar, so new Jazz() starts without a session.
		 */
		private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL))
				.followRedirects(HttpClient.Redirect.NEVER).build();

		public HttpResponse<String> get(String url, String accept) throws Exception {
			return client.send(HttpRequest.newBuilder(URI.create(url)).header("Accept", accept).build(), HttpResponse.BodyHandlers.ofString());
		}

		public HttpResponse<String> post(String url, String form) throws Exception {
			return client.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
		}

		/** Signs in as alice. */
		public Jazz login() throws Exception {
			assertEquals(200, post(JAZZ + "/jts/j_security_check", "j_username=alice&j_password=alice").statusCode());
			return this;
		}

		/** The resources that a Jazz dialog answered with (its oslc-response), as the changeRequests/requirements JSON. */
		public static String results(HttpResponse<String> dialog) {
			// Matches single-quoted keys with double-quoted values, e.g.
			// 'oslc:label':"A",'rdf:resource':"U" becomes {"oslc:label":"A","rdf:resource":"U"}. A
			// value with an escaped quote is not matched.
			Matcher m = Pattern.compile("'oslc:label':(\"[^\"]*\"),'rdf:resource':(\"[^\"]*\")").matcher(dialog.body());
			List<String> out = new ArrayList<String>();
			while (m.find()) {
				out.add("{\"oslc:label\":" + m.group(1) + ",\"rdf:resource\":" + m.group(2) + "}");
			}
			// Exactly one resource must be found; the dialog body is the message on failure.
			assertEquals(dialog.body(), 1, out.size());
			return "[" + String.join(",", out) + "]";
		}

		/** A resource of the Jazz stand-in as its RDF, read as alice. */
		public static Model read(String uri) throws Exception {
			HttpResponse<String> r = asAlice(HttpRequest.newBuilder(URI.create(uri)).header("Accept", RDF));
			assertEquals(200, r.statusCode());
			return rdf(r.body(), uri);
		}

		/** Writes a resource of the Jazz stand-in back as alice, as her edit in Jazz. */
		public static void write(String uri, Model model) throws Exception {
			StringWriter out = new StringWriter();
			model.write(out);
			assertEquals(200, asAlice(HttpRequest.newBuilder(URI.create(uri)).header("Content-Type", RDF)
					.PUT(HttpRequest.BodyPublishers.ofString(out.toString()))).statusCode());
		}

		private static HttpResponse<String> asAlice(HttpRequest.Builder request) throws Exception {
			// Sends Basic credentials on a new client, so it does not depend on login() or on any
			// session.
			String basic = Base64.getEncoder().encodeToString("alice:alice".getBytes(StandardCharsets.UTF_8));
			return HttpClient.newHttpClient().send(request.header("Authorization", "Basic " + basic).build(), HttpResponse.BodyHandlers.ofString());
		}
	}
}
