/*
 * Serves OSLC service provider catalogs for three OSLC domains: QM at the class path, CM under
 * "cm" and RM under "rm". Each domain has a root catalog that links to one catalog per HPQC
 * domain, and a per-domain catalog that lists that domain's projects as inline service providers.
 * Every GET handler builds its catalog with buildRootCatalog or buildDomainCatalog, wraps it in a
 * Resource and passes it to handleGETXML or handleGETJSON from ServiceBase. The XML, RDF and JSON
 * handlers for one path differ only in the media type they are selected for and the content type
 * they write. Root catalog links are formed by appending "domains/<id>" to the request URI, so
 * they land on the matching "domains/{domainName}" handlers of the same OSLC domain.
 */
package com.ibm.oslc.qm.adapter.hpqc.services.discovery;

import com.ibm.oslc.qm.adapter.hpqc.HPQCOSLCManager;
import com.ibm.oslc.qm.adapter.hpqc.data.Domain;
import com.ibm.oslc.qm.adapter.hpqc.data.IQmConstants;
import com.ibm.oslc.qm.adapter.hpqc.data.Project;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.Publisher;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.Resource;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServerException;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServiceException;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServiceProvider;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServiceProviderCatalog;
import com.ibm.oslc.qm.adapter.hpqc.services.ServiceBase;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.JAXBException;

import org.apache.wink.common.annotations.Workspace;

/**
* This class provides the OSLC Discovery Service Provider Catalog implementation
* 
*/

@Path("/catalogs")
@Workspace(workspaceTitle = "OSLC Discovery", collectionTitle = "Catalogs")
public class CatalogService extends ServiceBase implements IQmConstants {
	
	/**
	 * Chooses which OSLC namespace a catalog advertises and which services path each project
	 * provider points at; the builders switch on it, so a new constant needs a case in both.
	 */
	private enum OslcDomain {
		CM, QM, RM;
	}

	/**
	 * QM root catalog at the class path for plain XML clients; the RDF and JSON handlers below
	 * build the identical catalog.
	 */
	@GET
	@Produces( { "application/xml", "text/xml" })
	public Response getQMRootCatalog(@Context HttpServletResponse httpResponse) throws JAXBException, IOException, URISyntaxException, RESTException, ServerException, ServiceException
	{
		ServiceProviderCatalog catalog = this.buildRootCatalog(OslcDomain.QM);
		Resource<ServiceProviderCatalog> resource = new Resource<ServiceProviderCatalog>(
				catalog);
		// The charset is fixed to UTF-8 in the declared content type so it matches what
		// handleGETXML is told to write.
		return handleGETXML("application/xml;charset=UTF-8", httpResponse, resource);
	}

    @GET
	@Produces( { "application/rdf+xml" })
	public Response getQMRootCatalogRDF(@Context HttpServletResponse httpResponse) throws ServiceException, JAXBException, IOException, URISyntaxException, ServerException, RESTException
	{
		ServiceProviderCatalog catalog = this.buildRootCatalog(OslcDomain.QM);
		Resource<ServiceProviderCatalog> resource = new Resource<ServiceProviderCatalog>(
				catalog);
		return handleGETXML("application/rdf+xml;charset=UTF-8", httpResponse, resource);
	}

    /**
     * Same catalog as the XML handler, but handleGETJSON takes no content type argument and picks
     * its own.
     */
    @GET
	@Produces( { "application/json", "text/json" })
	public Response getQMRootCatalogJSON(@Context HttpServletResponse httpResponse) throws ServiceException, JAXBException, IOException, URISyntaxException, ServerException, RESTException
	{
		ServiceProviderCatalog catalog = this.buildRootCatalog(OslcDomain.QM);
		Resource<ServiceProviderCatalog> resource = new Resource<ServiceProviderCatalog>(
				catalog);
		return handleGETJSON(httpResponse, resource);
	}

