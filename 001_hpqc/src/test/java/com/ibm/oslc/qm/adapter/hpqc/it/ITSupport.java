package com.ibm.oslc.qm.adapter.hpqc.it;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;

/**
 * Starts the HP ALM and Jazz stand-ins once for all integration tests, sets the adapter (started by the build's
 * jetty:start) up against them, and plays a browser or client on the adapter's URLs.
 */
public class ITSupport {

	/**
	 * Each port can be set with a system property (it.adapter.port, it.alm.port, it.jazz.port).
	 * Without one, the adapter is reached on port 18080 under /hpqc.
	 */
	public static final String ADAPTER = "http://127.0.0.1:" + System.getProperty("it.adapter.port", "18080") + "/hpqc";
	public static final String ALM_PORT = System.getProperty("it.alm.port", "18081");
	public static final String JAZZ_PORT = System.getProperty("it.jazz.port", "18082");
	public static final String ALM = "http://127.0.0.1:" + ALM_PORT + "/qcbin";
	public static final String JAZZ = "http://127.0.0.1:" + JAZZ_PORT;
	public static final String PROJECT = ADAPTER + "/rest/domains/DEFAULT/projects/demo";

	/**
	 * Read and written only inside the synchronized setUp(). It is set last, so if a start or the
	 * setup post throws, it stays false and the next setUp() runs everything again.
	 */
	private static boolean started;

	/** Starts the stand-ins and configures the adapter, once. */
	public static synchronized void setUp() throws Exception {
		if (started) {
			return;
		}
		startStandIn("stubs/alm/AlmServer.java", ALM_PORT);
		startStandIn("stubs/jazz/JazzServer.java", JAZZ_PORT);
		// Both values are URLs and are form-encoded. The admins field names admin, and the
		// admin-only checks in the tests depend on that.
		String form = "publicURI=" + enc(ADAPTER) + "&hpURL=" + enc(ALM) + "&admins=admin";
		// Posted from a new Browser that holds no session yet.
		new Browser().post("/rest/setup/save", form);
		started = true;
	}

	/** A browser logged in as the user (password = name), after setUp(). */
	public static Browser loggedIn(String user) throws Exception {
		setUp();
		Browser browser = new Browser();
		// A login that does not answer 204 fails here, not in the calling test.
		assertEquals(204, browser.login(user, user));
		return browser;
	}

	private static void startStandIn(String source, String port) throws Exception {
		// Uses the java launcher of the JDK that runs the tests. The source file is passed
		// directly, so it runs in single-file source mode.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Error output is merged into standard output so that one reader sees both the "listening"
		// line and any startup error.
		Process p = new ProcessBuilder(java, source, port).redirectErrorStream(true).start();
		// Kills the child process when the test JVM exits, so its port is freed.
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
		String line;
		// Blocks until a line contains "listening" and echoes earlier lines. There is no timeout,
		// so a process that neither prints this nor exits blocks setUp().
		while ((line = out.readLine()) != null && !line.contains("listening")) {
			System.out.println(line);
		}
		// null means the process closed its output before announcing itself, which means it ended.
		if (line == null) {
			throw new IllegalStateException(source + " did not start");
		}
		// Keeps reading the rest of the output so the child never blocks on a full pipe.
		Thread drain = new Thread(() -> {
			try {
				while (out.readLine() != null) {
					// keep the pipe open
				}
			} catch (IOException e) {
				// the stand-in ended
			}
		});
		// A daemon thread, so it does not keep the test JVM alive.
		drain.setDaemon(true);
		drain.start();
	}

	/** A request to HP ALM itself on a path of its demo project, as the given user (password = name); headers in pairs. */
	public static HttpResponse<String> alm(String user, String method, String path, String body, String... headers) throws Exception {
		// headers() takes name/value pairs; an odd count throws IllegalArgumentException. Each
		// call uses a new client with no cookies and Basic credentials.
		HttpRequest request = HttpRequest.newBuilder(URI.create(ALM + "/rest/domains/DEFAULT/projects/demo/" + path)).headers(headers)
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)))
				.method(method, HttpRequest.BodyPublishers.ofString(body)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	public static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** A browser-like client of the adapter: keeps its cookies and sends the CSRF value on changes. */
	public static class Browser {

		private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
		/**
		 * Redirects are not followed, so tests can assert 302 or 303 and read Location themselves.
		 */
		private final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies)
				.followRedirects(HttpClient.Redirect.NEVER).connectTimeout(Duration.ofSeconds(10)).build();

		/** Logs in through the login form; answers the status of the login POST. */
		public int login(String user, String password) throws Exception {
			get("/rest/users/currentUser", "text/html");
			// The GET before this opens a session, so the login POST already carries the session
			// cookie and the CSRF header.
			return post("/rest/users/login", "j_username=" + enc(user) + "&j_password=" + enc(password)).statusCode();
		}

		public HttpResponse<String> get(String path, String accept) throws Exception {
			return send(HttpRequest.newBuilder(uri(path)).header("Accept", accept).GET());
		}

		/** The JSON at a URL or adapter path, asked as the adapter's pages ask it (a form-encoded GET). */
		public HttpResponse<String> formGet(String path) throws Exception {
			return send(HttpRequest.newBuilder(uri(path)).header("Accept", "application/json")
					.header("Content-Type", "application/x-www-form-urlencoded").GET());
		}

		/** The RDF/XML at url, read with url as base. */
		public Model rdf(String url) throws Exception {
			return rdf(url, url);
		}

		/** The RDF/XML at a URL or adapter path, its relative URIs resolved against the given base. */
		public Model rdf(String url, String base) throws Exception {
			return ModelFactory.createDefaultModel().read(new StringReader(get(url, "application/rdf+xml").body()), base, "RDF/XML");
		}

		public HttpResponse<String> post(String path, String form) throws Exception {
			return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(form)));
		}

		public HttpResponse<String> send(String method, String path, String contentType, String body) throws Exception {
			return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", contentType)
					.method(method, HttpRequest.BodyPublishers.ofString(body)));
		}

		public HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
			// Read again for every request, so the header follows the current session. With no
			// session cookie yet, no header is sent.
			String csrf = csrf();
			if (csrf != null) {
				request.header("X-HPQM-CSRF-Prevent", csrf);
			}
			return client.send(request.timeout(Duration.ofSeconds(60)).build(), HttpResponse.BodyHandlers.ofString());
		}

		/** The HTTP session id, which the adapter takes as the CSRF value (the cookie less Jetty's node suffix). */
		public String csrf() {
			for (HttpCookie c : cookies.getCookieStore().getCookies()) {
				if (c.getName().equals("JSESSIONID")) {
					String id = c.getValue();
					// For example, a cookie "abc123.node0" is sent as "abc123".
					return id.contains(".") ? id.substring(0, id.indexOf('.')) : id;
				}
			}
			return null;
		}

		private static URI uri(String path) {
			// Anything starting with "http" is used as a full URL; any other path is appended to
			// ADAPTER.
			return URI.create(path.startsWith("http") ? path : ADAPTER + path);
		}
	}
}
