/*
 * Serves as an HTTP client for OSLC resources held on linked servers. Each call is authenticated
 * in one of two ways. When the configuration enables SSO, it uses a session access token taken
 * from a cookie or an Authorization header. Otherwise it runs a three-legged OAuth 1.0a exchange
 * whose accessor is kept in the servlet session. Public fetch, backlink and suspect methods set
 * headers and call the get/put/post/delete helpers, which pick the authentication path; they then
 * check the status and parse the entity through Jena providers on a Wink RestClient. The server
 * and consumer for a URI are resolved from the configured friends and their root services
 * documents, cached in a static LRU cache shared by all instances.
 */
package com.ibm.oslc.qm.adapter.hpqc.client;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.ReifiedStatement;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.vocabulary.DCTerms;
import com.ibm.oslc.qm.adapter.hpqc.data.QMResource;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.Friend;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.RootServices;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.suspect.SuspectEntriesQuery;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.suspect.SuspectProfile;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.suspect.SuspectServiceProvider;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.persistence.FriendManager;
import com.ibm.oslc.qm.adapter.hpqc.persistence.HPConfiguration;
import com.ibm.oslc.qm.adapter.hpqc.persistence.PersistenceException;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.CommonResource;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.CoverageMap;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.AuthEndpoints;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.SSLHttpClientInitException;
import com.ibm.team.integration.sdk.toolkit.sso.http.clients.HttpClientFactory;
import com.ibm.team.integration.sdk.toolkit.sso.http.clients.SSOHttpClient;
import com.ibm.team.integration.sdk.toolkit.sso.stores.SessionStoreSingleton;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriBuilderException;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;
import net.oauth.OAuthServiceProvider;
import net.oauth.client.OAuthClient;
import net.oauth.client.httpclient3.HttpClient3;

import org.apache.http.StatusLine;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicLineParser;
import org.apache.log4j.Logger;
import org.apache.wink.client.ClientConfig;
import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.EntityType;
import org.apache.wink.client.RestClient;
import org.apache.wink.json4j.JSONException;
import org.eclipse.lyo.oslc4j.core.model.AbstractResource;
import org.eclipse.lyo.oslc4j.core.model.Compact;
import org.eclipse.lyo.oslc4j.core.model.CreationFactory;
import org.eclipse.lyo.oslc4j.core.model.Dialog;
import org.eclipse.lyo.oslc4j.core.model.QueryCapability;
import org.eclipse.lyo.oslc4j.core.model.Service;
import org.eclipse.lyo.oslc4j.core.model.ServiceProvider;
import org.eclipse.lyo.oslc4j.provider.jena.JenaProvidersRegistry;
import org.eclipse.lyo.server.oauth.core.token.LRUCache;

@SuppressWarnings("deprecation")
public class OslcClientManager extends HttpClientManager
{
	private static Logger LOGGER = Logger.getLogger(OslcClientManager.class);

	/**
	 * Root services documents keyed by each friend's root services URI, filled by findRootServices
	 * and findConsumer after a fetch. Being static, the cache is shared across requests and
	 * threads; with a capacity of 20, the least recently used entry is dropped and later
	 * refetched.
	 */
	protected static LRUCache<URI, RootServices> rootServicesCache = new LRUCache<URI, RootServices>(20);

	protected static LRUCache<URI, OAuthConsumer> oAuthConsumerCache = new LRUCache<URI, OAuthConsumer>(20);

	/**
	 * Ties the manager to one servlet request: its session holds the OAuth accessors, its cookies
	 * and Authorization headers supply the SSO token, and it is handed on to JTSClientManager.
	 */
	protected HttpServletRequest request;

	public OslcClientManager(HttpServletRequest req)
	{
		this.request = req;
	}

	/**
	 * Returns silently on any 2xx status. Otherwise it always throws a RESTException: one carrying
	 * the OSLC Error message when that entity can be read, or else one built from the raw
	 * response. The Content-Type match is exact, so a value with parameters, such as a charset
	 * suffix, skips the Error parsing and gets the generic exception.
	 */
	public void checkResponseForErrors(ClientResponse response) throws RESTException
	{
		if (response.getStatusType().getFamily() != Response.Status.Family.SUCCESSFUL)
		{
			try
			{
				String contentType = response.getHeaders().getFirst(HttpHeaders.CONTENT_TYPE);
				LOGGER.debug("Response Content-Type: " + contentType); //$NON-NLS-1$
				if (MediaType.APPLICATION_XML.equals(contentType) || "application/rdf+xml".equals(contentType))
				{
					org.eclipse.lyo.oslc4j.core.model.Error e = response.getEntity(org.eclipse.lyo.oslc4j.core.model.Error.class);
					if (e != null) throw new RESTException(e.getMessage(), response.getStatusCode());
				}
			}
			catch (RESTException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				LOGGER.warn(Messages.getString("OslcClientManager.CouldNotReadOSLCErrorResponse"), e); //$NON-NLS-1$
			}
			finally
			{
				// The finally block also runs while the RESTException is propagating; failures in
				// this debug read are only logged, so they cannot replace the exception in flight.
				if (LOGGER.isDebugEnabled())
				{
					try
					{
						LOGGER.debug(response.getStatusCode() + ": " + response.getEntity(String.class)); //$NON-NLS-1$
					}
					catch (Exception ex)
					{
						LOGGER.error(ex.getMessage(), ex);
					}
				}
			}
			// Reached when the type did not match, no Error entity came back, or parsing it
			// failed.
			throw new RESTException(response);
		}
	}