	/**
	 * domainName is the HPQC domain identifier that the root catalog put into its link; it reaches
	 * buildDomainCatalog and the project lookup without any checking here.
	 */
	@GET
	@Path("domains/{domainName}")
	@Produces( { "application/xml", "text/xml" })
	public Response getQMDomainCatalogXML(
			@PathParam("domainName") String domainName, @Context HttpServletResponse httpResponse) throws ServiceException, JAXBException, IOException, URISyntaxException, ServerException, RESTException
	{
		ServiceProviderCatalog catalog = this.buildDomainCatalog(domainName, OslcDomain.QM);
		Resource<ServiceProviderCatalog> resource = new Resource<ServiceProviderCatalog>(
				catalog);
		return handleGETXML("application/xml;charset=UTF-8", httpResponse, resource);
	}

    @GET
    @Produces( { "application/rdf+xml" })
    @Path("domains/{domainName}")
	public Response getQMDomainCatalogRDF(
			@PathParam("domainName") String domainName, @Context HttpServletResponse httpResponse) throws ServiceException, JAXBException, IOException, URISyntaxException, ServerException, RESTException
	{
		ServiceProviderCatalog catalog = this.buildDomainCatalog(domainName, OslcDomain.QM);
		Resource<ServiceProviderCatalog> resource = new Resource<ServiceProviderCatalog>(
				catalog);
		return handleGETXML("application/rdf+xml;charset=UTF-8", httpResponse, resource);
	}
	
    @GET
	@Path("domains/{domainName}")
	@Produces( { "application/json", "text/json" })
	public Response getQMDomainCatalogJSON(
			@PathParam("domainName") String domainName, @Context HttpServletResponse httpResponse) throws ServiceException, JAXBException, IOException, URISyntaxException, ServerException, RESTException
	{
		ServiceProviderCatalog catalog = this.buildDomainCatalog(domainName, OslcDomain.QM);
		Resource<ServiceProviderCatalog> resource = new Resource<ServiceProviderCatalog>(
				catalog);
		return handleGETJSON(httpResponse, resource);
	}

    /**
     * CM root catalog: the builder is the same, but OslcDomain.CM changes the advertised
     * namespace, and because the request URI now ends in "cm" the domain links become
     * "cm/domains/<id>".
     */
    @GET
	@Produces( { "application/xml", "text/xml" })
	@Path("cm")
	public Response getCMRootCatalog(@Context HttpServletResponse httpResponse) throws JAXBException, IOException, URISyntaxException, RESTException, ServerException, ServiceException
	{
		ServiceProviderCatalog catalog = this.buildRootCatalog(OslcDomain.CM);
		Resource<ServiceProviderCatalog> resource = new Resource<ServiceProviderCatalog>(
				catalog);
		return handleGETXML("application/xml;charset=UTF-8", httpResponse, resource);
	}

    @GET
    @Produces( { "application/rdf+xml" })
    @Path("cm")
	public Response getCMRootCatalogRDF(@Context HttpServletResponse httpResponse) throws ServiceException, JAXBException, IOException, URISyntaxException, ServerException, RESTException
	{
		ServiceProviderCatalog catalog = this.buildRootCatalog(OslcDomain.CM);
		Resource<ServiceProviderCatalog> resource = new Resource<ServiceProviderCatalog>(
				catalog);
		return handleGETXML("application/rdf+xml;charset=UTF-8", httpResponse, resource);
	}

	/**
	 * RM root catalog for XML; like the CM handlers it differs from QM only in the enum constant
	 * and the "rm" path prefix.
	 */
	@GET
	@Produces( { "application/xml", "text/xml" })
	@Path("rm")
	public Response getRMRootCatalog(@Context HttpServletResponse httpResponse) throws JAXBException, IOException, URISyntaxException, RESTException, ServerException, ServiceException
	{
		ServiceProviderCatalog catalog = this.buildRootCatalog(OslcDomain.RM);
		Resource<ServiceProviderCatalog> resource = new Resource<ServiceProviderCatalog>(
				catalog);
		return handleGETXML("application/xml;charset=UTF-8", httpResponse, resource);
	}

