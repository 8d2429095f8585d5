/*
 * Stand-in for the IBM Jazz servers that the HP QC OSLC adapter joins, for tests on this machine only:
 * the Jazz Team Server (/jts: rootservices, OAuth 1.0a provider with consumer registration and approval, friends and
 * the internal friend/consumer admin services, form login, home menu, discovery, dashboards, suspect links), an OSLC CM
 * v2 provider as in EWM/RTC (/ccm), an OSLC RM v2 provider as in DOORS Next (/rm) and the Jazz Authorization Server's
 * SSO endpoints and SSO proxy (/jazzop). JDK only, in memory, listening on 127.0.0.1 only.
 * Run: java stubs/jazz/JazzServer.java [port] [seed-file]   (defaults: 8082, stubs/jazz/seed.txt)
 * -Djazz.log=true logs every request to stderr.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class JazzServer {
	static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#", RDFS = "http://www.w3.org/2000/01/rdf-schema#",
			DCT = "http://purl.org/dc/terms/", OSLC = "http://open-services.net/ns/core#", CM = "http://open-services.net/ns/cm#",
			RM = "http://open-services.net/ns/rm#", JFS = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/",
			JD = "http://jazz.net/xmlns/prod/jazz/discovery/1.0/", SUS = "http://www.ibm.com/xmlns/suspect#",
			FOAF = "http://xmlns.com/foaf/0.1/", JRM = "http://jazz.net/ns/rm#", XSD = "http://www.w3.org/2001/XMLSchema#",
			DASH = "http://jazz.net/xmlns/prod/jazz/dashboard/1.0/", JPRES = "http://jazz.net/xmlns/prod/jazz/presentation/1.0/", JP = "http://jazz.net/xmlns/prod/jazz/process/1.0/",
			TYPE = RDF + "type", TITLE = DCT + "title", ID = DCT + "identifier", SP = OSLC + "serviceProvider";
	static final Map<String, String> NS = new LinkedHashMap<>();
	static {
		String[] p = { "rdf", RDF, "rdfs", RDFS, "dcterms", DCT, "oslc", OSLC, "oslc_cm", CM, "oslc_cmx", "http://open-services.net/ns/cm-x#",
				"oslc_rm", RM, "oslc_qm", "http://open-services.net/ns/qm#", "jfs", JFS, "jd", JD, "jp", JP, "suspect", SUS, "foaf", FOAF,
				"jazz_rm", JRM, "dashboard", DASH, "jpres", JPRES, "xsd", XSD, "oslc_cm1", "http://open-services.net/xmlns/cm/1.0/",
				"oslc_rm1", "http://open-services.net/xmlns/rm/1.0/", "rtc_cm", "http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/" };
		for (int i = 0; i < p.length; i += 2) NS.put(p[i], p[i + 1]);
	}
	/** kind: app, path of its resources, rdf types, dcterms:type, dialog label */
	static final Map<String, String[]> KINDS = Map.of(
			"defect", new String[] { "ccm", "/ccm/resource/itemName/com.ibm.team.workitem.WorkItem/", CM + "ChangeRequest " + CM + "Defect", "Defect", "Defect" },
			"planItem", new String[] { "ccm", "/ccm/resource/itemName/com.ibm.team.workitem.WorkItem/", CM + "ChangeRequest " + CM + "PlanItem", "Plan Item", "Plan Item" },
			"requirement", new String[] { "rm", "/rm/resources/", RM + "Requirement", null, "Requirement" },
			"collection", new String[] { "rm", "/rm/resources/", RM + "RequirementCollection", null, "Requirement Collection" });
	static final boolean LOG = Boolean.getBoolean("jazz.log");
	static final SecureRandom RND = new SecureRandom();
	static String base;

	/** An RDF value: a resource (URI, or blank node "_:x") or a literal with an optional datatype or "@lang". */
	record V(boolean res, String v, String dt) {}
	static V u(String s) { return new V(true, s, null); }
	static V l(String s) { return new V(false, s, null); }
	static V l(String s, String dt) { return new V(false, s, dt); }

	/** A set of resources, each a map of property -> values. */
	static class Doc extends LinkedHashMap<String, Map<String, List<V>>> {
		int n;
		Doc add(String s, String p, V v) {
			computeIfAbsent(s, k -> new LinkedHashMap<>()).computeIfAbsent(p, k -> new ArrayList<>()).add(v);
			return this;
		}
		List<V> get(String s, String p) { return getOrDefault(s, Map.of()).getOrDefault(p, List.of()); }
		String str(String s, String p) { List<V> v = get(s, p); return v.isEmpty() ? null : v.get(0).v(); }
		void set(String s, String p, V v) { computeIfAbsent(s, k -> new LinkedHashMap<>()).put(p, new ArrayList<>(List.of(v))); }
		String bnode() { return "_:g" + (++n); }
		String node(String s, String p, String type) { String b = bnode(); add(s, p, u(b)).add(b, TYPE, u(type)); return b; }
	}

	static class User { String id, pw, name, roles, hpUser, hpPw; }
	static class Consumer { String key, secret, name; boolean trusted, approved; }
	static class Tok { String ck, secret, user, callback, verifier, client, redirect; long exp; }
	static class Project { String app, id, title; }
	static class Http extends RuntimeException {
		int code; String ctype, body; String[] hdrs;
		Http(int code, String ctype, String body, String... hdrs) { super(body); this.code = code; this.ctype = ctype; this.body = body; this.hdrs = hdrs; }
	}

	static final Map<String, User> users = new LinkedHashMap<>();
	static final Map<String, Consumer> consumers = new LinkedHashMap<>();
	static final Map<String, Tok> reqTokens = new HashMap<>(), accTokens = new HashMap<>(), ssoCodes = new HashMap<>(), ssoTokens = new HashMap<>();
	static final Map<String, String> ssoClients = new HashMap<>(), ssoSignouts = new HashMap<>(), sessions = new HashMap<>();
	static final Set<String> nonces = new HashSet<>();
	static final Map<String, Project> projects = new LinkedHashMap<>();
	static final Map<String, Doc> docs = new LinkedHashMap<>(), prefills = new HashMap<>();
	static final Doc friends = new Doc(), suspects = new Doc();
	static final Map<String, Integer> nextId = new HashMap<>();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8082;
		base = "http://127.0.0.1:" + port;
		Path seed = Path.of(args.length > 1 ? args[1] : "stubs/jazz/seed.txt");
		if (!Files.exists(seed) && args.length < 2) seed = Path.of("seed.txt");
		loadSeed(Files.readAllLines(seed, StandardCharsets.UTF_8));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.createContext("/", JazzServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Jazz stand-in listening on " + base);
	}

	// ---------------------------------------------------------------- seed

	static void loadSeed(List<String> lines) {
		for (String line : lines) {
			if (line.isBlank() || line.trim().startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
			switch (f[0]) {
			case "user" -> {
				User us = new User();
				us.id = f[1]; us.pw = f[2]; us.name = f[3]; us.roles = f[4]; us.hpUser = f[5]; us.hpPw = f[6];
				users.put(us.id, us);
			}
			case "consumer" -> {
				Consumer c = new Consumer();
				c.key = f[1]; c.secret = f[2]; c.name = f[3]; c.trusted = "trusted".equals(f[4]); c.approved = true;
				consumers.put(c.key, c);
			}
			case "ssoclient" -> { ssoClients.put(f[1], f[2]); if (f.length > 3) ssoSignouts.put(f[1], f[3]); }
			case "project" -> {
				Project p = new Project();
				p.app = f[1]; p.id = f[2]; p.title = f[3];
				projects.put(p.id, p);
			}
			case "friend" -> addFriend(f[1], f[2], f[3], f[4]);
			case "label" -> docs.put(abs(f[1]), new Doc().add(abs(f[1]), RDFS + "label", l(f[2])));
			case "suspectProfile" -> {
				String s = base + "/jts/suspect/profiles/" + f[1];
				suspects.add(s, TYPE, u(SUS + "SuspectProfile")).add(s, SP, u(spUrl(projects.get(f[2])))).add(s, TITLE, l(f[3]));
				for (String lt : f[4].split("\\s+")) suspects.add(suspects.node(s, SUS + "linkTypeProfile", SUS + "LinkTypeProfile"), SUS + "linkType", u(expand(lt)));
			}
			case "suspect" -> addSuspect(base + "/jts/suspect/profiles/" + f[1], abs(f[2]), abs(f[3]));
			default -> {
				String[] k = KINDS.get(f[0]);
				if (k == null) throw new IllegalArgumentException("seed: " + line);
				Doc d = new Doc();
				for (int i = 3; i < f.length; i++) {
					int eq = f[i].indexOf('=');
					String v = f[i].substring(eq + 1);
					d.add("_:new", expand(f[i].substring(0, eq)), v.startsWith("<") && v.endsWith(">") ? u(abs(expand(v.substring(1, v.length() - 1)))) : l(v));
				}
				nextId.merge(k[0], Integer.parseInt(f[2]), Math::max);
				create(f[0], projects.get(f[1]), d, "_:new", null, f[2]);
			}
			}
		}
	}

	static String expand(String name) {
		int c = name.indexOf(':');
		return c > 0 && NS.containsKey(name.substring(0, c)) ? NS.get(name.substring(0, c)) + name.substring(c + 1) : name;
	}

	static String abs(String s) { return s.startsWith("/") ? base + s : s; }

	// ---------------------------------------------------------------- HTTP plumbing

	static class Req {
		HttpExchange x;
		String method, path, body, user, url;
		Map<String, List<String>> q = new LinkedHashMap<>(), form = new LinkedHashMap<>();
		String[] g;
		List<String[]> pairs = new ArrayList<>();

		Req(HttpExchange x) throws Exception {
			this.x = x;
			method = x.getRequestMethod();
			path = x.getRequestURI().getRawPath();
			url = base + x.getRequestURI().getRawPath() + (x.getRequestURI().getRawQuery() == null ? "" : "?" + x.getRequestURI().getRawQuery());
			body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			parse(x.getRequestURI().getRawQuery(), q);
			String ct = h("Content-Type");
			if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) parse(body, form);
			String cookie = h("Cookie");
			if (cookie != null) {
				Matcher m = Pattern.compile("JSESSIONID=([^;\\s]+)").matcher(cookie);
				while (m.find() && user == null) user = sessions.get(m.group(1));
			}
		}
		void parse(String s, Map<String, List<String>> into) {
			if (s == null || s.isEmpty()) return;
			for (String kv : s.split("&")) {
				int eq = kv.indexOf('=');
				String k = dec(eq < 0 ? kv : kv.substring(0, eq)), v = eq < 0 ? "" : dec(kv.substring(eq + 1));
				into.computeIfAbsent(k, z -> new ArrayList<>()).add(v);
				pairs.add(new String[] { k, v });
			}
		}
		String p(String n) {
			List<String> v = q.containsKey(n) ? q.get(n) : form.get(n);
			return v == null ? null : v.get(0);
		}
		List<String> all(String n) { return q.getOrDefault(n, form.getOrDefault(n, List.of())); }
		String h(String n) { return x.getRequestHeaders().getFirst(n); }
		boolean accepts(String t) { String a = h("Accept"); return a != null && a.contains(t); }
		boolean at(String methods, String re) {
			if (!(" " + methods + " ").contains(" " + method + " ")) return false;
			Matcher m = Pattern.compile(re).matcher(path);
			if (!m.matches()) return false;
			g = new String[m.groupCount() + 1];
			for (int i = 0; i <= m.groupCount(); i++) g[i] = m.group(i) == null ? null : dec(m.group(i));
			return true;
		}
	}

	static void handle(HttpExchange x) {
		try {
			Req r = new Req(x);
			if (LOG) System.err.println(r.method + " " + r.url);
			try {
				if (r.path.equals("/jazzop/proxy")) proxy(r);
				else synchronized (JazzServer.class) {
					route(r);
				}
			} catch (Http h) {
				send(r, h.code, h.ctype, h.body, h.hdrs);
			} catch (Exception e) {
				e.printStackTrace();
				send(r, 500, "text/plain", String.valueOf(e), new String[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			x.close();
		}
	}

	static void send(Req r, int code, String ctype, String body, String... hdrs) {
		try {
			byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			if (ctype != null) r.x.getResponseHeaders().set("Content-Type", ctype + (ctype.contains("charset") ? "" : ";charset=UTF-8"));
			for (int i = 0; i + 1 < hdrs.length; i += 2) r.x.getResponseHeaders().add(hdrs[i], hdrs[i + 1]);
			r.x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
			r.x.getResponseBody().write(b);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Http fail(int code, String text) { return new Http(code, "text/plain", text); }
	static Http redirect(String to, String... hdrs) {
		String[] h = Arrays.copyOf(hdrs, hdrs.length + 2);
		h[hdrs.length] = "Location"; h[hdrs.length + 1] = to;
		return new Http(302, null, null, h);
	}
	static void rdf(Req r, int code, Doc d, String... hdrs) { send(r, code, "application/rdf+xml", writeRdf(d), hdrs); }
	static void html(Req r, String title, String body, String... hdrs) {
		send(r, 200, "text/html", "<!DOCTYPE html><html><head><title>" + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>", hdrs);
	}
	static void json(Req r, int code, String body) { send(r, code, "application/json", body); }

	static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~"); }
	static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
	static String esc(String s) { return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
	static String js(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("<", "\\u003c") + "\""; }
	static String rand() { byte[] b = new byte[16]; RND.nextBytes(b); return HexFormat.of().formatHex(b); }
	static String query(String url, String k, String v) { return url + (url.contains("?") ? "&" : "?") + k + "=" + enc(v); }

	// ---------------------------------------------------------------- routes

	static void route(Req r) throws Exception {
		String P = "([^/]+)";
		if (r.at("GET", "/(jts|ccm|rm)/rootservices")) rootservices(r);
		else if (r.at("POST", "/jts/oauth-request-consumer")) registerConsumer(r);
		else if (r.at("GET POST", "/jts/oauth-approve")) approveConsumer(r);
		else if (r.at("GET POST", "/jts/oauth-request-token")) requestToken(r);
		else if (r.at("GET POST", "/jts/oauth-authorize")) authorize(r);
		else if (r.at("GET POST", "/jts/oauth-access-token")) accessToken(r);
		else if (r.at("GET", "/jts/login")) loginPage(r, r.p("return"), null);
		else if (r.at("GET POST", "/jts/j_security_check")) securityCheck(r);
		else if (r.at("GET", "/jts/logout")) { sessions.values().removeIf(v -> v.equals(r.user)); throw redirect(base + "/jts/login"); }
		else if (r.at("GET", "/jts/whoami")) throw redirect(base + "/jts/users/" + authenticate(r));
		else if (r.at("GET", "/jts/users/" + P)) rdf(r, 200, person(new Doc(), base + r.path));
		else if (r.at("GET", "/jts/admin")) adminPage(r);
		else if (r.at("GET", "/jts/friends")) { admin(r); rdf(r, 200, friends); }
		else if (r.at("GET POST", "/jts/service/com.ibm.team.repository.service.internal.oauth.IOAuthRestService/(registerNewConsumer|setConsumerTrusted)")) internalConsumer(r);
		else if (r.at("GET POST", "/jts/service/com.ibm.team.repository.service.internal.discovery.IFriendsAdminRestService/newFriend")) {
			admin(r);
			addFriend(r.p("title"), r.p("rootServices"), r.p("oauthConsumerKey"), r.p("oauthConsumerSecret"));
			json(r, 200, "{}");
		}
		else if (r.at("GET", "/jts/scr")) scr(r);
		else if (r.at("GET", "/jts/menu-items")) menuItems(r);
		else if (r.at("GET", "/jts/discovery")) discovery(r);
		else if (r.at("GET", "/jts/dashboards")) dashboards(r);
		else if (r.at("GET", "/jts/web/project-areas/" + P)) dashboard(r, projects.get(r.g[1]));
		else if (r.at("GET", "/jts/suspect/profiles")) suspectProfiles(r, r.p("serviceProvider"), null);
		else if (r.at("GET", "/jts/suspect/profiles/" + P)) suspectProfiles(r, null, base + r.path);
		else if (r.at("GET POST", "/jts/suspect/entries")) suspectEntries(r);
		else if (r.at("GET DELETE", "/jts/suspect/entries/" + P)) suspectEntry(r);
		else if (r.at("GET", "/(ccm)/oslc/workitems/catalog") || r.at("GET", "/(rm)/oslc_rm/catalog")) catalog(r, r.g[1]);
		else if (r.at("GET", "/ccm/oslc/contexts/" + P + "/workitems/services(?:\\.xml)?") || r.at("GET", "/rm/oslc_rm/" + P + "/services(?:\\.xml)?")) {
			authenticate(r);
			rdf(r, 200, serviceProvider(project(r.g[1])));
		}
		else if (r.at("GET POST", "/ccm/oslc/contexts/" + P + "/(workitems)") || r.at("GET POST", "/rm/oslc_rm/" + P + "/(requirements|collections)")) queryOrCreate(r, project(r.g[1]), r.g[2]);
		else if (r.at("GET", "/rm/shapes/" + P + "/requirement")) { authenticate(r); rdf(r, 200, shape(project(r.g[1]))); }
		else if (r.at("GET", "/(ccm|rm)/process/project-areas/" + P)) projectArea(r, project(r.g[2]));
		else if (r.at("GET POST", "/(ccm|rm)/dialogs/" + P + "/(select|create)")) dialog(r, project(r.g[2]), r.g[3], r.p("type"));
		else if (r.at("GET", "/jazzop/oidc/endpoint/jazzop/\\.well-known/openid-configuration")) ssoDiscovery(r);
		else if (r.at("GET POST", "/jazzop/oidc/endpoint/jazzop/authorize")) ssoAuthorize(r);
		else if (r.at("POST", "/jazzop/oidc/endpoint/jazzop/token")) ssoToken(r);
		else if (r.at("GET POST", "/jazzop/oidc/endpoint/jazzop/introspect")) ssoIntrospect(r);
		else if (r.at("GET POST", "/jazzop/oidc/endpoint/jazzop/session")) ssoSession(r);
		else if (r.at("GET", "/jazzop/oidc/endpoint/jazzop/covermap")) json(r, 200, "{\"prefixes\":[\"" + base + "/jts/\",\"" + base + "/ccm/\",\"" + base + "/rm/\"]}");
		else if (r.at("GET POST", "/jazzop/oidc/endpoint/jazzop/logout")) ssoLogout(r);
		else if (r.at("GET PUT", "/(ccm|rm)/.*") && docs.containsKey(base + r.path)) resource(r, base + r.path);
		else throw fail(404, "Not found: " + r.path);
	}

	static Project project(String id) {
		Project p = projects.get(id);
		if (p == null) throw fail(404, "No project area " + id);
		return p;
	}

	// ---------------------------------------------------------------- authentication

	static User login(Req r) {
		return r.p("j_username") != null ? login(r.p("j_username"), r.p("j_password")) : login(r.p("username"), r.p("password"));
	}

	static User login(String id, String pw) {
		User us = id == null ? null : users.get(id);
		return us != null && us.pw.equals(pw) ? us : null;
	}

	static String newSession(String user) { String s = rand(); sessions.put(s, user); return s; }
	static String cookie(String sid) { return "JSESSIONID=" + sid + "; Path=/; HttpOnly"; }

	/** The user of a protected request: OAuth 1.0a, X-Jazz-Session / Bearer SSO token, Basic, or the login session. */
	static String authenticate(Req r) throws Exception {
		String a = r.h("Authorization");
		if (a != null && a.startsWith("OAuth ")) return oauth(r, accTokens).user;
		if (a != null && (a.startsWith("X-Jazz-Session ") || a.startsWith("Bearer "))) {
			Tok t = ssoTokens.get(a.substring(a.indexOf(' ') + 1).trim());
			if (t == null || t.exp < System.currentTimeMillis()) throw new Http(401, "text/plain", "invalid_token", "WWW-Authenticate", "X-Jazz-Session realm=\"Jazz\"");
			return t.user;
		}
		if (a != null && a.startsWith("Basic ")) {
			String[] up = new String(Base64.getDecoder().decode(a.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
			User us = login(up[0], up.length > 1 ? up[1] : "");
			if (us != null) return us.id;
		} else if (r.user != null) return r.user;
		throw new Http(401, "text/plain", "Unauthorized", "WWW-Authenticate", "OAuth realm=\"Jazz\"", "WWW-Authenticate", "Basic realm=\"Jazz\"",
				"X-com-ibm-team-repository-web-auth-msg", "authrequired");
	}

	static void admin(Req r) throws Exception {
		if (!users.get(authenticate(r)).roles.contains("admin")) throw fail(403, "JazzAdmins role required");
	}

	/** Checks an OAuth-signed request (header, query or form parameters, HMAC-SHA1 or PLAINTEXT). */
	static Tok oauth(Req r, Map<String, Tok> tokens) throws Exception {
		List<String[]> pairs = new ArrayList<>(r.pairs);
		String a = r.h("Authorization");
		if (a != null && a.startsWith("OAuth ")) {
			Matcher m = Pattern.compile("([\\w-]+)\\s*=\\s*\"([^\"]*)\"").matcher(a.substring(6));
			while (m.find()) if (!m.group(1).equals("realm")) pairs.add(new String[] { dec(m.group(1)), dec(m.group(2)) });
		}
		Map<String, String> op = new HashMap<>();
		for (String[] kv : pairs) if (kv[0].startsWith("oauth_")) op.put(kv[0], kv[1]);
		Consumer c = consumers.get(op.get("oauth_consumer_key"));
		if (c == null) throw problem("consumer_key_unknown");
		if (!c.approved) throw problem("consumer_key_refused");
		Tok t = new Tok();
		t.ck = c.key;
		t.secret = "";
		if (tokens != null) {
			t = tokens.get(op.get("oauth_token"));
			if (t == null || !t.ck.equals(c.key)) throw problem(tokens == accTokens ? "token_rejected" : "token_used");
		}
		long ts = Long.parseLong(op.getOrDefault("oauth_timestamp", "0"));
		if (Math.abs(System.currentTimeMillis() / 1000 - ts) > 600) throw problem("timestamp_refused");
		if (!nonces.add(c.key + ts + op.get("oauth_nonce"))) throw problem("nonce_used");
		pairs.removeIf(kv -> kv[0].equals("oauth_signature"));
		String key = enc(c.secret) + "&" + enc(t.secret), sig = op.getOrDefault("oauth_signature", "");
		if (!signature(op.get("oauth_signature_method"), r.method, r, pairs, key).equals(sig)) throw problem("signature_invalid");
		return t;
	}

	static String signature(String method, String httpMethod, Req r, List<String[]> pairs, String key) throws Exception {
		if ("PLAINTEXT".equals(method)) return key;
		if (!"HMAC-SHA1".equals(method)) throw problem("signature_method_rejected");
		String host = r.h("Host").toLowerCase(Locale.ROOT);
		if (host.endsWith(":80")) host = host.substring(0, host.length() - 3);
		List<String> ps = new ArrayList<>();
		for (String[] kv : pairs) ps.add(enc(kv[0]) + "=" + enc(kv[1]));
		Collections.sort(ps);
		String baseString = httpMethod + "&" + enc("http://" + host + r.path) + "&" + enc(String.join("&", ps));
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		return Base64.getEncoder().encodeToString(mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8)));
	}

	static Http problem(String p) {
		return new Http(401, "application/x-www-form-urlencoded", "oauth_problem=" + p, "WWW-Authenticate", "OAuth realm=\"Jazz\", oauth_problem=\"" + p + "\"");
	}

	// ---------------------------------------------------------------- JTS: rootservices, OAuth, login, friends

	static void rootservices(Req r) {
		Doc d = new Doc();
		String s = "", j = base + "/jts/", sp = base + "/jts/suspect";
		d.add(s, TITLE, l("Jazz stand-in (" + r.g[1] + ")")).add(s, JD + "friends", u(j + "friends")).add(s, JD + "discovery", u(j + "discovery"))
				.add(s, JD + "adminWebUI", u(j + "admin")).add(s, JFS + "oauthDomain", l(base + "/")).add(s, JFS + "oauthRealmName", l("Jazz"))
				.add(s, JFS + "oauthRequestTokenUrl", u(j + "oauth-request-token")).add(s, JFS + "oauthUserAuthorizationUrl", u(j + "oauth-authorize"))
				.add(s, JFS + "oauthAccessTokenUrl", u(j + "oauth-access-token")).add(s, JFS + "oauthRequestConsumerKeyUrl", u(j + "oauth-request-consumer"))
				.add(s, JFS + "oauthApprovalModuleUrl", u(j + "oauth-approve")).add(s, JFS + "currentUser", u(j + "whoami"))
				.add(s, NS.get("oslc_cm1") + "cmServiceProviders", u(base + "/ccm/oslc/workitems/catalog"))
				.add(s, NS.get("oslc_rm1") + "rmServiceProviders", u(base + "/rm/oslc_rm/catalog"))
				.add(s, SUS + "suspectServiceProvider", u(sp)).add(sp, TYPE, u(SUS + "SuspectServiceProvider"))
				.add(sp, SUS + "suspectProfilesService", u(j + "suspect/profiles")).add(sp, SUS + "suspectEntriesService", u(j + "suspect/entries"));
		rdf(r, 200, d);
	}

	static void registerConsumer(Req r) {
		Map<String, String> in = new HashMap<>();
		Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(true|false|-?\\d+))").matcher(r.body);
		while (m.find()) in.put(m.group(1), m.group(2) != null ? m.group(2).replace("\\\"", "\"").replace("\\\\", "\\") : m.group(3));
		if (in.get("name") == null || in.get("secret") == null) throw fail(400, "name and secret are required");
		Consumer c = new Consumer();
		c.key = rand(); c.secret = in.get("secret"); c.name = in.get("name"); c.trusted = "true".equals(in.get("trusted"));
		consumers.put(c.key, c);
		json(r, 200, "{\"key\":" + js(c.key) + "}");
	}

	/** Approval page for a provisional consumer key; credentials in the request (form, query or Basic) of an admin approve it. */
	static void approveConsumer(Req r) throws Exception {
		Consumer c = consumers.get(r.p("key"));
		if (c == null) throw fail(404, "Unknown consumer key");
		User us = login(r);
		String who = us != null ? us.id : r.h("Authorization") != null || r.method.equals("POST") && r.user != null ? authenticate(r) : null;
		if (who != null) {
			if (!users.get(who).roles.contains("admin")) throw fail(403, "JazzAdmins role required");
			c.approved = true;
			if (r.p("trusted") != null) c.trusted = "true".equals(r.p("trusted")) || "on".equals(r.p("trusted"));
		}
		html(r, "OAuth consumer " + c.name, "<p>Key: " + esc(c.key) + "<br>Status: " + (c.approved ? "approved" : "provisional") + (c.trusted ? ", trusted" : "")
				+ "</p><form method='post'><input type='hidden' name='key' value='" + esc(c.key) + "'>"
				+ (r.user == null ? "User <input name='j_username'> Password <input type='password' name='j_password'> " : "")
				+ "<label><input type='checkbox' name='trusted' value='true'" + (c.trusted ? " checked" : "") + "> trusted</label> <button>Approve</button></form>");
	}

	static void requestToken(Req r) throws Exception {
		Tok c = oauth(r, null), t = new Tok();
		// The callback is read only from the query or form, so an oauth_callback sent in the
		// Authorization header is not recorded, and a request without one is still accepted; RFC
		// 5849 lets every protocol parameter arrive in that header and makes oauth_callback a
		// required parameter of the temporary-credential request.
		t.ck = c.ck; t.secret = rand(); t.callback = r.p("oauth_callback");
		String tok = rand();
		reqTokens.put(tok, t);
		send(r, 200, "application/x-www-form-urlencoded", "oauth_token=" + tok + "&oauth_token_secret=" + t.secret + "&oauth_callback_confirmed=true");
	}

	/** The user authorises a request token: credentials in the request, a POST from a signed-in user, or a signed-in user and a trusted consumer. */
	static void authorize(Req r) {
		String tok = r.p("oauth_token"), callback = r.p("oauth_callback");
		Tok t = tok == null ? null : reqTokens.get(tok);
		if (t == null) throw fail(400, "Unknown or expired request token");
		if (callback == null) callback = t.callback;
		User us = login(r);
		String[] hdrs = {};
		if (us != null) hdrs = new String[] { "Set-Cookie", cookie(newSession(us.id)) };
		String who = us != null ? us.id : r.user != null && (r.method.equals("POST") || consumers.get(t.ck).trusted) ? r.user : null;
		if (who == null) {
			String err = r.p("j_username") != null || r.p("username") != null ? "<p style='color:red'>Invalid user ID or password.</p>" : "";
			html(r, "Authorize " + consumers.get(t.ck).name, err + "<p>" + esc(consumers.get(t.ck).name) + " asks to access Jazz on your behalf.</p><form method='post'>"
					+ "<input type='hidden' name='oauth_token' value='" + esc(tok) + "'>" + (callback == null ? "" : "<input type='hidden' name='oauth_callback' value='" + esc(callback) + "'>")
					+ (r.user == null ? "User <input name='j_username'> Password <input type='password' name='j_password'> " : "Signed in as " + esc(r.user) + " ")
					+ "<button>Authorize</button></form>");
			return;
		}
		t.user = who;
		t.verifier = rand();
		if (callback != null && !callback.equals("oob")) throw redirect(query(query(callback, "oauth_token", tok), "oauth_verifier", t.verifier), hdrs);
		html(r, "Authorized", "<p>Access granted to " + esc(consumers.get(t.ck).name) + ". Verifier: <code id='verifier'>" + t.verifier + "</code></p>", hdrs);
	}

	static void accessToken(Req r) throws Exception {
		Tok t = oauth(r, reqTokens);
		String tok = null;
		for (var e : reqTokens.entrySet()) if (e.getValue() == t) tok = e.getKey();
		if (t.user == null) throw problem("permission_unknown");
		String v = r.p("oauth_verifier");
		if (v == null && r.h("Authorization") != null) {
			Matcher m = Pattern.compile("oauth_verifier=\"([^\"]*)\"").matcher(r.h("Authorization"));
			if (m.find()) v = dec(m.group(1));
		}
		// A token request without any oauth_verifier is still exchanged for an access token here,
		// whereas RFC 5849 makes oauth_verifier a required parameter of the token-credentials
		// request.
		if (v != null && !v.equals(t.verifier)) throw problem("permission_denied");
		reqTokens.remove(tok);
		Tok a = new Tok();
		a.ck = t.ck; a.secret = rand(); a.user = t.user;
		String at = rand();
		accTokens.put(at, a);
		send(r, 200, "application/x-www-form-urlencoded", "oauth_token=" + at + "&oauth_token_secret=" + a.secret);
	}

	static void loginPage(Req r, String ret, String err) {
		html(r, "Jazz login", (err == null ? "" : "<p style='color:red'>" + esc(err) + "</p>") + "<form method='post' action='" + base + "/jts/j_security_check'>"
				+ (ret == null ? "" : "<input type='hidden' name='return' value='" + esc(ret) + "'>")
				+ "User ID <input name='j_username'> Password <input type='password' name='j_password'> <button>Log In</button></form>");
	}

	static void securityCheck(Req r) {
		User us = login(r);
		if (us == null) {
			r.x.getResponseHeaders().add("X-com-ibm-team-repository-web-auth-msg", "authfailed");
			loginPage(r, r.p("return"), "Invalid user ID or password.");
			return;
		}
		String c = cookie(newSession(us.id));
		if (r.p("return") != null) throw redirect(r.p("return"), "Set-Cookie", c);
		html(r, "Logged in as " + us.name, "", "Set-Cookie", c);
	}

	static void addFriend(String title, String rootServices, String key, String secret) {
		String s = base + "/jts/friends/" + (friends.size() + 1);
		friends.add(s, TYPE, u(JD + "Friend")).add(s, TITLE, l(title)).add(s, JD + "rootServices", u(rootServices)).add(s, JFS + "oauthConsumerKey", l(key));
		Consumer c = new Consumer();
		c.key = key; c.secret = secret; c.name = title; c.approved = true;
		consumers.putIfAbsent(key, c);
	}

	static void internalConsumer(Req r) throws Exception {
		admin(r);
		if (r.g[1].equals("registerNewConsumer")) {
			Consumer c = new Consumer();
			c.key = rand(); c.secret = r.p("consumerSecret"); c.name = r.p("name"); c.approved = true;
			if (c.secret == null || c.name == null) throw fail(400, "consumerSecret and name are required");
			consumers.put(c.key, c);
			send(r, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
					+ "<soapenv:Body><response><returnValue><value>" + c.key + "</value></returnValue></response></soapenv:Body></soapenv:Envelope>");
			return;
		}
		Consumer c = consumers.get(r.p("consumerKey"));
		if (c == null) throw fail(404, "Unknown consumer key");
		c.trusted = "true".equals(r.p("trusted"));
		json(r, 200, "{}");
	}

	static void adminPage(Req r) {
		StringBuilder b = new StringBuilder("<h4>OAuth consumers</h4><ul>");
		for (Consumer c : consumers.values())
			b.append("<li><a href='").append(base).append("/jts/oauth-approve?key=").append(c.key).append("'>").append(esc(c.name)).append("</a> ")
					.append(c.approved ? "approved" : "provisional").append(c.trusted ? ", trusted" : "").append("</li>");
		b.append("</ul><h4>Friends</h4><ul>");
		for (String f : friends.keySet()) b.append("<li>").append(esc(friends.str(f, TITLE))).append(": ").append(esc(friends.str(f, JD + "rootServices"))).append("</li>");
		html(r, "Jazz stand-in administration", b + "</ul>");
	}

	static Doc person(Doc d, String uri) {
		User us = users.get(uri.substring(uri.lastIndexOf('/') + 1));
		if (us == null) throw fail(404, "No user " + uri);
		return d.add(uri, TYPE, u(FOAF + "Person")).add(uri, FOAF + "name", l(us.name)).add(uri, FOAF + "nick", l(us.id));
	}

	// ---------------------------------------------------------------- home menu, discovery, dashboards

	static void scr(Req r) {
		String s = base + "/jts/scr#homeMenu";
		rdf(r, 200, new Doc().add(s, TYPE, u(JPRES + "HomeMenu")).add(s, TITLE, l("Home menu")).add(s, JD + "service", u(base + "/jts/menu-items")));
	}

	static void menuItems(Req r) throws Exception {
		authenticate(r);
		Doc d = new Doc();
		for (Project p : projects.values()) {
			String s = base + "/jts/menu-items#" + p.id;
			d.add(s, TYPE, u(JPRES + "MenuItem")).add(s, TITLE, l(p.title)).add(s, JPRES + "resource", u(details(p))).add(s, JPRES + "link", u(dashboardUrl(p)));
		}
		rdf(r, 200, d);
	}

	static void discovery(Req r) {
		if (!(DASH + "DashboardQuery").equals(r.p("type"))) throw fail(404, "No service of type " + r.p("type"));
		String s = base + "/jts/discovery#dashboardQuery";
		rdf(r, 200, new Doc().add(s, TYPE, u(DASH + "DashboardQuery")).add(s, TITLE, l("Dashboard query")).add(s, JD + "service", u(base + "/jts/dashboards")));
	}

	/** Dashboard query: q=dc:relation=&lt;project area URL&gt; gives the dashboards related to it, as JSON. */
	static void dashboards(Req r) throws Exception {
		authenticate(r);
		String q = r.p("q");
		Matcher m = Pattern.compile("dc(?:terms)?:relation=<(.*)>").matcher(q == null ? "" : q);
		StringBuilder b = new StringBuilder();
		for (Project p : projects.values())
			if (!m.matches() || m.group(1).equals(details(p)) || m.group(1).equals(spUrl(p)))
				b.append(b.length() == 0 ? "" : ",").append("{\"title\":").append(js(p.title + " dashboard")).append(",\"url\":").append(js(dashboardUrl(p)))
						.append(",\"relation\":").append(js(details(p))).append("}");
		json(r, 200, "{\"dashboards\":[" + b + "]}");
	}

	static void dashboard(Req r, Project p) throws Exception {
		if (p == null) throw fail(404, "No project area");
		List<String> rs = find(p, null, null);
		if (r.accepts("application/json")) {
			authenticate(r);
			StringBuilder b = new StringBuilder();
			for (String s : rs) b.append(b.length() == 0 ? "" : ",").append("{\"id\":").append(js(docs.get(s).str(s, ID))).append(",\"title\":").append(js(docs.get(s).str(s, TITLE))).append(",\"url\":").append(js(s)).append("}");
			json(r, 200, "{\"title\":" + js(p.title + " dashboard") + ",\"url\":" + js(dashboardUrl(p)) + ",\"items\":[" + b + "]}");
			return;
		}
		StringBuilder b = new StringBuilder("<ul>");
		for (String s : rs) b.append("<li><a href='").append(esc(s)).append("'>").append(esc(label(s))).append("</a></li>");
		html(r, p.title + " dashboard", b + "</ul>");
	}

	// ---------------------------------------------------------------- suspect links

	static void suspectProfiles(Req r, String sp, String one) throws Exception {
		authenticate(r);
		Doc d = new Doc();
		for (String s : suspects.keySet())
			if (suspects.get(s, TYPE).contains(u(SUS + "SuspectProfile")) && (one == null ? sp == null || suspects.get(s, SP).contains(u(sp)) : s.equals(one)))
				copy(suspects, s, d);
		if (one != null && d.isEmpty()) throw fail(404, "No suspect profile " + one);
		rdf(r, 200, d);
	}

	static void suspectEntries(Req r) throws Exception {
		authenticate(r);
		if (r.method.equals("POST")) {
			String e = addSuspect(r.p("suspectProfile"), r.p("source"), r.p("target"));
			rdf(r, 201, copy(suspects, e, new Doc()), "Location", e);
			return;
		}
		String profile = r.p("suspectProfile");
		List<String> targets = r.all("target"), sources = r.all("source"), either = r.all("sourceOrTarget");
		Doc d = new Doc();
		String q = r.url;
		d.add(q, TYPE, u(SUS + "suspectEntriesQuery"));
		for (String s : suspects.keySet()) {
			if (!suspects.get(s, TYPE).contains(u(SUS + "SuspectEntry"))) continue;
			String src = suspects.str(s, SUS + "source"), tgt = suspects.str(s, SUS + "target");
			if ((profile == null || profile.equals(suspects.str(s, SUS + "suspectProfile"))) && (targets.isEmpty() || targets.contains(tgt))
					&& (sources.isEmpty() || sources.contains(src)) && (either.isEmpty() || either.contains(src) || either.contains(tgt))) {
				d.add(q, SUS + "suspectEntry", u(s));
				copy(suspects, s, d);
			}
		}
		rdf(r, 200, d);
	}

	static void suspectEntry(Req r) throws Exception {
		authenticate(r);
		String s = base + r.path;
		if (!suspects.containsKey(s)) throw fail(404, "No suspect entry " + s);
		if (r.method.equals("DELETE")) {
			suspects.remove(s);
			send(r, 204, null, null);
		} else rdf(r, 200, copy(suspects, s, new Doc()));
	}

	static String addSuspect(String profile, String source, String target) {
		if (profile == null || source == null || target == null || !suspects.containsKey(profile)) throw fail(400, "suspectProfile, source and target are required");
		for (String s : suspects.keySet())
			if (target.equals(suspects.str(s, SUS + "target")) && source.equals(suspects.str(s, SUS + "source")) && profile.equals(suspects.str(s, SUS + "suspectProfile"))) return s;
		String s = base + "/jts/suspect/entries/" + rand().substring(0, 8);
		suspects.add(s, TYPE, u(SUS + "SuspectEntry")).add(s, SUS + "source", u(source)).add(s, SUS + "target", u(target)).add(s, SUS + "suspectProfile", u(profile));
		return s;
	}

	/** A changed source makes its links of the profiles' link types suspect. */
	static void markSuspects(String uri, Doc before, Doc after) {
		Map<String, List<V>> a = before.getOrDefault(uri, Map.of()), b = after.getOrDefault(uri, Map.of());
		Set<String> props = new HashSet<>(a.keySet());
		props.addAll(b.keySet());
		props.remove(DCT + "modified");
		boolean changed = false;
		for (String p : props)
			if (!a.getOrDefault(p, List.of()).stream().filter(v -> !v.res()).toList().equals(b.getOrDefault(p, List.of()).stream().filter(v -> !v.res()).toList())) changed = true;
		if (!changed) return;
		for (String s : new ArrayList<>(suspects.keySet()))
			if (suspects.get(s, TYPE).contains(u(SUS + "SuspectProfile")) && suspects.get(s, SP).equals(after.get(uri, SP)))
				for (V ltp : suspects.get(s, SUS + "linkTypeProfile"))
					for (V lt : suspects.get(ltp.v(), SUS + "linkType"))
						for (V target : after.get(uri, lt.v())) addSuspect(s, uri, target.v());
	}

	// ---------------------------------------------------------------- OSLC providers

	static String details(Project p) { return base + "/" + p.app + "/process/project-areas/" + p.id; }
	static String dashboardUrl(Project p) { return base + "/jts/web/project-areas/" + p.id; }
	static String spUrl(Project p) { return p.app.equals("ccm") ? base + "/ccm/oslc/contexts/" + p.id + "/workitems/services.xml" : base + "/rm/oslc_rm/" + p.id + "/services.xml"; }
	static String factory(Project p, String what) { return p.app.equals("ccm") ? base + "/ccm/oslc/contexts/" + p.id + "/workitems" : base + "/rm/oslc_rm/" + p.id + "/" + what; }

	static void catalog(Req r, String app) throws Exception {
		authenticate(r);
		Doc d = new Doc();
		String s = base + r.path;
		d.add(s, TYPE, u(OSLC + "ServiceProviderCatalog")).add(s, TITLE, l(app.equals("ccm") ? "Change Management project areas" : "Requirements Management project areas"));
		for (Project p : projects.values()) {
			if (!p.app.equals(app)) continue;
			d.add(s, SP, u(spUrl(p))).add(spUrl(p), TYPE, u(OSLC + "ServiceProvider")).add(spUrl(p), TITLE, l(p.title)).add(spUrl(p), OSLC + "details", u(details(p)));
		}
		rdf(r, 200, d);
	}

	static void projectArea(Req r, Project p) {
		String s = details(p);
		rdf(r, 200, new Doc().add(s, TYPE, u(JP + "ProjectArea")).add(s, TITLE, l(p.title)).add(s, OSLC + "details", u(s)).add(s, JP + "services", u(spUrl(p))));
	}

	static Doc serviceProvider(Project p) {
		Doc d = new Doc();
		String sp = spUrl(p), dl = base + "/" + p.app + "/dialogs/" + p.id;
		d.add(sp, TYPE, u(OSLC + "ServiceProvider")).add(sp, TITLE, l(p.title)).add(sp, OSLC + "details", u(details(p)));
		String svc = d.node(sp, OSLC + "service", OSLC + "Service");
		if (p.app.equals("ccm")) {
			d.add(svc, OSLC + "domain", u(CM));
			for (String k : List.of("defect", "planItem")) {
				dialog(d, svc, "selectionDialog", "Select " + KINDS.get(k)[4], dl + "/select?type=" + k, CM + "ChangeRequest", CM + k);
				dialog(d, svc, "creationDialog", "New " + KINDS.get(k)[4], dl + "/create?type=" + k, CM + "ChangeRequest", CM + k);
			}
			capability(d, svc, "Work items", factory(p, null), CM + "ChangeRequest", null);
		} else {
			d.add(svc, OSLC + "domain", u(RM));
			dialog(d, svc, "selectionDialog", "Select requirements", dl + "/select?type=requirement", RM + "Requirement", OSLC + "default");
			dialog(d, svc, "selectionDialog", "Select requirement collections", dl + "/select?type=collection", RM + "RequirementCollection", null);
			dialog(d, svc, "creationDialog", "New requirement", dl + "/create?type=requirement", RM + "Requirement", OSLC + "default");
			capability(d, svc, "Requirements", factory(p, "requirements"), RM + "Requirement", base + "/rm/shapes/" + p.id + "/requirement");
			capability(d, svc, "Requirement collections", factory(p, "collections"), RM + "RequirementCollection", null);
		}
		return d;
	}

	static void dialog(Doc d, String svc, String prop, String title, String url, String type, String usage) {
		String b = d.node(svc, OSLC + prop, OSLC + "Dialog");
		d.add(b, TITLE, l(title)).add(b, OSLC + "label", l(title)).add(b, OSLC + "dialog", u(url)).add(b, OSLC + "hintWidth", l("600px"))
				.add(b, OSLC + "hintHeight", l("420px")).add(b, OSLC + "resourceType", u(type));
		if (usage != null) d.add(b, OSLC + "usage", u(usage));
		if (usage != null && usage.equals(CM + "defect")) d.add(b, OSLC + "usage", u(OSLC + "default"));
	}

	static void capability(Doc d, String svc, String title, String url, String type, String shape) {
		String f = d.node(svc, OSLC + "creationFactory", OSLC + "CreationFactory");
		d.add(f, TITLE, l(title)).add(f, OSLC + "label", l(title)).add(f, OSLC + "creation", u(url)).add(f, OSLC + "resourceType", u(type));
		if (shape != null) d.add(f, OSLC + "resourceShape", u(shape));
		String q = d.node(svc, OSLC + "queryCapability", OSLC + "QueryCapability");
		d.add(q, TITLE, l(title)).add(q, OSLC + "label", l(title)).add(q, OSLC + "queryBase", u(url)).add(q, OSLC + "resourceType", u(type));
	}

	static Doc shape(Project p) {
		Doc d = new Doc();
		String s = base + "/rm/shapes/" + p.id + "/requirement";
		d.add(s, TYPE, u(OSLC + "ResourceShape")).add(s, TITLE, l("Requirement")).add(s, OSLC + "describes", u(RM + "Requirement"));
		String[][] props = { { "title", "Title", TITLE, XSD + "string" }, { "identifier", "Identifier", ID, XSD + "string" },
				{ "description", "Description", DCT + "description", XSD + "string" }, { "primaryText", "Primary Text", JRM + "primaryText", XSD + "string" },
				{ "status", "Status", JRM + "status", OSLC + "Resource" }, { "validatedBy", "Validated By", RM + "validatedBy", OSLC + "Resource" } };
		for (String[] pr : props) {
			String b = d.node(s, OSLC + "property", OSLC + "Property");
			d.add(b, OSLC + "name", l(pr[0])).add(b, TITLE, l(pr[1])).add(b, OSLC + "propertyDefinition", u(pr[2])).add(b, OSLC + "valueType", u(pr[3]))
					.add(b, OSLC + "occurs", u(OSLC + (pr[0].equals("validatedBy") ? "Zero-or-many" : "Zero-or-one")));
		}
		return d;
	}

	/** Creates a resource of a kind in a project area from the properties of subject 'main' in 'in'; returns its URI. */
	static String create(String kind, Project p, Doc in, String main, String user, String id) {
		String[] k = KINDS.get(kind);
		if (id == null) id = String.valueOf(nextId.merge(k[0], 1, Integer::sum));
		String uri = base + k[1] + id, now = Instant.now().toString();
		Doc d = rename(in, main, uri);
		d.getOrDefault(uri, new HashMap<>()).remove(TYPE);
		for (String t : k[2].split(" ")) d.add(uri, TYPE, u(t));
		d.set(uri, ID, l(id));
		if (k[3] != null) d.set(uri, DCT + "type", l(k[3]));
		d.set(uri, SP, u(spUrl(p)));
		if (d.get(uri, DCT + "created").isEmpty()) d.add(uri, DCT + "created", l(now, XSD + "dateTime"));
		d.set(uri, DCT + "modified", l(now, XSD + "dateTime"));
		if (user != null && d.get(uri, DCT + "creator").isEmpty()) d.add(uri, DCT + "creator", u(base + "/jts/users/" + user));
		docs.put(uri, d);
		return uri;
	}

	static Doc rename(Doc in, String from, String to) {
		Doc d = new Doc();
		for (var s : in.entrySet())
			for (var p : s.getValue().entrySet())
				for (V v : p.getValue()) d.add(s.getKey().equals(from) ? to : s.getKey(), p.getKey(), v.res() && v.v().equals(from) ? u(to) : v);
		d.n = in.n;
		return d;
	}

	static Doc copy(Doc from, String s, Doc to) {
		for (var p : from.getOrDefault(s, Map.of()).entrySet())
			for (V v : p.getValue()) {
				to.add(s, p.getKey(), v);
				if (v.res() && v.v().startsWith("_:")) copy(from, v.v(), to);
			}
		return to;
	}

	static String kindOf(String uri) {
		Doc d = docs.get(uri);
		for (var k : KINDS.entrySet())
			if (uri.startsWith(base + k.getValue()[1]) && d.get(uri, TYPE).contains(u(k.getValue()[2].substring(k.getValue()[2].lastIndexOf(' ') + 1)))) return k.getKey();
		return null;
	}

	static String label(String uri) { Doc d = docs.get(uri); return d.str(uri, ID) + ": " + d.str(uri, TITLE); }

	/** The resources of a project area of one kind (all kinds when null) whose title or identifier contains 'text'. */
	static List<String> find(Project p, String kind, String text) {
		List<String> out = new ArrayList<>();
		for (String s : docs.keySet()) {
			Doc d = docs.get(s);
			if (!d.get(s, SP).contains(u(spUrl(p))) || kind != null && !kind.equals(kindOf(s))) continue;
			if (text == null || text.isBlank() || label(s).toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) out.add(s);
		}
		return out;
	}

	static void resource(Req r, String uri) throws Exception {
		Doc d = docs.get(uri);
		if (r.p("preview") != null || r.method.equals("GET") && r.accepts("text/html") && !r.accepts("rdf+xml")) {
			if (r.user == null && r.h("Authorization") == null) throw redirect(base + "/jts/login?return=" + enc(r.url));
			authenticate(r);
			StringBuilder b = new StringBuilder("<table>");
			for (var p : d.get(uri).entrySet())
				for (V v : p.getValue())
					b.append("<tr><td>").append(esc(shortName(p.getKey()))).append("</td><td>").append(v.res() && !v.v().startsWith("_:") ? "<a href='" + esc(v.v()) + "'>" + esc(v.v()) + "</a>" : esc(v.v())).append("</td></tr>");
			html(r, label(uri), b + "</table>");
			return;
		}
		authenticate(r);
		if (r.method.equals("PUT")) {
			String ct = r.h("Content-Type");
			if (ct == null || !(ct.contains("rdf+xml") || ct.contains("application/xml"))) throw fail(415, "Content-Type must be application/rdf+xml");
			String m = r.h("If-Match");
			if (m != null && !m.equals("*") && !m.equals(etag(d))) throw fail(412, "The resource was changed since it was read (If-Match " + m + ", ETag " + etag(d) + ")");
			Doc in = parseRdf(r.body, uri);
			if (!in.containsKey(uri)) throw fail(400, "The body does not describe " + uri);
			in.set(uri, DCT + "modified", l(Instant.now().toString(), XSD + "dateTime"));
			markSuspects(uri, d, in);
			docs.put(uri, in);
			d = in;
		}
		if (r.accepts("x-oslc-compact+xml")) {
			Doc c = new Doc();
			c.add(uri, TYPE, u(OSLC + "Compact")).add(uri, TITLE, l(label(uri))).add(uri, OSLC + "shortTitle", l(d.str(uri, ID)));
			for (String size : List.of("small", "large")) {
				String pv = c.node(uri, OSLC + size + "Preview", OSLC + "Preview");
				c.add(pv, OSLC + "document", u(uri + "?preview=" + size)).add(pv, OSLC + "hintWidth", l(size.equals("small") ? "400px" : "600px"))
						.add(pv, OSLC + "hintHeight", l(size.equals("small") ? "200px" : "400px"));
			}
			send(r, 200, "application/x-oslc-compact+xml", writeRdf(c), "ETag", etag(d));
			return;
		}
		Doc out = rename(d, uri, uri);
		for (var p : List.of(DCT + "creator", DCT + "contributor"))
			for (V v : d.get(uri, p)) if (v.v().startsWith(base + "/jts/users/") && users.containsKey(v.v().substring(v.v().lastIndexOf('/') + 1))) person(out, v.v());
		rdf(r, 200, out, "ETag", etag(d), "OSLC-Core-Version", "2.0");
	}

	static String etag(Doc d) throws Exception {
		return "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(writeRdf(d).getBytes(StandardCharsets.UTF_8))).substring(0, 16) + "\"";
	}

	/** Query capability (GET, oslc.where / oslc.select / oslc.prefix) and creation factory (POST RDF/XML) of a project area. */
	static void queryOrCreate(Req r, Project p, String what) throws Exception {
		String user = authenticate(r);
		if (r.method.equals("POST")) {
			Doc in = parseRdf(r.body, r.url);
			String main = in.isEmpty() ? "_:new" : in.keySet().iterator().next();
			String kind = what.equals("requirements") ? "requirement" : what.equals("collections") ? "collection" : in.get(main, TYPE).contains(u(CM + "PlanItem")) ? "planItem" : "defect";
			String uri = create(kind, p, in, main, user, null);
			rdf(r, 201, docs.get(uri), "Location", uri, "ETag", etag(docs.get(uri)));
			return;
		}
		Map<String, String> pre = new HashMap<>(NS);
		Matcher pm = Pattern.compile("(\\w+)=<([^>]*)>").matcher(r.p("oslc.prefix") == null ? "" : r.p("oslc.prefix"));
		while (pm.find()) pre.put(pm.group(1), pm.group(2));
		List<Object[]> terms = where(r.p("oslc.where"), pre);
		Set<String> select = null;
		// The list is split at every comma and each entry is taken as one prefixed name, so nested
		// selections such as dcterms:creator{foaf:name} are not understood; OSLC Query allows
		// nested selections, while here the only wildcard is a bare "*" for the whole list.
		if (r.p("oslc.select") != null && !r.p("oslc.select").equals("*")) {
			select = new HashSet<>(List.of(TYPE));
			for (String s : r.p("oslc.select").split(",")) select.add(qname(s.trim(), pre));
		}
		String type = what.equals("requirements") ? RM + "Requirement" : what.equals("collections") ? RM + "RequirementCollection" : CM + "ChangeRequest";
		String qb = base + r.path, info = r.url;
		Doc out = new Doc();
		out.add(qb, TITLE, l("Query results"));
		// All matches come back in one response: oslc.paging, oslc.pageSize, oslc.orderBy and
		// oslc.searchTerms are ignored and no oslc:nextPage is given, unlike an OSLC query
		// capability that pages and orders its results.
		int n = 0;
		for (String s : docs.keySet()) {
			Doc d = docs.get(s);
			if (!d.get(s, SP).contains(u(spUrl(p))) || !d.get(s, TYPE).contains(u(type)) || !matches(d, s, terms)) continue;
			n++;
			out.add(qb, RDFS + "member", u(s));
			for (var e : d.get(s).entrySet())
				if (select == null || select.contains(e.getKey())) for (V v : e.getValue()) out.add(s, e.getKey(), v);
		}
		out.add(info, TYPE, u(OSLC + "ResponseInfo")).add(info, OSLC + "totalCount", l(String.valueOf(n), XSD + "integer"));
		rdf(r, 200, out, "OSLC-Core-Version", "2.0");
	}

	static String qname(String s, Map<String, String> pre) {
		int c = s.indexOf(':');
		if (c < 0 || !pre.containsKey(s.substring(0, c))) throw fail(400, "Unknown prefix in " + s);
		return pre.get(s.substring(0, c)) + s.substring(c + 1);
	}

	/** Parses oslc.where: term (and term)*, term = prop (=|!=) value | prop in [value, ...]; value = &lt;uri&gt; | "string" | token. */
	static List<Object[]> where(String w, Map<String, String> pre) {
		List<Object[]> terms = new ArrayList<>();
		if (w == null || w.isBlank()) return terms;
		// Only terms joined by "and" with =, != or in are parsed; the comparison operators <, >,
		// <= and >= and nested property{...} terms of OSLC Query leave text unconsumed and are
		// answered with 400.
		Matcher m = Pattern.compile("\\s*([\\w.:-]+)\\s*(=|!=|\\s+in\\s+)\\s*(\\[((?:<[^>]*>|\"(?:[^\"\\\\]|\\\\.)*\"|[^\\]])*)\\]|<[^>]*>|\"(?:[^\"\\\\]|\\\\.)*\"(?:\\^\\^[\\w:]+|@[\\w-]+)?|[^\\s]+)\\s*(?:and\\s+|$)").matcher(w);
		int end = 0;
		while (m.lookingAt()) {
			String prop = m.group(1).equals("uri") || m.group(1).equals("rdf:about") ? "" : qname(m.group(1), pre);
			List<V> vals = new ArrayList<>();
			Matcher vm = Pattern.compile("<([^>]*)>|\"((?:[^\"\\\\]|\\\\.)*)\"|([^\\s,\\]\\[]+)").matcher(m.group(4) != null ? m.group(4) : m.group(3));
			while (vm.find()) vals.add(vm.group(1) != null ? u(vm.group(1)) : l(vm.group(2) != null ? vm.group(2).replace("\\\"", "\"") : vm.group(3)));
			terms.add(new Object[] { prop, m.group(2).trim(), vals });
			end = m.end();
			m.region(end, w.length());
		}
		if (end != w.length()) throw fail(400, "Unsupported oslc.where: " + w);
		return terms;
	}

	@SuppressWarnings("unchecked")
	static boolean matches(Doc d, String s, List<Object[]> terms) {
		for (Object[] t : terms) {
			List<V> have = ((String) t[0]).isEmpty() ? List.of(u(s)) : d.get(s, (String) t[0]);
			boolean any = false;
			for (V want : (List<V>) t[2])
				for (V v : have) any |= v.res() == want.res() && v.v().equals(want.v());
			if (t[1].equals("!=") == any) return false;
		}
		return true;
	}

	// ---------------------------------------------------------------- delegated dialogs

	static void dialog(Req r, Project p, String which, String kind) throws Exception {
		String ct = r.h("Content-Type");
		if (which.equals("create") && r.method.equals("POST") && ct != null && (ct.contains("rdf+xml") || ct.contains("application/xml"))) {
			authenticate(r);
			String id = rand().substring(0, 12);
			prefills.put(id, parseRdf(r.body, r.url));
			send(r, 201, null, null, "Location", query(base + r.path + (kind == null ? "" : "?type=" + kind), "prefill", id));
			return;
		}
		if (kind == null || !KINDS.containsKey(kind) || !KINDS.get(kind)[0].equals(p.app)) kind = p.app.equals("ccm") ? "defect" : "requirement";
		if (r.user == null && r.h("Authorization") == null) throw redirect(base + "/jts/login?return=" + enc(r.url));
		String who = authenticate(r), script = "<script>function respond(results){var m='oslc-response:'+JSON.stringify({'oslc:results':results});"
				+ "if(window.parent&&window.parent!==window)window.parent.postMessage(m,'*');else if(window.opener)window.opener.postMessage(m,'*');}</script>";
		if (which.equals("create") && r.method.equals("POST")) {
			Doc in = r.p("prefill") != null && prefills.containsKey(r.p("prefill")) ? prefills.get(r.p("prefill")) : new Doc();
			String main = "_:new";
			for (String s : in.keySet()) if (in.get(s, TYPE).stream().anyMatch(v -> v.v().startsWith(CM) || v.v().startsWith(RM)) || !in.get(s, TITLE).isEmpty()) { main = s; break; }
			in = rename(in, main, "_:new");
			in.set("_:new", TITLE, l(r.p("title")));
			if (r.p("description") != null && !r.p("description").isBlank()) in.set("_:new", DCT + "description", l(r.p("description")));
			String uri = create(kind, p, in, "_:new", who, null);
			html(r, "Created " + label(uri), script + "<script>respond([{'oslc:label':" + js(label(uri)) + ",'rdf:resource':" + js(uri) + "}]);</script>"
					+ "<p><a href='" + esc(uri) + "'>" + esc(label(uri)) + "</a></p>");
			return;
		}
		if (which.equals("create")) {
			Doc pre = r.p("prefill") == null ? new Doc() : prefills.getOrDefault(r.p("prefill"), new Doc());
			String t = "", dsc = "";
			for (String s : pre.keySet()) {
				if (t.isEmpty() && pre.str(s, TITLE) != null) t = pre.str(s, TITLE);
				if (dsc.isEmpty() && pre.str(s, DCT + "description") != null) dsc = pre.str(s, DCT + "description");
			}
			html(r, "New " + KINDS.get(kind)[4] + " in " + p.title, script + "<form method='post' action='" + base + r.path + "?type=" + kind + "'>"
					+ (r.p("prefill") == null ? "" : "<input type='hidden' name='prefill' value='" + esc(r.p("prefill")) + "'>")
					+ "<p>Title<br><input name='title' size='60' value='" + esc(t) + "' required></p><p>Description<br><textarea name='description' rows='6' cols='60'>" + esc(dsc) + "</textarea></p>"
					+ "<button>Create</button> <button type='button' onclick='respond([])'>Cancel</button></form>");
			return;
		}
		StringBuilder b = new StringBuilder(script + "<form method='get'><input type='hidden' name='type' value='" + kind + "'><input name='q' value='" + esc(r.p("q"))
				+ "' placeholder='Filter'> <button>Search</button></form><form id='sel' onsubmit='var rs=[];for(var c of document.querySelectorAll(\"input[name=r]:checked\"))"
				+ "rs.push({\"oslc:label\":c.dataset.label,\"rdf:resource\":c.value});respond(rs);return false;'><ul>");
		for (String s : find(p, kind, r.p("q")))
			b.append("<li><label><input type='checkbox' name='r' value='").append(esc(s)).append("' data-label='").append(esc(label(s))).append("'> ").append(esc(label(s))).append("</label></li>");
		html(r, "Select " + KINDS.get(kind)[4] + " in " + p.title, b + "</ul><button>OK</button> <button type='button' onclick='respond([])'>Cancel</button></form>");
	}

	// ---------------------------------------------------------------- SSO (Jazz Authorization Server) and SSO proxy

	static void ssoDiscovery(Req r) {
		String o = base + "/jazzop/oidc/endpoint/jazzop/";
		// The discovery document carries no jwks_uri, subject_types_supported or
		// id_token_signing_alg_values_supported, all of which OpenID Connect Discovery lists as
		// required provider metadata.
		json(r, 200, "{\"issuer\":" + js(base + "/jazzop/oidc/endpoint/jazzop") + ",\"authorization_endpoint\":" + js(o + "authorize") + ",\"token_endpoint\":" + js(o + "token")
				+ ",\"introspection_endpoint\":" + js(o + "introspect") + ",\"end_session_endpoint\":" + js(o + "logout") + ",\"deauthorize_endpoint\":" + js(o + "logout")
				+ ",\"session_signin_endpoint\":" + js(o + "session") + ",\"coverage_map_endpoint\":" + js(o + "covermap") + ",\"proxy_endpoint\":" + js(base + "/jazzop/proxy")
				+ ",\"response_types_supported\":[\"code\"],\"grant_types_supported\":[\"authorization_code\",\"password\"]}");
	}

	static void ssoAuthorize(Req r) {
		String client = r.p("client_id"), redirect = r.p("redirect_uri");
		// No redirect URIs are registered per client here, so any redirect_uri is accepted once
		// client_id is known; an OAuth 2.0 authorization server compares the given redirect_uri
		// with those registered for the client.
		if (client == null || !ssoClients.containsKey(client) || redirect == null) throw fail(400, "Unknown client_id or missing redirect_uri");
		User us = login(r);
		String who = us != null ? us.id : r.user, sid = null;
		if (who == null) {
			StringBuilder hidden = new StringBuilder();
			for (String k : List.of("client_id", "redirect_uri", "state", "response_type", "scope", "return"))
				if (r.p(k) != null) hidden.append("<input type='hidden' name='").append(k).append("' value='").append(esc(r.p(k))).append("'>");
			html(r, "Jazz Authorization Server", (r.p("j_username") != null || r.p("username") != null ? "<p style='color:red'>Invalid user ID or password.</p>" : "") + "<form method='post'>" + hidden
					+ "User ID <input name='j_username'> Password <input type='password' name='j_password'> <button>Log In</button></form>");
			return;
		}
		if (us != null) sid = newSession(us.id);
		Tok c = new Tok();
		c.user = who; c.client = client; c.redirect = redirect; c.exp = System.currentTimeMillis() + 120000;
		String code = rand();
		ssoCodes.put(code, c);
		String to = query(query(redirect, "code", code), "jazz_session_code", code);
		if (r.p("state") != null) to = query(to, "state", r.p("state"));
		if (r.p("return") != null && !redirect.contains("return=")) to = query(to, "return", r.p("return"));
		throw sid == null ? redirect(to) : redirect(to, "Set-Cookie", cookie(sid));
	}

	static String[] clientCredentials(Req r) {
		String a = r.h("Authorization"), id = r.p("client_id"), secret = r.p("client_secret");
		if (a != null && a.startsWith("Basic ")) {
			String[] up = new String(Base64.getDecoder().decode(a.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
			id = dec(up[0]); secret = up.length > 1 ? dec(up[1]) : "";
		}
		if (id == null || !Objects.equals(ssoClients.get(id), secret)) throw new Http(401, "application/json", "{\"error\":\"invalid_client\"}");
		return new String[] { id, secret };
	}

	static String tokenJson(String user, String client) { return tokenJson(user, client, null); }

	static String tokenJson(String user, String client, String redirect) {
		Tok t = new Tok();
		t.user = user; t.client = client; t.redirect = redirect; t.exp = System.currentTimeMillis() + 3600000;
		String at = rand();
		ssoTokens.put(at, t);
		Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
		String claims = "{\"iss\":" + js(base + "/jazzop/oidc/endpoint/jazzop") + ",\"sub\":" + js(user) + ",\"name\":" + js(users.get(user).name) + ",\"aud\":" + js(client)
				+ ",\"exp\":" + t.exp / 1000 + "}";
		// The ID token is an unsigned JWT, with header alg none and an empty signature part; an
		// OpenID Connect provider signs its ID tokens, so a client that verifies the signature
		// rejects this one.
		String idToken = b.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "." + b.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
		return "{\"access_token\":" + js(at) + ",\"token_type\":\"Bearer\",\"expires_in\":3600,\"user\":" + js(user) + ",\"sub\":" + js(user) + ",\"name\":" + js(users.get(user).name)
				+ ",\"id_token\":" + js(idToken) + "}";
	}

	static void ssoToken(Req r) {
		String[] client = clientCredentials(r);
		if ("password".equals(r.p("grant_type"))) {
			User us = login(r.p("username"), r.p("password"));
			if (us == null) throw new Http(400, "application/json", "{\"error\":\"invalid_grant\"}");
			json(r, 200, tokenJson(us.id, client[0]));
			return;
		}
		String code = r.p("code") != null ? r.p("code") : r.p("jazz_session_code");
		Tok c = code == null ? null : ssoCodes.remove(code);
		// Only the code's expiry and its client are checked; the redirect_uri of the token request
		// is not compared with the one given at authorize, which RFC 6749 requires when authorize
		// received one.
		if (c == null || c.exp < System.currentTimeMillis() || !c.client.equals(client[0])) throw new Http(400, "application/json", "{\"error\":\"invalid_grant\"}");
		json(r, 200, tokenJson(c.user, client[0], c.redirect));
	}

	static void ssoIntrospect(Req r) {
		clientCredentials(r);
		String tok = r.p("token");
		Tok t = tok == null ? null : ssoTokens.get(tok);
		if (t == null || t.exp < System.currentTimeMillis()) { json(r, 200, "{\"active\":false}"); return; }
		json(r, 200, "{\"active\":true,\"sub\":" + js(t.user) + ",\"user\":" + js(t.user) + ",\"username\":" + js(t.user) + ",\"client_id\":" + js(t.client) + ",\"exp\":" + t.exp / 1000 + "}");
	}

	/** Session sign-in: user credentials (Basic or j_username/j_password) or the login session give an SSO token. */
	static void ssoSession(Req r) throws Exception {
		User us = login(r);
		String who = us != null ? us.id : authenticate(r);
		json(r, 200, tokenJson(who, r.p("client_id") == null ? "session" : r.p("client_id")));
	}

	static void ssoLogout(Req r) {
		if (r.user != null) {
			String u = r.user;
			sessions.values().removeIf(v -> v.equals(u));
			for (var e : ssoTokens.entrySet()) if (e.getValue().user.equals(u)) backChannelSignout(e.getKey(), e.getValue());
			ssoTokens.values().removeIf(t -> t.user.equals(u));
		}
		String to = r.p("return") != null ? r.p("return") : r.p("return_uri") != null ? r.p("return_uri") : r.p("post_logout_redirect_uri");
		if (to != null) throw redirect(to, "Set-Cookie", "JSESSIONID=; Path=/; Max-Age=0");
		html(r, "Signed out", "", "Set-Cookie", "JSESSIONID=; Path=/; Max-Age=0");
	}

	/** Back-channel sign-out: POSTs token=&lt;access token&gt; to the client's sign-out URL (its seed path, resolved against its redirect_uri). */
	static void backChannelSignout(String token, Tok t) {
		String path = ssoSignouts.get(t.client);
		if (path == null || t.redirect == null) return;
		try {
			HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(t.redirect).resolve(path)).header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString("token=" + enc(token))).build(), HttpResponse.BodyHandlers.discarding());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** SSO proxy: ?uri=&lt;loopback URL&gt; is called with the HP ALM credentials of the X-Jazz-Session user; the answer is wrapped. */
	static void proxy(Req r) throws Exception {
		String user, target;
		synchronized (JazzServer.class) {
			user = authenticate(r);
		}
		String raw = r.x.getRequestURI().getRawQuery();
		if (raw == null || !raw.startsWith("uri=")) throw fail(400, "uri is required");
		target = raw.substring(4);
		if (target.startsWith("http%3A") || target.startsWith("https%3A")) target = dec(target);
		String host = URI.create(target).getHost();
		if (!"127.0.0.1".equals(host) && !"localhost".equals(host)) throw fail(403, "The proxy only reaches loopback URLs");
		User us = users.get(user);
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(target)).method(r.method, r.body.isEmpty() ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(r.body))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((us.hpUser + ":" + us.hpPw).getBytes(StandardCharsets.UTF_8)));
		for (String h : List.of("Accept", "Content-Type", "OSLC-Core-Version", "If-Match")) if (r.h(h) != null) b.header(h, r.h(h));
		HttpResponse<String> res = HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
		List<String> cookies = new ArrayList<>();
		for (String c : res.headers().allValues("Set-Cookie")) cookies.add(c.split(";", 2)[0]);
		send(r, 200, res.headers().firstValue("Content-Type").orElse("text/plain"), res.body(), "X-Wrapped-Status-Line", "HTTP/1.1 " + res.statusCode() + " " + (res.statusCode() < 400 ? "OK" : "Error"),
				"X-Wrapped-Set-Cookie", String.join("; ", cookies));
	}

	// ---------------------------------------------------------------- RDF/XML

	static String shortName(String p) {
		for (var e : NS.entrySet()) if (p.startsWith(e.getValue())) return e.getKey() + ":" + p.substring(e.getValue().length());
		return p;
	}

	static String writeRdf(Doc d) {
		Map<String, String> used = new LinkedHashMap<>(Map.of("rdf", RDF));
		StringBuilder b = new StringBuilder();
		for (var s : d.entrySet()) {
			b.append(s.getKey().startsWith("_:") ? " <rdf:Description rdf:nodeID=\"" + esc(s.getKey().substring(2)) : " <rdf:Description rdf:about=\"" + esc(s.getKey())).append("\">\n");
			for (var p : s.getValue().entrySet()) {
				int cut = Math.max(p.getKey().lastIndexOf('#'), p.getKey().lastIndexOf('/')) + 1;
				String ns = p.getKey().substring(0, cut), prefix = null;
				for (var e : NS.entrySet()) if (e.getValue().equals(ns)) prefix = e.getKey();
				for (var e : used.entrySet()) if (e.getValue().equals(ns)) prefix = e.getKey();
				if (prefix == null) prefix = "ns" + used.size();
				used.put(prefix, ns);
				String el = prefix + ":" + p.getKey().substring(cut);
				for (V v : p.getValue()) {
					b.append("  <").append(el);
					if (v.res()) b.append(v.v().startsWith("_:") ? " rdf:nodeID=\"" + esc(v.v().substring(2)) : " rdf:resource=\"" + esc(v.v())).append("\"/>\n");
					else if ((RDF + "XMLLiteral").equals(v.dt())) b.append(" rdf:parseType=\"Literal\">").append(v.v()).append("</").append(el).append(">\n");
					else b.append(v.dt() == null ? "" : v.dt().startsWith("@") ? " xml:lang=\"" + esc(v.dt().substring(1)) + "\"" : " rdf:datatype=\"" + esc(v.dt()) + "\"")
							.append(">").append(esc(v.v())).append("</").append(el).append(">\n");
				}
			}
			b.append(" </rdf:Description>\n");
		}
		StringBuilder h = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rdf:RDF");
		for (var e : used.entrySet()) h.append("\n    xmlns:").append(e.getKey()).append("=\"").append(esc(e.getValue())).append("\"");
		return h.append(">\n").append(b).append("</rdf:RDF>\n").toString();
	}

	static Doc parseRdf(String xml, String baseUri) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			if (root.hasAttribute("xml:base")) baseUri = root.getAttribute("xml:base");
			Doc d = new Doc();
			if (RDF.equals(root.getNamespaceURI()) && "RDF".equals(root.getLocalName())) {
				for (Element e : children(root)) parseNode(e, d, baseUri);
			} else parseNode(root, d, baseUri);
			return d;
		} catch (Http h) {
			throw h;
		} catch (Exception e) {
			throw fail(400, "Invalid RDF/XML: " + e.getMessage());
		}
	}

	static List<Element> children(Element e) {
		List<Element> out = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element c) out.add(c);
		return out;
	}

	static String resolve(String baseUri, String ref) { return ref.isEmpty() ? baseUri : URI.create(baseUri).resolve(ref).toString(); }

	static String rdfAttr(Element e, String name) { return e.hasAttributeNS(RDF, name) ? e.getAttributeNS(RDF, name) : null; }

	static String parseNode(Element e, Doc d, String baseUri) throws Exception {
		String s = rdfAttr(e, "about") != null ? resolve(baseUri, rdfAttr(e, "about"))
				: rdfAttr(e, "nodeID") != null ? "_:" + rdfAttr(e, "nodeID") : rdfAttr(e, "ID") != null ? baseUri + "#" + rdfAttr(e, "ID") : d.bnode();
		if (!(RDF.equals(e.getNamespaceURI()) && "Description".equals(e.getLocalName()))) d.add(s, TYPE, u(e.getNamespaceURI() + e.getLocalName()));
		d.computeIfAbsent(s, k -> new LinkedHashMap<>());
		parseProps(e, s, d, baseUri);
		return s;
	}

	static void parseProps(Element e, String s, Doc d, String baseUri) throws Exception {
		for (int i = 0; i < e.getAttributes().getLength(); i++) {
			Node a = e.getAttributes().item(i);
			String ns = a.getNamespaceURI();
			// Attributes in the rdf namespace are skipped, so an rdf:type written as a property
			// attribute is lost; RDF/XML allows rdf:type as a property attribute and gives the
			// node that type.
			if (ns != null && !ns.equals(RDF) && !ns.equals("http://www.w3.org/XML/1998/namespace") && !ns.equals("http://www.w3.org/2000/xmlns/")) d.add(s, ns + a.getLocalName(), l(a.getNodeValue()));
		}
		for (Element p : children(e)) {
			// xml:lang is read only from the property element itself and xml:base only from the
			// root element; RDF/XML takes both from the nearest enclosing element that sets them,
			// node elements included.
			String prop = p.getNamespaceURI() + p.getLocalName(), lang = p.hasAttribute("xml:lang") ? "@" + p.getAttribute("xml:lang") : null;
			if (rdfAttr(p, "resource") != null) d.add(s, prop, u(resolve(baseUri, rdfAttr(p, "resource"))));
			else if (rdfAttr(p, "nodeID") != null) d.add(s, prop, u("_:" + rdfAttr(p, "nodeID")));
			else if ("Resource".equals(rdfAttr(p, "parseType"))) {
				String b = d.bnode();
				d.add(s, prop, u(b)).computeIfAbsent(b, k -> new LinkedHashMap<>());
				parseProps(p, b, d, baseUri);
			} else if ("Literal".equals(rdfAttr(p, "parseType"))) {
				StringWriter w = new StringWriter();
				var t = TransformerFactory.newInstance().newTransformer();
				t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				for (Node n = p.getFirstChild(); n != null; n = n.getNextSibling()) t.transform(new DOMSource(n), new StreamResult(w));
				d.add(s, prop, l(w.toString(), RDF + "XMLLiteral"));
			} else if (!children(p).isEmpty()) d.add(s, prop, u(parseNode(children(p).get(0), d, baseUri)));
			else d.add(s, prop, l(p.getTextContent(), rdfAttr(p, "datatype") != null ? rdfAttr(p, "datatype") : lang));
		}
	}
}