	/**
	 * GET with Accept application/rdf+xml and OSLC-Core-Version 2.0, then unmarshals into the
	 * given annotated class. If the user has not yet authorized this server, getOAuthResource
	 * throws OAuthRedirectException before any request is sent.
	 */
	public <T> T fetchResource(String uri, Class<T> oslcResourceClass) throws KeyManagementException,
			OAuthRedirectException, NoSuchAlgorithmException, IOException, OAuthException, URISyntaxException,
			PersistenceException, RESTException, IllegalStateException, JSONException, SSLHttpClientInitException
	{
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("OSLC-Core-Version", "2.0");
		ClientResponse response = getOAuthResource(uri, "application/rdf+xml", headers);
		checkResponseForErrors(response);
		return response.getEntity(oslcResourceClass);
	}

	/**
	 * Same flow as fetchResource, but the entity is read as an array for responses that describe
	 * several resources.
	 */
	public <T> T[] fetchResources(String uri, Class<T[]> oslcResourceArrayClass) throws KeyManagementException,
			OAuthRedirectException, NoSuchAlgorithmException, IOException, OAuthException, URISyntaxException,
			PersistenceException, RESTException, IllegalStateException, JSONException, SSLHttpClientInitException
	{
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("OSLC-Core-Version", "2.0"); //$NON-NLS-1$ //$NON-NLS-2$
		ClientResponse response = getOAuthResource(uri, "application/rdf+xml", headers);
		checkResponseForErrors(response);
		return response.getEntity(oslcResourceArrayClass);
	}

	public ServiceProvider fetchServiceProviderDocument(String uri) throws KeyManagementException,
			OAuthRedirectException, NoSuchAlgorithmException, IOException, OAuthException, URISyntaxException,
			PersistenceException, RESTException, IllegalStateException, JSONException, SSLHttpClientInitException
	{
		return fetchResource(uri, ServiceProvider.class);
	}

	/**
	 * Returns the first service whose domain URI string equals the argument exactly. Services
	 * without a domain are skipped, and a null domain never matches, so the result is then null.
	 */
	public Service getDomainService(ServiceProvider provider, String domain)
	{
		Service[] allServices = provider.getServices();
		for (int i = 0; i < allServices.length; i++)
		{
			Service nextService = allServices[i];
			URI nextDomain = nextService.getDomain();
			if (nextDomain != null)
			{
				if (nextDomain.toString().equals(domain)) return nextService;
			}
		}
		return null;
	}

	/**
	 * Each discover method fetches the provider document and selects the service for getDomain();
	 * with the base getDomain() returning null, they all return null.
	 */
	protected Dialog[] discoverCreationDialogs(String serviceURI) throws KeyManagementException,
			OAuthRedirectException, NoSuchAlgorithmException, IOException, OAuthException, URISyntaxException,
			PersistenceException, RESTException, IllegalStateException, JSONException, SSLHttpClientInitException
	{
		ServiceProvider provider = fetchServiceProviderDocument(serviceURI);
		Service service = getDomainService(provider, getDomain());
		if (service == null) return null;
		return service.getCreationDialogs();
	}

	protected Dialog[] discoverSelectionDialogs(String serviceURI) throws KeyManagementException,
			OAuthRedirectException, NoSuchAlgorithmException, IOException, OAuthException, URISyntaxException,
			PersistenceException, RESTException, IllegalStateException, JSONException, SSLHttpClientInitException
	{
		ServiceProvider provider = fetchServiceProviderDocument(serviceURI);
		Service service = getDomainService(provider, getDomain());
		if (service == null) return null;
		return service.getSelectionDialogs();
	}

	protected CreationFactory[] discoverCreationFactories(String serviceURI) throws KeyManagementException,
			OAuthRedirectException, NoSuchAlgorithmException, IOException, OAuthException, URISyntaxException,
			PersistenceException, RESTException, IllegalStateException, JSONException, SSLHttpClientInitException
	{
		ServiceProvider provider = fetchServiceProviderDocument(serviceURI);
		Service service = getDomainService(provider, getDomain());
		if (service == null) return null;
		return service.getCreationFactories();
	}

	protected QueryCapability[] discoveryQueryCapabilities(String serviceURI) throws KeyManagementException,
			OAuthRedirectException, NoSuchAlgorithmException, IOException, OAuthException, URISyntaxException,
			PersistenceException, RESTException, IllegalStateException, JSONException, SSLHttpClientInitException
	{
		ServiceProvider provider = fetchServiceProviderDocument(serviceURI);
		Service service = getDomainService(provider, getDomain());
		if (service == null) return null;
		return service.getQueryCapabilities();
	}

	/**
	 * Asks for the compact representation. The status is not checked here, so whatever entity
	 * arrives is parsed as Compact.
	 */
	public Compact fetchCompact(String uri) throws KeyManagementException, OAuthRedirectException,
			NoSuchAlgorithmException, IOException, OAuthException, URISyntaxException, PersistenceException,
			RESTException, IllegalStateException, JSONException, SSLHttpClientInitException
	{
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("OSLC-Core-Version", "2.0"); //$NON-NLS-1$ //$NON-NLS-2$
		ClientResponse response = getOAuthResource(uri, "application/x-oslc-compact+xml", headers);
		return response.getEntity(Compact.class);
	}

	/**
	 * Returns the domain that this client manager is interested in. Derivative classes should override this
	 * method to specify the domain they're interested in so the client manager can discover the right
	 * service from the Service Provider Document.
	 * 
	 * @return The domain String
	 */
	protected String getDomain()
	{
		// A null domain makes getDomainService match nothing, so every discover method returns
		// null unless this is overridden.
		return null;
	}