    @GET
	@Produces( { "application/json", "text/json" })
    @Path("cm")
	public Response getCMRootCatalogJSON(@Context HttpServletResponse httpResponse) throws ServiceException, JAXBException, IOException, URISyntaxException, ServerException, RESTException
	{
		ServiceProviderCatalog catalog = this.buildRootCatalog(OslcDomain.CM);
		Resource<ServiceProviderCatalog> resource = new Resource<ServiceProviderCatalog>(
				catalog);
		return handleGETJSON(httpResponse, resource);
	}

    @GET
    @Produces( { "application/rdf+xml" })
    @Path("rm")
	public Response getRMRootCatalogRDF(@Context HttpServletResponse httpResponse) throws ServiceException, JAXBException, IOException, URISyntaxException, ServerException, RESTException
	{
		ServiceProviderCatalog catalog = this.buildRootCatalog(OslcDomain.RM);
		Resource<ServiceProviderCatalog> resource = new Resource<ServiceProviderCatalog>(
				catalog);
		return handleGETXML("application/rdf+xml;charset=UTF-8", httpResponse, resource);
	}

    @GET
	@Produces( { "application/json", "text/json" })
    @Path("rm")
	public Response getRMRootCatalogJSON(@Context HttpServletResponse httpResponse) throws ServiceException, JAXBException, IOException, URISyntaxException, ServerException, RESTException
	{
		ServiceProviderCatalog catalog = this.buildRootCatalog(OslcDomain.RM);
		Resource<ServiceProviderCatalog> resource = new Resource<ServiceProviderCatalog>(
				catalog);
		return handleGETJSON(httpResponse, resource);
	}

	/**
	 * CM catalog for one HPQC domain, reached through links of the form
	 * ".../catalogs/cm/domains/<id>" that the CM root catalog produces.
	 */
	@GET
	@Path("cm/domains/{domainName}")
	@Produces( { "application/xml", "text/xml" })
	public Response getCMDomainCatalogXML(
			@PathParam("domainName") String domainName, @Context HttpServletResponse httpResponse) throws ServiceException, JAXBException, IOException, URISyntaxException, ServerException, RESTException
	{
		ServiceProviderCatalog catalog = this.buildDomainCatalog(domainName, OslcDomain.CM);
		Resource<ServiceProviderCatalog> resource = new Resource<ServiceProviderCatalog>(
				catalog);

		return handleGETXML("application/xml;charset=UTF-8", httpResponse, resource);
	}

	@GET
	@Produces( { "application/rdf+xml" })
	@Path("cm/domains/{domainName}")
	public Response getCMDomainCatalogRDF(
			@PathParam("domainName") String domainName, @Context HttpServletResponse httpResponse) throws ServiceException, JAXBException, IOException, URISyntaxException, ServerException, RESTException
	{
		ServiceProviderCatalog catalog = this.buildDomainCatalog(domainName, OslcDomain.CM);
		Resource<ServiceProviderCatalog> resource = new Resource<ServiceProviderCatalog>(
				catalog);

		return handleGETXML("application/rdf+xml;charset=UTF-8", httpResponse, resource);
	}
	
    @GET
	@Path("cm/domains/{domainName}")
	@Produces( { "application/json", "text/json" })
	public Response getCMDomainCatalogJSON(
			@PathParam("domainName") String domainName, @Context HttpServletResponse httpResponse) throws ServiceException, JAXBException, IOException, URISyntaxException, ServerException, RESTException
	{
		ServiceProviderCatalog catalog = this.buildDomainCatalog(domainName, OslcDomain.CM);
		Resource<ServiceProviderCatalog> resource = new Resource<ServiceProviderCatalog>(
				catalog);

		return handleGETJSON(httpResponse, resource);
	}

