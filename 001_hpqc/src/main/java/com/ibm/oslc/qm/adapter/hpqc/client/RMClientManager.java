/*
 * Acts as a client toward a remote OSLC requirements provider. For a service URI it finds
 * selection dialogs, the requirement creation factory and query capabilities, reads the
 * requirement resource shape to learn which properties hold primary text and status, fetches
 * requirements and collections, and adds or removes links from remote requirements to local test
 * resources. Discovery uses inherited calls that return arrays of dialogs, factories or
 * capabilities, which are then filtered by exact resource-type URI. Shape lookups are memoized in
 * static LRU caches keyed by service URI and shared by every instance. Most fetches send the
 * OSLC-Core-Version 2.0 header, ask for RDF/XML and call checkResponseForErrors before reading the
 * body.
 */
package com.ibm.oslc.qm.adapter.hpqc.client;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.rdf.model.StmtIterator;
import org.apache.jena.vocabulary.RDFS;
import com.ibm.oslc.qm.adapter.hpqc.data.TestCase;
import com.ibm.oslc.qm.adapter.hpqc.data.TestPlan;
import com.ibm.oslc.qm.adapter.hpqc.data.rm.Requirement;
import com.ibm.oslc.qm.adapter.hpqc.data.rm.RequirementCollection;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.IHPConstants;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.persistence.PersistenceException;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.SSLHttpClientInitException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriBuilderException;

import net.oauth.OAuthException;

import org.apache.log4j.Logger;
import org.apache.wink.client.ClientResponse;
import org.apache.wink.common.RestException;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.lyo.oslc4j.core.model.CreationFactory;
import org.eclipse.lyo.oslc4j.core.model.Dialog;
import org.eclipse.lyo.oslc4j.core.model.Property;
import org.eclipse.lyo.oslc4j.core.model.QueryCapability;
import org.eclipse.lyo.oslc4j.core.model.ResourceShape;
import org.eclipse.lyo.oslc4j.provider.jena.JenaModelHelper;
import org.eclipse.lyo.server.oauth.core.token.LRUCache;

/**
 * The Client to an RM Service Provider
 */
public class RMClientManager extends OslcClientManager implements IHPConstants {

	private static Logger LOGGER = Logger.getLogger(RMClientManager.class);
	/**
	 * Matched case-insensitively by getPropertyFromShape against each shape property's title or
	 * name, so a property titled "primary text" also qualifies.
	 */
	public static final String RRC_PRIMARY_TEXT_TITLE = "Primary Text";
	public static final String RRC_STATUS_TITLE = "Status";

	/**
	 * Static, so results are shared across all instances and requests, with up to 20 service URIs
	 * per cache. Values are the discovered property definition URI and may be null when the shape
	 * lacked the property.
	 */
	protected static LRUCache<String, URI> reqPrimaryTextPropertyURICache = new LRUCache<String, URI>(20);
	protected static LRUCache<String, URI> reqStatusPropertyURICache = new LRUCache<String, URI>(20);
	/**
	 * Keyed by property value URI and checked by getLabel before any request is made; holds up to
	 * 200 entries.
	 */
	protected static LRUCache<URI, String> propertyLabelsCache = new LRUCache<URI, String>(200);
	
	public RMClientManager(HttpServletRequest request) {
		super(request);
	}

	/*****************************************
	 * Selection Dialog Discovery RM
	 * @throws SSLHttpClientInitException 
	 *****************************************/

	public Dialog discoverRequirementSelectionDialog( String serviceURI )
	throws KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, IOException,
	OAuthException, URISyntaxException, PersistenceException, RESTException, IllegalStateException, JSONException, SSLHttpClientInitException
	{
		// Both selection-dialog lookups return the first dialog whose resource types include the
		// wanted RM type, or null when none does.
		Dialog[] selectionDialogs = discoverSelectionDialogs(serviceURI);
		return findDialogByType(selectionDialogs, "http://open-services.net/ns/rm#Requirement");
	}

