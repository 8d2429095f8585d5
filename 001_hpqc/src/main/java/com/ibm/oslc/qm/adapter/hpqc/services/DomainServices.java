/*
 * Exposes the domains visible to the current user, either as RDF/XML/JSON data or as HTML pages.
 * The root and {id} paths each have a data method and an HTML method, and JAX-RS picks between
 * them by the requested media type. The HTML methods fill a view model prepared by
 * initViewModelBase with domains and projects from the session's HPQCOSLCManager. They then hand
 * it to a Viewable that renders a JSP. An empty domain list, an 11.0 server with no visible
 * projects, or a domain lookup that fails with 404 renders nonProjNotFound.jsp with a localized
 * message.
 */
package com.ibm.oslc.qm.adapter.hpqc.services;

import com.ibm.oslc.qm.adapter.hpqc.HPQCOSLCManager;
import com.ibm.oslc.qm.adapter.hpqc.data.Domain;
import com.ibm.oslc.qm.adapter.hpqc.data.Project;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.ProjectAssociation;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPServerProperties;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.model.ConfigureDomainsModel;
import com.ibm.oslc.qm.adapter.hpqc.model.DomainViewModel;
import com.ibm.oslc.qm.adapter.hpqc.model.DomainsViewModel;
import com.ibm.oslc.qm.adapter.hpqc.model.ErrorViewModel;
import com.ibm.oslc.qm.adapter.hpqc.model.Viewable;
import com.ibm.oslc.qm.adapter.hpqc.persistence.PersistenceException;
import com.ibm.oslc.qm.adapter.hpqc.persistence.ProjectAssociationManager;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServerException;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServiceException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.List;

import javax.servlet.ServletException;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.eclipse.lyo.oslc4j.core.annotation.OslcService;

/**
 *
 * Service for GET /domains (list of Domains in the system)
 *
 *
 */
@OslcService("http://open-services.net/ns/qm#TestPlan")
@Path("/domains")
public class DomainServices extends ServiceBase {

    private static Logger LOGGER = Logger.getLogger(DomainServices.class);
    
    /**
    *
    * Returns a list of domains and their details in the system
    * @return the list of domains
    * @throws ServerException 
    * @throws URISyntaxException 
    * @throws ServletException 
    * @throws IOException 
     */
    @GET
    @Produces({"application/rdf+xml", "application/xml", MediaType.APPLICATION_JSON})
    public Response getAllDomains()throws RESTException, ServerException, URISyntaxException, ServletException, IOException {
        if (LOGGER.isDebugEnabled())
        {
        	LOGGER.debug("getAllDomains()");
        }
        List<Domain> domainList = getHPQCOSLCManager().getAllDomains();
        // The anonymous GenericEntity subclass keeps the List<Domain> element type at runtime, so
        // the message body writers can serialize the list despite erasure.
        GenericEntity<List<Domain>> entity = new GenericEntity<List<Domain>>(domainList){};
        return setDefaultHeaders(Response.ok(entity)).build();
    }   

