/*
 * Serves the REST endpoints under a domain's projects path. They cover project listings, a single
 * project as a resource container or as an HTML redirect, a configuration page, project
 * associations, users, favorites and suspect profiles. Most handlers first turn the domain and
 * project path segments into a ProjectContext through the manager from getHPQCOSLCManager, then
 * call that manager or the ProjectAssociationManager and SuspectProfileManager singletons. The
 * four handlers that add or remove associations and suspect profiles call isAdmin first and return
 * 403 before touching any stored state. Suspect-profile listing merges the project's stored
 * selections with profiles discovered from each associated provider's services URI.
 */
package com.ibm.oslc.qm.adapter.hpqc.services;

import com.ibm.oslc.qm.adapter.hpqc.HPQCOSLCManager;
import com.ibm.oslc.qm.adapter.hpqc.client.OAuthRedirectException;
import com.ibm.oslc.qm.adapter.hpqc.client.OslcClientManager;
import com.ibm.oslc.qm.adapter.hpqc.client.RMClientManager;
import com.ibm.oslc.qm.adapter.hpqc.data.Project;
import com.ibm.oslc.qm.adapter.hpqc.data.ResourceContainer;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.AssociatedServiceProvider;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.ProjectAssociation;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.suspect.SuspectProfile;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.UnauthorizedException;
import com.ibm.oslc.qm.adapter.hpqc.model.ConfigureProjectsViewModel;
import com.ibm.oslc.qm.adapter.hpqc.model.Viewable;
import com.ibm.oslc.qm.adapter.hpqc.persistence.HPConfiguration;
import com.ibm.oslc.qm.adapter.hpqc.persistence.PersistenceException;
import com.ibm.oslc.qm.adapter.hpqc.persistence.ProjectAssociationManager;
import com.ibm.oslc.qm.adapter.hpqc.persistence.SuspectProfileManager;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.JazzProjectAssociation;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.Person;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServerException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.servlet.ServletException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;
import org.apache.wink.client.ClientWebException;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.lyo.oslc4j.core.annotation.OslcService;

/**
 * Registered as an OSLC service for the TestPlan type; the class-level path makes every handler
 * relative to /domains/{domainName}/projects, so each method receives domainName as a path
 * parameter.
 */
@OslcService("http://open-services.net/ns/qm#TestPlan")
@Path("/domains/{domainName}/projects")
public class ProjectServices extends ServiceBase {

    /*
     * Logger object.
     */
    private static Logger LOGGER = Logger.getLogger(ProjectServices.class);

    /**
     * 
     * Get all of the projects in the HPQC server
     * 
     * @return A list of all projects.
     * @throws IOException
     * @throws ServletException
     * @throws URISyntaxException
     */
    @GET
    @Produces({ "text/turtle", "application/rdf+xml",
            "application/xml", MediaType.APPLICATION_JSON })
    public Response getAllProjects(@PathParam("domainName") String domainName)
            throws RESTException, ServerException, URISyntaxException, ServletException,
            IOException {
		// Guarded so the log string is only concatenated when debug logging is enabled.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getAllProjects(" + domainName + ")");
		}

		// No ProjectContext is resolved here; the manager lists projects by domain name alone.
		List<Project> projectList = getHPQCOSLCManager().getAllProjects(
				domainName);
		// The anonymous subclass keeps the generic List<Project> type, which erasure would
		// otherwise lose, so the JAX-RS providers can choose a writer for the element type.
		GenericEntity<List<Project>> entity = new GenericEntity<List<Project>>(
				projectList) {
		};