	public Dialog discoverRequirementCollectionSelectionDialog(String serviceURI)
	throws KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, IOException,
	OAuthException, URISyntaxException, PersistenceException, RESTException, IllegalStateException, JSONException, SSLHttpClientInitException
	{
		Dialog[] selectionDialogs = discoverSelectionDialogs(serviceURI);
		return findDialogByType(selectionDialogs, "http://open-services.net/ns/rm#RequirementCollection");
	}

	/**
	 * Scans dialogs in array order and, within each, its resource types; the first exact string
	 * match wins, so if two dialogs declare the same type the earlier one is returned. Returns
	 * null when nothing matches.
	 */
	protected Dialog findDialogByType(Dialog[] dialogs, String resourceType)
	{
		for (Dialog dialog : dialogs) 
		{
			for (URI nextType : dialog.getResourceTypes()) 
			{
				if (nextType.toString().equals(resourceType)) 
				{
					return dialog;
				}
			}
		}
		return null;
	}

	/*****************************************
	 * Discovery RM
	 * @throws SSLHttpClientInitException 
	 *****************************************/
	protected CreationFactory discoveryRequirementFactory(String serviceURI)
	throws KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, 
	IOException, OAuthException, URISyntaxException, PersistenceException, RESTException, IllegalStateException, JSONException, SSLHttpClientInitException
	{
		// A null array from discovery gives null rather than an exception; otherwise the first
		// factory listing the full oslc_rm Requirement type URI is chosen.
		CreationFactory[] creationFactories = discoverCreationFactories( serviceURI );
		if( null==creationFactories ) { return null; }
		for( CreationFactory factory : creationFactories )
		{
			for (URI resourceURI : factory.getResourceTypes()) 
			{
				if ("http://open-services.net/ns/rm#Requirement".equals(resourceURI.toString())) 
				{ 
					return factory; 
				}
			}
		}
		return null;
	}

	public QueryCapability discoveryQueryCapability(String serviceURI, String type)
	throws KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, 
	IOException, OAuthException, URISyntaxException, PersistenceException, RESTException, IllegalStateException, JSONException, SSLHttpClientInitException
	{
		QueryCapability[] queryCapabilities = discoveryQueryCapabilities(serviceURI);
		if( null==queryCapabilities ) { return null; }
		for( QueryCapability c : queryCapabilities )
		{
			for (URI resourceURI : c.getResourceTypes()) 
			{
				if (type.equals(resourceURI.toString())) 
				{ 
					return c; 
				}
			}
		}
		return null;
	}
	/*****************************************
	 * Discovery Labels
	 * @throws SSLHttpClientInitException 
	 *****************************************/

	protected URI getPropertyFromShape( String title, ResourceShape shape )
	{
		// A null title or shape gives null, so a failed shape discovery turns into "not found"
		// instead of an exception. A property matches when its title or its name equals the wanted
		// title ignoring case; the first match in shape order wins and its property definition URI
		// is returned.
		if( title==null || shape==null ) { return null; }
		for (Property p : shape.getProperties() ) 
		{
			if( title.equalsIgnoreCase(p.getTitle()) || title.equalsIgnoreCase(p.getName()) ) 
			{
				return p.getPropertyDefinition();
			}
		}
		return null;
	}

	public String getLabel( URI propertyValue )
	throws KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, IOException,
	OAuthException, URISyntaxException, PersistenceException, RESTException, IllegalStateException, JSONException, SSLHttpClientInitException
	{
		// A cached label is returned with no request.
		if( propertyLabelsCache.containsKey( propertyValue ) )
		{
			return propertyLabelsCache.get( propertyValue );
		}

		String uriString = propertyValue.toString();
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put( "OSLC-Core-Version", "2.0" );
		ClientResponse response = getOAuthResource( uriString, "application/rdf+xml", headers );
		checkResponseForErrors(response);

		Model model = ModelFactory.createDefaultModel();
		// The value URI doubles as the base for parsing, and the label is read from the subject
		// with that same URI; no rdfs:label gives null.
		model.read(response.getEntity(InputStream.class), uriString );

		org.apache.jena.rdf.model.Resource rdfResource = model.getResource( uriString );
		// With several labels Jena returns any one of them; getString needs a literal object.
		Statement s = rdfResource.getProperty( RDFS.label );
		if( null == s ) { return null; }
		return s.getString(); 
	}

