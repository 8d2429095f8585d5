/*
 * Connects an HPQC project, addressed by the domain and project names in the URL, to requirements
 * on an RM server through a set of JAX-RS endpoints. The dashboards page reads the project's
 * "validates" associations and looks up each provider's root services and dashboard query service.
 * From these it builds a query URI and a web dashboard URI for each association. Other endpoints
 * relay RM calls through an RMClientManager built from the current request: dashboard queries,
 * selection-dialog discovery, raw requirement XML, the members of a requirement collection, and
 * the validatedBy backlinks. An OAuthRedirectException from RM is answered with 403 and an
 * X-OAuth-Authorization header, except in getXML, which calls handleOAuthRedirect instead.
 */
package com.ibm.oslc.qm.adapter.hpqc.services.rm;

import com.ibm.oslc.qm.adapter.hpqc.HPQCOSLCManager;
import com.ibm.oslc.qm.adapter.hpqc.client.JTSClientManager;
import com.ibm.oslc.qm.adapter.hpqc.client.OAuthRedirectException;
import com.ibm.oslc.qm.adapter.hpqc.client.RMClientManager;
import com.ibm.oslc.qm.adapter.hpqc.data.IQmConstants;
import com.ibm.oslc.qm.adapter.hpqc.data.Project;
import com.ibm.oslc.qm.adapter.hpqc.data.TestCase;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.DashboardQuery;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.ProjectAssociation;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.RootServices;
import com.ibm.oslc.qm.adapter.hpqc.data.rm.Requirement;
import com.ibm.oslc.qm.adapter.hpqc.data.rm.RequirementCollection;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.model.AssociatedRequirementsViewModel;
import com.ibm.oslc.qm.adapter.hpqc.model.RequirementDialogModel;
import com.ibm.oslc.qm.adapter.hpqc.model.Viewable;
import com.ibm.oslc.qm.adapter.hpqc.persistence.PersistenceException;
import com.ibm.oslc.qm.adapter.hpqc.persistence.ProjectAssociationManager;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServerException;
import com.ibm.oslc.qm.adapter.hpqc.services.ServiceBase;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.SSLHttpClientInitException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBException;
import javax.xml.datatype.DatatypeConfigurationException;

import net.oauth.OAuthException;

import org.apache.log4j.Logger;
import org.apache.wink.client.ClientWebException;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.lyo.oslc4j.core.exception.OslcCoreApplicationException;
import org.eclipse.lyo.oslc4j.core.model.Dialog;
import org.eclipse.lyo.oslc4j.core.model.Link;

/**
 * Provides services related to constructing links to RM
 * 
 */
@Path("/domains/{domainName}/projects/{projectName}/rm")
public class RMClientServices extends ServiceBase implements IQmConstants
{
	/**
	 * Static logger shared by all endpoints; only the fallback handlers and the debug trace in the
	 * selector endpoint use it directly.
	 */
	private static Logger LOGGER = Logger.getLogger(RMClientServices.class);
	
	@PathParam("domainName") private String domainName;
	@PathParam("projectName") private String projectName;
	
	/**
	 * Association kind passed to ProjectAssociationManager, so the dashboards page only sees
	 * associations of this type.
	 */
	public static final String VALIDATES_ASSOCIATION = "validates";
	
