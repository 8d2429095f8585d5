/*
 * Reads Jazz server documents over HTTP as RDF, turns them into the adapter's data classes, and
 * registers OAuth consumers on a consumer registry. Each read builds a fresh Wink resource through
 * the inherited createResource, whose configuration is extended here with the Jena providers so
 * that getEntity can parse RDF into annotated classes. The root services document is fetched
 * first, and its discovery URI then leads to dashboard queries. Reads succeed only on status 200
 * and registration on any 2xx; any other status raises ClientWebException carrying the response.
 */
package com.ibm.oslc.qm.adapter.hpqc.client;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.RDF;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.DashboardQuery;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.HomeMenu;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.MenuItem;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.RootServices;
import com.ibm.oslc.qm.adapter.hpqc.persistence.PersistenceException;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.SSLHttpClientInitException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Application;
import javax.xml.datatype.DatatypeConfigurationException;

import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.wink.client.ClientConfig;
import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.ClientWebException;
import org.apache.wink.client.EntityType;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.lyo.oslc4j.core.exception.OslcCoreApplicationException;
import org.eclipse.lyo.oslc4j.provider.jena.JenaModelHelper;
import org.eclipse.lyo.oslc4j.provider.jena.JenaProvidersRegistry;

public class JTSClientManager extends OslcClientManager
{
	protected HttpClient httpClient;

	public JTSClientManager(HttpServletRequest httpRequest)
	{
		super(httpRequest);
	}
	
	/**
	 * Plain unauthenticated GET asking for RDF/XML, with the body read into theClass through the
	 * registered Jena providers. Only status 200 counts as success, so even another 2xx such as
	 * 204 ends in ClientWebException.
	 */
	protected <T> T getResource(String uri, Class<T> theClass) throws KeyManagementException,
			NoSuchAlgorithmException
	{

		ClientResponse response = createResource(uri).accept(new String[] { "application/rdf+xml" }).get();

		int statusCode = response.getStatusCode();
		if(200 == statusCode) {
			return response.getEntity(theClass);
		} else {
			throw new ClientWebException(null, response);
		}
		
	}

	/**
	 * Defaults to the OAuth-protected path.
	 */
	protected <T extends Collection<?>> T getCollection(String uri, final EntityType<T> entityType) throws KeyManagementException, NoSuchAlgorithmException, OAuthRedirectException, IOException, OAuthException, OAuthRedirectException, URISyntaxException, PersistenceException, IllegalStateException, JSONException, SSLHttpClientInitException{
		return getCollection(uri, entityType, false);
	}
	
	protected <T extends Collection<?>> T getCollection(String uri, final EntityType<T> entityType, boolean unprotected) throws KeyManagementException, NoSuchAlgorithmException, OAuthRedirectException, IOException, OAuthException, URISyntaxException, PersistenceException, IllegalStateException, JSONException, SSLHttpClientInitException{
		ClientResponse response = null;

		// An unprotected read is a plain GET. Otherwise the request goes through getOAuthResource
		// with an OSLC-Core-Version 2.0 header, which asks the server for OSLC 2.0
		// representations.
		if(unprotected){
			response = createResource(uri).accept(new String[]{ "application/rdf+xml" }).get();
		}
		else{
			HashMap<String, String> headers = new HashMap<String, String>(); 
			headers.put("OSLC-Core-Version", "2.0");
			response = getOAuthResource(uri, "application/rdf+xml", headers);
		}

		int statusCode = response.getStatusCode();
		if(200 == statusCode) {
			return response.getEntity(entityType);
		} else {
			throw new ClientWebException(null, response);
		}
		
	}
	
	public HomeMenu getSCRHomeMenu(String scrURL) throws KeyManagementException, NoSuchAlgorithmException
	{
		HomeMenu ret = getResource(scrURL, HomeMenu.class);
		
		return ret;
	}
	
	public MenuItem[] getMenuItems(String menuItemsURL) throws KeyManagementException, NoSuchAlgorithmException, OAuthRedirectException, IOException, OAuthException, URISyntaxException, PersistenceException, IllegalStateException, JSONException, SSLHttpClientInitException
	{
		// The anonymous subclass keeps the generic List<MenuItem> type at run time, so the
		// provider knows the element type. An empty list yields a zero-length array.
		EntityType<List<MenuItem>> type = new EntityType<List<MenuItem>>()	{};
		List<MenuItem> items = getCollection(menuItemsURL, type);
		MenuItem[] ret = items.toArray(new MenuItem[items.size()]);
		
		return ret;
	}
	
	/**
	 * Same as the overload below, except that both the connect and read timeouts are set to
	 * timeOut.
	 */
	public RootServices getRootServices(String rootServicesURI, int timeOut)
	throws KeyManagementException, NoSuchAlgorithmException, DatatypeConfigurationException, IllegalAccessException,
	InstantiationException, InvocationTargetException, OslcCoreApplicationException, URISyntaxException,
	NoSuchMethodException {
		
		ClientResponse response;
		
		response = createResource(rootServicesURI, timeOut).accept(new String[]{ "application/rdf+xml" }).get();
		return getRootServicesHelp(rootServicesURI, response);

	}
	