	public URI discoverPrimaryTextPropertyURI( String serviceURI )
	throws KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, 
	IOException, OAuthException, URISyntaxException, PersistenceException, RESTException, IllegalStateException, JSONException, SSLHttpClientInitException
	{

		// containsKey rather than a null test on get means a service whose shape had no Primary
		// Text property stays cached as null and is not rediscovered until the entry is evicted
		// from the 20-slot cache.
		if ( reqPrimaryTextPropertyURICache.containsKey ( serviceURI ) ) 
		{
			return reqPrimaryTextPropertyURICache.get ( serviceURI );
		}

		ResourceShape shape = discoverRequirementShape( serviceURI );	
		URI propertyURI =  getPropertyFromShape( RRC_PRIMARY_TEXT_TITLE, shape );

		if ( propertyURI == null )
		{
			LOGGER.warn(MessageFormat.format(Messages.getString("RMClientManager.CouldNotFindPrimaryTextForRequirements"),serviceURI)); //$NON-NLS-1$
		}

		// Stored even when null, following the rule above.
		reqPrimaryTextPropertyURICache.put ( serviceURI, propertyURI);

		return propertyURI;	
	}

	public URI discoverStatusPropertyURI( String serviceURI )
	throws KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, 
	IOException, OAuthException, URISyntaxException, PersistenceException, RESTException, IllegalStateException, JSONException, SSLHttpClientInitException
	{
		// Mirrors the primary text lookup but matches "Status" and uses its own cache, so each of
		// the two lookups may run a shape discovery for the same service.
		if ( reqStatusPropertyURICache.containsKey ( serviceURI ) ) 
		{
			return reqStatusPropertyURICache.get ( serviceURI );
		}

		ResourceShape shape = discoverRequirementShape( serviceURI );
		URI propertyURI =  getPropertyFromShape( RRC_STATUS_TITLE, shape );

		if ( propertyURI == null )
		{
			LOGGER.warn(MessageFormat.format(Messages.getString("RMClientManager.CouldNotFindStatusForRequirements"),serviceURI)); //$NON-NLS-1$
		}

		reqStatusPropertyURICache.put ( serviceURI, propertyURI);

		return propertyURI;	
	}

	protected ResourceShape discoverRequirementShape( String serviceURI )
	throws KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, 
	IOException, OAuthException, URISyntaxException, PersistenceException, RESTException, IllegalStateException, JSONException, SSLHttpClientInitException
	{
		// A null service URI is logged and yields null before any discovery runs.
		if ( serviceURI == null ) { LOGGER.warn(Messages.getString("RMClientManager.NullServiceURI")); return null; } //$NON-NLS-1$

		CreationFactory f = discoveryRequirementFactory( serviceURI );
		if( null==f ) { return null; }
		URI[] shapes = f.getResourceShapes();
		// Only the first shape the factory lists is fetched, e.g. shapes [A, B] uses A; a missing
		// or empty array gives null.
		if( null!=shapes && shapes.length!=0 )
		{
			return fetchResource(shapes[0].toString(), ResourceShape.class);
		}
		return null;
	}


