/*
 * Builds a services contribution document and serves it only as RDF/XML. getSCR puts together
 * three parts: an Application describing the adapter's context root, its rootservices URL and its
 * OSLC domains; a tracked resource set provider at the "trs" URI; and an OAuth block with the same
 * endpoints and realm as the root services document. Here the OAuth URLs are concatenated onto
 * getServicesBaseUrl instead of built with getURI.
 */
package com.ibm.oslc.qm.adapter.hpqc.services.discovery;

import com.ibm.oslc.qm.adapter.hpqc.data.jazz.Application;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.ServicesContributionResource;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.TrackedResourceSetProvider;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.OAuth;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServerException;
import com.ibm.oslc.qm.adapter.hpqc.services.ServiceBase;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBException;

import org.apache.wink.common.annotations.Workspace;

/**
 * This class provides the OSLC Discovery Services Contribution Resource implementation
 * 
 */

@Path("/scr")
@Workspace(workspaceTitle = "OSLC Discovery", collectionTitle = "SCR")
public class SCRService extends ServiceBase
{
	@GET
	@Produces( { "application/rdf+xml" })
	public Response getSCRDocument() throws ServerException, JAXBException, IOException, URISyntaxException
	{
		ServicesContributionResource scr = getSCR();
		// There is no httpResponse parameter in this method, so the response written to is the
		// field inherited from ServiceBase.
		return handleGETXML("application/rdf+xml;charset=UTF-8", httpResponse, scr);
	}

	private ServicesContributionResource getSCR() throws URISyntaxException
	{
		// Generate the Application resource for this ServicesContributionResource
		URI contextRoot = new URI(getWebBaseUrl());
		Application app = new Application(contextRoot);
		
		URI rootServices = new URI(getWebBaseUrl() + "rootservices");
		app.setRootServices(rootServices);
		
		List<Application.Domain> oslcDomains = new ArrayList<Application.Domain>();
		
		// Only the QM namespace is listed, so this document advertises one OSLC domain.
		oslcDomains.add(new Application.Domain(new URI("http://open-services.net/ns/qm#")));
		
		app.setDomains(oslcDomains);
		
		URI trsResource = getURI("trs");
		TrackedResourceSetProvider trsProvider = new TrackedResourceSetProvider(trsResource);

		// Generate the OAuth details for this ServicesContributionResource
		OAuth oauth = new OAuth();
		
		oauth.setOauthAccessTokenUrl(new URI(getServicesBaseUrl() + "oauth/accessToken"));
		oauth.setOAuthApprovalModuleUrl(new URI(getServicesBaseUrl() + "oauth/approveKey"));
		oauth.setOAuthDomain(getWebBaseUrl());
		oauth.setOAuthRealmName("HPQC");
		oauth.setOAuthRequestConsumerKeyUrl(new URI(getServicesBaseUrl() + "oauth/requestKey"));
		oauth.setOAuthRequestTokenUrl(new URI(getServicesBaseUrl() + "oauth/requestToken"));
		oauth.setOAuthUserAuthorizationUrl(new URI(getServicesBaseUrl() + "oauth/authorize"));
		
		// Generate the ServicesContributionResource
		ServicesContributionResource scr = new ServicesContributionResource();
		scr.setApplication(app);
		scr.setTRSProvider(trsProvider);
		scr.setOAuth(oauth);
		
		return scr;
	}
}