	/**
	 * Example: dialog A lists only the default usage and B lists usage X. Asking for X returns B
	 * at once; asking for Y returns A. With no match and no default dialog the result is null.
	 */
	protected Dialog findDialogByUsage(Dialog[] selectionDialogs, String usage)
	{
		Dialog defaultDialog = null;
		for (Dialog d : selectionDialogs)
		{
			// Prefer a dialog whose usage matches; otherwise fall back to the last "default" dialog found.
			for (URI nextUsage : d.getUsages())
			{
				if (nextUsage.toString().equals(usage))
				{
					return d;
				}
				else if (nextUsage.toString().equals("http://open-services.net/ns/core#default")) //$NON-NLS-1$
				{
					defaultDialog = d;
				}
			}
		}
		return defaultDialog;
	}

	/**
	 * Read-modify-write of the remote resource: GET its RDF and keep the ETag, add the link triple
	 * with a titled reification, then PUT the whole model back. The PUT carries If-Match, so the
	 * server can refuse it if the resource changed in between, and that refusal surfaces through
	 * checkResponseForErrors.
	 */
	public void createBacklink(String remoteResourceUri, String linkUri, CommonResource hpResource)
			throws KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, IOException,
			OAuthException, URISyntaxException, PersistenceException, RESTException, IllegalStateException,
			JSONException, SSLHttpClientInitException
	{

		if (LOGGER.isDebugEnabled()) LOGGER.debug("createBacklink()"); //$NON-NLS-1$
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("OSLC-Core-Version", "2.0"); //$NON-NLS-1$

		ClientResponse httpGetResponse = getOAuthResource(remoteResourceUri, "application/rdf+xml", headers);
		// A failed GET aborts before anything is written back.
		if (httpGetResponse.getStatusType().getFamily() != Response.Status.Family.SUCCESSFUL)
			throw new RESTException(httpGetResponse);
		// The ETag may be absent; putOAuthResource then sends no If-Match header.
		String eTag = httpGetResponse.getHeaders().getFirst(HttpHeaders.ETAG);
		if (LOGGER.isDebugEnabled()) LOGGER.debug("Etag is " + eTag); //$NON-NLS-1$

		Model model = ModelFactory.createDefaultModel();

		// The resource URI serves as base, so relative URIs in the document resolve against it and
		// getResource below finds the same node.
		model.read(httpGetResponse.getEntity(InputStream.class), remoteResourceUri);

		Resource reqResource = model.getResource(remoteResourceUri);
		Property linkProperty = model.createProperty(linkUri);
		Resource testCaseResource = model.createResource(hpResource.getAbout().toString());
		Statement s = model.createStatement(reqResource, linkProperty, testCaseResource);
		// The reification records subject, predicate and object as a statement resource carrying
		// the title, e.g. identifier 42 and title Login give the label "42: Login". It does not
		// assert the triple itself, hence the explicit add that follows.
		ReifiedStatement reifStatement = s.createReifiedStatement();
		String label = hpResource.getIdentifier() + ": " + hpResource.getTitle(); //$NON-NLS-1$
		reifStatement.addProperty(DCTerms.title, label);

		model.add(s);

		StringWriter sw = new StringWriter();
		// The default Jena serialization is RDF/XML, which matches the content type sent with the
		// PUT.
		model.write(sw);

		String modifiedRdf = sw.getBuffer().toString();

		ClientResponse httpPutResponse = putOAuthResource(remoteResourceUri, "application/rdf+xml", headers, "application/rdf+xml",
				modifiedRdf, eTag);
		checkResponseForErrors(httpPutResponse);
	}

	/**
	 * Same GET, edit and PUT cycle as createBacklink, but it removes the single triple linking the
	 * remote resource to qmResourceUri; if that triple is absent the model is written back
	 * unchanged. A failed GET is only logged, and a permission_denied OAuth problem is logged as a
	 * 403 rather than thrown.
	 */
	public void removeBacklink(String remoteResourceUri, String linkUri, String qmResourceUri)
			throws KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, IOException,
			OAuthException, URISyntaxException, PersistenceException, IllegalStateException, JSONException,
			SSLHttpClientInitException
	{
		try
		{
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("OSLC-Core-Version", "2.0");

			ClientResponse httpGetResponse = getOAuthResource(remoteResourceUri, "application/rdf+xml",
					headers);
			if (httpGetResponse.getStatusType().getFamily() == Response.Status.Family.SUCCESSFUL)
			{
				String eTag = httpGetResponse.getHeaders().getFirst(HttpHeaders.ETAG);

				Model model = ModelFactory.createDefaultModel();

				// The resource URI is the base URI so that the subject found below matches
				// relative references in the document.
				model.read(httpGetResponse.getEntity(InputStream.class), remoteResourceUri);

				Resource reqResource = model.getResource(remoteResourceUri);
				Property validatedBy = model.createProperty(linkUri);
				Resource testCaseResource = model.createResource(qmResourceUri);
				model.remove(reqResource, validatedBy, testCaseResource);

				StringWriter sw = new StringWriter();
				model.write(sw);

				String modifiedRdf = sw.getBuffer().toString();

				putOAuthResource(remoteResourceUri, "application/rdf+xml", headers,
						"application/rdf+xml", modifiedRdf, eTag);
			}
			else
			{
				LOGGER.warn(MessageFormat.format(Messages.getString("OslcClientManager.FailedToRemoveBacklink"), //$NON-NLS-1$
						httpGetResponse.getStatusCode()));
			}
		}
		catch (OAuthProblemException e)
		{
			// Any other OAuth problem, including token problems, is rethrown to the caller.
			if ("permission_denied".equals(e.getProblem()))
			{ //$NON-NLS-1$				
				LOGGER.warn(MessageFormat.format(Messages.getString("OslcClientManager.FailedToRemoveBacklink"), //$NON-NLS-1$
						Response.Status.FORBIDDEN.getStatusCode()));
			}
			else
			{
				throw e;
			}
		}
	}

