/*
 * Sends REST calls through a pooled Apache HttpClient wrapped by an Apache Wink RestClient, and
 * builds the request objects those calls take. Each instance creates its own connection pool from
 * system properties while its fields initialize. Its constructor then builds a Wink config on that
 * pool with an https scheme, browser-compatible cookies and optional basic auth. Callers build an
 * HPQCRequest with a factory method, pass it to doRequest or doResourceRequest, and get back an
 * HPQCResponse. When a session with an LWSSO cookie is set, that cookie is added to every request.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager;

import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPQCRestException;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.Response;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.pool.PoolStats;
import org.apache.log4j.Logger;
import org.apache.wink.client.ClientConfig;
import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.Resource;
import org.apache.wink.client.RestClient;
import org.apache.wink.client.handlers.BasicAuthSecurityHandler;
import org.apache.wink.client.handlers.ClientHandler;
import org.apache.wink.client.httpclient.ApacheHttpClientConfig;

public class HPQCClient {
	/**
	 * Names of the system properties read by getConnManager; each one overrides the matching
	 * built-in default below.
	 */
	private static final String PROP_MAX_CONNS = "com.ibm.oslc.qm.adapter.hpqc.client.max_conns"; //$NON-NLS-1$
	private static final String PROP_MAX_CONNS_PER_HOST = "com.ibm.oslc.qm.adapter.hpqc.client.max_conns_per_host"; //$NON-NLS-1$
	private static final String PROP_MAX_IDLE = "com.ibm.oslc.qm.adapter.hpqc.client.max_idle"; //$NON-NLS-1$
	private static final int MAX_CONNS = 100;
	private static final int MAX_CONNS_PER_HOST = 100;
	private static final int MAX_IDLE = 120;

	private final static Logger LOGGER = Logger.getLogger(HPQCClient.class);

	/**
	 * These start at zero and are overwritten by getConnManager during field initialization. That
	 * only works because they are declared above connManager: declared below it, their zero
	 * initializers would run afterwards, and getConnStats would report MaxIdle=0.
	 */
	private int maxConns = 0;
	private int maxConnsPerHost = 0;
	private int maxIdle = 0;

	private HPQCSession session;
	/**
	 * Field initializers run before any constructor body, so every constructor can already build
	 * its config on this pool.
	 */
	private PoolingClientConnectionManager connManager = getConnManager();;
	private ClientConfig config;
	private RestClient client;

	/**
	 * Chains to the two-argument constructor with null credentials, so no basic auth handler is
	 * installed and no session is set.
	 */
	protected HPQCClient() {
		this(null, null);
	}

	/**
	 * Does the same setup as the public two-argument constructor and also stores an initial
	 * session, which may be null.
	 */
	protected HPQCClient(String userId, String userPwd, HPQCSession session) {
		config = getClientConfig(connManager, userId, userPwd);
		client = new RestClient(config);
		
		setSession(session);
	}

	public HPQCClient(String userId, String userPwd) {
		config = getClientConfig(connManager, userId, userPwd);
		client = new RestClient(config);
	}

	public void setSession(HPQCSession session) {
		this.session = session;
	}

	public HPQCSession getSession() {
		return session;
	}

	public HPQCResponse doRequest(HPQCRequest request) {
		return doRequest(request, true);
	}

	public HPQCResponse doResourceRequest(HPQCRequest request) {
		return doRequest(request, false);
	}

	private HPQCResponse doRequest(HPQCRequest request, boolean autoConsumeContent) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(getConnStats());
		}
		// The cookie is written into the request's own header table, so it stays on that request
		// object if the request is sent again.
		if ((session != null) && (session.getLWSSOCookie() != null)) {
			request.setHeader("Cookie", session.getLWSSOCookie()); //$NON-NLS-1$
		}
		HPQCRequest.Method method = request.getMethod();
		String uri = request.getUri();
		Map<String, String> requestHeaders = request.getHeaders();
		Object entity = request.getEntity();

		Resource resource = client.resource(uri);
		// Each header is copied onto the Wink resource, including the default Accept:
		// application/xml that every HPQCRequest starts with.
		if (requestHeaders != null) {
			for (String header : requestHeaders.keySet()) {
				String headerValue = requestHeaders.get(header);
				resource.header(header, headerValue);
			}
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(request.toString());
		}

		ClientResponse clientResponse = null;
		// Any method other than POST, PUT or DELETE is sent as GET; only POST and PUT send the
		// entity.
		switch (method) {
		case POST:
			clientResponse = resource.post(entity);
			break;
		case PUT:
			clientResponse = resource.put(entity);
			break;
		case DELETE:
			clientResponse = resource.delete();
			break;
		default:
			clientResponse = resource.get();
			break;
		}

		// The response wraps the live Wink response, so status and headers read later come
		// straight from it.
		HPQCResponse response = new HPQCResponse(request, clientResponse);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(response.toString());
		}

		// doRequest passes true, so its callers get a response whose body has already been read
		// here; doResourceRequest passes false.
		if (autoConsumeContent) {
			/*
			 * Consume the response body so the underlying connection is
			 * released back to the pool
			 */
			if (!clientResponse.getStatusType().getFamily().equals(Response.Status.Family.SUCCESSFUL) && (clientResponse.getStatusCode() != Response.Status.UNAUTHORIZED.getStatusCode())) {
				// A non-2xx reply other than 401 is read as HPQCRestException, and everything else
				// as a String. For example, 404 takes this branch, while 200 and 401 take the
				// String branch. The parsed value is discarded either way.
				clientResponse.getEntity(HPQCRestException.class);
			}
			else {
				clientResponse.getEntity(String.class);
			}
		}

		/*
		 * When the content is not consumed here, the caller has to consume
		 * the response itself
		 */
		return response;
	}

	public HPQCRequest newGetRequest(String uri) {
		return new HPQCRequest(HPQCRequest.Method.GET, uri);
	}

	/**
	 * The NoCT variants pass a null content type, so no Content-Type header is set by these
	 * factory methods.
	 */
	public HPQCRequest newPostRequestNoCT(String uri, Object entity) {
		return newPostRequest(uri, entity, null);
	}

	public HPQCRequest newPostRequest(String uri, Object entity) {
		return newPostRequest(uri, entity, "application/xml"); //$NON-NLS-1$
	}

	public HPQCRequest newPostRequest(String uri, Object entity, String contentType) {
		HPQCRequest post = new HPQCRequest(HPQCRequest.Method.POST, uri);
		post.setEntity(entity);
		if (contentType != null) {
			post.setHeader("Content-Type", contentType); //$NON-NLS-1$
		}
		return post;
	}

	public HPQCRequest newPutRequestNoCT(String uri, Object entity) {
		return newPutRequest(uri, entity, null);
	}

	public HPQCRequest newPutRequest(String uri, Object entity) {
		return newPutRequest(uri, entity, "application/xml"); //$NON-NLS-1$
	}

	public HPQCRequest newPutRequest(String uri, Object entity, String contentType) {
		HPQCRequest put = new HPQCRequest(HPQCRequest.Method.PUT, uri);
		put.setEntity(entity);
		if (contentType != null) {
			put.setHeader("Content-Type", contentType); //$NON-NLS-1$
		}
		return put;
	}

	public HPQCRequest newDeleteRequest(String uri) {
		return new HPQCRequest(HPQCRequest.Method.DELETE, uri);
	}

	/**
	 * Reads the three limits from system properties, falling back to the defaults, and stores them
	 * in the instance fields before building the pool. With no properties set, the pool allows 100
	 * connections in total and 100 per route. A non-numeric property makes Integer.parseInt throw
	 * NumberFormatException, and because this runs from a field initializer, that aborts
	 * construction of the client.
	 */
	private PoolingClientConnectionManager getConnManager() {
		// System properties override the built-in defaults
		String maxConnsProp = System.getProperty(PROP_MAX_CONNS, Integer.toString(MAX_CONNS));
		String maxConnsPerHostProp = System.getProperty(PROP_MAX_CONNS_PER_HOST, Integer.toString(MAX_CONNS_PER_HOST));
		String maxIdleProp = System.getProperty(PROP_MAX_IDLE, Integer.toString(MAX_IDLE));

		maxConns = Integer.parseInt(maxConnsProp);
		maxConnsPerHost = Integer.parseInt(maxConnsPerHostProp);
		maxIdle = Integer.parseInt(maxIdleProp);

		PoolingClientConnectionManager connManager = new PoolingClientConnectionManager();
		LOGGER.debug("Initializing HPQC client with " + maxConns + " max connections"); //$NON-NLS-1$ //$NON-NLS-2$
		connManager.setMaxTotal(maxConns);
		LOGGER.debug("Initializing HPQC client with " + maxConnsPerHost + " max connections per host"); //$NON-NLS-1$ //$NON-NLS-2$
		connManager.setDefaultMaxPerRoute(maxConnsPerHost);
		LOGGER.debug("Initializing HPQC client with " + maxIdle + " max idle time"); //$NON-NLS-1$ //$NON-NLS-2$
		// Closes connections that have been idle for maxIdle seconds at the time of this call;
		// with the default, that is 120 seconds.
		connManager.closeIdleConnections(maxIdle, TimeUnit.SECONDS);

		return connManager;
	}

	/*
	 * Retrieve the default Wink client config using a customized HttpClient
	 * which uses the PoolingClientConnectionManager to create the underlying
	 * HTTP connections.
	 */
	private ClientConfig getClientConfig(ClientConnectionManager connManager, String userId, String userPwd) {
		// Only this client's parameters are used, as the base parameters of the pooled client
		// built below.
		HttpClient baseClient = new DefaultHttpClient(); // needed to host parameters
		
		try {
			// TrustSelfSignedStrategy also accepts self-signed certificates, and
			// ALLOW_ALL_HOSTNAME_VERIFIER does not check the host name against the certificate.
			SSLSocketFactory sslSocketFactory = new SSLSocketFactory(new TrustSelfSignedStrategy(), SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			
			// The registry belongs to the connection manager, so this https scheme applies to
			// every connection the pool opens; 443 is the port used for https URIs that give no
			// port.
			SchemeRegistry schemeRegistry = connManager.getSchemeRegistry();
			schemeRegistry.register(new Scheme("https", 443, sslSocketFactory)); //$NON-NLS-1$
		} catch (NoSuchAlgorithmException  e) {
			LOGGER.error(Messages.getString("HPQCManager.CouldNotGetSocketFactory"), e); //$NON-NLS-1$
		} catch (KeyManagementException e) {
			LOGGER.error(Messages.getString("HPQCManager.CouldNotGetSocketFactory"), e); //$NON-NLS-1$
		} catch (UnrecoverableKeyException e) {
			LOGGER.error(Messages.getString("HPQCManager.CouldNotGetSocketFactory"), e); //$NON-NLS-1$
		} catch (KeyStoreException e) {
			LOGGER.error(Messages.getString("HPQCManager.CouldNotGetSocketFactory"), e); //$NON-NLS-1$
		}

		HttpClient httpClient = new DefaultHttpClient(connManager, baseClient.getParams());
		// Browser-compatible cookie handling lets this HttpClient keep cookies the server sets and
		// send them back on later requests.
		httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
		
		ClientConfig config = new ApacheHttpClientConfig(httpClient);
		
		// Basic auth is added only when both the user ID and the password are non-null; if either
		// is null, requests go out without it.
		if ((userId != null) && (userPwd != null)) {
			BasicAuthSecurityHandler basicAuthHandler = new BasicAuthSecurityHandler();
			basicAuthHandler.setUserName(userId);
			basicAuthHandler.setPassword(userPwd);
			config.handlers(new ClientHandler[] {
				basicAuthHandler
			});
		}
		return config;
	}

	/**
	 * Builds the one-line summary logged at debug level before each request. Max, Available,
	 * Leased and Pending come from the pool's totals, the two limits come from the manager, and
	 * the idle time comes from the field.
	 */
	private String getConnStats() {
		PoolStats stats = connManager.getTotalStats();
		return "Conn Pool (Max=" + stats.getMax() + ", Available=" + stats.getAvailable() + ", Leased=" + stats.getLeased() + ", Pending=" + stats.getPending() + "); " + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
				"Conn Manager (" + "Max=" + connManager.getMaxTotal() + ", MaxPerHost=" + connManager.getDefaultMaxPerRoute() + ", MaxIdle=" + maxIdle + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