		// setDefaultHeaders adds the base class's standard headers; the single-project response
		// below is built without it.
		return setDefaultHeaders(Response.ok(entity)).build();
	}

	@GET
	@Path("{projectName}")
	@Produces({"text/turtle", "application/rdf+xml", "application/xml",
			MediaType.APPLICATION_JSON })
	public Response getProject(@PathParam("domainName") String domainName,
			@PathParam("projectName") String projectName) throws RESTException,
			ServerException, URISyntaxException, ServletException,
			IOException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getProject(" + domainName + "., " + projectName + ")");
		}
		String accept = httpRequest.getHeader("Accept");
		if("*/*".equals(accept)) {
			return getProjectHTML(domainName, projectName);
		}

		HPQCOSLCManager hpqcOSLCManager = getHPQCOSLCManager();
		// The domain and project names are resolved into the context that every later manager call
		// for this project takes.
		ProjectContext context = hpqcOSLCManager.getCaseProjectContext(domainName, projectName);
		String webBase = getWebBaseUrl();

		// The container is built from this server's web base URL together with the resolved
		// context.
		ResourceContainer container = getHPQCOSLCManager().getResourceContainer(webBase, context);

		return Response.ok(container).build();
	}

	@GET
	@Path("{projectName}")
	@Produces({MediaType.TEXT_HTML })
	public Response getProjectHTML(@PathParam("domainName") String domainName,
			@PathParam("projectName") String projectName) throws RESTException,
			ServerException, URISyntaxException, ServletException,
			IOException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getProjectHTML(" + domainName + "., " + projectName + ")");
		}
		try {
			HPQCOSLCManager manager = getHPQCOSLCManager();
			ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
			// The dashboard URI is formed by getURI from the context and the path segments
			// testPlans and dashboard, and the client is answered with 303 See Other to it.
			URI dashboardURI = getURI(pContext, "testPlans", "dashboard");
			return Response.seeOther(dashboardURI).build();
		} catch (WebApplicationException e) {
			// A WebApplicationException from resolving the context or building the URI is turned
			// into a response by handleGetProjectExecption instead of propagating.
			return handleGetProjectExecption(e, domainName, projectName);
		}
	}
	
	@GET
	@Path("{projectName}/config")
	@Produces({MediaType.TEXT_HTML, "*/*" })
	public Response getProjectConfigHTML(@PathParam("domainName") String domainName,
			@PathParam("projectName") String projectName) throws RESTException,
			ServerException, URISyntaxException, ServletException,
			IOException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getProjectHTML(" + domainName + "., " + projectName + ")");
		}
		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
		Project project = manager.getProject(pContext);
		ConfigureProjectsViewModel model = new ConfigureProjectsViewModel();
		// The model is filled in a fixed order: base fields, then the project, then initNavBar,
		// and only then is the projects link taken from it and marked selected.
		initViewModelBase(model, domainName, projectName);
		model.setProject(project);
		model.initNavBar();
		model.getProjectsLink().setSelected(true);
		showNavigationBar();
		// The project name is the format argument of the localized ConfigureProject message.
		setTitle(MessageFormat.format(Messages.getString("ProjectServices.ConfigureProject"), projectName));
		Viewable preview = new Viewable("/projects/config.jsp", model);
		// The JSP is rendered with the model through the current request and response held by the
		// base class.
		return preview.getResponse(httpRequest, httpResponse);
	}
	
	/**
	 * Returns the stored associations as they are and leaves serialization in the negotiated
	 * format to the JAX-RS providers.
	 */
	@GET
	@Path("{projectName}/projectAssociations")
	@Produces({"text/turtle", "application/rdf+xml", "application/xml",
		MediaType.APPLICATION_JSON })
	public List<ProjectAssociation> getProjectAssociations(@PathParam("domainName") String domainName,
			@PathParam("projectName") String projectName, @QueryParam("type") String type) throws RESTException {
		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
		try {
			// With no type query parameter every association of the project is returned; otherwise
			// the persistence layer filters by the given type.
			if(type == null) {
				return ProjectAssociationManager.getInstance().getAssociationsForProject(pContext);
			}
			return ProjectAssociationManager.getInstance().getAssociationsForProject(pContext, type);
		} catch (PersistenceException e) {
			// A persistence failure becomes a 500 with no body.
			throw new WebApplicationException(Status.INTERNAL_SERVER_ERROR);
		}
	}
	/**
	 * Builds a compact JSON array for the UI, one object per association holding the provider's
	 * details URI as uri, its title as label and the association's link type as type.
	 */
	@GET
	@Path("{projectName}/projectAssociationLinks")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getProjectAssociationLinks(@PathParam("domainName") String domainName,
			@PathParam("projectName") String projectName) throws JSONException, RESTException {
		
		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
		try {
			List<ProjectAssociation> associations = ProjectAssociationManager.getInstance().getAssociationsForProject(pContext);
			JSONArray response = new JSONArray();
			for(ProjectAssociation association: associations) {
				AssociatedServiceProvider asp = association.getProvider();
				
				JSONObject o = new JSONObject();
				o.put("uri",  asp.getDetails().toString());
				o.put("label", asp.getTitle());
				o.put("type", association.getLinkType());
				response.add(o);
			}
			
			// The array is written to a string here, so the entity is ready JSON text rather than
			// an object for a provider to serialize.
			return Response.ok(response.write()).build();
		} catch (PersistenceException e) {
			throw new WebApplicationException(Status.INTERNAL_SERVER_ERROR);
		}
	}
	
	@GET
	@Path("{projectName}/internal/favorites/{type}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getFavoritesForEntityType(@PathParam("domainName") String domainName,
			@PathParam("projectName") String projectName, @PathParam("type") String entityTypeName) throws JSONException, RESTException {
		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
		
		// The manager returns a finished JSONArray of favorites for the named entity type, and it
		// is written out as a string.
		JSONArray response = manager.getFavoritesForEntityType(pContext, entityTypeName);
		return Response.ok(response.write()).build();
	}
	
	
	@POST
	@Path("{projectName}/projectAssociations")
	
	@Consumes("application/xml")
	public Response addProjectAssociation(@PathParam("domainName") String domainName,
		@PathParam("projectName") String projectName) throws IOException {
		// Admin check comes first; the body is then read as XML straight from the request stream
		// rather than bound as a method parameter.
		if(!isAdmin()) { return Response.status(Status.FORBIDDEN).build(); }
		
		Unmarshaller unmarshaller = null;
		
		try {
			unmarshaller = getXMLUnMarshaller();
		} catch (JAXBException e) {
			// Failing to create the unmarshaller is a server fault and returns 500 before the body
			// is read.
			return Response.status(Status.INTERNAL_SERVER_ERROR).build();
		}
		
		try {
			// The XML root is cast to JazzProjectAssociation, whose fields are copied into a new
			// ProjectAssociation below.
			JazzProjectAssociation request = (JazzProjectAssociation) unmarshaller.unmarshal(httpRequest.getInputStream());
			
			ProjectAssociation association = new ProjectAssociation();
	
			association.setLinkType(request.getLinkType());
			// Domain and project come from the URL path, not from the body, so the stored
			// association always belongs to the project being addressed.
			association.setHpDomain(domainName);
			association.setHpProject(projectName);
			AssociatedServiceProvider provider = new AssociatedServiceProvider();
			provider.setTitle(request.getProvider().getTitle());
			// Details, services and consumer registry each arrive as a resource string and are
			// parsed to URI; a malformed value jumps to the 400 branch.
			provider.setDetails(new URI(request.getProvider().getDetails().getResource()));
			provider.setServices(new URI(request.getProvider().getServices().getResource()));
			provider.setConsumerRegistry(new URI(request.getProvider().getConsumerRegistry().getResource()));
			association.setProvider(provider);
			// Storing happens only after all three URIs have parsed, so a rejected request leaves
			// the store unchanged.
			ProjectAssociationManager.getInstance().addAssociation(association);
		} catch(JAXBException e) {
			// Unparseable XML and bad URIs count as client errors (400); a persistence failure is
			// 500, and success is 204 with no body.
			return Response.status(Status.BAD_REQUEST).build();
		} catch (URISyntaxException e) {
				return Response.status(Status.BAD_REQUEST).build();
		} catch (PersistenceException e) { 
			return Response.status(Status.INTERNAL_SERVER_ERROR).build();
		}
		return Response.noContent().build();
	}
	
	@DELETE
	@Path("{projectName}/projectAssociations")

	@Consumes({MediaType.APPLICATION_FORM_URLENCODED,  "application/rdf+xml", "application/xml", MediaType.APPLICATION_JSON })
	public Response removeProjectAssociation(@PathParam("domainName") String domainName,
		@PathParam("projectName") String projectName, @QueryParam("type") String associationType, @QueryParam("resource") String resource) throws PersistenceException, RESTException {
		// Removal is keyed by context, association type and resource, the last two taken from
		// query parameters; a PersistenceException is declared and propagates rather than being
		// mapped to a status here.
		if(!isAdmin()) { return Response.status(Status.FORBIDDEN).build(); }
		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
		ProjectAssociationManager.getInstance().removeAssociation(pContext, associationType, resource);
		return Response.noContent().build();
	}
	
	@GET
	@Path("{projectName}/users")
	@Produces({ "text/turtle", "application/rdf+xml", "application/xml", MediaType.APPLICATION_JSON })
	public Response getAllUsers(@PathParam("domainName") String domainName,
			@PathParam("projectName") String projectName)
			throws RESTException, UnsupportedEncodingException, URISyntaxException {
		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext context = manager.getCaseProjectContext(domainName, projectName);
		List<Person> userList = manager.getAllUsers(context);
		// Wrapped in GenericEntity to keep the List<Person> type for the response writer.
		GenericEntity<List<Person>> entity = new GenericEntity<List<Person>>(userList){};
		return Response.ok(entity).build();
	}
	
	@GET
	@Path("{projectName}/users/{id}")
	@Produces({ "text/turtle", "application/rdf+xml", "application/xml", MediaType.APPLICATION_JSON })
	public Response getUser(@PathParam("domainName") String domainName,
			@PathParam("projectName") String projectName, @PathParam("id") String id)
			throws RESTException, UnsupportedEncodingException, URISyntaxException {
		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext context = manager.getCaseProjectContext(domainName, projectName);
		// The id is passed to the manager exactly as received from the path.
		Person user = manager.getUser(context, id);
		return Response.ok(user).build();
	}
	
	@GET
	@Path("{projectName}/suspectProfiles")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSuspectProfiles(@PathParam("domainName") String domainName,
			@PathParam("projectName") String projectName) throws JSONException, RESTException, MalformedURLException, IOException, ServerException {
		// Lists every known suspect profile with a selected flag: the project's stored selections
		// plus the profiles discovered from each associated provider.
		JSONArray response = new JSONArray();

		HPQCOSLCManager manager = getHPQCOSLCManager();
		// The RM client is built from the current request; an OAuthRedirectException raised during
		// discovery is handled below.
		OslcClientManager rmClient = new RMClientManager(httpRequest);
		ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
		try {
			Collection<SuspectProfile> selectedProfiles = SuspectProfileManager.getInstance().getSuspectProfiles(pContext);
			// Profiles are keyed by the string form of their about URI; selected records which
			// URIs are stored for the project and is not affected by later overwrites in map.
			HashMap<String, SuspectProfile> map = new HashMap<String, SuspectProfile>();
			HashSet<String> selected = new HashSet<String>();
			for(SuspectProfile p: selectedProfiles) {
				map.put(p.getAbout().toString(), p);
				selected.add(p.getAbout().toString());
			}
			List<ProjectAssociation> associations = ProjectAssociationManager.getInstance().getAssociationsForProject(pContext);
			for(ProjectAssociation association: associations) {
				URI serviceURI = association.getProvider().getServices();
				List<SuspectProfile> profiles = rmClient.discoverSuspectProfiles(serviceURI.toString());
				// A null discovery result is skipped, so a provider that returns nothing adds no
				// entries.
				if(profiles != null) {
					for(SuspectProfile p: profiles) {
						// A discovered profile with the same URI replaces the stored one, so the
						// provider's title and service provider are shown while selected still
						// marks it as chosen. Example: stored A plus discovered A and B give two
						// entries, A selected true and B false.
						map.put(p.getAbout().toString(), p);
					}
				}
			}
			
			List<SuspectProfile> profileList = new ArrayList<SuspectProfile>(map.values());
			Collections.sort(profileList, new Comparator<SuspectProfile>() {

				@Override
				public int compare(SuspectProfile left, SuspectProfile right) {
					// String.compareTo makes the order case-sensitive, so a title starting with Z
					// sorts before one starting with a.
					return left.getTitle().compareTo(right.getTitle());
				}
			});
			
			for(SuspectProfile p: profileList) {
				JSONObject o = new JSONObject();
				o.put("title", p.getTitle());
				o.put("uri", p.getAbout().toString());
				o.put("provider", p.getServiceProvider().toString());
				o.put("selected", selected.contains(p.getAbout().toString()));
				response.add(o);
			}
			return Response.ok(response.write()).build();
		} catch (PersistenceException e) {
			throw new WebApplicationException(Status.INTERNAL_SERVER_ERROR);
		} catch(OAuthRedirectException e) {
			// When the RM call needs OAuth authorization, the caller gets 403 with the
			// authorization URL in the X-OAuth-Authorization header to follow.
			return Response.status(Status.FORBIDDEN).header("X-OAuth-Authorization", getAuthorizationUrl(httpRequest, e)).build();
		} catch (ClientWebException e) {
			String message = MessageFormat.format(Messages.getString("ProjectServices.CouldNotLoadSuspectProfiles"), pContext);
			// Client and web application errors are turned into responses by the base class
			// handlers, with a localized message naming the project context.
			return handleClientWebException(message, e);
		} catch(WebApplicationException e) {
			String message = MessageFormat.format(Messages.getString("ProjectServices.CouldNotLoadSuspectProfiles"), pContext);
			return handleWebApplicationException(message, e);
		} catch (UnauthorizedException e) {
			// Rethrown before the catch-all below, so this exception is not turned into a 500
			// here.
			throw e;
		} catch(Exception e) {
			// Any other failure is logged with the localized message and answered with 500
			// carrying the exception's message as body.
			String message = MessageFormat.format(Messages.getString("ProjectServices.CouldNotLoadSuspectProfiles"), pContext);
			LOGGER.error(message, e);
			return Response.status(500).entity(e.getMessage()).build();
		}
	}
	
	private boolean isAdmin() {
		// Reads the username request attribute and asks the HP configuration whether that user is
		// an administrator.
		return HPConfiguration.getInstance().isAdmin((String) httpRequest.getAttribute("username"));
	}
	
	@POST
	@Path("{projectName}/addSuspectProfile")

	@Consumes({MediaType.APPLICATION_FORM_URLENCODED })
	public Response addSuspectProfile(@PathParam("domainName") String domainName,
		@PathParam("projectName") String projectName, @FormParam("uri") String uri,
		@FormParam("provider") String providerURI, @FormParam("title") String title) throws RESTException {
		
		// The form fields uri, provider and title describe one suspect profile to store for the
		// project.
		if(!isAdmin()) { return Response.status(Status.FORBIDDEN).build(); }
		
		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
		SuspectProfile profile = new SuspectProfile();
		try {
			// Each URI is parsed separately so the 400 text names the exact value that failed.
			profile.setAbout(new URI(uri));
		} catch (URISyntaxException e) {
			String message = MessageFormat.format(Messages.getString("Common.InvalidURI"), uri);
			LOGGER.error(message, e);
			return Response.status(Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN).entity(message).build();
		}
		
		try {
			profile.setServiceProvider(new URI(providerURI));
		} catch (URISyntaxException e) {
			String message = MessageFormat.format(Messages.getString("Common.InvalidURI"), providerURI);
			LOGGER.error(message, e);
			return Response.status(Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN).entity(message).build();
		}
		// The title is stored as given, without checks.
		profile.setTitle(title);
		try {
			SuspectProfileManager.getInstance().addSuspectProfile(pContext, profile);
		} catch (PersistenceException e) { 
			// A persistence failure returns 500 with a plain-text message naming the context and
			// the profile title.
			String message = MessageFormat.format(Messages.getString("ProjectServices.CouldNotAddSuspectProfiles"), pContext, profile.getTitle());
			LOGGER.error(message, e);
			return Response.status(Status.INTERNAL_SERVER_ERROR).type(MediaType.TEXT_PLAIN).entity(message).build();
		}
		return Response.noContent().build();
	}
	
	
	
	@POST
	@Path("{projectName}/removeSuspectProfile")

	@Consumes({MediaType.APPLICATION_FORM_URLENCODED })
	public Response removeSuspectProfile(@PathParam("domainName") String domainName,
		@PathParam("projectName") String projectName, @FormParam("uri") String uri,
		@FormParam("title") String title) throws RESTException {
		if(!isAdmin()) { return Response.status(Status.FORBIDDEN).build(); }
		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
		try {
			// Removal is keyed by the profile URI alone; title is used only in the error message.
			SuspectProfileManager.getInstance().removeSuspectProfile(pContext, uri);
		} catch (PersistenceException e) { 
			String message = MessageFormat.format(Messages.getString("ProjectServices.CouldRemoveSuspectProfiles"), pContext, title);
			LOGGER.error(message, e);
			return Response.status(Status.INTERNAL_SERVER_ERROR).type(MediaType.TEXT_PLAIN).entity(message).build();
		}
		return Response.noContent().build();
	}
	
	@GET
	@Path("{projectName}/selectedSuspectProfiles")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSelectedSuspectProfiles(@PathParam("domainName") String domainName,
			@PathParam("projectName") String projectName) throws JSONException, RESTException, MalformedURLException, IOException, ServerException {
		// Lists only the stored selections and never contacts a provider, so there is no OAuth
		// branch and no selected flag in the output.
		JSONArray response = new JSONArray();

		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
		try {
			Collection<SuspectProfile> selectedProfiles = SuspectProfileManager.getInstance().getSuspectProfiles(pContext);
			for(SuspectProfile p: selectedProfiles) {
				JSONObject o = new JSONObject();
				o.put("title", p.getTitle());
				o.put("uri", p.getAbout().toString());
				o.put("provider", p.getServiceProvider().toString());
				response.add(o);
			}
			return Response.ok(response.write()).build();
		} catch (PersistenceException e) {
			throw new WebApplicationException(Status.INTERNAL_SERVER_ERROR);
		} catch (ClientWebException e) {
			// The error branches below mirror those of getSuspectProfiles.
			String message = MessageFormat.format(Messages.getString("ProjectServices.CouldNotLoadSuspectProfiles"), pContext);
			return handleClientWebException(message, e);
		} catch(WebApplicationException e) {
			String message = MessageFormat.format(Messages.getString("ProjectServices.CouldNotLoadSuspectProfiles"), pContext);
			return handleWebApplicationException(message, e);
		} catch (UnauthorizedException e) {
			throw e;
		} catch(Exception e) {
			String message = MessageFormat.format(Messages.getString("ProjectServices.CouldNotLoadSuspectProfiles"), pContext);
			LOGGER.error(message, e);
			return Response.status(500).entity(e.getMessage()).build();
		}
	}
}