	/**
	 * Delegates with the string form of the QM resource's about URI.
	 */
	public void removeBacklink(String remoteResourceUri, String linkUri, QMResource qmResource)
			throws KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, IOException,
			OAuthException, URISyntaxException, PersistenceException, IllegalStateException, JSONException,
			SSLHttpClientInitException
	{
		removeBacklink(remoteResourceUri, linkUri, qmResource.getAbout().toString());
	}
	

	/**
	 * Every request entry point routes on the SSO flag read from the configuration at call time,
	 * and starts with isRetry false.
	 */
	protected ClientResponse getOAuthResource(String URL, String acceptHeader, Map<String, String> headers)
			throws IOException, OAuthException, URISyntaxException, OAuthRedirectException, NoSuchAlgorithmException,
			KeyManagementException, PersistenceException, IllegalStateException, JSONException, SSLHttpClientInitException
	{

		if (HPConfiguration.getInstance().isSSOEnabled()){
			return doOAuthResourceInternalSSO("GET", URL, acceptHeader, headers, null, null, false);
		}else{
		return doOAuthResourceInternal("GET", URL, acceptHeader, headers, null, null, false);}
	}

	/**
	 * If-Match is put into the caller's own map, so a map reused after this call, as in
	 * createBacklink, keeps that header.
	 */
	protected ClientResponse putOAuthResource(String URL, String acceptHeader, Map<String, String> headers,
			String contentType, String content, String eTag)
			throws KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, IOException,
			OAuthException, URISyntaxException, PersistenceException, IllegalStateException, JSONException, SSLHttpClientInitException
	{
		if ((eTag != null) && !"".equals(eTag)) headers.put(HttpHeaders.IF_MATCH, eTag); //$NON-NLS-1$
		
		if (HPConfiguration.getInstance().isSSOEnabled()){
			return doOAuthResourceInternalSSO("PUT", URL, acceptHeader, headers, contentType, content, false);
		}else{
		return doOAuthResourceInternal("PUT", URL, acceptHeader, headers, contentType, content, false);}
	}

	/**
	 * Same If-Match handling as putOAuthResource; the body is sent with a POST.
	 */
	protected ClientResponse postOAuthResource(String URL, String acceptHeader, Map<String, String> headers,
			String contentType, String content, String eTag)
			throws KeyManagementException, IllegalStateException, NoSuchAlgorithmException, URISyntaxException,
			IOException, SSLHttpClientInitException, JSONException, OAuthRedirectException, OAuthException,
			PersistenceException
	{
		if ((eTag != null) && !"".equals(eTag)) headers.put(HttpHeaders.IF_MATCH, eTag); //$NON-NLS-1$
		
		if (HPConfiguration.getInstance().isSSOEnabled()){
			return doOAuthResourceInternalSSO("POST", URL, acceptHeader, headers, contentType, content, false);
		}else{
		return doOAuthResourceInternal("POST", URL, acceptHeader, headers, contentType, content, false);}
	}

	/**
	 * No body or content type is sent with a DELETE.
	 */
	protected ClientResponse deleteOAuthResource(String URL, String acceptHeader, Map<String, String> headers)
			throws KeyManagementException, IllegalStateException, NoSuchAlgorithmException, URISyntaxException,
			IOException, SSLHttpClientInitException, JSONException, OAuthRedirectException, OAuthException,
			PersistenceException
	{
		
		if (HPConfiguration.getInstance().isSSOEnabled()){
			return doOAuthResourceInternalSSO("DELETE", URL, acceptHeader, headers, null, null, false);
		}else{
		return doOAuthResourceInternal("DELETE", URL, acceptHeader, headers, null, null, false);}
	}

	/**
	 * Recurses at most once. Trace: a rejected request token makes doOAuth1Dance clear the tokens
	 * and return null, and this method calls itself with isRetry true. On that pass the accessor
	 * holds no tokens, so a fresh request token is fetched and OAuthRedirectException sends the
	 * user to authorize again.
	 */
	private ClientResponse doOAuthResourceInternal(String method, String URL, String acceptHeader,
			Map<String, String> headers, String contentType, String content, boolean isRetry)
			throws KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, IOException,
			OAuthException, URISyntaxException, PersistenceException
	{

		OAuthAccessor accessor = doOAuth1Dance(URL, isRetry);
		if (accessor == null)
		{ // this means that the request token was bad and so we need to retry
			return doOAuthResourceInternal(method, URL, acceptHeader, headers, contentType, content, true);
		} // Try the request again with a fresh request token
		else
		{
			// Signs a message for this method and URL with the accessor's consumer and tokens; its
			// Authorization header is attached below.
			OAuthMessage message = accessor.newRequestMessage(method, URL, null); //$NON-NLS-1$

			// Adds the authorization header
			org.apache.wink.client.Resource resource = buildResourceFromParams(URL, acceptHeader, headers, null)
					.header(HttpHeaders.CACHE_CONTROL, "no-cache") //$NON-NLS-1$
					.header(HttpHeaders.AUTHORIZATION, message.getAuthorizationHeader("Jazz")); //$NON-NLS-1$ //$NON-NLS-2$
			// Do the HTTP call
			return performHttpCall(method, resource, contentType, content);
		}
	}