    /**
     * RM catalog for one HPQC domain; its providers point at each project's "rm/services" URL.
     */
    @GET
	@Path("rm/domains/{domainName}")
	@Produces( { "application/xml", "text/xml" })
	public Response getRMDomainCatalogXML(
			@PathParam("domainName") String domainName, @Context HttpServletResponse httpResponse) throws ServiceException, JAXBException, IOException, URISyntaxException, ServerException, RESTException
	{
		ServiceProviderCatalog catalog = this.buildDomainCatalog(domainName, OslcDomain.RM);
		Resource<ServiceProviderCatalog> resource = new Resource<ServiceProviderCatalog>(
				catalog);

		return handleGETXML("application/xml;charset=UTF-8", httpResponse, resource);
	}

    @GET
	@Produces( { "application/rdf+xml" })
	@Path("rm/domains/{domainName}")
	public Response getRMDomainCatalogRDF(
			@PathParam("domainName") String domainName, @Context HttpServletResponse httpResponse) throws ServiceException, JAXBException, IOException, URISyntaxException, ServerException, RESTException
	{
		ServiceProviderCatalog catalog = this.buildDomainCatalog(domainName, OslcDomain.RM);
		Resource<ServiceProviderCatalog> resource = new Resource<ServiceProviderCatalog>(
				catalog);

		return handleGETXML("application/rdf+xml;charset=UTF-8", httpResponse, resource);
	}
	
    @GET
	@Path("rm/domains/{domainName}")
	@Produces( { "application/json", "text/json" })
	public Response getRMDomainCatalogJSON(
			@PathParam("domainName") String domainName, @Context HttpServletResponse httpResponse) throws ServiceException, JAXBException, IOException, URISyntaxException, ServerException, RESTException
	{
		ServiceProviderCatalog catalog = this.buildDomainCatalog(domainName, OslcDomain.RM);
		Resource<ServiceProviderCatalog> resource = new Resource<ServiceProviderCatalog>(
				catalog);

		return handleGETJSON(httpResponse, resource);
	}

	@SuppressWarnings("unchecked")
	public static Publisher getPublisher(String baseWebURL) throws ServiceException
	{
		Publisher publisher = new Publisher();
		publisher.setIdentifier("http://www.ibm.com/rational/");
		publisher.setAbout(baseWebURL + "rest/application-about");
		publisher.setTitle(Messages.getString("Publisher.Title"));
		String iconUrl = baseWebURL + "theme/hpqc.ico";
		publisher.setIcon(new Resource<String>(iconUrl));
		return publisher;
	}	
	