	/**
	 * With exactly one association this answers 303 See Other to that association's dashboard.
	 * Otherwise, including when there are none, it renders dashboards.jsp with every association,
	 * each carrying the dashboard URIs set in the loop below.
	 */
	@GET
	@Path("dashboards")
	@Produces({MediaType.TEXT_HTML, MediaType.WILDCARD})
	public Response getDashboardsLandingPage() throws ServerException, URISyntaxException, ServletException, IOException,
			RESTException, PersistenceException, KeyManagementException, NoSuchAlgorithmException, IllegalArgumentException, SecurityException,
			OAuthRedirectException, DatatypeConfigurationException, IllegalAccessException, InstantiationException, InvocationTargetException, OslcCoreApplicationException, NoSuchMethodException, OAuthException {

		// Built from the current request; used for each association to read root services and the
		// dashboard query description.
		JTSClientManager jtsClientManager = new JTSClientManager(httpRequest);

		HPQCOSLCManager hpqcOSLCManager = getHPQCOSLCManager();
		ProjectContext pContext = hpqcOSLCManager.getCaseProjectContext(domainName, projectName);
		Project project = getHPQCOSLCManager().getProject(pContext);

		String URL = "/rm/dashboards.jsp";

		// Find the project's "validates" associations with DNG
		ProjectAssociationManager manager = ProjectAssociationManager.getInstance();
		// Each association's provider object is changed in the loop below (dashboard query and
		// dashboard URI), and the same list objects then go into the view model or the redirect.
		List<ProjectAssociation> associations = manager.getAssociationsForProject(pContext, VALIDATES_ASSOCIATION);

		AssociatedRequirementsViewModel reqViewModel = new AssociatedRequirementsViewModel();

		initProjectContextViewModel(reqViewModel, pContext);
		reqViewModel.setProject(project);

		for (ProjectAssociation projectAssociation : associations) {

			// extract URI domain, then find root services of DNG
			URI assocURI = projectAssociation.getProvider().getDetails();
			String assocURL = assocURI.toString();

			// A null result means the provider's root services could not be read: a warning naming
			// the provider title is logged and this association is skipped, so its provider gets
			// no dashboard URIs from this loop.
			RootServices rootServices = jtsClientManager.findRootServices(assocURL);
			if (rootServices == null) {
				LOGGER.warn(MessageFormat.format(Messages.getString("Common.CouldNotReadRootServices"), projectAssociation.getProvider().getTitle()));
				continue;
			}
			URI aboutURI = rootServices.getAbout();
			String aboutURL = aboutURI.toString();

			// extract from root services the location of the dashboard query
			// provider
			DashboardQuery query = jtsClientManager.getDashboardQuery(aboutURL);
			// The service URI from the dashboard query description is the base of the OSLC query
			// built below.
			URI queryServiceURI = query.getService();
			String queryServiceURL = queryServiceURI.toString();

			// use the dashboard query provider URI root with the appropriate
			// oslc query leading to the dashboard
			String queryURL = "dc:relation=<" + assocURL + ">";
			String encodedQueryURL = URLEncoder.encode(queryURL, "UTF-8");

			URI dashBaordQuery = new URI(queryServiceURL + "?q=" + encodedQueryURL);
			projectAssociation.getProvider().setDashBoardQuery(dashBaordQuery);

			// use the dashboard query provider uri root to direct to dashboard
			// appropriate for that dngAssoc
			String base = aboutURL.substring(0, aboutURL.lastIndexOf("/rootservices"));
			// The base is the about URL up to its last "/rootservices"; if that text is missing,
			// lastIndexOf gives -1 and substring throws. The project portion runs from the last
			// "/project-areas" in the association URL to its end (a fromIndex equal to the length
			// searches the whole string). Example: about "A/rootservices" and association
			// "B/project-areas/P" give the dashboard "A/web/project-areas/P".
			String projectPortion = assocURL.substring(assocURL.lastIndexOf("/project-areas", assocURL.length()));
			String webPart = "/web";
			String dashBoardURL = base + webPart + projectPortion;
			projectAssociation.getProvider().setDashboard(new URI(dashBoardURL));

		}

		// The single-association case skips the page and redirects straight to the dashboard URI
		// set in the loop for that association.
		if (associations.size() == 1) {
			
			ProjectAssociation projectAssociation = associations.get(0);
			// only one dng Association, redirect to dashboard
			URI dashboard = projectAssociation.getProvider().getDashboard();
			return Response.seeOther(dashboard).build();
		}

		reqViewModel.setAssociations(associations);
		// Marks the requirements link of the page model as selected before the JSP is rendered.
		reqViewModel.getRequirementsLink().setSelected(true);
		
		return new Viewable(URL, reqViewModel).getResponse(httpRequest, httpResponse);
	}