	public RootServices getRootServices(String rootServicesURI) throws KeyManagementException, NoSuchAlgorithmException,
			IllegalArgumentException, SecurityException, DatatypeConfigurationException, IllegalAccessException,
			InstantiationException, InvocationTargetException, OslcCoreApplicationException, URISyntaxException,
			NoSuchMethodException
	{
		ClientResponse response;
		
		response = createResource(rootServicesURI).accept(new String[]{ "application/rdf+xml" }).get();
		
		return getRootServicesHelp(rootServicesURI, response);

	}

	protected RootServices getRootServicesHelp(String rootServicesURI, ClientResponse response)
	throws DatatypeConfigurationException, IllegalAccessException, InstantiationException, InvocationTargetException,
	OslcCoreApplicationException, URISyntaxException, NoSuchMethodException {
		int statusCode = response.getStatusCode();
		if(200 == statusCode) {
			
			Model model = ModelFactory.createDefaultModel();
			model.read(response.getEntity(InputStream.class), rootServicesURI);
			Resource rootServicesResource = model.getResource(rootServicesURI);
			// Adds an rdf:type of the Jazz RootServices class to the document's root resource.
			// fromJenaModel picks resources by type, so without this triple a rootservices
			// document that does not state its own type would map to nothing.
			rootServicesResource.addProperty( RDF.type, model.createResource("http://jazz.net/xmlns/prod/jazz/jfs/1.0/RootServices"));
			
			Object[] results = JenaModelHelper.fromJenaModel(model, RootServices.class);
			// If several resources match, only the first is returned; if none match, the method
			// returns null.
			if(results.length > 0)
			{
				return (RootServices)results[0];
			}
			return null;

		} else {
			throw new ClientWebException(null, response);
		}
	}
	
	public DashboardQuery getDashboardQuery(String rootServiceURI) throws KeyManagementException, NoSuchAlgorithmException, IllegalArgumentException, SecurityException, DatatypeConfigurationException, IllegalAccessException, InstantiationException, InvocationTargetException, OslcCoreApplicationException, URISyntaxException, NoSuchMethodException, OAuthRedirectException, IOException, OAuthException, PersistenceException
	{
		RootServices rootServices = getRootServices(rootServiceURI);
		URI discovery = rootServices.getDiscovery();
		// The type URI is URL-encoded as UTF-8 and appended as a query to the discovery URI, e.g.
		// discovery?type=http%3A%2F%2Fjazz.net%2F… . The result is read with a plain
		// unauthenticated GET.
		String queryParam = URLEncoder.encode("http://jazz.net/xmlns/prod/jazz/dashboard/1.0/DashboardQuery", "UTF-8");
		String url = discovery + "?type=" + queryParam;
		DashboardQuery ret = getResource(url, DashboardQuery.class);
		
		return ret;
	}
	
	public OAuthConsumer registerConsumer(String consumerRegistryURI, String name) throws JSONException, KeyManagementException, NoSuchAlgorithmException
	{
		JSONObject request = new JSONObject();
		
		// The secret is generated locally and never read back from the server. Only the key comes
		// from the response, and both go into the returned consumer.
		String secret = UUID.randomUUID().toString();
		
		request.put("name", name);
		request.put("secret", secret);
		request.put("secretType", "string");
		request.put("trusted", Boolean.TRUE);
		
		// The consumer is marked trusted in the same request, so no separate trust call is needed.
		ClientResponse response = createResource(consumerRegistryURI).contentType("application/json").accept(new String[]{ "application/json" }).post(request.write());
		
		switch(response.getStatusType().getFamily())
		{
			case SUCCESSFUL:
			{
				JSONObject jsonResponse = new JSONObject(response.getEntity(InputStream.class));
				String key = jsonResponse.getString("key"); //$NON-NLS-1$
				 
				// The callback URL and service provider are left null, so the consumer carries
				// only its key and secret.
				return new OAuthConsumer(null, key, secret, null);
			}
			default:
				throw new ClientWebException(null, response);
		}
	}

	@Override
	protected ClientConfig createClientConfig()
	{
		ClientConfig clientConfig = super.createClientConfig();
		
		// Registering the Jena providers lets getEntity turn RDF/XML into the annotated data
		// classes read above, such as HomeMenu and DashboardQuery.
		Application jtsClientApp = new Application()
		{
			@Override
			public Set<Class<?>> getClasses()
			{
				Set<Class<?>> classes = new HashSet<Class<?>>();

				classes.addAll(JenaProvidersRegistry.getProviders());
				
				return classes;
			}
		};

		clientConfig = clientConfig.applications(jtsClientApp);
		return clientConfig;
	}

	/**
	 * Reports the OSLC Requirements Management namespace as this manager's domain.
	 */
	@Override
	protected String getDomain()
	{
		return "http://open-services.net/ns/rm#";
	}

}