	/**
	 * Builds the catalog for one HPQC domain: its title is the domain name, and it holds one
	 * inline ServiceProvider for each project that manager.getAllProjects returns. A domain with
	 * no projects yields a catalog with no providers. Exceptions from the manager propagate to the
	 * calling handler.
	 */
	public ServiceProviderCatalog buildDomainCatalog(String hpDomainName, OslcDomain oslcDomain) throws ServiceException, URISyntaxException, ServerException, RESTException
	{
		ServiceProviderCatalog ret = new ServiceProviderCatalog();
		
		// Uses the URI of the current request with its query replaced, so request parameters do
		// not end up in the catalog's about URI; this needs the injected uriInfo and so only works
		// during a request.
		String about = uriInfo.getRequestUriBuilder().replaceQuery("").build().toString();
		ret.setAbout(about);
		ret.setTitle(hpDomainName);
		ret.setDescription(Messages.getString("Catalog.CatalogDocumentDescription"));
		
		// The publisher is rebuilt on each call from the current web base URL, not cached.
		ret.setPublisher(new Resource<Publisher>(getPublisher(this.getWebBaseUrl())));
		
		// Covers all three enum constants without a default, so exactly one namespace resource is
		// added to domains.
		switch(oslcDomain)
		{
		case QM:
			ret.getDomains().add(new Resource("http://open-services.net/ns/qm#"));
			break;
		case CM:
			ret.getDomains().add(new Resource("http://open-services.net/ns/cm#"));
			break;
		case RM:
			ret.getDomains().add(new Resource("http://open-services.net/ns/rm#"));
			break;
		}

		HPQCOSLCManager manager = getHPQCOSLCManager();
		List<Project> projects = manager.getAllProjects(hpDomainName);
		
		// Create a ServiceProvider per Project of the HPQC domain
		for(Project project : projects)
		{
			Resource<ServiceProvider> providerRef = new Resource<ServiceProvider>();
			
			// The context pairs the HPQC domain name with the project identifier and is what
			// getURI uses to build project-scoped links such as the consumer registry below.
			ProjectContext pContext = new ProjectContext(hpDomainName, project.getIdentifier());
			URI consumerRegistryURI = getURI(pContext, "projectAssociations");
			
			String serviceURL;

			// The default branch cannot be hit by the three current constants, but Java requires
			// it so that serviceURL is definitely assigned. If it were ever reached, the whole
			// method would return null instead of a partial catalog.
			switch(oslcDomain) 
			{
			case QM:
				serviceURL = getURI(pContext, "services").toString();
				break;
			case CM:
				// CM and RM put their own segment before "services", so each OSLC domain gets a
				// separate services document per project, while QM uses the unprefixed path.
				serviceURL = getURI(pContext, "cm", "services").toString();
				break;
			case RM:
				serviceURL = getURI(pContext, "rm", "services").toString(); 
				break;
			default:
				return null;
			}

			ServiceProvider provider = new ServiceProvider();
			provider.setAbout(serviceURL);
			provider.setTitle(project.getTitle());
			// Details points to the adapter's web base URL, not to anything project-specific, so
			// every provider in the catalog shares the same details link.
			provider.getDetails().add(new Resource(getWebBaseUrl()));
			provider.setConsumerRegistry(new Resource<>(consumerRegistryURI.toString()));
			
			// The provider is embedded inline instead of being referenced by URL, so clients get
			// the title, services URL and consumer registry without a second request.
			providerRef.setInline(provider);
			
			ret.getServiceProviders().add(providerRef);
		}		
		
		return ret;
	}
	
	/**
	 * Builds the top-level catalog for one OSLC domain: a fixed title and description, the
	 * publisher, one namespace, and one catalog reference for each HPQC domain that
	 * manager.getAllDomains returns. An empty domain list gives a catalog with no references.
	 */
	public ServiceProviderCatalog buildRootCatalog(OslcDomain oslcDomain) throws ServiceException, URISyntaxException, ServerException, RESTException
	{
		ServiceProviderCatalog ret = new ServiceProviderCatalog();
		
		// The stripped request URI serves both as this catalog's about and as the base for the
		// per-domain links built in the loop, so the links follow whichever path (root, "cm" or
		// "rm") was requested.
		String about = uriInfo.getRequestUriBuilder().replaceQuery("").build().toString();
		ret.setAbout(about);
		ret.setTitle(Messages.getString("Catalog.CatalogDocumentTitle"));
		ret.setDescription(Messages.getString("Catalog.CatalogDocumentDescription"));
		
		ret.setPublisher(new Resource<Publisher>(getPublisher(this.getWebBaseUrl())));

		switch(oslcDomain)
		{
		case QM:
			ret.getDomains().add(new Resource("http://open-services.net/ns/qm#"));
			break;
		case CM:
			ret.getDomains().add(new Resource("http://open-services.net/ns/cm#"));
			break;
		case RM:
			ret.getDomains().add(new Resource("http://open-services.net/ns/rm#"));
			break;
		}
		
		// Add a catalog reference per HPQC domain
		HPQCOSLCManager manager = getHPQCOSLCManager();
		List<Domain> domains = manager.getAllDomains();
		for(Domain domain: domains)
		{
			String domainCatAbout = UriBuilder.fromUri(about).path("domains").path(domain.getIdentifier()).build().toString();
			// Unlike the providers in the domain catalog, these entries are references carrying
			// only a URL and a title; the client fetches each domain catalog separately.
			Resource<ServiceProviderCatalog> catRef = new Resource<ServiceProviderCatalog>();
			catRef.setResource(domainCatAbout);
			catRef.setTitle(domain.getTitle());
			
			ret.getServiceProviderCatalogs().add(catRef);
		}
		
		return ret;
	}
}