	/**
	 * Runs the dashboard query at the given URI and returns the resulting JSON object as text. The
	 * WebApplicationException thrown for a PersistenceException leaves the inner try and is caught
	 * by the outer WebApplicationException handler below, which builds the 503 response with the
	 * failure message.
	 */
	@GET
	@Path("dashboards/internal/query")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getDashboards(@QueryParam("uri") String uri)
			throws MalformedURLException, IOException, ServerException
	{
		try
		{
			// The outer OAuthRedirectException handler covers anything raised while this client is
			// constructed; the inner one covers the query itself.
			RMClientManager rmClient = new RMClientManager(httpRequest);
			try
			{
				JSONObject response = rmClient.runDashboardQuery(uri);
				return Response.ok(response.write()).build();
			}
			catch (PersistenceException pe)
			{
				// Report the service as unavailable so the caller
				// informs the user something is wrong
				throw new WebApplicationException(Response.Status.SERVICE_UNAVAILABLE);
			} catch (OAuthRedirectException e) {
				
				// Same 403 response as the outer handler: the header carries the authorization URL
				// that getAuthorizationUrl derives from the request and the exception.
				return Response.status(Response.Status.FORBIDDEN).header("X-OAuth-Authorization", getAuthorizationUrl(httpRequest, e))
						.build();
				
			}
		} catch (OAuthRedirectException e1) {
			
			return Response.status(Response.Status.FORBIDDEN).header("X-OAuth-Authorization", getAuthorizationUrl(httpRequest, e1))
					.build();
			
		}
		catch (ClientWebException ex)
		{
			String message =
					MessageFormat.format(Messages.getString("RMClientServices.FailedToGetDashboards"), uri);
			return handleClientWebException(message, ex);
		}
		catch (WebApplicationException ex)
		{
			String message =
					MessageFormat.format(Messages.getString("RMClientServices.FailedToGetDashboards"), uri);
			return handleWebApplicationException(message, ex);
		}
		catch (Exception ex)
		{
			String message =
					MessageFormat.format(Messages.getString("RMClientServices.FailedToGetDashboards"), uri);
			LOGGER.error(message, ex);
			// Any other failure is logged with its stack trace and returned as a 500 with the
			// formatted message as plain text.
			return Response.status(HttpURLConnection.HTTP_INTERNAL_ERROR).type(MediaType.TEXT_PLAIN).entity(message).build();
		}
	}

	/**
	 * Renders the requirement selection page for one test case. A numeric testCase parameter, e.g.
	 * "42", is replaced by the URI getURI builds for testCases/42. Any other value, including null
	 * (Integer.parseInt throws NumberFormatException for null), is passed on unchanged as the test
	 * case URI.
	 */
	@GET
	@Path("requirement/selector")
	@Produces(MediaType.TEXT_HTML)
	public Response getRequirmentsSelector(@QueryParam("testCase") String testCaseParam)
			throws IOException, URISyntaxException, ServerException, ServletException, RESTException
	{
		// The guard avoids building the debug string when debug logging is off.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getRequirmentsSelector(" + testCaseParam + ")");
		}
		HPQCOSLCManager hpqcOSLCManager = getHPQCOSLCManager();
		ProjectContext context = hpqcOSLCManager.getCaseProjectContext(domainName, projectName);
		
		RequirementDialogModel viewModel = new RequirementDialogModel();
		initViewModelBase(viewModel);
		String projectURI = getProjectURL(context);

		// Get the test case's corresponding URI
		try
		{
			int identifier = Integer.parseInt(testCaseParam);
			testCaseParam = getURI(context,"testCases",""+identifier).toString();
		}
		catch (NumberFormatException nfe) 
		{
			// Ignore the error - we will assume the value passed in already is a URI
		}
				