	/*****************************************
	 * Fetch Resources
	 * @throws SSLHttpClientInitException 
	 *****************************************/
	public String getRequirmentXML(String URL) throws IOException, OAuthException,
	URISyntaxException, NoSuchAlgorithmException, KeyManagementException, PersistenceException, RESTException, IllegalStateException, JSONException, SSLHttpClientInitException {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("OSLC-Core-Version", "2.0");
		ClientResponse response;
		response = getOAuthResource(URL, "application/rdf+xml", headers);
		checkResponseForErrors(response);
		// Reads the whole body into memory and decodes it as UTF-8, whatever charset the response
		// declares; the RDF/XML text is returned without parsing.
		return new String(response.getEntity(InputStream.class).readAllBytes(), "UTF-8");
	}
	public RequirementCollection getRequirementCollection(String URL) throws KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, IOException, OAuthException, URISyntaxException, PersistenceException, RESTException, IllegalStateException, JSONException, SSLHttpClientInitException 
	{
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("OSLC-Core-Version", "2.0");
		ClientResponse response;
		response = getOAuthResource(URL, "application/rdf+xml",
				headers);
		checkResponseForErrors(response);
		// The URL must be a valid URI, or URISyntaxException is thrown before the body is read.
		RequirementCollection requirementCollection = new RequirementCollection(
				new URI(URL));
		Model model = ModelFactory.createDefaultModel();
		model.read(response.getEntity(InputStream.class), URL);
		// createResource yields the node for that URI in this model, so statements whose subject
		// is the collection URL are found; using the URL as the read base lets relative subjects
		// resolve to it.
		Resource rdfResource = model.createResource(URL);

		// Get all of the requirements
		org.apache.jena.rdf.model.Property uses = model
				.createProperty("http://open-services.net/ns/rm#uses");
		// Each oslc_rm:uses object must be a resource with a URI: getResource fails on a literal,
		// and a blank node's null URI makes new URI throw.
		StmtIterator i = model.listStatements(rdfResource, uses,
				(RDFNode) null);
		while (i.hasNext()) {
			Statement statement = i.next();
			Resource requirement = statement.getResource();
			requirementCollection.addUses(new URI(requirement.getURI()));
		}

		// Get the title

		org.apache.jena.rdf.model.Property titleProp = model
				.createProperty("http://purl.org/dc/terms/title");
		// With several titles, the last one iterated is kept; the identifier loop below behaves
		// the same way, and both need literal objects for getString.
		i = model.listStatements(rdfResource, titleProp, (RDFNode) null);
		while (i.hasNext()) {
			Statement statement = i.next();
			String title = statement.getString();
			requirementCollection.setTitle(title);
		}

		// Get the identifier
		org.apache.jena.rdf.model.Property idProp = model
				.createProperty("http://purl.org/dc/terms/identifier");
		i = model.listStatements(rdfResource, idProp, (RDFNode) null);
		while (i.hasNext()) {
			Statement statement = i.next();
			String id = statement.getString();
			requirementCollection.setIdentifier(id);
		}
		return requirementCollection;
	}

	/**
	 * Fetches a Requirement.
	 * @throws SSLHttpClientInitException 
	 */
	public Requirement getRequirement(String URL) throws IOException, OAuthException, URISyntaxException, NoSuchAlgorithmException, KeyManagementException, PersistenceException, IllegalStateException, JSONException, SSLHttpClientInitException
	{
		// Sends no extra headers and no error check, leaving conversion of the body to the
		// client's entity reader for Requirement.
		ClientResponse response = getOAuthResource(URL, "application/rdf+xml", null);
		return response . getEntity ( Requirement.class );
	}

	public JSONObject runDashboardQuery(String uri) throws KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, IOException, OAuthException, URISyntaxException, PersistenceException, IllegalStateException, JSONException, SSLHttpClientInitException 
	{
		// The body is read as a JSON object, without the OSLC header or an error check.
		ClientResponse response = getOAuthResource(uri, "application/json", null );
		return response.getEntity(JSONObject.class);
	}


	/*****************************************
	 * Services Needing Discovered URIs RM
	 * @throws SSLHttpClientInitException 
	 *****************************************/
	public void createCollectionValidatedByBacklink( String requirementCollectionUri, TestPlan testPlan ) 
	throws KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, IOException,
	OAuthException, URISyntaxException, PersistenceException, RESTException, IllegalStateException, JSONException, SSLHttpClientInitException
	{
		// Each backlink wrapper only fixes the predicate: oslc_rm:validatedBy for test plans and
		// test cases against collections or requirements, dcterms:references for a local
		// requirement; the inherited createBacklink and removeBacklink do the work.
		createBacklink(requirementCollectionUri, "http://open-services.net/ns/rm#validatedBy", testPlan );
	}

	public void removeCollectionValidatedByBacklink( String requirementCollectionUri, TestPlan testPlan ) 
	throws KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, IOException,
	OAuthException, URISyntaxException, PersistenceException, IllegalStateException, JSONException, SSLHttpClientInitException
	{
		removeBacklink(requirementCollectionUri, "http://open-services.net/ns/rm#validatedBy", testPlan );
	}

