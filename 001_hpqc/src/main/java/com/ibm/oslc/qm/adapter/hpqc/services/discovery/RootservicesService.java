/*
 * Builds the OSLC root services document and serves it as RDF/XML, XML or JSON. All three GET
 * handlers call getRootServices and differ only in the media type they are selected for and in
 * whether handleGETXML or handleGETJSON writes the result. The document advertises the OAuth
 * endpoints, one catalog URL each for QM, CM and RM, a widget catalog and a tracked resource set
 * provider.
 */
package com.ibm.oslc.qm.adapter.hpqc.services.discovery;

import com.ibm.oslc.qm.adapter.hpqc.data.jazz.TrackedResourceSetProvider;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.IHPConstants;
import com.ibm.oslc.qm.adapter.hpqc.persistence.HPConfiguration;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.IConstants;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.OAuth;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.Resource;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.RootServicesOld;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServerException;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServiceException;
import com.ibm.oslc.qm.adapter.hpqc.services.ServiceBase;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBException;

import org.apache.wink.common.annotations.Workspace;

/**
 * This class provides the OSLC Discovery Root Service implementation
 * 
 */
@Path("/rootservices")
@Workspace(workspaceTitle = "OSLC Discovery", collectionTitle = "Rootservices")
public class RootservicesService extends ServiceBase implements IConstants,
		IHPConstants
{
	@GET
	@Produces("application/rdf+xml")
	public Response getRootServicesRDF(@Context HttpServletResponse httpResponse)throws ServiceException, JAXBException, IOException, URISyntaxException, ServerException
	{
		RootServicesOld rootservices = getRootServices();
		return handleGETXML("application/rdf+xml;charset=UTF-8", httpResponse, rootservices);
	}

	@GET
	@Produces( { "application/xml", "text/xml" })
	public Response getRootServicesXML(@Context HttpServletResponse httpResponse) throws ServiceException, JAXBException, IOException, URISyntaxException, ServerException
	{
		RootServicesOld rootservices = getRootServices();
		return handleGETXML("application/xml;charset=UTF-8", httpResponse, rootservices);
	}
	
    @GET
	@Produces( { "application/json", "text/json" })
	public Response getRootServicesJSON(@Context HttpServletResponse httpResponse) throws ServiceException, JAXBException, IOException, URISyntaxException, ServerException
	{
		RootServicesOld rootservices = getRootServices();
		return handleGETJSON(httpResponse, rootservices);
	}
	
	/**
	 * Builds a new document on every call from the current base URLs; nothing is cached, so a
	 * change to the base URL shows up on the next request.
	 */
	public RootServicesOld getRootServices() throws ServiceException, URISyntaxException
	{
		OAuth oauth = new OAuth();

		// Each OAuth endpoint comes from getURI with an "oauth" segment plus the endpoint name;
		// SCRService lists the same endpoints built by string concatenation, so a path change here
		// has to be made there too.
		oauth.setOauthAccessTokenUrl(getURI("oauth", "accessToken"));
		oauth.setOAuthApprovalModuleUrl(getURI("oauth", "approveKey"));
		oauth.setOAuthDomain(getWebBaseUrl());
		oauth.setOAuthRealmName("HPQC");
		oauth.setOAuthRequestConsumerKeyUrl(getURI("oauth", "requestKey"));
		oauth.setOAuthRequestTokenUrl(getURI("oauth", "requestToken"));
		oauth.setOAuthUserAuthorizationUrl(getURI("oauth", "authorize"));

		RootServicesOld ret = new RootServicesOld(oauth);
		
		String baseURL = getWebBaseUrl();
		String requestURI = baseURL + "rootservices";
		
		ret.setAbout(requestURI);
		
		// The path segments passed here match CatalogService's class path and its "cm" and "rm"
		// sub-paths, so each list gets one entry pointing at the root catalog of its OSLC domain.
		ret.getQmServiceProviders().add(new Resource(getURI("catalogs").toString()));
		ret.getCmServiceProviders().add(new Resource(getURI("catalogs", "cm").toString()));
		ret.getRmServiceProviders().add(new Resource(getURI("catalogs", "rm").toString()));
		
		ret.setTitle(Messages.getString("Rootservices.Title"));
		
		String widgetCatalogUrl = getURI("widgetCatalog").toString();
		ret.setWidgetCatalog(new Resource<>(widgetCatalogUrl));
		
		// The same "trs" URI is given to the tracked resource set provider in SCRService, so both
		// discovery documents point to one feed.
		URI trsResource = getURI("trs");
		TrackedResourceSetProvider trsProvider = new TrackedResourceSetProvider(trsResource);
		ret.setTRSProvider(new Resource<TrackedResourceSetProvider>(trsProvider));
		return ret;
	}
}