		// The dialog URL is this request's URI with its query replaced and "dialog" appended,
		// which is the path served by getRequirementSelectorDialog.
		viewModel.setDialogURL(uriInfo.getRequestUriBuilder().replaceQuery("").path("dialog").build().toString());
		viewModel.setProjectBaseUrl(projectURI);
		viewModel.setTestCaseURI(testCaseParam);
		return new Viewable("/rm/requirementDialog.jsp", viewModel).getResponse(httpRequest, httpResponse);
	}

	@GET
	@Path("requirement/selector/dialog")
	@Produces({"application/rdf+xml", MediaType.APPLICATION_JSON})
	public Response getRequirementSelectorDialog(@QueryParam("services") String services)
			throws MalformedURLException, IOException, ServerException
	{
		// Without a services URI nothing can be discovered, so the request is rejected with 400
		// before any RM client is created.
		if (services == null)
		{
			return Response.status(Response.Status.BAD_REQUEST).build();
		}

		try
		{
			RMClientManager rmClient = new RMClientManager(httpRequest);
			// Looks up the requirement selection dialog from the given services document; the
			// Dialog is returned as the response entity in one of the two declared media types.
			Dialog dialog = rmClient.discoverRequirementSelectionDialog(services);
			return Response.ok(dialog).build();
		} catch (OAuthRedirectException e) {
			
			return Response.status(Response.Status.FORBIDDEN).header("X-OAuth-Authorization", getAuthorizationUrl(httpRequest, e))
					.build();
			
		}
		catch (ClientWebException ex)
		{
			String message = MessageFormat.format(Messages.getString("Common.FailedToGetSelectionDialog"), "Requirement");
			return handleClientWebException(message, ex);
		}
		catch (WebApplicationException ex)
		{
			String message = MessageFormat.format(Messages.getString("Common.FailedToGetSelectionDialog"), "Requirement");
			return handleWebApplicationException(message, ex);
		}
		catch (Exception ex)
		{
			String message = MessageFormat.format(Messages.getString("Common.FailedToGetSelectionDialog"), "Requirement");
			LOGGER.error(message, ex);
			return Response.status(HttpURLConnection.HTTP_INTERNAL_ERROR).type(MediaType.TEXT_PLAIN).entity(message).build();
		}
	}

	/**
	 * Same flow as the requirement dialog endpoint, but it discovers the requirement collection
	 * selection dialog and uses "Requirement Collection" in its failure messages.
	 */
	@GET
	@Path("collection/selector/dialog")
	@Produces({"application/rdf+xml", MediaType.APPLICATION_JSON})
	public Response getRequirementCollectionSelectorDialog(@QueryParam("services") String services)
			throws MalformedURLException, IOException, ServerException
	{
		if (services == null)
		{
			return Response.status(Response.Status.BAD_REQUEST).build();
		}

		try
		{
			RMClientManager rmClient = new RMClientManager(httpRequest);
			Dialog dialog = rmClient.discoverRequirementCollectionSelectionDialog(services);
			return Response.ok(dialog).build();
		} catch (OAuthRedirectException e) {
			
			return Response.status(Response.Status.FORBIDDEN).header("X-OAuth-Authorization", getAuthorizationUrl(httpRequest, e))
					.build();
			
		}
		catch (ClientWebException ex)
		{
			String message = MessageFormat.format(Messages.getString("Common.FailedToGetSelectionDialog"), "Requirement Collection");
			return handleClientWebException(message, ex);
		}
		catch (WebApplicationException ex)
		{
			String message = MessageFormat.format(Messages.getString("Common.FailedToGetSelectionDialog"), "Requirement Collection");
			return handleWebApplicationException(message, ex);
		}
		catch (Exception ex)
		{
			String message = MessageFormat.format(Messages.getString("Common.FailedToGetSelectionDialog"), "Requirement Collection");
			LOGGER.error(message, ex);
			return Response.status(HttpURLConnection.HTTP_INTERNAL_ERROR).type(MediaType.TEXT_PLAIN).entity(message).build();
		}
	}

	
	/**
	 * Fetches the RM resource named by the URL path segment and returns its content unchanged as
	 * RDF/XML. An OAuth redirect goes to handleOAuthRedirect with the injected request.
	 */
	@GET
	@Path("proxy/{URL}")
	@Produces("application/rdf+xml")
	public Response getXML(@PathParam("URL") String URL, @Context HttpServletRequest request, @Context HttpServletResponse response)
			throws MalformedURLException, IOException, URISyntaxException, ServerException
	{	
			
		try
		{
			RMClientManager rmClient = new RMClientManager(httpRequest);
			String content = rmClient.getRequirmentXML(URL);
			return Response.ok(content).build();
		} catch (OAuthRedirectException e) {
			
			return handleOAuthRedirect(request, e);
			
		}
		catch (ClientWebException ex)
		{
			String message = MessageFormat.format(Messages.getString("RMClientServices.FailedToGetRMResource"), URL);
			return handleClientWebException(message, ex);
		}
		catch (WebApplicationException ex)
		{
			String message = MessageFormat.format(Messages.getString("RMClientServices.FailedToGetRMResource"), URL);
			return handleWebApplicationException(message, ex);
		}
		catch (Exception ex)
		{
			String message = MessageFormat.format(Messages.getString("RMClientServices.FailedToGetRMResource"), URL);
			LOGGER.error(message, ex);
			return Response.status(HttpURLConnection.HTTP_INTERNAL_ERROR).type(MediaType.TEXT_PLAIN).entity(message).build();
		}
	}

	/**
	 * Returns a JSON array with one object per requirement the collection uses, each holding uri,
	 * label and a validatedBy array of link target URIs. There is one getRequirement call per
	 * member, and an empty collection yields "[]". Only OAuthRedirectException is turned into a
	 * response here; other exceptions propagate as declared.
	 */
	@GET
	@Path("internal/requirementsFromCollection")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getRequirementsFromCollection(@QueryParam("requirementCollection") String uri)
			throws URISyntaxException, RESTException, ServletException, IOException, ServerException, JAXBException, KeyManagementException, NoSuchAlgorithmException, OAuthException, JSONException, PersistenceException, IllegalStateException, SSLHttpClientInitException
	{
		try {
		JSONArray uses = new JSONArray();

		RMClientManager rmClient = new RMClientManager(httpRequest);
		RequirementCollection collection = rmClient.getRequirementCollection(uri);
		for (URI reqUri : collection.getUses())
		{
			Requirement req = rmClient.getRequirement(reqUri.toString());
			JSONObject o = new JSONObject();
			o.put("uri", req.getAbout().toString()); //$NON-NLS-1$
			o.put("label", req.getTitle()); //$NON-NLS-1$

			JSONArray validatedBy = new JSONArray();
			o.put("validatedBy", validatedBy); //$NON-NLS-1$
			for (Link value : req.getValidatedBy())
			{
				// Each validatedBy link contributes only the string form of its target URI.
				validatedBy.put(value.getValue().toString());
			}

			uses.add(o);
		}
		
		return Response.ok(uses.write()).build();
		}
		catch (OAuthRedirectException e) {
			return Response.status(Response.Status.FORBIDDEN).header("X-OAuth-Authorization", getAuthorizationUrl(httpRequest, e))
				.build();
		}

	}

	/**
	 * Expects a JSON array of objects with "rdf:resource" and "oslc:label". For each entry it
	 * first adds a validatedBy backlink on the requirement, then records the requirement link for
	 * the test case, and on success it returns 204 No Content.
	 */
	@POST
	@Path("requirement/addBacklinks")
	public Response addBacklinks(@FormParam("testCase") String testCaseUri, @FormParam("requirements") String requirements)
			throws MalformedURLException, IOException, ServerException
	{

		// Both form fields are required; a missing one gives 400 before any RM or HPQC call.
		if (testCaseUri == null || requirements == null)
		{
			return Response.status(Response.Status.BAD_REQUEST).build();
		}

		// Created before the try, so an exception from this constructor is not handled by the
		// catches below and propagates from the method.
		RMClientManager rmClient = new RMClientManager(httpRequest);
		try
		{
			HPQCOSLCManager hpqcOSLCManager = getHPQCOSLCManager();
			// The test case is resolved once and reused for every requirement in the array.
			TestCase testCase = hpqcOSLCManager.getTestCaseFromUri(testCaseUri);
			JSONArray a = new JSONArray(requirements);

			// Entries are processed in array order and nothing is rolled back: if one fails, the
			// links already created for earlier entries remain.
			for (int i = 0; i < a.length(); ++i)
			{
				JSONObject requirementRef = a.getJSONObject(i);
				String URL = requirementRef.getString("rdf:resource");
				String label = requirementRef.getString("oslc:label");
				rmClient.createValidatedByBacklink(URL, testCase);
				hpqcOSLCManager.createRequirementLink(rmClient, URL, label, testCaseUri);
			}
		}
		catch (JSONException e)
		{
			// Malformed JSON, or an entry missing either key, is logged with the failure message
			// and answered with 400 rather than 500.
			String message =
					MessageFormat.format(Messages.getString("Common.FailedToAddLinks"), domainName + "/" + projectName, testCaseUri, "validatesRequirement");
			LOGGER.error(message, e);
			return Response.status(Response.Status.BAD_REQUEST).build();
		} catch (OAuthRedirectException e) {
			
			return Response.status(Response.Status.FORBIDDEN).header("X-OAuth-Authorization", getAuthorizationUrl(httpRequest, e))
					.build();
			
		}
		catch (ClientWebException ex)
		{
			String message = MessageFormat.format(Messages.getString("Common.FailedToAddLinks"), domainName + "/" + projectName, testCaseUri, "validatesRequirement");
			return handleClientWebException(message, ex);
		}
		catch (WebApplicationException ex)
		{
			String message = MessageFormat.format(Messages.getString("Common.FailedToAddLinks"), domainName + "/" + projectName, testCaseUri, "validatesRequirement");
			return handleWebApplicationException(message, ex);
		}
		catch (Exception ex)
		{
			String message = MessageFormat.format(Messages.getString("Common.FailedToAddLinks"), domainName + "/" + projectName, testCaseUri, "validatesRequirement");
			LOGGER.error(message, ex);
			return Response.status(HttpURLConnection.HTTP_INTERNAL_ERROR).type(MediaType.TEXT_PLAIN).entity(message).build();
		}

		return Response.noContent().build();
	}
	
}