	/**
	 * Checks the URL against the SSO coverage map. A covered URL is called directly with the
	 * session token. Any other URL goes through the configured SSO proxy, with the target passed
	 * URL-encoded in the uri parameter, so ':' becomes %3A and '/' becomes %2F. The coverage map
	 * is rebuilt on every call by getCoverageMap.
	 */
	private ClientResponse doOAuthResourceInternalSSO(String method, String URL, String acceptHeader,
			Map<String, String> headers, String contentType, String content, boolean isRetry)
			throws IllegalStateException, URISyntaxException, IOException, SSLHttpClientInitException, JSONException,
			KeyManagementException, NoSuchAlgorithmException
	{

		CoverageMap coverageMap = getCoverageMap();

		// May be null when neither the cookie nor the session header is present; the request is
		// then sent without a session Authorization header.
		String accessToken = parseRequestForJSAToken();

		if (coverageMap.hasPrefix(new URIBuilder(URL).build()))
		{
			org.apache.wink.client.Resource resource = buildResourceFromParams(URL, acceptHeader, headers, accessToken);
			return performHttpCall(method, resource, contentType, content);
		}
		else
		{
			// URLs outside the coverage map go through the SSO proxy
			org.apache.wink.client.Resource resource = buildResourceFromParams(HPConfiguration.getInstance().getSSOProxyURL() + "?uri=" + URLEncoder.encode(URL, "UTF-8"), acceptHeader, headers, accessToken); //$NON-NLS-1$ //$NON-NLS-2$
			ClientResponse response = performHttpCall(method, resource, contentType, content);

			/* If the proxy answers with a pre-authentication helper link, redirect there */
			String preauthURL = response.getHeaders().getFirst("Link");

			// Keeps the text after the first '<' up to the next space as the helper location.
			if (preauthURL != null && preauthURL.contains("help"))
			{
				preauthURL = preauthURL.split("<")[1];
				preauthURL = preauthURL.split(" ")[0];

				// The status is rewritten to 302 with a Location header so callers handle this
				// answer as a redirect to the pre-authentication page.
				response.setStatusCode(302);
				response.getHeaders().add("Location", preauthURL);
				return response;
			}

			// Restores the status and message of the proxied server from the proxy's wrapper
			// headers.
			response = mapProxiedResponse(response);

			return response;
		}
	}

	/**
	 * Sets the content type only when one is given and non-empty. A method other than GET, PUT,
	 * POST or DELETE sends nothing and returns null.
	 */
	private ClientResponse performHttpCall(String method, org.apache.wink.client.Resource resource,
			String contentType, String content)
	{
		if (contentType != null && !"".equals(contentType))
		{
			resource.contentType(contentType);
		}

		ClientResponse response = null;

		if (method.equals("GET"))
		{
			response = resource.get();
		}
		else if (method.equals("PUT"))
		{
			response = resource.put(content);
		}
		else if (method.equals("POST"))
		{
			response = resource.post(content);
		}
		else if (method.equals("DELETE"))
		{
			response = resource.delete();
		}

		return response;
	}