	public void createValidatedByBacklink( String requirementUri, TestCase testCase ) 
	throws KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, IOException,
	OAuthException, URISyntaxException, PersistenceException, RESTException, IllegalStateException, JSONException, SSLHttpClientInitException
	{
		createBacklink(requirementUri, "http://open-services.net/ns/rm#validatedBy", testCase );
	}

	public void removeValidatedByBacklink( String requirementUri, TestCase testCase ) 
	throws KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, IOException,
	OAuthException, URISyntaxException, PersistenceException, IllegalStateException, JSONException, SSLHttpClientInitException
	{
		removeBacklink(requirementUri, "http://open-services.net/ns/rm#validatedBy", testCase );
	}

	public void createReferencesLink(String remoteRequirementURI, Requirement hpRequirement) throws KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, IOException, OAuthException, URISyntaxException, PersistenceException, RESTException, IllegalStateException, JSONException, SSLHttpClientInitException {
		createBacklink( remoteRequirementURI, "http://purl.org/dc/terms/references", hpRequirement );
	}

	private String buildReferencesLinkQuery( URI queryBase, String localResourceURI ) {
		UriBuilder builder = UriBuilder.fromUri(queryBase);
		builder.queryParam ("oslc.prefix", "oslc_rm=<http://open-services.net/ns/rm#>,dcterms=<http://purl.org/dc/terms/>");
		builder.queryParam ("oslc.select", "dcterms:title,dcterms:identifier");
		// Note: UriBuilder auto encodes %25 for % so we have to encode each % as another %25, ah well string replacement it is
		builder.queryParam ("oslc.where", "dcterms:references=<" + localResourceURI.replaceAll("%","%25") + ">");

		return builder.build().toString();
	}

	public RequirementCollection[] queryReferencesRequirementCollectionLinks(URI queryBase, String localRequirementFolder) throws KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, IllegalArgumentException, UriBuilderException, IOException, OAuthException, URISyntaxException, PersistenceException, RESTException, IllegalStateException, JSONException, SSLHttpClientInitException {
		// Both reference queries share the query builder, header and RDF/XML parsing; this one
		// also checks the response for errors before reading it.
		String queryURI = buildReferencesLinkQuery( queryBase, localRequirementFolder );

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("OSLC-Core-Version", "2.0");
		ClientResponse response = getOAuthResource(queryURI, "application/rdf+xml", headers);

		checkResponseForErrors(response);

		Model model = ModelFactory.createDefaultModel();
		model.read (response.getEntity(InputStream.class), queryURI);

		try {
			// Maps the model's resources into RequirementCollection objects; any mapping failure
			// is rethrown as Wink's unchecked RestException, so it is not among the declared
			// checked exceptions.
			return (RequirementCollection[]) JenaModelHelper.fromJenaModel( model, RequirementCollection.class);
		} catch (Exception e) {
			throw new RestException ( e );
		}
	}
	
	public Requirement[] queryReferencesRequirementLinks(URI queryBase, String localRequirement) throws KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, IllegalArgumentException, UriBuilderException, IOException, OAuthException, URISyntaxException, PersistenceException, IllegalStateException, JSONException, SSLHttpClientInitException {
		String queryURI = buildReferencesLinkQuery( queryBase, localRequirement );

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("OSLC-Core-Version", "2.0");
		ClientResponse response = getOAuthResource(queryURI, "application/rdf+xml", headers);

		Model model = ModelFactory.createDefaultModel();
		model.read (response.getEntity(InputStream.class), queryURI);

		try {
			// Same mapping and exception wrapping as the collection query, applied to Requirement.
			return (Requirement[]) JenaModelHelper.fromJenaModel( model, Requirement.class);
		} catch (Exception e) {
			throw new RestException ( e );
		}
	}

	@Override
	public String getDomain() {
		// Returns the OSLC RM namespace as this client's domain.
		return "http://open-services.net/ns/rm#";
	}
}