    /**
     * Return a view model which represents the list of domains and projects
     * 
     * @return a view model which will be interpreted by a JSP
     * @throws ServerException 
     * @throws URISyntaxException 
     * @throws RESTException 
     * @throws IOException 
     * @throws ServletException 
     */
    @SuppressWarnings("removal")
	@GET
	@Produces(MediaType.TEXT_HTML)
	public Response getAllDomainsHTML() throws ServerException, URISyntaxException, RESTException, ServletException, IOException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getAllDomainsHTML()");
		}
		HPQCOSLCManager manager = getHPQCOSLCManager();
		List<Domain> domains = manager.getAllDomains();
		
		// A user with no domains gets the error page naming their user id instead of an empty
		// list.
		if(domains.isEmpty())
		{
			Viewable landingPage = getErrorLandingPage("DomainServices.UserHasNoProjects");
			return landingPage.getResponse(httpRequest, httpResponse);
		}		
		
		// If user has access to 1 or more domains then show the list of Domains
		DomainsViewModel model = new DomainsViewModel();
		initViewModelBase(model);

		model.getDomains().addAll(domains);

        boolean hasVisibleProjects = false;
		for(Domain domain : domains)
		{
			// Projects already attached to a domain are reused. Only a domain with an empty list
			// triggers a separate getAllProjects call.
			List<Project> projs = domain.getProjects();
			if(projs.isEmpty())
			{
				projs = manager.getAllProjects(domain.getIdentifier());
			}

			// Becomes true once any domain has at least one project, and stays true for the rest
			// of the loop.
			if (!hasVisibleProjects && !projs.isEmpty())
			    hasVisibleProjects = true;

			model.getProjects().put(domain.getIdentifier(), projs);
		}

		// if there are no visible projects on an 11.0 server then show a sorry message
		if (!hasVisibleProjects && getHPQCOSLCManager().getServerVersion().equals(HPServerProperties.Version.V11_0)) {
            // Reached only when every domain has zero projects and the server reports version
            // 11.0. On other versions the page renders with empty project lists.
            Viewable landingPage = getErrorLandingPage("DomainServices.EmptyProjectList");
            return landingPage.getResponse(httpRequest, httpResponse);
        }		  
           
		try
		{
			// A failure to read associations is logged, and the page still renders without
			// association data rather than failing the request.
			List<ProjectAssociation> allAssociations = ProjectAssociationManager.getInstance().getAllAssociations();
			model.addAssociations(allAssociations);
		}
		catch(PersistenceException e)
		{
			LOGGER.error(Messages.getString("DomainServices.CouldNotReadProjectAssociations"), e);
		}

		String title = Messages.getString("PageTitle.AllProjects");
		setTitle(title);		
		
		Viewable preview = new Viewable("/domains/index.jsp", model);
		return preview.getResponse(httpRequest, httpResponse);
	}
	
	/*
	 * Builds a viewable that shows the given error message for the current user
	 */
	private Viewable getErrorLandingPage(String errorMsgKey) throws URISyntaxException, ServiceException, ServerException {

		// The message pattern for the given key receives the current user id as argument {0}. Both
		// error cases of the domain list render this same page.
		ErrorViewModel model = new ErrorViewModel();
		initViewModelBase(model);
		String user = getHPQCOSLCManager().getCurrentUserId();
		String message = MessageFormat.format(Messages.getString(errorMsgKey), user);
		model.setMessage(message);
		return new Viewable("/nonProjNotFound.jsp", model);
	}
	
	@SuppressWarnings("removal")
	@GET
    @Path("config")
    @Produces({MediaType.TEXT_HTML, "*/*"})
    public Response getConfigProjectsHTML() throws ServerException, URISyntaxException, RESTException, ServletException, IOException {
        if (LOGGER.isDebugEnabled()) {
        	LOGGER.debug("getConfigProjectsHTML()");
        }
        HPQCOSLCManager manager = getHPQCOSLCManager();
        List<Domain> domains = manager.getAllDomains();
        
        ConfigureDomainsModel model = new ConfigureDomainsModel();
        initViewModelBase(model);
        
        model.getDomains().addAll(domains);
        
        for(Domain domain : domains) {
            // Unlike the domain list page, every domain's projects are fetched with
            // getAllProjects, whatever projects the Domain already holds.
            List<Project> projs = manager.getAllProjects(domain.getIdentifier());
            model.getProjects().put(domain.getIdentifier(), projs);
        }
        
        // Setup the page so that the "Configure Projects" navigation bar link is selected
        model.initNavBar();
        model.getProjectsLink().setSelected(true);
        showNavigationBar();
        
        Viewable preview = new Viewable("/domains/config.jsp", model);
        return preview.getResponse(this.httpRequest, httpResponse);
    }

    /**
     * Return a specific Domain given its ID.
     * @param id the identifier of the domain
     * @return Domain data for the given id 
     * @throws RESTException 
     * @throws ServerException 
     * @throws URISyntaxException 
     * @throws IOException 
     * @throws ServletException 
     */
    @GET
	@Path("{id}")
	@Produces({"application/rdf+xml", "application/xml",MediaType.APPLICATION_JSON})
	public Response getDomain(@PathParam("id") String id)throws RESTException, ServerException, URISyntaxException, ServletException, IOException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getDomain(" + id + ")");
		}

		// Data form of a single domain. Exceptions from getDomain propagate unchanged, unlike in
		// the HTML variant below.
		Domain domain = getHPQCOSLCManager().getDomain(id);
		return Response.ok(domain).build();
	}

    @SuppressWarnings("removal")
	@GET
    @Path("{id}")
    @Produces({MediaType.TEXT_HTML})
    public Response getDomainHTML(@PathParam("id") String id)throws RESTException, ServerException, URISyntaxException, ServletException, IOException {
        if (LOGGER.isDebugEnabled()) {
        	LOGGER.debug("getDomainHTML("+id+")");
        }

        try
        {
            HPQCOSLCManager manager = getHPQCOSLCManager();
            Domain domain = manager.getDomain(id);
            // The domain and its projects are fetched in two calls, so a 404 from either one leads
            // to the error page below.
            List<Project> projects = manager.getAllProjects(id);
            
            DomainViewModel model = new DomainViewModel();
            initViewModelBase(model);
            model.setDomain(domain);
            model.setProjects(projects);
            
            Viewable preview = new Viewable("/domains/details.jsp", model);
            return preview.getResponse(this.httpRequest, this.httpResponse);
        }
        catch(WebApplicationException e)
        {
            // Only a 404 becomes the error page naming the requested id. Any other status is
            // rethrown unchanged.
            if(Response.Status.NOT_FOUND.getStatusCode() == e.getResponse().getStatus())
            {
                ErrorViewModel model = new ErrorViewModel();
                initViewModelBase(model);
                String message = MessageFormat.format(Messages.getString("DomainServices.ErrorFetchingDomain"), id);
                model.setMessage(message);
                Viewable landingPage = new Viewable("/nonProjNotFound.jsp", model);
                return landingPage.getResponse(httpRequest, httpResponse);
            }
            throw e;
        }
    }
}