	/**
	 * One accessor per consumer is kept in the HTTP session under the consumer key plus
	 * "oAuthAccessor". With an access token it is returned as is. With only a request token, set
	 * when the user returns from authorizing, that token is exchanged by POST. With no tokens, a
	 * new accessor is stored, a request token obtained, and OAuthRedirectException thrown with the
	 * authorization URL. A URI with no matching friend yields a 403 plain-text response.
	 */
	private OAuthAccessor doOAuth1Dance(String URL, boolean isRetry)
			throws PersistenceException, IOException, OAuthException, URISyntaxException
	{
		OAuthClient client = new OAuthClient(new HttpClient3(new TestHttpClientPool()));
		OAuthConsumer consumer = findConsumer(URL);
		if (consumer != null && consumer.consumerKey != null)
		{
			String accessorSessionKey = consumer.consumerKey + "oAuthAccessor";
			OAuthAccessor accessor = (OAuthAccessor) request.getSession().getAttribute(accessorSessionKey);
			if ((accessor != null) && ((accessor.accessToken != null) || (accessor.requestToken != null)))
			{
				if (accessor.accessToken == null)
				{ // Could exchange the request token
					try
					{
						client.getAccessToken(accessor, "POST", null);
						// The request token is spent once exchanged; clearing it keeps later calls
						// on the access-token path.
						accessor.requestToken = null;
						if (LOGGER.isDebugEnabled()) LOGGER.debug("Access Token obtained"); //$NON-NLS-1$
					}
					catch (OAuthProblemException e)
					{
						if (isTokenProblem(e))
						{
							LOGGER.error(Messages.getString("OslcClientManager.OAuthProblemExchangingRequestToken"), //$NON-NLS-1$
									e);
							accessor.requestToken = null; // null it out in the accessor and try again
							accessor.tokenSecret = null;
							// If we have retried once to exchange request tokens.
							if (isRetry)
							{
								throw new WebApplicationException(e, Response.Status.FORBIDDEN);// Error out
							}
							// Otherwise, return a null accessor and retry
							return null;
						}
						// OAuth problems that isTokenProblem does not list propagate unchanged.
						throw e;
					}
				}
				return accessor;
			}
			else
			{
				// Stored in the session before the token request so that the same object, filled
				// in by getRequestToken, is found again when the user comes back from
				// authorization.
				accessor = new OAuthAccessor(consumer);
				// Store the accessor in the local session
				request.getSession().setAttribute(accessorSessionKey, accessor);
				if (LOGGER.isDebugEnabled()) LOGGER.debug("getRequestToken()"); //$NON-NLS-1$
				client.getRequestToken(accessor);
				if (LOGGER.isDebugEnabled()) LOGGER.debug("Request Token obtained");

				String authorizationURL = accessor.consumer.serviceProvider.userAuthorizationURL;
				throw new OAuthRedirectException(authorizationURL, accessor);
			}
		}
		else
		{
			String message = MessageFormat.format(Messages.getString("OAuth.NoMatchingFriend"), URL);
			LOGGER.warn(message);
			throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN).entity(message).type(MediaType.TEXT_PLAIN).build());
		}
	}

	/**
	 * The proxy wraps the real answer. A status line such as "HTTP/1.1 404 Not Found" in
	 * X-Wrapped-Status-Line sets status 404, and X-Wrapped-Message replaces the message. Missing
	 * or empty headers leave the response unchanged.
	 */
	private ClientResponse mapProxiedResponse(ClientResponse response)
	{

		BasicLineParser lineParser = new BasicLineParser();

		String proxiedResponseStatus = response.getHeaders().getFirst("X-Wrapped-Status-Line");
		if (!(proxiedResponseStatus == null || proxiedResponseStatus.equals("")))
		{
			StatusLine statusLine = BasicLineParser.parseStatusLine(proxiedResponseStatus, lineParser);
			response.setStatusCode(statusLine.getStatusCode());
		}

		String proxiedResponseMessage = response.getHeaders().getFirst("X-Wrapped-Message");
		if (!(proxiedResponseMessage == null || proxiedResponseMessage.equals("")))
		{
			response.setMessage(proxiedResponseMessage);
		}

		return response;

	}

	/**
	 * Each call discovers the sign-in and coverage map endpoints from the configured discovery
	 * URL, configures and initializes a new SSO client, and asks it for the map, so every SSO
	 * request repeats this network work.
	 */
	private CoverageMap getCoverageMap()
			throws URISyntaxException, IOException, SSLHttpClientInitException, IllegalStateException, JSONException
	{

		HPConfiguration hpConfig = HPConfiguration.getInstance();

		AuthEndpoints authEndpoints = AuthEndpoints.getEndpointsFromDiscoveryUrl(hpConfig.getSSODiscoveryURL());

		SSOHttpClient ssoHttpClient = HttpClientFactory.getInsecureSSOHttpClient();

		ssoHttpClient.configureEndpoints(new URI(authEndpoints.getSessionSigninUri()),
				new URI(authEndpoints.getCoverMapUri()));

		ssoHttpClient.initialize();

		return ssoHttpClient.getCoverageMap();
	}

	/**
	 * The first cookie whose name matches the configured cookie ID, ignoring case, is the key into
	 * the session store that holds the access token. Without such a cookie, the Authorization
	 * headers are scanned instead. Null is returned when neither source yields a token.
	 */
	private String parseRequestForJSAToken()
	{

		String cookieValue = null;
		String accessToken = null;

		Cookie[] cookies = request.getCookies();
		if (cookies != null)
		{
			for (Cookie cookie : cookies)
			{
				if (cookie.getName().equalsIgnoreCase(HPConfiguration.getInstance().getSSOCookieID()))
				{
					cookieValue = cookie.getValue();
					break;
				}
			}
		}
		if (cookieValue != null)
		{
			// Cookie takes precedence: the header path below is only used when no matching cookie
			// exists.
			accessToken = SessionStoreSingleton.getInstance().getSessionTokenForkey(cookieValue).getAccessToken();
		}
		else
		{
			// request JSA Session Header instead
			Enumeration<String> enumer = request.getHeaders("Authorization");
			while (enumer.hasMoreElements())
			{
				String header = enumer.nextElement();
				if (header.startsWith("X-Jazz-Session"))
				{
					// Example: "X-Jazz-Session abc" yields "abc". When several headers match, the
					// last one wins because the loop does not stop.
					accessToken = header.split(" ")[1]; // X-Jazz-Session <token>
				}
			}

		}

		return accessToken;
	}

	/**
	 * The session header written here has the same "X-Jazz-Session <token>" form that
	 * parseRequestForJSAToken reads. Each extra header is sent with a single value, and a null or
	 * empty map adds nothing.
	 */
	private org.apache.wink.client.Resource buildResourceFromParams(String URL, String acceptHeader, Map<String, String> headers, String jsaToken) throws KeyManagementException, NoSuchAlgorithmException
	{
		org.apache.wink.client.Resource resource = createResourceWithProviders(URL);

		if (jsaToken != null)
		{
			resource.header("Authorization", new String[] { MessageFormat.format("{0} {1}", "X-Jazz-Session",jsaToken) }); //$NON-NLS-1$
		}

		/**
		 * Set the accept header
		 */
		if (acceptHeader != null)
		{
			resource = resource.accept(new String[] { acceptHeader });
		}
		/**
		 * Handle any additional headers
		 */
		if ((headers != null) && (headers.size() != 0))
		{
			for (Map.Entry<String, String> entry : headers.entrySet())
			{
				resource.header(entry.getKey(), new String[] { entry.getValue() });
			}
		}
		return resource;
	}

	/**
	 * Builds a new RestClient for every resource, with the Jena providers registered so RDF/XML
	 * bodies map to and from the OSLC-annotated classes used by getEntity.
	 */
	protected org.apache.wink.client.Resource createResourceWithProviders(String URL)
	{

		ClientConfig config = createClientConfig();
		Application app = new Application()
		{
			public Set<Class<?>> getClasses()
			{
				Set<Class<?>> classes = new HashSet<Class<?>>();
				classes.addAll(JenaProvidersRegistry.getProviders());
				return classes;
			}
		};

		config = config.applications(new Application[] { app });
		RestClient restClient = new RestClient(config);
		return restClient.resource(URL);
	}

	/**
	 * Only these problem codes lead doOAuth1Dance to discard the tokens and retry; the first is
	 * compared ignoring case, the rest exactly.
	 */
	protected boolean isTokenProblem(OAuthProblemException e)
	{
		return ((e.getProblem().equalsIgnoreCase("invalid_expired_token")) || (e.getProblem().equals("token_expired")) || (e.getProblem().equals("token_rejected")) || (e.getProblem().equals("token_used")) || (e.getProblem().equals("additional_authorization_required")));
	}

	/**
	 * The domain list is split on a comma with an optional following space, so "A, B" becomes "A"
	 * and "B", and the URI matches when it starts with either. A null list never matches; an empty
	 * list splits into one empty entry, which every URI starts with.
	 */
	protected boolean matchesOAuthDomain(String uri, String oAuthDomain)
	{
		if (oAuthDomain != null)
		{
			String[] splitDomains = oAuthDomain.split(", ?"); //$NON-NLS-1$
			for (String next : splitDomains)
			{
				if (uri.startsWith(next)) return true;
			}
		}
		return false;
	}

	/**
	 * Removing the raw path leaves scheme, host and port. For a root services URI with path
	 * /jts/rootservices, a resource matches when it starts with the same scheme, host and port.
	 */
	protected boolean matchesWebHost(URI rootServicesURI, String resourceUri)
	{
		String rootServicesPath = rootServicesURI.getRawPath();
		String contextRoot = rootServicesURI.toString().replaceFirst(rootServicesPath, "");
		return resourceUri.startsWith(contextRoot);
	}

	/**
	 * The request token, authorization and access token URLs come from the root services document;
	 * key and secret come from the friend.
	 */
	protected OAuthConsumer createConsumer(Friend friend, RootServices rootServices)
	{

		OAuthServiceProvider provider = new OAuthServiceProvider(rootServices.getOAuthRequestTokenURL().toString(),
				rootServices.getOAuthAuthorizationURL().toString(), rootServices.getOAuthAccessTokenURL().toString());
		OAuthConsumer consumer = new OAuthConsumer("", friend.getConsumerKey(), friend.getConsumerSecret(), provider);;

		return consumer;
	}

	/**
	 * First pass: friends whose root services are cached, matched by OAuth domain; a cached friend
	 * that does not match is not refetched. Second pass: uncached friends on the same web host are
	 * fetched, cached, then matched. A failing friend is logged and skipped, and null means no
	 * friend covers the URI.
	 */
	public RootServices findRootServices(String resourceURI) throws PersistenceException
	{
		List<Friend> friends = FriendManager.getInstance().getFriends();
		List<Friend> notCached = new ArrayList<Friend>(); // List of friends that didn't get resolved from the
															// cache
		for (Friend friend : friends)
		{
			RootServices rootServices = rootServicesCache.get(friend.getRootServices());
			if (rootServices == null)
			{
				notCached.add(friend); // Not found in the cache. Maybe it's a better master of this URI
				continue;
			}
			// First check to see if the resource URI matches the domains from the oauth config
			String oAuthDomain = rootServices.getOAuthDomain();
			if (matchesOAuthDomain(resourceURI, oAuthDomain)) return rootServices;
		}
		// Check the notCached list to see if there's a better master of the resource
		for (Friend friend : notCached)
		{
			try
			{
				URI rootServicesURI = friend.getRootServices();
				if (!matchesWebHost(rootServicesURI, resourceURI)) continue; // Does not share the same root web page
																				// address
				JTSClientManager manager = new JTSClientManager(request);
				RootServices rootServices = manager.getRootServices(rootServicesURI.toString());
				if (rootServices == null) continue; // Couldn't fetch the root services for some reason
				rootServicesCache.put(rootServicesURI, rootServices); // Update the cache since this fetched
																		// RootServices was not in the cache
				// First check to see if the resource URI matches the domains from the oauth config
				String oAuthDomain = rootServices.getOAuthDomain();
				if (!matchesOAuthDomain(resourceURI, oAuthDomain)) continue;
				return rootServices;
			}
			catch (Exception e)
			{
				LOGGER.warn(MessageFormat.format(Messages.getString("OslcClientManager.CouldNotConnectToFriend"), //$NON-NLS-1$
						friend.getTitle()), e);
			}
		}
		return null;
	}

	/**
	 * Same two passes as findRootServices, but the second pass has no web-host filter and passes
	 * 10000 to getRootServices. Every uncached friend may be fetched until one matches, and each
	 * fetched document is cached even when it does not match, so later calls resolve it in the
	 * first pass.
	 */
	public OAuthConsumer findConsumer(String resourceURI) throws PersistenceException
	{
		List<Friend> friends = FriendManager.getInstance().getFriends();
		List<Friend> notCached = new ArrayList<Friend>(); // List of friends that didn't get resolved from the
															// cache
		for (Friend friend : friends)
		{
			RootServices rootServices = rootServicesCache.get(friend.getRootServices());
			if (rootServices == null)
			{
				notCached.add(friend); // Not found in the cache. Maybe it's a better master of this URI
				continue;
			}
			// First check to see if the resource URI matches the domains from the oauth config
			String oAuthDomain = rootServices.getOAuthDomain();
			if (matchesOAuthDomain(resourceURI, oAuthDomain))
			{
				return createConsumer(friend, rootServices);
			}
		}
		// Check the notCached list to see if there's a better master of the resource
		for (Friend friend : notCached)
		{
			try
			{
				URI rootServicesURI = friend.getRootServices();
				JTSClientManager manager = new JTSClientManager(request);
				RootServices rootServices = manager.getRootServices(rootServicesURI.toString(), 10000);
				if (rootServices == null) continue; // Couldn't fetch the root services for some reason
				rootServicesCache.put(rootServicesURI, rootServices); // Update the cache since this fetched
																		// RootServices was not in the cache
				// First check to see if the resource URI matches the domains from the oauth config
				String oAuthDomain = rootServices.getOAuthDomain();
				if (!matchesOAuthDomain(resourceURI, oAuthDomain)) continue;
				return createConsumer(friend, rootServices);
			}
			catch (Exception e)
			{
				LOGGER.warn(MessageFormat.format(Messages.getString("OslcClientManager.CouldNotConnectToFriend"), //$NON-NLS-1$
						friend.getTitle()), e);
			}
		}
		return null;
	}

	/**
	 * Returns null when no root services or no suspect provider covers the service URI. Otherwise
	 * it queries the profiles service with the serviceProvider parameter; the anonymous EntityType
	 * subclass keeps the List element type for unmarshalling.
	 */
	public List<SuspectProfile> discoverSuspectProfiles(String serviceURI) throws PersistenceException,
			KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, IOException, OAuthException,
			URISyntaxException, RESTException, IllegalStateException, JSONException, SSLHttpClientInitException
	{
		RootServices rootservices = findRootServices(serviceURI);
		if (rootservices == null) return null;
		SuspectServiceProvider suspectProvider = rootservices.getSuspectProvider();
		if (suspectProvider == null) return null;
		URI uri = UriBuilder.fromUri(suspectProvider.getSuspectProfilesService())
				.queryParam("serviceProvider", serviceURI).build();
		// Retrieve the resource from OAuth protected server with the selected content type for the
		// response
		ClientResponse response = getOAuthResource(uri.toString(), "application/rdf+xml", null);
		checkResponseForErrors(response);
		return response.getEntity(new EntityType<List<SuspectProfile>>()
		{
		});
	}

	/**
	 * Collects each resource's about URI and delegates to getSuspectStatus.
	 */
	public SuspectEntriesQuery getResourcesSuspectStatus(SuspectProfile profile, Collection<? extends AbstractResource> resources)
			throws KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, PersistenceException,
			IOException, OAuthException, URISyntaxException, RESTException, IllegalStateException,
			IllegalArgumentException, UriBuilderException, JSONException, SSLHttpClientInitException
	{
		ArrayList<String> resourceURIs = new ArrayList<String>();
		for (AbstractResource r : resources)
		{
			resourceURIs.add(r.getAbout().toString());
		}
		return getSuspectStatus(profile, resourceURIs);
	}

	/**
	 * Root services are looked up from the profile's URI; a missing document or suspect provider
	 * is logged and gives null. The query carries one suspectProfile parameter and one target
	 * parameter per resource URI.
	 */
	public SuspectEntriesQuery getSuspectStatus(SuspectProfile profile, Collection<String> resourceURIs)
			throws PersistenceException, KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException,
			IOException, OAuthException, URISyntaxException, RESTException, IllegalStateException,
			IllegalArgumentException, UriBuilderException, JSONException, SSLHttpClientInitException
	{
		RootServices rootservices = findRootServices(profile.getAbout().toString());
		if (rootservices == null)
		{
			String message = MessageFormat.format(Messages.getString("Common.NoRootservicesForResource"), //$NON-NLS-1$
					profile.getAbout().toString());
			LOGGER.warn(message);
			return null;
		}
		SuspectServiceProvider provider = rootservices.getSuspectProvider();
		if (provider == null)
		{
			String message = MessageFormat.format(Messages.getString("RMClientManager.NoSuspectProvider"), //$NON-NLS-1$
					rootservices.getAbout().toString());
			LOGGER.warn(message);
			return null;
		}
		UriBuilder uriBuilder = UriBuilder.fromUri(provider.getSuspectEntriesService());
		uriBuilder.queryParam("suspectProfile", profile.getAbout().toString());
		for (String uri : resourceURIs)
		{
			// Each '%' is escaped first, so a%20b is sent as a%2520b.
			uriBuilder.queryParam("target", uri.replaceAll("%", "%25")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// request the response from the OAuth protected server with the selected content type
		ClientResponse response = getOAuthResource(uriBuilder.build().toString(), "application/rdf+xml", null);
		checkResponseForErrors(response);
		return response.getEntity(SuspectEntriesQuery.class);
	}

	/**
	 * DELETE on the suspect entry URI clears it; any non-2xx answer becomes a RESTException.
	 */
	public void clearSuspicion(String suspectEntry) throws KeyManagementException, OAuthRedirectException,
			NoSuchAlgorithmException,
			IOException, OAuthException, URISyntaxException, PersistenceException, RESTException, IllegalStateException,
			SSLHttpClientInitException, JSONException
	{

		ClientResponse response = deleteOAuthResource(suspectEntry, "application/rdf+xml", null);
		checkResponseForErrors(response);

	}
}
